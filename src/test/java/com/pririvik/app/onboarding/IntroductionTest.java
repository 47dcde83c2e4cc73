package com.pririvik.app.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * The screen after login: status and mood, then the social sign-ins, then InviteActivity.
 */
public class IntroductionTest extends OnboardingTestCase {

    private IntroductionActivity intro;

    @Before
    public void openIntroduction() throws Exception {
        RegisteredUser.register(this, true);
        // LoginActivity opens the screen this way after a login from the start.
        AppSettings.setIntroStage("intro");
        intro = Robolectric.buildActivity(IntroductionActivity.class,
                new Intent(app, IntroductionActivity.class).putExtra("fromStart", true)).setup().get();
    }

    @Test
    public void statusAndMoodAreSavedAndInviteFollows() throws Exception {
        ((EditText) intro.findViewById(R.id.textUpdateStatus)).setText("Off to the coast");
        intro.findViewById(R.id.btnSetMood).performClick();
        RecyclerView moods = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.moodContainer);
        waitFor("mood grid", () -> moods.getChildCount() > 5);
        moods.getChildAt(5).performClick();
        intro.findViewById(R.id.btnRegister).performClick();
        // The Facebook sign-in opens first; the user backs out of it, and Twitter's is not to be had.
        ShadowActivity.IntentForResult facebook = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).receiveResult(facebook.intent, Activity.RESULT_CANCELED, null);

        waitFor("InviteActivity", () -> started(InviteActivity.class));
        waitFor("status on the server", () -> RegisteredUser.onServer(this).has("status"));
        JsonObject onServer = RegisteredUser.onServer(this);
        assertEquals("Off to the coast", onServer.get("status").getAsString());
        assertEquals(String.valueOf(Mood.values()[5].getId()), onServer.get("mood_id").getAsString());
        UserProfile user = UserProfile.getSuperProfile();
        assertEquals("Off to the coast", user.status);
        assertEquals(Mood.values()[5], user.intensity);
        assertEquals("finished", AppSettings.getIntroStage());
    }
}
