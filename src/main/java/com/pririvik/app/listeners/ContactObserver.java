package com.pririvik.app.listeners;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.pririvik.app.core.modules.ContactProcessor;

/**
 * Watches the address book and hands every change to ContactProcessor, whose single worker runs
 * the update passes one after another.
 */
public class ContactObserver extends ContentObserver {

    public ContactObserver() {
        super(new Handler(Looper.getMainLooper()));
    }

    @Override
    public void onChange(boolean selfChange) {
        ContactProcessor.instance().processUpdates(false);
    }
}
