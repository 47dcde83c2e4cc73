/*
 * Base Retrofit callback whose hooks are no-ops for subclasses to override. The services call its
 * Context-taking methods, which fire the plain hook, then complete, and then post the matching
 * OnMain hook and completeOnMain to the context's main looper. On failure, selected HTTP statuses
 * are also turned into dialogs when the context is an Activity. Offline calls run only the
 * completion hooks, with false.
 */
package com.pririvik.app.services;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.util.AppSettings;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SimpleCallback<T> implements Callback<T> {
    private static final int AUTHENTICATION_FAILURE_ERROR_CODE = 401;
    private static final int DEPRECATED_VERSION_CODE = 402;
    private static final int LOGGED_IN_ELSEWHERE_ERROR_CODE = 409;

    @Override
    public void success(T t, Response response) {
    }

    /**
     * The context must be non-null here because its main looper is read. The plain hooks run on
     * the calling thread before the main-thread hooks are queued.
     */
    public final void success(Context context, final T t, final Response response) {
        success(t, response);
        complete(true);
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                successOnMain(t, response);
                completeOnMain(true);
            }
        });
    }

    public void successOnMain(final T t, final Response response) {
    }

    @Override
    public void failure(RetrofitError retrofitError) {
    }

    final void failure(Context context, final RetrofitError retrofitError) {
        failure(retrofitError);
        complete(false);
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                failureOnMain(retrofitError);
                completeOnMain(false);
                // Dialogs need a response status and an Activity context; other errors or contexts
                // reach only the hooks.
                if (retrofitError != null
                        && retrofitError.getResponse() != null
                        && context instanceof Activity) {
                    switch(retrofitError.getResponse().getStatus()) {
                    // A 401 shows the authentication dialog, a 409 shows its dialog and also sets
                    // the logged-in-elsewhere flag, and a 402 shows the deprecated version dialog.
                    // Other statuses get no dialog.
                    case AUTHENTICATION_FAILURE_ERROR_CODE:
                        CommonDialogs.showUserAuthenticationFailedDialog((Activity) context);
                        break;
                    case LOGGED_IN_ELSEWHERE_ERROR_CODE:
                        CommonDialogs.showUserLoggedInElsewhereDialog((Activity) context);
                        AppSettings.setLoggedInSomewhereElse(true);
                        break;
                    case DEPRECATED_VERSION_CODE:
                        CommonDialogs.showDeprecatedVersionDialog((Activity) context);
                        break;
                    }
                }
            }
        });
    }

    public void failureOnMain(final RetrofitError retrofitError) {
    }

    public void complete(boolean success) {
    }

    /**
     * Used when offline: no success or failure hook runs, and completeOnMain is posted only for a
     * non-null context.
     */
    final void complete(Context context) {
        complete(false);
        if (context != null) {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    completeOnMain(false);
                }
            });
        }
    }

    public void completeOnMain(boolean success) {
    }
}
