/*
 * Shows a profile screen either for the user themself (contactId extra 0) or for one contact (any
 * other id), with a tab pager whose tab set depends on that mode. onCreate fills the header from
 * local data through setContactData(false), then requests a fresh profile from the server and
 * calls setContactData(true) on success, which also refreshes the personal and reach-out tab
 * fragments and, when the profile has a facebookId, loads social info. In me-mode the name field
 * and the sync button send their clicks to this activity's onClick, which handles editing the
 * name, confirming or cancelling the edit, and a confirmed Facebook sync. The activity registers
 * on the EventBus in onCreate and unregisters in onDestroy, reloading the health view on
 * ContactsProcessedEvent; leaving me-mode pushes the complete profile and posts
 * StatusUpdatedEvent.
 */
package com.pririvik.app.ui.me;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonObject;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.dto.ContactCompleteProfile;
import com.pririvik.app.model.dto.UserCompleteProfile;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.StatusUpdatedEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.LocationPrimingDialog;
import com.pririvik.app.ui.dailog.OnOfflineContactDialog;
import com.pririvik.app.ui.tabs.BasePersonTabFragment;
import com.pririvik.app.ui.tabs.PersonalTabFragment;
import com.pririvik.app.ui.tabs.ProfileTabsPagerAdapter;
import com.pririvik.app.ui.tabs.ReachoutTabFragment;
import com.pririvik.app.ui.views.ContactHealthView;
import com.pririvik.app.ui.views.FontEditText;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.SlidingTabLayout;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnClickListener so the sync button, the name field and the name done/cancel buttons
 * in me-mode all share the single onClick dispatcher further down.
 */
