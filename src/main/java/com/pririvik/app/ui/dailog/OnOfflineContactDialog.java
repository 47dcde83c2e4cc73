/*
 * Shows a bottom sheet of check boxes that switch a contact's location alert, notes popups and
 * seven kinds of activity tracking on or off. setContact must be called before show(), which
 * copies the contact's current flags into the boxes after the dialog appears. Each click flips the
 * matching contact flag, mirrors it on the box and ends with contact.save(), unless a subscription
 * check returns early. Enabling a location alert for a contact without a resolved user id goes
 * through the place picker, whose result sets the coordinates and saves the contact again.
 */
package com.pririvik.app.ui.dailog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.pririvik.app.R;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.ui.views.BaseCustomCheckBox;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.Utils;

/**
 * Holds the contact being edited and one box per option; the boxes are bound once in init().
 */
public class OnOfflineContactDialog extends Dialog implements View.OnClickListener {

    private Contact contact;

    private BaseCustomCheckBox locationAlertOption;
    private BaseCustomCheckBox notesPopups;

    private BaseCustomCheckBox callOption;
    private BaseCustomCheckBox emailOption;
    private BaseCustomCheckBox textOption;
    private BaseCustomCheckBox messagingOption;
    private BaseCustomCheckBox socialOption;
    private BaseCustomCheckBox meetingOption;
    private BaseCustomCheckBox manualOption;

    public OnOfflineContactDialog(Context context) {
        super(context, R.style.DialogSlideAnim);
        init();
    }

