/*
 * Tracks the Twitter connection through the SDK's active session and mirrors its credentials into
 * the super user profile. login copies the user id, user name (stored in twitterEmail), token and
 * secret, saves the profile online and logs an analytics event. logout ends the SDK session,
 * clears those same four fields, saves and logs.
 */
package com.pririvik.app.core.modules;

import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.util.GAUtils;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

public class MTwitter
{
	/**
	 * Connected only when an active session exists and its token has not expired.
	 */
	public static boolean isConnected() {
		TwitterAuthToken authToken = getAuthToken();
		return authToken != null && !authToken.isExpired();
	}

	private static TwitterAuthToken getAuthToken(){
		TwitterSession session = Twitter.getSessionManager().getActiveSession();
		return session != null ? session.getAuthToken() : null;
	}

	public static void logout()
	{
		Twitter.logOut();
		UserProfile superProfile = UserProfile.getSuperProfile();
		superProfile.twitterAccessToken = null;
		superProfile.twitterEmail = null;
		superProfile.twitterAccessTokenSecret = null;
		superProfile.twitterId = null;
		superProfile.saveOnline(true);
		GAUtils.logEvent(MTwitter.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Twitter Disconnected");
	}

	public static void login(TwitterSession session){
		login(session, null);
	}

	/**
	 * The session and its auth token must be non-null, and the callback may be null, as the
	 * one-argument overload passes.
	 */
	public static void login(TwitterSession session, SimpleCallback<UserCompleteProfile> callback)
	{
		UserProfile superProfile = UserProfile.getSuperProfile();
		superProfile.twitterId = String.valueOf(session.getUserId());
		superProfile.twitterEmail = session.getUserName();
		superProfile.twitterAccessToken = session.getAuthToken().token;
		superProfile.twitterAccessTokenSecret = session.getAuthToken().secret;
		superProfile.saveOnline(true, callback);
		GAUtils.logEvent(MTwitter.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Twitter Connected");
	}
}