public class UserProfileActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Holds the profile tabs; its adapter is a ProfileTabsPagerAdapter, which setContactData and
     * onBackPressed cast back to in order to reach the tab fragments.
     */
    private ViewPager viewPager;
    /**
     * Editable for the user's own name, but disabled in contact mode, where the name comes from
     * the address book and is changed through the contact editor instead.
     */
    private FontEditText textUserName;
    /**
     * Zero selects me-mode and any other value is a local Contact id; it is read once in onCreate
     * from the "contactId" extra, which defaults to 0.
     */
    private Long contactId;
    /**
     * Copied from the EXPAND_STATUS_VIEW extra in onCreate and exposed only through
     * shouldExpandStatusView().
     */
    private boolean shouldExpandStatusView = false;
    /**
     * Assigned on each setContactData pass and null before the first one, which is why
     * onEventMainThread checks it before reloading.
     */
    private ContactHealthView contactHealthView;

    /**
     * Intent extra key; a caller sets it to true to ask for the status view to open expanded.
     */
    public static final String EXPAND_STATUS_VIEW = "EXPAND_STATUS_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_profile);

        // Slide-in entry animation; finish() plays the matching slide-out, so the screen both
        // enters and leaves from the bottom.
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);

        // keep the soft keyboard hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Paired with unregister in onDestroy; without this registration onEventMainThread would
        // never receive ContactsProcessedEvent.
        EventBus.getDefault().register(this);

        Intent intent = getIntent();
        //contactId > 0 == Contact; = 0 == Me view
        contactId = intent.getLongExtra("contactId", 0L);
        // -1 means the caller asked for no tab, so the pager stays on its default first page.
        int tabNo = intent.getIntExtra("tabNo", -1);
        shouldExpandStatusView = getIntent().getBooleanExtra(EXPAND_STATUS_VIEW, false);

        viewPager = (ViewPager) findViewById(R.id.tabs_pager);
        textUserName = (FontEditText) findViewById(R.id.text_user_name);

        int tabsArrayId;
        int[] tabsIconResIds;
        // Me-mode gets two tabs and contact mode three; in each branch the icon array must follow
        // the same order as the string array, since they are passed side by side to the adapter.
        if (contactId == 0L) {
            tabsArrayId = R.array.profile_me_view_tabs_array;
            tabsIconResIds = new int[]{R.drawable.personal_grey600_48dp, R.drawable.graphs_grey600_48dp};
        } else {
            tabsArrayId = R.array.profile_contact_view_tabs_array;
            tabsIconResIds = new int[]{R.drawable.reachout_grey600_48dp, R.drawable.graphs_grey600_48dp, R.drawable.personal_grey600_48dp};
        }

        final String[] tabs = getResources().getStringArray(tabsArrayId);
        // The last argument tells the adapter which of the two tab sets it is building.
        final ProfileTabsPagerAdapter adapter = new ProfileTabsPagerAdapter(getSupportFragmentManager(),
                tabs, tabsIconResIds, contactId == 0L);

        viewPager.setAdapter(adapter);

        //set data from local db
        setContactData(false);

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Without a network the spinner is hidden at once, but the requests below are still
        // issued; their completeOnMain would simply hide it again.
        if(!Utils.isNetworkAvailable(this)) progressBar.setVisibility(View.GONE);
        //get data from api call;
        if (contactId != 0L) {
            // The contact needs a local record with a server id before its profile can be fetched;
            // otherwise nothing will finish loading, so the spinner is hidden here.
            Contact contact = Contact.load(contactId);
            if (contact != null && contact.id != null) {
                // The success handler ignores the returned object and re-reads local data through
                // setContactData(true), which also refreshes the tabs; completeOnMain hides the
                // spinner for both outcomes, as its success flag suggests.
                api().fetchFriendProfile(this, contact.id, new SimpleCallback<ContactCompleteProfile>() {
                    @Override
                    public void successOnMain(ContactCompleteProfile contactCompleteProfile, Response response) {
                        super.successOnMain(contactCompleteProfile, response);
                        setContactData(true);
                    }

                    @Override
                    public void completeOnMain(boolean success) {
                        super.completeOnMain(success);
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            // Same flow as the contact branch, but for the user's own profile.
            api().fetchMeProfile(this, new SimpleCallback<UserCompleteProfile>() {
                @Override
                public void successOnMain(UserCompleteProfile userProfile, Response response) {
                    super.successOnMain(userProfile, response);
                    setContactData(true);
                }

                @Override
                public void completeOnMain(boolean success) {
                    super.completeOnMain(success);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        if (tabNo != -1) {
            // Done after setAdapter so the requested index exists; passing true animates the jump
            // to that page.
            viewPager.setCurrentItem(tabNo, true);
        }

        //display location priming dialog
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after creation; showDialogIfNecessary decides whether the
                // location priming dialog actually appears.
                LocationPrimingDialog.showDialogIfNecessary(UserProfileActivity.this);
            }
        }, 1000L);
    }

    /**
     * Reports the EXPAND_STATUS_VIEW extra captured in onCreate.
     */
    public boolean shouldExpandStatusView() {
        return shouldExpandStatusView;
    }

    /**
     * Rebuilds the header from the local database for either mode; onCreate and the Facebook sync
     * call it with false, a successful profile fetch with true, which also refreshes the tab
     * fragments and may start a social-info fetch. It returns at once when the activity is
     * finishing or destroyed, since network callbacks can arrive after the user has left.
     */
    private void setContactData(boolean updateContent) {
        if (!isFinishingOrDestroyed()) {
            //Show tabs
            SlidingTabLayout mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            // Each tab is inflated from view_profile_tab, with its title placed in the given
            // TextView and its icon in the given ImageView.
            mSlidingTabLayout.setCustomTabView(R.layout.view_profile_tab, R.id.tab_TextView, R.id.tab_ImageView);
            mSlidingTabLayout.setViewPager(viewPager);

            final FontTextView textUserNameNick = (FontTextView) findViewById(R.id.text_user_nick_name);
            FontTextView textUserLocation = (FontTextView) findViewById(R.id.text_user_location);
            FloatingActionButton btnActionSync = (FloatingActionButton) findViewById(R.id.btn_sync);
            View imgUserPhoto = findViewById(R.id.img_user_photo);
            contactHealthView = (ContactHealthView) findViewById(R.id.contact_health_view);
            final ViewGroup editContactContainer = (ViewGroup) findViewById(R.id.edit_contact_container);

            UserProfile userProfile;
            if (contactId != 0L) {//is contact
                final Contact contact = Contact.load(contactId);
                // A contact no longer in the local database closes the screen instead of showing
                // an empty profile.
                if (contact == null) {
                    finish();
                    return;
                }
                userProfile = contact.getUserProfile();

                textUserName.setText(contact.name);
                textUserName.setEnabled(false);

                setNickName(textUserNameNick, contact);

                contactHealthView.setVisibility(View.VISIBLE);
                contactHealthView.setContact(contact, false);

                editContactContainer.setVisibility(View.VISIBLE);
                setContactStarred(contact);

                findViewById(R.id.img_edit_contact).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Opens the phone's contact editor; on RESULT_OK the contact is re-read
                        // from the address book and name and nickname are refreshed, while any
                        // other result returns false and leaves the header unchanged.
                        Intent intent = MPhone.getEditContactIntent(contact);
                        startActivityForResult(intent, 84, new PreferenceManager.OnActivityResultListener() {
                            @Override
                            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                if (resultCode != RESULT_OK) {
                                    return false;
                                }
                                contact.refreshContactFromAddressBook();
                                textUserName.setText(contact.name);
                                setNickName(textUserNameNick, contact);
                                return true;
                            }
                        });
                    }
                });
                // Only inner-circle contacts get the settings button, which opens an
                // OnOfflineContactDialog bound to this contact.
                if (contact.isInnerCircle()) {
                    View view = findViewById(R.id.settings_contact);
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnOfflineContactDialog dialog = new OnOfflineContactDialog(UserProfileActivity.this);
                            dialog.setContact(contact);
                            dialog.setOwnerActivity(UserProfileActivity.this);
                            dialog.show();
                        }
                    });
                }

                // A null resolvedUserId shows the invite block, otherwise it is hidden; both
                // branches set visibility because setContactData can run more than once.
                if(contact.resolvedUserId == null) {
                    findViewById(R.id.inviteContainer).setVisibility(View.VISIBLE);
                    findViewById(R.id.btnInvite).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CommonDialogs.sendInvite(UserProfileActivity.class, UserProfileActivity.this, contact);
                        }
                    });
                } else {
                    findViewById(R.id.inviteContainer).setVisibility(View.GONE);
                }

                // The view time is stamped and saved on every pass, so after a successful fetch it
                // is written a second time.
                contact.lastProfileViewedTime = DateTime.now();
                contact.save();
            } else {//is me
                // Me-mode: the name becomes tappable for editing and the sync button is shown;
                // both send their clicks to onClick.
                userProfile = UserProfile.getSuperProfile();

                btnActionSync.setVisibility(View.VISIBLE);
                btnActionSync.setOnClickListener(this);

                textUserName.setText(userProfile.name);
                textUserName.setOnClickListener(this);

                imgUserPhoto.setVisibility(View.VISIBLE);
            }

            // Location, local time and weather are filled only when a profile is available;
            // otherwise those rows keep whatever visibility they already had.
            if (userProfile != null) {
                Location currentLocation = Location.fetchLocationByTypeAndUser(userProfile.id, LocationType.CURRENT);
                if (currentLocation != null) {
                    if (!Utils.isEmpty(currentLocation.getLabel())) {
                        String currentLocationLabel = currentLocation.getLabel();
                        textUserLocation.setVisibility(View.VISIBLE);
                        if (currentLocationLabel.length() > 23) {
                            textUserLocation.setText(currentLocationLabel);
                        } else {
                            textUserLocation.setText(currentLocationLabel);
                        }
                    }

                    // Contact mode only: the contact's local time is shown as "HH:mm" just when
                    // its time zone differs from the device's default zone, so a contact in the
                    // same zone shows no time.
                    if (contactId != 0L) {
                        DateTime curTime = Contact.load(contactId).getCurrentTime();

                        if (curTime != null && !curTime.getZone().equals(DateTimeZone.getDefault())) {
                            TextView textUserTime = (TextView) findViewById(R.id.text_user_time);
                            textUserTime.setVisibility(View.VISIBLE);
                            textUserTime.setText(DateUtils.formatDateTime(curTime, "HH:mm"));
                        }
                    }
                }

                final View weatherTextContainer = findViewById(R.id.weatherTextContainer);

                // Both weatherId and weatherTemp must be set, otherwise the weather row is hidden;
                // weatherTemp is treated as Celsius and converted only for display.
                if (userProfile.weatherId != null && userProfile.weatherTemp != null) {
                    String weatherIcon = Utils.getWeatherIcon(UserProfileActivity.this, userProfile.weatherId);

                    TextView textWeatherIcon = (TextView) findViewById(R.id.text_weather_icon);
                    final TextView textTemperature = (TextView) findViewById(R.id.text_temperature);
                    final TextView textTemperatureUnit = (TextView) findViewById(R.id.text_temperature_unit);

                    textWeatherIcon.setText(weatherIcon);

                    double temperatureInCelsius = userProfile.weatherTemp;

                    if (AppSettings.isTemperatureUnitFahrenheit()) {
                        // With Fahrenheit chosen, 20.4 °C becomes 68.72 °F and is shown rounded as
                        // "69".
                        textTemperature.setText(String.valueOf(Math.round(celsiusToFahrenheit(temperatureInCelsius))));
                        textTemperatureUnit.setText("°F");
                    } else {
                        textTemperature.setText(String.valueOf(Math.round(temperatureInCelsius)));
                        textTemperatureUnit.setText("°C");
                    }

                    // A tap flips the unit: the shown rounded number is parsed, converted the
                    // other way, the stored preference is inverted and the new value shown, e.g.
                    // "69" °F gives 20.56 and shows "21" °C.
                    weatherTextContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean isTemperatureUnitFahrenheit = AppSettings.isTemperatureUnitFahrenheit();
                            // The conversion starts from the displayed text, so it works on the
                            // already rounded value rather than on weatherTemp.
                            double temperature = Double.valueOf(textTemperature.getText().toString());
                            double changedTemperature;

                            if (isTemperatureUnitFahrenheit) {
                                changedTemperature = fahrenheitToCelsius(temperature);
                                textTemperatureUnit.setText("°C");
                            } else {
                                changedTemperature = celsiusToFahrenheit(temperature);
                                textTemperatureUnit.setText("°F");
                            }
                            AppSettings.setTemperatureUnitFahrenheit(!isTemperatureUnitFahrenheit);

                            textTemperature.setText(String.valueOf(Math.round(changedTemperature)));
                        }
                    });
                    weatherTextContainer.setVisibility(View.VISIBLE);
                } else {
                    weatherTextContainer.setVisibility(View.GONE);
                }
            }

            // Only after a fresh server fetch are the tab fragments told to re-read their data.
            if (updateContent) {

                final ProfileTabsPagerAdapter adapter = (ProfileTabsPagerAdapter) viewPager.getAdapter();
                // getFragment can return null for pages not created yet; those are skipped in this
                // loop and the later ones.
                for (int i = 0; i < adapter.getCount(); i++) {
                    Fragment fragment = adapter.getFragment(i);
                    if (fragment != null && fragment instanceof PersonalTabFragment) {
                        PersonalTabFragment personalTabFragment = (PersonalTabFragment) fragment;
                        personalTabFragment.setData();
                        personalTabFragment.updatePersonalProfileData(personalTabFragment.getView());
                    }
                    if (fragment != null && fragment instanceof ReachoutTabFragment) {
                        ReachoutTabFragment reachoutTabFragment = (ReachoutTabFragment) fragment;
                        reachoutTabFragment.setData();
                        reachoutTabFragment.updateReachoutTab(reachoutTabFragment.getView());
                    }
                }

                // With a Facebook id, every person tab shows a spinner until fetchSocialInfoApi
                // answers; success reloads the social feeds from the database, failure only hides
                // the spinners.
                if (userProfile != null && Utils.isNotEmpty(userProfile.facebookId)) {
                    // show progress on personalTab & reachoutTab of viewpager
                    for (int i = 0; i < adapter.getCount(); i++) {
                        Fragment fragment = adapter.getFragment(i);
                        if (fragment != null && fragment instanceof BasePersonTabFragment) {
                            BasePersonTabFragment basePersonTabFragment = (BasePersonTabFragment) fragment;
                            basePersonTabFragment.showProgress();
                        }
                    }

                    api().fetchSocialInfoApi(this, userProfile, new SimpleCallback<JsonObject>() {
                        @Override
                        public void successOnMain(JsonObject jsonObject, Response response) {
                            super.successOnMain(jsonObject, response);
                            for (int i = 0; i < adapter.getCount(); i++) {
                                Fragment fragment = adapter.getFragment(i);
                                if (fragment != null && fragment instanceof PersonalTabFragment) {
                                    PersonalTabFragment personalTabFragment = (PersonalTabFragment) fragment;
                                    personalTabFragment.setFBDataFromLocalDb();
                                    personalTabFragment.setSocialFeedsByUserFromDb();
                                    // hide progress on personalTab & reachoutTab of viewpager FetchFBProfile
                                    personalTabFragment.hideProgress();
                                }
                                if (fragment != null && fragment instanceof ReachoutTabFragment) {
                                    ReachoutTabFragment reachoutTabFragment = (ReachoutTabFragment) fragment;
                                    reachoutTabFragment.setSocialFeedsByUserFromDb();
                                    // hide progress on personalTab & reachoutTab of viewpager FetchFBProfile
                                    reachoutTabFragment.hideProgress();
                                }
                            }
                        }

                        @Override
                        public void failureOnMain(RetrofitError retrofitError) {
                            super.failureOnMain(retrofitError);
                            // The progress shown on every person tab before the request goes.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                Fragment fragment = adapter.getFragment(i);
                                // instanceof is already false for null, so no separate null check
                                // is needed here.
                                if (fragment instanceof BasePersonTabFragment) {
                                    ((BasePersonTabFragment) fragment).hideProgress();
                                }
                            }
                        }

                    });
                }
            }
        }
    }

    private void setNickName(TextView textUserNameNick, Contact contact) {
        // The nickname is looked up through the contact's addressBookId and shown only when it is
        // non-null and non-empty.
        String nickName = Utils.getNicknameByContact(this, contact.addressBookId);
        if (nickName != null && !nickName.isEmpty()) {
            textUserNameNick.setVisibility(View.VISIBLE);
            textUserNameNick.setText(nickName);
        }
    }

    /**
     * Sets the star icon from the current starred state and lets a tap toggle it; nothing happens
     * when the layout has no star view.
     */
    private void setContactStarred(final Contact contact) {
        final ImageView starredContact = (ImageView) findViewById(R.id.img_star_contact);

        if (starredContact != null) {
            starredContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap first asks for WRITE_CONTACTS; the callback then reads the starred
                    // state again, writes its opposite and sets the icon to match the new state.
                    PermissionsRequest.request(UserProfileActivity.this, R.string.permission_contact, true, new PermissionsCallback() {
                        @Override
                        public void onResult(Boolean... results) {
                            boolean isContactStarred = MPhone.isContactStarred(contact);
                            MPhone.markContactStarred(contact, !isContactStarred);

                            starredContact.setImageResource(!isContactStarred ? R.drawable.star : R.drawable.star_hollow);
                        }
                    }, Manifest.permission.WRITE_CONTACTS);
                }
            });

            // The initial starred state is read off the main thread; THREAD_POOL_EXECUTOR lets
            // this task run alongside other AsyncTasks instead of queuing behind them on the
            // serial default.
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    return MPhone.isContactStarred(contact);
                }

                @Override
                protected void onPostExecute(Boolean isContactStarred) {
                    super.onPostExecute(isContactStarred);
                    starredContact.setImageResource(isContactStarred ? R.drawable.star : R.drawable.star_hollow);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onClick(View v) {
        final ViewGroup changeNameButtonsContainer = (ViewGroup) findViewById(R.id.buttons_container);
        if (changeNameButtonsContainer != null) {
            final UserProfile userProfile = UserProfile.getSuperProfile();
            switch (v.getId()) {
                case R.id.text_user_name:
                    textUserName.setCursorVisible(true);
                    // Any change to the text reveals the done/cancel buttons and wires both to
                    // this same dispatcher.
                    textUserName.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            changeNameButtonsContainer.setVisibility(View.VISIBLE);
                            changeNameButtonsContainer.findViewById(R.id.done_action).setOnClickListener(UserProfileActivity.this);
                            changeNameButtonsContainer.findViewById(R.id.cancel_action).setOnClickListener(UserProfileActivity.this);
                        }
                    });
                    break;
                case R.id.done_action:
                    // Done saves the edited name online and hides the buttons; cancel below
                    // restores the stored name instead.
                    userProfile.name = textUserName.getText().toString();
                    userProfile.saveOnline();
                    textUserName.setCursorVisible(false);
                    changeNameButtonsContainer.setVisibility(View.GONE);
                    break;
                case R.id.cancel_action:
                    textUserName.setCursorVisible(false);
                    textUserName.setText(userProfile.name);
                    changeNameButtonsContainer.setVisibility(View.GONE);
                    break;
                case R.id.btn_sync:
                    // Sync needs a stored Facebook access token; without one the user is only told
                    // to log in, and with one a yes/no dialog asks for confirmation first.
                    if (Utils.isEmpty(userProfile.facebookAccessToken)) {
                        showToast(R.string.facebook_login);
                    } else {
                        if (Utils.isNetworkAvailable(this, true)) {
                            AlertDialog alertDialog = new AlertDialog.Builder(UserProfileActivity.this)
                                    .setTitle(R.string.facebook_sync_title)
                                    .setMessage(R.string.facebook_sync_message)
                                    .setIconAttribute(android.R.attr.alertDialogIcon)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //Show Busy Indicator
                                            final ProgressDialog progressDialog = ProgressDialog.show(UserProfileActivity.this, null, getString(R.string.facebook_syncing));

                                            // On success the header is rebuilt with false, so the
                                            // tab fragments are not refreshed; completeOnMain
                                            // dismisses the progress dialog for both outcomes and
                                            // failure also shows a toast. The analytics event is
                                            // logged when the request is sent, not when it
                                            // finishes.
                                            api().fbSync(UserProfileActivity.this, new SimpleCallback<UserCompleteProfile>() {
                                                @Override
                                                public void successOnMain(UserCompleteProfile userCompleteProfile, Response response) {
                                                    super.successOnMain(userCompleteProfile, response);
                                                    setContactData(false);
                                                }

                                                @Override
                                                public void completeOnMain(boolean success) {
                                                    super.completeOnMain(success);
                                                    progressDialog.dismiss();
                                                }

                                                @Override
                                                public void failureOnMain(RetrofitError retrofitError) {
                                                    super.failureOnMain(retrofitError);
                                                    showToast(R.string.facebook_syncing_failed);
                                                }
                                            });
                                            GAUtils.logEvent(UserProfileActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Synced with FB");
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            //ignored
                                        }
                                    })
                                    .create();
                            // The custom background is applied before show().
                            Utils.setBackgroundToDialog(alertDialog);
                            alertDialog.show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The current tab gets the first say: its onBackPressed returning false keeps the activity
        // open; with no fragment on that page, back proceeds as usual. The cast assumes every tab
        // is a BaseFragment.
        boolean proceed = true;
        ProfileTabsPagerAdapter adapter = (ProfileTabsPagerAdapter) viewPager.getAdapter();
        BaseFragment baseFragment = (BaseFragment) adapter.getFragment(viewPager.getCurrentItem());
        if (baseFragment != null) {
            proceed = baseFragment.onBackPressed();
        }

        if (proceed) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit animation matching the slide-in from onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    @Override
    public void onDestroy() {

        // Leaving me-mode sends the complete profile through the single-thread API with the
        // application context, because the activity is going away; success posts
        // StatusUpdatedEvent so subscribers can refresh.
        if (contactId == null || contactId == 0L) {
            PririvikApplication.apiSingleThread().updateCompleteProfile(PririvikApplication.getContext(), new SimpleCallback<UserCompleteProfile>() {
                @Override
                public void successOnMain(UserCompleteProfile userProfile, Response response) {
                    super.successOnMain(userProfile, response);
                    EventBus.getDefault().post(new StatusUpdatedEvent());
                }
            });
        }
        // Matches the register call in onCreate, so no events reach this activity after it is
        // destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private double fahrenheitToCelsius(double temperatureInFahrenheit) {
        // Example: 68 °F gives (68 − 32) × 5 / 9 = 20 °C; the double operand keeps the division
        // from truncating.
        return (temperatureInFahrenheit - 32) * 5 / 9;
    }

    private double celsiusToFahrenheit(double temperatureInCelsius) {
        // Example: 20 °C gives 20 × 9 / 5 + 32 = 68 °F.
        return (temperatureInCelsius * 9 / 5) + 32;
    }

    /**
     * EventBus calls this on the main thread because of the onEventMainThread name; it reloads the
     * health view only in contact mode and only once setContactData has assigned the view.
     */
    public void onEventMainThread(ContactsProcessedEvent contactsProcessedEvent) {
        if (contactHealthView != null && contactId != 0L) {
            contactHealthView.reload(Contact.load(contactId));
        }
    }

}
