/*
 * Shows the Facebook, Twitter, email and WhatsApp buttons of the social screen and runs the
 * connect, disconnect and subscription prompts for each. The Facebook and Twitter buttons each
 * keep a Boolean tag meaning "drawn as connected", and clicks branch on that tag. The tag is set
 * when the view is created, after login results, and again when a SocialLoginEvent arrives over
 * EventBus. Progress goes to the host activity through the nested Listener. performSocialLogin
 * chains Facebook then Twitter by swapping in a wrapping listener that starts Twitter when
 * Facebook completes and restores the host listener after Twitter.
 */
package com.pririvik.app.ui.social;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MFacebook;
import com.pririvik.app.core.modules.MTwitter;
import com.pririvik.app.enums.SocialNetwork;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.SocialLoginEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.email.EmailListActivity;
import com.pririvik.app.ui.interfaces.BaseActivity;
import com.pririvik.app.ui.intro.IntroductionActivity;
import com.pririvik.app.util.TouchConstants;
import com.pririvik.app.util.Utils;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import de.greenrobot.event.EventBus;

import retrofit.RetrofitError;

public class SocialNetworkFragment extends BaseFragment {

  private ImageButton btnFbLogin;
  private ImageButton btnConTwitter;
  private ImageButton btnEmail;
  private ImageButton btnWhatsApp;

  /**
   * Holds the host activity if it implements Listener, else null. performSocialLogin temporarily
   * replaces it with a wrapper, so every call site checks for null.
   */
  private Listener listener;

  /**
   * Profile fetched once in onCreate; the anonymous checks in the Facebook, Twitter and email
   * click handlers read this reference.
   */
  private UserProfile superUser;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered here and unregistered in onDestroy, so onEventMainThread receives
    // SocialLoginEvent for the fragment's whole lifetime, including events this fragment posts
    // itself.
    EventBus.getDefault().register(this);

    superUser = UserProfile.getSuperProfile();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onAttach(Context activity) {
    super.onAttach(activity);

    // A host that does not implement Listener leaves the field null, and the login flows then run
    // without progress callbacks.
    if (activity instanceof Listener) {
      listener = (Listener) activity;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_social_icons, container, false);
    btnFbLogin = (ImageButton) rootView.findViewById(R.id.btnFbLogin);
    btnConTwitter = (ImageButton) rootView.findViewById(R.id.btnConTwitter);
    btnEmail = (ImageButton) rootView.findViewById(R.id.btnEmail);
    btnWhatsApp = (ImageButton) rootView.findViewById(R.id.btnWhatsApp);

    // The button fields must be assigned before these calls, since each enable method sets initial
    // icons and click listeners on them.
    enableFBLogin(rootView);
    enableTwitterLogin(rootView);
    enableEmailLogin();
    enableWhatsAppLogin();

    return rootView;
  }

