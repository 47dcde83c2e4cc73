/*
 * Stand-in for Twitter Kit's SessionManager: sign-in never succeeds here, so there is no active
 * session.
 */
package com.twitter.sdk.android.core;

public class SessionManager {

    public TwitterSession getActiveSession() {
        return null;
    }
}
