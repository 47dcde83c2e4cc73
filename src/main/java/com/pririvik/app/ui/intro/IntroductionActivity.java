/*
 * Runs the introduction step where a new user sets a mood and a status, then registers through a
 * social login. onCreate fills the form from the stored profile through updateMeDetails and wires
 * both the register button and the keyboard's Enter or Done action to register. register checks
 * the status and asks the embedded SocialNetworkFragment to log in, and its callback saves the
 * status online and calls finish. finish is overridden to mark the intro finished, request email
 * verification and open InviteActivity, while the social login listener methods lock the register
 * button and back navigation during a login.
 */
package com.pririvik.app.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pririvik.app.Bootstrapper;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.SocialNetwork;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.StatusUpdatedEvent;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.social.SocialNetworkFragment;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

public class IntroductionActivity extends BaseFragmentActivity
        implements SocialNetworkFragment.Listener {

    private EditText textUpdateStatus;

    private Button btnSetMood;
    /**
     * True between socialLoginStart and socialLoginCompleted; while it is set, back presses only
     * show a toast.
     */
    private boolean performingSocialLogin;

    private Button mRegister;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.introduction);
        final UserProfile userProfile = UserProfile.getSuperProfile();

        View rootView = findViewById(R.id.rootView);
        // Sizes the root view to the visible screen height held by Bootstrapper, replacing the
        // layout's own height.
        rootView.getLayoutParams().height = Bootstrapper.screenVisibleHeight;
        btnSetMood = (Button) findViewById(R.id.btnSetMood);
        textUpdateStatus = (EditText) findViewById(R.id.textUpdateStatus);
        mRegister = (Button) findViewById(R.id.btnRegister);
        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register(userProfile);
            }
        });

        updateMeDetails(userProfile);

        // A mood picked here is written to the profile and saved at once, apart from the status,
        // which is stored only on registration.
        setupQuickAction(btnSetMood, IntroductionActivity.class, new Callback<Mood>() {
            @Override
            public void call(Mood mood) {
                userProfile.intensity = mood;
                userProfile.save();
            }
        });

        textUpdateStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Key events other than ACTION_DOWN are ignored, so a single Enter press, which
                // also sends a key-up, does not register twice.
                if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {
                    register(userProfile);
                }
                // Returning false leaves the editor's default action handling in place.
                return false;
            }
        });

        // The step counter stays visible only when the launching intent sets fromStart to true.
        if (!getIntent().getBooleanExtra("fromStart", false)) {
            findViewById(R.id.counter).setVisibility(View.INVISIBLE);
        }
    }


    private void updateMeDetails(UserProfile user) {
        try {
            // A status equal to the literal text ' ' counts as unset, and the default status
            // string is shown instead.
            if (Utils.isNotEmpty(user.status) && !user.status.matches("' '")) {
                textUpdateStatus.setText(user.status);
            } else {
                textUpdateStatus.setText(getString(R.string.default_status));
            }

            // A missing mood falls back to HAPPY on the in-memory profile so the button has an
            // icon; this change is not saved here.
            if (user.intensity == null) {
                user.intensity = Mood.HAPPY;
            }
            btnSetMood.setBackgroundResource(user.intensity.getIcon());
        } catch (Exception e) {
            Utils.logException(e);
        }
    }

    private void register(final UserProfile userProfile) {
        String status = textUpdateStatus.getText().toString();
        // An empty status shows an error on the field and skips the login entirely.
        if (status.isEmpty()) {
            textUpdateStatus.setError(getString(R.string.provide_status));
            return;
        }
        SocialNetworkFragment socialNetworkFragment =
                (SocialNetworkFragment) getSupportFragmentManager().findFragmentById(R.id.socialFragment);
        socialNetworkFragment.performSocialLogin(new Callback() {
            @Override
            public void call(Object o) {
                // The status is read again when the login callback runs, so any edit made during
                // the login is the one that gets saved.
                userProfile.status = textUpdateStatus.getText().toString();
                userProfile.saveOnline(true);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (performingSocialLogin) {
            showToast(R.string.performing_social_login);
        } else {
            super.onBackPressed();
        }


    }

    @Override
    public void finish() {
        boolean fromStart = getIntent().getBooleanExtra("fromStart", false);
        // Every call to finish, including the one in register's callback, posts the status event,
        // requests email verification, marks the intro finished and opens InviteActivity with
        // fromStart passed on.
        EventBus.getDefault().post(new StatusUpdatedEvent());
        PririvikApplication.apiSingleThread().verifyEmail(this, new SimpleCallback<JsonObject>(){});
        AppSettings.setIntroStage("finished");
            Intent intent = new Intent(this, InviteActivity.class);
            intent.putExtra("fromStart", fromStart);
            intent.putExtra("LANDED_FIRST_TIME", true);
            startActivity(intent);
        super.finish();
        // Set after finish so that this slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
    }

    @Override
    public void socialLoginStart(SocialNetwork socialNetwork) {
        // Disabled until socialLoginCompleted so that register cannot start a second login
        // meanwhile.
        mRegister.setEnabled(false);
        performingSocialLogin = true;
    }

    /**
     * Left empty because saving and finishing are done by the callback that register passes to
     * performSocialLogin.
     */
    @Override
    public void socialLoginSuccess(SocialNetwork socialNetwork) {

    }

    @Override
    public void socialLoginCompleted(SocialNetwork socialNetwork) {
        mRegister.setEnabled(true);
        performingSocialLogin = false;
    }
}
