/*
 * Follows call-state broadcasts, using static fields to remember the last state and number between
 * receiver instances. A change to IDLE not preceded by RINGING pops the chat-head note with a
 * timer for inner-circle contacts. An outgoing call, or ringing from an inner-circle contact, pops
 * it without a timer when the contact has notes. RINGING followed by IDLE is a missed call: it
 * records a touch, stops the chat head and opens a dialog.
 */
package com.pririvik.app.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.ChatHeadService;
import com.pririvik.app.ui.NotificationDialogActivity;
import com.pririvik.app.util.DateUtils;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.TouchGenUtils;
import com.pririvik.app.util.Utils;

import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * These are static because each broadcast gets a fresh receiver instance; their values last
     * only as long as the process.
     */
    private static String lastState = "";
    private static String number = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            try {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

                // Repeats of the same state are ignored, while a null state, as on an
                // outgoing-call broadcast, always passes and is stored as the last state.
                if (state == null || !state.equals(lastState)) {

                    // Any change to IDLE pops the note with a timer for inner-circle contacts, except
                    // for missed calls.
                    if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                        log("CALL ENDING (" + number + ")");
                        // This uses the number remembered from an earlier broadcast, since the
                        // IDLE broadcast is handled before this one's extra is read.
                        Contact contact = getContactByNumber(number);

                        if (contact != null && contact.isInnerCircle()
                                && !TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
                            startService(context, contact, true);
                        }
                    }

                    if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                        String tempIncomingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

                        // An empty extra keeps the previously remembered number.
                        if (Utils.isNotEmpty(tempIncomingNumber)) {
                            number = tempIncomingNumber;
                        }

                        log("OUTGOING CALL STARTING (" + number + ")");

                        Contact contact = getContactByNumber(number);

                        if (contact != null && contact.hasNotes()) {
                            startService(context, contact, false);
                        }
                    } else {
                        String tempIncomingNumber = intent.getStringExtra("incoming_number");

                        // On RINGING the number is always overwritten, even with an empty value,
                        // so a stale number from an earlier call is not reused.
                        if (Utils.isNotEmpty(tempIncomingNumber)
                                || TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                            number = tempIncomingNumber;
                        }

                        // The IDLE block above skipped this case because the last state was
                        // RINGING, so a missed call is handled only here.
                        if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)
                                && TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {

                            log("MISSED CALL (" + number + ")");

                            Contact contact = getContactByNumber(number);
                            if (contact != null && contact.isInnerCircle()) {

                                try {
                                    JSONObject data = new JSONObject();
                                    data.putOpt("call_time", DateUtils.formatDateTime(DateTime.now(), "yyyy-MM-dd HH:mm:ss"));
                                    TouchGenUtils.createTouch(contact.getId(), TouchObject.TouchTypes.MISSED_CALL, data);
                                } catch (JSONException e) {
                                    Utils.logException(e);
                                }

                                // Removes any note popped on ringing before the missed-call dialog
                                // opens.
                                stopService(context);
                                missedCallDialog(context, contact);
                            }
                        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                            log("INCOMING CALL STARTING (" + number + ")");

                            Contact contact = getContactByNumber(number);

                            if (contact != null && contact.isInnerCircle() && contact.hasNotes()) {
                                startService(context, contact, false);
                            }
                        }
                    }

                    lastState = state;
                }
            } catch (Exception e) {
                Utils.logException(e);
            }
        }
    }

    @Nullable
    private Contact getContactByNumber(String number) {
        if (Utils.isEmpty(number)) {
            return null;
        } else {
            List<Long> contactIds = MPhone.getContactAddressBookIdsForNumber(number);
            if (!Utils.isEmpty(contactIds)) {
                for (Long contactId : contactIds) {
                    Contact contact = Contact.fetchByAddressBookId(contactId);

                    if (contact != null) {
                        return contact;
                    }
                }
            }
        }

        return null;
    }

    private void missedCallDialog(Context context, Contact contact) {
        Intent intent = new Intent(context, NotificationDialogActivity.class);
        intent.setAction("ACTION_MISSED_CALL");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Uses the static remembered number, not a value from the current intent.
        intent.putExtra("number", number);
        intent.putExtra("CONTACT_ID", contact.getId());

        context.startActivity(intent);
    }

    private void startService(final Context context, final Contact contact, final Boolean startTimer) {
        if (PririvikApplication.permissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            if (PririvikApplication.isInDebugMode()) {
                log("SYSTEM_ALERT_WINDOW permission denied.");
            }

            return;
        }

        // A future lastTimePoppedUp suppresses popups until that time; the time written below is
        // "now", so on its own it never blocks a later popup.
        if (contact.lastTimePoppedUp != null && DateTime.now().isBefore(contact.lastTimePoppedUp)) {
            return;
        }

        // The Handler binds to the calling thread's looper, and the service starts about one
        // second after onReceive returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, ChatHeadService.class);
                intent.putExtra("CHAT_HEAD_CONTACT_ID", contact.getId());
                intent.putExtra("CHAT_HEAD_START_TIMER", startTimer);
                context.startService(intent);

                GAUtils.logEvent(PhoneStateReceiver.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Note Popped Up");

                contact.lastTimePoppedUp = DateTime.now();
                contact.save();
            }
        }, 1000L);
    }

    private void stopService(Context context) {
        if (Utils.isServiceRunning(context, ChatHeadService.class)) {
            context.stopService(new Intent(context, ChatHeadService.class));
        }
    }

    private void log(String message) {
        if (PririvikApplication.isInDebugMode()) {
            Log.d("PhoneState", message);
        }
    }

}
