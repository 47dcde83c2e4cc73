/*
 * Shows the user's contacts as a stack of swipeable cards: a right swipe adds the contact to the
 * inner circle and a left swipe dismisses it, and the screen then hands off to MainTabsActivity. A
 * private adapter loads contacts in pages of 20 on a background AsyncTask, keyed by the id of the
 * last loaded contact. It loads another page when six cards remain, or when a
 * ContactsProcessedEvent arrives over EventBus while six or fewer remain. Fling callbacks feed the
 * adapter's remove, which updates the shared innerCircleCount shown in the header and queues
 * database writes on a single-thread executor. The screen exits when the stack empties, when the
 * inner circle reaches MAX_CONTACTS, or when Done is pressed with at least five contacts selected.
 */
package com.pririvik.app.ui.picker;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.components.ContactsRegistration;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.dtos.MessageLog;
import com.pririvik.app.enums.FrequencyItem;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.ui.BaseDoubleBackActivity;
import com.pririvik.app.ui.tabs.main.MainTabsActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.HelpIcon;
import com.pririvik.app.ui.views.InteractionView;
import com.pririvik.app.ui.views.flowlayout.FlowLayout;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

/**
 * The card-stack picker screen; its adapter, view holder and chip helper are nested below and
 * share the activity's header, stack view and counter fields.
 */
public class TinderPicker extends BaseDoubleBackActivity {

