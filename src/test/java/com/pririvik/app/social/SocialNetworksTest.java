package com.pririvik.app.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.gson.JsonElement;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.MTwitter;
import com.pririvik.app.home.HomeTestCase;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * The social network buttons (SocialNetworkFragment) on the intro screen that hosts them.
 */
public class SocialNetworksTest extends HomeTestCase {

    @Before
    public void signIn() throws Exception {
        register("+12025550100");
    }

    @Test
    public void facebookConnectsAndDisconnectsTwitterHasNoSession() throws Exception {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        ((EditText) intro.findViewById(R.id.textUpdateStatus)).setText("Hello all");
        intro.findViewById(R.id.btnRegister).performClick();
        Intent login = shadowOf(intro).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        shadowOf(intro).receiveResult(login, Activity.RESULT_OK, facebookAnswer(login, "fb-token-1"));

        // Facebook's part done, the chain asks Twitter's stand-in, which fails, then ends the intro.
        waitFor("the intro to end", intro::isFinishing);
        assertEquals("fb-token-1", AccessToken.getCurrentAccessToken().getToken());
        assertFalse(MTwitter.isConnected());
        assertEquals(InviteActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        waitFor("the token on the server", () -> "fb-token-1".equals(server("facebook_access_token")));
        waitFor("the status on the server", () -> "Hello all".equals(server("status")));

        IntroductionActivity again = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        again.findViewById(R.id.btnFbLogin).performClick();
        confirm();
        assertNull(AccessToken.getCurrentAccessToken());
        waitFor("the token cleared on the server", () -> "".equals(server("facebook_access_token")));
    }

    @Test
    public void whatsAppTrackingTogglesDuringTrial() throws Exception {
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        assertTrue(UserProfile.getSuperProfile().isTrackingMessaging());
        intro.findViewById(R.id.btnWhatsApp).performClick();
        confirm();
        assertFalse(UserProfile.getSuperProfile().isTrackingMessaging());
        intro.findViewById(R.id.btnWhatsApp).performClick();
        assertTrue(UserProfile.getSuperProfile().isTrackingMessaging());
    }

    @Test
    public void whatsAppTrackingIsGatedAfterTheTrial() throws Exception {
        // A rule only: the stored trial moved into the past, as for a user whose trial lapsed.
        UserProfile profile = UserProfile.getSuperProfile();
        profile.trialExpiryTime = profile.trialExpiryTime.minusDays(30);
        profile.save();
        IntroductionActivity intro = Robolectric.buildActivity(IntroductionActivity.class).setup().get();
        intro.findViewById(R.id.btnWhatsApp).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(intro.getString(R.string.whatsapp_require_subscription), message.getText().toString());
        confirm();
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserProfile.getSuperProfile().isTrackingMessaging());
    }

    /**
     * The field of the user's profile on the server; null while the server has none, as before the
     * sync that sends it has landed.
     */
    private String server(String field) throws Exception {
        JsonElement value = server.account(AppSettings.getSuperUserId()).getAsJsonObject("user_profile").get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What Facebook's login screen hands back after the user allowed the app: a token for the
     * request it was started with.
     */
    private static Intent facebookAnswer(Intent login, String token) throws Exception {
        Bundle extras = login.getBundleExtra("com.facebook.LoginFragment:Request");
        Parcelable request = extras.getParcelable("request");
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user-1",
                Arrays.asList("public_profile", "email"), null, null, null, null, null);
        Method create = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        create.setAccessible(true);
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
    }
}
