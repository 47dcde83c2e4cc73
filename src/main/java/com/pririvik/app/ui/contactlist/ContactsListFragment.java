/*
 * Shows the user's own profile row, a divider and their contacts as a draggable list split into
 * frequency bands, with search, tag and filter narrowing, and buttons to add contacts. The
 * fragment owns the search term, the search debounce timer and the floating menu, and the inner
 * ContactsAdapter reads that term and the host's tags and filters when it reloads. Loads run in
 * the background and end in a flat list of row ids that every adapter method indexes into.
 * Dragging a contact to a new place changes its bucket size and its pending touch once the user
 * confirms, and a long press without a move offers deletion. EventBus events and pull-to-refresh
 * bring reloads or redraws.
 */
package com.pririvik.app.ui.contactlist;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.makeramen.dragsortadapter.DragSortAdapter;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.core.modules.ContactProcessor;
import com.pririvik.app.enums.Filter;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.listeners.OnContactSelectionListener;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.enums.UserState;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.RefreshFeedEvent;
import com.pririvik.app.services.core.events.StatusUpdatedEvent;
import com.pririvik.app.ui.BaseFragment;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.DeleteContactDialog;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.ContactHealthView;
import com.pririvik.app.ui.views.HelpIcon;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

/**
 * A fragment representing a list of Contacts.
 * <p/>
 * Required empty public constructor
 */
public class ContactsListFragment extends BaseFragment {

    private RecyclerView listView;

    /**
     * Trimmed search text, or null while search is closed. The adapter's background load and the
     * row highlighting both read it, and because it lives on the fragment it survives view
     * recreation, so onCreateView can put it back into the search view.
     */
    private String mSearchTerm;

    private SearchView searchView;

    private ContactsAdapter mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Debounce timer for search typing. Each keystroke replaces it, and onDestroyView cancels it.
     */
    private Timer timer;

    private FloatingActionsMenu floatingMenu;
    private HelpIcon helpIcon;

    /**
     * The host activity, cast in onAttach. A tapped row's id is passed to it.
     */
    private OnContactSelectionListener mOnContactSelectedListener;

