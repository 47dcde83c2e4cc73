/*
 * Shows a three-column grid of contacts to pick from, with the intent extras giving the heading,
 * the picker action (add friends by default) and the contact ids to exclude. Typing in the search
 * view is debounced by 500 ms before the adapter reloads ids on a background task; a counter makes
 * only the latest query's result reach the list. Tapping a card toggles its id in
 * selectedContacts, with a subscription quota check when adding friends. Done acts on that list
 * according to the action: it returns address book ids, opens the tag screen, or adds the contacts
 * to the inner circle after the contacts permission is granted. finish() sends the user on to
 * login when the picker was opened with "fromStart".
 */
package com.pririvik.app.ui.picker;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.enums.ContactsAdditionStatus;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.RefreshFeedEvent;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.LoginActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.TagActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PickerListActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Intent extra keys: the heading text, the action code, and a long[] of contact ids to leave
     * out of the list.
     */
    public static final String PICKER_HEADING = "PICKER_HEADING";
    public static final String PICKER_ACTION = "PICKER_ACTION";
    public static final String PICKER_EXCLUDE_KEYS = "PICKER_EXCLUDE_KEYS";

    /**
     * Action codes read from PICKER_ACTION; they decide both the contacts that are loaded and what
     * Done does.
     */
    public static final int PICKER_ACTION_ADD_FRIENDS = 1;
    public static final int PICKER_ACTION_MEETUP = 2;
    public static final int PICKER_ACTION_PLEDGE = 3;
    public static final int PICKER_ACTION_MESSAGE = 4;
    public static final int PICKER_ACTION_TAG = 5;

    private TextView selectionCountText;

    private int pickerAction;
    private SearchView searchView;
    private String mSearchTerm; // Stores the current search query term
    private ContactsAdapter mAdapter; // The main query adapter
    /**
     * Ids of the tapped contacts in tap order; they are the same ids the adapter shows and that
     * Contact.load accepts.
     */
    private List<Long> selectedContacts = new ArrayList<>();
    private View headerView;
    private ProgressBar progressBar;
    private View emptyView;
    /**
     * Each debounced search increments this. A reload remembers the value it started with and
     * drops its result if the value has changed since.
     */
    private int searchCounter;//for showing only the latest query result

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picker_list_activity);

        // A missing action extra is treated as adding friends.
        pickerAction = getIntent().getIntExtra(PICKER_ACTION, PICKER_ACTION_ADD_FRIENDS);
        ((TextView) findViewById(R.id.headingText)).setText(getIntent().getStringExtra(PICKER_HEADING));

        View btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(this);

        headerView = findViewById(R.id.header);
        selectionCountText = (TextView) findViewById(R.id.selectionCountText);
        emptyView = findViewById(android.R.id.empty);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        searchView = (SearchView) findViewById(R.id.searchView);
        setSearchView(searchView);
        // A name passed in this extra starts the picker already filtered. The text listener is
        // attached further down, so this setQuery reaches no listener, and the initial reloadData
        // at the end of onCreate uses mSearchTerm directly.
        String searchQuery = getIntent().getStringExtra("CONTACT_JOINS_NAME");
        if (Utils.isNotEmpty(searchQuery)) {
            mSearchTerm = searchQuery;
            searchView.setQuery(mSearchTerm, true);
            searchView.setIconified(false);
        }
        RecyclerView lvContacts = (RecyclerView) findViewById(android.R.id.list);
        mAdapter = new ContactsAdapter(this);
        lvContacts.setAdapter(mAdapter);
        // Three columns: onBindViewHolder treats positions 0 to 2 as the first row when it adds
        // the header margin.
        lvContacts.setLayoutManager(new GridLayoutManager(this, 3));


        if (getIntent().getBooleanExtra("fromStart", false)) {
            findViewById(R.id.counter).setVisibility(View.VISIBLE);
        }

        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // Links the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));

        // Set listeners for SearchView
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting the query does nothing extra because filtering already
                        // happens as the text changes.
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Waits for typing to pause before updating the search filter
                        // and reloading the list with the new search string.
                        String newFilter = !TextUtils.isEmpty(newText) ? newText : null;

                        // Canceling the pending timer keeps only the last edit within 500 ms. For
                        // example, typing "a" then "b" quickly cancels the reload for "a" and runs
                        // just one for "ab".
                        if (timer != null) {
                            timer.cancel();
                        }

                        timer = new Timer();
                        final String filter = newFilter;
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                // A reload is skipped when the text settles on the term already
                                // shown, but a null filter always reloads. The work is posted to
                                // the UI thread because the timer runs on its own thread and the
                                // adapter and fields are read there.
                                if (filter == null || filter.equals(mSearchTerm) == false) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSearchTerm = filter;
                                            // Incrementing before the reload makes any earlier
                                            // background load that is still running discard its
                                            // result.
                                            searchCounter++;
                                            mAdapter.reloadData();
                                        }

                                    });

                                }
                            }
                        }, 500);
                        // Returning false leaves the search view to perform its default handling
                        // of the text change.
                        return false;
                    }
                }

        );

        searchView.setOnCloseListener(
                new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Closing the search only reloads when a term was active, so closing an
                        // empty search costs nothing.
                        if (!Utils.isEmpty(mSearchTerm)) {
                            mSearchTerm = null;
                            mAdapter.reloadData();
                        }
                        return false;
                    }
                }

        );

        // Shows the preset term again without submitting it.
        if (mSearchTerm != null) {
            searchView.setQuery(mSearchTerm, false);
        }

        // Initial load. It uses whatever mSearchTerm holds, which is either null or the preset
        // name.
        mAdapter.reloadData();
    }

    public void exit() {
        Intent resIntent = new Intent();
        // The count is read before clearForExit empties the list, so the caller receives the
        // number actually added.
        resIntent.putExtra("selectedContacts", selectedContacts.size());
        EventBus.getDefault().post(new RefreshFeedEvent());
        setResult(RESULT_OK, resIntent);
        clearForExit();
    }

    /**
     * Every exit path from Done goes through here. Clearing the selection before finish() leaves
     * nothing behind if the instance is reused.
     */
    public void clearForExit() {
        selectedContacts.clear();
        finish();
    }

    /**
     * With nothing selected this does nothing and the picker stays open. Otherwise the address
     * book ids are returned in the order the contacts were tapped.
     */
    private void sendContactsBack() {
        if (selectedContacts.size() > 0) {
            Intent resIntent;
            long[] addressBookIds = new long[selectedContacts.size()];
            for (int i = 0; i < selectedContacts.size(); i++) {
                // Each selected id is loaded to read its addressBookId.
                Contact contact = Contact.load(selectedContacts.get(i));
                addressBookIds[i] = contact.addressBookId;
            }

            resIntent = new Intent();
            resIntent.putExtra("addressBookIds", addressBookIds);
            setResult(RESULT_OK, resIntent);
            clearForExit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDone:

                // Pledge, meetup and message all return the selected address book ids in the
                // activity result.
                if (pickerAction == PICKER_ACTION_PLEDGE) {
                    sendContactsBack();
                } else if (pickerAction == PICKER_ACTION_MEETUP) {
                    sendContactsBack();
                } else if (pickerAction == PICKER_ACTION_MESSAGE) {
                    sendContactsBack();
                } else if (pickerAction == PICKER_ACTION_TAG) {
                    // The tag screen receives the ids as one string, for example ids 12 and 40
                    // become "12,40". No result is set for the caller in this case.
                    Intent tagIntent = new Intent(this, TagActivity.class);
                    tagIntent.putExtra(TagActivity.COMMA_SEPARATED_CONTACT_IDS, TextUtils.join(",", selectedContacts));
                    startActivity(tagIntent);
                    clearForExit();
                } else if (pickerAction == PICKER_ACTION_ADD_FRIENDS) {
                    // Pressing Done with no selection cancels the picker instead of asking for
                    // permission.
                    if (selectedContacts.size() <= 0) {
                        setResult(RESULT_CANCELED, null);
                        clearForExit();
                    } else {

                        // The added contacts depend on READ_CONTACTS. If results[0] is false,
                        // nothing else happens and the picker stays open with its selection.
                        PermissionsRequest.request(PickerListActivity.this, R.string.permission_contact, true, new PermissionsCallback() {
                            @Override
                            public void onResult(Boolean... results) {
                                if(results[0]) {
                                    // The dialog cannot be canceled, which stops further taps
                                    // while the background work runs and exit() has not yet been
                                    // reached.
                                    final ProgressDialog progressDialog = new ProgressDialog(PickerListActivity.this);
                                    progressDialog.setMessage(getString(R.string.picker_progress_message));
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();

                                    new AsyncTask<Void, Void, Void>() {
                                        @Override
                                        protected Void doInBackground(Void... params) {
                                            // Off the UI thread: adds the selected contacts to the
                                            // inner circle, then refreshes the active public
                                            // holidays and emergencies.
                                            MPhone.assessBucketSizeAndAddToInnerCircle(selectedContacts);
                                            PublicHoliday.updateAllActive();
                                            Emergency.updateAllActive();
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid) {
                                            super.onPostExecute(aVoid);
                                            HashMap<String, String> eventMap = new HashMap<String, String>();
                                            // The analytics event logs the count before exit()
                                            // clears selectedContacts.
                                            eventMap.put("No. of People Added", String.valueOf(selectedContacts.size()));
                                            GAUtils.logEvent(PickerListActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT,
                                                    "Contact Added", eventMap);
                                            progressDialog.dismiss();
                                            exit();
                                        }
                                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }, "android.permission.READ_CONTACTS");
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set to canceled before the search collapse is tried, so a later finish
        // reports canceled unless Done overrides it.
        setResult(RESULT_CANCELED);
        boolean fromStart = getIntent().getBooleanExtra("fromStart", false);
        // With "fromStart", the close calls Activity.finish directly and skips this class's finish
        // override, so no login screen is started and no custom transition is used.
        if (fromStart) {
            tryIconifySearchView(new Runnable() {
                @Override
                public void run() {
                    PickerListActivity.super.finish();
                }
            });
        } else {
            tryIconifySearchView(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });

        }


    }

    /**
     * While the search view is expanded, Back only clears and collapses it, and a second Back runs
     * codeToExecute to close the screen.
     */
    private void tryIconifySearchView(Runnable codeToExecute) {
        if (!searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);
        } else {
            codeToExecute.run();
        }
    }

    @Override
    public void finish() {
        // Opened from the start flow, closing moves the intro stage to login and opens
        // LoginActivity with a slide. Otherwise the picker slides down out of view.
        boolean fromStart = getIntent().getBooleanExtra("fromStart", false);
        super.finish();
        if (fromStart) {
            AppSettings.setIntroStage("login");
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("fromStart", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        } else {
            overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    public void onDestroy() {
        // Canceling the timer keeps a pending debounced search from reloading the adapter after
        // the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Replaced on every text change. onQueryTextChange and onDestroy cancel whichever instance is
     * current.
     */
    private Timer timer = new Timer();

    /**
     * Holds only contact ids and loads each Contact when its card is bound. The selection state
     * lives in the activity's selectedContacts.
     */
    private class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ViewHolder> {
        private LayoutInflater mInflater;
        private TextAppearanceSpan highlightTextSpan;
        private List<Long> contacts;
        /**
         * Loaded once during the first background reload and then used for the quota check when
         * adding friends.
         */
        private UserProfile superUser;


        ContactsAdapter(Context context) {
            // Gets the LayoutInflater for the item views
            mInflater = LayoutInflater.from(context);
            // Initializes a new TextAppearanceSpan
            highlightTextSpan = new TextAppearanceSpan(PickerListActivity.this, R.style.searchTextHighlight);
        }

        /**
         * Case-insensitive position of the search term in the name, or -1 when there is no term or
         * no match. For example, "Maria Lopez" with the term "lo" gives 6.
         */
        private int indexOfSearchQuery(String displayName) {
            if (!TextUtils.isEmpty(mSearchTerm)) {
                return displayName.toLowerCase(Locale.getDefault()).indexOf(mSearchTerm.toLowerCase(Locale.getDefault()));
            }
            return -1;
        }

        void reloadData() {
            reloadData(true);
        }

        /**
         * showLoading only controls the progress bar. The no-argument reloadData always passes
         * true.
         */
        void reloadData(final boolean showLoading) {
            new AsyncTask<Void, Void, List<Long>>() {
                //wait for a new query for showing the result of only the latest query
                private int searchQueryNo = searchCounter;

                @Override
                protected List<Long> doInBackground(Void... params) {
                    if (superUser == null) {
                        superUser = UserProfile.getSuperProfile();

                    }
                    // 1 = inner circle only, 0 = outside inner circle, null = any
                    Integer isInnerCircle = 1;
                    long[] mExcludeKeys = null;
                    if (pickerAction == PICKER_ACTION_ADD_FRIENDS) {
                        isInnerCircle = 0;
                    } else if (pickerAction == PICKER_ACTION_MEETUP) {
                        isInnerCircle = 1;
                        // Meetup and message exclude the ids the caller passed in; pledge instead
                        // takes the ids already chosen in SetReminderActivity.
                        mExcludeKeys = getIntent().getLongArrayExtra(PICKER_EXCLUDE_KEYS);

                    } else if (pickerAction == PICKER_ACTION_MESSAGE) {
                        isInnerCircle = null;
                        mExcludeKeys = getIntent().getLongArrayExtra(PICKER_EXCLUDE_KEYS);

                    } else if (pickerAction == PICKER_ACTION_PLEDGE) {
                        isInnerCircle = 1;
                        mExcludeKeys = SetReminderActivity.getAlreadySelectedContacts();

                    }
                    // Turns the long[] into the List<Long> that fetchForPicker takes. A missing
                    // array means an empty list.
                    List<Long> keys = new ArrayList<>();
                    if (mExcludeKeys != null) {
                        for (long key : mExcludeKeys) {
                            keys.add(key);
                        }
                    }
                    List<Long> pickerContacts = Contact.fetchForPicker(mSearchTerm, isInnerCircle, keys);
                    // Sound-alike matches are appended after the direct matches, skipping
                    // duplicates and contacts the picker's filters leave out, so direct hits
                    // stay first.
                    List<Long> soundExContacts = Contact.searchSoundExForContactIds(mSearchTerm, null);
                    if (!soundExContacts.isEmpty()) {
                        // The same query with no search term gives every contact this picker
                        // allows and serves as a filter. For example, direct hits [3, 7] and
                        // sound-alikes [7, 9, 11], with 9 allowed but 11 not, give [3, 7, 9].
                        List<Long> allowedContacts = Contact.fetchForPicker(null, isInnerCircle, keys);
                        for (Long id : soundExContacts) {
                            if (allowedContacts.contains(id) && !pickerContacts.contains(id)) {
                                pickerContacts.add(id);
                            }
                        }
                    }
                    return pickerContacts;
                }

                @Override
                protected void onPostExecute(List<Long> objects) {
                    super.onPostExecute(objects);
                    // Results from an older query are dropped completely, including the progress
                    // bar and empty-view updates.
                    if (searchQueryNo == searchCounter) {
                        contacts = objects;
                        progressBar.setVisibility(View.GONE);
                        if (objects.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                        }
                        // Refreshes the selection count together with the list; the count stays
                        // the same because selections are kept across searches.
                        setSelectionCountText();
                        notifyDataSetChanged();

                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    if (showLoading) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates the item layout
            View itemLayout = mInflater.inflate(R.layout.cardview_type_picker_list_item, parent, false);
            return new ViewHolder(itemLayout);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            View rootView;
            TextView text1;
            TextView phoneText;
            TextView groupText;
            CircleImageView icon;
            ImageView iconSelected;

            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                text1 = (TextView) itemView.findViewById(R.id.text1);
                phoneText = (TextView) itemView.findViewById(R.id.phoneText);
                groupText = (TextView) itemView.findViewById(R.id.groupText);
                icon = (CircleImageView) itemView.findViewById(android.R.id.icon);
                iconSelected = (ImageView) itemView.findViewById(R.id.iconSelected);

            }
        }


        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Runs on the UI thread for every bind, loading the Contact record from its id.
            final Long contactId = contacts.get(position);
            final Contact contact = Contact.load(contactId);
            String displayName = contact.name;

            // Gets the starting index of the substring in the list item, or -1 if there is no match
            int startIndex = indexOfSearchQuery(displayName);

            String phoneNumber = contact.getUnformattedNumber();
            holder.phoneText.setText(phoneNumber);
            final String groups = contact.groups;

            if (Utils.isNotEmpty(groups)) {
                holder.groupText.setVisibility(View.VISIBLE);
                // Group names are shown in upper case, and the row is hidden when the contact has
                // none.
                holder.groupText.setText(groups.toUpperCase());
            } else {
                holder.groupText.setVisibility(View.GONE);
            }

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A tap on an unselected card selects it, and a tap on a selected card
                    // deselects it.
                    if (!selectedContacts.contains(contactId)) {
                        if (pickerAction == PICKER_ACTION_ADD_FRIENDS) {
                            // Checks the quota against the count after this addition,
                            // selectedContacts.size() + 1. Free users over the limit get the
                            // subscription dialog, business or professional users get a toast
                            // showing their quota, and only NONE selects the contact.
                            switch (Utils.checkSubscriptionsBeforeAddingContact(superUser, selectedContacts.size() + 1)) {
                                case FREE_QUOTA_OVERFLOW:
                                    CommonDialogs.showSubscriptionRequiredDialog(PickerListActivity.this);
                                    break;
                                case BUSINESS_QUOTA_OVERFLOW:
                                case PROFESSIONAL_QUOTA_OVERFLOW:
                                    showToast(getString(R.string.contact_limit_reached, superUser.getQuota()));
                                    break;
                                case NONE:
                                    // view is the card root, so this finds its check icon without
                                    // going through the holder.
                                    view.findViewById(R.id.iconSelected).setVisibility(View.VISIBLE);
                                    selectedContacts.add(contactId);

                                    break;
                            }

                        } else {
                            // Pickers other than add friends have no limit on the number selected.
                            view.findViewById(R.id.iconSelected).setVisibility(View.VISIBLE);
                            selectedContacts.add(contactId);
                        }

                    } else {
                        view.findViewById(R.id.iconSelected).setVisibility(View.GONE);
                        // contactId is a Long object, so List.remove(Object) removes that id
                        // rather than an element at an index.
                        selectedContacts.remove(contactId);
                    }
                    // The count text is refreshed even when the quota check refused the tap.
                    setSelectionCountText();
                }
            });
            if (startIndex == -1) {
                // If there is no match, do not (and must not) highlight any text
                holder.text1.setText(displayName);
            } else {
                // Highlights the substring that matched the filter text
                SpannableString highlightedName = new SpannableString(displayName);
                // The highlight starts at the match found case-insensitively and is as long as the
                // search term.
                highlightedName.setSpan(highlightTextSpan, startIndex, startIndex + mSearchTerm.length(), 0);
                holder.text1.setText(highlightedName);
            }
            // Holders are recycled, so the check icon is set on every bind to show this contact's
            // own selection state.
            if (selectedContacts.contains(contactId)) {
                holder.iconSelected.setVisibility(View.VISIBLE);
            } else {
                holder.iconSelected.setVisibility(View.GONE);
            }

            // When the contact has no photo, the placeholder is chosen from the contact id.
            holder.icon.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contactId));
            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.rootView.getLayoutParams();
            // Only the first grid row gets a top margin of the header height plus 5 dp, which
            // places the list below the header. Other rows reset it to 0 because recycled holders
            // keep their old layout params.
            if (position < 3) {
                layoutParams.topMargin = headerView.getHeight() + Utils.convertDpToPixel(5f);
            } else {
                layoutParams.topMargin = 0;

            }


        }

        @Override
        public int getItemCount() {
            // contacts stays null until the first background load finishes, and the grid shows no
            // items until then.
            return contacts == null ? 0 : contacts.size();
        }


        private void setSelectionCountText() {
            // Shows a "none selected" string at zero, otherwise a string formatted with the count.
            String text = selectedContacts.size() == 0 ? getString(R.string.picker_none_selected) : getString(R.string.picker_contacts_selected, selectedContacts.size());
            selectionCountText.setText(text);
        }

    }
}
