package com.pririvik.app.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririvik.app.AppTestCase;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.AppSettings;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Onboarding steps after the first: a user registered anonymously through the app's own call, as
 * Bootstrapper does on first run, and the server's view of that user.
 */
public abstract class OnboardingTestCase extends AppTestCase {

    protected UserProfile registerAnonymousUser() throws Exception {
        AppSettings.setRegion("GB");
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>());
        waitFor("registration", () -> UserProfile.getSuperProfile() != null);
        return UserProfile.getSuperProfile();
    }

    /**
     * True once the app has started the activity (by an explicit intent).
     */
    protected boolean started(Class<?> activity) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activity.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's profile as the server holds it, fetched with the user's api key.
     */
    protected JsonObject serverProfile() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(server.url() + "/user/me").openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", UserProfile.getSuperProfile().apiKey);
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject().getAsJsonObject("user_profile");
        }
    }
}
