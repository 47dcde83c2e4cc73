/*
 * Fetches a push token on the IntentService worker thread and records it both locally and on the
 * super profile. The profile is saved online only when its token differs, and an empty token
 * changes nothing.
 */
package com.pririvik.app.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.pririvik.app.R;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.Utils;

import java.io.IOException;

public class PushRegistrationService extends IntentService {
    private static final String TAG = "PushRegistrationService";

    public PushRegistrationService() {
        super("PushRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The token is requested for the sender id held in resources.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            if (Utils.isNotEmpty(token)) {
                UserProfile superProfile = UserProfile.getSuperProfile();

                // Update push token against super profile
                if (superProfile != null && !token.equals(superProfile.pushToken)) {
                    superProfile.pushToken = token;
                    // Saving only on change skips an upload when the token is the same.
                    superProfile.saveOnline(true);
                }

                // The local setting is updated even when no super profile exists.
                AppSettings.setPushToken(token);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

}
