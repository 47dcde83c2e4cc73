package com.pririvik.app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.RegisteredUser;
import com.pririvik.app.ui.PrivacyActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PrivacyTest extends ProfileTestCase {

    private PrivacyActivity activity;

    /**
     * The setting's title, scrolled into view.
     */
    private View title(String setting, int row) {
        RecyclerView list = activity.findViewById(R.id.privacyOptionsList);
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return find(list, setting);
    }

    /**
     * Moves the slider of the setting in this row by steps with the arrow keys, as a user would.
     */
    private void slide(String setting, int row, int steps) {
        View title = title(setting, row);
        SeekBar seekBar = ((View) title.getParent().getParent()).findViewById(R.id.privacyOptionSeek);
        for (int i = 0; i < Math.abs(steps); i++) {
            seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, steps < 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    @Test
    public void changedVisibilitiesAreSavedToTheServer() throws Exception {
        RegisteredUser.register(this, false);
        activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        // Every field starts visible to contacts only
        slide("Status Update", 0, -2);
        slide("Personal", 1, 1);
        title("Location", 3).performClick();
        slide("Current", 3, -1);
        click(activity, R.id.btnUpdatePrivacy);
        assertTrue(activity.isFinishing());

        waitFor("the privacy on the server", () -> serverAccount(null).has("privacy"));
        JsonObject privacy = serverAccount(null).getAsJsonObject("privacy");
        assertEquals("1", privacy.get("status").getAsString());
        for (String personal : new String[]{"birth_date", "gender", "marital_status"}) {
            assertEquals("4", privacy.get(personal).getAsString());
        }
        assertEquals("2", privacy.get("current_location").getAsString());
        assertEquals("3", privacy.get("home_town").getAsString());
        assertEquals("3", privacy.get("phone").getAsString());
    }
}
