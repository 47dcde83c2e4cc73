/*
 * Runs the app's main tabbed screen: a ViewPager driven through a TitlePageIndicator, with dots
 * and arrows kept in step, a left menu, and a right drawer that lists tags and filters. Filter
 * state lives in four ObservableLists, a tags list and a filters list for the page at position 1
 * and the same pair for position 2. Page selection and the list observers switch the filter button
 * between its applied and plain icons, and fragments read or clear the state through the public
 * getters. onCreate builds everything only when checkState() passes, then picks the start page,
 * syncs the MFacebook token, may show dialogs, routes any notification extras and checks
 * permissions. Intents that arrive later through onNewIntent go through the same notification
 * routing.
 */
package com.pririvik.app.ui.tabs.main;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.activeandroid.query.From;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.core.modules.MFacebook;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.listeners.ContactObserver;
import com.pririvik.app.listeners.OnContactSelectionListener;
import com.pririvik.app.menu.MainLeftMenu;
import com.pririvik.app.model.offline.ContactPririvikHistory;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.SimpleCallback;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.LoginSuccessEvent;
import com.pririvik.app.services.core.events.MessageReceivedEvent;
import com.pririvik.app.ui.BaseDoubleBackActivity;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.InviteActivity;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.email.EmailDetailsActivity;
import com.pririvik.app.ui.me.UserProfileActivity;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.recyclerview.decoration.SimpleDividerItemDecoration;
import com.pririvik.app.ui.tabs.PagerFragmentAdapter;
import com.pririvik.app.ui.views.ObservableList;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.FontUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;
import com.viewpagerindicator.TitlePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Days;

import retrofit.client.Response;

/**
 * Implements OnContactSelectionListener so that contact taps from the pages end up in
 * onContactSelected. Back presses reach BaseDoubleBackActivity only after the drawer, the menu and
 * the current fragment have all declined them.
 */
public class MainTabsActivity extends BaseDoubleBackActivity implements OnContactSelectionListener {

    /**
     * Position most recently passed to onPageSelected, starting at 0; onPageScrolled reads it so
     * that the drag gesture opens the left menu only on the first page.
     */
    private int selectedTab = 0;

    private ViewPager viewPager;

    private ImageView tagsDrawerButton;
    private ImageView leftArrow, rightArrow;
    private TagsDrawer tagsDrawer;
    private MainLeftMenu mainLeftMenu;
    private TitlePageIndicator titleIndicator;
    /**
     * Request code used by addFriendAction; onActivityResult acts only on this code, and only when
     * the result is RESULT_OK.
     */
    final static int PICKER_RESULT = 1001;
    /**
     * Registered in onCreate and unregistered in onDestroy; the null check there covers the case
     * where checkState() failed and nothing was registered.
     */
    private ContactObserver contactObserver;

