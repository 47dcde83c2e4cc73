/*
 * Turns a notification action into a dialog or screen for one contact, with the contact id taken
 * from the CONTACT_ID long extra. onCreate sends its launching intent through onNewIntent, so a
 * first launch and a later delivery to the same instance follow one path. The action string picks
 * the path: the done dialog, a reminder screen for snooze, a share dialog, a missed-call dialog, a
 * subscribe dialog or a call dialog. Several paths finish the activity when their dialog is
 * dismissed, and snooze finishes once the reminder screen returns.
 */
package com.pririvik.app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.dailog.CallDialog;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.DoneOptionDialog;
import com.pririvik.app.ui.dailog.MissedCallDialog;
import com.pririvik.app.ui.views.FacebookShareLinkDialog;
import com.pririvik.app.util.NotificationUtils;
import com.pririvik.app.util.Utils;

public class NotificationDialogActivity extends BaseFragmentActivity {
    /**
     * Key of the contact id extra. It is also forwarded under the same key to SetReminderActivity.
     */
    public static final String CONTACT_ID = "CONTACT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onNewIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            // Done and snooze act only when the id extra is present. Without it, neither opens
            // anything.
            if (extras != null && extras.containsKey(CONTACT_ID)) {
                long contactId = extras.getLong(CONTACT_ID);
                if ("ACTION_DONE".equals(action)) {
                    DoneOptionDialog doneOptionDialog = new DoneOptionDialog(this, R.style.DialogSlideAnim);
                    // The activity ends with the dialog, as for the other actions.
                    doneOptionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    doneOptionDialog.show(Contact.load(contactId));
                } else if ("ACTION_SNOOZE".equals(action)) {
                    Intent setReminderIntent = new Intent(this, SetReminderActivity.class);
                    setReminderIntent.putExtra(CONTACT_ID, contactId);
                    // The request code 1020 is matched in onActivityResult, which finishes this
                    // activity whatever result the reminder screen returns.
                    startActivityForResult(setReminderIntent, 1020);
                }
            }

            // This chain is checked separately from the done/snooze chain, so each action string
            // is handled by whichever chain names it.
            if ("ACTION_SHOW_COPY_TO_CLIPBOARD".equals(action)) {
                new FacebookShareLinkDialog(this).show();
            } else if ("ACTION_MISSED_CALL".equals(action)) {
                String number = intent.getStringExtra("number");
                Long contactId = intent.getLongExtra(CONTACT_ID, -1);
                // -1 marks a missing id. The activity then finishes without showing a dialog.
                if (contactId == -1) {
                    finish();
                } else {
                    MissedCallDialog dialog = new MissedCallDialog(this);
                    dialog.setNumber(number);
                    dialog.setContact(Contact.load(contactId));
                    dialog.setOwnerActivity(this);
                    dialog.show();
                }

            } else if ("ACTION_SUBSCRIBE".equals(action)) {
                CommonDialogs.showSubscribeDialog(this, R.string.subscribe, R.string.chat_head_require_subscribe, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else if ("ACTION_CALL_DIALOG".equals(action) || Utils.isNotEmpty(action) && action.contains("ACTION_CALL_DIALOG")) {
                // Passes -999 to NotificationUtils.cancel before reading the id, so this happens
                // even when the activity then finishes without a dialog.
                NotificationUtils.cancel(this, -999);
                Long contactId = intent.getLongExtra(CONTACT_ID, -1);
                if (contactId == -1) {
                    finish();
                } else {
                    CallDialog dialog = new CallDialog(this);
                    dialog.setContact(Contact.load(contactId));
                    dialog.setComingFrom(CallDialog.ComingFrom.NOTIFICATION);
                    // Dialing goes through the owner activity, as for the missed-call dialog.
                    dialog.setOwnerActivity(this);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the snooze request ends the activity here. Other request codes leave it open.
        if (requestCode == 1020) {
            finish();
        }
    }
}
