package com.pririvik.app;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.AppSettings;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A user made through the app's own calls against the stand-in server: registered as the launcher
 * does, then, for verify, given a phone and confirmed with the PIN the server texted.
 */
public final class RegisteredUser {

    private RegisteredUser() {
    }

    public static UserProfile register(AppTestCase test, boolean verify) throws Exception {
        PririvikApplication app = test.app;
        // The super user id is set before the answer is saved, so the wait is for the callback
        AtomicBoolean registered = new AtomicBoolean();
        PririvikApplication.api().registerNewUser(app, "device-1", new SimpleCallback<UserCompleteProfile>() {
            @Override
            public void completeOnMain(boolean success) {
                registered.set(true);
            }
        });
        test.waitFor("registration", registered::get);
        if (verify) {
            UserProfile profile = UserProfile.getSuperProfile();
            profile.email = "me@example.com";
            profile.phoneId = "+447700900123";
            profile.region = "GB";
            // Its answer, saved when it comes, would undo a verification saved before it
            AtomicBoolean answered = new AtomicBoolean();
            PririvikApplication.api().registerUser(app, profile, new SimpleCallback<UserProfile>() {
                @Override
                public void completeOnMain(boolean success) {
                    answered.set(true);
                }
            });
            test.waitFor("PIN", answered::get);
            int pin = Integer.parseInt(test.server.lastSms(profile.phoneId).replaceAll("\\D", ""));
            PririvikApplication.api().loginUser(app, pin, new SimpleCallback<>());
            test.waitFor("verification", () -> !UserProfile.getSuperProfile().isAnonymous());
        }
        // The registration's answer goes on to fetch the relationship types and email accounts,
        // whose calls read the profile back into the object a test would change
        test.waitForBackgroundWork();
        AppSettings.setIntroStage("finished");
        return UserProfile.getSuperProfile();
    }

    /**
     * The user's profile as the server holds it (its answer to an empty profile update).
     */
    public static JsonObject onServer(AppTestCase test) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(test.server.url() + "/user/me").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", UserProfile.getSuperProfile().apiKey);
        connection.setDoOutput(true);
        connection.getOutputStream().write("{}".getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject().getAsJsonObject("user_profile");
        }
    }
}
