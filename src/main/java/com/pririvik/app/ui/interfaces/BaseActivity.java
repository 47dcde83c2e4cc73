/*
 * Lets shared code start activities with a result listener, set a result listener and check
 * whether the activity is destroyed.
 */
package com.pririvik.app.ui.interfaces;

import android.content.Intent;
import android.preference.PreferenceManager;

public interface BaseActivity{
    void startActivityForResult(Intent intent, int request, PreferenceManager.OnActivityResultListener listener);

    void setOnActivityResultListener(PreferenceManager.OnActivityResultListener listener);

    public boolean isDestroyed();
}
