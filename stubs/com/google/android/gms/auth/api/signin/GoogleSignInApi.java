/*
 * Stand-in for Google Play services' GoogleSignInApi: no Google account service exists here, so
 * every sign-in result answers not signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    /**
     * The sign-in screen would belong to Play services, which is absent: whoever answers this
     * intent hands back no account.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null);
    }
}