    /**
     * Selections for the page at position 1: tag pairs of name and count, plus Filter values. The
     * getters hand out only the tag names.
     */
    private ObservableList<Pair<String, Integer>> tagsContact = new ObservableList<>();
    private ObservableList<Filter> filtersContact = new ObservableList<>();
    /**
     * Same pair of selections for the page at position 2; onPageSelected and the observers choose
     * between the two pairs.
     */
    private ObservableList<Pair<String, Integer>> tagsPerson = new ObservableList<>();
    private ObservableList<Filter> filtersPerson = new ObservableList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view field, listener and observer is set up only inside this block, so when
        // checkState() returns false all of them stay null.
        if (checkState()) {
            setContentView(R.layout.main_tabs_fragment);
            AppSettings.launchCountPlusPlus();
            contactObserver = new ContactObserver();
            // notifyForDescendants is false, so the observer only sees notifications for the
            // contacts URI itself and not for its sub-URIs.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactObserver);
            EventBus.getDefault().register(this);
            setRightDrawerWidth();

            leftArrow = (ImageView) findViewById(R.id.leftArrow);
            rightArrow = (ImageView) findViewById(R.id.rightArrow);

            viewPager = (ViewPager) findViewById(R.id.tabsPager);
            // Keeps up to two pages on each side of the current one attached, so neighbouring
            // fragments and their state survive tab switches.
            viewPager.setOffscreenPageLimit(2);

            final PagerFragmentAdapter mAdapter = new PagerFragmentAdapter(getSupportFragmentManager());
            viewPager.setAdapter(mAdapter);
            // Must run after viewPager is assigned because FilterAdapter receives the pager. It
            // must also run before any page selection, since tagDrawerNotifyDataSetChanged reads
            // this RecyclerView's adapter.
            setFilters();

            // Needs viewPager and the tag lists already in place; its constructor also registers
            // it as the drawer's listener.
            tagsDrawer = new TagsDrawer();

            tagsDrawerButton = (ImageView) findViewById(R.id.filter_button);
            tagsDrawerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tagsDrawer.open();
                }
            });

            titleIndicator = (TitlePageIndicator) findViewById(R.id.titlePageIndicator);
            titleIndicator.setViewPager(viewPager);
            titleIndicator.setTypeface(FontUtils.getTypeface("roboto_condensed_light"));

            // The page count is read once, so the dots and the arrow logic below assume it does
            // not change while the activity lives.
            final int adapterCount = mAdapter.getCount();

            final int dotsSize = Utils.convertDpToPixel(8);
            final int margin = Utils.convertDpToPixel(3);
            final LinearLayout pagerDots = (LinearLayout) findViewById(R.id.tabsPagerDots);
            // Adds one dot per page, with the first one marked selected. A tap on a dot moves
            // through the indicator, so the page change listener refreshes the dots and arrows.
            for (int i = 0; i < adapterCount; i++) {
                final ImageView imageView = new ImageView(this);
                imageView.setImageResource(i == 0 ? R.drawable.icon_selected_dot : R.drawable.icon_dot);
                final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotsSize, dotsSize);
                layoutParams.setMargins(margin, 0, margin, 0);
                final int index = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        titleIndicator.setCurrentItem(index);
                    }
                });
                pagerDots.addView(imageView, layoutParams);
            }

            // Registered on the indicator, which is bound to the pager by setViewPager, so swipes,
            // dot taps and arrow taps all reach the same listener.
            titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                // Starts at -1 so the very first callback can never equal it; state holds the
                // latest value from onPageScrollStateChanged.
                private int lastPositionOffsetPixels = -1;
                private int state;

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Dragging on the first tab without the page moving opens the left menu
                    if (lastPositionOffsetPixels == positionOffsetPixels && state == ViewPager.SCROLL_STATE_DRAGGING && mainLeftMenu != null && selectedTab == 0) {
                        // For example, two successive callbacks that both report 0 px while the
                        // user is dragging on page 0 mean the pager could not move, so the menu
                        // opens instead.
                        mainLeftMenu.openMenu(0);
                    }
                    // Stored after the comparison so that the next callback compares against this
                    // one.
                    lastPositionOffsetPixels = positionOffsetPixels;
                }

                @Override
                public void onPageSelected(int position) {
                    // Both arrows are shown first and then hidden at the ends; with four pages,
                    // position 0 hides the left arrow and position 3 hides the right one.
                    leftArrow.setVisibility(View.VISIBLE);
                    rightArrow.setVisibility(View.VISIBLE);
                    if (position == 0) {
                        leftArrow.setVisibility(View.INVISIBLE);
                    }
                    if (position == adapterCount - 1) {
                        rightArrow.setVisibility(View.INVISIBLE);
                    }
                    // Only pages 1 and 2 have filters. Page 1 uses the contact lists and page 2
                    // the person lists. Every other page hides the button and locks the drawer
                    // closed, so it cannot be swiped open either.
                    if (position == 1 || position == 2) {
                        if (position == 1) {
                            if (Utils.isNotEmpty(tagsContact) || Utils.isNotEmpty(filtersContact)) {
                                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
                            } else {
                                tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                            }
                        } else {
                            if (Utils.isNotEmpty(tagsPerson) || Utils.isNotEmpty(filtersPerson)) {
                                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
                            } else {
                                tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                            }
                        }
                        tagsDrawerButton.setVisibility(View.VISIBLE);
                        tagsDrawer.unlock();
                        // Reloads tags for the page just selected; the TagsAdapter task reads the
                        // pager's current item when it starts.
                        tagsDrawer.reload();
                    } else {
                        tagsDrawerButton.setVisibility(View.GONE);
                        tagsDrawer.lock();
                    }
                    // Both adapters redraw so their rows reflect the selections that belong to the
                    // newly selected page.
                    tagDrawerNotifyDataSetChanged();
                    // Updated only after the drawer work, so that onPageScrolled compares against
                    // the new page from here on.
                    selectedTab = position;

                    for (int i = 0; i < adapterCount; i++) {
                        final ImageView imageView = (ImageView) pagerDots.getChildAt(i);
                        imageView.setImageResource(i == position ? R.drawable.icon_selected_dot : R.drawable.icon_dot);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    this.state = state;
                }

            });

            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps one page from the current item; the arrow at an end is made invisible
                    // in onPageSelected.
                    titleIndicator.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });

            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    titleIndicator.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });

            // Starts on page 1; the check below moves to page 0 unless every one of its sources is
            // empty.
            titleIndicator.setCurrentItem(1);

            final boolean isFirstRun = AppSettings.isFirstRun();
            final From from = Contact.fetchByTouchPriorityQuery(false, false);
            // The screen stays on page 1 only when the touch-priority query returns nothing, no
            // active holiday has an inner-circle count, and there are either no active emergencies
            // or this is the first run. For example, a first run with two active emergencies but
            // no contacts or holidays stays on page 1 and clears the first-run flag. A first run
            // that has contacts goes to page 0 and keeps the flag set.
            if ((from == null || from.count() == 0) && (PublicHoliday.fetchAllActiveIdsWithInnerCircleCount() == 0 && (Emergency.fetchAllActiveCount() == 0 || isFirstRun))) {
                if (isFirstRun) {
                    AppSettings.setFirstRun(false);
                }
            } else {
                titleIndicator.setCurrentItem(0);
            }

            // Created after the page listener is installed, which is why that listener and the
            // other handlers check mainLeftMenu for null.
            mainLeftMenu = new MainLeftMenu(this);
            mainLeftMenu.addIgnoredView(viewPager);
            findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    mainLeftMenu.openMenu(0);
                }
            });

            final UserProfile superProfile = UserProfile.getSuperProfile();
            // A launch from notification 102 goes to actionFBLogin. Otherwise a connected
            // MFacebook session has its token copied to the super profile and saved online when it
            // differs. When there is no session but a token is still stored, notification 102 is
            // posted, and tapping it brings the user back to this branch.
            if (getIntent().hasExtra("notificationId") && getIntent().getIntExtra("notificationId", 0) == 102) {
                actionFBLogin();
            } else if (MFacebook.isConnected()) {
                final String token = MFacebook.getToken();
                // A null token counts as a change, so the stored token is overwritten with null
                // and saved.
                if (token == null || !token.equals(superProfile.facebookAccessToken)) {
                    superProfile.facebookAccessToken = token;
                    superProfile.saveOnline(true);
                }
            } else if (Utils.isNotEmpty(superProfile.facebookAccessToken)) {
                NotificationUtils.notifyUser(102, getString(R.string.facebook_session_expired_title),
                        getString(R.string.facebook_session_expired_message), null, null, null);
            }


            // Observers are attached only after the start page is chosen; until then
            // onPageSelected sets the button icon directly.
            setDataObservers();
            showRateDialogIfRequired();
            showInviteDialogIfRequired();
            handleDeepLink(getIntent());
            checkPermissions();
        }
    }

    /**
     * For each of the four lists, onAdd shows the applied icon and onEmpty restores the plain icon
     * only when the partner list for the same page is also empty. onRemoved does nothing. None of
     * these callbacks checks which page is showing, so the icon reflects whichever list changed
     * last.
     */
    private void setDataObservers() {
        tagsContact.registerDataObserver(new ObservableList.DataObserver<Pair<String, Integer>>() {
            @Override
            public void onAdd(Pair<String, Integer> t) {
                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
            }

            @Override
            public void onRemoved(Pair<String, Integer> t) {

            }

            @Override
            public void onEmpty() {
                if (Utils.isEmpty(filtersContact)) {
                    tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                }
            }
        });
        filtersContact.registerDataObserver(new ObservableList.DataObserver<Filter>() {
            @Override
            public void onAdd(Filter t) {
                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
            }

            @Override
            public void onRemoved(Filter t) {

            }

            @Override
            public void onEmpty() {
                if (Utils.isEmpty(tagsContact)) {
                    tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                }
            }
        });
        tagsPerson.registerDataObserver(new ObservableList.DataObserver<Pair<String, Integer>>() {
            @Override
            public void onAdd(Pair<String, Integer> t) {
                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
            }

            @Override
            public void onRemoved(Pair<String, Integer> t) {

            }

            @Override
            public void onEmpty() {
                if (Utils.isEmpty(filtersPerson)) {
                    tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                }
            }
        });
        filtersPerson.registerDataObserver(new ObservableList.DataObserver<Filter>() {
            @Override
            public void onAdd(Filter t) {
                tagsDrawerButton.setImageResource(R.drawable.filter_icon_applied);
            }

            @Override
            public void onRemoved(Filter t) {

            }

            @Override
            public void onEmpty() {
                if (Utils.isEmpty(tagsPerson)) {
                    tagsDrawerButton.setImageResource(R.drawable.filter_icon);
                }
            }
        });
    }

    /**
     * The right drawer is the screen width minus 120 dp; at a density where 120 dp is 360 px, a
     * 1080 px screen gives a 720 px drawer.
     */
    private void setRightDrawerWidth() {
        findViewById(R.id.right_drawer).getLayoutParams().width = PririvikApplication.screenWidth - Utils.convertDpToPixel(120);
    }

    /**
     * The filter list is built once, and its adapter receives the pager together with both filter
     * selection lists.
     */
    private void setFilters() {
        final RecyclerView filtersContainer = (RecyclerView) findViewById(R.id.filters_container);
        filtersContainer.setAdapter(new FilterAdapter(viewPager, filtersContact, filtersPerson));
        filtersContainer.setLayoutManager(new LinearLayoutManager(this));
        filtersContainer.addItemDecoration(new SimpleDividerItemDecoration(this, true));
        filtersContainer.setNestedScrollingEnabled(false);
    }

    /**
     * Looks up the filter RecyclerView on each call, so setFilters must already have set its
     * adapter; it also refreshes the tags drawer adapter.
     */
    private void tagDrawerNotifyDataSetChanged() {
        ((RecyclerView) findViewById(R.id.filters_container)).getAdapter().notifyDataSetChanged();
        tagsDrawer.notifyDataSetChanged();
    }

    /**
     * Collects the names of the missing permissions in the fixed order Contacts, Phone, SMS and
     * shows a tappable banner. A tap requests all three at once, and the result indices follow
     * that same order. The banner is hidden only when all three are granted; otherwise this method
     * runs again, rebuilding the text and the click listener.
     */
    private void checkPermissions() {
        final List<String> declinedPermissions = new ArrayList<>();
        if (!checkPermission(Manifest.permission.READ_CONTACTS)) {
            declinedPermissions.add("Contacts");
        }
        if (!checkPermission(Manifest.permission.READ_CALL_LOG)) {
            declinedPermissions.add("Phone");
        }
        if (!checkPermission(Manifest.permission.READ_SMS)) {
            declinedPermissions.add("SMS");
        }
        if (declinedPermissions.size() > 0) {
            final TextView errorText = (TextView) findViewById(R.id.errorText);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(getPermissionsDeclinedMessage(declinedPermissions));
            errorText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PermissionsRequest.request(MainTabsActivity.this, null, true, new PermissionsCallback() {
                        @Override
                        public void onResult(Boolean... result) {
                            if (result[0] && result[1] && result[2]) {
                                errorText.setVisibility(View.GONE);
                            } else {
                                checkPermissions();
                            }
                        }
                    }, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);
                }
            });
        }
    }

    /**
     * Joins the names as a readable list, with the permission_2 string before the last one. For
     * ["Contacts", "Phone", "SMS"] the result is permission_1 + " Contacts, Phone " + permission_2
     * + " SMS " + permission_7 + permission_9. For ["SMS"] it is permission_1 + " SMS " +
     * permission_6 + permission_9. permission_9 is appended with no space before it.
     */
    private String getPermissionsDeclinedMessage(List<String> declinedPermissions) {
        String message = getString(R.string.permission_1) + " ";
        for (int i = 0; i < declinedPermissions.size(); i++) {
            if (i == 0) {
                message += declinedPermissions.get(i);
            } else if (i == declinedPermissions.size() - 1) {
                message += " " + getString(R.string.permission_2) + " " + declinedPermissions.get(i);
            } else {
                message += ", " + declinedPermissions.get(i);
            }
        }
        if (declinedPermissions.size() == 1) {
            message += " " + getString(R.string.permission_6);
        } else {
            message += " " + getString(R.string.permission_7);
        }
        message += getString(R.string.permission_9);
        return message;
    }

    /**
     * The shared dialog helper decides whether the rating dialog is due.
     */
    private void showRateDialogIfRequired() {
        CommonDialogs.showRatingDialogIfRequired(this);
    }

    /**
     * Offers the invite dialog once the history holds more than 5 entries and more than 8 whole
     * days have passed since install. For example, 6 entries with an install 9 days ago shows it.
     * The flag is set to whatever showInviteDialog returns, so a false result lets the check run
     * again on a later launch.
     */
    private void showInviteDialogIfRequired() {
        if (!AppSettings.inviteDialogShown()) {
            final long totalMsg = ContactPririvikHistory.getTotalCount();
            if (totalMsg > 5) {
                final DateTime appInstallDate = AppSettings.getAppInstallDate();
                if (appInstallDate != null) {
                    final int days = Days.daysBetween(appInstallDate, DateTime.now()).getDays();
                    if (days > 8) {
                        AppSettings.setInviteDialogShown(CommonDialogs.showInviteDialog(this));
                    }
                }

            }
        }
    }

    /**
     * Returns a new list holding only the tag names in selection order; the counts are dropped.
     */
    public List<String> getTagsContact() {
        final List<String> tagsContactStr = new ArrayList<>();
        for (Pair<String, Integer> pair : tagsContact) {
            tagsContactStr.add(pair.first);
        }
        return tagsContactStr;
    }

    /**
     * Returns the backing ObservableList itself, not a copy.
     */
    public List<Filter> getFiltersContact() {
        return filtersContact;
    }

    /**
     * Clears the page-1 tags and filters, then redraws both drawer lists so no row still appears
     * selected.
     */
    public void clearFilterContact() {
        tagsContact.clear();
        filtersContact.clear();
        tagDrawerNotifyDataSetChanged();
    }

    public List<String> getTagsPerson() {
        final List<String> tagsPersonStr = new ArrayList<>();
        for (Pair<String, Integer> pair : tagsPerson) {
            tagsPersonStr.add(pair.first);
        }
        return tagsPersonStr;
    }


    public List<Filter> getFiltersPerson() {
        return filtersPerson;
    }

    /**
     * Page-2 counterpart of clearFilterContact.
     */
    public void clearFilterPerson() {
        tagsPerson.clear();
        filtersPerson.clear();
        tagDrawerNotifyDataSetChanged();
    }

    /**
     * Wraps the right-hand drawer of drawer_layout, including its tags list and the button that
     * opens the tag picker. Opening the drawer triggers a tag reload through onDrawerOpened, and
     * onPageSelected locks it closed on pages that have no filters.
     */
    public class TagsDrawer implements DrawerLayout.DrawerListener {

        private TagsAdapter tagsAdapter;
        private DrawerLayout drawerLayout;

        TagsDrawer() {
            drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawerLayout.addDrawerListener(this);
            final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.tags_drawer);
            tagsAdapter = new TagsAdapter(viewPager, tagsContact, tagsPerson);
            recyclerView.setAdapter(tagsAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(MainTabsActivity.this));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(MainTabsActivity.this, true));
            recyclerView.setNestedScrollingEnabled(false);
            // Opens the picker in tag mode as a plain startActivity, so no result comes back here.
            findViewById(R.id.tag_contacts).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent(MainTabsActivity.this, PickerListActivity.class);
                    intent.putExtra(PickerListActivity.PICKER_ACTION, PickerListActivity.PICKER_ACTION_TAG);
                    intent.putExtra(PickerListActivity.PICKER_HEADING, getString(R.string.picker_heading_tag));
                    startActivity(intent);
                }
            });
        }

        public void open() {
            drawerLayout.openDrawer(Gravity.RIGHT);
        }

        public void close() {
            drawerLayout.closeDrawer(Gravity.RIGHT);
        }

        public boolean isOpen() {
            return drawerLayout.isDrawerOpen(Gravity.RIGHT);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {

        }

        @Override
        public void onDrawerOpened(View drawerView) {
            // Refreshes the tag counts every time the drawer finishes opening, in addition to the
            // reload done on page selection.
            reload();
        }

        @Override
        public void onDrawerClosed(View drawerView) {

        }

        @Override
        public void onDrawerStateChanged(int newState) {

        }

        public void reload() {
            tagsAdapter.reloadData();
        }

        public void notifyDataSetChanged() {
            tagsAdapter.notifyDataSetChanged();
        }

        /**
         * LOCK_MODE_LOCKED_CLOSED closes the right drawer and stops swipes from opening it; open()
         * is normally unreachable then because the button is gone.
         */
        void lock() {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        }

        void unlock() {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        }

        /**
         * Tag rows come from the database asynchronously; the base adapter gets the pager and both
         * tag selection lists.
         */
        private class TagsAdapter extends BaseFilterAdapter<Pair<String, Integer>> {

            TagsAdapter(ViewPager viewPager, List<Pair<String, Integer>> filtersContact, List<Pair<String, Integer>> filtersPerson) {
                super(viewPager, filtersContact, filtersPerson);
            }

            /**
             * The pager is read in onPreExecute on the main thread; innerCircle is true only when
             * page 1 is showing. The query runs in the background, and the data is replaced and
             * redrawn back on the main thread.
             */
            @Override
            protected void reloadData() {
                // The thread-pool executor lets this query run in parallel instead of queuing
                // behind other AsyncTasks on the serial executor.
                new AsyncTask<Void, Void, List<Pair<String, Integer>>>() {

                    boolean innerCircle;

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        innerCircle = MainTabsActivity.this.viewPager.getCurrentItem() == 1;
                    }

                    @Override
                    protected List<Pair<String, Integer>> doInBackground(Void... params) {
                        return Tag.fetchAllUniqueWithCount(innerCircle);
                    }

                    @Override
                    protected void onPostExecute(List<Pair<String, Integer>> tags) {
                        super.onPostExecute(tags);
                        data = tags;
                        notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

    }

    /**
     * The filter rows are every Filter enum value in declaration order, loaded synchronously;
     * Arrays.asList gives a fixed-size list.
     */
    private class FilterAdapter extends BaseFilterAdapter<Filter> {

        FilterAdapter(ViewPager viewPager, List<Filter> filtersContact, List<Filter> filtersPerson) {
            super(viewPager, filtersContact, filtersPerson);
        }

        @Override
        protected void reloadData() {
            data = Arrays.asList(Filter.values());
        }

    }

    /**
     * Once the left menu exists, every touch goes through it; before that, and whenever
     * checkState() failed, the default dispatch applies.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return mainLeftMenu == null ? super.dispatchTouchEvent(ev) : mainLeftMenu.dispatchTouchEvent(ev);
    }

    /**
     * Asks for READ_CONTACTS with the permission_contact rationale and opens the profile only when
     * it is granted; result[0] is the single permission requested.
     */
    @Override
    public void onContactSelected(final Long contactId) {
        PermissionsRequest.request(this, R.string.permission_contact, true, new PermissionsCallback() {
            @Override
            public void onResult(Boolean... result) {
                if (result[0]) {
                    final Intent intent = new Intent(MainTabsActivity.this, UserProfileActivity.class);
                    intent.putExtra("contactId", contactId);
                    startActivity(intent);
                }
            }
        }, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Phone number and name are attached only when both are non-empty. The picker is started for
     * PICKER_RESULT with a slide-in animation, and SINGLE_TOP means a picker already on top gets
     * the intent instead of a second copy.
     */
    public void addFriendAction(String phoneNo, String name) {
        final Intent intent = new Intent(this, PickerListActivity.class);
        intent.putExtra("PICKER_ACTION", 1);
        intent.putExtra("PICKER_HEADING", getString(R.string.picker_heading_add_friends));
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (Utils.isNotEmpty(phoneNo) && Utils.isNotEmpty(name)) {
            final Bundle bundle = new Bundle();
            bundle.putString("CONTACT_JOINS_PHONE_NO", phoneNo);
            bundle.putString("CONTACT_JOINS_NAME", name);
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, PICKER_RESULT);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICKER_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // Tells subscribers that the picker changed the contacts, so they can refresh.
                    EventBus.getDefault().post(new ContactsProcessedEvent());
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the tags drawer first, then the left menu. Only then is the current fragment
        // asked, and a false return from it consumes the press; otherwise the base class handles
        // it.
        if (tagsDrawer.isOpen()) {
            tagsDrawer.close();
        } else if (mainLeftMenu != null && mainLeftMenu.isOpened()) {
            mainLeftMenu.closeMenu();
        } else {
            boolean proceed = true;
            final PagerFragmentAdapter adapter = (PagerFragmentAdapter) viewPager.getAdapter();
            final BaseFragment baseFragment = adapter.getFragment(viewPager.getCurrentItem());
            if (baseFragment != null) {
                proceed = baseFragment.onBackPressed();
            }
            if (proceed) {
                super.onBackPressed();
            }
        }
    }

    /**
     * A new intent delivered to a running instance goes through the same notification routing as
     * the launch intent, without running onCreate again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleDeepLink(intent);
    }

    /**
     * Opens the left menu when it is closed, logs MFacebook out when it has no connected session,
     * and cancels notification 102.
     */
    private void actionFBLogin() {
        if (mainLeftMenu != null && !mainLeftMenu.isOpened()) {
            mainLeftMenu.openMenu(0);
        }
        if (!MFacebook.isConnected()) {
            MFacebook.logout();
        }
        ((NotificationManager) PririvikApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(102);
    }

    /**
     * EventBus calls this on the main thread because of its name. Integer.valueOf needs the
     * extracted PIN to be a decimal int; a successful login posts LoginSuccessEvent.
     */
    public void onEventMainThread(MessageReceivedEvent messageReceivedEvent) {
        final String pin = Utils.getPINFromMessage(messageReceivedEvent.message);
        if (Utils.isNotEmpty(pin)) {
            api().loginUser(this, Integer.valueOf(pin), new SimpleCallback<UserProfile>() {

                @Override
                public void successOnMain(UserProfile userProfile, Response response) {
                    super.successOnMain(userProfile, response);
                    EventBus.getDefault().post(new LoginSuccessEvent());
                }
            });
        }
    }

    /**
     * The MENU key toggles the left menu on key-up. Its key-down, and any MENU event while the
     * menu is null, are still reported as handled and are not passed on. All other keys go to the
     * default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if (mainLeftMenu != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!mainLeftMenu.isOpened()) {
                        mainLeftMenu.openMenu(0);
                    } else {
                        mainLeftMenu.closeMenu();
                    }
                }
                break;
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }

        return handled;
    }

    /**
     * Balances the EventBus registration and the content observer set up in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (contactObserver != null) {
            getContentResolver().unregisterContentObserver(contactObserver);
        }
    }

    /**
     * Fragments can hide or show the filter button; the next page selection sets its visibility
     * again.
     */
    public void hideFilterButton() {
        tagsDrawerButton.setVisibility(View.GONE);
    }

    public void showFilterButton() {
        tagsDrawerButton.setVisibility(View.VISIBLE);
    }

    // Routes a tapped notification to the screen matching its id
    private void handleDeepLink(Intent intent) {
        // Only intents that carry notificationId are routed, and each one logs a tap event. A url
        // extra takes precedence over the id: with id 109 it opens through ACTION_VIEW, and with
        // any other id it goes to Utils.loadUrl.
        if (intent.hasExtra("notificationId")) {
            GAUtils.logEvent(MainTabsActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Notification Tapped");
            // The type comes from a string extra, with 0 passed as the fallback; together with id
            // -998 it selects the subscription screen at the end.
            int notificationType = Utils.parseInt(intent.getStringExtra("type"), 0);
            int notificationId = intent.getIntExtra("notificationId", 0);
            if (109 == notificationId && intent.hasExtra("url")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("url"))));
            } else if (intent.hasExtra("url")) {
                Utils.loadUrl(this, intent.getStringExtra("url"));
            } else if (102 == notificationId) {
                actionFBLogin();
            } else if (104 == notificationId) {
                final UserProfile superUser = UserProfile.getSuperProfile();
                // Anonymous users are sent to login with the register status text; others get
                // their own profile with the status view expanded.
                if (superUser.isAnonymous()) {
                    startLogin(R.string.register_dialog_status_text);
                } else {
                    final Intent newIntent = new Intent(this, UserProfileActivity.class);
                    newIntent.putExtra("contactId", 0);
                    newIntent.putExtra("tabNo", 0);
                    newIntent.putExtra("EXPAND_STATUS_VIEW", true);
                    startActivity(newIntent);
                }
            } else if (103 == notificationId) {
                final Intent newIntent = new Intent(this, UserProfileActivity.class);
                newIntent.putExtra("contactId", 0);
                newIntent.putExtra("tabNo", 1);
                startActivity(newIntent);
            } else if (108 == notificationId) {
                // Opens a fixed feedback page through the same URL loader used for url extras.
                Utils.loadUrl(this, "http://feedback.example/api/static/feedback.html");
            } else if (105 == notificationId) {
                addFriendAction(null, null);

                GAUtils.logEvent(MainTabsActivity.this.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Add Favorite Notification Tapped");
            } else if (-999 == notificationId) {
                if (titleIndicator != null) {
                    titleIndicator.setCurrentItem(0);
                }
            } else if (-998 != notificationId && notificationType != 2) {
                if (-997 == notificationId) {
                    startActivity(new Intent(this, InviteActivity.class));
                } else if (intent.hasExtra("CONTACT_JOINS_PHONE_NO") && intent.hasExtra("CONTACT_JOINS_NAME")) {
                    String phoneNo = intent.getStringExtra("CONTACT_JOINS_PHONE_NO");
                    String name = intent.getStringExtra("CONTACT_JOINS_NAME");
                    addFriendAction(phoneNo, name);
                } else if (106 == notificationId) {
                    // The emailClientId extra may hold any type, so it goes through toString
                    // before being parsed; the screen opens only when a matching account exists.
                    final Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        final Object emailIdObj = bundle.get("emailClientId");
                        if (emailIdObj != null) {
                            final Long emailAccountId = Utils.parseLong(emailIdObj.toString());
                            final EmailAccount emailAccount = EmailAccount.fetchById(emailAccountId);
                            if (emailAccount != null) {
                                final Intent newIntent = new Intent(this, EmailDetailsActivity.class);
                                newIntent.putExtra("EMAIL_ACCOUNT_ID", emailAccount.getId());
                                startActivity(newIntent);
                            }
                        }
                    }
                } else if (107 != notificationId) {
                    final Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        final Object obj = bundle.get("contactLocalId");
                        if (obj != null) {
                            onContactSelected(Utils.parseLong(obj.toString()));
                        }
                    }
                }
            } else {
                startActivity(new Intent(this, SubscriptionActivity.class));
            }
        }
    }

}
