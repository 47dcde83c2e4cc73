/*
 * Posts a status with a mood through the app API to Facebook, Twitter or both, after logging in to
 * each chosen network. For Facebook, it also makes sure the publish_actions permission is granted.
 * post builds a listener that drives a chain of steps: Facebook is handled first, then Twitter if
 * it is checked, and socialLoginCompleted(null) finally calls postOnSocialNetwork with the
 * networks that actually connected. Login results arrive through the activity's result listener,
 * which is forwarded to the Facebook CallbackManager or to the Twitter auth client. The listener,
 * the activity, the callback manager and the publishPermissionRequested flag are shared across
 * these asynchronous callbacks.
 */
package com.pririvik.app.services.social.post;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.gson.JsonObject;
import com.pririvik.app.Callback;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MFacebook;
import com.pririvik.app.core.modules.MTwitter;
import com.pririvik.app.enums.SocialNetwork;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.SocialLoginEvent;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.social.SocialNetworkFragment;
import com.pririvik.app.util.TouchConstants;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class SocialNetworkPost {

	/**
	 * A single shared instance, replaced whenever getInstance receives a different activity.
	 */
	private static SocialNetworkPost instance = null;

	/**
	 * The instance is bound to the activity passed, and a new one is created when a different
	 * activity is passed.
	 */
	public static SocialNetworkPost getInstance(BaseFragmentActivity activity) {
		// The check compares references, so even an activity of the same class gets a new
		// instance. Building a new instance also re-registers its result listener.
		if (instance == null || instance.activity != activity) {
			instance = new SocialNetworkPost(activity);
		}
		return instance;
	}


	private BaseFragmentActivity activity;
	private SocialNetworkFragment.Listener socialNetworkEvents;
	private CallbackManager callbackManager;
	/**
	 * Limits the publish permission request to one per post call. A second check that still finds
	 * no permission ends the Facebook step instead of asking again.
	 */
	private boolean publishPermissionRequested;

	private SocialNetworkPost(BaseFragmentActivity activity) {
		this.activity = activity;
		// callbackManager is assigned after this listener is set, hence the null check. Results
		// that arrive before then are dropped, but the method still returns true.
		this.activity.setOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				if (callbackManager != null) {
					callbackManager.onActivityResult(requestCode, resultCode, data);
				}
				return true;
			}
		});
		this.callbackManager = CallbackManager.Factory.create();
	}

	public void post(final String status, final Mood mood, final boolean facebookChecked, final boolean twitterChecked, final Callback<Boolean> callback) {
		// Resetting here lets each post ask for publish permission once again.
		publishPermissionRequested = false;
		socialNetworkEvents = new SocialNetworkFragment.Listener() {

			// Connection flags kept per post call; postOnSocialNetwork turns them into the target
			// network list.
			private boolean twitterConnected;
			private boolean facebookConnected;

			@Override
			public void socialLoginStart(SocialNetwork socialNetwork) {
				switch (socialNetwork) {
					case FACEBOOK:
						if (facebookChecked) {
							registerFacebookCallback();
							connectFacebookAndPost();
						} else if (twitterChecked)
							socialNetworkEvents.socialLoginStart(SocialNetwork.TWITTER);
						break;
					case TWITTER:
						// twitterChecked is not tested here, because both callers that start
						// Twitter already checked it.
						connectTwitterAndTweet();
						break;
				}
			}

			@Override
			public void socialLoginSuccess(SocialNetwork socialNetwork) {
				switch (socialNetwork) {
					case FACEBOOK:
						facebookConnected = true;
						break;
					case TWITTER:
						twitterConnected = true;
						break;
				}
				// Uses the no-argument constructor, so the icon-update flag is true.
				EventBus.getDefault().post(new SocialLoginEvent());
				// A success hands off to socialLoginCompleted, so success and failure both move
				// the chain forward.
				socialNetworkEvents.socialLoginCompleted(socialNetwork);
			}

			@Override
			public void socialLoginCompleted(SocialNetwork socialNetwork) {
				// A null network marks the end of the chain. Both FACEBOOK and TWITTER eventually
				// pass null here.
				if (socialNetwork != null) {
					switch (socialNetwork) {
						case FACEBOOK:
							if (twitterChecked)
								socialNetworkEvents.socialLoginStart(SocialNetwork.TWITTER);
							else socialNetworkEvents.socialLoginCompleted(null);
							break;
						case TWITTER:
							socialNetworkEvents.socialLoginCompleted(null);
							break;
					}
				} else {
					// Example: if Facebook was cancelled and Twitter connected, facebookConnected
					// is false and twitterConnected is true, so the post goes only to "twitter".
					postOnSocialNetwork(status, mood, facebookConnected, twitterConnected, callback);
				}
			}
		};
		socialNetworkEvents.socialLoginStart(SocialNetwork.FACEBOOK);
	}

	/*
	---
	Facebook handling
	 */
	private void registerFacebookCallback() {
		// Registered on each Facebook start. Both the read login and the publish permission login
		// report back through this callback.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// After a successful login and profile sync, control re-enters
				// connectFacebookAndPost to check the publish permission.
				MFacebook.loginUser(loginResult, new Callback<Boolean>() {
					@Override
					public void call(Boolean success) {
						if (success) {
							PririvikApplication.api().fbSync(activity, new SimpleCallback<UserCompleteProfile>() {
								@Override
								public void successOnMain(UserCompleteProfile data, Response response) {
									super.successOnMain(data, response);
									// This re-enters after login and sync so that publish
									// permission is checked next. The chain ends once the
									// permission is present or has been declined.
									connectFacebookAndPost();
								}
							});
						}
					}
				});
			}

			@Override
			public void onCancel() {
				// A cancel or an error still completes the Facebook step. facebookConnected stays
				// false, so Facebook is left out of the post.
				socialNetworkEvents.socialLoginCompleted(SocialNetwork.FACEBOOK);
			}

			@Override
			public void onError(FacebookException exception) {
				socialNetworkEvents.socialLoginCompleted(SocialNetwork.FACEBOOK);
			}
		});
	}

	private void connectFacebookAndPost() {
		// When Facebook is not connected, a read-permission login is started; its result comes
		// back through registerFacebookCallback's onSuccess.
		if (MFacebook.isConnected()) {
			boolean result = requestFacebookPostPermissionIfNecessary();
			// A false result means a publish permission request was launched, with success
			// reported later when the login callback re-enters, or that it was declined.
			if (result) {
				socialNetworkEvents.socialLoginSuccess(SocialNetwork.FACEBOOK);
			}
		} else {
			LoginManager.getInstance().logInWithReadPermissions(activity, TouchConstants.PERMISSIONS);
		}
	}

	/**
	 * Returns true only if publish_actions is already held. The first miss launches the request
	 * and returns false. A later miss, after the login callback re-enters, calls
	 * socialLoginCompleted(FACEBOOK) and returns false.
	 */
	private boolean requestFacebookPostPermissionIfNecessary() {
		boolean success = true;
		if (!MFacebook.hasPermission("publish_actions")) {
			if (publishPermissionRequested) {
				socialNetworkEvents.socialLoginCompleted(SocialNetwork.FACEBOOK);
				return false;
			}
			publishPermissionRequested = true;
			LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList(new String[]{"publish_actions"}));
			success = false;
		}
		return success;
	}

	/*
	---
	Twitter handling
	 */
	private void connectTwitterAndTweet() {
		if (MTwitter.isConnected()) {
			socialNetworkEvents.socialLoginSuccess(SocialNetwork.TWITTER);
		} else {
			final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
			// This replaces the Facebook forwarding listener set by the constructor, so later
			// results on this instance go only to the Twitter auth client.
			activity.setOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
				@Override
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					twitterAuthClient.onActivityResult(requestCode, resultCode, data);
					return true;
				}
			});
			twitterAuthClient.authorize(activity, new com.twitter.sdk.android.core.Callback<TwitterSession>() {
				@Override
				public void success(Result<TwitterSession> result) {
					if (result != null && result.data != null) {
						// MTwitter.login runs before the step is reported. A login success marks
						// Twitter connected, and a failure completes the step without it.
						MTwitter.login(result.data, new SimpleCallback<UserCompleteProfile>() {
							@Override
							public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
								super.successOnMain(userCompleteProfile, response);
								socialNetworkEvents.socialLoginSuccess(SocialNetwork.TWITTER);
							}

							@Override
							public void failureOnMain(RetrofitError error) {
								super.failureOnMain(error);
								socialNetworkEvents.socialLoginCompleted(SocialNetwork.TWITTER);
							}
						});
					}
				}

				@Override
				public void failure(TwitterException e) {
					socialNetworkEvents.socialLoginCompleted(SocialNetwork.TWITTER);
				}
			});
		}
	}

	/**
	 * Maps the connected flags to API network ids. When neither flag is set, the callback gets
	 * false and no request is sent.
	 */
	private void postOnSocialNetwork(String status, Mood intensity, boolean facebook, boolean twitter, final Callback<Boolean> callback) {
		String[] networks = null;
		if (facebook && twitter) {
			networks = new String[]{"fb", "twitter"};
		} else if (facebook) {
			networks = new String[]{"fb"};
		} else if (twitter) {
			networks = new String[]{"twitter"};
		}
		if (networks != null) {
			// A missing mood is sent as the NEUTRAL id.
			if (intensity == null) intensity = Mood.NEUTRAL;
			PririvikApplication.apiV2().postStatus(activity, status, intensity.getId(), networks, new SimpleCallback<JsonObject>() {
				@Override
				public void completeOnMain(boolean success) {
					// Forwards the request's completion result, success or not, to the caller's
					// callback, if one was given.
					super.completeOnMain(success);
					if (callback != null) {
						callback.call(success);
					}
				}
			});
		} else if (callback != null) {
			callback.call(false);
		}
	}
}
