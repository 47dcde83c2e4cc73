/*
 * Shows the reachout tab for one person: tags, recorded touches, last interaction, a time-of-day
 * tip, mood and status, contact actions and notes. Each part is filled from the inherited contact,
 * contactId and userProfile and from stored Tag, TouchObject and Note records. updateReachoutTab
 * builds the tab when the view is inflated and rebuilds it on swipe-to-refresh and on each
 * ReachoutUpdateEvent. Button clicks go to this fragment's onClick, which opens dialogs or starts
 * other activities. Changes made in the tab (tags, touches, notes) are written to storage straight
 * away rather than held in the fragment.
 */
package com.pririvik.app.ui.tabs;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.services.core.events.ContactsProcessedEvent;
import com.pririvik.app.services.core.events.ReachoutUpdateEvent;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.SetReminderActivity;
import com.pririvik.app.ui.communication.BaseCommunicationActivity;
import com.pririvik.app.ui.communication.MessagingActivity;
import com.pririvik.app.ui.dailog.CallDialog;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.DoneOptionDialog;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.meetup.MeetupActivity;
import com.pririvik.app.ui.views.HelpIcon;
import com.pririvik.app.ui.views.NoteView;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

import org.joda.time.DateTime;
import org.joda.time.Hours;

/**
 * The fragment is both the event subscriber and the shared click listener for the action buttons,
 * telling them apart by view id in onClick.
 */
