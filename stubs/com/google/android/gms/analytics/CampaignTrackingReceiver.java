/*
 * Stand-in for Google Play services' CampaignTrackingReceiver: no analytics service exists here,
 * so the install referrer is only written to the Android log.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "referrer=" + intent.getStringExtra("referrer"));
    }
}
