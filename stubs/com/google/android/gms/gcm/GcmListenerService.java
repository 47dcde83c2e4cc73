/*
 * Stand-in for Google Play services' GcmListenerService: no push service exists here. A
 * "com.google.android.c2dm.intent.RECEIVE" intent started on this service is handed, with its
 * extras, to onMessageReceived on a worker thread.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GcmListenerService extends Service {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null && "com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                    onMessageReceived(data.getString("from"), data);
                    stopSelf(startId);
                }
            });
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    public void onDeletedMessages() {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, String error) {
    }
}