    /**
     * Runs once from the constructor, so the views exist before setContact or show.
     * requestWindowFeature must come before setContentView, because Android rejects feature
     * requests after content has been added.
     */
    private void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.on_offline_contact_dialog);
        getWindow().setGravity(Gravity.BOTTOM);
        // Copies the current window attributes and changes only the size, so the sheet spans the
        // full width at the bottom and is as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = getWindow();
        lp.copyFrom(window.getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        Utils.setBackgroundToDialog(this);

        locationAlertOption = (BaseCustomCheckBox) findViewById(R.id.option_location_alert);
        notesPopups = (BaseCustomCheckBox) findViewById(R.id.option_popup);

        callOption = (BaseCustomCheckBox) findViewById(R.id.option_call);
        emailOption = (BaseCustomCheckBox) findViewById(R.id.option_email);
        textOption = (BaseCustomCheckBox) findViewById(R.id.option_text);
        messagingOption = (BaseCustomCheckBox) findViewById(R.id.option_messaging);
        socialOption = (BaseCustomCheckBox) findViewById(R.id.option_social);
        meetingOption = (BaseCustomCheckBox) findViewById(R.id.option_meet_up);
        manualOption = (BaseCustomCheckBox) findViewById(R.id.option_manual);

        locationAlertOption.setOnClickListener(this);
        notesPopups.setOnClickListener(this);

        callOption.setOnClickListener(this);
        emailOption.setOnClickListener(this);
        textOption.setOnClickListener(this);
        messagingOption.setOnClickListener(this);
        socialOption.setOnClickListener(this);
        meetingOption.setOnClickListener(this);
        manualOption.setOnClickListener(this);

    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    @Override
    public void show() {
        // The dialog is shown first and the boxes are filled afterwards; with a null contact it
        // still appears, and the boxes keep whatever state the layout gave them.
        super.show();

        if (contact == null) {
            Log.d(getClass().getSimpleName(), "contact MUST NOT BE NULL.");
        } else {

            // The two alert settings can be null. Null shows the box unchecked and makes it
            // unclickable, so its onClick never fires.
            Boolean enableLocation = contact.isLocationAlertEnabled();
            if(enableLocation != null){
                locationAlertOption.setChecked(enableLocation);
            } else {
                locationAlertOption.setChecked(false);
                locationAlertOption.setClickable(false);
            }

            Boolean enablePopups = contact.isNotesPopupsEnabled();
            if(enablePopups != null){
                notesPopups.setChecked(enablePopups);
            } else {
                notesPopups.setChecked(false);
                notesPopups.setClickable(false);
            }

            // Tracking flags are plain booleans, and these boxes always stay clickable.
            callOption.setChecked(contact.isTrackingCall());
            emailOption.setChecked(contact.isTrackingEmail());
            textOption.setChecked(contact.isTrackingText());
            messagingOption.setChecked(contact.isTrackingMessaging());
            socialOption.setChecked(contact.isTrackingSocialMedia());
            meetingOption.setChecked(contact.isTrackingMeetUpDetection());
            manualOption.setChecked(contact.isTrackingManual());

        }

    }

    @Override
    public void onClick(final View v) {
        // Every view registered in init() is a BaseCustomCheckBox, so this cast holds for each
        // click routed here.
        final BaseCustomCheckBox checkBox = (BaseCustomCheckBox) v;

        switch (v.getId()) {

            case R.id.option_location_alert:
                // For a contact with a resolved user id, the location alert can be switched
                // without choosing a place; for any other contact, enabling it requires picking
                // one.
                if (contact.resolvedUserId != null) {

                    // to disable location alert option
                    if (checkBox.isChecked()) {
                        // Turning the alert off never checks the subscription, in either branch.
                        contact.setLocationAlertEnabled(false);
                        checkBox.setChecked(false);
                    } else {

                        // to enable location alert option
                        if (Equal.not(Utils.checkSubscriptions(), SubscriptionStatus.BUSINESS)
                                && Equal.not(Utils.checkSubscriptions(), SubscriptionStatus.TRIAL)) {
                            // no business or trial subscription
                            CommonDialogs.showSubscribeDialog(getOwnerActivity(),
                                    R.string.subscribe, R.string.on_off_location_alert_require_subscription);
                            // Returning here skips the save at the end, so the contact and the box
                            // stay unchanged while the subscribe dialog is shown.
                            return;
                        } else {
                            contact.setLocationAlertEnabled(true);
                            checkBox.setChecked(true);
                        }
                    }

                } else {

                    if (checkBox.isChecked()) {
                        contact.setLocationAlertEnabled(false);
                        checkBox.setChecked(false);
                    } else {
                        // If the owner activity isn't a BaseFragmentActivity, nothing is launched,
                        // and the save below still runs on the unchanged contact.
                        if (getOwnerActivity() instanceof BaseFragmentActivity) {

                            if (Equal.not(Utils.checkSubscriptions(), SubscriptionStatus.BUSINESS)
                                    && Equal.not(Utils.checkSubscriptions(), SubscriptionStatus.TRIAL)) {
                                // no business or trial subscription
                                CommonDialogs.showSubscribeDialog(getOwnerActivity(),
                                        R.string.subscribe, R.string.on_off_location_alert_require_subscription);
                                return;
                            }

                            // Request code 429 marks the place picker result. The listener runs
                            // after this method has already saved. On RESULT_OK it writes the
                            // picked place's coordinates, city and country, enables the alert,
                            // saves again and checks the box. Any other result leaves the box
                            // unchecked and returns false.
                            Intent placePicker = new Intent(getOwnerActivity(), PlacePicker.class);
                            ((BaseFragmentActivity) getOwnerActivity())
                                    .startActivityForResult(placePicker, 429, new PreferenceManager.OnActivityResultListener() {
                                        @Override
                                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                            if (resultCode == Activity.RESULT_OK) {
                                                Location location = PlacePicker.getLocation();
                                                contact.locationAlertLat = location.latitude;
                                                contact.locationAlertLon = location.longitude;
                                                contact.city = location.city;
                                                contact.country = location.countryName;
                                                contact.setLocationAlertEnabled(true);
                                                contact.save();
                                                checkBox.setChecked(true);
                                                return true;
                                            }
                                            return false;
                                        }
                                    });
                        }
                    }

                }
                break;
            case R.id.option_popup:
                // Only turning popups on needs a subscription, and any status except
                // NO_SUBSCRIPTION passes; turning them off is always allowed.
                if (!checkBox.isChecked()) {
                    if (Utils.checkSubscriptions().equals(SubscriptionStatus.NO_SUBSCRIPTION)) {
                        CommonDialogs.showSubscribeDialog(getOwnerActivity(),
                                R.string.subscribe, R.string.on_off_notes_popups_require_subscription);
                        return;
                    }
                }
                // The new flag is the inverse of the box's state before toggle(), so the flag and
                // the box end up equal.
                contact.setNotesPopupsEnabled(checkBox.isChecked() ? false : true);
                checkBox.toggle();
                break;
            case R.id.option_call:
                // Every tracking option follows the same pattern: set the flag to the opposite of
                // the box, then toggle the box to match.
                contact.setTrackingCall(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_email:
                contact.setTrackingEmail(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_text:
                contact.setTrackingText(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_messaging:
                contact.setTrackingMessaging(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_social:
                contact.setTrackingSocialMedia(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_meet_up:
                contact.setTrackingMeetUpDetection(!checkBox.isChecked());
                checkBox.toggle();
                break;
            case R.id.option_manual:
                contact.setTrackingManual(!checkBox.isChecked());
                checkBox.toggle();
                break;
        }
        // One save covers every branch that reaches the end of the switch; the early returns skip
        // it.
        contact.save();
    }

}
