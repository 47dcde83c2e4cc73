package com.pririvik.app.ui.email;

import android.app.ProgressDialog;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.pririvik.app.common.RetrofitErrorExtractor;
import com.pririvik.app.ui.BaseFragmentActivity;

import retrofit.RetrofitError;

/**
 * Shared parts of the email screens: the progress dialog they open around requests, Google
 * sign-in for Gmail accounts and server error messages.
 */
public class BaseEmailActivity extends BaseFragmentActivity {

    /**
     * Set by subclasses when they open a progress dialog; dismissProgressDialog closes it.
     */
    protected ProgressDialog progressDialog;

    /**
     * Opens Google's account sign-in. The result arrives in onActivityResult under requestCode,
     * where Auth.GoogleSignInApi.getSignInResultFromIntent reads the account from it.
     */
    protected void startGmailAuthentication(int requestCode) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(this).build();
        startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), requestCode);
    }

    /**
     * Safe to call when no dialog was opened or it is already closed.
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Shows the server's first error message as a toast.
     */
    protected void showError(RetrofitError retrofitError) {
        RetrofitErrorExtractor.showMessage(this, retrofitError);
    }
}