  private void enableTwitterLogin(View rootView) {
    final ProgressBar twitterProgressBar = (ProgressBar) rootView.findViewById(R.id.twitterProgressBar);
    btnConTwitter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The tag is true when the button shows the tick. If a Twitter session really exists, the
        // user is asked to confirm logout. If not, the tick was only displayed, as on the
        // introduction screen, and it is reset without a dialog.
        if ((boolean) btnConTwitter.getTag()) {
          if (MTwitter.isConnected()) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.disconnect_title)
              .setMessage(R.string.disconnect_twitter)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  MTwitter.logout();
                  btnConTwitter.setImageResource(R.drawable.icon_twitter);
                  btnConTwitter.setTag(false);
                }
              })
              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  dialog.dismiss();
                }
              })
              .create();

            Utils.setBackgroundToDialog(dialog);
            dialog.show();
          } else {
            btnConTwitter.setImageResource(R.drawable.icon_twitter);
            btnConTwitter.setTag(false);
          }
        } else {
          // Anonymous users are sent to registration instead of starting the Twitter
          // authorization.
          if (superUser.isAnonymous()){
            ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_social_text);
          } else {
            twitterProgressBar.setVisibility(View.VISIBLE);

            final TwitterAuthClient twitterAuthClient = new TwitterAuthClient();
            ((BaseActivity) getActivity()).setOnActivityResultListener(new PreferenceManager.OnActivityResultListener() {
              @Override
              public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                return false;
              }
            });

            if (listener != null) {
              listener.socialLoginStart(SocialNetwork.TWITTER);
            }

            twitterAuthClient.authorize(getActivity(), new Callback<TwitterSession>() {
              @Override
              public void success(Result<TwitterSession> result) {
                // A result without session data counts as failure: a toast is shown and no tick is
                // set. socialLoginCompleted still fires below, so a chained login can move on.
                if (result != null && result.data != null) {
                  twitterProgressBar.setVisibility(View.GONE);
                  btnConTwitter.setImageResource(R.drawable.icon_twitter_tick);
                  btnConTwitter.setTag(true);

                  MTwitter.login(result.data);

                  if (listener != null) {
                    listener.socialLoginSuccess(SocialNetwork.TWITTER);
                  }
                } else {
                  showToast(R.string.unable_to_login);
                }

                if (listener != null) {
                  listener.socialLoginCompleted(SocialNetwork.TWITTER);
                }
              }

              @Override
              public void failure(TwitterException e) {
                twitterProgressBar.setVisibility(View.GONE);

                // Debug builds show the library's own message; other builds show a generic text.
                if (PririvikApplication.isInDebugMode()) {
                  showToast(e.getLocalizedMessage());
                } else {
                  showToast(R.string.unable_to_login);
                }

                if (listener != null) {
                  listener.socialLoginCompleted(SocialNetwork.TWITTER);
                }
              }
            });
          }
        }
      }
    });

    // On the introduction screen the button starts ticked even without a session.
    // performSocialLogin later sees tag true but not connected and turns this into a real login.
    if (MTwitter.isConnected() || getActivity() instanceof IntroductionActivity) {
      btnConTwitter.setImageResource(R.drawable.icon_twitter_tick);
      btnConTwitter.setTag(true);
    } else {
      btnConTwitter.setImageResource(R.drawable.icon_twitter);
      btnConTwitter.setTag(false);
    }
  }

  private void enableFBLogin(View rootView) {
    // Tries native Facebook app login first and falls back to another login method when the native
    // one is unavailable.
    LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
    final ProgressBar fbProgressBar = (ProgressBar) rootView.findViewById(R.id.fbProgressBar);
    btnFbLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if ((boolean) btnFbLogin.getTag()) {
          if (MFacebook.isConnected()) {
            Dialog dialog = new AlertDialog.Builder(getActivity())
              .setTitle(R.string.disconnect_title)
              .setMessage(R.string.disconnect_facebook)
              .setCancelable(true)
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  MFacebook.logout();
                  btnFbLogin.setImageResource(R.drawable.icon_facebook);
                  btnFbLogin.setTag(false);
                }
              })
              .setNegativeButton(android.R.string.no, null).create();

            Utils.setBackgroundToDialog(dialog);
            dialog.show();
          } else {
            btnFbLogin.setImageResource(R.drawable.icon_facebook);
            btnFbLogin.setTag(false);
          }
        } else {
          if (superUser.isAnonymous()) {
            ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_social_text);
          } else {
            if (listener != null) {
              listener.socialLoginStart(SocialNetwork.FACEBOOK);
            }

            // Passing the fragment routes the Facebook result to this fragment's onActivityResult,
            // which forwards it to callbackManager and so to the callback registered below.
            LoginManager.getInstance().logInWithReadPermissions(SocialNetworkFragment.this, TouchConstants.PERMISSIONS);
            fbProgressBar.setVisibility(View.VISIBLE);
          }
        }
      }
    });
    // callbackManager is inherited rather than declared here. This registration runs on each
    // onCreateView, so the callback captures the current progress bar and button.
    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
      @Override
      public void onSuccess(LoginResult loginResult) {
        // The Facebook result is first passed to MFacebook.loginUser, and the profile sync runs
        // only when that reports true.
        MFacebook.loginUser(loginResult, new com.pririvik.app.Callback<Boolean>() {
          @Override
          public void call(Boolean object) {
            if (object) {
              if (listener != null) {
                listener.socialLoginSuccess(SocialNetwork.FACEBOOK);
              }

              api().fbSync(getActivity(), new SimpleCallback<UserCompleteProfile>() {
                @Override
                public void completeOnMain(boolean success) {
                  // Runs whatever the success flag is, so the tick is set and socialLoginCompleted
                  // fires whenever the sync reaches this point.
                  super.completeOnMain(success);
                  fbProgressBar.setVisibility(View.GONE);
                  btnFbLogin.setImageResource(R.drawable.icon_facebook_tick);
                  btnFbLogin.setTag(true);

                  if (listener != null) {
                    listener.socialLoginCompleted(SocialNetwork.FACEBOOK);
                  }
                }

                @Override
                public void failureOnMain(RetrofitError retrofitError) {
                  super.failureOnMain(retrofitError);
                  // A sync failure after a successful Facebook login shows its own toast; the
                  // progress bar and tag are not changed here.
                  showToast(R.string.facebook_login_success_syncing_failed);
                }
              });
            } else {
              // MFacebook.loginUser reported false: progress is hidden and the attempt ends
              // without a tick.
              fbProgressBar.setVisibility(View.GONE);

              if (listener != null) {
                listener.socialLoginCompleted(SocialNetwork.FACEBOOK);
              }
            }
          }
        });
      }

      @Override
      public void onCancel() {
        fbProgressBar.setVisibility(View.GONE);
        if (listener != null) {
          listener.socialLoginCompleted(SocialNetwork.FACEBOOK);
        }
      }

      @Override
      public void onError(FacebookException error) {
        // A null error skips the toast but still hides progress and reports completion.
        if (error != null) {
          if (PririvikApplication.isInDebugMode()) {
            showToast(error.getLocalizedMessage());
          } else {
            showToast(R.string.unable_to_login);
          }
        }

        fbProgressBar.setVisibility(View.GONE);
        if (listener != null) {
          listener.socialLoginCompleted(SocialNetwork.FACEBOOK);
        }
      }
    });

    // Same initial rule as for the Twitter button.
    if (MFacebook.isConnected() || getActivity() instanceof IntroductionActivity) {
      btnFbLogin.setImageResource(R.drawable.icon_facebook_tick);
      btnFbLogin.setTag(true);
    } else {
      btnFbLogin.setImageResource(R.drawable.icon_facebook);
      btnFbLogin.setTag(false);
    }
  }

  /**
   * Email requires a BUSINESS or TRIAL subscription. Every other value gets the error icon and a
   * click that offers the subscription dialog. Anonymous users are sent to registration in both
   * branches. onEventMainThread calls this again, which resets the icon and listener each time.
   */
  private void enableEmailLogin() {
    switch (Utils.checkSubscriptions()) {
      case BUSINESS:
      case TRIAL:
        // The tick appears only when EmailAccount reports stored accounts; the click opens the
        // list either way.
        if(EmailAccount.hasAccounts()) {
          btnEmail.setImageResource(R.drawable.social_icon_email_tick);
        } else {
          btnEmail.setImageResource(R.drawable.social_icon_email);
        }

        btnEmail.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (superUser.isAnonymous()) {
              ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_social_text);
            } else {
              startActivity(new Intent(getActivity(), EmailListActivity.class));
            }
          }
        });

        break;
      default:
        btnEmail.setImageResource(R.drawable.social_icon_email_error);
        btnEmail.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (superUser.isAnonymous()) {
              ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_social_text);
            } else {
              CommonDialogs.showSubscribeDialog(getActivity(), R.string.subscribe, R.string.email_require_subscription);
            }
          }
        });

        break;
    }
  }

  private void enableWhatsAppLogin() {
    // Unlike email, PROFESSIONAL also unlocks WhatsApp tracking. NO_SUBSCRIPTION shows the error
    // icon. Any other value leaves the icon and click listener as they were.
    switch (Utils.checkSubscriptions()) {
      case BUSINESS:
      case TRIAL:
      case PROFESSIONAL:
        if (UserProfile.getSuperProfile().isTrackingMessaging()) {
          btnWhatsApp.setImageResource(R.drawable.social_whatsapp_icon_tick);
        } else {
          btnWhatsApp.setImageResource(R.drawable.social_whatsapp_icon);
        }

        btnWhatsApp.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The profile is fetched again on each click rather than taken from the field, so the
            // toggle reads and saves the current tracking flag.
            final UserProfile superUser = UserProfile.getSuperProfile();
            // Turning tracking off asks for confirmation, while turning it on happens at once. In
            // both cases the flag is saved and the icon switched to match.
            if (superUser.isTrackingMessaging()) {
              AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.disconnect_title)
                .setMessage(R.string.disconnect_whatsapp)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    btnWhatsApp.setImageResource(R.drawable.social_whatsapp_icon);
                    superUser.setTrackingMessaging(false);
                    superUser.save();
                  }
                })
                .setNegativeButton(android.R.string.no, null).create();

              Utils.setBackgroundToDialog(dialog);
              dialog.show();
            } else {
              btnWhatsApp.setImageResource(R.drawable.social_whatsapp_icon_tick);
              superUser.setTrackingMessaging(true);
              superUser.save();
            }
          }
        });

        break;
      case NO_SUBSCRIPTION:
        btnWhatsApp.setImageResource(R.drawable.social_whatsapp_icon_error);
        btnWhatsApp.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            CommonDialogs.showSubscribeDialog(getActivity(), R.string.subscribe, R.string.whatsapp_require_subscription);
          }
        });
        break;
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (callbackManager != null) {
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  // Runs the Facebook login, then the Twitter login, then invokes the callback.
  public void performSocialLogin(final com.pririvik.app.Callback callback) {
    // The host listener is kept so its callbacks still fire during the chain and so it can be put
    // back at the end.
    final Listener oldListener = listener;
    listener = new Listener() {
      @Override
      public void socialLoginStart(SocialNetwork socialNetwork) {
        if (oldListener != null) {
          oldListener.socialLoginStart(socialNetwork);
        }
      }

      @Override
      public void socialLoginSuccess(SocialNetwork socialNetwork) {
        if (oldListener != null) {
          oldListener.socialLoginSuccess(socialNetwork);
        }
      }

      @Override
      public void socialLoginCompleted(SocialNetwork socialNetwork) {
        if (oldListener != null) {
          oldListener.socialLoginCompleted(socialNetwork);
        }
        // Facebook completing starts the Twitter step, and Twitter completing ends the chain.
        // Example on the introduction screen with neither network connected: a Facebook click, its
        // completion, then a Twitter click, its completion, then the host listener is restored and
        // callback.call(null) runs.
        switch (socialNetwork) {
          case FACEBOOK:
            SocialNetworkFragment.this.performSocialLogin(SocialNetwork.TWITTER);
            break;
          case TWITTER:
              // Restored before the callback, so a login started from the callback reports to the
              // host directly.
              listener = oldListener;
              callback.call(null);
            break;
          default:
            break;
        }

        // Posted after every completion, for Facebook and Twitter alike, so onEventMainThread here
        // and any other subscribers refresh.
        EventBus.getDefault().post(new SocialLoginEvent());
      }
    };

    performSocialLogin(SocialNetwork.FACEBOOK);
  }

  /**
   * Starts one network's login only when its button shows the tick without a live session. The tag
   * is cleared first so the synthetic click takes the login branch instead of the disconnect
   * branch. In every other case, whether already connected or not ticked, the step reports
   * completed at once so the chain continues.
   */
  private void performSocialLogin(SocialNetwork socialNetwork) {
    switch (socialNetwork) {
      case FACEBOOK:
        if (!MFacebook.isConnected() && (boolean) btnFbLogin.getTag()) {
          btnFbLogin.setImageResource(R.drawable.icon_facebook);
          btnFbLogin.setTag(false);
          btnFbLogin.performClick();
        } else {
          if (listener != null) {
            listener.socialLoginCompleted(SocialNetwork.FACEBOOK);
          }
        }
        break;
      case TWITTER:
        if (!MTwitter.isConnected() && (boolean) btnConTwitter.getTag()) {
          btnConTwitter.setImageResource(R.drawable.icon_twitter);
          btnConTwitter.setTag(false);
          btnConTwitter.performClick();
        } else {
          if (listener != null) {
            listener.socialLoginCompleted(SocialNetwork.TWITTER);
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * EventBus delivers this method on the main thread because of its name, which is needed because
   * it changes views. When the event asks for it, both tags and icons are rebuilt from the real
   * connection state, which also clears ticks that were only displayed. Email and WhatsApp setup
   * always rerun, so subscription or account changes show.
   */
  public void onEventMainThread(SocialLoginEvent socialLoginEvent) {
    if (socialLoginEvent.updateSocialNetworkIcons()) {
      if (MFacebook.isConnected()) {
        btnFbLogin.setImageResource(R.drawable.icon_facebook_tick);
      } else {
        btnFbLogin.setImageResource(R.drawable.icon_facebook);
      }
      btnFbLogin.setTag(MFacebook.isConnected());

      if (MTwitter.isConnected()) {
        btnConTwitter.setImageResource(R.drawable.icon_twitter_tick);
      } else {
        btnConTwitter.setImageResource(R.drawable.icon_twitter);
      }
      btnConTwitter.setTag(MTwitter.isConnected());
    }

    enableEmailLogin();
    enableWhatsAppLogin();
  }

  /**
   * Reports login progress per network. socialLoginStart fires before a login begins and
   * socialLoginSuccess once it has succeeded. socialLoginCompleted ends the attempt and is called
   * on the failure, cancel and error paths as well.
   */
  public interface Listener {
    void socialLoginStart(SocialNetwork socialNetwork);

    void socialLoginSuccess(SocialNetwork socialNetwork);

    void socialLoginCompleted(SocialNetwork socialNetwork);
  }
}
