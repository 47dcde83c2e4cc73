package com.pririvik.app.home;

import static org.junit.Assert.assertNotNull;

import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.dtos.ABContact;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.util.AppSettings;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;

/**
 * A user registered with the stand-in server through the app's own calls, past onboarding.
 */
public abstract class HomeTestCase extends AppTestCase {

    /**
     * Registers this install; a phone number (else null) is then verified with the PIN the
     * server texts to it.
     */
    protected UserProfile register(String phone) throws Exception {
        AppSettings.setRegion("US");
        AtomicBoolean registered = new AtomicBoolean(), sent = new AtomicBoolean(), verified = new AtomicBoolean();
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>() {
            @Override
            public void successOnMain(UserCompleteProfile profile, Response response) {
                registered.set(true);
            }
        });
        waitFor("registration", registered::get);
        if (phone != null) {
            UserProfile user = UserProfile.getSuperProfile();
            user.phoneId = phone;
            user.email = "me@example.com";
            user.name = "Me";
            user.save();
            PririvikApplication.api().registerUser(app, user, new SimpleCallback<UserProfile>() {
                @Override
                public void successOnMain(UserProfile profile, Response response) {
                    sent.set(true);
                }
            });
            waitFor("PIN", sent::get);
            int pin = Integer.parseInt(server.lastSms(phone).replaceAll("\\D", ""));
            PririvikApplication.api().loginUser(app, pin, new SimpleCallback<UserProfile>() {
                @Override
                public void successOnMain(UserProfile profile, Response response) {
                    verified.set(true);
                }
            });
            waitFor("login", verified::get);
        }
        AppSettings.setIntroStage("finished");
        assertNotNull(UserProfile.getSuperProfile());
        return UserProfile.getSuperProfile();
    }

    protected ActivityController<MainTabsActivity> startHome() {
        return Robolectric.buildActivity(MainTabsActivity.class).setup();
    }
}
