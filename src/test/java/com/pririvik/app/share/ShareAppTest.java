package com.pririvik.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.R;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.ui.ReferFriendActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Sharing the app's invite link from the side menu's "refer friends".
 */
public class ShareAppTest extends HomeTestCase {

    @Test
    public void everyChannelSharesTheProfileLink() throws Exception {
        UserProfile profile = register(null);
        String link = profile.shareUrl;
        // A profile stored before the server gave links: the menu fetches it first.
        profile.shareUrl = null;
        profile.save();
        MainTabsActivity main = startHome().get();
        main.findViewById(R.id.menuButton).performClick();
        main.getWindow().getDecorView().findViewById(R.id.menuReferFriends).performClick();
        waitFor("the refer screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent refer = shadowOf(main).getNextStartedActivity();
        assertEquals(ReferFriendActivity.class.getName(), refer.getComponent().getClassName());
        ReferFriendActivity activity = Robolectric.buildActivity(ReferFriendActivity.class, refer).setup().get();
        assertEquals(link, ((TextView) activity.findViewById(R.id.refer_link)).getText().toString());

        activity.findViewById(R.id.refer_message_container).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));

        activity.findViewById(R.id.refer_email_container).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", email.getDataString());
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        activity.findViewById(R.id.refer_twitter_container).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // Other apps: a chat app is offered, Facebook's own app is left out.
        installSharingApp("org.example.chat");
        installSharingApp("com.facebook.katana");
        activity.findViewById(R.id.refer_other_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        RecyclerView apps = (RecyclerView) content.getChildAt(0);
        assertEquals(1, apps.getAdapter().getItemCount());
        apps.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent other = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("org.example.chat", other.getPackage());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        activity.findViewById(R.id.refer_copy).performClick();
        assertEquals(link, clipboard());
        assertEquals(activity.getString(R.string.refer_friend_copied), ShadowToast.getTextOfLatestToast());

        // Facebook (the install grants the app internet): the SDK's share dialog opens, the invite text goes to the clipboard and a
        // notice follows.
        grant(Manifest.permission.INTERNET);
        activity.findViewById(R.id.refer_facebook_container).performClick();
        assertEquals(FacebookActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(activity.getString(R.string.refer_friend_invite_message), clipboard());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent notice = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACTION_SHOW_COPY_TO_CLIPBOARD", notice.getAction());
        Activity noticeActivity = Robolectric.buildActivity(NotificationDialogActivity.class, notice).setup().get();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(noticeActivity.getString(R.string.refer_friend_invite_message), message.getText().toString());
    }

    private void installSharingApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }
}
