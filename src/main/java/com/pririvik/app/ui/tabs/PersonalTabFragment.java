/*
 * Builds a person-profile tab that fills one inflated layout with sections for status and mood,
 * contact phones, emails and URLs, address-book events, work, education, friends, social-network
 * interests, basic info and locations. onCreateView caches section views in fields and calls
 * updatePersonalProfileData, and the swipe-refresh listener calls it again. That method branches
 * on isMe() and on whether userProfile exists: the profile owner gets editors and pickers, while
 * another person's contact gets add-buttons that write to the device address book. Edits go
 * through dialogs and pickers, are written to the model with save or saveOnline, and the affected
 * summary list is rebuilt. The status editor's listeners share initialStatus, initialMood and
 * selectedMood, and onBackPressed depends on the Runnable that setStatusIfIsMe stores.
 */
package com.pririvik.app.ui.tabs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.core.modules.TimezoneProcessor;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.googleapis.TimezoneFinder;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.enums.EducationLevel;
import com.pririvik.app.model.enums.Gender;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.enums.MaritalStatus;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.offline.FBModel;
import com.pririvik.app.model.offline.FbBook;
import com.pririvik.app.model.offline.FbGroup;
import com.pririvik.app.model.offline.FbLikes;
import com.pririvik.app.model.offline.FbMovie;
import com.pririvik.app.model.offline.FbMusic;
import com.pririvik.app.model.offline.FbPlace;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EducationProfile;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.RelationshipType;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.StatusUpdatedEvent;
import com.pririvik.app.services.social.post.SocialNetworkPost;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.WebViewActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.FacebookPostDialog;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.views.CustomCheckBox;
import com.pririvik.app.ui.views.FontEditText;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.PririvikImageView;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.PririvikDatePicker;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Inherits userProfile, contact, layoutInflater, isMe(), hideKeyboard, getEditText and
 * startPlacePickerActivity from BasePersonTabFragment. userProfile can be null here, and several
 * methods test for that and fall back to the contact's own fields; the methods that read
 * userProfile.id without a test are only reached from the non-null branch of
 * updatePersonalProfileData.
 */
public class PersonalTabFragment extends BasePersonTabFragment {
    // social network
    private View layoutUserInterests;
    /**
     * Wrapper views for each interest category. The matching setFB* method sets each one to GONE
     * when its list is empty and to VISIBLE otherwise, and setShowMore later counts these wrappers
     * as the visible children of userInterestContent.
     */
    private View layoutFbMusic;
    private View layoutFbMovies;
    private View layoutFbBooks;
    private View layoutFbGroups;
    private View layoutFbLikes;

    /**
     * Assigned in showUserInterests only when the profile has a facebookId. setFBDataFromLocalDb
     * and setShowMore cast it to ViewGroup, so they must run after that assignment;
     * getVisibleChildrenCount returns 0 for null, which keeps setShowMore from running before it
     * is set.
     */
    private View userInterestContent;
    /**
     * Holds the show-more button. setShowMore makes it visible, and pressing it hides it again
     * once the hidden categories are restored.
     */
    private View layoutShowMoreButton;

    //basic info summary
    private LinearLayout basicInfoContainer;
    /**
     * Bodies of the collapsible sections. Header click listeners pass them to Utils.slideToggle
     * together with the matching arrow icon, and the work and education save handlers expand them
     * after rebuilding their lists.
     */
    private LinearLayout workListContainer;
    private LinearLayout educationListContainer;
    private LinearLayout locationContainer;

    //Social network
    private LinearLayout layoutUserFbMusicGrid;
    /**
     * Rows that receive one inflated interest_single_item per fetched item. Each one is cleared
     * before it is filled, so a refresh does not duplicate entries.
     */
    private LinearLayout layoutUserFbMoviesGrid;
    private LinearLayout layoutUserFbBooksGrid;
    private LinearLayout layoutUserFbGroupsGrid;
    private LinearLayout layoutUserFbLikesGrid;

    /**
     * Reset to false on every onCreateView. After the user presses show more, later refreshes skip
     * setShowMore, so sections the user already expanded are not collapsed again.
     */
    private boolean showMorePressed;
    /**
     * Assigned only in the isMe() branch of setStatusIfIsMe. It stays null when another person's
     * profile is shown, and setStatusAndMood and getStatusFromEditor assume it is set.
     */
    private EditText editUpdateStatus;
    /**
     * Null when the tab shows someone else's profile, in which case onBackPressed returns true
     * without touching the status editor.
     */
    private ViewGroup postContainer;
    /**
     * Trimmed status the editor is compared with. It starts as the stored profile status, or ""
     * when that status is empty, and completeOnMain replaces it with the posted text.
     */
    private String initialStatus;
    /**
     * Mood baseline that pairs with initialStatus. It is taken from selectedMood.getNew(), and the
     * text watcher restores it when the editor text matches the saved status again.
     */
    private Mood initialMood;
    /**
     * Mood currently shown on the mood button. The text watcher, the quick-action picker and the
     * lazy and creative buttons all write it, and the post button saves it as
     * userProfile.intensity.
     */
    private Mood selectedMood;
    /**
     * Debounce timer for the status-change analytics event. afterTextChanged cancels it and
     * replaces it with a new Timer, and onDestroy cancels the current one.
     */
    private Timer timer = new Timer();
    /**
     * Activity captured in onCreate. Later it is used for address-book event lookups, progress
     * dialogs and resource strings.
     */
    private Context context;
    /**
     * Reset action built by setStatusIfIsMe. It is non-null whenever postContainer is non-null,
     * because both are assigned in the same branch.
     */
    private Runnable onBackPressed;
    /**
     * These four arrays are filled from resources on a background thread by AsyncTask.execute and
     * read on the main thread by the click handlers. volatile makes those writes visible across
     * threads, and each handler returns early while its pair of arrays is still null.
     */
    private volatile String[] lazyStatus;
    private volatile String[] creativeStatus;
    private volatile int[] lazyMood;
    private volatile int[] creativeMood;
    /**
     * Seeded with the current time in milliseconds in setStatusIfIsMe. It picks random indices
     * into the lazy and creative arrays.
     */
    private Random randomGenerator;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity is captured here, before onCreateView runs, because checkAndAddEvents and
        // the dialogs need a Context during the first population.
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public void onDestroy() {
        // Cancelling stops a pending analytics TimerTask from firing on the Timer's thread after
        // the fragment is destroyed.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false and returned, so the fragment manager
        // attaches it. Every findViewById below searches this new tree.
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_personal_tab, container, false);

        // Section views are cached in fields because the interest and show-more methods reach them
        // later without a view argument.
        layoutUserInterests = view.findViewById(R.id.layout_user_interests);
        layoutFbMusic = view.findViewById(R.id.layout_fb_music);
        layoutFbMovies = view.findViewById(R.id.layout_fb_movies);
        layoutFbBooks = view.findViewById(R.id.layout_fb_books);
        layoutFbGroups = view.findViewById(R.id.layout_fb_groups);
        layoutFbLikes = view.findViewById(R.id.layout_fb_likes);

        layoutShowMoreButton = view.findViewById(R.id.showMoreContainer);
        // A freshly created view starts with the interest categories collapsed behind show more
        // again.
        showMorePressed = false;

        basicInfoContainer = (LinearLayout) view.findViewById(R.id.layout_basic_info_container);
        workListContainer = (LinearLayout) view.findViewById(R.id.layout_work_container);
        educationListContainer = (LinearLayout) view.findViewById(R.id.layout_education_container);
        locationContainer = (LinearLayout) view.findViewById(R.id.layout_location_container);

        layoutUserFbMusicGrid = (LinearLayout) view.findViewById(R.id.layout_fb_music_grid);
        layoutUserFbMoviesGrid = (LinearLayout) view.findViewById(R.id.layout_fb_movies_grid);
        layoutUserFbBooksGrid = (LinearLayout) view.findViewById(R.id.layout_fb_books_grid);
        layoutUserFbGroupsGrid = (LinearLayout) view.findViewById(R.id.layout_fb_groups_grid);
        layoutUserFbLikesGrid = (LinearLayout) view.findViewById(R.id.layout_fb_likes_grid);

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        // A pull rebuilds every section from local data. setRefreshing(false) follows straight
        // after because updatePersonalProfileData does its lookups and view building before it
        // returns.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                updatePersonalProfileData(view);
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // The first population runs before the view is returned, so every section is in its final
        // visible or hidden state when the fragment is displayed.
        updatePersonalProfileData(view);