    private TextView header;
    /**
     * Boxed so that null means "not loaded yet": the first background page load fills it from the
     * database, remove increments it on the UI thread, and getInnerCircleCount reads null as 0.
     */
    private Integer innerCircleCount;
    private SwipeFlingAdapterView flingContainer;
    /**
     * These point at the overlay views of the card bound at position 0, which getView stores so
     * onScroll can fade them while the top card is dragged.
     */
    private View indicator, stampAdded, stampDismissed;
    /**
     * Cap on inner-circle members: the header shows the count out of this number, and a right
     * swipe that reaches it exits at once.
     */
    private final int MAX_CONTACTS = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tinder_picker);
        // Lets onEventMainThread receive ContactsProcessedEvent; onDestroy removes the
        // registration.
        EventBus.getDefault().register(this);

        View floatingButton = findViewById(R.id.btnDone);
        // Asks for call-log and SMS read access together, and the picker closes if either one is
        // refused.
        PermissionsRequest.request(this, R.string.permission_call_sms, true, new PermissionsCallback() {
            @Override
            public void onResult(Boolean... results) {
                if (!results[0] || !results[1]) {
                    finish();
                }
            }
        }, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS);

        flingContainer = (SwipeFlingAdapterView) findViewById(R.id.tinder);
        // The adapter's constructor starts loading the first page right away, so the stack fills
        // in after the spinner.
        final TinderAdapter adapter = new TinderAdapter();
        flingContainer.setAdapter(adapter);
        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {

            // Both colours are resolved once, when the listener is created, and reused on every
            // scroll tick.
            int greenColor = ContextCompat.getColor(TinderPicker.this, R.color.green_tinder);
            int redColor = ContextCompat.getColor(TinderPicker.this, R.color.red_error);

            @Override
            public void removeFirstObjectInAdapter() {
                //Do nothing
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                // A left exit means dismissed, so remove is called with selected false.
                remove((Contact) dataObject, false);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                // A right exit means added to the inner circle, so remove is called with selected
                // true.
                remove((Contact) dataObject, true);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                if (scrollProgressPercent == 0) {
                    stampAdded.setAlpha(scrollProgressPercent);
                    stampDismissed.setAlpha(scrollProgressPercent);
                } else if (scrollProgressPercent > 0) {
                    stampAdded.setAlpha(scrollProgressPercent);
                    stampDismissed.setAlpha(0);
                    indicator.setBackgroundColor(greenColor);
                } else {
                    stampDismissed.setAlpha(Math.abs(scrollProgressPercent));
                    stampAdded.setAlpha(0);
                    indicator.setBackgroundColor(redColor);
                }
                indicator.setAlpha(Math.abs(scrollProgressPercent));
            }

            // Applies the swipe to the adapter, then leaves the screen once the adapter reports no
            // cards left.
            private void remove(Contact contact, boolean selected) {
                adapter.remove(contact, selected);
                if (adapter.getCount() < 1) {
                    exit();
                }
            }
        });

        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Five or more selections let the user finish. Otherwise a toast asks for the
                // shortfall, capped by the cards left. With 3 selected and 10 cards, min(2, 10)
                // gives "2 more"; with none selected and 3 cards, min(5, 3) gives 3, using the
                // first-time wording.
                if (adapter.getInnerCircleCount() >= 5) {
                    exit();
                } else {
                    int minSelect = Math.min(5 - adapter.getInnerCircleCount(), adapter.getCount());
                    if (adapter.getInnerCircleCount() > 0) {
                        showToast(getResources().getQuantityString(R.plurals.picker_select_more_contacts, minSelect, minSelect));
                    } else {
                        showToast(getResources().getQuantityString(R.plurals.picker_select_contacts, minSelect, minSelect));
                    }
                }
            }
        });

        header = (TextView) findViewById(R.id.headingText);
        // The hint dialog appears on the first visit only; the flag is stored as soon as the
        // dialog is shown, whether or not the user taps OK.
        if (!AppSettings.isTinderDialogShown()) {
            Dialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.tinder_hint_title)
                    .setMessage(R.string.tinder_hint_message)
                    .setPositiveButton(R.string.tinder_hint_okay, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Do nothing
                        }
                    })
                    .create();
            Utils.setBackgroundToDialog(alertDialog);
            alertDialog.show();
            AppSettings.setTinderDialogShown(true);
        }
    }

    /**
     * Makes the stack stop taking clicks, shows the progress bar and queues a full profile update
     * on the API single thread before leaving.
     */
    public void exit() {
        flingContainer.setClickable(false);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        PririvikApplication.apiSingleThread().updateCompleteProfile();
        clearForExit();
    }

    /**
     * Logs the inner-circle size to analytics, closes this screen, marks the intro stage, opens
     * the main tabs with the fromStart flag and starts a contacts sync. If the count never loaded,
     * String.valueOf logs the text "null".
     */
    public void clearForExit() {
        Map<String, String> map = new HashMap<>();
        map.put("No. of People Added", String.valueOf(innerCircleCount));
        GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Contact Added", map);
        finish();
        AppSettings.setIntroStage("init");
        Intent intent = new Intent(this, MainTabsActivity.class);
        intent.putExtra("fromStart", true);
        startActivity(intent);
        // Called right after startActivity so that the slide animation applies to this transition.
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        ContactsRegistration.sync();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Runs on the main thread under EventBus's onEventMainThread naming. With six or fewer cards
     * left it pulls another page, so newly processed contacts can join a short stack.
     */
    public void onEventMainThread(ContactsProcessedEvent contactsProcessedEvent) {
        TinderAdapter adapter = (TinderAdapter) flingContainer.getAdapter();
        if (adapter.getCount() <= 6) {
            adapter.reloadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // shutdown stops new tasks but still runs writes already queued by swipes, such as
        // inner-circle adds.
        TinderAdapter adapter = (TinderAdapter) flingContainer.getAdapter();
        adapter.executorService.shutdown();
    }

    /**
     * Supplies the card views and owns the paging state, the queue of swipe writes and the
     * per-band bucket maxima. Its list is changed only on the UI thread, through the posted page
     * result and remove.
     */
    private class TinderAdapter extends BaseAdapter {

        /**
         * Kept in load order; the last element's id is the paging cursor for the next fetch.
         */
        private List<Contact> contacts = new ArrayList<>();
        /**
         * loading and reloadPending make sure only one page fetch runs at a time, and any number
         * of requests made during a fetch collapse into a single follow-up.
         */
        private boolean loading = false;
        private boolean reloadPending = false;
        /**
         * A single thread runs swipe writes one at a time, in the order the swipes happened.
         */
        private ExecutorService executorService = Executors.newSingleThreadExecutor();
        /**
         * Loaded lazily on the first background fetch; getView uses its profile picture for the
         * user's own side of an interaction.
         */
        private UserProfile superUser = null;
        /**
         * A card picks its header art by contact id modulo 7; for example, id 10 gives index 3,
         * which is tp4.
         */
        private int[] topBackgrounds = {R.drawable.tp1, R.drawable.tp2, R.drawable.tp3, R.drawable.tp4,
                R.drawable.tp5, R.drawable.tp6, R.drawable.tp7};
        /**
         * The largest bucket size seen so far in each frequency band, raised by setMaxValues as
         * pages load. When the user picks a band other than the automatic one, the new bucket size
         * is derived from these values.
         */
        private int maxValueDays = 2, maxValueWeeks = 7, maxValueMonths = 30, maxValueQuarters = 120, maxValueYears = 365;

        TinderAdapter() {
            reloadData();
        }

        void reloadData() {
            // A reload asked for while a page is loading runs after it, from the new last id.
            if (loading) {
                reloadPending = true;
                return;
            }
            loading = true;
            // Stays null for the first page, when the list is empty.
            Long startId = null;
            if (contacts.size() > 0) {
                startId = contacts.get(contacts.size() - 1).getId();
            }
            final Long lastId = startId;
            final boolean firstPage = contacts.size() == 0;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    if (superUser == null) {
                        superUser = UserProfile.getSuperProfile();
                    }
                    // Fetches the next page of 20, starting from the last loaded id.
                    final List<Contact> newContacts = Contact.fetchForTinderPicker(lastId, 20);
                    if (firstPage && newContacts.size() > 0) {
                        // Only the first card of the first page gets its bucket size before the
                        // list is posted, so the top card has it ready; the others are computed
                        // after the post.
                        MPhone.calculateBucketSize(newContacts.get(0));
                    }
                    // Read once; after that, remove keeps the counter up to date in memory.
                    if (innerCircleCount == null) {
                        innerCircleCount = Contact.innerCircleCount();
                    }
                    // Adapter data and views change only on the UI thread. The bucket loop below
                    // runs in the background at the same time, so some cards may be drawn before
                    // their size is known.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            contacts.addAll(newContacts);
                            loading = false;
                            notifyDataSetChanged();
                            // The spinner stays up while there are no cards at all.
                            findViewById(R.id.progressBar).setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
                            header.setText(getString(R.string.tinder_title, innerCircleCount, MAX_CONTACTS));
                            // The queued reload runs only after loading is cleared and the new
                            // page is appended, so it continues from the new last id.
                            if (reloadPending) {
                                reloadPending = false;
                                reloadData();
                            }
                        }
                    });
                    // Computes the rest of the bucket sizes and raises the band maxima; getView
                    // computes any size that is still zero or less when it draws the card.
                    for (final Contact contact : newContacts) {
                        MPhone.calculateBucketSize(contact);
                        setMaxValues(contact.getBucketSizeInt());
                     }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        /**
         * A right swipe counts the contact, queues the inner-circle add and drops the card,
         * exiting at MAX_CONTACTS. A left swipe is stored as pickerStatus 1 and drops the card
         * only while more than five cards remain; otherwise the contact stays in the list and
         * nothing is saved.
         */
        public void remove(final Contact contact, boolean selected) {
            if (selected) {
                innerCircleCount++;
                header.setText(getString(R.string.tinder_title, innerCircleCount, MAX_CONTACTS));
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The background pass may not have reached this contact yet, so its bucket
                        // size is computed here before the add.
                        if (contact.getBucketSizeInt() <= 0) {
                            MPhone.calculateBucketSize(contact);
                        }
                        MPhone.addToInnerCircle(contact);
                    }
                });
                contacts.remove(contact);
                if (innerCircleCount >= MAX_CONTACTS) {
                    exit();
                }
            } else if (contacts.size() > 5) {
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        contact.pickerStatus = 1;
                        contact.save();
                    }
                });
                contacts.remove(contact);
            }
            notifyDataSetChanged();
            // An exact match fires once as the stack shrinks past seven; for example, going from 7
            // to 6 cards requests the next page.
            if (contacts.size() == 6) {
                reloadData();
            }
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The contact's database id is used as the stable item id.
            return contacts.get(i).getId();
        }

        /**
         * Builds a card from the contact: header art, photo, tag chips, contact details, the last
         * interaction, the frequency text and bar, and margins based on position.
         */
        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.tinder_item_view, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The listeners are set again on every bind. Tapping the cross or tick flings the
            // stack's current top card, the same as a swipe.
            holder.cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flingContainer.getTopCardListener().selectLeft();
                }
            });

            holder.tick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    flingContainer.getTopCardListener().selectRight();
                }
            });

            // Position 0 is the top card, and its overlays become the ones onScroll fades.
            if (position == 0) {
                indicator = holder.indicator;
                stampAdded = holder.stampAdded;
                stampDismissed = holder.stampDismissed;
            }

            final Contact contact = contacts.get(position);

            holder.topBackground.setBackgroundResource(topBackgrounds[(int)
                    (contact.getId() % topBackgrounds.length)]);
            holder.contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance()
                    .getPlaceholder(contact.getId()));
            // Reads tags on the UI thread while binding; each tag becomes a chip, and a contact
            // with no tags gets one "uncategorized" chip.
            List<Tag> tags = Tag.fetchByContactId(contact.getId());
            if (Utils.isNotEmpty(tags)) {
                for (Tag tag : tags) {
                    addGroup(tag.name, holder.groupsContainer);
                }
            } else {
                addGroup(getString(R.string.uncategorized), holder.groupsContainer);
            }
            holder.contactName.setText(contact.name);

            // Empty fields are hidden; if any field is hidden, its weight is divided
            // between the remaining visible fields.
            boolean resetWeights = false;

            // Phone Number
            String phoneNumber = contact.getUnformattedNumbers().toString();
            // Strips the first and last character of the toString form, which are the brackets, so
            // "[123, 456]" becomes "123, 456" and "[]" becomes empty, which hides the number row.
            phoneNumber = phoneNumber.substring(1, phoneNumber.length() - 1);
            if (Utils.isNotEmpty(phoneNumber)) {
                holder.contactNumber.setText(phoneNumber);
                holder.contactNumber.setVisibility(View.VISIBLE);
            } else {
                holder.numberContainer.setVisibility(View.GONE);
                resetWeights = true;
            }

            // Email
            String email = contact.getEmail();
            if (Utils.isNotEmpty(email)) {
                holder.contactEmail.setText(email);
                holder.contactEmail.setVisibility(View.VISIBLE);
            } else {
                holder.emailContainer.setVisibility(View.GONE);
                resetWeights = true;
            }

            // Last Time Contacted
            if (contact.lastTimeContacted != null) {
                holder.lastTimeContacted.setText(lastTimeContacted(contact.lastTimeContacted));
                holder.lastTimeContacted.setVisibility(View.VISIBLE);
            } else {
                holder.lastTimeContacted.setVisibility(View.GONE);
                resetWeights = true;
            }

            // Message-based last contacts show the SMS exchange from that day, and any other
            // method shows one call-style interaction with that method's icon.
            if (contact.lastContactMethod != null) {
                String superPicture = superUser.getProfilePic();
                holder.communicationContainer.setVisibility(View.VISIBLE);
                holder.communicationNotFound.setVisibility(View.GONE);
                switch (contact.lastContactMethod) {
                    case OUTGOING_MESSAGE:
                    case INCOMING_MESSAGE:
                        List<MessageLog> messageLogs = MPhone.getLastSMSInteraction(contact,
                                contact.lastTimeContacted.withTimeAtStartOfDay());
                        if (messageLogs != null) {
                            // Holds who sent the previous message. The grouping flag is true only
                            // when two messages in a row come from the same side, so the first
                            // message always passes false.
                            Boolean previousState = null;
                            for (MessageLog messageLog : messageLogs) {
                                InteractionView interactionView = new InteractionView(TinderPicker.this);
                                interactionView.setMessageInteraction(contact.getId(),
                                        messageLog.didYouStart() ? superPicture : contact.photo,
                                        messageLog.getBody(), messageLog.didYouStart(),
                                        (previousState != null) && (previousState == messageLog.didYouStart()));
                                holder.communicationContainer.addView(interactionView);
                                previousState = messageLog.didYouStart();
                            }
                        } else {
                            holder.communicationContainer.setVisibility(View.GONE);
                            holder.communicationNotFound.setVisibility(View.VISIBLE);
                        }
                        holder.communicationProgressBar.setVisibility(View.GONE);
                        break;
                    default:
                        InteractionView interactionView = new InteractionView(TinderPicker.this);
                        interactionView.setCallInteraction(contact.getId(), contact.photo, superPicture,
                                contact.lastContactMethod.getImage());
                        holder.communicationContainer.addView(interactionView);
                        holder.communicationProgressBar.setVisibility(View.GONE);
                        break;
                }
            } else {
                holder.communicationContainer.setVisibility(View.GONE);
                holder.communicationNotFound.setVisibility(View.VISIBLE);
                holder.communicationProgressBar.setVisibility(View.GONE);
            }

            // Calculate set frequency and interaction
            if (contact.getBucketSizeInt() <= 0) {
                MPhone.calculateBucketSize(contact);
            }
            int daysFirstInteraction = getNoOfDaysFirstInteraction(contact);
            // The frequency text is hidden when the history is under two days or unknown
            // (MIN_VALUE), or when the bucket is longer than that history. Example: a first
            // interaction 10 days ago with a 14-day bucket is hidden; with a 7-day bucket it reads
            // "7 days" and "week".
            if ((daysFirstInteraction < 2) || (contact.getBucketSizeInt() > daysFirstInteraction)) {
                holder.frequency.setVisibility(View.GONE);
                holder.frequencyTopLine.setVisibility(View.GONE);
                resetWeights = true;
            } else {
                String frequencyText = getString(R.string.tinder_frequency,
                        toReadablePeriod(contact.getBucketSizeInt(), false, true));
                frequencyText = frequencyText + " " + getString(R.string.tinder_first_interaction,
                        toReadablePeriod(daysFirstInteraction, false));
                holder.frequency.setText(frequencyText);
                holder.frequency.setVisibility(View.VISIBLE);
                holder.frequencyTopLine.setVisibility(View.VISIBLE);
            }
            holder.frequencyProgressBar.setVisibility(View.GONE);

            // The help icon shows until it has been shown once; closing it hides it through the
            // callback set in ViewHolder.
            if (holder.helpIcon.isNotYetShown()) {
                holder.helpIcon.setVisibility(View.VISIBLE);
            } else {
                holder.helpIcon.setVisibility(View.GONE);
            }

            final int autoCalculatedBucketSize = contact.getBucketSizeInt();
            // MONTHS is the default band when no positive bucket size exists.
            FrequencyItem autoSelectedFrequencyItem = FrequencyItem.MONTHS;
            if (autoCalculatedBucketSize > 0) {
                autoSelectedFrequencyItem = FrequencyItem.getFrequencyItemByDays(autoCalculatedBucketSize);
            }
            final FrequencyItem finalAutoSelectedFrequencyItem = autoSelectedFrequencyItem;

            final ViewHolder boundHolder = holder;
            Handler handler = new Handler();
            // Handler.post defers wiring the frequency bar until after getView returns, on the UI
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    boundHolder.frequencyBar.setFrequencyItem(finalAutoSelectedFrequencyItem);
                    boundHolder.frequencyBar.setFrequencyItemSelectListener(new Callback<FrequencyItem>() {
                        @Override
                        public void call(FrequencyItem frequencyItem) {
                            // Picking the automatic band keeps the computed size. Any other band
                            // uses that band's largest seen size plus a margin, capped at the
                            // band's day count. For example, MONTHS with a maximum of 30 gives 37
                            // before the cap, and 2 remains only if no case matches.
                            int bucketSize = 2;
                            if (frequencyItem.equals(finalAutoSelectedFrequencyItem)) {
                                bucketSize = autoCalculatedBucketSize;
                            } else {
                                switch (frequencyItem) {
                                    case DAYS:
                                        bucketSize = maxValueDays + 1;
                                        break;
                                    case WEEKS:
                                        bucketSize = maxValueWeeks + 3;
                                        break;
                                    case MONTHS:
                                        bucketSize = maxValueMonths + 7;
                                        break;
                                    case QUARTERS:
                                        bucketSize = maxValueQuarters + 15;
                                        break;
                                    case YEARS:
                                        bucketSize = maxValueYears + 30;
                                        break;
                                }
                            }
                            // Sets the field in memory only; nothing here saves the contact.
                            contact.bucketSize = Math.min(bucketSize, frequencyItem.getDays());
                        }
                    });
                }
            });

            if (resetWeights) {
                resetWeights(holder.infoContainer);
            }

            // Shifts the top two cards slightly to give a stacked look. Position 0 gets 2dp on the
            // left and 4dp at the bottom, position 1 gets 4dp at the top and 2dp on the right, and
            // all other cards get none.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
            params.setMargins(Utils.convertDpToPixel(position == 0? 2 : 0),
                    Utils.convertDpToPixel(position == 1? 4 : 0),
                    Utils.convertDpToPixel(position == 1? 2 : 0),
                    Utils.convertDpToPixel(position == 0? 4 : 0));

            return view;
        }

        private List<MessageLog> setTempLogs(Contact contact) {
            List<MessageLog> messageLogs = new ArrayList<>();
            switch ((contact.getId().intValue())) {
                case 4:
                    messageLogs.add(new MessageLog("", true, null,
                            null, null, "Have reviewed the thesis abstract, looks good.", 1));
                    messageLogs.add(new MessageLog("", false, null,
                            null, null, "thanks, appreciate it!", 1));
                    break;
                case 2:
                    messageLogs.add(new MessageLog("", true, null,
                            null, null, "Thanks for the awesome BBQ. Do convey my thanks to the Mrs!", 1));
                    messageLogs.add(new MessageLog("", false, null,
                            null, null, "Sure, any time mate.", 1));
                    break;
            }
            return messageLogs;
        }

        /**
         * Absolute days since the first interaction; MIN_VALUE when it is unknown, so the
         * under-two-days check in getView hides the frequency.
         */
        private int getNoOfDaysFirstInteraction(Contact contact) {
            int days = Integer.MIN_VALUE;
            if (contact.firstInteraction != null) {
                LocalDate currentDate = LocalDate.now();
                days = Days.daysBetween(contact.firstInteraction, currentDate).getDays();
                days = Math.abs(days);
            }
            return days;
        }

        /**
         * Treats the weights as shares of 100 and grows each visible child by
         * resetWeight/(100-resetWeight), where resetWeight comes from the last hidden child in
         * order. Example: for weights 40, 30 and 30 with one 30 hidden, 40 becomes about 57.1 and
         * 30 becomes about 42.9, which still add up to 100.
         */
        private void resetWeights(ViewGroup infoContainer) {
            float resetWeight = 0;
            for (int i = 0; i < infoContainer.getChildCount(); i++) {
                View child = infoContainer.getChildAt(i);
                if (child.getVisibility() == View.GONE) {
                    LinearLayout.LayoutParams childParams =
                            (LinearLayout.LayoutParams) child.getLayoutParams();
                    resetWeight = childParams.weight;
                }
            }
            for (int i = 0; i < infoContainer.getChildCount(); i++) {
                View child = infoContainer.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE) {
                    LinearLayout.LayoutParams childParams =
                            (LinearLayout.LayoutParams) child.getLayoutParams();
                    float weight = childParams.weight;
                    weight += (resetWeight / (100 - resetWeight)) * weight;
                    childParams.weight = weight;
                }
            }
        }

        /**
         * Raises the maximum of whichever band this day count falls in; values at or below the
         * current maximum change nothing.
         */
        private void setMaxValues(int value) {
            switch (FrequencyItem.getFrequencyItemByDays(value)) {
                case DAYS:
                    if (value > maxValueDays) {
                        maxValueDays = value;
                    }
                    break;
                case WEEKS:
                    if (value > maxValueWeeks) {
                        maxValueWeeks = value;
                    }
                    break;
                case MONTHS:
                    if (value > maxValueMonths) {
                        maxValueMonths = value;
                    }
                    break;
                case QUARTERS:
                    if (value > maxValueQuarters) {
                        maxValueQuarters = value;
                    }
                    break;
                case YEARS:
                    if (value > maxValueYears) {
                        maxValueYears = value;
                    }
                    break;
            }
        }

        int getInnerCircleCount() {
            // Reads 0 until the first page load has filled the counter.
            return innerCircleCount == null ? 0 : innerCircleCount;
        }

        /**
         * Same calendar day gives "Today, hh:mm a", one day gives "Yesterday, …", and otherwise a
         * rounded period with "ago", so 45 days reads "a month ago".
         */
        public String lastTimeContacted(DateTime dateTime) {
            LocalDate lastContact = dateTime.toLocalDate();
            LocalDate currentDate = LocalDate.now();
            int noOfDays = Days.daysBetween(lastContact, currentDate).getDays();
            if (noOfDays == 0) {
                return "Today, " + DateUtils.formatDateTime(dateTime, "hh:mm a");
            } else if (noOfDays == 1) {
                return "Yesterday, " + DateUtils.formatDateTime(dateTime, "hh:mm a");
            } else {
                return toReadablePeriod(noOfDays, true) + " ago";
            }
        }

        private String toReadablePeriod(int noOfDays, boolean addA) {
            return toReadablePeriod(noOfDays, addA, false);
        }

        /**
         * Integer division by 365, 30 or 7 picks the largest unit that fits, rounding down. With
         * startInDays, 7 to 13 days stay in days. Examples: 800 gives "2 years"; 10 gives "10
         * days" with startInDays and "week" or "a week" without it; 20 gives "2 weeks".
         */
        private String toReadablePeriod(int noOfDays, boolean addA, boolean startInDays) {
            if (noOfDays >= 365) {
                int noOfYears = noOfDays / 365;
                return noOfYears == 1? (addA ? "a year" : "year") : (noOfYears + " years");
            } else if (noOfDays >= 30) {
                int noOfMonths = noOfDays / 30;
                return noOfMonths == 1? (addA ? "a month" : "month") : (noOfMonths + " months");
            } else if (noOfDays >= 14 || (noOfDays >= 7 && !startInDays)) {
                int noOfWeeks = noOfDays / 7;
                return noOfWeeks == 1? (addA ? "a week" : "week") : (noOfWeeks + " weeks");
            } else {
                return noOfDays == 1? (addA ? "a day" : "day") : (noOfDays + " days");
            }
        }
    }

    /**
     * Caches a card's child views once per inflated card, stored as its tag, so that a recycled
     * card skips the findViewById lookups.
     */
    private static class ViewHolder {
        private View topBackground, indicator, stampAdded, stampDismissed, itemView,
                frequencyTopLine;
        private ImageView cross, tick;
        private CircleImageView contactImage;
        private ViewGroup infoContainer, numberContainer, emailContainer, communicationContainer;
        private FlowLayout groupsContainer;
        private TextView contactName, contactNumber, contactEmail, lastTimeContacted,
                communicationNotFound, frequency;
        private ProgressBar frequencyProgressBar, communicationProgressBar;
        private FrequencyBar frequencyBar;
        private HelpIcon helpIcon;

        private ViewHolder(View view) {
            topBackground = view.findViewById(R.id.top_background);
            cross = (ImageView) view.findViewById(R.id.cross);
            tick = (ImageView) view.findViewById(R.id.tick);
            indicator = view.findViewById(R.id.indicator);
            stampAdded = view.findViewById(R.id.stamp_added);
            stampDismissed = view.findViewById(R.id.stamp_dismissed);
            contactImage = (CircleImageView) view.findViewById(R.id.contact_image);
            infoContainer = (ViewGroup) view.findViewById(R.id.info_container);
            groupsContainer = (FlowLayout) view.findViewById(R.id.groups_container);
            contactName = (TextView) view.findViewById(R.id.contact_name);
            numberContainer = (ViewGroup) view.findViewById(R.id.phone_container);
            contactNumber = (TextView) view.findViewById(R.id.contact_number);
            emailContainer = (ViewGroup) view.findViewById(R.id.email_container);
            contactEmail = (TextView) view.findViewById(R.id.contact_email);
            lastTimeContacted = (TextView) view.findViewById(R.id.last_time_contacted);
            communicationContainer = (ViewGroup) view.findViewById(R.id.communication_container);
            communicationNotFound = (TextView) view.findViewById(R.id.communication_not_found);
            communicationProgressBar = (ProgressBar) view.findViewById(R.id.communication_progress_bar);
            frequencyTopLine = view.findViewById(R.id.frequency_top_line);
            frequencyProgressBar = (ProgressBar) view.findViewById(R.id.frequency_progress_bar);
            frequency = (TextView) view.findViewById(R.id.frequency);
            frequencyBar = (FrequencyBar) view.findViewById(R.id.frequency_bar);
            helpIcon = (HelpIcon) view.findViewById(R.id.help_icon);
            itemView = topBackground.getRootView();
            // Closing the help hides the icon on this card only.
            helpIcon.setCallback(new Callback<Boolean>() {
                @Override
                public void call(Boolean forOkay) {
                    helpIcon.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Inflates a chip with no parent and appends it, so the chip takes the group container's
     * default layout params.
     */
    private void addGroup(String name, ViewGroup groups) {
        TextView groupTextView = (TextView) View.inflate(this, R.layout.group_item_view, null);
        groupTextView.setText(name);
        groups.addView(groupTextView);
    }
}
