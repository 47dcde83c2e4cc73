package com.pririvik.app.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class PririvikInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the token has been refreshed
     */
    @Override
    public void onTokenRefresh() {
        // Re-register with the token
        Intent intent = new Intent(this, PushRegistrationService.class);
        // A refreshed token must be registered again, which PushRegistrationService handles.
        startService(intent);
    }

}