    public ContactsListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy, so events reach this fragment for its whole
        // lifetime, including while its view is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 9 is the request code passed with the contact-editor insert intent below. The returned
        // data URI is handed to ContactProcessor, and a result with no data is ignored.
        if (requestCode == 9) {
            if (data != null) {
                ContactProcessor.instance().processNewContact(data.getData());
            }
        }
    }

    @Override
    protected APIService api() {
        return PririvikApplication.api();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list_fragment, container, false);
        floatingMenu = (FloatingActionsMenu) view.findViewById(R.id.actionAdd);
        helpIcon = (HelpIcon) view.findViewById(R.id.help_icon);
        // The list-level help icon hides itself once its callback fires. MeViewHolder's help
        // callback makes it visible again later.
        helpIcon.setCallback(new Callback<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                helpIcon.setVisibility(View.GONE);
            }
        });
        // Both floating buttons first collapse the menu and then ask for READ_CONTACTS. The action
        // runs only when the first result is true, and nothing happens at all if the host is not a
        // BaseFragmentActivity.
        view.findViewById(R.id.btn_choose_existing_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.collapse();
                if (getActivity() instanceof BaseFragmentActivity) {

                    PermissionsRequest.request((BaseFragmentActivity) getActivity(),
                            R.string.permission_contact, true,
                            new PermissionsCallback() {
                                @Override
                                public void onResult(Boolean... result) {
                                    boolean permissionGranted = result[0];

                                    if (permissionGranted) {
                                        // Picking an existing contact is delegated to the main
                                        // tabs activity, which has no arguments here.
                                        if (getActivity() instanceof MainTabsActivity) {
                                            ((MainTabsActivity) getActivity()).addFriendAction(null, null);
                                        }
                                    }
                                }
                            },
                            Manifest.permission.READ_CONTACTS);


                }
            }
        });
        view.findViewById(R.id.btn_add_new_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                floatingMenu.collapse();
                if (getActivity() instanceof BaseFragmentActivity) {

                    PermissionsRequest.request((BaseFragmentActivity) getActivity(),
                            R.string.permission_contact, true,
                            new PermissionsCallback() {
                                @Override
                                public void onResult(Boolean... result) {
                                    boolean permissionGranted = result[0];

                                    if (permissionGranted) {
                                        UserProfile superUser = UserProfile.getSuperProfile();
                                        // Checks whether the account may add one more contact.
                                        // NONE opens the platform contact editor, a free-plan
                                        // overflow asks for a subscription, and professional or
                                        // business overflows show a toast with the account's
                                        // quota. Any other result does nothing.
                                        switch (Utils.checkSubscriptionsBeforeAddingContact(superUser, 1)) {
                                            case NONE:
                                                floatingMenu.collapse();
                                                Intent intent = new Intent(Intent.ACTION_INSERT);
                                                intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
                                                // finishActivityOnSaveCompleted asks the
                                                // contacts editor to return here right after saving,
                                                // so onActivityResult receives the new contact.
                                                intent.putExtra("finishActivityOnSaveCompleted", true);
                                                // Request code 9 is the one onActivityResult matches
                                                // to process the new contact.
                                                startActivityForResult(intent, 9);
                                                break;
                                            case FREE_QUOTA_OVERFLOW:
                                                CommonDialogs.showSubscriptionRequiredDialog(getActivity());
                                                break;
                                            case PROFESSIONAL_QUOTA_OVERFLOW:
                                            case BUSINESS_QUOTA_OVERFLOW:
                                                showToast(getString(R.string.contact_limit_reached, superUser.getQuota()));
                                        }
                                    }
                                }
                            },
                            Manifest.permission.READ_CONTACTS);


                }
            }
        });
        listView = (RecyclerView) view.findViewById(R.id.dragSortlist);
        searchView = (SearchView) view.findViewById(R.id.searchView);
        ((BaseFragmentActivity) getActivity()).setSearchView(searchView);

        final View emptyView = view.findViewById(android.R.id.empty);
        final View progressBar = view.findViewById(R.id.progressBar);

        // The adapter starts its first load in its constructor, but the result is posted back to
        // the main thread later, after the observer below has been registered.
        mAdapter = new ContactsAdapter(listView);
        // Every full refresh hides the progress bar and shows the empty view only when the adapter
        // reports no rows. getItemCount is 0 only before the first load has finished.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                if (emptyView != null) {
                    if (mAdapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(mAdapter);

        final SearchManager searchManager = ((SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                //everything is done on change
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                String filter = newText;

                // Non-empty text has every match of the pattern replaceSymbolsWithSpace replaced
                // by a space before it becomes the filter. Null or empty text is passed through
                // unchanged.
                if (Utils.isNotEmpty(newText)) {
                    filter = replaceSymbolsWithSpace.matcher(newText).replaceAll(" ");
                }

                final String newFilter = filter;

                // Each keystroke cancels the pending timer and schedules a new one, so a reload
                // happens only after 500 ms without typing. For example, typing "a", "an", "ann"
                // quickly triggers a single reload, for "ann".
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread and compares the untrimmed text with the
                        // stored, trimmed term. So "ann" again is skipped, while "ann " still goes
                        // on to a reload.
                        if (newFilter != null && newFilter.equals(mSearchTerm)) {
                            //new filter looks like last one, skip reloading query
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                // The term is stored and the reload started on the UI thread.
                                // Trimming here makes "ann " filter the same as "ann".
                                mSearchTerm = newFilter == null ? newFilter : newFilter.trim();
                                mAdapter.reloadData();
                            }
                        });
                    }
                }, 500);
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search clears the term, reloads the full list and brings back the host's
                // filter button, which was hidden when search opened. Returning false lets the
                // SearchView run its default close handling.
                mSearchTerm = null;
                mAdapter.reloadData();

                if (getActivity() instanceof MainTabsActivity) {
                    ((MainTabsActivity) getActivity()).showFilterButton();
                }

                return false;
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MainTabsActivity) {
                    ((MainTabsActivity) getActivity()).hideFilterButton();
                }
            }
        });


        //restore the current search term in the search view
        if (mSearchTerm != null) {
            searchView.setQuery(mSearchTerm, false);
        }

        // Pull-to-refresh reloads the list, and the adapter's onPostExecute turns the spinner off
        // again.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // reload content
                        mAdapter.reloadData();
                    }
                }
        );

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement OnContactSelectionListener. Otherwise attaching fails with a
            // ClassCastException that includes the context's string form.
            mOnContactSelectedListener = (OnContactSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnContactsInteractionListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending search debounce and any delete dialog scheduled by a long press, so
        // neither runs against destroyed views. The next onCreateView builds a new adapter with
        // its own timer.
        if (timer != null) {
            timer.cancel();
        }
        mAdapter.timer.cancel();
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed in order. First an expanded floating menu is collapsed, then an open
        // search is cleared and iconified, then any active tag or filter selection is cleared and
        // reloaded. Only when none of these apply does the call fall through to the base class.
        boolean handled = false;
        if (floatingMenu.isExpanded()) {
            floatingMenu.collapse();
        } else {
            if (!searchView.isIconified()) {
                searchView.setQuery("", false);
                searchView.setIconified(true);
            } else if (Utils.isNotEmpty(getTagContactIfAny()) || Utils.isNotEmpty(getFilterContactIfAny())) {
                emptyFilterContact();
                reload();
            } else {
                handled = super.onBackPressed();
            }
        }
        return handled;
    }

    @Override
    public void reload() {
        super.reload();
        // Every base-class reload also reloads the adapter's rows.
        mAdapter.reloadData();
    }

    //*********Event callbacks**********

    public void onEventMainThread(ContactsProcessedEvent contactsProcessedEvent) {
        // Reload list once contacts have been processed
        mAdapter.reloadData();
    }

    /**
     * A status change only redraws the visible rows. The id list stays as it is, so no background
     * load is started.
     */
    public void onEventMainThread(StatusUpdatedEvent statusUpdatedEvent) {
        // Redraw rows with the updated status
        mAdapter.notifyDataSetChanged();
    }

    //*********End of Event callbacks**********

    @NonNull
    private String getTagContactIfAny() {
        // Joins the host's selected tags with commas. Any other host yields an empty string.
        return getActivity() instanceof MainTabsActivity ? Utils.concat(((MainTabsActivity) getActivity()).getTagsContact(), ",", true) : "";
    }

    private List<Filter> getFilterContactIfAny() {
        // Hosts other than MainTabsActivity get a new empty list, meaning no filters.
        return getActivity() instanceof MainTabsActivity ? ((MainTabsActivity) getActivity()).getFiltersContact() : new ArrayList<Filter>();
    }

    private void emptyFilterContact() {
        // Only MainTabsActivity holds tags and filters, so clearing is a no-op for other hosts.
        if (getActivity() instanceof MainTabsActivity) ((MainTabsActivity) getActivity()).clearFilterContact();
    }

    //*********Inner classes**********

    private class ContactsAdapter extends DragSortAdapter<DragSortAdapter.ViewHolder> {

        /**
         * Help steps run 0 to 3 and are persisted through AppSettings. Each help icon shows only
         * while helpStep equals its step and the icon reports it has not been shown yet.
         */
        private final int FREQUENCY_BAND_HELP_STEP = 0;
        private final int HEALTH_CONTACT = 1;
        private final int REMOVE_FAVORITE_HELP_STEP = 2;
        private final int PERSONAL_HELP_STEP = 3;
        /**
         * Delay before the list is redrawn after a help icon is dismissed, so the next step's icon
         * appears five seconds later.
         */
        private final int DELAY_IN_MILLIS = 5000;

        /**
         * Row ids in display order: 0 is the user's own row, -1 the divider, -2 to -5 the band
         * headers, and positive ids are contacts. The list is null until the first load finishes.
         */
        private List<Long> contacts;
        private DeleteContactDialog dialog;
        /**
         * Starts from the persisted help step, so a tour the user already finished is not shown
         * again.
         */
        private int helpStep = AppSettings.getContactListHelpStep();
        private boolean showBucket = false;
        /**
         * Id of the long-pressed or dragged contact, drawn with a pink background. It is cleared
         * when a drag ends, a reorder is confirmed or cancelled, or the delete dialog closes.
         */
        private Long selectedContactId = null;
        /**
         * Position where the current drag started, or -1 when none. Together with lastDraggingId
         * it makes only the first accepted move of a drag record a start position.
         */
        private int lastStartPosition = -1;
        private long lastDraggingId = -1;
        /**
         * Set by any accepted move. onDrop and the delayed delete dialog use it to tell a drag
         * apart from a plain long press.
         */
        private boolean moved = false;
        /**
         * A single span instance shared by every highlighted name.
         */
        private TextAppearanceSpan highlightTextSpan = new TextAppearanceSpan(getActivity(), R.style.searchTextHighlight);
        /**
         * Schedules the delete dialog 850 ms after a long press. The fragment cancels it in
         * onDestroyView.
         */
        private Timer timer;
        /**
         * Incremented by each reloadData call. onPostExecute compares against it so that only the
         * newest load is applied.
         */
        private int loadGeneration = 0;

        ContactsAdapter(RecyclerView lv) {
            super(lv);
            reloadData();
            timer = new Timer();
        }

        void reloadData() {
            // Loads run on the thread pool and may overlap; only the most recently started one
            // sets contacts. mSearchTerm is read on the worker thread.
            final int generation = ++loadGeneration;
            new AsyncTask<Void, Void, List<Contact>>() {

                @Override
                protected List<Contact> doInBackground(Void... params) {
                    String tagFilter = getTagContactIfAny();
                    List<Filter> filters = getFilterContactIfAny();
                    boolean soundexSearch = true;
                    List<Contact> allContacts;
                    // With neither tags nor filters, the whole inner circle matching the term is
                    // fetched. Otherwise the tag and filter query runs, and soundex matches are
                    // added only when that query found something, so an empty filtered result
                    // stays empty.
                    if (!Utils.isNotEmpty(tagFilter) && !Utils.isNotEmpty(filters)) {
                        allContacts = Contact.fetchInnerCircle(mSearchTerm);
                    } else {
                        allContacts = Contact.fetchInnerCircleByTagsAndFilters(tagFilter, filters, mSearchTerm);
                        soundexSearch = Utils.isNotEmpty(allContacts);
                    }

                    if (soundexSearch) {
                        // Soundex matches are appended after the direct matches. Any contact
                        // already present by Contact.equals is skipped, so a contact found both
                        // ways appears only once.
                        List<Contact> soundExContacts = Contact.searchSoundExForContacts(mSearchTerm);
                        for (Contact contact : soundExContacts) {
                            if (!allContacts.contains(contact)) {
                                allContacts.add(contact);
                            }
                        }
                    }

                    return allContacts;
                }

                @Override
                protected void onPostExecute(List<Contact> result) {
                    super.onPostExecute(result);
                    // A newer reloadData started after this one, so this result is dropped to keep
                    // an older query from overwriting a newer one.
                    if (generation != loadGeneration) {
                        return;
                    }

                    // Builds the row list: own row, divider, then the contacts in result order.
                    // Each band header is inserted just before the first contact whose bucketSize
                    // reaches that band. For example, bucket sizes 3, 10 and 40 give [0, -1, c3,
                    // -2, c10, -3, c40, -4, -5], and a first contact at 400 gets all four headers
                    // placed before it.
                    List<Long> array = new ArrayList<>();

                    //me
                    array.add(0L);

                    //Divider
                    array.add(-1L);

                    //bucket headers use the ids -2 (week) to -5 (year)
                    boolean addedWeek = false;
                    boolean addedMonth = false;
                    boolean addedQuarter = false;
                    boolean addedYear = false;

                    for (final Contact contact : result) {

                        if (!addedWeek && contact.bucketSize >= 7) {
                            addedWeek = true;
                            array.add(-2L);
                        }
                        if (!addedMonth && contact.bucketSize >= 30) {
                            addedMonth = true;
                            array.add(-3L);
                        }
                        if (!addedQuarter && contact.bucketSize >= 120) {
                            addedQuarter = true;
                            array.add(-4L);
                        }
                        if (!addedYear && contact.bucketSize >= 365) {
                            addedYear = true;
                            array.add(-5L);
                        }
                        array.add(contact.getId());
                    }

                    // Headers that no contact reached are appended at the end. So all four band
                    // headers are always present, and a finished load always holds at least six
                    // rows.
                    if (!addedWeek) {
                        array.add(-2L);
                    }
                    if (!addedMonth) {
                        array.add(-3L);
                    }
                    if (!addedQuarter) {
                        array.add(-4L);
                    }
                    if (!addedYear) {
                        array.add(-5L);
                    }
                    // Ends the pull-to-refresh spinner, whichever way the load was started.
                    mSwipeRefreshLayout.setRefreshing(false);
                    contacts = array;
                    notifyDataSetChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private int indexOfSearchQuery(String displayName) {
            // Finds the search term in the name case-insensitively using the default locale.
            // Returns -1 when there is no term or no match; for example, "Anna Bell" with the term
            // "bel" gives 5.
            return !TextUtils.isEmpty(mSearchTerm)
                    ? displayName.toLowerCase(Locale.getDefault()).indexOf(mSearchTerm.toLowerCase(Locale.getDefault()))
                    : -1;
        }

        @Override
        public DragSortAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            DragSortAdapter.ViewHolder holder;
            // View types come from getItemViewType. Type 2 inflates the header layout, used for
            // band headers and the divider, type 3 the own-profile row, and anything else a
            // draggable contact row whose holder handles both click and long click.
            if (type == 2) {
                holder = onCreateHeaderViewHolder(parent);
            } else if (type == 3) {
                holder = onCreateMeViewHolder(parent);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.contact_list_item_view, parent, false);
                holder = new ViewHolder(this, view);
                view.setOnClickListener((View.OnClickListener) holder);
                view.setOnLongClickListener((View.OnLongClickListener) holder);
            }
            return holder;
        }

        // 3: own profile row, 1: contact row, 2: header or divider row
        @Override
        public int getItemViewType(int position) {
            Long id = contacts.get(position);
            // For example, id 0 gives 3, id 42 gives 1, and ids -1 or -3 give 2.
            return id == 0 ? 3 : id > 0 ? 1 : 2;
        }

        @Override
        public void onBindViewHolder(DragSortAdapter.ViewHolder holder, int position) {
            if (holder instanceof HeaderViewHolder) {
                onBindHeaderViewHolder((HeaderViewHolder) holder, position);
            } else if (holder instanceof MeViewHolder) {
                onBindMeViewHolder((MeViewHolder) holder);
            } else {
                // Contact rows load their contact by id on every bind, and the position is kept as
                // the view's tag.
                Contact contact = Contact.load(contacts.get(position));
                ContactsAdapter.ViewHolder contactHolder = (ContactsAdapter.ViewHolder) holder;
                contactHolder.itemView.setTag(position);
                // Selection wins over everything else and turns the row pink. A contact directly
                // followed by the divider or a header gets plain white, so the bottom border is
                // drawn only between two contact rows or on the last row.
                if (contact.getId().equals(selectedContactId)) {
                    contactHolder.rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pink_selection));
                } else if (position < contacts.size() - 1 && contacts.get(position + 1) < 0) {
                    contactHolder.rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                } else {
                    contactHolder.rootView.setBackgroundResource(R.drawable.border_bottom);
                }

                String displayName = contact.name;

                int startIndex = indexOfSearchQuery(displayName);
                if (startIndex == -1) {
                    // the query wasn't found!
                    contactHolder.contactName.setText(displayName);
                } else {
                    // The highlight covers exactly the term's length from the match start. For
                    // "Anna Bell" with "bel", that is characters 5 to 8.
                    SpannableString spannable = new SpannableString(displayName);
                    spannable.setSpan(highlightTextSpan, startIndex,
                            startIndex + mSearchTerm.length(), 0);
                    contactHolder.contactName.setText(spannable);
                }

                final int bucket = contact.getBucketSizeInt();
                float bucketStatus = contact.getBucketStatus();
                // For example, a bucket status of 2.6 rounds to 3 and, with a bucket of 7, is
                // shown to test users as "(3/7)".
                int bucketStatusInt = Math.round(bucketStatus);

                contactHolder.contactImage.setContact(contact, true);

                // The last-contact line shows only when both the time and the method are known.
                // Otherwise the whole container is hidden.
                if (contact.lastTimeContacted != null && contact.lastContactMethod != null) {
                    contactHolder.lastContactContainer.setVisibility(View.VISIBLE);
                    contactHolder.contactMethodIcon.setImageResource(contact.lastContactMethod.getIcon());
                    contactHolder.lastContact.setText(Utils.humanTimeBefore(contact.lastTimeContacted, true));
                } else {
                    contactHolder.lastContactContainer.setVisibility(View.GONE);
                }

                // Test users can tap a name to toggle a "(status/bucket)" suffix on every row. The
                // tap flips the adapter-wide flag and rebinds all rows; the suffix is appended
                // after any search highlight, which is then lost.
                if (PririvikApplication.isTestUser()) {
                    final String name = contactHolder.contactName.getText().toString();
                    final String bucketStatusString = "(" + bucketStatusInt + "/" + bucket + ")";
                    if (showBucket) {
                        contactHolder.contactName.setText(name + " " + bucketStatusString);
                    } else {
                        contactHolder.contactName.setText(name);
                    }
                    contactHolder.contactName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showBucket = !showBucket;
                            notifyDataSetChanged();
                        }
                    });
                }


                UserProfile contactUserProfile = contact.getUserProfile();

                // Contacts without a user profile show the no-status label. With a profile, the
                // quoted status and the mood icon are each shown only when present.
                if (contactUserProfile != null) {
                    contactHolder.contactNoStatus.setVisibility(View.GONE);
                    if (Utils.isNotEmpty(contactUserProfile.status)) {
                        contactHolder.contactStatus.setVisibility(View.VISIBLE);
                        String status = "\"" + contactUserProfile.status + "\"";
                        contactHolder.contactStatus.setText(status);
                    } else {
                        contactHolder.contactStatus.setVisibility(View.GONE);
                    }

                    if (contactUserProfile.intensity != null) {
                        contactHolder.contactMood.setVisibility(View.VISIBLE);
                        contactHolder.contactMood.setImageResource(contactUserProfile.intensity.getIcon());
                    } else {
                        contactHolder.contactMood.setVisibility(View.GONE);
                    }

                } else {
                    contactHolder.contactNoStatus.setVisibility(View.VISIBLE);

                    contactHolder.contactStatus.setVisibility(View.GONE);
                    contactHolder.contactMood.setVisibility(View.GONE);
                }

                // Position 2 is the first row after the own row and the divider. The health help
                // icon shows there at step HEALTH_CONTACT and the contact help icon at
                // REMOVE_FAVORITE_HELP_STEP; if that row is a header, neither is bound.
                if (position == 2 && helpStep == HEALTH_CONTACT && contactHolder.healthHelpIcon.isNotYetShown()) {
                    contactHolder.healthHelpIcon.setVisibility(View.VISIBLE);
                } else {
                    contactHolder.healthHelpIcon.setVisibility(View.GONE);
                }

                if (position == 2 && helpStep == REMOVE_FAVORITE_HELP_STEP && contactHolder.contactHelpIcon.isNotYetShown()) {
                    contactHolder.contactHelpIcon.setVisibility(View.VISIBLE);
                } else {
                    contactHolder.contactHelpIcon.setVisibility(View.GONE);
                }

            }
        }

        /**
         * Fills a row with the fixed status text and mood chosen by contact id in the two methods
         * below. Both views are always shown and the no-status label is hidden.
         */
        private void setTempStatusAndMood(ViewHolder contactHolder, Contact contact) {
            contactHolder.contactStatus.setVisibility(View.VISIBLE);
            contactHolder.contactMood.setVisibility(View.VISIBLE);
            contactHolder.contactNoStatus.setVisibility(View.GONE);

            String status = getTempStatus(contact);
            contactHolder.contactStatus.setText(status);
            int moodIcon = getTempMood(contact);
            contactHolder.contactMood.setImageResource(moodIcon);
        }

        private int getTempMood(Contact contact) {
            // Ids 1 to 23 map to fixed mood icons. Any other id gets the neutral icon.
            switch (contact.getId().intValue()) {
                case 1:
                    return Mood.TRIUMPH.getIcon();
                case 2:
                    return Mood.FEARFUL.getIcon();
                case 3:
                    return Mood.HAPPY_WITH_HORNS.getIcon();
                case 4:
                    return Mood.COOL.getIcon();
                case 5:
                    return Mood.BLESSED.getIcon();
                case 6:
                    return Mood.HAPPY.getIcon();
                case 7:
                    return Mood.IRONIC.getIcon();
                case 8:
                    return Mood.DISAPPOINTED.getIcon();
                case 9:
                    return Mood.COOL.getIcon();
                case 10:
                    return Mood.VERY_ANGRY.getIcon();
                case 11:
                    return Mood.CONFUSED.getIcon();
                case 12:
                    return Mood.GRINNING.getIcon();
                case 13:
                    return Mood.EYES_ROLL.getIcon();
                case 14:
                    return Mood.RELIEVED.getIcon();
                case 15:
                    return Mood.LAZY.getIcon();
                case 16:
                    return Mood.BLESSED.getIcon();
                case 17:
                    return Mood.SMILE_LOVE.getIcon();
                case 18:
                    return Mood.GRINNING.getIcon();
                case 19:
                    return Mood.IRONIC.getIcon();
                case 20:
                    return Mood.COOL.getIcon();
                case 21:
                    return Mood.VERY_ANGRY.getIcon();
                case 22:
                    return Mood.EXPRESSIONLESS_CONFUSED.getIcon();
                case 23:
                    return Mood.DEVASTATED.getIcon();

                default:
                    return Mood.NEUTRAL.getIcon();
            }
        }

        private String getTempStatus(Contact contact) {
            // The same id range picks a fixed status text. Any other id gets an empty string.
            switch (contact.getId().intValue()) {
                case 1:
                    return "Standing with Standing Rock!";
                case 2:
                    return "Got my new Samsung Note 7 today. Weird carrying around a pocket grenade";
                case 3:
                    return "Practice safe text – use commas and never miss a period";
                case 4:
                    return "Life is too short to match socks";
                case 5:
                    return "Nice lazy weekend fishing with my 10 year old…..";
                case 6:
                    return "Best birthday present ever!!!";
                case 7:
                    return "Anybody up for making California great again?";
                case 8:
                    return "Alexa, Alexa, Alexaaaaaaaaaaa";
                case 9:
                    return "Why join the navy if you can be a pirate?";
                case 10:
                    return "Me + Bad Mood = Music on 100% volume";
                case 11:
                    return "Ross and Rachel were definitely on a break!... Or wait… no.. Yes they were… aww $(*@# it";
                case 12:
                    return "Hey guys, do share my latest music vid…. Facebook will pay $0.2 for every share to an orphan in Sierra Leone";
                case 13:
                    return "How come people never get talker’s block?";
                case 14:
                    return "You never know what you have until you clean your room";
                case 15:
                    return "No, I’m not lazy. I’m just very protective of my seat.";
                case 16:
                    return "Sunshine. FINALLY!!!!!";
                case 17:
                    return "Touch'd: I'm loving it!! . Hello babezzz!?!";
                case 18:
                    return "And so it begins…";
                case 19:
                    return "Why do we call it toilet paper? Does anyone wipe their toilet with it?";
                case 20:
                    return "I'm engaged!!!!! :DDDD";
                case 21:
                    return "That's it. I'm mad!";
                case 22:
                    return "When in doubt, poop";
                case 23:
                    return "Thinking of all those departed in this terrible tragedy";
                default:
                    return "";
            }
        }

        // 1: days, 2: weeks, 3: months, 4: quarters, 5: years
        long getHeaderId(int position) {
            // Picks a band by checking the upper bounds in order; a cid of -1 to -4 forces band 1
            // to 4. For example, a bucketSize of 45 fails the 7 and 30 checks, passes the 120
            // check and gives band 3.
            Contact contact = getItem(position);
            return contact.bucketSize < 7 || contact.getCid() == -1 ? 1 :
                    contact.bucketSize < 30 || contact.getCid() == -2 ? 2 :
                            contact.bucketSize < 120 || contact.getCid() == -3 ? 3 :
                                    contact.bucketSize < 365 || contact.getCid() == -4 ? 4 : 5;
        }

        HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_list_item_header_view, parent, false);
            return new HeaderViewHolder(this, view);
        }

        void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
            // Bands 1 to 4 select days, weeks, months or quarters, and band 5 keeps the years
            // text. The frequency-band help icon shows only on a band 1 row at step 0.
            long id = getHeaderId(position);
            int text = R.string.years;
            if (id == 1) {
                text = R.string.days;
            } else if (id == 2) {
                text = R.string.weeks;
            } else if (id == 3) {
                text = R.string.months;
            } else if (id == 4) {
                text = R.string.quarters;
            }
            holder.textView.setText(text);

            if (id == 1 && helpStep == FREQUENCY_BAND_HELP_STEP && holder.headerHelpIcon.isNotYetShown()) {
                holder.headerHelpIcon.setVisibility(View.VISIBLE);
            } else {
                holder.headerHelpIcon.setVisibility(View.GONE);
            }
        }

        MeViewHolder onCreateMeViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_me_list_item_view, parent, false);
            MeViewHolder meViewHolder = new MeViewHolder(this, view);
            // Taps on the own row go through MeViewHolder.onClick.
            view.setOnClickListener(meViewHolder);
            return meViewHolder;
        }

        void onBindMeViewHolder(MeViewHolder holder) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.rootView.getLayoutParams();
            // Gives the own row a 50 dp top margin, converted to pixels, each time it is bound.
            layoutParams.topMargin = Utils.convertDpToPixel(50);

            UserProfile userProfile = UserProfile.getSuperProfile();
            String status = "";

            if (Utils.isNotEmpty(userProfile.status)) {
                status = "\"" + userProfile.status + "\"";
            }

            holder.status.setText(status);
            // The mood icon is set only when an intensity exists; otherwise the view keeps
            // whatever image it already had.
            if (userProfile.intensity != null) {
                holder.moodImage.setImageResource(userProfile.intensity.getIcon());
            }

            if (helpStep == PERSONAL_HELP_STEP && holder.meHelpIcon.isNotYetShown()) {
                holder.meHelpIcon.setVisibility(View.VISIBLE);
            } else {
                holder.meHelpIcon.setVisibility(View.GONE);
            }

        }


        @Override
        public int getItemCount() {
            // Reports 0 rows before the first load has finished.
            return contacts == null ? 0 : contacts.size();
        }

        Contact getItem(int position) {
            Long id = contacts.get(position);
            // Positive ids load the stored contact. 0 and negative ids become a new Contact
            // carrying that id, which getHeaderId and rePrioritizeContact use for header and
            // divider rows.
            return id > 0 ? Contact.load(id) : new Contact(id);
        }

        @Override
        public long getItemId(int position) {
            // Row ids double as stable item ids, which DragSortAdapter uses to track the dragged
            // row.
            return contacts.get(position);
        }

        void drop(long id) {
            // Called only after the reorder is confirmed. It finds the row's current position and
            // rebinds everything once the contact is saved.
            int toPosition = getPositionForId(id);
            rePrioritizeContact(toPosition);
            notifyDataSetChanged();
        }

        private void rePrioritizeContact(int toPosition) {
            // The new bucketSize is the mean of the neighbours' sizes. Between 30 and 60 it
            // becomes 45; at the last position the row above is averaged with 720, so 400 gives
            // 560; at position 0 the row below is averaged with 2, so 10 gives 6. Neighbours can
            // be header rows built by getItem.
            Contact contact = mAdapter.getItem(toPosition);
            if (toPosition <= 0) {
                Contact below = mAdapter.getItem(toPosition + 1);
                contact.bucketSize = (below.bucketSize + 2) / 2;
            } else if (toPosition >= mAdapter.getItemCount() - 1) {
                Contact top = mAdapter.getItem(toPosition - 1);
                contact.bucketSize = (top.bucketSize + 720) / 2;
            } else {
                Contact top = mAdapter.getItem(toPosition - 1);
                Contact below = mAdapter.getItem(toPosition + 1);
                contact.bucketSize = (top.bucketSize + below.bucketSize) / 2;
            }
            // Stamps the adjustment time before saving the contact.
            contact.setLastBucketAdjustedTime(DateTime.now());
            contact.save();

            // Only a TIME touch that has not yet expired is changed. When isValid is 0, its expiry
            // becomes the creation time plus bucketSize times AppSettings.getTouchInterval()
            // milliseconds, so a bucket of 7 with an interval of 1000 gives creation plus 7000 ms.
            // Otherwise the touch expires now.
            TouchObject touchObject = TouchObject.getTouchByContactAndType(contact.getId(), TouchObject.TouchTypes.TIME);
            if (touchObject != null) {
                if (touchObject.expirationTime.isAfter(DateTime.now())) {
                    if (touchObject.isValid == 0) {
                        touchObject.expirationTime = touchObject.creationTime
                                .plusMillis((int) (contact.bucketSize * AppSettings.getTouchInterval()));
                    } else {
                        touchObject.expirationTime = DateTime.now();
                    }
                    touchObject.save();
                }
            }

        }

        @Override
        public void onDrop() {
            super.onDrop();
            // Reset so that the next drag records its own start position in move.
            lastDraggingId = -1;
            final long contactId = getDraggingId();
            final int toPosition = getPositionForId(contactId);
            // With no recorded start, or a drop back at the start, nothing is reprioritized, and
            // the selection is cleared only if a move happened. Any other drop asks for
            // confirmation in a dialog that can't be cancelled by tapping outside.
            if (lastStartPosition == -1 || lastStartPosition == toPosition) {
                if (moved) {
                    selectedContactId = null;
                    notifyDataSetChanged();
                }
            } else {
                Dialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.re_prioritize_title)
                        .setMessage(R.string.re_prioritize_message)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        selectedContactId = null;
                                        // Confirming reprioritizes the contact at its new
                                        // position.
                                        mAdapter.drop(contactId);
                                    }
                                })
                        .setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        selectedContactId = null;
                                        // Cancelling reloads the order from storage, which undoes
                                        // the visual move.
                                        reloadData();
                                    }
                                }).create();
                Utils.setBackgroundToDialog(alertDialog);
                alertDialog.show();
            }
            // Cleared on every drop so the next drag starts fresh.
            lastStartPosition = -1;
            moved = false;
        }

        @Override
        public boolean move(int from, int to) {
            // Any move closes a delete dialog that the long press already opened.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            //to position 1 is placed a fake item
            if (to <= 1)
                return false;
            moved = true;
            boolean isDragging = false;
            // Only the row being dragged is moved. The first accepted move of a new drag records
            // from as the drag's start position.
            if (getDraggingId() == contacts.get(from)) {
                contacts.add(to, contacts.remove(from));
                if (lastDraggingId != getDraggingId()) {
                    lastDraggingId = getDraggingId();
                    lastStartPosition = from;
                }
                isDragging = true;
            }
            return isDragging;
        }


        @Override
        public int getPositionForId(long id) {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) == id) {
                    return i;
                }
            }
            return 0;
        }

        private int getRealPosition(int position) {
            // Counts rows with non-negative ids, meaning the own row and contacts, up to and
            // including position, giving a zero-based index among them. For example, [0, -1, 5,
            // -2, 9] at position 4 gives 2, and an empty list gives -1.
            int realPosition = -1;
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i) >= 0) {
                    realPosition++;
                }
                if (i == position) {
                    break;
                }
            }
            return realPosition;
        }

        class HeaderViewHolder extends DragSortAdapter.ViewHolder {

            TextView textView;
            HelpIcon headerHelpIcon;
            View rootView;

            HeaderViewHolder(DragSortAdapter<?> adapter, View itemView) {
                super(adapter, itemView);
                rootView = itemView;
                textView = (TextView) itemView.findViewById(R.id.text);
                headerHelpIcon = (HelpIcon) itemView.findViewById(R.id.help_icon);
                // Dismissing the header help advances and persists helpStep, then redraws after
                // DELAY_IN_MILLIS so the next step's icon can appear.
                headerHelpIcon.setCallback(new Callback<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        headerHelpIcon.setVisibility(View.GONE);
                        helpStep = ++helpStep;
                        AppSettings.setContactListHelpStep(helpStep);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        }, DELAY_IN_MILLIS);

                    }
                });
            }
        }

        class MeViewHolder extends DragSortAdapter.ViewHolder implements View.OnClickListener {

            View rootView;
            TextView status;
            ImageView moodImage;
            HelpIcon meHelpIcon;

            MeViewHolder(DragSortAdapter<?> adapter, View itemView) {
                super(adapter, itemView);
                rootView = itemView;
                status = (TextView) itemView.findViewById(R.id.userStatus);
                moodImage = (ImageView) itemView.findViewById(R.id.userMood);
                meHelpIcon = (HelpIcon) itemView.findViewById(R.id.help_icon);
                // The own-row help is the last step. After its delay, the list is redrawn and the
                // list-level help icon becomes visible again.
                meHelpIcon.setCallback(new Callback<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        meHelpIcon.setVisibility(View.GONE);
                        helpStep = ++helpStep;
                        AppSettings.setContactListHelpStep(helpStep);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                helpIcon.setVisibility(View.VISIBLE);
                            }
                        }, DELAY_IN_MILLIS);

                    }
                });
            }

            @Override
            public void onClick(View v) {

                final UserProfile userProfile = UserProfile.getSuperProfile();
                // Anonymous users are sent to login instead of opening their own row.
                if (UserState.ANONYMOUS.equals(userProfile.userState)) {
                    ((BaseFragmentActivity) getActivity()).startLogin(R.string.register_dialog_contact_text);
                } else {
                    // Passes the row id of the clicked view, 0 for the own row, to the host.
                    int itemPosition = listView.getChildAdapterPosition(v);
                    mOnContactSelectedListener.onContactSelected(ContactsAdapter.this.getItemId(itemPosition));
                }
            }
        }

        class ViewHolder extends DragSortAdapter.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
            View rootView;
            View lastContactContainer;
            TextView contactName;
            TextView contactStatus;
            TextView lastContact;
            ImageView contactMethodIcon;
            TextView contactNoStatus;
            ContactHealthView contactImage;
            ImageView contactMood;
            HelpIcon healthHelpIcon;
            HelpIcon contactHelpIcon;

            public ViewHolder(DragSortAdapter<?> adapter, View itemView) {
                super(adapter, itemView);
                rootView = itemView;
                lastContactContainer = itemView.findViewById(R.id.lastContactContainer);
                contactName = (TextView) itemView.findViewById(R.id.contactName);
                contactStatus = (TextView) itemView.findViewById(R.id.contactStatus);
                lastContact = (TextView) itemView.findViewById(R.id.lastContact);
                contactMethodIcon = (ImageView) itemView.findViewById(R.id.contactMethodIcon);
                contactNoStatus = (TextView) itemView.findViewById(R.id.contactNoStatus);
                contactImage = (ContactHealthView) itemView.findViewById(R.id.imageWithProgress);
                contactMood = (ImageView) itemView.findViewById(R.id.contactMood);
                healthHelpIcon = (HelpIcon) itemView.findViewById(R.id.help_icon_health);
                // Each contact row carries two help icons, health and contact. Dismissing either
                // advances and persists helpStep the same way the header does.
                healthHelpIcon.setCallback(new Callback<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        healthHelpIcon.setVisibility(View.GONE);
                        helpStep = ++helpStep;
                        AppSettings.setContactListHelpStep(helpStep);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        }, DELAY_IN_MILLIS);
                    }
                });
                contactHelpIcon = (HelpIcon) itemView.findViewById(R.id.help_icon);
                contactHelpIcon.setCallback(new Callback<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        contactHelpIcon.setVisibility(View.GONE);
                        helpStep = ++helpStep;
                        AppSettings.setContactListHelpStep(helpStep);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        }, DELAY_IN_MILLIS);
                    }
                });
            }

            @Override
            public void onClick(View v) {
                // Passes the row id, which for this holder is the contact's id.
                int itemPosition = listView.getChildAdapterPosition(v);
                mOnContactSelectedListener.onContactSelected(ContactsAdapter.this.getItemId(itemPosition));
            }

            @Override
            public boolean onLongClick(View v) {
                // A long press starts a drag at once and schedules the delete dialog 850 ms later.
                // If any move happened by then, or the row is at position 0 or below, the dialog
                // is skipped.
                final int position = listView.getChildAdapterPosition(v);
                timer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (moved || position <= 0)
                                    return;

                                // The dialog is kept in a field so that move() can dismiss it once
                                // a drag begins.
                                dialog = new DeleteContactDialog(getActivity());
                                dialog.setContact(getItem(position));
                                dialog.setOnDeletedListener(new Callback<Contact>() {
                                    @Override
                                    public void call(Contact contact) {
                                        // Removes by the Long id, not by index, then animates the
                                        // removal at the pressed position.
                                        contacts.remove(contact.getId());
                                        notifyItemRemoved(position);
                                        // The ContactsProcessedEvent posted after 500 ms makes
                                        // this fragment run a full reload, rebuilding headers and
                                        // positions after the removal animation has started.
                                        listView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getDefault().post(new ContactsProcessedEvent());
                                            }
                                        }, 500);

                                        EventBus.getDefault().post(new RefreshFeedEvent());
                                        dialog.dismiss();

                                        GAUtils.logEvent(ContactsListFragment.class.getSimpleName(),
                                                GACategory.USER_ENGAGEMENT, "Contact Deleted", contact.id);

                                        // Holiday and emergency updates run off the main thread
                                        // after a delete.
                                        AsyncTask.execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                PublicHoliday.updateAllActive();
                                                Emergency.updateAllActive();
                                            }
                                        });
                                    }
                                });

                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Any way of closing the dialog clears the selection
                                        // highlight and redraws the rows.
                                        selectedContactId = null;
                                        notifyDataSetChanged();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                }, 850);

                // Position 0 is not dragged. Other rows start dragging and are highlighted right
                // away, before the delayed dialog.
                if (position != 0) {
                    startDrag();
                    selectedContactId = contacts.get(position);
                }

                return true;
            }

        }

    }


}
