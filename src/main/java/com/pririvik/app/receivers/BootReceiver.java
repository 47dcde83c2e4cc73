package com.pririvik.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvik.app.PririvikApplication;

/**
 * Alarms do not survive a reboot, so they are set again once the device has started. AlarmReceiver
 * enables this receiver when it first sets them.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ((PririvikApplication) context.getApplicationContext()).setAlarms();
    }
}
