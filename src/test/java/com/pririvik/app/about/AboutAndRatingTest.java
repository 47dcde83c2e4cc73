package com.pririvik.app.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.ui.AboutUsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The about screen: its links, and rating the app from it.
 */
public class AboutAndRatingTest extends HomeTestCase {

    @Test
    public void linksOpenAndRatingsGoToStoreOrFeedback() throws Exception {
        register(null);
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        about.findViewById(R.id.aboutUsLink).performClick();
        Intent site = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://" + about.getString(R.string.app_link), site.getDataString());
        // The +1 stand-in hands no intent, so nothing opens.
        about.findViewById(R.id.plus_one_button).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());

        Dialog rating = rate(about, 4);
        assertEquals(View.GONE, rating.findViewById(R.id.rating_feedback).getVisibility());
        rating.findViewById(R.id.rating_button).performClick();
        assertEquals(about.getString(R.string.app_play_store_link, about.getPackageName()),
                shadowOf(about).getNextStartedActivity().getDataString());
        assertFalse(rating.isShowing());

        rating = rate(about, 2);
        Button send = rating.findViewById(R.id.rating_button);
        assertEquals(about.getString(R.string.send_feedback), send.getText().toString());
        ((EditText) rating.findViewById(R.id.rating_feedback)).setText("Too many reminders");
        send.performClick();
        waitFor("the feedback", () -> server.feedback().size() == 1);
        JsonObject feedback = server.feedback().get(0);
        assertEquals(2, feedback.get("rating").getAsInt());
        assertEquals("Too many reminders", feedback.get("feedback").getAsString());
        waitFor("the thanks", () -> about.getString(R.string.thanks_for_feedback).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rating.isShowing());
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void ratingDialogShowsAgainAfterRotationDestroyedAnOpenOne() throws Exception {
        register(null);
        ActivityController<AboutUsActivity> controller = Robolectric.buildActivity(AboutUsActivity.class).setup();
        controller.get().findViewById(R.id.rateUsBtn).performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());

        // Rotation destroys the screen under the open dialog, so none of its handlers run.
        controller.recreate();
        controller.get().findViewById(R.id.rateUsBtn).performClick();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second.isShowing());

        // "Not now" closes it, so no open dialog is left to later tests.
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isShowing());
    }

    private static Dialog rate(AboutUsActivity about, int stars) {
        about.findViewById(R.id.rateUsBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(stars);
        return dialog;
    }
}
