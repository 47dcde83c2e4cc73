/*
 * Lets the user set a reminder to get in touch with one or more contacts, with a time slot picked
 * from a popup menu and a reason typed into an editable field. onCreate reads an optional contact
 * id, and setViews then builds the contact grid, the default reason and the time popup, and shows
 * that contact first. The floating button opens a picker, and its result is appended to the static
 * selectedContacts list and redrawn by insertViews. The OK button turns whenToPledge and the
 * reason into a manual touch, a note, an analytics event and an update event for each selected
 * contact, then closes the screen.
 */
package com.pririvik.app.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.core.events.ReachoutUpdateEvent;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.ui.views.PririvikImageView;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class SetReminderActivity extends BaseFragmentActivity implements
        View.OnClickListener, PopupMenu.OnMenuItemClickListener{

    /**
     * Intent extra key for the id of a contact to preselect. A missing extra reads as 0, which
     * means none.
     */
    public static final String CONTACT_ID = "CONTACT_ID";
    private LinearLayout layoutAllFriends;
    private FontTextView friendsName;
    private PririvikImageView friendsPhoto;
    private View friendsView;
    /**
     * Layout params whose side margins come from getPaddingInPixelsForSingleView(false). They are
     * reused for the action button each time it is placed in the grid.
     */
    private LinearLayout.LayoutParams params;
    private FloatingActionButton actionButton;
    /**
     * Static, so getAlreadySelectedContacts can read it without an instance. setViews replaces it
     * with an empty list on every create, and the single contact and picker results are appended
     * to it.
     */
    private static ArrayList<Contact> selectedContacts;
    private LayoutInflater inflater;
    /**
     * 0 means no preselected contact, so addSingleContact and getTouchesById skip their work.
     */
    private long contactId;

    private TextView textPledgeToMeetWhenValue;
    private EditText textPledgeToMeetWhyValue;
    /**
     * Chosen time slot label. It starts as the layout text of the when field and is replaced by
     * onMenuItemClick, and the OK button stores it as the reminder option.
     */
    private String whenToPledge;
    private PopupMenu popup;
    /**
     * Default reason text, built once in setViews. It is the fallback whenever the reason field is
     * empty, and the only text that a tap on the field clears.
     */
    private String noInteractionSince;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_reminder);
        overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.nothing);
        contactId = getIntent().getLongExtra(CONTACT_ID, 0);
        setViews();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation slides down, mirroring the slide-in set
        // in onCreate.
        overridePendingTransition(R.anim.nothing, R.anim.slide_out_to_bottom);
    }

    private void setViews() {
        findViewById(R.id.layout_user_friends_pledge).setVisibility(View.VISIBLE);
        layoutAllFriends = (LinearLayout) findViewById(R.id.layout_user_friends_grid_pledge);
        actionButton = (FloatingActionButton) findViewById(R.id.actionAddPledge);
        inflater = (LayoutInflater)getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);;
        int marginInPix = getPaddingInPixelsForSingleView(false);
        params.setMargins(marginInPix, 0, marginInPix, 0);
        // The list is reset here before addSingleContact appends to it, so contacts from an
        // earlier instance do not carry over.
        selectedContacts = new ArrayList<Contact>();

        textPledgeToMeetWhenValue = (TextView) findViewById(R.id.textPledgeToMeetWhenValue);
        textPledgeToMeetWhyValue = (EditText) findViewById(R.id.textPledgeToMeetWhyValue);
        Button btnPledgeToMeetOk = (Button) findViewById(R.id.btnPledgeToMeetOk);

        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto_condensed_light.ttf");
        textPledgeToMeetWhyValue.setTypeface(tf);
        textPledgeToMeetWhyValue.setOnClickListener(this);
        // If Contact.load returns null, or the contact has no last contact time, the date part
        // falls back to the forever string.
        Contact contact = Contact.load(contactId);
        String lastTimeContacted;
        if (contact != null && contact.lastTimeContacted != null) {
            lastTimeContacted = DateUtils.formatDateTime(contact.lastTimeContacted, "MMM d");
        } else {
            lastTimeContacted = getString(R.string.forever);
        }
        noInteractionSince = getString(R.string.no_interaction_since, lastTimeContacted);

        textPledgeToMeetWhyValue.setText(noInteractionSince);
        // Puts the cursor at the end of the default text.
        textPledgeToMeetWhyValue.setSelection(textPledgeToMeetWhyValue.length());
        textPledgeToMeetWhenValue.setOnClickListener(this);
        btnPledgeToMeetOk.setOnClickListener(this);
        actionButton.setOnClickListener(this);

        // Seeds the slot from the layout's text, so pressing OK without picking from the menu
        // stores that text.
        whenToPledge = textPledgeToMeetWhenValue.getText().toString();
        popup = new PopupMenu(getActivity(), textPledgeToMeetWhenValue);
        popup.getMenuInflater().inflate(R.menu.pledge_to_meet_when_menu, popup.getMenu());
        // Slots are hidden only once, when the popup is built here. They are not checked again if
        // the screen stays open.
        hideMenuItemsIfNecessary(popup.getMenu());
        popup.setOnMenuItemClickListener(this);
        // Must run after noInteractionSince is set, because a time-type touch shows that text.
        initPledgeView();
        if (contactId != 0) {
            addSingleContact();
        }
    }

    /**
     * Hides the time slots whose cut-off has already passed today. One mutable time is set to
     * today's date at 8:50 and then only its hour is moved, so the cut-offs are 8:50, 11:50, 16:50
     * and 20:50 in the default time zone. At 12:00, for example, morning and afternoon are hidden
     * while evening and late evening stay.
     */
    private void hideMenuItemsIfNecessary(Menu menu) {
        DateTime now = DateTime.now();
        MutableDateTime morningTimeNow = new MutableDateTime(
                now.year().get(), now.monthOfYear().get(), now.dayOfMonth().get(), 8, 50, 0, 0);

        if (morningTimeNow.isBeforeNow()) {
            menu.findItem(R.id.morning).setVisible(false);
        }
        morningTimeNow.setHourOfDay(11);
        if (morningTimeNow.isBeforeNow()) {
            menu.findItem(R.id.afternoon).setVisible(false);
        }
        morningTimeNow.setHourOfDay(16);
        if (morningTimeNow.isBeforeNow()) {
            menu.findItem(R.id.evening).setVisible(false);
        }
        morningTimeNow.setHourOfDay(20);
        if (morningTimeNow.isBeforeNow()) {
            menu.findItem(R.id.late_evening).setVisible(false);
        }
    }

    private void initPledgeView() {
        getTouchesById();
    }

    /**
     * Replaces the default reason with one taken from the first touch stored for the contact. A
     * time-type touch keeps the default text, a manual touch uses its non-empty "text" data field,
     * and any other type, or a manual touch without text, shows the type's description. With no
     * touches, the field keeps what setViews put there.
     */
    private void getTouchesById() {
        if (contactId != 0) {
            List<TouchObject> touchObjects = TouchObject.getAllForContact(contactId);
            if (touchObjects.size() > 0) {
                TouchObject touchObject = touchObjects.get(0);
                String text = touchObject.type.getDescription();
                if (TouchObject.TouchTypes.TIME.equals(touchObject.type)) {
                    text = noInteractionSince;
                } else if (TouchObject.TouchTypes.MANUAL.equals(touchObject.type)) {
                    if (touchObject.getData() != null && Utils.isNotEmpty(touchObject.getData().optString("text"))) {
                        text = touchObject.getData().optString("text");
                    }
                }
                textPledgeToMeetWhyValue.setText(text);
                // Keeps the cursor after the text, as setViews does.
                textPledgeToMeetWhyValue.setSelection(text.length());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.textPledgeToMeetWhenValue:
                popup.show();
                break;
            case R.id.textPledgeToMeetWhyValue:
                String text = textPledgeToMeetWhyValue.getText().toString();
                // Clears the field on tap only while it still holds the default text, ignoring
                // case, so a reason the user typed is kept.
                if (noInteractionSince.equalsIgnoreCase(text)) {
                    textPledgeToMeetWhyValue.setText("");
                }
                break;
            case R.id.actionAddPledge:
                Intent addPledgeIntent = new Intent(getActivity(), PickerListActivity.class);
                addPledgeIntent.putExtra("PICKER_ACTION", 3);
                addPledgeIntent.putExtra("PICKER_HEADING",
                        getString(R.string.picker_heading_pledge));
                // The listener passed here handles this picker's result.
                startActivityForResult(addPledgeIntent, 1003, new PreferenceManager.OnActivityResultListener() {
                    @Override
                    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                        // A result without data or extras leaves both the grid and the list
                        // unchanged.
                        if (data != null && data.getExtras() != null)
                        {
                            layoutAllFriends.removeView(actionButton);
                            // Clears every row before the rebuild, because insertViews redraws the
                            // whole list and not just the new picks.
                            layoutAllFriends.removeAllViews();
                            long [] addressBookIds = data.getLongArrayExtra("addressBookIds");
                            if (addressBookIds != null) {
                                // Ids with no matching contact are skipped. Found contacts are
                                // appended, not merged, so contacts already in the list stay and
                                // the grid shows earlier and new picks together.
                                for (Long id : addressBookIds) {
                                    Contact contact = Contact.fetchByAddressBookId(id);
                                    if (contact != null) {
                                        selectedContacts.add(contact);
                                    }
                                }
                                insertViews(selectedContacts);
                            }
                        }
                        return true;
                    }
                });
                break;
            case R.id.btnPledgeToMeetOk:
                // Without the overlay permission, the dialog below decides when the screen closes.
                // With it, the screen closes right after saving.
                boolean hasOverlayPermission = PririvikApplication.
                        hasPermission(Manifest.permission.SYSTEM_ALERT_WINDOW);
                if (!hasOverlayPermission) {
                    PreferenceManager.OnActivityResultListener closeActivityListener = new PreferenceManager.OnActivityResultListener() {
                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                            finish();
                            return true;
                        }
                    };
                    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    };
                    // Both the dialog's result listener and its cancel button call finish.
                    CommonDialogs.showDrawOverOtherAppsDialog(SetReminderActivity.this,
                            closeActivityListener, cancelListener);
                }
                // The saving below runs whether or not the dialog was shown.
                if (whenToPledge != null) {
                    String whyToPledge = textPledgeToMeetWhyValue.getText().toString();
                    for (Contact contact : selectedContacts) {
                        if (contact != null) {
                            // An empty reason falls back to the default text, both here and in the
                            // note below.
                            TouchGenUtils.createTouchForPledge(contact.getId(),
                                    TouchObject.TouchTypes.MANUAL,
                                    whenToPledge,
                                    Utils.isNotEmpty(whyToPledge) ? whyToPledge : noInteractionSince);
                            new Note(contact.getId(), getString(R.string.reminder_added,
                                    Utils.isNotEmpty(whyToPledge) ? whyToPledge : noInteractionSince)).save();
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("ContactId", String.valueOf(contact.id));
                            params.put("Reminder Option", whenToPledge);
                            GAUtils.logEvent(SetReminderActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT,
                                    "Reminder Created", params);
                            // Posted once per saved contact, so a reminder for several contacts
                            // sends several events.
                            EventBus.getDefault().post(new ReachoutUpdateEvent());
                        }
                    }
                }
                if (hasOverlayPermission) {
                    finish();
                }
                break;
        }
    }

    /**
     * Matches the item title, ignoring case, against the fixed labels and stores the canonical
     * label in both whenToPledge and the when field. A title that matches none of them leaves both
     * unchanged. Always returns true to mark the click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String selectedOption = item.getTitle().toString();
        if (selectedOption.equalsIgnoreCase("Morning (9 AM)")) {
            whenToPledge = "Morning (9 AM)";
            textPledgeToMeetWhenValue.setText("Morning (9 AM)");
        } else if (selectedOption.equalsIgnoreCase("Afternoon (12 PM)")) {
            whenToPledge = "Afternoon (12 PM)";
            textPledgeToMeetWhenValue.setText("Afternoon (12 PM)");
        } else if (selectedOption.equalsIgnoreCase("Evening (5 PM)")) {
            whenToPledge = "Evening (5 PM)";
            textPledgeToMeetWhenValue.setText("Evening (5 PM)");
        } else if (selectedOption.equalsIgnoreCase("Late Evening (9 PM)")) {
            whenToPledge = "Late Evening (9 PM)";
            textPledgeToMeetWhenValue.setText("Late Evening (9 PM)");
        } else if (selectedOption.equalsIgnoreCase("Tomorrow")) {
            whenToPledge = "Tomorrow";
            textPledgeToMeetWhenValue.setText("Tomorrow");
        } else if (selectedOption.equalsIgnoreCase("This Week")) {
            whenToPledge = "This Week";
            textPledgeToMeetWhenValue.setText("This Week");
        } else if (selectedOption.equalsIgnoreCase("This Weekend")) {
            whenToPledge = "This Weekend";
            textPledgeToMeetWhenValue.setText("This Weekend");
        } else if (selectedOption.equalsIgnoreCase("Next Week")) {
            whenToPledge = "Next Week";
            textPledgeToMeetWhenValue.setText("Next Week");
        } else if (selectedOption.equalsIgnoreCase("Next Weekend")) {
            whenToPledge = "Next Weekend";
            textPledgeToMeetWhenValue.setText("Next Weekend");
        } else if (selectedOption.equalsIgnoreCase("This Month")) {
            whenToPledge = "This Month";
            textPledgeToMeetWhenValue.setText("This Month");
        } else if (selectedOption.equalsIgnoreCase("Next Month")) {
            whenToPledge = "Next Month";
            textPledgeToMeetWhenValue.setText("Next Month");
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard for the reason field before the base class tears down.
        hideKeyboard(textPledgeToMeetWhyValue);
        super.onDestroy();
    }

    /**
     * Derives side padding for a grid cell from the screen width in dp: a third of the width,
     * minus 70, halved, then converted back to pixels. The margin variant removes 16 more pixels.
     * Example: 1080 px at density 3 gives 360 dp, then (120 − 70) / 2 = 25 dp, which is 75 px for
     * a contact cell and 59 px for the button margin.
     */
    private int getPaddingInPixelsForSingleView(boolean isViewContact) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        int padding_in_dp = (screenWidthDp / 3 - 70) / 2;
        final int padding_in_px = (int) (padding_in_dp * displayMetrics.density);
        return isViewContact ? padding_in_px : padding_in_px - 16;
    }

    /**
     * Shows the preselected contact alone in a new row, followed by the action button, and adds
     * that contact to selectedContacts. If Contact.load finds nothing, no row is added and the
     * list stays empty.
     */
    private void addSingleContact() {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setWeightSum(3);
        friendsView = inflater.inflate(
                R.layout.friends_grid_item, null, false);
        Contact singleContact = Contact.load(contactId);
        if (singleContact != null) {

            // A view can have only one parent, so the button is detached from wherever it sits
            // before being added to the new row.
            if (actionButton.getParent() != null) {
                ((ViewGroup) actionButton.getParent()).removeView(actionButton);
            }
            selectedContacts.add(singleContact);
            friendsName = (FontTextView) friendsView.findViewById(R.id.users_friend_name);
            friendsPhoto = (CircleImageView) friendsView.findViewById(R.id.users_friends_photo);
            friendsName.setText(singleContact.name);
            friendsPhoto.displayImage(singleContact.photo, PlaceholderGenerator.getInstance().getPlaceholder(singleContact.getId()));
            // Fixed 60-pixel side padding, unlike the computed padding that insertViews uses.
            friendsView.setPadding(60,0,60,0);
            linearLayout.addView(friendsView);
            actionButton.setLayoutParams(params);
            linearLayout.addView(actionButton);
            layoutAllFriends.addView(linearLayout,
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Lays the contacts out in rows of three and places the action button after the last one.
     * Example: 4 contacts give rows = 2 and columnCheck = 1, so row 0 holds three contacts and row
     * 1 holds one contact plus the button. With 3 contacts there is one full row, and the button
     * goes below it as a direct child of layoutAllFriends. An empty list builds no rows and does
     * not re-add the button.
     */
    private void insertViews(ArrayList<Contact> selectedContacts) {

        int columnCheck = selectedContacts.size() % 3;
        int rows = (int) Math.ceil(selectedContacts.size() / 3.0);
        for (int row = 0; row < rows; row++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setWeightSum(3);
            for (int j = 0; j < 3; j++) {
                // k is the flat index of the cell. Cells past the end of the list are left empty
                // in the last row.
                int k = row * 3 + j;
                if (k < selectedContacts.size()) {
                    Contact contact = selectedContacts.get(k);
                    // friendsView, friendsName and friendsPhoto are overwritten for each cell, so
                    // after the loop they refer to the last contact.
                    friendsView = inflater.inflate(R.layout.friends_grid_item, null, false);
                    friendsName = (FontTextView) friendsView.findViewById(R.id.users_friend_name);
                    friendsPhoto = (CircleImageView) friendsView.findViewById(R.id.users_friends_photo);
                    friendsName.setText(contact.name);
                    friendsPhoto.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
                    int paddingInPix = getPaddingInPixelsForSingleView(true);
                    friendsView.setPadding(paddingInPix, 0, paddingInPix, 0);
                    linearLayout.addView(friendsView);
                }
            }
            // A full last row has no room left, so the button is placed below it.
            if (columnCheck == 0 && row == rows - 1) {
                if (actionButton.getParent() != null) {
                    ((ViewGroup) actionButton.getParent()).removeView(actionButton);
                }
                actionButton.setLayoutParams(params);
                layoutAllFriends.addView(linearLayout,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutAllFriends.addView(actionButton);
            } else if (columnCheck != 0 && row == rows - 1) {
                if (actionButton.getParent() != null) {
                    ((ViewGroup) actionButton.getParent()).removeView(actionButton);
                }
                actionButton.setLayoutParams(params);
                // A partial last row takes the button as its next cell.
                linearLayout.addView(actionButton);
                layoutAllFriends.addView(linearLayout,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // Rows before the last hold contacts only.
                layoutAllFriends.addView(linearLayout,
                        new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    /**
     * Returns the address book ids of the selected contacts in list order. The array is one longer
     * than the list, so its last slot stays 0, and an empty list gives {0}. It reads the static
     * list, so it reflects the most recently created instance.
     */
    public static long[] getAlreadySelectedContacts()
    {
        long[] addressBookIds = new long[selectedContacts.size() + 1] ;
        int idx = 0;
        if (selectedContacts != null) {
            for (Contact contact : selectedContacts) {
                addressBookIds[idx] = contact.addressBookId;
                idx++;
            }
        }

        return addressBookIds;
    }
}
