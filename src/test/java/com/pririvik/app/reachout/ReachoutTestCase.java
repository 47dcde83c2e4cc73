package com.pririvik.app.reachout;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * Registers the phone's user through the app's own API classes against the stand-in server.
 */
public abstract class ReachoutTestCase extends AppTestCase {

    /**
     * A new install's user: anonymous, in its trial.
     */
    protected UserProfile register() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        return UserProfile.getSuperProfile();
    }

    /**
     * Registered, then verified with the PIN the server texted to the phone.
     */
    protected UserProfile registerVerified() throws Exception {
        UserProfile user = register();
        user.email = "me@example.com";
        user.phoneId = "+923001234567";
        user.save();
        AtomicBoolean sent = new AtomicBoolean();
        PririvikApplication.api().registerUser(app, user, new SimpleCallback<UserProfile>() {
            @Override
            public void successOnMain(UserProfile profile, Response response) {
                sent.set(true);
            }
        });
        waitFor("PIN", sent::get);
        int pin = Integer.parseInt(server.lastSms(user.phoneId).replaceAll("\\D", ""));
        PririvikApplication.api().loginUser(app, pin, new SimpleCallback<UserProfile>());
        waitFor("login", () -> !UserProfile.getSuperProfile().isAnonymous());
        return UserProfile.getSuperProfile();
    }
}
