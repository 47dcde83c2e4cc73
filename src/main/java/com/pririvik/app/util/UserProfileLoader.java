package com.pririvik.app.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Reads the device owner's name, email, phone and photo (AccountUtils) off the main thread.
 */
public class UserProfileLoader extends AsyncTaskLoader<AccountUtils.UserProfile> {

    public UserProfileLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public AccountUtils.UserProfile loadInBackground() {
        return AccountUtils.getUserProfile(getContext());
    }
}
