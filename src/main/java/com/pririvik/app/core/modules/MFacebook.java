package com.pririvik.app.core.modules;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pririvik.app.Callback;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.Utils;

/**
 * The Facebook session as the app sees it: the SDK's current access token, mirrored on the super
 * profile so the server can use it.
 */
public class MFacebook {

    private MFacebook() {

    }

    public static boolean isConnected() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    public static String getToken() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null ? accessToken.getToken() : null;
    }

    public static boolean hasPermission(String permission) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(permission);
    }

    /**
     * Stores the new token and Facebook id on the super profile, flagged for sync; the caller
     * then sends them with APIService.fbSync. The callback gets false when there is no profile or
     * token to store.
     */
    public static void loginUser(LoginResult loginResult, Callback<Boolean> callback) {
        AccessToken accessToken = loginResult.getAccessToken();
        UserProfile superProfile = UserProfile.getSuperProfile();
        if (superProfile == null || accessToken == null) {
            callback.call(false);
            return;
        }
        superProfile.facebookAccessToken = accessToken.getToken();
        superProfile.facebookId = accessToken.getUserId();
        superProfile.saveOnline();
        callback.call(true);
    }

    /**
     * Ends the SDK session and clears the stored token, telling the server at once.
     */
    public static void logout() {
        LoginManager.getInstance().logOut();
        UserProfile superProfile = UserProfile.getSuperProfile();
        // Cleared to "" rather than null, so the update carries it to the server.
        if (superProfile != null && !Utils.isEmpty(superProfile.facebookAccessToken)) {
            superProfile.facebookAccessToken = "";
            superProfile.saveOnline(true);
        }
    }
}
