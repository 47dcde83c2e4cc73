/*
 * Lets a signed-in user write a status, pick a mood and optionally cross-post the status to
 * Facebook and Twitter. onCreate routes every button to the single onClick switch and loads the
 * lazy and creative status and mood arrays on a background thread. The lazy and creative buttons
 * do nothing until those arrays arrive, then fill the editor and the mood from a random pair. The
 * update button saves status and mood to the super profile online and posts to the social networks
 * only after that save succeeds. On completion it dismisses the progress dialog, broadcasts a
 * StatusUpdatedEvent and finishes the screen.
 */
package com.pririvik.app.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.StatusUpdatedEvent;
import com.pririvik.app.services.social.post.SocialNetworkPost;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.FacebookPostDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.CustomCheckBox;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.Random;

import org.joda.time.DateTime;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class StatusUpdateActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Intent extra key whose string becomes the editor hint; if the extra is missing, the hint is
     * null.
     */
    public static final String HINT = "HINT";
    private EditText statusEditText;
    private CustomCheckBox facebook, twitter, link;
    /**
     * Volatile because these are written on an AsyncTask thread and read on the main thread in
     * onClick. The status and mood arrays of each kind are read at the same index, so position i
     * pairs a status text with a mood id.
     */
    private volatile String[] lazyStatus, creativeStatus;
    private volatile int[] lazyMood, creativeMood;
    private Random randomGenerator;
    /**
     * Starts as NEUTRAL; replaced by the mood quick action or by a lazy or creative pick.
     */
    private Mood selectedMood = Mood.NEUTRAL;
    private Button moodButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status_update);

        //setting hint
        statusEditText = (EditText) findViewById(R.id.edit_update_status);
        statusEditText.setHint(getIntent().getStringExtra(HINT));

        facebook = (CustomCheckBox) findViewById(R.id.facebook_container);
        twitter = (CustomCheckBox) findViewById(R.id.twitter_container);
        link = (CustomCheckBox) findViewById(R.id.link_check_box);

        facebook.getTextView().setTextColor(getColorById(R.color.white));
        twitter.getTextView().setTextColor(getColorById(R.color.white));
        link.getTextView().setTextColor(getColorById(R.color.white));

        findViewById(R.id.back_button).setOnClickListener(this);
        findViewById(R.id.creative).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);

        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        link.setOnClickListener(this);

        Button lazy = (Button) findViewById(R.id.lazy);
        lazy.setOnClickListener(this);
        SpannableString lazyString = new SpannableString(lazy.getText());
        // The span covers characters 12 to 16 of the lazy button's label, so that label must be at
        // least 17 characters long or setSpan throws.
        lazyString.setSpan(new StrikethroughSpan(), 12, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        lazy.setText(lazyString);

        moodButton = (Button) findViewById(R.id.btn_set_mood);
        moodButton.setBackgroundResource(selectedMood.getIcon());
        setupQuickAction(moodButton, StatusUpdateActivity.class, new Callback<Mood>() {
            @Override
            public void call(Mood value) {
                selectedMood = value;
            }
        });

        // The random index used for lazy and creative picks comes from this generator, seeded with
        // the current time.
        randomGenerator = new Random(DateTime.now().getMillis());
        // Resource arrays load off the main thread; until this finishes, all four fields stay
        // null.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                lazyStatus = getResources().getStringArray(R.array.lazy_status);
                lazyMood = getResources().getIntArray(R.array.lazy_mood);
                creativeStatus = getResources().getStringArray(R.array.creative_status);
                creativeMood = getResources().getIntArray(R.array.creative_mood);
            }
        });
    }

    @Override
    public void finish() {
        // When the intro stage is "picker" (case-insensitive), the main tabs screen is started
        // before this one closes, so the user lands there instead of going back.
        String picker = AppSettings.getIntroStage();
        if ("picker".equalsIgnoreCase(picker)) {
            startActivity(new Intent(this, MainTabsActivity.class));
        }

        super.finish();
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clicks from any view id not listed here are ignored.
            default:
                return;

            case R.id.back_button:
                finish();
                return;

            case R.id.lazy:
                // Only the mood array is checked: it is written after the status array, and the
                // volatile write makes the earlier status write visible too, so a non-null mood
                // array means both are ready.
                if (lazyMood == null) {
                    return;
                }
                setLazy(randomGenerator.nextInt(lazyStatus.length));
                // Facebook is unchecked because its preview dialog showed the old text; the new
                // text has to be previewed again before it can be posted there.
                facebook.setChecked(false);
                return;

            case R.id.creative:
                if (creativeMood == null) {
                    return;
                }
                setCreative(randomGenerator.nextInt(creativeStatus.length));
                facebook.setChecked(false);
                return;

            case R.id.update: {
                final UserProfile superUser = UserProfile.getSuperProfile();
                // Anonymous users are sent to login instead of saving anything.
                if (superUser.isAnonymous()) {
                    startLogin(R.string.register_dialog_status_text);
                    return;
                }
                final String status = getStatusFromEditor();
                // The text is trimmed, so a whitespace-only status counts as empty.
                if (Utils.isEmpty(status)) {
                    super.showToast(R.string.status_update_empty);
                    return;
                }

                // The status and mood are set on the shared super profile before the online save
                // sends them.
                superUser.status = status;
                superUser.intensity = selectedMood;
                final ProgressDialog progressDialog = ProgressDialog.show(this, null, getString(R.string.working));
                superUser.saveOnline(true, new SimpleCallback<UserCompleteProfile>() {
                    @Override
                    public void successOnMain(final UserCompleteProfile response, final Response retrofitResponse) {
                        super.successOnMain(response, retrofitResponse);
                        // Social posting starts only after the online save succeeds, and only if
                        // at least one network is checked. The link line is appended only while
                        // the link box is checked.
                        if (facebook.isChecked() || twitter.isChecked()) {
                            String statusWithLink = status;
                            if (link.isChecked()) {
                                statusWithLink += ("\n\n" + getString(R.string.shared_using_pririvik));
                            }

                            SocialNetworkPost.getInstance(StatusUpdateActivity.this).post(statusWithLink,
                                    superUser.intensity,
                                    facebook.isChecked(),
                                    twitter.isChecked(),
                                    new Callback<Boolean>() {
                                        @Override
                                        public void call(Boolean value) {
                                            // A toast is shown for each checked network only when
                                            // the post reports true; a false result is silent.
                                            if (value) {
                                                if (facebook.isChecked()) {
                                                    StatusUpdateActivity.this.showToast(R.string.posted_facebook);
                                                }

                                                if (twitter.isChecked()) {
                                                    StatusUpdateActivity.this.showToast(R.string.tweeted);
                                                }
                                            }
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void failureOnMain(final RetrofitError error) {
                        super.failureOnMain(error);
                        // The online save failed, so no social post was attempted; each checked
                        // network gets its own failure toast.
                        if (facebook.isChecked()) {
                            StatusUpdateActivity.this.showToast(R.string.posting_facebook_failed);
                        }

                        if (twitter.isChecked()) {
                            StatusUpdateActivity.this.showToast(R.string.tweeted_failed);
                        }
                    }

                    @Override
                    public void completeOnMain(final boolean success) {
                        super.completeOnMain(success);
                        // This runs with either value of success, which the code does not test:
                        // the dialog is dismissed, the event is posted and the screen closes in
                        // every case.
                        progressDialog.dismiss();
                        EventBus.getDefault().post(new StatusUpdatedEvent());
                        StatusUpdateActivity.this.finish();
                    }
                });
                return;
            }

            case R.id.facebook_container: {
                final String status = getStatusFromEditor();
                // An unchecked Facebook box with an empty status only shows a toast. A checked box
                // is unchecked directly. Otherwise the preview dialog opens, and the box is
                // checked only when the user presses done.
                if (Utils.isEmpty(status) && !facebook.isChecked()) {
                    showToast(R.string.status_update_empty);
                    return;
                }

                if (facebook.isChecked()) {
                    facebook.toggle();
                    return;
                }

                FacebookPostDialog dialog = new FacebookPostDialog(this);
                String statusWithLink = status;
                if (link.isChecked()) {
                    statusWithLink += ("\n\n" + getString(R.string.shared_using_pririvik));
                }
                // The preview shows exactly what would be posted, including the link line when
                // that box is checked.
                dialog.setText(statusWithLink);
                dialog.setOnDoneListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        facebook.toggle();
                    }
                });
                dialog.show();
                return;
            }

            case R.id.twitter_container: {
                // Twitter toggles without an empty-text check; an empty status is caught when
                // update is pressed.
                twitter.toggle();
                return;
            }

            case R.id.link_check_box: {
                // Only BUSINESS, PROFESSIONAL and TRIAL subscriptions may toggle the link line.
                // NO_SUBSCRIPTION opens the subscribe dialog, and any other value does nothing.
                switch (Utils.checkSubscriptions()) {
                    case BUSINESS:
                    case PROFESSIONAL:
                    case TRIAL:
                        link.toggle();
                        return;

                    case NO_SUBSCRIPTION:
                        CommonDialogs.showSubscribeDialog(this, R.string.subscribe, R.string.exclude_link_dialog_message);
                        return;
                }
                return;
            }
        }
    }

    /**
     * Trimmed editor text, shared by the update and Facebook paths so both test the same string.
     */
    private String getStatusFromEditor() {
        return statusEditText.getText().toString().trim();
    }

    /**
     * The position comes from nextInt over lazyStatus.length and also indexes lazyMood, so
     * lazyMood must be at least as long as lazyStatus.
     */
    private void setLazy(int position) {
        if (lazyStatus.length > 0 || lazyMood.length > 0) {
            setStatusAndMood(lazyStatus[position], Mood.getById(lazyMood[position]));
        }
    }

    private void setCreative(int position) {
        if (creativeStatus.length > 0 || creativeMood.length > 0) {
            setStatusAndMood(creativeStatus[position], Mood.getById(creativeMood[position]));
        }
    }

    /**
     * Replaces the editor text and mood together and updates the mood button icon. If the mood
     * lookup yields null, NEUTRAL is used so the icon lookup still has a value.
     */
    private void setStatusAndMood(String status, Mood mood) {
        statusEditText.setText(status);
        selectedMood = mood;
        if (selectedMood == null) {
            selectedMood = Mood.NEUTRAL;
        }
        moodButton.setBackgroundResource(selectedMood.getIcon());
    }

    @Override
    protected void showToast(@StringRes final int messageId) {
        Toast.makeText(this, messageId, Toast.LENGTH_SHORT).show();
    }
}
