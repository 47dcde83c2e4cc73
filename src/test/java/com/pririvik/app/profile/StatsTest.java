package com.pririvik.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pririvik.app.FakeProviders;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.me.UserProfileActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatsTest extends ProfileTestCase {

    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Bo, with three calls (6 minutes out, 2 in) and three texts (one of two 160-character parts).
     */
    private Contact boWithCallsAndTexts() throws Exception {
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        Contact bo = addContact("Bo Tran", "+1 202-555-0102");
        long now = System.currentTimeMillis();
        FakeProviders.addCall("+12025550102", now - 3 * DAY, 300, CallLog.Calls.OUTGOING_TYPE);
        FakeProviders.addCall("+1 202-555-0102", now - 2 * DAY, 60, CallLog.Calls.OUTGOING_TYPE);
        FakeProviders.addCall("+12025550102", now - DAY, 120, CallLog.Calls.INCOMING_TYPE);
        FakeProviders.addSms("+12025550102", new String(new char[200]).replace('\0', 'a'), now - DAY, 1);
        FakeProviders.addSms("+12025550102", "See you", now - DAY, 2);
        FakeProviders.addSms("+12025550102", "Ok", now - DAY, 1);
        return bo;
    }

    /**
     * The texts a chart draws.
     */
    private static List<String> drawn(View chart) {
        List<String> texts = new ArrayList<>();
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void contactChartsShowCallsAndTextsAndShareTheImage() throws Exception {
        RegisteredUser.register(this, true);
        Contact bo = boWithCallsAndTexts();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        TextView conversation = activity.findViewById(R.id.tvConversationDescription);
        TextView communication = activity.findViewById(R.id.tvCommunicationDescription);
        waitFor("the charts", () -> conversation.getVisibility() == View.VISIBLE && communication.getVisibility() == View.VISIBLE);

        assertEquals(app.getString(R.string.you_chart_conversation_description), conversation.getText().toString());
        assertTrue(drawn(activity.findViewById(R.id.chartConversation)).containsAll(List.of("75.0 %", "25.0 %", "You", "Bo Tran")));
        assertEquals(app.getString(R.string.chart_communication_description, "text"), communication.getText().toString());
        assertTrue(drawn(activity.findViewById(R.id.chartCommunication)).containsAll(List.of("57.1 %", "42.9 %")));
        assertEquals(View.GONE, activity.findViewById(R.id.blur_view_communication).getVisibility());

        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        twitter.nonLocalizedLabel = "Twitter";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        click(activity, R.id.share_conversation_report);
        tapInDialog("Twitter");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.twitter.android", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pririvik.app.provider", image.getAuthority());
        Bitmap shared = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(image));
        assertEquals(activity.findViewById(R.id.conversation_chart_container).getWidth(), shared.getWidth());
    }

    @Test
    public void anonymousUserSeesTheChartsBlurred() throws Exception {
        RegisteredUser.register(this, false);
        Contact bo = boWithCallsAndTexts();
        UserProfileActivity activity = openProfile(bo.getId()).get();
        View communication = activity.findViewById(R.id.blur_view_communication);
        waitFor("the blur", () -> communication.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blur_view_relationship).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.blur_view_conversation).getVisibility());
        communication.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ownChartShowsTheInnerCirclesHealthFromTheLogs() throws Exception {
        RegisteredUser.register(this, false);
        grant(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
        FakeProviders.addCall("+12025550102", System.currentTimeMillis() - 60000, 30, CallLog.Calls.OUTGOING_TYPE);
        Contact bo = addContact("Bo Tran", "+1 202-555-0102");
        Contact cy = addContact("Cy Ode", "+1 202-555-0103");
        // Bo was called today, Cy never: one healthy and one weak relationship
        MPhone.assessBucketSizeAndAddToInnerCircle(List.of(bo.getId(), cy.getId()));
        UserProfileActivity activity = openProfile(0).get();
        tap(activity.findViewById(R.id.sliding_tabs), "Stats");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.tabs_pager)).getCurrentItem());
        View chart = activity.findViewById(R.id.chartRelationshipHealth);
        waitFor("the health chart", () -> drawn(chart).contains("Healthy"));
        assertTrue(drawn(chart).containsAll(List.of("50.0 %", "Healthy", "Normal", "Weak")));
    }
}