public class ReachoutTabFragment extends BasePersonTabFragment implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscription for the whole
        // fragment lifetime, so events can arrive while no view exists; onEventMainThread checks
        // for that.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reachout_tab, container, false);
        // getView() is still null inside onCreateView, so the freshly inflated view is passed in
        // explicitly.
        updateReachoutTab(view);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activitySwipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh fires after onCreateView has returned, so getView() is valid here.
                // The update runs synchronously, so the spinner can be stopped right after it.
                updateReachoutTab(getView());
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        return view;
    }

    /**
     * Called again on every refresh and event, so each setter re-binds its listeners and clears
     * any list it fills before adding rows. Mood, status and social feed are only set when
     * userProfile is non-null; the other sections are always refreshed.
     */
    public void updateReachoutTab(View view) {

        if (userProfile != null) {
            addStatusIfIsNotMe(view);
            setSocialFeed(view);
        }

        setTags(view);
        checkAndAddTouchesOfUser(view);
        setLastInteraction(view);
        setTip(view);
        setReachoutActions(view);
        setActions(view);
        setNotes(view);
    }

    /**
     * Loads the contact's stored tags into the TagGroup and persists later edits as they happen.
     */
    private void setTags(View view) {
        try {
            TagGroup tagGroup = (TagGroup) view.findViewById(R.id.tag_group);
            tagGroup.clearFocus();
            tagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {

                @Override
                public void onAppend(TagGroup tagGroup, String tag) {
                    // Edits are stored only on BUSINESS, PROFESSIONAL or TRIAL subscriptions. With
                    // NO_SUBSCRIPTION a dialog is shown and nothing is written to Tag storage,
                    // although the tag remains in the group on screen.
                    switch (Utils.checkSubscriptions()) {
                        case BUSINESS:
                        case PROFESSIONAL:
                        case TRIAL:
                            // An empty tag is not stored.
                            if (Utils.isNotEmpty(tag)) {
                                Tag.createTag(contactId, tag, false);
                            }
                            break;
                        case NO_SUBSCRIPTION:
                            CommonDialogs.showSubscribeDialog(getActivity(), R.string.subscribe, R.string.adding_tag_require_subscription_not_saved);
                            break;
                    }
                }

                @Override
                public void onDelete(TagGroup tagGroup, String tag) {
                    switch (Utils.checkSubscriptions()) {
                        case BUSINESS:
                        case PROFESSIONAL:
                        case TRIAL:
                            Tag.deleteByTagAndContactId(tag, contactId);
                            break;
                        case NO_SUBSCRIPTION:
                            CommonDialogs.showSubscribeDialog(getActivity(), R.string.subscribe, R.string.deleting_tag_require_subscription_not_saved);
                            break;
                    }
                }
            });

            // This local is declared after the listener, so the listener uses the inherited
            // contactId field, while loading uses getContactId().
            Long contactId = getContactId();
            List<Tag> tags = Tag.fetchByContactId(contactId);
            // With no stored tags, setTags is not called and the group keeps whatever it already
            // shows.
            if (!Utils.isEmpty(tags)) {
                String[] tagsArray = new String[tags.size()];
                for (int i = 0; i < tags.size(); i++) {
                    tagsArray[i] = tags.get(i).name;
                }

                tagGroup.setTags(tagsArray);
            }
        } catch (Exception e) {
            // Any failure here, including a missing or mistyped view, is logged so the rest of the
            // tab can still be built.
            Utils.logException(e);
        }
    }

    /**
     * Lists the touches stored for this contact, each removable, in a section that is collapsible
     * and starts expanded. When the profile is the user's own, the section's visibility is left
     * untouched.
     */
    private void checkAndAddTouchesOfUser(final View view) {
        if (!isMe()) {
            final Long contactId = getContactId();
            final List<TouchObject> touches = TouchObject.getAllForContact(contactId);
            if (Utils.isNotEmpty(touches)) {
                view.findViewById(R.id.layout_user_touches).setVisibility(View.VISIBLE);
                final ImageView imgExpandTouches = (ImageView) view.findViewById(R.id.img_expand_touches);
                // The up arrow matches the list being shown open.
                imgExpandTouches.setImageResource(R.drawable.icon_arrow_up);
                imgExpandTouches.setVisibility(View.VISIBLE);

                final LinearLayout layoutAllTouches = (LinearLayout) view.findViewById(R.id.layout_all_touches);
                // Clearing first stops a refresh from duplicating rows.
                layoutAllTouches.removeAllViews();
                layoutAllTouches.setVisibility(View.VISIBLE);
                for (final TouchObject touch : touches) {
                    final View touchView = layoutInflater.inflate(R.layout.personal_tab_list_item, layoutAllTouches, false);
                    touchView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    TextView touchTextView = (TextView) touchView.findViewById(R.id.listitem_text);
                    touchTextView.setText(touch.getLongDescription());

                    View removeItem = touchView.findViewById(R.id.removeItem);
                    removeItem.setVisibility(View.VISIBLE);
                    removeItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Invalidates just this touch. Posting ContactsProcessedEvent lets
                            // other subscribers react to the changed touches.
                            TouchObject.invalidateTouches(contact, Arrays.asList(touch), true);
                            EventBus.getDefault().post(new ContactsProcessedEvent());
                            layoutAllTouches.removeView(touchView);

                            // Re-queries storage rather than counting child views to decide
                            // whether the section should collapse. For example, removing the last
                            // of two touches leaves zero, which hides both the list and the arrow.
                            List<TouchObject> touches = TouchObject.getAllForContact(contactId);
                            if (touches.size() == 0) {
                                layoutAllTouches.setVisibility(View.GONE);
                                imgExpandTouches.setVisibility(View.GONE);
                            }

                            // Re-runs the expand on the shortened list so its height follows the
                            // removed row.
                            Utils.expand(layoutAllTouches, false);

                            HashMap<String, String> params = new HashMap<>();
                            params.put("ContactId", String.valueOf(contactId));
                            params.put("Touch Type", touch.type.name());
                            GAUtils.logEvent(ReachoutTabFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Touch Deleted", params);
                        }
                    });

                    layoutAllTouches.addView(touchView);
                }

                view.findViewById(R.id.layout_user_touches_header).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the header shows or hides the list and updates the arrow icon.
                        Utils.slideToggle(layoutAllTouches, imgExpandTouches);
                    }
                });

            } else {
                view.findViewById(R.id.layout_user_touches).setVisibility(View.GONE);
            }
        }
    }

    private void setLastInteraction(View view) {
        LinearLayout lastInteractionContainer = (LinearLayout) view.findViewById(R.id.layout_user_last_interaction);
        // Hidden for the user's own profile or when no contact time is stored.
        if (!isMe() && contact.lastTimeContacted != null) {
            lastInteractionContainer.setVisibility(View.VISIBLE);
            TextView lastInteraction = (TextView) view.findViewById(R.id.last_interaction);
            String lastInteractionStr = Utils.humanTimeBefore(contact.lastTimeContacted, false);
            if (contact.lastContactMethod != null) {
                // Appends the contact method in brackets after the relative time, e.g. the time
                // text followed by " (" + throughText + ")".
                lastInteractionStr += " (" + contact.lastContactMethod.getThroughText() + ")";
            }
            lastInteraction.setText(lastInteractionStr);
        } else {
            lastInteractionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Picks a tip from the hour in the contact's own time zone. From 04:00 to 07:59 the tip is
     * pink and counts hours until 08:00. From 08:00 to 21:59 it is green and counts hours left
     * until 22:00. Otherwise it is pink and counts hours until the next 08:00.
     */
    private void setTip(View view) {
        DateTime dateTime = contact.getCurrentTime();
        // Without a known current time for the contact, the tip view is left as it was.
        if (dateTime != null) {
            int hour = dateTime.getHourOfDay();
            TextView tipView = (TextView) view.findViewById(R.id.tip);
            String tipText;
            int backgroundColor;
            DateTime contactTime;
            int hoursLeft;

            if (hour < 22 && hour >= 4) {
                if (hour >= 4 && hour < 8) {
                    backgroundColor = R.color.pink;
                    contactTime = dateTime.withTime(8, 0, 0, 0);
                    // hoursBetween counts whole hours only, so 05:30 to 08:00 gives 2. Math.abs
                    // keeps the count positive.
                    hoursLeft = Math.abs(Hours.hoursBetween(dateTime, contactTime).getHours());

                    tipText = getString(R.string.reachout_tip_early, contact.name, hoursLeft);
                } else {
                    backgroundColor = R.color.green_pririvik;
                    // For example, at 15:40 this gives 22 - 15 = 7.
                    hoursLeft = 22 - hour;

                    tipText = getString(R.string.reachout_tip, hoursLeft);
                }
            } else {
                // From 22:00 the next 08:00 is tomorrow; between midnight and 03:59 it is today.
                // For example, 23:30 to tomorrow 08:00 truncates to 8, and 02:15 to 08:00
                // truncates to 5.
                if (hour >= 22) {
                    contactTime = dateTime.plusDays(1).withTime(8, 0, 0, 0);
                } else {
                    contactTime = dateTime.withTime(8, 0, 0, 0);
                }

                backgroundColor = R.color.pink;
                hoursLeft = Math.abs(Hours.hoursBetween(dateTime, contactTime).getHours());
                tipText = getString(R.string.reachout_tip_late, contact.name, hoursLeft);
            }

            // Truncation can give zero, e.g. 07:30 to 08:00. In that case the green tip is shown
            // instead, with 22 - 7 = 15 hours. At hour 0 the expression uses 8, giving 14.
            if (hoursLeft <= 0) {
                backgroundColor = R.color.green_pririvik;
                tipText = getString(R.string.reachout_tip, 22 - (hour <= 0 ? 8 : hour));
            }

            tipView.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColor));
            tipView.setText(tipText);
        }
    }

    /**
     * Only for another person who has a mood intensity or a status text. Each one on its own is
     * enough to reveal the mood/status row.
     */
    private void addStatusIfIsNotMe(View view) {
        if (!isMe() && (userProfile.intensity != null || Utils.isNotEmpty(userProfile.status))) {

            Button btnSetMood = (Button) view.findViewById(R.id.btn_set_mood);
            TextView statusTextView = (TextView) view.findViewById(R.id.contact_status);
            // Disabling the status text keeps it display-only.
            statusTextView.setEnabled(false);
            if (userProfile.intensity != null) {
                int icon = userProfile.intensity.getIcon();
                btnSetMood.setBackgroundResource(icon);
                view.findViewById(R.id.layout_user_mood_status).setVisibility(View.VISIBLE);
            }
            if (Utils.isNotEmpty(userProfile.status)) {
                statusTextView.setText(userProfile.status);
                view.findViewById(R.id.layout_user_mood_status).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * All four contact buttons share this fragment as listener; see onClick.
     */
    private void setReachoutActions(View view) {
        view.findViewById(R.id.call).setOnClickListener(this);
        view.findViewById(R.id.text).setOnClickListener(this);
        view.findViewById(R.id.meetup).setOnClickListener(this);
        view.findViewById(R.id.more).setOnClickListener(this);

        final HelpIcon icon = (HelpIcon) view.findViewById(R.id.help_icon);
        // The help icon is shown only while isNotYetShown reports true, and its callback hides it
        // again.
        if (icon.isNotYetShown()) {
            icon.setVisibility(View.VISIBLE);
            icon.setCallback(new Callback<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    icon.setVisibility(View.GONE);
                }
            });
        }
    }

    private void setActions(View view) {
        view.findViewById(R.id.layout_reachout).setOnClickListener(this);
        view.findViewById(R.id.layout_reminder).setOnClickListener(this);
        view.findViewById(R.id.layout_update_interaction).setOnClickListener(this);
    }

    /**
     * Builds the notes section. The newest note is shown on top, and a collapsible list below
     * holds every note plus any new note fields added with the button.
     */
    private void setNotes(final View view) {
        final ViewGroup layoutInfo = (ViewGroup) view.findViewById(R.id.layout_notes);
        layoutInfo.setVisibility(View.VISIBLE);
        final ImageView expandIcon = (ImageView) view.findViewById(R.id.img_expand_notes);
        expandIcon.setVisibility(View.VISIBLE);

        final LinearLayout listContainer = (LinearLayout) view.findViewById(R.id.layout_notes_container);
        final TextView topInfo = (TextView) view.findViewById(R.id.text_top_notes);
        // Passing the container means that with no notes at all the list is opened, so the add
        // button's entry area is visible.
        setLatestNote(topInfo, listContainer);

        final LinearLayout list = (LinearLayout) view.findViewById(R.id.layout_notes_list);
        // Cleared so that repeated updates don't stack duplicate note rows.
        list.removeAllViews();
        final List<Note> notes = contact.getNotes();
        if (Utils.isNotEmpty(notes)) {
            for (final Note note : notes) {
                final NoteView noteView = new NoteView(getContext());
                noteView.setNote(note);
                noteView.setOnDeleteListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Deletes from storage and from the list. setLatestNote then refreshes the
                        // top line, with null so the container's visibility is not forced.
                        Note.deleteById(note.getId());
                        list.removeView(noteView);

                        setLatestNote(topInfo, null);

                        // Re-runs the expand so the container's height follows the removed row.
                        Utils.expand(listContainer);
                    }
                });
                list.addView(noteView);
            }
        }

        final Button addButton = (Button) view.findViewById(R.id.add_notes);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap appends a new text field to the list. The note is saved when the field
                // loses focus, not when the button is tapped.
                EditText addNew = getEditText(R.string.notes_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, addButton, new View.OnFocusChangeListener() {
                    // Belongs to one field, so each added field remembers only its own last saved
                    // text.
                    private String savedNoteStr;

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        if (hasFocus) {
                            addButton.setText(R.string.done);
                        } else {
                            addButton.setText(R.string.add_note);
                        }

                        String newNoteStr = ((EditText) view).getText().toString();
                        // Saves only non-empty text that differs from this field's last save. For
                        // example, typing "Call back" and leaving the field saves one note;
                        // focusing and leaving again unchanged saves nothing; editing it to "Call
                        // back Friday" saves a second, separate note rather than updating the
                        // first.
                        if (!hasFocus && Utils.isNotEmpty(newNoteStr) && !newNoteStr.equals(savedNoteStr)) {
                            final Note newNote = new Note(contactId, newNoteStr);
                            newNote.save();
                            savedNoteStr = newNoteStr;
                            GAUtils.logEvent(ReachoutTabFragment.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Note Added");

                            // The top line shows the note just saved as the latest.
                            topInfo.setText(newNote.note);
                            topInfo.setVisibility(View.VISIBLE);

                            // After saving, a dialog about drawing over other apps is shown if the
                            // overlay permission is missing. Its buttons do nothing further here.
                            boolean canDrawOverlays = PririvikApplication.hasPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                            if (!canDrawOverlays) {
                                PreferenceManager.OnActivityResultListener positiveButton = new PreferenceManager.OnActivityResultListener() {
                                    @Override
                                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                        return true;
                                    }
                                };
                                DialogInterface.OnClickListener negativeButton = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                };
                                CommonDialogs.showDrawOverOtherAppsDialog((BaseFragmentActivity) getActivity(),
                                        positiveButton,
                                        negativeButton);
                            }
                        }
                    }
                });
                list.addView(addNew);

                Utils.expand(listContainer);
            }
        });

        layoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the notes header shows or hides the list and flips its arrow.
                Utils.slideToggle(listContainer, expandIcon);
            }
        });
    }

    /**
     * Shows the contact's latest note, or hides the line when there is none. A null listContainer
     * means the container's visibility is left alone.
     */
    private void setLatestNote(TextView topInfo, @Nullable LinearLayout listContainer) {
        Note latestNote = contact.getLatestNote();
        if (latestNote != null) {
            topInfo.setText(latestNote.note);
            topInfo.setVisibility(View.VISIBLE);
        } else {
            topInfo.setVisibility(View.GONE);
            if (listContainer != null) {
                listContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the shared click listener by view id.
        switch (view.getId()) {
            case R.id.call: {
                CallDialog callDialog = new CallDialog(getContext());
                callDialog.setOwnerActivity(getActivity());
                callDialog.setContact(contact);
                callDialog.setComingFrom(CallDialog.ComingFrom.PERSON_VIEW);
                callDialog.show();
                break;
            }
            case R.id.text: {
                // How messaging starts depends on the stored touches. With none, it starts without
                // a touch; with one, it starts with that touch; with several, the user first picks
                // an occasion.
                List<TouchObject> touches = TouchObject.getAllForContact(contactId);
                Intent intent = new Intent(getContext(), MessagingActivity.class);
                intent.putExtra("COMING_FROM", BaseCommunicationActivity.ComingFrom.PERSON_VIEW);
                intent.putExtra("COMMA_SEPARATED_IDS_STR", String.valueOf(contact.getId()));

                if (Utils.isNotEmpty(touches) && touches.size() > 1) {
                    final ItemSelectionDialog dialog = new ItemSelectionDialog(getContext(), R.style.DialogSlideAnim);
                    dialog.show(R.string.occasion_capitalized, touches, new ItemSelectionDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(ItemSelectionDialog.Selectable item) {
                            dialog.dismiss();
                            // The chosen item's id is used to load its TouchObject from storage.
                            MessagingActivity.MessagingActivityIntent.startWithTouchObjectForSingleContact(getContext(), TouchObject.load(TouchObject.class, item.getItemId()), BaseCommunicationActivity.ComingFrom.PERSON_VIEW);
                        }
                    });
                } else if (Utils.isNotEmpty(touches) && touches.size() == 1) {
                    MessagingActivity.MessagingActivityIntent.startWithTouchObjectForSingleContact(getContext(), touches.get(0), BaseCommunicationActivity.ComingFrom.PERSON_VIEW);
                } else {
                    MessagingActivity.MessagingActivityIntent.startWithNothing(getContext(), String.valueOf(contact.getId()));
                }

                break;
            }
            case R.id.layout_update_interaction: {
                DoneOptionDialog doneOptionDialog = new DoneOptionDialog(getActivity(), R.style.DialogSlideAnim);
                doneOptionDialog.show(contact);

                break;
            }
            case R.id.more: {
                // The clicked "more" view is itself used as the arrow image for the toggle.
                Utils.slideToggle(getView().findViewById(R.id.more_container), (ImageView) view);
                break;
            }
            case R.id.layout_reminder: {
                launchPledgeToMeet();
                break;
            }
            case R.id.meetup: {
                launchMeetupPlan();
                break;
            }
            case R.id.layout_reachout: {
                try {
                    // Opens the system quick-contact card anchored on the tapped view. Failures,
                    // for example from an unusable lookup URI, are only logged.
                    ContactsContract.QuickContact.showQuickContact(getActivity(), view, contact.getLookupUri(), ContactsContract.QuickContact.MODE_MEDIUM, null);
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        }
    }

    private void launchPledgeToMeet() {
        Intent setReminderIntent = new Intent(getActivity(), SetReminderActivity.class);
        // The activity is handed only the contact id, under the "CONTACT_ID" key.
        setReminderIntent.putExtra("CONTACT_ID", contactId);
        startActivity(setReminderIntent);
    }

    private void launchMeetupPlan() {
        Intent meetupPlan = new Intent(getActivity(), MeetupActivity.class);
        // Passes a fixed title plus the contact id, under the keys "title" and "contactId".
        meetupPlan.putExtra("title", "Set Location for Meetup");
        meetupPlan.putExtra("contactId", contactId);
        startActivity(meetupPlan);
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread, so views can be touched here.
     * The view is null when the event arrives before onCreateView or after the view is destroyed,
     * and the event is then ignored.
     */
    public void onEventMainThread(ReachoutUpdateEvent event) {
        View view = getView();
        if (view != null) {
            updateReachoutTab(view);
        }
    }

}
