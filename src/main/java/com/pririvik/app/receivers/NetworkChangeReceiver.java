/*
 * Requests an account sync through AccountUtils on every broadcast received, whatever the intent
 * holds.
 */
package com.pririvik.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pririvik.app.util.AccountUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AccountUtils.requestSync(context);
    }
}
