package com.pririvik.app.reachout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.google.gson.JsonPrimitive;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.StatusUpdateActivity;
import com.pririvik.app.ui.views.CustomCheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

public class StatusUpdateTest extends AppTestCase {

    @Test
    public void statusAndMoodAreSavedAndSharedOnFacebook() throws Exception {
        RegisteredUser.register(this, true);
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
        AlertDialog post = (AlertDialog) ShadowDialog.getLatestDialog();
        post.findViewById(R.id.facebook_post_paste).performClick();
        post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CustomCheckBox) activity.findViewById(R.id.facebook_container)).isChecked());
        assertTrue(((CustomCheckBox) activity.findViewById(R.id.link_check_box)).isChecked());

        activity.findViewById(R.id.update).performClick();
        JsonPrimitive shared = new JsonPrimitive("Off to the lake\n\n" + app.getString(R.string.shared_using_pririvik));
        waitFor("status shared", () -> shared.equals(RegisteredUser.onServer(this).get("status")));
        UserProfile saved = UserProfile.getSuperProfile();
        assertEquals("Off to the lake", saved.status);
        assertEquals(Mood.DEVASTATED, saved.intensity);
        assertEquals(new JsonPrimitive(String.valueOf(Mood.DEVASTATED.getId())), RegisteredUser.onServer(this).get("mood_id"));
        assertTrue(activity.isFinishing());
    }
}
