/*
 * Builds the app's sliding side menu on top of ResideMenu, attached to the given activity, and
 * handles taps on its items through one onClick switch. The constructor passes the navigation
 * drawer layout to the superclass and then runs init, which registers the listeners. Most items
 * start an activity, and some also log an engagement event. The refer-friends item first needs a
 * share URL, which it takes from the cached super profile or else fetches from the server.
 */
package com.pririvik.app.menu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.ui.AboutUsActivity;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.PreferencesActivity;
import com.pririvik.app.ui.PrivacyActivity;
import com.pririvik.app.ui.ReferFriendActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import retrofit.client.Response;

public class MainLeftMenu extends ResideMenu implements View.OnClickListener {

    /**
     * Host activity, used to start every screen the menu opens; dialogs and toasts use getContext
     * from the superclass instead.
     */
    private Activity activity;

    public MainLeftMenu(Activity activity) {
        super(activity, R.layout.navigation_drawer_fragment, -1);
        this.activity = activity;
        init();
    }

    /**
     * Attaches the menu before configuring its look and swipe behaviour, then registers this
     * object as the click listener for views in the left menu layout.
     */
    private void init() {
        attachToActivity(activity);
        setUse3D(true);
        setScaleValue(0.7f);
        setSwipeDirectionDisable(1);


        View leftView = getLeftMenuView();
        // Preferences and invite are shown and given a listener here only in debug mode or for
        // test users; otherwise they keep the layout's visibility and this class registers no
        // listener for them.
        if (PririvikApplication.isInDebugMode() || PririvikApplication.isTestUser()) {
            View preferences = leftView.findViewById(R.id.menuPreferences);
            preferences.setVisibility(View.VISIBLE);
            preferences.setOnClickListener(this);

            View invite = leftView.findViewById(R.id.menuInvite);
            invite.setVisibility(View.VISIBLE);
            invite.setOnClickListener(this);
        }

        leftView.findViewById(R.id.closeButton).setOnClickListener(this);

        leftView.findViewById(R.id.menuPrivacy).setOnClickListener(this);
        leftView.findViewById(R.id.menuAboutUs).setOnClickListener(this);
        leftView.findViewById(R.id.menuFeedback).setOnClickListener(this);
        leftView.findViewById(R.id.menuReferFriends).setOnClickListener(this);
        leftView.findViewById(R.id.menuUpgrade).setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.closeButton:
                closeMenu();
                break;

            // Opens the refer-friends screen at once when the cached super profile already has a
            // share URL; otherwise it fetches the profile and decides from the URL in the
            // response.
            case R.id.menuReferFriends:
                String shareUrl = UserProfile.getSuperProfile().shareUrl;
                if (Utils.isNotEmpty(shareUrl)) {
                    startReferFriendActivity();
                } else {
                    if (Utils.isNetworkAvailable(getContext(), true)) {
                        // The dialog is created before the request and held in a final variable so
                        // the callback can dismiss it.
                        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getContext().getString(R.string.loading));
                        PririvikApplication.api().fetchMeProfile(getContext(), new SimpleCallback<UserCompleteProfile>() {
                            @Override
                            public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
                                super.successOnMain(userCompleteProfile, response);
                                String shareUrl = userCompleteProfile.userProfile.shareUrl;
                                // An empty URL in the response shows a try-again toast instead of
                                // opening the screen.
                                if (Utils.isNotEmpty(shareUrl)) {
                                    MainLeftMenu.this.startReferFriendActivity();
                                } else {
                                    Toast.makeText(MainLeftMenu.this.getContext(), R.string.error_try_again, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // Dismissing here, in the method that receives a success flag, rather
                            // than in successOnMain also closes the dialog when the fetch fails.
                            @Override
                            public void completeOnMain(boolean success) {
                                super.completeOnMain(success);
                                progressDialog.dismiss();
                            }
                        });
                    }
                }

                break;

            case R.id.menuUpgrade:
                Intent intent = new Intent(activity, SubscriptionActivity.class);
                activity.startActivity(intent);
                break;

            // Feedback opens a web page, so with no network it shows a toast and returns before
            // loading or logging.
            case R.id.menuFeedback:
                if (!Utils.isNetworkAvailable(getContext())) {
                    Toast.makeText(getContext(), R.string.no_network_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                Utils.loadUrl(activity, "http://server.example-app.example/api/static/feedback.html");
                GAUtils.logEvent(MainLeftMenu.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Feedback Tapped");
                break;

            case R.id.menuPrivacy:
                activity.startActivity(new Intent(activity, PrivacyActivity.class));
                GAUtils.logEvent(MainLeftMenu.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Privacy Tapped");
                break;

            case R.id.menuAboutUs:
                activity.startActivity(new Intent(activity, AboutUsActivity.class));
                GAUtils.logEvent(MainLeftMenu.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "About Tapped");
                break;

            case R.id.menuInvite:
                activity.startActivity(new Intent(activity, InviteActivity.class));
                break;

            case R.id.menuPreferences:
                activity.startActivity(new Intent(activity, PreferencesActivity.class));
                break;
        }
    }

    /**
     * Both refer-friends paths call this, so starting the screen and logging its engagement event
     * always happen together.
     */
    private void startReferFriendActivity() {
        activity.startActivity(new Intent(activity, ReferFriendActivity.class));
        GAUtils.logEvent(MainLeftMenu.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Invite Friends Tapped");
    }

}
