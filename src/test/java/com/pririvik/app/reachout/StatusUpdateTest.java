package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.pririvik.app.R;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.StatusUpdateActivity;
import com.pririvik.app.ui.views.CustomCheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Scanner;

public class StatusUpdateTest extends ReachoutTestCase {

    @Test
    public void statusAndMoodAreSavedAndSharedOnFacebook() throws Exception {
        UserProfile user = registerVerified();
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", app.getString(R.string.facebook_app_id), "fb-1",
                Collections.singleton("publish_actions"), null, null, null, null, null));
        StatusUpdateActivity activity = Robolectric.buildActivity(StatusUpdateActivity.class,
                new Intent(app, StatusUpdateActivity.class).putExtra(StatusUpdateActivity.HINT, "What's new?")).setup().get();

        activity.findViewById(R.id.btn_set_mood).performClick();
        RecyclerView moods = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.moodContainer);
        moods.measure(0, 0);
        moods.layout(0, 0, 1000, 1000);
        moods.getChildAt(0).performClick();
        ((EditText) activity.findViewById(R.id.edit_update_status)).setText("Off to the lake");

        activity.findViewById(R.id.facebook_container).performClick();
        android.support.v7.app.AlertDialog post = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        post.findViewById(R.id.facebook_post_paste).performClick();
        post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CustomCheckBox) activity.findViewById(R.id.facebook_container)).isChecked());
        assertTrue(((CustomCheckBox) activity.findViewById(R.id.link_check_box)).isChecked());

        activity.findViewById(R.id.update).performClick();
        waitFor("status shared", () -> serverProfile(user).contains("Off to the lake\\n\\n" + app.getString(R.string.shared_using_pririvik)));
        UserProfile saved = UserProfile.getSuperProfile();
        assertEquals("Off to the lake", saved.status);
        assertEquals(Mood.DEVASTATED, saved.intensity);
        assertTrue(serverProfile(user).contains("\"mood_id\":\"" + Mood.DEVASTATED.getId() + "\""));
        assertTrue(activity.isFinishing());
    }

    /**
     * The user's own profile as the server holds it.
     */
    private String serverProfile(UserProfile user) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/user/me").openConnection();
        connection.setRequestProperty("Authorization", user.apiKey);
        connection.setDoOutput(true);
        connection.getOutputStream().write("{}".getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