        return view;
    }

    @Override
    public boolean onBackPressed() {

        if (postContainer != null && postContainer.getVisibility() == View.VISIBLE) {
            onBackPressed.run();
            return false;
        }
        return true;
    }

    /**
     * The order matters. Sections that need userProfile run only when it exists; the phone, email
     * and URL sections run only for other people and read contact; basic info and location run in
     * both cases and fall back to contact data when there is no profile.
     */
    public void updatePersonalProfileData(View view) {
        if (userProfile != null) {
            setStatusIfIsMe(view);
            setSocialFeedIfMe(view);
            checkAndAddEvents(view);
            checkAndAddWork(view, false);
            checkAndAddEducation(view, false);
            setUserFriends(view);
            showUserInterests(true);   // Pass True means It will make by default Expanded
        }
        setPhoneIfNotMe(view);
        setEmailIfNotMe(view);

        setBasicInfo(view);
        setLocation(view);
        setUrlsIfNotMe(view);

    }

    /**
     * Wires the whole status editor for the profile owner: the mood button, lazy and creative
     * presets, the post box, the social-network checkboxes, the post button and the back-press
     * reset. All of these listeners share the initialStatus, initialMood and selectedMood fields.
     */
    private void setStatusIfIsMe(View view) {
        if (isMe()) {
            view.findViewById(R.id.layout_user_mood_status).setVisibility(View.VISIBLE);

            final Button btnSetMood = (Button) view.findViewById(R.id.btn_set_mood);
            final CustomCheckBox facebook = (CustomCheckBox) view.findViewById(R.id.facebook_container);
            final CustomCheckBox twitter = (CustomCheckBox) view.findViewById(R.id.twitter_container);
            final CustomCheckBox link = (CustomCheckBox) view.findViewById(R.id.link_check_box);
            final Button postButton = (Button) view.findViewById(R.id.post_button);

            editUpdateStatus = (EditText) view.findViewById(R.id.edit_update_status);
            postContainer = (ViewGroup) view.findViewById(R.id.post_container);

            // When the hosting UserProfileActivity asks for it, the post box opens immediately
            // instead of waiting for the editor to gain focus.
            if (getActivity() instanceof UserProfileActivity && ((UserProfileActivity) getActivity()).shouldExpandStatusView())
                postContainer.setVisibility(View.VISIBLE);

            // Focusing the editor opens the post box even before anything is typed, so the
            // checkboxes and post button are reachable.
            editUpdateStatus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        Utils.expand(postContainer);
                    }
                }
            });
            // The preset arrays load off the main thread, so the lazy and creative buttons do
            // nothing for the first moments after the view is built.
            randomGenerator = new Random(DateTime.now().getMillis());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    lazyStatus = getResources().getStringArray(R.array.lazy_status);
                    lazyMood = getResources().getIntArray(R.array.lazy_mood);
                    creativeStatus = getResources().getStringArray(R.array.creative_status);
                    creativeMood = getResources().getIntArray(R.array.creative_mood);
                }
            });
            Button lazy = (Button) view.findViewById(R.id.lazy);
            // Puts a strikethrough over a fixed character range of the button's label.
            // SpannableString.setSpan throws IndexOutOfBoundsException if the label is shorter
            // than 17 characters, so the label text must stay at least that long.
            SpannableString lazyString = new SpannableString(lazy.getText());
            lazyString.setSpan(new StrikethroughSpan(), 12, 17, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            lazy.setText(lazyString);
            lazy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns until the background load has filled both arrays. nextInt(length)
                    // gives an index from 0 to length - 1; for a 5-entry array that is 0 through
                    // 4.
                    if (lazyStatus == null || lazyMood == null)
                        return;
                    setLazy(randomGenerator.nextInt(lazyStatus.length), btnSetMood);
                    // Any new preset text clears the facebook checkbox, so the post dialog has to
                    // be confirmed again for the new wording.
                    facebook.setChecked(false);
                }
            });
            view.findViewById(R.id.creative).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (creativeStatus == null || creativeMood == null)
                        return;
                    // The random index is drawn from creativeMood's length and then used for both
                    // creativeStatus and creativeMood.
                    setCreative(randomGenerator.nextInt(creativeMood.length), btnSetMood);
                    facebook.setChecked(false);
                }
            });

            // The stored intensity is used only when present; a profile with no mood starts on
            // HAPPY.
            if (userProfile.intensity != null) {
                selectedMood = userProfile.intensity.getNew();
            }
            if (selectedMood == null) {
                selectedMood = Mood.HAPPY;
            }
            btnSetMood.setBackgroundResource(selectedMood.getIcon());
            // A null or empty stored status becomes "" so that equals comparisons against
            // initialStatus never see null.
            if (Utils.isNotEmpty(userProfile.status)) {
                initialStatus = userProfile.status.trim();
            } else {
                initialStatus = "";
            }
            // The initial setText runs before the TextWatcher below is attached, so it neither
            // resets selectedMood nor starts the analytics timer.
            initialMood = selectedMood.getNew();
            editUpdateStatus.setText(initialStatus);

            // Every editor action, including Done or Enter, only hides the keyboard and reports
            // the event as handled.
            editUpdateStatus.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    hideKeyboard(v);
                    return true;
                }
            });
            editUpdateStatus.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any change away from the saved text switches the mood to NEUTRAL; typing
                    // back to the saved text restores the saved mood. For example, with saved
                    // "Hi", typing "Hi!" gives NEUTRAL, and deleting the "!" gives initialMood
                    // again, because "Hi" trimmed equals the saved value.
                    if (Equal.not(initialStatus, s.toString().trim())) {
                        selectedMood = Mood.NEUTRAL;
                    } else {
                        selectedMood = initialMood;
                    }
                    // The container is refreshed only while the trimmed text differs from the
                    // saved status. Returning to the saved text leaves it as it was.
                    if (!initialStatus.equals(getStatusFromEditor())) {
                        setPostContainerVisible(initialStatus, s.toString().trim(), initialMood, selectedMood);
                    }
                    // The button icon and the unchecked facebook box are refreshed on every
                    // keystroke, including those that bring the text back to the saved status.
                    btnSetMood.setBackgroundResource(selectedMood.getIcon());
                    facebook.setChecked(false);
                }

                public void afterTextChanged(Editable s) {
                    // Debounce: each edit cancels the pending task and schedules a new one 7000 ms
                    // later. If edits arrive at 0 s and 3 s, only one event fires, at 10 s. The
                    // task runs on the Timer's own thread, not the main thread.
                    if (timer != null)
                        timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(),
                                    GACategory.USER_PROFILE, "Status Changed");
                        }
                    }, 7000);
                }
            });

            // The quick-action mood picker is attached only when the host is a
            // BaseFragmentActivity. A picked mood opens or closes the post box by comparing both
            // text and mood with the saved pair.
            if (getContext() instanceof BaseFragmentActivity) {
                ((BaseFragmentActivity) getContext()).setupQuickAction(btnSetMood, PersonalTabFragment.class, new Callback<Mood>() {
                    @Override
                    public void call(Mood mood) {
                        selectedMood = mood;
                        setPostContainerVisible(initialStatus, getStatusFromEditor(), initialMood, selectedMood);
                    }
                });
            }


            facebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox is never ticked directly. With empty text a toast is shown; a
                    // ticked box is unticked; an unticked box opens FacebookPostDialog and is
                    // ticked only from that dialog's done listener.
                    final String status = getStatusFromEditor();
                    if (Utils.isEmpty(status)) {
                        showToast(R.string.status_update_empty);
                    } else if (facebook.isChecked()) {
                        facebook.toggle();
                    } else {
                        FacebookPostDialog dialog = new FacebookPostDialog(getContext());
                        String text = status;
                        // The preview shows the same text that will be posted, including the
                        // shared_using_pririvik line after a blank line when the link box is
                        // ticked.
                        if (link.isChecked())
                            text += "\n" + "\n" + getString(R.string.shared_using_pririvik);
                        dialog.setText(text);
                        dialog.setOnDoneListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                facebook.toggle();
                            }
                        });
                        dialog.show();
                    }
                }
            });

            twitter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The twitter box has no preview step; each click flips it.
                    twitter.toggle();
                }
            });

            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Keeping or removing the link line depends on the subscription level. With no
                    // subscription, a subscribe dialog is shown and the box is left alone; with
                    // trial, professional or business, the box flips. Other values returned by
                    // checkSubscriptions do nothing.
                    switch (Utils.checkSubscriptions()) {
                        case NO_SUBSCRIPTION:
                            CommonDialogs.showSubscribeDialog(getActivity(), R.string.subscribe, R.string.exclude_link_dialog_message);
                            break;
                        case TRIAL:
                        case PROFESSIONAL:
                        case BUSINESS:
                            link.toggle();
                            break;

                    }
                }
            });
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty trimmed status only shows a toast. Otherwise the status and mood
                    // are written onto userProfile before saveOnline is called, so they are
                    // already in the model when the callbacks run.
                    final String status = getStatusFromEditor();
                    if (Utils.isEmpty(status)) {
                        showToast(R.string.status_update_empty);
                    } else {
                        userProfile.status = status;
                        userProfile.intensity = selectedMood;
                        // The progress dialog is dismissed by whichever callback finishes the
                        // flow: successOnMain without networks, the SocialNetworkPost callback, or
                        // failureOnMain.
                        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getString(R.string.working));
                        userProfile.saveOnline(true, new SimpleCallback<UserCompleteProfile>() {
                            @Override
                            public void completeOnMain(boolean success) {
                                super.completeOnMain(success);
                                // StatusUpdatedEvent is posted on the default EventBus for other
                                // subscribers. The posted text and mood then become the new
                                // baseline, so later comparisons treat them as unchanged, and the
                                // post box collapses.
                                EventBus.getDefault().post(new StatusUpdatedEvent());

                                initialStatus = status;
                                initialMood = selectedMood.getNew();
                                Utils.collapse(postContainer);
                            }

                            @Override
                            public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
                                super.successOnMain(userCompleteProfile, response);
                                // With neither network box ticked, the save itself finishes the
                                // flow. Otherwise the post button is disabled until
                                // SocialNetworkPost reports back, which blocks a second post while
                                // the first is running.
                                if (!facebook.isChecked() && !twitter.isChecked()) {
                                    progressDialog.dismiss();
                                } else {
                                    postButton.setEnabled(false);
                                    String text = status;
                                    // The link line is added here in the same way as in the
                                    // facebook preview, so the posted text matches what the dialog
                                    // showed.
                                    if (link.isChecked())
                                        text += "\n" + "\n" + getString(R.string.shared_using_pririvik);
                                    SocialNetworkPost.getInstance((BaseFragmentActivity) getActivity()).
                                            post(text, selectedMood.getNew(), facebook.isChecked(), twitter.isChecked(), new Callback<Boolean>() {
                                        @Override
                                        public void call(Boolean success) {
                                            // The button is re-enabled and the dialog is dismissed
                                            // whatever the result; the confirmation toasts appear
                                            // only when success is true, one for each ticked
                                            // network.
                                            postButton.setEnabled(true);
                                            progressDialog.dismiss();
                                            if (success) {
                                                if (facebook.isChecked()) {
                                                    showToast(R.string.posted_facebook);
                                                }
                                                if (twitter.isChecked()) {
                                                    showToast(R.string.tweeted);
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void failureOnMain(RetrofitError retrofitError) {
                                // A failed profile save shows the network failure toasts for each
                                // ticked box, because the network post step is never reached.
                                super.failureOnMain(retrofitError);
                                if (facebook.isChecked()) {
                                    showToast(R.string.posting_facebook_failed);
                                }
                                if (twitter.isChecked()) {
                                    showToast(R.string.tweeted_failed);
                                }
                                progressDialog.dismiss();
                            }
                        });
                    }
                }
            });
            // Resets the editor for back presses. setText(initialStatus) fires the TextWatcher,
            // which restores selectedMood to initialMood because the text now equals the baseline;
            // the icon is set again and the post box collapses.
            onBackPressed = new Runnable() {
                @Override
                public void run() {
                    editUpdateStatus.setText(initialStatus);
                    editUpdateStatus.clearFocus();
                    btnSetMood.setBackgroundResource(initialMood.getIcon());
                    Utils.collapse(postContainer);
                }
            };
        }
    }

    /**
     * Status and mood are read at the same index, so the lazy_status and lazy_mood arrays have to
     * line up entry for entry.
     */
    private void setLazy(int index, Button moodButton) {
        if (lazyStatus.length > 0 || lazyMood.length > 0)
            setStatusAndMood(lazyStatus[index], moodButton, Mood.getById(lazyMood[index]));

    }

    /**
     * Pairs creativeStatus and creativeMood by index, in the same way as setLazy.
     */
    private void setCreative(int index, Button moodButton) {
        if (creativeStatus.length > 0 || creativeMood.length > 0)
            setStatusAndMood(creativeStatus[index], moodButton, Mood.getById(creativeMood[index]));
    }

    private void setStatusAndMood(String status, Button moodButton, Mood mood) {
        // The order matters. setText fires the TextWatcher, which may set selectedMood to NEUTRAL
        // and open the post box; the preset mood is assigned afterwards so it wins. A null from
        // Mood.getById becomes NEUTRAL.
        editUpdateStatus.setText(status);
        selectedMood = mood;
        if (selectedMood == null)
            selectedMood = Mood.NEUTRAL;
        moodButton.setBackgroundResource(selectedMood.getIcon());
    }

    /**
     * The box closes only when both text and mood equal the saved pair and it is visible. It opens
     * when either differs and it is GONE; an INVISIBLE box is left as it is.
     */
    private void setPostContainerVisible(final String initialStatus, final String newStatus, final Mood initialMood, final Mood newMood) {
        if (Equal.is(initialStatus, newStatus) && Equal.is(initialMood, newMood)) {
            if (postContainer.getVisibility() == View.VISIBLE) {
                Utils.collapse(postContainer);
            }
        } else {
            if (postContainer.getVisibility() == View.GONE) {
                Utils.expand(postContainer);
            }
        }
    }

    @NonNull
    private String getStatusFromEditor() {
        return editUpdateStatus.getText().toString().trim();
    }

    private void setSocialFeedIfMe(View view) {
        if (isMe()) {
            setSocialFeed(view);
        }
    }

    /**
     * Shows another person's phone numbers from contact. The first unformatted number goes in the
     * header; when there is none, the header line is hidden and the list body is opened so the add
     * button can be seen.
     */
    private void setPhoneIfNotMe(View view) {
        if (!isMe()) {
            final ViewGroup layoutInfo = (ViewGroup) view.findViewById(R.id.layout_user_phone);
            layoutInfo.setVisibility(View.VISIBLE);
            final ImageView expandIcon = (ImageView) view.findViewById(R.id.img_expand_phone);
            expandIcon.setVisibility(View.VISIBLE);
            final LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.layout_phone_container);

            final TextView topInfo = (TextView) view.findViewById(R.id.text_top_phone);
            String topInfoStr = contact.getUnformattedNumber();
            if (Utils.isNotEmpty(topInfoStr)) {
                topInfo.setText(topInfoStr);
                topInfo.setVisibility(View.VISIBLE);
            } else {
                topInfo.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }

            final LinearLayout list = (LinearLayout) view.findViewById(R.id.layout_phone_list);
            // The list is cleared before it is filled so that a refresh does not duplicate rows.
            list.removeAllViews();
            List<String> phoneNumbers = contact.getUnformattedNumbers();
            if (Utils.isNotEmpty(phoneNumbers)) {
                for (String phoneNumber : phoneNumbers) {
                    View itemView = layoutInflater.inflate(R.layout.personal_tab_list_item, list, false);
                    TextView phoneTextView = (TextView) itemView.findViewById(R.id.listitem_text);
                    phoneTextView.setText(phoneNumber);
                    list.addView(itemView);
                }
            }

            final Button addButton = (Button) view.findViewById(R.id.add_phone);
            // Each click adds another input field built by getEditText. When the field gains
            // focus, the button reads done; when the field loses focus with text in it, the number
            // is added to the contact model and then to the device address book.
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText addNew = getEditText(R.string.phone_hint, InputType.TYPE_CLASS_PHONE,
                            addButton, new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus)
                                        addButton.setText(R.string.done);
                                    else
                                        addButton.setText(R.string.add_phone);

                                    final EditText addNew = (EditText) v;
                                    final String newNumber = addNew.getText().toString();
                                    if (!hasFocus && Utils.isNotEmpty(newNumber)) {
                                        // The fields hold comma-joined lists. For an existing
                                        // "5551" and a new "5552", the result is "5551,5552"; on
                                        // an empty field there is no leading comma.
                                        if (Utils.isNotEmpty(contact.unformattedNumbers))
                                            contact.unformattedNumbers += ",";
                                        contact.unformattedNumbers += newNumber;

                                        if (Utils.isNotEmpty(contact.phoneNumbers))
                                            contact.phoneNumbers += ",";
                                        // phoneNumbers gets the server-formatted form from
                                        // Utils.formatPhoneNumberForServer, while
                                        // unformattedNumbers keeps the text as typed.
                                        contact.phoneNumbers += Utils.formatPhoneNumberForServer(newNumber);
                                        // contact.save() runs before the permission request, so
                                        // the model keeps the number even if the address-book
                                        // write fails.
                                        contact.save();

                                        PermissionsRequest.request((BaseFragmentActivity) getActivity(), R.string.permission_contact, true, new PermissionsCallback() {
                                                    @Override
                                                    public void onResult(Boolean... result) {
                                                        // The field is disabled once the permission callback
                                                        // runs, whatever the Boolean results are. The
                                                        // address-book write runs on a background thread,
                                                        // and any exception there is only logged.
                                                        addNew.setEnabled(false);
                                                        AsyncTask.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    MPhone.addNumberToContact(contact, newNumber);
                                                                } catch (Exception e) {
                                                                    Utils.logException(e);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, Manifest.permission.WRITE_CONTACTS
                                        );

                                    }
                                }
                            }
                    );
                    // The new field goes under the existing numbers and the container opens so it
                    // can be seen.
                    list.addView(addNew);
                    Utils.expand(listContainer);
                }
            });

            // Tapping the header row opens or closes the list and turns the arrow icon.
            layoutInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.slideToggle(listContainer, expandIcon);
                }
            });
        }
    }

    /**
     * Follows the phone section, with two differences: the list is cleared only when there are
     * emails to show, and a successful address-book write logs an analytics event carrying the
     * contact id.
     */
    private void setEmailIfNotMe(View view) {
        if (!isMe()) {
            final ViewGroup layoutInfo = (ViewGroup) view.findViewById(R.id.layout_user_email);
            layoutInfo.setVisibility(View.VISIBLE);

            final ImageView expandIcon = (ImageView) view.findViewById(R.id.img_expand_email);
            expandIcon.setVisibility(View.VISIBLE);
            final LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.layout_email_container);

            TextView topInfo = (TextView) view.findViewById(R.id.text_top_email);
            final String topInfoStr = contact.getEmail();
            if (Utils.isNotEmpty(topInfoStr)) {
                topInfo.setText(topInfoStr);
                topInfo.setVisibility(View.VISIBLE);
            } else {
                topInfo.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }

            final List<String> emails = contact.getEmails();
            final LinearLayout list = (LinearLayout) view.findViewById(R.id.layout_email_list);
            if (Utils.isNotEmpty(emails)) {
                list.removeAllViews();
                for (String email : emails) {
                    View itemView = layoutInflater.inflate(R.layout.personal_tab_list_item, list, false);
                    TextView emailView = (TextView) itemView.findViewById(R.id.listitem_text);
                    emailView.setText(email);
                    list.addView(itemView);
                }
            }
            final Button addButton = (Button) view.findViewById(R.id.add_email);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText addNew = getEditText(R.string.email_address_hint, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                            addButton, new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus)
                                        addButton.setText(R.string.done);
                                    else
                                        addButton.setText(R.string.add_email);

                                    final EditText addNew = (EditText) v;
                                    final String newEmail = addNew.getText().toString();
                                    if (!hasFocus && Utils.isNotEmpty(newEmail)) {
                                        if (Utils.isNotEmpty(contact.emails))
                                            contact.emails += ",";
                                        // Emails are comma-joined in the same way as phone
                                        // numbers, with no separate server format.
                                        contact.emails += newEmail;
                                        contact.save();

                                        PermissionsRequest.request((BaseFragmentActivity) getActivity(), R.string.permission_contact, true, new PermissionsCallback() {
                                                    @Override
                                                    public void onResult(Boolean... result) {
                                                        addNew.setEnabled(false);
                                                        AsyncTask.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    MPhone.addEmailToContact(contact, newEmail);
                                                                    HashMap<String, String> map = new HashMap<String, String>();
                                                                    // Only the contact id goes into the event
                                                                    // parameters; the address itself is not included.
                                                                    map.put("ContactId", String.valueOf(contact.getId()));
                                                                    GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Email Address Entered", map);
                                                                } catch (Exception e) {
                                                                    Utils.logException(e);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, Manifest.permission.WRITE_CONTACTS
                                        );
                                    }
                                }
                            }

                    );

                    list.addView(addNew);
                    Utils.expand(listContainer);
                }
            });

            layoutInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.slideToggle(listContainer, expandIcon);
                }
            });
        }
    }

    /**
     * The detail rows are filled first so that their GONE states are counted. The whole section is
     * hidden when none of basicInfoContainer's direct children is left visible.
     */
    private void setBasicInfo(View view) {
        final LinearLayout layoutBasicInfo = (LinearLayout) view.findViewById(R.id.layout_basic_info);
        final ImageView imgExpand = (ImageView) view.findViewById(R.id.img_expand_basic_info);
        imgExpand.setVisibility(View.VISIBLE);

        view.findViewById(R.id.layout_basic_info_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.slideToggle(basicInfoContainer, imgExpand);
            }
        });

        setBasicInfoSummary(view);
        setGenderView(view);
        setMaritalStatusView(view);
        setBirthdayView(view);

        // Counts only direct children of basicInfoContainer, so a row counts as shown exactly when
        // its own visibility is VISIBLE.
        layoutBasicInfo.setVisibility(getVisibleChildrenCount(basicInfoContainer) <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * The header toggle is wired only when there is a profile or the owner is viewing; for a
     * contact without a profile, only the summary and the optional manual-country row are set up.
     */
    private void setLocation(final View view) {
        if (isMe() || userProfile != null) {
            final ImageView imgExpand = (ImageView) view.findViewById(R.id.img_expand_location);
            imgExpand.setVisibility(View.VISIBLE);

            view.findViewById(R.id.layout_location_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.slideToggle(locationContainer, imgExpand);
                }
            });
        }

        setLocationSummary(view);

        if (userProfile != null) {
            // Each of the three location rows can hide itself for another person when no label is
            // stored.
            setCurrentLocation(view);
            setResidenceLocation(view);
            setHomeTownLocation(view);
            //Facebook last checkin and travelled locations
            setLocalFBLocations(view);
        }

        // Another person's manual country row appears only when there is no stored CURRENT
        // location, as decided by canAddManualLocation.
        if (!isMe() && canAddManualLocation())
            setEditableCountry(view);

        LinearLayout layoutLocation = (LinearLayout)view.findViewById(R.id.layout_location);
        // Counted after every location row has set its own visibility, in the same way as basic
        // info.
        layoutLocation.setVisibility(getVisibleChildrenCount(locationContainer) <= 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * True when there is no profile, or when the profile has no CURRENT location; false only when
     * a CURRENT location exists.
     */
    private boolean canAddManualLocation() {
        boolean noProfile = userProfile == null;
        if (!noProfile) {
            Location currentLocation = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.CURRENT);
            if (currentLocation != null) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("PrimitiveArrayArgumentToVarargsMethod")
    private void setUrlsIfNotMe(View view) {
        if (!isMe()) {
            final ViewGroup layoutInfo = (ViewGroup) view.findViewById(R.id.layout_user_url);
            layoutInfo.setVisibility(View.VISIBLE);
            final ImageView expandIcon = (ImageView) view.findViewById(R.id.img_expand_url);
            expandIcon.setVisibility(View.VISIBLE);
            final LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.layout_url_container);

            final List<String> urls = Utils.getWebsitesByContact(getContext(), contact.addressBookId);
            TextView topInfo = (TextView) view.findViewById(R.id.text_top_url);
            String topInfoStr = "";
            if (Utils.isNotEmpty(urls)) {
                topInfoStr = urls.get(0);
            }
            if (Utils.isNotEmpty(topInfoStr)) {
                topInfo.setText(topInfoStr);
                topInfo.setVisibility(View.VISIBLE);
            } else {
                topInfo.setVisibility(View.GONE);
                listContainer.setVisibility(View.VISIBLE);
            }

            final LinearLayout list = (LinearLayout) view.findViewById(R.id.layout_url_list);
            if (Utils.isNotEmpty(urls)) {
                list.removeAllViews();
                for (final String url : urls) {
                    View itemView = layoutInflater.inflate(R.layout.personal_tab_list_item, list, false);
                    itemView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final String link = url.startsWith("http")?url:"http://" + url;
                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                            // The target activity reads the address from the "LINK" extra.
                            intent.putExtra("LINK", link);
                            startActivity(intent);
                        }
                    });
                    TextView phoneTextView = (TextView) itemView.findViewById(R.id.listitem_text);
                    phoneTextView.setText(url);
                    list.addView(itemView);
                }
            }

            final Button addButton = (Button) view.findViewById(R.id.add_url);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike phones and emails, a new URL is not stored on the contact model; it
                    // goes only to the address book through MPhone.addURLToContact on a background
                    // thread.
                    final EditText addNew = getEditText(R.string.url, InputType.TYPE_CLASS_TEXT,
                            addButton, new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus)
                                        addButton.setText(R.string.done);
                                    else
                                        addButton.setText(R.string.add_url);

                                    final EditText addNew = (EditText) v;
                                    final String newUrl = addNew.getText().toString();
                                    if (!hasFocus && Utils.isNotEmpty(newUrl)) {
                                        PermissionsRequest.request((BaseFragmentActivity) getActivity(), R.string.permission_contact, true, new PermissionsCallback() {
                                                    @Override
                                                    public void onResult(Boolean... result) {
                                                        addNew.setEnabled(false);
                                                        AsyncTask.execute(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    MPhone.addURLToContact(contact, newUrl);
                                                                } catch (Exception e) {
                                                                    Utils.logException(e);
                                                                }
                                                            }
                                                        });
                                                    }
                                                }, Manifest.permission.WRITE_CONTACTS
                                        );
                                    }
                                }
                            }

                    );

                    // As in the other add buttons, each click appends one more input field.
                    list.addView(addNew);
                    Utils.expand(listContainer);
                }
            });

            layoutInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.slideToggle(listContainer, expandIcon);
                }
            });
        }
    }

    /**
     * Events are read from the address book by addressBookId using the Context captured in
     * onCreate. The section, its first event in the header and the full list appear only when at
     * least one event exists.
     */
    private void checkAndAddEvents(View view) {
        if (contact != null) {
            List<String> events = Utils.getEventsByContact(context, contact.addressBookId);
            if (Utils.isNotEmpty(events)) {
                final LinearLayout allEventsContainer = (LinearLayout) view.findViewById(R.id.layout_all_events);
                // The list is cleared before it is filled so that refreshes do not stack duplicate
                // event rows.
                allEventsContainer.removeAllViews();
                final ImageView imgExpandEventProfile = (ImageView) view.findViewById(R.id.img_expand_events);
                final TextView textTopEventProfile = (TextView) view.findViewById(R.id.text_top_event_profile);
                View layoutUserEvents = view.findViewById(R.id.layout_user_events);
                layoutUserEvents.setVisibility(View.VISIBLE);
                imgExpandEventProfile.setVisibility(View.VISIBLE);
                textTopEventProfile.setText(events.get(0));
                for (int i = 0; i < events.size(); i++) {
                    final View eventsView = layoutInflater.inflate(R.layout.personal_tab_list_item, allEventsContainer, false);
                    ((TextView) eventsView.findViewById(R.id.listitem_text)).setText(events.get(i));
                    allEventsContainer.addView(eventsView);
                }
                view.findViewById(R.id.layout_user_events_header).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.slideToggle(allEventsContainer, imgExpandEventProfile);
                    }
                });

            }
        }
    }

    /**
     * Needs a non-null userProfile, because it reads userProfile.id. The first entry's summary
     * goes in the header and the list is rebuilt. The owner always sees the section and the add
     * button; others see it only with entries, and can expand it only with two or more.
     */
    private void checkAndAddWork(final View view, boolean isExpanded) {
        final Button textAddWorkBtn = (Button) view.findViewById(R.id.textAddWorkBtn);
        TextView textTopWorkProfile = (TextView) view.findViewById(R.id.text_top_work_profile);
        final ImageView imgExpandWorkProfile = (ImageView) view.findViewById(R.id.img_expand_work_profiles);

        List<WorkProfile> mWorkList = WorkProfile.fetchAll(userProfile.id);

        if (Utils.isNotEmpty(mWorkList)) {
            textTopWorkProfile.setText(mWorkList.get(0).getSummary());
            // generateWorkSummaryView runs its own fetchAll, so the header and the rows come from
            // two separate reads.
            generateWorkSummaryView();
        }
        // The caller passes false, so this collapse-or-expand step is skipped on normal
        // population.
        if (isExpanded)
            Utils.slideToggle(workListContainer, imgExpandWorkProfile, false);

        View.OnClickListener collapseExpandListener = null;
        if (isMe()) {
            view.findViewById(R.id.layout_user_work).setVisibility(View.VISIBLE);
            imgExpandWorkProfile.setVisibility(View.VISIBLE);
            textAddWorkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addEditWorkProfile(null);
                }
            });
            collapseExpandListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.slideToggle(workListContainer, imgExpandWorkProfile);
                }
            };
        } else {
            // You can't add work for other
            textAddWorkBtn.setVisibility(View.GONE);
            if (Utils.isNotEmpty(mWorkList)) {
                view.findViewById(R.id.layout_user_work).setVisibility(View.VISIBLE);
            }
            if (Utils.isNotEmpty(mWorkList) && mWorkList.size() > 1) {
                collapseExpandListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.slideToggle(workListContainer, imgExpandWorkProfile);
                    }
                };
                imgExpandWorkProfile.setVisibility(View.VISIBLE);
            }
        }
        // A null listener on the header clears any listener set by an earlier refresh, such as
        // when another person's work list drops to one entry.
        view.findViewById(R.id.layout_user_work_header).setOnClickListener(collapseExpandListener);
    }

    /**
     * Rebuilds every row from a fresh fetch. Tapping a row opens the edit dialog for that entry.
     * For the owner, remove marks the entry isDeleted = 1, saves it online, drops it from the
     * shared list and the view, and resets the header to not_specified when the list becomes
     * empty.
     */
    private void generateWorkSummaryView() {
        final List<WorkProfile> workProfiles = WorkProfile.fetchAll(userProfile.id);
        final LinearLayout worksContainer = (LinearLayout) workListContainer.findViewById(R.id.layout_work_list);
        worksContainer.removeAllViews();
        for (int i = 0; i < workProfiles.size(); i++) {
            final WorkProfile workProfile = workProfiles.get(i);
            final View view = layoutInflater.inflate(R.layout.personal_tab_list_item, worksContainer, false);
            worksContainer.addView(view);
            TextView workSummaryView = (TextView) view.findViewById(R.id.listitem_text);
            workSummaryView.setText(workProfile.getSummary());
            if (isMe()) {
                View removeItem = view.findViewById(R.id.removeItem);
                removeItem.setVisibility(View.VISIBLE);
                removeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        workProfile.isDeleted = 1;
                        workProfile.saveOnline();
                        // All remove handlers share this one workProfiles list, so the emptiness
                        // check sees removals made through any row.
                        workProfiles.remove(workProfile);
                        worksContainer.removeView(view);
                        Utils.expand(workListContainer, false);
                        if (Utils.isEmpty(workProfiles)) {
                            View rootView = getView();
                            if (rootView != null)
                                ((TextView) rootView.findViewById(R.id.text_top_work_profile)).setText(R.string.not_specified);
                        }
                    }
                });
            }
            workSummaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addEditWorkProfile(workProfile);
                }
            });
        }
    }

    /**
     * Opens a bottom, full-width dialog for a new or existing entry. A new entry gets cid from the
     * current milliseconds and userId from PririvikApplication.getSuperUserId(). An existing entry
     * is edited in place: date, location and current-switch changes land on it right away, and the
     * title and company land only on save.
     */
    private void addEditWorkProfile(WorkProfile wp) {

        final WorkProfile workProfile;
        final Dialog addWorkDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        addWorkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addWorkDialog.setContentView(R.layout.dialog_work);
        addWorkDialog.getWindow().setGravity(Gravity.BOTTOM);
        Utils.setBackgroundToDialog(addWorkDialog);
        // The window attributes are copied, widened to MATCH_PARENT and written back, so the
        // dialog spans the screen width at the bottom.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = addWorkDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        final EditText mTextWorkTitle = (EditText) addWorkDialog.findViewById(R.id.edit_work_title_value);
        final EditText mTextWorkCompany = (EditText) addWorkDialog.findViewById(R.id.edit_work_company_value);
        final TextView mTextWorkLocation = (TextView) addWorkDialog.findViewById(R.id.text_work_location_value);
        final TextView mBtnWorkStartDate = (TextView) addWorkDialog.findViewById(R.id.text_work_start_date_value);
        final TextView mBtnWorkEndDate = (TextView) addWorkDialog.findViewById(R.id.text_work_end_date_value);
        final Switch mSwitchCurrentlyWorking = (Switch) addWorkDialog.findViewById(R.id.switch_work_current);
        final Button mBtnSaveWorkInfo = (Button) addWorkDialog.findViewById(R.id.btn_save_work);


        // For another person the text fields and the switch are read-only, and the save button is
        // hidden further down.
        if (!isMe()) {
            mTextWorkTitle.setEnabled(false);
            mTextWorkCompany.setEnabled(false);
            mSwitchCurrentlyWorking.setEnabled(false);
        }

        if (wp == null) {
            workProfile = new WorkProfile();
            workProfile.cid = DateTime.now().getMillis();
            workProfile.userId = PririvikApplication.getSuperUserId();

        } else {
            workProfile = wp;
        }

        // The location text defaults to not_specified and is replaced only when the entry has a
        // location.
        mTextWorkLocation.setText(context.getResources().getString(R.string.not_specified));

        // setting previous values to UI

        if (Utils.isNotEmpty(workProfile.title)) {
            mTextWorkTitle.setText(workProfile.title);
        } else {
            mTextWorkTitle.setText("");
        }
        mTextWorkCompany.setText(workProfile.company);
        if (workProfile.location != null) {
            mTextWorkLocation.setText(workProfile.location.getLabel());
        }
        if (workProfile.fromDate != null)
            mBtnWorkStartDate.setText(DateUtils.formatDate(workProfile.fromDate));
        if (workProfile.toDate != null)
            mBtnWorkEndDate.setText(DateUtils.formatDate(workProfile.toDate));
        // A current entry shows the current label in place of any stored end date.
        if (workProfile.isCurrent == 1) {
            mSwitchCurrentlyWorking.setChecked(true);
            mBtnWorkEndDate.setText(R.string.current);
        }

        addWorkDialog.show();
        // Pickers and listeners are attached only for the owner; another person's dialog just
        // displays the values.
        if (isMe()) {
            final WorkProfile profile = workProfile;
            mBtnWorkStartDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PririvikDatePicker.show(getActivity(), profile.fromDate, new PririvikDatePicker.OnDateSelectListener() {
                        @Override
                        public void onDateSelect(LocalDate date) {
                            profile.fromDate = date;
                            mBtnWorkStartDate.setText(DateUtils.formatDate(date));
                        }
                    });
                }
            });
            mBtnWorkEndDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PririvikDatePicker.show(getActivity(), profile.toDate, new PririvikDatePicker.OnDateSelectListener() {
                        @Override
                        public void onDateSelect(LocalDate date) {
                            profile.toDate = date;
                            // Picking today's date as the end marks the entry as current and ticks
                            // the switch; any other date clears it. The switch listener fires and
                            // sets the same isCurrent value again.
                            if (date.isEqual(LocalDate.now())) {
                                profile.isCurrent = 1;
                                mBtnWorkEndDate.setText(R.string.current);
                                mSwitchCurrentlyWorking.setChecked(true);
                            } else {
                                profile.isCurrent = 0;
                                mBtnWorkEndDate.setText(DateUtils.formatDate(date));
                                mSwitchCurrentlyWorking.setChecked(false);

                            }
                        }
                    });
                }
            });
            mTextWorkLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker starts from the entry's stored location. A non-null result,
                    // passed through Utils.swapLocations with the old one, becomes the entry's
                    // location and is typed WORK; the text is refreshed by looking the view up
                    // again on the dialog.
                    startPlacePickerActivity(profile.location, new Callback<Location>() {
                        @Override
                        public void call(Location newLocation) {
                            if (newLocation != null) {
                                Location location = Utils.swapLocations(newLocation, profile.location);
                                location.locationType = LocationType.WORK;
                                profile.location = location;
                                FontTextView mTextWorkLocation = (FontTextView) addWorkDialog.findViewById(R.id.text_work_location_value);
                                mTextWorkLocation.setText(location.getLabel());
                            }
                        }
                    });
                }
            });
            // Unticking falls back to the stored end date, or to the literal "To" when there is
            // none; ticking shows current.
            mSwitchCurrentlyWorking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        profile.isCurrent = 1;
                        mBtnWorkEndDate.setText(R.string.current);
                    } else {
                        profile.isCurrent = 0;
                        if (profile.toDate != null) {
                            mBtnWorkEndDate.setText(DateUtils.formatDate(profile.toDate));
                        } else {
                            mBtnWorkEndDate.setText("To");
                        }
                    }
                }
            });

            mBtnSaveWorkInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves only when both title and company are non-empty. The location is saved
                    // before the entry, a current entry has its toDate cleared, and the list is
                    // then rebuilt and expanded.
                    if (!Utils.isEmpty(mTextWorkTitle.getText().toString()) && !Utils.isEmpty(mTextWorkCompany.getText().toString())) {
                        profile.title = mTextWorkTitle.getText().toString();
                        profile.company = mTextWorkCompany.getText().toString();

                        if (profile.location != null) {

                            profile.location.save();
                        }
                        if (profile.isCurrent == 1) {
                            profile.toDate = null;
                        }
                        profile.saveOnline();
                        generateWorkSummaryView();
                        addWorkDialog.dismiss();
                        Utils.expand(workListContainer, false);
                        GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(),GACategory.USER_PROFILE, "Manual Work Entry Added");
                    } else {
                        // Each empty required field gets its own inline error, so both can show at
                        // once.
                        if (Utils.isEmpty(mTextWorkTitle.getText().toString())) {
                            mTextWorkTitle.setError(getText(R.string.require_title_work));
                        }
                        if (Utils.isEmpty(mTextWorkCompany.getText().toString())) {
                            mTextWorkCompany.setError(getText(R.string.require_company));
                        }
                    }
                }
            });
        } else {
            mBtnSaveWorkInfo.setVisibility(View.GONE);
        }
        addWorkDialog.show();
    }

    /**
     * Mirrors checkAndAddWork for education. The owner always sees the section and the add button;
     * others see it only with entries, and the expand arrow and header toggle only with more than
     * one. The optional collapse step runs after the header is wired.
     */
    private void checkAndAddEducation(final View view, boolean isExpanded) {

        final Button textAddEducationBtn = (Button) view.findViewById(R.id.textAddEducationBtn);

        TextView textTopEduProfile = (TextView) view.findViewById(R.id.text_top_education_profile);
        final ImageView imgExpandEducationProfile = (ImageView) view.findViewById(R.id.img_expand_education_profiles);

        List<EducationProfile> mEducationList = EducationProfile.findAll(userProfile.id);

        if (Utils.isNotEmpty(mEducationList)) {
            textTopEduProfile.setText(mEducationList.get(0).getSummary());
        }
        View layoutUserEducation = view.findViewById(R.id.layout_user_education);

        if (!Utils.isEmpty(mEducationList)) {

            layoutUserEducation.setVisibility(View.VISIBLE);
            generateEducationSummaryView();
        }

        View.OnClickListener collapseExpandListener = null;
        if (isMe()) {
            layoutUserEducation.setVisibility(View.VISIBLE);
            imgExpandEducationProfile.setVisibility(View.VISIBLE);
            textAddEducationBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddEditEducationProfile(null);
                }
            });
            collapseExpandListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.slideToggle(educationListContainer, imgExpandEducationProfile);
                }
            };
        } else {
            // You can't add education for other
            if (Utils.isNotEmpty(mEducationList)) {
                layoutUserEducation.setVisibility(View.VISIBLE);
            }
            if (mEducationList.size() > 1) {
                imgExpandEducationProfile.setVisibility(View.VISIBLE);
                collapseExpandListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.slideToggle(educationListContainer, imgExpandEducationProfile);
                    }
                };
            }
            textAddEducationBtn.setVisibility(View.GONE);
        }
        view.findViewById(R.id.layout_user_education_header).setOnClickListener(collapseExpandListener);
        if (isExpanded)
            Utils.slideToggle(educationListContainer, imgExpandEducationProfile, false);

    }

    /**
     * Rebuilds education rows from a fresh findAll. Tapping a row opens its dialog, and for the
     * owner the remove button soft-deletes the entry with isDeleted = 1, in the same way as work
     * rows.
     */
    private void generateEducationSummaryView() {
        final List<EducationProfile> educationProfiles = EducationProfile.findAll(userProfile.id);
        final LinearLayout educationContainer = (LinearLayout) educationListContainer.findViewById(R.id.layout_eduction_list);

        educationContainer.removeAllViews();
        for (int i = 0; i < educationProfiles.size(); i++) {
            final EducationProfile educationProfile = educationProfiles.get(i);
            final View view = layoutInflater.inflate(R.layout.personal_tab_list_item, educationContainer, false);
            educationContainer.addView(view);
            TextView educationSummaryView = (TextView) view.findViewById(R.id.listitem_text);
            educationSummaryView.setText(educationProfile.getSummary());
            educationSummaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddEditEducationProfile(educationProfile);
                }
            });
            if (isMe()) {
                View removeItem = view.findViewById(R.id.removeItem);
                removeItem.setVisibility(View.VISIBLE);
                removeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        educationProfile.isDeleted = 1;
                        educationProfile.saveOnline();
                        // All remove handlers share this list, so the header falls back to
                        // not_specified only after the last row is removed.
                        educationProfiles.remove(educationProfile);
                        educationContainer.removeView(view);
                        Utils.expand(educationListContainer, false);
                        if (Utils.isEmpty(educationProfiles)) {
                            View rootView = getView();
                            if (rootView != null)
                                ((TextView) rootView.findViewById(R.id.text_top_education_profile)).setText(R.string.not_specified);
                        }
                    }
                });
            }
        }
    }

    /**
     * A new education entry takes userId from userProfile.id and cid from the current
     * milliseconds; an existing entry is edited in place. The dialog is laid out like the work
     * dialog: bottom, full width, no title.
     */
    private void showAddEditEducationProfile(EducationProfile educationProfileSuper) {

        EducationProfile educationProfile;

        if (educationProfileSuper != null) {
            educationProfile = educationProfileSuper;
        } else {
            educationProfile = new EducationProfile();
            educationProfile.userId = userProfile.id;
            educationProfile.cid = DateTime.now().getMillis();
        }

        final Dialog addEducationDialog = new Dialog(getActivity(), R.style.DialogSlideAnim);
        addEducationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addEducationDialog.setContentView(R.layout.dialog_education);

        addEducationDialog.getWindow().setGravity(Gravity.BOTTOM);
        Utils.setBackgroundToDialog(addEducationDialog);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = addEducationDialog.getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);

        final FontEditText mTextEducationTitle = (FontEditText) addEducationDialog.findViewById(R.id.text_education_title_value);
        final FontEditText mTextEducationInstitute = (FontEditText) addEducationDialog.findViewById(R.id.text_education_institution_value);
        final FontTextView mTextEducationLocation = (FontTextView) addEducationDialog.findViewById(R.id.text_education_location_value);
        final FontTextView mBtnEducationType = (FontTextView) addEducationDialog.findViewById(R.id.text_education_level_value);
        final TextView mBtnEducationStartDate = (TextView) addEducationDialog.findViewById(R.id.text_education_start_date_value);
        final TextView mBtnEducationEndDate = (TextView) addEducationDialog.findViewById(R.id.text_education_end_date_value);
        final Switch mSwitchEducationEndDate = (Switch) addEducationDialog.findViewById(R.id.switch_education_current);
        final Button mBtnSaveEducationInfo = (Button) addEducationDialog.findViewById(R.id.btn_save_education);

        // Setting previous data into UI
        if (!Utils.isEmpty(educationProfile.institution)) {
            mTextEducationInstitute.setText(educationProfile.institution);
        }
        if (!Utils.isEmpty(educationProfile.title)) {
            mTextEducationTitle.setText(educationProfile.title);
        }
        if (educationProfile.location != null) {
            mTextEducationLocation.setText(educationProfile.location.getLabel());
        }
        if (educationProfile.educationLevel != null) {
            mBtnEducationType.setText(educationProfile.educationLevel.getName());
        }
        if (educationProfile.fromDate != null) {
            mBtnEducationStartDate.setText(DateUtils.formatDate(educationProfile.fromDate));
        }
        if (educationProfile.toDate != null) {
            mBtnEducationEndDate.setText(DateUtils.formatDate(educationProfile.toDate));
        }
        if (educationProfile.isCurrent == 1) {
            mSwitchEducationEndDate.setChecked(true);
            mBtnEducationEndDate.setText(R.string.current);
        }

        if (isMe()) {

            mBtnEducationType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), R.style.DialogSlideAnim);
                    // The level picker lists every EducationLevel value. The selected item is cast
                    // back to EducationLevel and stored on the entry right away.
                    dialog.show(R.string.select_education_level, EducationLevel.values(), new ItemSelectionDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(ItemSelectionDialog.Selectable item) {
                            educationProfile.educationLevel = (EducationLevel) item;
                            mBtnEducationType.setText(item.getItemName());
                            dialog.dismiss();
                        }
                    });
                }
            });
            final EducationProfile profile = educationProfile;
            mBtnEducationStartDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PririvikDatePicker.show(getActivity(), profile.fromDate, new PririvikDatePicker.OnDateSelectListener() {
                        @Override
                        public void onDateSelect(LocalDate date) {
                            profile.fromDate = date;
                            mBtnEducationStartDate.setText(DateUtils.formatDate(date));
                        }
                    });
                }
            });
            mBtnEducationEndDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PririvikDatePicker.show(getActivity(), profile.toDate, new PririvikDatePicker.OnDateSelectListener() {
                        @Override
                        public void onDateSelect(LocalDate date) {
                            profile.toDate = date;
                            // As with work, an end date equal to today marks the entry current and
                            // ticks the switch.
                            if (date.isEqual(LocalDate.now())) {
                                mBtnEducationEndDate.setText(R.string.current);
                                mSwitchEducationEndDate.setChecked(true);
                                profile.isCurrent = 1;
                            } else {
                                mBtnEducationEndDate.setText(DateUtils.formatDate(date));
                                mSwitchEducationEndDate.setChecked(false);
                                profile.isCurrent = 0;
                            }
                        }
                    });
                }
            });

            mSwitchEducationEndDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        profile.isCurrent = 1;
                        mBtnEducationEndDate.setText(R.string.current);
                    } else {
                        profile.isCurrent = 0;
                        if (profile.toDate != null) {
                            mBtnEducationEndDate.setText(DateUtils.formatDate(profile.toDate));
                        } else {
                            mBtnEducationEndDate.setText("To");
                        }
                    }
                }
            });

            mTextEducationLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result of Utils.swapLocations becomes the entry's location, typed
                    // EDUCATION.
                    startPlacePickerActivity(profile.location, new com.pririvik.app.Callback<Location>() {
                        @Override
                        public void call(Location newLocation) {
                            if (newLocation != null) {
                                Location location = Utils.swapLocations(newLocation, profile.location);
                                location.locationType = LocationType.EDUCATION;
                                profile.location = location;
                                FontTextView mTextEducationLocation = (FontTextView) addEducationDialog.findViewById(R.id.text_education_location_value);
                                mTextEducationLocation.setText(location.getLabel());
                            }
                        }
                    });
                }
            });

            mBtnSaveEducationInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requires both title and institution. The order matches the work save except
                    // that toDate is cleared before the location is saved.
                    if (!Utils.isEmpty(mTextEducationTitle.getText().toString()) && !Utils.isEmpty(mTextEducationInstitute.getText().toString())) {
                        profile.title = mTextEducationTitle.getText().toString();
                        profile.institution = mTextEducationInstitute.getText().toString();
                        if (profile.isCurrent == 1) {
                            profile.toDate = null;
                        }
                        if (profile.location != null) {
                            profile.location.save();
                        }
                        profile.saveOnline();
                        generateEducationSummaryView();
                        addEducationDialog.dismiss();
                        Utils.expand(educationListContainer, false);
                        GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_PROFILE, "Manual Education Entry Added");
                    } else {
                        if (Utils.isEmpty(mTextEducationTitle.getText().toString())) {
                            mTextEducationTitle.setError(getText(R.string.require_title_education));
                        }
                        if (Utils.isEmpty(mTextEducationInstitute.getText().toString())) {
                            mTextEducationInstitute.setError(getText(R.string.require_institute));
                        }
                    }
                }
            });
        } else { // Viewing other UserInfo

            // Another person's dialog is read-only, with no save button. The level and date texts
            // have no listeners in this branch.
            mTextEducationTitle.setEnabled(false);
            mTextEducationInstitute.setEnabled(false);
            mSwitchEducationEndDate.setEnabled(false);
            mBtnSaveEducationInfo.setVisibility(View.GONE);
        }
        addEducationDialog.show();
    }

    /**
     * The owner sees the inner circle from Contact.fetchInnerCircle(); another person's comes from
     * fetchInnerCircle(userProfile.id). Contacts are laid out three per row, and only the owner's
     * friends open UserProfileActivity when tapped.
     */
    private void setUserFriends(View view) {
        List<Contact> contacts;
        if (isMe()) {
            contacts = Contact.fetchInnerCircle();
        } else {
            contacts = Contact.fetchInnerCircle(userProfile.id);
        }

        if (!Utils.isEmpty(contacts)) {
            view.findViewById(R.id.layout_user_friends).setVisibility(View.VISIBLE);
            final LinearLayout layoutAllFriends = (LinearLayout) view.findViewById(R.id.layout_user_friends_grid);
            layoutAllFriends.removeAllViews();

            // Rows = ceil(n / 3.0). For 7 contacts: ceil(2.33) = 3 rows, and k runs from 0 to 8; k
            // = 7 and 8 fail k < size, so the last row holds one cell.
            int rows = (int) Math.ceil(contacts.size() / 3.0);
            for (int i = 0; i < rows; i++) {
                LinearLayout linearLayout = new LinearLayout(getActivity());
                // A weight sum of 3 gives each cell a third of the row when the item layout uses
                // weight 1.
                linearLayout.setWeightSum(3);
                for (int j = 0; j < 3; j++) {
                    int k = i * 3 + j;
                    if (k < contacts.size()) {
                        final Contact contact = contacts.get(k);
                        View userFriendViw = layoutInflater.inflate(R.layout.list_item_user_friend, linearLayout, false);
                        TextView userFriendsRelations = (TextView) userFriendViw.findViewById(R.id.userFriendsRelations);
                        // The relationship label is shown only when the contact has a
                        // relationshipTypeId; otherwise the line is hidden.
                        if (contact.relationshipTypeId != null) {
                            String displayName = RelationshipType.getDisplayNameByRelationId(contact.relationshipTypeId);
                            userFriendsRelations.setText(displayName);
                        } else {
                            userFriendsRelations.setVisibility(View.GONE);
                        }
                        String name = contact.name;
                        String picture = contact.photo;
                        if (isMe()) { // "Me" is loggedin user contact
                            userFriendViw.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                                    intent.putExtra("contactId", contact.getId());
                                    startActivity(intent);
                                }
                            });
                        }
                        ((TextView) userFriendViw.findViewById(R.id.userFriendsName)).setText(name);
                        ((PririvikImageView) userFriendViw.findViewById(R.id.usersFriendPhoto)).
                                displayImage(picture, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
                        linearLayout.addView(userFriendViw);
                    }
                }
                // Each row is added at full width with wrapping height. The outer container is
                // cleared beforehand, so refreshes rebuild the whole grid.
                layoutAllFriends.addView(linearLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            final ImageView imgExpandFriends = (ImageView) view.findViewById(R.id.img_expand_friends);
            imgExpandFriends.setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_user_friends_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.slideToggle(layoutAllFriends, imgExpandFriends);
                }
            });
        }
    }

    ///////////////////////////////////////   Facebook Show Data ///////////////////////////////////////

    private void showUserInterests(boolean isExpanded) {

        // Only profiles with a facebookId get the interests section. The caller passes isExpanded
        // as true, so the closing slideToggle is skipped and the content keeps its layout state.
        if (Utils.isNotEmpty(userProfile.facebookId)) {

            userInterestContent = layoutUserInterests.findViewById(R.id.layout_user_interests_content);

            setFBDataFromLocalDb();
            final ImageView collapseExpandUserInterest = (ImageView) layoutUserInterests.findViewById(R.id.img_expand_user_interests);
            layoutUserInterests.findViewById(R.id.layout_user_interests_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.slideToggle(userInterestContent, collapseExpandUserInterest);
                }
            });
            if (!isExpanded) {
                Utils.slideToggle(userInterestContent, collapseExpandUserInterest, false);
            }
        }
    }

    /**
     * Fetches a small batch of each interest type for the profile's facebookId. The section shows
     * if any type has items; each setter then hides its own empty category. When two or more
     * categories are visible and show more was not pressed, setShowMore runs.
     */
    public void setFBDataFromLocalDb() {
        String facebookId = userProfile.facebookId;
        if (!Utils.isEmpty(facebookId)) {
            List<FbMusic> fbMusic = FBModel.fetchThreeByFbId(FbMusic.class, facebookId);
            List<FbMovie> fbMovies = FBModel.fetchThreeByFbId(FbMovie.class, facebookId);
            List<FbBook> fbBooks = FBModel.fetchThreeByFbId(FbBook.class, facebookId);
            List<FbGroup> fbGroups = FBModel.fetchThreeByFbId(FbGroup.class, facebookId);
            List<FbLikes> fbLikes = FBModel.fetchThreeByFbId(FbLikes.class, facebookId);

            if (Utils.isNotEmpty(fbBooks) || Utils.isNotEmpty(fbMovies) || Utils.isNotEmpty(fbGroups)
                    || Utils.isNotEmpty(fbMusic) || Utils.isNotEmpty(fbLikes)) {

                layoutUserInterests.setVisibility(View.VISIBLE);

                setFBMusic(fbMusic);
                setFBMovies(fbMovies);
                setFBBooks(fbBooks);
                setFBGroups(fbGroups);
                setFBLikes(fbLikes);

                // Counts category wrappers inside userInterestContent. A count of 1 shows the
                // single category with no show-more button.
                if (getVisibleChildrenCount((ViewGroup) (userInterestContent)) > 1 && !showMorePressed) {
                    setShowMore();
                }
            } else {
                layoutUserInterests.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the music category when there are no items. Otherwise it clears the row and adds one
     * tile per item, with the icon_music drawable passed alongside the cover photo.
     */
    private void setFBMusic(List<FbMusic> fbMusic) {
        if (Utils.isEmpty(fbMusic)) {
            layoutFbMusic.setVisibility(View.GONE);
        } else {
            layoutFbMusic.setVisibility(View.VISIBLE);
            layoutUserFbMusicGrid.removeAllViews();

            for (FbMusic fbSingleMusic : fbMusic) {
                View view = layoutInflater.inflate(R.layout.interest_single_item, layoutUserFbMusicGrid, false);
                ((TextView) view.findViewById(R.id.interestItemName)).setText(fbSingleMusic.name);
                ((PririvikImageView) view.findViewById(R.id.interestItemPhoto)).displayImage(fbSingleMusic.coverPhoto, R.drawable.icon_music);
                layoutUserFbMusicGrid.addView(view);
            }

        }
    }

    /**
     * Same pattern as music, with the icon_movies drawable.
     */
    private void setFBMovies(List<FbMovie> fbMovies) {

        if (Utils.isEmpty(fbMovies)) {
            layoutFbMovies.setVisibility(View.GONE);
        } else {
            layoutFbMovies.setVisibility(View.VISIBLE);
            layoutUserFbMoviesGrid.removeAllViews();
            for (FbMovie fbMovie : fbMovies) {
                View view = layoutInflater.inflate(R.layout.interest_single_item, layoutUserFbMoviesGrid, false);
                ((TextView) view.findViewById(R.id.interestItemName)).setText(fbMovie.name);
                ((PririvikImageView) view.findViewById(R.id.interestItemPhoto)).displayImage(fbMovie.coverPhoto, R.drawable.icon_movies);
                layoutUserFbMoviesGrid.addView(view);
            }
        }
    }

    /**
     * Same pattern as music, with the icon_book drawable.
     */
    private void setFBBooks(List<FbBook> fbBooks) {
        if (Utils.isEmpty(fbBooks)) {
            layoutFbBooks.setVisibility(View.GONE);
        } else {
            layoutFbBooks.setVisibility(View.VISIBLE);
            layoutUserFbBooksGrid.removeAllViews();
            for (FbBook fbBook : fbBooks) {
                View view = layoutInflater.inflate(R.layout.interest_single_item, layoutUserFbBooksGrid, false);
                ((TextView) view.findViewById(R.id.interestItemName)).setText(fbBook.name);
                ((PririvikImageView) view.findViewById(R.id.interestItemPhoto)).displayImage(fbBook.coverPhoto, R.drawable.icon_book);
                layoutUserFbBooksGrid.addView(view);
            }
        }

    }

    /**
     * Same pattern as music, with the icon_groups drawable.
     */
    private void setFBGroups(List<FbGroup> fbGroups) {
        if (Utils.isEmpty(fbGroups)) {
            layoutFbGroups.setVisibility(View.GONE);
        } else {
            layoutFbGroups.setVisibility(View.VISIBLE);
            layoutUserFbGroupsGrid.removeAllViews();
            for (FbGroup fbGroup : fbGroups) {
                View view = layoutInflater.inflate(R.layout.interest_single_item, layoutUserFbGroupsGrid, false);
                ((TextView) view.findViewById(R.id.interestItemName)).setText(fbGroup.name);
                ((PririvikImageView) view.findViewById(R.id.interestItemPhoto)).displayImage(fbGroup.coverPhoto, R.drawable.icon_groups);
                layoutUserFbGroupsGrid.addView(view);
            }
        }
    }

    /**
     * Same pattern as music, with the icon_like drawable.
     */
    private void setFBLikes(List<FbLikes> fbLikes) {
        if (Utils.isEmpty(fbLikes)) {
            layoutFbLikes.setVisibility(View.GONE);
        } else {
            layoutFbLikes.setVisibility(View.VISIBLE);
            layoutUserFbLikesGrid.removeAllViews();
            for (FbLikes fbLike : fbLikes) {
                View view = layoutInflater.inflate(R.layout.interest_single_item, layoutUserFbLikesGrid, false);
                ((TextView) view.findViewById(R.id.interestItemName)).setText(fbLike.name);
                ((PririvikImageView) view.findViewById(R.id.interestItemPhoto)).displayImage(fbLike.coverPhoto, R.drawable.icon_like);
                layoutUserFbLikesGrid.addView(view);
            }
        }
    }

    /**
     * Keeps the first visible category, hides the others that were visible, and records every
     * visible index, the first one included. For children [VISIBLE, GONE, VISIBLE, VISIBLE] it
     * records [0, 2, 3] and hides 2 and 3; show more makes 0, 2 and 3 visible, so the GONE child
     * stays hidden.
     */
    private void setShowMore() {
        int visibleViews = 0;
        final ViewGroup viewGroup = (ViewGroup) (userInterestContent);
        final List<Integer> visibleViewsIndex = new ArrayList<Integer>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                visibleViewsIndex.add(i);
                if (visibleViews > 0) {
                    view.setVisibility(View.GONE);
                }
                visibleViews++;
            }
        }
        layoutShowMoreButton.setVisibility(View.VISIBLE);
        layoutShowMoreButton.findViewById(R.id.showMoreButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag first means later refreshes skip setShowMore and leave every
                // category showing.
                showMorePressed = true;
                for (int position : visibleViewsIndex) {
                    viewGroup.getChildAt(position).setVisibility(View.VISIBLE);
                }
                layoutShowMoreButton.setVisibility(View.GONE);
                Utils.expand(userInterestContent, null, false);
            }
        });
    }



    ///////////////////////////////////////   Basic Info ///////////////////////////////////////
    //Basic Info Summary
    private void setBasicInfoSummary(final View view) {
        // The owner's summary is the birthday or nothing. For another person with a profile the
        // priority is marital status, then birthday, then gender; without a profile only
        // contact.birthday is used. Any case left empty shows not_specified.
        TextView summary = (TextView) view.findViewById(R.id.basic_info_summary);
        String summaryStr = null;

        if (isMe()) {
            if (userProfile.birthDate != null) {
                summaryStr = getString(R.string.birthday) + ": " + getBirthdayText(userProfile.birthDate);
            }
        } else if (contact != null) {
            UserProfile contactUserProfile = contact.getUserProfile();
            if (contactUserProfile != null) {
                if (contactUserProfile.maritalStatus != null) {
                    summaryStr = getString(R.string.marital_status) + ": " + contactUserProfile.maritalStatus.getName();
                } else if (contactUserProfile.birthDate != null) {
                    summaryStr = getString(R.string.birthday) + ": " + getBirthdayText(contactUserProfile.birthDate);
                } else if (contactUserProfile.gender != null) {
                    summaryStr = getString(R.string.gender) + ": " + contactUserProfile.gender.getName();
                }
            } else {
                if (contact.birthday != null) {
                    summaryStr = getString(R.string.birthday) + ": " + getBirthdayText(contact.birthday);
                }
            }
        }
        if (Utils.isEmpty(summaryStr)) {
            summaryStr = getString(R.string.not_specified);
        }
        summary.setText(summaryStr);
    }


    ////////////////////////////////////////////////////////
    //Gender
    private void setGenderView(View view) {
        // Without a profile the gender row is hidden. Another person with no gender also loses the
        // row. The owner can pick a gender, which is saved online at once and logged with its
        // name.
        final TextView genderView = (TextView) view.findViewById(R.id.gender);
        final RelativeLayout genderContainer = (RelativeLayout) view.findViewById(R.id.gender_container);

        if (userProfile != null) {
            if (userProfile.gender != null) {
                genderView.setText(userProfile.gender.getName());
            } else if (!isMe()) {
                genderContainer.setVisibility(View.GONE);
            }

            if (isMe()) {
                genderContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), R.style.DialogSlideAnim);
                        dialog.show(R.string.select_gender, Gender.values(), new ItemSelectionDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(ItemSelectionDialog.Selectable item) {
                                userProfile.gender = (Gender) item;
                                genderView.setText(userProfile.gender.getName());
                                userProfile.saveOnline();
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Gender Value", userProfile.gender.getName());
                                GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_PROFILE, "Gender Specified", params);
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }

        } else {
            genderContainer.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////////
    //Marital Status
    private void setMaritalStatusView(View view) {
        // Works like the gender row; a new selection also stamps maritalStatusUpdateTime with the
        // current time before saving online.
        final TextView maritalStatus = (TextView) view.findViewById(R.id.marital_status);
        final RelativeLayout maritalStatusContainer = (RelativeLayout) view.findViewById(R.id.marital_status_container);

        if (userProfile != null) {
            if (userProfile.maritalStatus != null) {
                maritalStatus.setText(userProfile.maritalStatus.getName());
            } else if (!isMe()) {
                maritalStatusContainer.setVisibility(View.GONE);
            }
            if (isMe()) {
                maritalStatusContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ItemSelectionDialog dialog = new ItemSelectionDialog(getActivity(), R.style.DialogSlideAnim);
                        dialog.show(R.string.select_marital_status, MaritalStatus.values(), new ItemSelectionDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(ItemSelectionDialog.Selectable item) {
                                userProfile.maritalStatus = (MaritalStatus) item;
                                userProfile.maritalStatusUpdateTime = DateTime.now();
                                userProfile.saveOnline();
                                maritalStatus.setText(userProfile.maritalStatus.getName());
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Marital Status Value", userProfile.maritalStatus.getName());
                                GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_PROFILE, "Marital Status Specified", params);
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        } else {
            maritalStatusContainer.setVisibility(View.GONE);
        }
    }

    //////////////////////////////////////////////
    //Birthday
    private void setBirthdayView(View view) {
        // The birthday row comes from the profile when there is one and from contact.birthday
        // otherwise. For the owner the picker opens on the stored date, or on 1 January 1990 when
        // none is set.
        final TextView birthdayView = (TextView) view.findViewById(R.id.birthday);
        final TextView birthdayViewSummary = (TextView) view.findViewById(R.id.basic_info_summary);
        final RelativeLayout birthdayContainer = (RelativeLayout) view.findViewById(R.id.birthday_container);

        if (userProfile != null) {
            if (userProfile.birthDate != null) {
                birthdayView.setText(getBirthdayText(userProfile.birthDate));
            } else if (!isMe()) {
                birthdayContainer.setVisibility(View.GONE);
            }

            if (isMe()) {
                birthdayContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalDate birthDate = userProfile.birthDate;
                        if (birthDate == null) {
                            birthDate = new LocalDate(1990, 1, 1);
                        }
                        PririvikDatePicker.show(getActivity(), birthDate, new PririvikDatePicker.OnDateSelectListener() {
                            @Override
                            public void onDateSelect(LocalDate date) {
                                userProfile.birthDate = date;
                                String birthdayStr = getBirthdayText(userProfile.birthDate);
                                birthdayView.setText(birthdayStr);
                                // The summary line is overwritten too, since for the owner
                                // setBasicInfoSummary shows only the birthday.
                                birthdayViewSummary.setText(birthdayStr);
                                userProfile.saveOnline();
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("Birthday Value", DateUtils.formatDate(userProfile.birthDate));
                                GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_PROFILE, "Birthday Changed", params);
                            }
                        });
                    }
                });
            }
        } else {
            if (contact.birthday != null) {
                birthdayView.setText(getBirthdayText(contact.birthday));
            } else {
                birthdayContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats the date as "d MMMM yyyy", so 5 March 1990 becomes "5 March 1990", followed by the
     * DateUtils.getStarFromDate text in parentheses. Month names follow the default locale.
     */
    private String getBirthdayText(LocalDate birthday) {
        return DateUtils.formatDate(birthday, "d MMMM yyyy") + " (" + DateUtils.getStarFromDate(birthday) + ")";
    }

    /////////////////////////////////////////
    // Location
    private void setLocationSummary(View view) {
        // With a profile the summary falls back from CURRENT to HOME to HOMETOWN and uses the
        // first stored location. Without one it uses contact.getCityCountry(). When both give
        // nothing it shows not_specified.
        TextView summary = (TextView) view.findViewById(R.id.location_summary);
        String summaryStr = "";
        if (userProfile != null) {
            Location location = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.CURRENT);//current->home->town
            if (location == null) {
                location = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.HOME);//current->home->town
                if (location == null) {
                    location = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.HOMETOWN);//current->home->town
                }
            }
            if (location != null) {
                summaryStr = location.getLabel();
            }
        } else if (Utils.isNotEmpty(contact.getCityCountry())) {
            summaryStr = contact.getCityCountry();
        }
        if (Utils.isEmpty(summaryStr)) {
            summaryStr = getString(R.string.not_specified);
        }
        summary.setText(summaryStr);
    }

    /**
     * Each of these three wrappers only looks up its row views and passes the LocationType to
     * setLocation.
     */
    private void setCurrentLocation(View view) {
        TextView textView = (TextView) view.findViewById(R.id.current);
        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.current_container);
        setLocation(textView, container, LocationType.CURRENT);
    }

    private void setResidenceLocation(View view) {
        TextView textView = (TextView) view.findViewById(R.id.residence);
        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.residence_container);
        setLocation(textView, container, LocationType.HOME);
    }

    private void setHomeTownLocation(View view) {
        TextView textView = (TextView) view.findViewById(R.id.home_town);
        RelativeLayout container = (RelativeLayout) view.findViewById(R.id.home_town_container);
        setLocation(textView, container, LocationType.HOMETOWN);
    }

    /**
     * The last check-in row shows the label of FbPlace.fetchSinglePlaceByFbId. The travelled row
     * joins each place's country with ", ", so countries A and B give "A, B". Both rows are hidden
     * when the profile has no facebookId.
     */
    public void setLocalFBLocations(View view) {

        RelativeLayout layoutLastCheckInLocation = (RelativeLayout) view.findViewById(R.id.last_checkin_container);
        RelativeLayout layoutTravelLocation = (RelativeLayout) view.findViewById(R.id.travelled_container);
        String facebookId = userProfile.facebookId;

        if (!Utils.isEmpty(facebookId)) {
            FbPlace fbPlace = FbPlace.fetchSinglePlaceByFbId(facebookId);
            if (fbPlace != null && !Utils.isEmpty(fbPlace.getLabel())) {
                ((TextView) layoutLastCheckInLocation.findViewById(R.id.last_checkin)).setText(fbPlace.getLabel());
                layoutLastCheckInLocation.setVisibility(View.VISIBLE);
            } else {
                layoutLastCheckInLocation.setVisibility(View.GONE);
            }

            // Travelled Locations
            List<FbPlace> travelledLocations = FbPlace.getTravelledLocations(facebookId);
            // Hidden first, so it stays hidden unless a non-empty joined string is produced.
            layoutTravelLocation.setVisibility(View.GONE);
            if (!Utils.isEmpty(travelledLocations)) {
                String travelledCountries = "";
                for (int i = 0; i < travelledLocations.size(); i++) {
                    if (i != 0) {
                        travelledCountries += ", ";
                    }
                    travelledCountries += travelledLocations.get(i).country;
                }
                if (!Utils.isEmpty(travelledCountries)) {
                    ((TextView) layoutTravelLocation.findViewById(R.id.travelled)).setText(travelledCountries);
                    layoutTravelLocation.setVisibility(View.VISIBLE);
                }
            }
        } else {
            layoutLastCheckInLocation.setVisibility(View.GONE);
            layoutTravelLocation.setVisibility(View.GONE);
        }

    }

    @SuppressWarnings("UnnecessaryParentheses")
    private void setLocation(final TextView locationTextView, final RelativeLayout locationContainer, final LocationType locationType) {
        // The row is made visible first, because an earlier refresh may have hidden it and a newly
        // stored label must show.
        locationContainer.setVisibility(View.VISIBLE);
        Location location = Location.fetchLocationByTypeAndUser(userProfile.id, locationType);
        if (location != null && !Utils.isEmpty(location.getLabel())) {
            locationTextView.setText(location.getLabel());
        } else if (!isMe()) {
            locationContainer.setVisibility(View.GONE);
        }

        if (isMe()) {
            locationContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The stored location is fetched again at click time, so the checks below
                    // compare against what is stored now and not against the value present when
                    // the view was built.
                    final Location location = Location.fetchLocationByTypeAndUser(userProfile.id, locationType);
                    startPlacePickerActivity(location, new Callback<Location>() {
                        @Override
                        public void call(final Location newLocation) {
                            if (newLocation != null) {
                                boolean isCurrentLocation = (location != null && LocationType.CURRENT.equals(location.locationType));
                                // isInSameCity returns an int, and any value other than 1 counts
                                // as a change of city.
                                boolean locationChanged = Location.isInSameCity(location, newLocation) != 1;
                                if (isCurrentLocation) {
                                    // A CURRENT location moved to another country, compared
                                    // case-insensitively, turns on the show-in-friends-country
                                    // setting.
                                    if (!location.countryName.equalsIgnoreCase(newLocation.countryName)) {
                                        AppSettings.setShowInFriendsCountry(true);
                                    }
                                }
                                final Location savedLocation = saveNewLocation(location, newLocation, locationType);
                                // When the current location changes city, or no location was
                                // stored before, the touches of types IN_FRIENDS_TOWN and
                                // FRIEND_IN_TOWN are deleted and the timezone is recomputed for
                                // the saved location's id.
                                if ((isCurrentLocation && locationChanged) || location == null) {
                                    TouchObject.deleteAllTouchesByType(TouchObject.TouchTypes.IN_FRIENDS_TOWN,
                                            TouchObject.TouchTypes.FRIEND_IN_TOWN);
                                    TimezoneProcessor.instance().updateLocationTimezone(savedLocation.getId());
                                }
                                locationTextView.setText(newLocation.getLabel());
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Merges the picked location into the stored one through Utils.swapLocations, sets its type,
     * saves it online and logs the type name. The returned object is the one that was saved.
     */
    private Location saveNewLocation(Location dbLocation, Location newLocation, LocationType type) {
        Location location = Utils.swapLocations(newLocation, dbLocation);
        location.locationType = type;
        location.saveOnline();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Location Type", type.getName());
        GAUtils.logEvent(PersonalTabFragment.class.getSimpleName(), GACategory.USER_PROFILE, "Manual Location Specified", params);
        return location;
    }

    /**
     * Lets the viewer set another person's city and country by hand. The picked point's
     * coordinates, city and country go onto the contact; the timezone lookup and saveOnline(true)
     * run on a background thread; the UI is updated only while an activity is still attached.
     */
    private void setEditableCountry(View view) {

        final TextView textLocation = (TextView) view.findViewById(R.id.text_editable_country);
        textLocation.setText(Utils.isNotEmpty(contact.getCityCountry()) ? contact.getCityCountry() : getString(R.string.no_location_message));

        View manualLayout = view.findViewById(R.id.layout_location_manual);
        manualLayout.setVisibility(View.VISIBLE);

        manualLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlacePickerActivity(true, new com.pririvik.app.Callback<Location>() {
                    @Override
                    public void call(final Location location) {
                        if (location != null) {
                            final ProgressDialog dialog = ProgressDialog.show(context, null, getString(R.string.working));
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    contact.locationAlertLat = location.latitude;
                                    contact.locationAlertLon = location.longitude;
                                    contact.city = location.city;
                                    contact.country = location.countryName;
                                    // TimezoneFinder.findTimezone is given plain doubles unboxed
                                    // from latitude and longitude, so both must be non-null on the
                                    // picked location.
                                    contact.timezone = TimezoneFinder.findTimezone(location.latitude.doubleValue(),
                                            location.longitude.doubleValue());
                                    contact.saveOnline(true);
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialog.dismiss();
                                                textLocation.setText(contact.getCityCountry());
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Counts direct children whose visibility is exactly VISIBLE; INVISIBLE and GONE children do
     * not count, and a null group gives 0.
     */
    private int getVisibleChildrenCount(ViewGroup contactInfoContainer) {
        int count = 0;
        if (contactInfoContainer != null) {
            for (int j = 0; j < contactInfoContainer.getChildCount(); j++) {
                View childView = contactInfoContainer.getChildAt(j);
                if (childView.getVisibility() == View.VISIBLE) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    protected void showToast(@StringRes int resId) {
        // Uses getContext(), so toasts raised from the posting callbacks need the fragment to be
        // attached.
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }
}
