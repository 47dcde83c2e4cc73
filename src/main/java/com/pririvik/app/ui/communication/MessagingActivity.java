/*
 * Composes one SMS text and sends it to each phone number the user selects, optionally posting the
 * same text to Facebook or Twitter. The nested MessagingActivityIntent builds every start intent,
 * carrying a COMING_FROM origin that onCreate switches on. The origin picks one of three modes: a
 * single preset message, a random "feeling lucky" message, or a sentence assembled from phrase
 * spinners and shown in fixedMessage. ContactsAdapter loads the numbers for the inherited
 * contactIds in the background, keeps the selected subset, and ends its grid with an add cell that
 * opens a contact picker. On send, the composed text is personalised per contact and sent through
 * PririvikSmsManager off the UI thread, and the activity finishes.
 */
package com.pririvik.app.ui.communication;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.enums.Mood;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.social.post.SocialNetworkPost;
import com.pririvik.app.ui.dailog.CommonDialogs;
import com.pririvik.app.ui.dailog.FacebookPostDialog;
import com.pririvik.app.ui.picker.PickerListActivity;
import com.pririvik.app.ui.views.CircleImageView;
import com.pririvik.app.ui.views.CustomCheckBox;
import com.pririvik.app.util.Equal;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.PririvikSmsManager;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Acts as its own click listener and spinner-selection listener. onClick handles the name chip and
 * the clear-all button, and onItemSelected handles every phrase and label spinner. Both rebuild
 * the fixed message as their last step.
 */
public class MessagingActivity extends BaseCommunicationActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Only getMessagingActivityIntent sets this flag. onCreate finishes at once when the flag is
     * absent, so every start has to go through MessagingActivityIntent.
     */
    public static final String USING_MESSAGING_ACTIVITY_INTENT = "USING_MESSAGING_ACTIVITY_INTENT";

    /**
     * Extra keys shared by MessagingActivityIntent, onCreate and ContactsAdapter. In the
     * public-holiday case FEELING_LUCKY_MESSAGES and MESSAGE are alternatives, and onCreate checks
     * the array first.
     */
    public static final String MESSAGE = "MESSAGE";
    public static final String TITLE = "TITLE";
    /**
     * When this extra is present, only that contact's numbers start ticked. When it is absent,
     * inner-circle contacts start ticked.
     */
    public static final String SELECT_CONTACT_ID = "SELECT_CONTACT_ID";
    public static final String FEELING_LUCKY_MESSAGES = "FEELING_LUCKY_MESSAGES";
    public static final String TOUCH_OBJECT = "TOUCH_OBJECT";

    /**
     * Free text the user edits. In feeling-lucky mode it is the whole message; otherwise it is
     * appended after the fixed message.
     */
    private EditText messageView;
    /**
     * Read-only sentence that setFixedMessage rebuilds from the spinners. It may hold the <name>
     * placeholder, which the send loop replaces per contact.
     */
    private TextView fixedMessage;
    private RecyclerView recyclerView;

    /**
     * Phrase spinners in message order. In every array index 0 is "Blank", which getSpinnerText
     * reads as no phrase. The spinners stay null when setAutoCreatingText never runs, and
     * getSpinnerText tolerates that.
     */
    private Spinner first;
    private Spinner girlLabel;
    private TextView name;
    private Spinner boyLabel;
    private Spinner second;
    private Spinner third;
    private Spinner fourth;
    private Spinner fifth;
    private Spinner sixth;

    /**
     * null means the <name> placeholder is written. An empty string means neither name nor label
     * is written. Any other value is the chosen label word, written followed by a comma.
     */
    private String label = null;
    // Set when one label spinner resets the other, whose callback at Blank must not undo the pick.
    private boolean labelReset = false;

    private TextView contactsSelectedView;

    /**
     * Holds the public-holiday message choices from the intent. Its being non-empty is all that
     * isFeelingLucky tests, so this field alone switches getMessageToSend and the send loop into
     * feeling-lucky behaviour.
     */
    private String[] feelingLuckyArray;
    /**
     * Phrase choices for each spinner, filled by setArrays. An empty array hides its spinner.
     */
    private String[] firstArray;
    private String[] secondArray;
    private String[] thirdArray;
    private String[] fourthArray;
    private String[] fifthArray;
    private String[] sixthArray;

    /**
     * Created in onCreate after the guard. onResume and onPause use it to register and unregister
     * the sent-result receiver, and the send loop uses it to send.
     */
    private PririvikSmsManager smsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);
        // Guard against starts that bypass MessagingActivityIntent. Calling finish() inside
        // onCreate makes Android skip onResume and onPause, so their use of the still-null
        // smsManager is never reached.
        boolean usingIntentCheck = getIntent().getBooleanExtra(USING_MESSAGING_ACTIVITY_INTENT, false);
        if (!usingIntentCheck) {
            finish();
            log("USE MessagingActivityIntent TO START MessagingActivity");
            return;
        }
        smsManager = new PririvikSmsManager(this);

        final CustomCheckBox facebook = (CustomCheckBox) findViewById(R.id.facebook_container);
        final CustomCheckBox twitter = (CustomCheckBox) findViewById(R.id.twitter_container);
        final CustomCheckBox link = (CustomCheckBox) findViewById(R.id.link_check_box);
        TextView titleView = (TextView) findViewById(R.id.title);
        messageView = (EditText) findViewById(R.id.message_edit_text);
        fixedMessage = (TextView) findViewById(R.id.message_fixed);
        contactsSelectedView = (TextView) findViewById(R.id.no_of_contacts_selected);
        recyclerView = (RecyclerView) findViewById(R.id.contact_recycler_view);

        // Both social checkboxes start hidden and Twitter starts unchecked. Only the
        // public-holiday case below reveals them.
        facebook.setVisibility(View.GONE);
        twitter.setVisibility(View.GONE);
        twitter.setChecked(false);
        String title = getIntent().getStringExtra(TITLE);
        // Falls back to the default title when the extra is missing or empty.
        if (!Utils.isNotEmpty(title))
            title = getString(R.string.messaging_default_title);
        titleView.setText(title);
        // Chooses the composing mode from the origin the intent builder stored. PUBLIC_HOLIDAY and
        // EMERGENCY prefill the text. URGENT and PERSON_VIEW build spinners or a lucky button from
        // the touch object. MULTIPLE_SELECTION and unlisted origins get the generic spinners, and
        // COUNTRY_CARD leaves the composer empty.
        final ComingFrom comingFrom = (ComingFrom) getIntent().getSerializableExtra("COMING_FROM");
        switch (comingFrom) {
            case PUBLIC_HOLIDAY:
                feelingLuckyArray = getIntent().getStringArrayExtra(FEELING_LUCKY_MESSAGES);
                // With holiday message choices, the lucky button picks one at random. Otherwise
                // the single MESSAGE extra is shown, with the cursor at its start.
                if (isFeelingLucky()) setFeelingLuckyButton(feelingLuckyArray);
                else {
                    String message = getIntent().getStringExtra(MESSAGE);
                    messageView.setText(message);
                    messageView.setSelection(0);
                }
                facebook.setVisibility(View.VISIBLE);
                // The Facebook box works as a two-way switch. A click while checked unchecks it
                // directly. A click while unchecked opens FacebookPostDialog with the current text
                // and checks the box only when the dialog reports done. The real post happens
                // later, inside the send task.
                facebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same composed text that would be texted, and refuses to open
                        // the dialog when it is empty.
                        String status = getMessageToSend();
                        if (Utils.isEmpty(status))
                            showToast(R.string.status_update_empty);
                        else {
                            if (facebook.isChecked())
                                facebook.toggle();
                            else {
                                FacebookPostDialog dialog = new FacebookPostDialog(MessagingActivity.this);
                                // Appends the shared-using line to the dialog text only. status is
                                // a local copy, so messageView and fixedMessage are unchanged.
                                if (link.isChecked())
                                    status += "\n\n" + getString(R.string.shared_using_pririvik);
                                dialog.setText(status);
                                dialog.setOnDoneListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        facebook.toggle();
                                    }
                                });
                                dialog.show();
                            }
                        }
                    }
                });
                twitter.setVisibility(View.VISIBLE);
                // For holidays Twitter starts checked, and its click handler only toggles it.
                twitter.setChecked(true);
                twitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        twitter.toggle();
                    }
                });
                break;
            case EMERGENCY:
                String message = getIntent().getStringExtra(MESSAGE);
                messageView.setText(message);
                messageView.setSelection(0);
                break;
            case URGENT:
            case PERSON_VIEW:
                TouchObject touchObject = (TouchObject) getIntent().getSerializableExtra(TOUCH_OBJECT);
                // The TouchObject decides which arrays or lucky messages are used. A null extra
                // falls back to the generic phrases inside setArrays.
                setArrays(touchObject);
                break;
            case MULTIPLE_SELECTION:
                setArrays(null);
                break;
            case COUNTRY_CARD:
                //Do Nothing
                break;
            default:
                setArrays(null);
        }

        // Constructing the adapter starts the background load of numbers. The send handler later
        // reads the adapter's selectedUnformattedNumbersList directly.
        final ContactsAdapter adapter = new ContactsAdapter();
        recyclerView.setAdapter(adapter);
        // Three cells per row. The last cell is always the add button, because getItemCount adds
        // one.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // Toggling the link box is allowed only with a business, professional or trial
        // subscription. With no subscription a subscribe dialog shows and the box keeps its state.
        // Any value not listed here also leaves the box unchanged.
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (Utils.checkSubscriptions()) {
                    case BUSINESS:
                    case PROFESSIONAL:
                    case TRIAL:
                        link.toggle();
                        break;
                    case NO_SUBSCRIPTION:
                        CommonDialogs.showSubscribeDialog(MessagingActivity.this, R.string.subscribe, R.string.exclude_link_dialog_message);
                        break;
                }
            }
        });

        findViewById(R.id.message_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests SEND_SMS first. Work continues only when approved[0] is true; a denial
                // does nothing further.
                PermissionsRequest.request(MessagingActivity.this, R.string.permission_sms, true, new PermissionsCallback() {
                            @Override
                            public void onResult(Boolean... approved) {
                                if (approved[0])
                                    try {
                                        // The checks run in order: at least one number must be
                                        // selected, then the composed message must be non-empty.
                                        // Each failing check shows its own toast and stops there.
                                        if (Utils.isEmpty(adapter.selectedUnformattedNumbersList))
                                            showToast(R.string.sms_sending_select_contact);
                                        else {
                                            String message = getMessageToSend();
                                            if (Utils.isEmpty(message))
                                                showToast(R.string.sms_sending_empty_message);
                                            else {
                                                // Effectively final copy of the message so the
                                                // background Runnable can capture it.
                                                final String finalMessage = message;
                                                // Sending runs on AsyncTask's executor. Toasts are
                                                // posted back with runOnUiThread because the loop
                                                // runs off the main thread.
                                                AsyncTask.execute(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        //Initial Loading Toast
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                showToast(R.string.sms_sending_message);
                                                            }
                                                        });
                                                        int messagesSent = 0;
                                                        // Each selected number gets a fresh copy of the
                                                        // text, so personalisation for one contact never
                                                        // carries into the next. Empty entries are skipped,
                                                        // and an exception is logged per number, so one bad
                                                        // contact does not stop the remaining sends.
                                                        for (String unformmatedNumber : adapter.selectedUnformattedNumbersList) {
                                                            if (!Utils.isEmpty(unformmatedNumber)) {
                                                                try {
                                                                    String finalModifiedMessage = finalMessage;
                                                                    Contact contact = Contact.fetchByUnformattedNumber(unformmatedNumber);
                                                                    // The <name> placeholder only appears in
                                                                    // spinner-built text when no label is chosen, so the
                                                                    // replacement runs only then. A non-empty profile
                                                                    // name wins over the contact's first name; for
                                                                    // example "Hey <name>, " becomes "Hey " followed by
                                                                    // that name and ", ".
                                                                    if (!isFeelingLucky() && label == null) {
                                                                        //Replacing name field with Contact name
                                                                        String contactName;
                                                                        UserProfile userProfile = contact.getUserProfile();
                                                                        if (userProfile != null && Utils.isNotEmpty(userProfile.name))
                                                                            contactName = userProfile.name;
                                                                        else contactName = contact.getFirstName();
                                                                        finalModifiedMessage = finalModifiedMessage.replace("<name>", contactName);
                                                                    }

                                                                    //Adding string to message if checkbox is checked
                                                                    if (link.isChecked())
                                                                        finalModifiedMessage += "\n\n" + getString(R.string.sent_via_pririvik);

                                                                    // Counts only the numbers actually handed to
                                                                    // smsManager. Each counted send also records an
                                                                    // outgoing-message replenishment for the contact,
                                                                    // timestamped now.
                                                                    if (Utils.isNotEmpty(finalModifiedMessage)) {
                                                                        smsManager.sendSms(unformmatedNumber, finalModifiedMessage);

                                                                        Contact.manualReplenishment(contact, ContactMethod.OUTGOING_MESSAGE, DateTime.now());
                                                                        messagesSent++;
                                                                    }
                                                                } catch (Exception e) {
                                                                    Utils.logException(e);
                                                                }
                                                            }
                                                        }
                                                        // Final copy of the count for the UI Runnable and
                                                        // the analytics event.
                                                        final int totalMessagesSent = messagesSent;

                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // Zero sends shows the empty-number toast. Otherwise
                                                                // the count picks the plural form and fills it; for
                                                                // example 3 sends formats the plural for 3 with the
                                                                // value 3.
                                                                if (totalMessagesSent > 0) {
                                                                    showToast(getResources().getQuantityString(R.plurals.sms_sending_successful, totalMessagesSent, totalMessagesSent));
                                                                } else {
                                                                    showToast(R.string.sms_sending_empty_number);
                                                                }
                                                            }
                                                        });

                                                        //Posting to social networks if any one is checked
                                                        if (facebook.isChecked() || twitter.isChecked()) {
                                                            // Posts finalMessage as it stood before
                                                            // personalisation and without the link line, tagged
                                                            // HAPPY. The callback shows a toast per network only
                                                            // when it reports true, and it reads the checkbox
                                                            // states at that moment.
                                                            SocialNetworkPost.getInstance(MessagingActivity.this).post(finalMessage, Mood.HAPPY, facebook.isChecked(), twitter.isChecked(), new Callback<Boolean>() {
                                                                @Override
                                                                public void call(Boolean present) {
                                                                    if (present)
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (facebook.isChecked())
                                                                                    showToast(R.string.posted_facebook);
                                                                                if (twitter.isChecked())
                                                                                    showToast(R.string.tweeted);
                                                                            }
                                                                        });
                                                                }
                                                            });
                                                        }

                                                        // Logs the sent count as a dimension, under an
                                                        // action that ends with the origin's placeName.
                                                        HashMap<String, String> dimensions = new HashMap<>();
                                                        dimensions.put("No. of Contacts Texted", String.valueOf(totalMessagesSent));
                                                        GAUtils.logEvent(MessagingActivity.class.getSimpleName(), GACategory.USER_ENGAGEMENT, "Text Sent " + comingFrom.placeName, dimensions);

                                                    }
                                                });
                                                // finish() runs as soon as the task is queued. The
                                                // activity closes while sending continues, and the
                                                // result toasts come from the task.
                                                finish();
                                            }
                                        }

                                    } catch (Exception e) {
                                        // An exception from the checks or from queueing the task
                                        // is only logged. The activity then stays open, because
                                        // finish() is not reached.
                                        Utils.logException(e);
                                    }
                            }
                        }, Manifest.permission.SEND_SMS
                );
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and paired with the unregister in onPause. Each sent
        // broadcast maps its result code to a short status toast; a code not listed keeps
        // "Failed".
        smsManager.registerSmsSentSuccessfully(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log("Broadcast Receiver receiving");
                String toastMsg = "Failed";
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        toastMsg = "Transmission successful";
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        toastMsg = "Transmission failed";
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        toastMsg = "No service";
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        toastMsg = "No PDU defined";
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        toastMsg = "Radio off";
                        break;
                }
                showToast(toastMsg);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        smsManager.unregisterSmsSentSuccessfully();
    }

    @Override
    protected void showToast(@StringRes int resId) {
        // Short toast for a string resource. The String overload used by the receiver and the send
        // loop comes from the base class.
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * True only when holiday message choices came in the intent. Lucky buttons set up from a touch
     * object leave feelingLuckyArray unset, so for them this stays false.
     */
    private boolean isFeelingLucky() {
        return isArrayNotEmpty(feelingLuckyArray);
    }

    /**
     * Feeling-lucky text is sent as typed. Otherwise the fixed sentence and the free text are
     * joined by a newline, so "Hey <name>, What's up? " plus "call me" gives the sentence, "\n",
     * then "call me". An empty fixed message adds no newline, leaving only the free text.
     */
    private String getMessageToSend() {
        String message;
        if (isFeelingLucky())
            message = messageView.getText().toString();
        else {
            message = fixedMessage.getText().toString();
            if (Utils.isNotEmpty(message))
                message += "\n";
            message += messageView.getText().toString();
        }
        return message;
    }

    private void setArrays(@Nullable TouchObject touchObject) {
        // A null touch object, or a TIME or MANUAL touch, gets the generic phrases. secondArray is
        // empty here, so setAutoCreatingText hides the second spinner.
        if (touchObject == null || Equal.or(touchObject.type, TouchObject.TouchTypes.TIME, TouchObject.TouchTypes.MANUAL)) {
            firstArray = new String[]{"Blank", "Hey", "Hi", "Yo", "Howdy", "Hello", "Salam"};
            secondArray = new String[]{};
            thirdArray = new String[]{"Blank", "Been a while!", "Been a long time!", "Been too long!", "Long time no see!", "Been ages!"};
            fourthArray = new String[]{"Blank", "How're you?", "How've you been?", "Up to what?", "What's up?"};
            fifthArray = new String[]{"Blank", "Wanna hang out?", "Wanna grab a coffee?", "Wanna grab lunch?", "Wanna grab a drink?"};
            sixthArray = new String[]{"Blank", "Today?", "Tomorrow?", "This weekend?", "This week?", "Sometime?"};
            setAutoCreatingText();
            setFixedMessage();
        } else {
            switch (touchObject.type) {
                // Differs from the generic phrases only in secondArray, which offers one question
                // built from the data's "location" value. optString yields an empty string when
                // the key is missing.
                case FRIEND_IN_TOWN: {
                    String newLocation = touchObject.getData().optString("location");
                    firstArray = new String[]{"Blank", "Hey", "Hi", "Yo", "Howdy", "Hello", "Salam"};
                    secondArray = new String[]{"Blank", "You're in " + newLocation + "?"};
                    thirdArray = new String[]{"Blank", "Been a while!", "Been a long time!", "Been too long!", "Long time no see!", "Been ages!"};
                    fourthArray = new String[]{"Blank", "How're you?", "How've you been?", "Up to what?", "What's up?"};
                    fifthArray = new String[]{"Blank", "Wanna hang out?", "Wanna grab a coffee?", "Wanna grab lunch?", "Wanna grab a drink?"};
                    sixthArray = new String[]{"Blank", "Today?", "Tomorrow?", "This weekend?", "This week?", "Sometime?"};
                    setAutoCreatingText();
                    setFixedMessage();
                    break;
                }
                // Same phrases as the case above, with the second phrase stating the user's own
                // location instead of asking.
                case IN_FRIENDS_TOWN: {
                    String newLocation = touchObject.getData().optString("location");
                    firstArray = new String[]{"Blank", "Hey", "Hi", "Yo", "Howdy", "Hello", "Salam"};
                    secondArray = new String[]{"Blank", "I'm in " + newLocation + "."};
                    thirdArray = new String[]{"Blank", "Been a while!", "Been a long time!", "Been too long!", "Long time no see!", "Been ages!"};
                    fourthArray = new String[]{"Blank", "How're you?", "How've you been?", "Up to what?", "What's up?"};
                    fifthArray = new String[]{"Blank", "Wanna hang out?", "Wanna grab a coffee?", "Wanna grab lunch?", "Wanna grab a drink?"};
                    sixthArray = new String[]{"Blank", "Today?", "Tomorrow?", "This weekend?", "This week?", "Sometime?"};
                    setAutoCreatingText();
                    setFixedMessage();
                    break;
                }
                // Each lucky message is a format string whose placeholder takes the "current"
                // location. The formatted strings are written back into the array that
                // getMessageArray returned, and that array is handed to the button.
                case RESIDENCE_CHANGE: {
                    String newLocation = touchObject.getData().optString("current");
                    String[] messageArray = touchObject.getMessageArray();
                    for (int i = 0; i < messageArray.length; i++) {
                        messageArray[i] = String.format(messageArray[i], newLocation);
                    }
                    setFeelingLuckyButton(messageArray);
                    break;
                }
                // These touch types skip the spinners and only offer the lucky button.
                // feelingLuckyArray stays unset, so sending still joins fixedMessage with the
                // typed text and still replaces <name>.
                case EDUCATION_CHANGE:
                case JOB_CHANGE:
                case RELATIONSHIP_CHANGE:
                case MISSED_CALL:
                case BIRTHDAY: {
                    setFeelingLuckyButton(touchObject.getMessageArray());
                    break;
                }
                // Any other touch type sets nothing, which leaves an empty composer.
                default:
                    break;
            }
        }
    }

    private void setAutoCreatingText() {
        // Reveals the spinner row, which only this method does.
        findViewById(R.id.auto_create_text_container).setVisibility(View.VISIBLE);

        // Each phrase spinner defaults to index 1, its first real phrase, so a fresh sentence is
        // already complete. An empty array hides the spinner and leaves its listener unset.
        first = (Spinner) findViewById(R.id.first_spinner);
        if (isArrayNotEmpty(firstArray)) {
            first.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, firstArray));
            first.setSelection(1);
            first.setOnItemSelectedListener(this);
        } else first.setVisibility(View.GONE);

        // The boy label starts on its first real word and the girl label on Blank. Picking a word
        // in one of them resets the other in onItemSelected.
        String[] boys = new String[]{"Blank", "Buddy", "Bro", "Man", "Daug"};
        boyLabel = (Spinner) findViewById(R.id.boy_label);
        boyLabel.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, boys));
        boyLabel.setSelection(1);
        boyLabel.setOnItemSelectedListener(this);

        name = (TextView) findViewById(R.id.name);
        name.setOnClickListener(this);
        // The name chip starts highlighted as the active choice for the name slot.
        name.setBackgroundResource(R.drawable.border_all_green_selected);

        String[] girls = new String[]{"Blank", "Sis", "Girlfriend", "Sister", "Lady"};
        girlLabel = (Spinner) findViewById(R.id.girl_label);
        girlLabel.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, girls));
        girlLabel.setSelection(0);
        girlLabel.setOnItemSelectedListener(this);

        second = (Spinner) findViewById(R.id.second_spinner);
        if (isArrayNotEmpty(secondArray)) {
            second.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, secondArray));
            second.setSelection(1);
            second.setOnItemSelectedListener(this);
        } else second.setVisibility(View.GONE);

        third = (Spinner) findViewById(R.id.third_spinner);
        if (isArrayNotEmpty(thirdArray)) {
            third.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, thirdArray));
            third.setSelection(1);
            third.setOnItemSelectedListener(this);
        } else third.setVisibility(View.GONE);

        fourth = (Spinner) findViewById(R.id.fourth_spinner);
        if (isArrayNotEmpty(fourthArray)) {
            fourth.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, fourthArray));
            fourth.setSelection(1);
            fourth.setOnItemSelectedListener(this);
        } else fourth.setVisibility(View.GONE);

        fifth = (Spinner) findViewById(R.id.fifth_spinner);
        if (isArrayNotEmpty(fifthArray)) {
            fifth.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, fifthArray));
            fifth.setSelection(1);
            fifth.setOnItemSelectedListener(this);
        } else fifth.setVisibility(View.GONE);

        sixth = (Spinner) findViewById(R.id.sixth_spinner);
        if (isArrayNotEmpty(sixthArray)) {
            sixth.setAdapter(new ArrayAdapter<>(this, R.layout.simple_spinner_item_view, sixthArray));
            sixth.setSelection(1);
            sixth.setOnItemSelectedListener(this);
        } else sixth.setVisibility(View.GONE);

        // Wires clear-all to onClick, which reads the spinners assigned above.
        findViewById(R.id.clear_all).setOnClickListener(this);
    }

    /**
     * withArray must hold at least one entry, because Random.nextInt(0) throws
     * IllegalArgumentException. The holiday path only calls this when the array is non-empty.
     */
    private void setFeelingLuckyButton(final String[] withArray) {
        Button feelingLucky = (Button) findViewById(R.id.feeling_lucky);
        feelingLucky.setVisibility(View.VISIBLE);
        SpannableString lazyString = new SpannableString(feelingLucky.getText());
        // Strikes through characters 12 to 16 of the button's label; the end index 17 is
        // exclusive.
        lazyString.setSpan(new StrikethroughSpan(), 12, 17, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        feelingLucky.setText(lazyString);
        // Seeding from the current time gives a new sequence each time the button is set up. The
        // same Random is reused for every later click.
        final Random rand = new Random(DateTime.now().getMillis());
        messageView.setText(withArray[rand.nextInt(withArray.length)]);
        feelingLucky.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click overwrites whatever the user typed with another random pick, which
                // may be the same message again.
                messageView.setText(withArray[rand.nextInt(withArray.length)]);
            }
        });
    }

    private boolean isArrayEmpty(Object[] array) {
        // null and zero-length arrays both count as empty.
        return array == null || array.length == 0;
    }

    private boolean isArrayNotEmpty(Object[] array) {
        return !isArrayEmpty(array);
    }

    /**
     * Builds the sentence in fixed order: first phrase, name slot, then phrases two to six, each
     * followed by a space when present. The name slot writes "<name>, " when label is null,
     * nothing when label is empty, and otherwise the label plus ", ". Example: Hey, null label,
     * Been a while!, How're you?, Wanna hang out?, Today? gives "Hey <name>, Been a while! How're
     * you? Wanna hang out today? ".
     */
    private String getFixedMessage() {
        String fixedMessage;
        // The space is appended even when the first phrase is Blank, so the sentence then starts
        // with a space.
        fixedMessage = getSpinnerText(first, firstArray) + " ";
        //Setting Name
        if (label == null)
            fixedMessage += "<name>, ";
        else fixedMessage += label.equals("") ? "" : (label + ", ");

        // An empty secondArray or the Blank entry adds nothing, not even a space.
        String text = getSpinnerText(second, secondArray);
        if (Utils.isNotEmpty(text))
            fixedMessage += text + " ";

        text = getSpinnerText(third, thirdArray);
        if (Utils.isNotEmpty(text))
            fixedMessage += text + " ";

        text = getSpinnerText(fourth, fourthArray);
        if (Utils.isNotEmpty(text)) {
            fixedMessage += text + " ";
            // Swaps the phrase over the whole string built so far, turning "Up to what?" into
            // "What have you been up to?".
            fixedMessage = fixedMessage.replace("Up to what?", "What have you been up to?");
        }

        text = getSpinnerText(fifth, fifthArray);
        if (Utils.isNotEmpty(text))
            fixedMessage += text + " ";

        text = getSpinnerText(sixth, sixthArray);
        if (Utils.isNotEmpty(text)) {
            fixedMessage += text + " ";
            // Folds the time into the previous question. "...hang out? Today? " becomes "...hang
            // out today? ", because "? Today?" is replaced with " today?". This only runs when
            // sixth is enabled, which onItemSelected allows only while fifth is not Blank.
            fixedMessage = fixedMessage.replace("? " + text, " " + text.toLowerCase());
        }

        return fixedMessage;
    }

    private void setFixedMessage() {
        // An empty argument makes the overload below rebuild from the spinners.
        setFixedMessage("");
    }

    private void setFixedMessage(String message) {
        // Empty or null input rebuilds from the spinners; any other text is shown as given.
        if (Utils.isEmpty(message))
            fixedMessage.setText(getFixedMessage());
        else fixedMessage.setText(message);
    }

    /**
     * Returns "" for a null spinner, an empty array, a disabled spinner, or the Blank entry at
     * position 0. Otherwise it returns the phrase at the selected position, read from the array
     * rather than the adapter.
     */
    private String getSpinnerText(Spinner spinner, String[] spinnerArray) {
        if (spinner == null || isArrayEmpty(spinnerArray))
            return "";
        else {
            int pos = spinner.getSelectedItemPosition();
            boolean spinnerEnabled = spinner.isEnabled();
            return spinnerEnabled ? (pos != 0 ? spinnerArray[pos] : "") : "";
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Moves both labels back to Blank and sets label to null so the <name> placeholder
            // returns, and highlights the chip.
            case R.id.name:
                girlLabel.setSelection(0);
                boyLabel.setSelection(0);
                label = null;
                name.setBackgroundResource(R.drawable.border_all_green_selected);
                break;
            // Puts every spinner on Blank, un-highlights the name chip, and sets label to the
            // empty string so that neither placeholder nor label is written.
            case R.id.clear_all:
                first.setSelection(0);
                girlLabel.setSelection(0);
                name.setBackgroundResource(R.drawable.border_all_green_enabled);
                boyLabel.setSelection(0);
                second.setSelection(0);
                third.setSelection(0);
                fourth.setSelection(0);
                fifth.setSelection(0);
                sixth.setSelection(0);
                label = "";
                setFixedMessage();
                break;
        }
        // Runs for both ids; after clear-all it repeats the rebuild that was just done.
        setFixedMessage();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            // Example: boy is on "Buddy" and the user picks "Girlfriend". labelReset becomes true,
            // boy moves to 0 and label becomes "Girlfriend". When boy's own callback then arrives
            // with position 0, the flag makes it return early instead of setting label back to
            // null.
            case R.id.girl_label:
                if (position == 0 && labelReset) {
                    labelReset = false;
                    break;
                }
                // The flag is set only when the other spinner really leaves a real word. Moving it
                // to 0 when it already sits at 0 does not change its selection, so no callback
                // would come to clear the flag.
                labelReset = boyLabel.getSelectedItemPosition() != 0;
                boyLabel.setSelection(0);
                name.setBackgroundResource(R.drawable.border_all_green_enabled);
                // A real word replaces the name placeholder. Choosing Blank sets label to null,
                // which brings <name> back.
                label = position != 0 ? (String) parent.getItemAtPosition(position) : null;
                break;
            case R.id.boy_label:
                if (position == 0 && labelReset) {
                    labelReset = false;
                    break;
                }
                labelReset = girlLabel.getSelectedItemPosition() != 0;
                girlLabel.setSelection(0);
                name.setBackgroundResource(R.drawable.border_all_green_enabled);
                label = position != 0 ? (String) parent.getItemAtPosition(position) : null;
                break;
            // The sixth phrase depends on the fifth. Blank in fifth disables sixth and greys it,
            // and getSpinnerText then reads it as "". A real fifth phrase re-enables sixth and
            // restores its selected or plain border.
            case R.id.fifth_spinner:
                if (position != 0) {
                    sixth.setEnabled(true);
                    sixth.setBackgroundResource(sixth.getSelectedItemPosition() != 0 ? R.drawable.border_all_green_selected : R.drawable.border_all_green_enabled);
                } else {
                    sixth.setEnabled(false);
                    sixth.setBackgroundResource(R.drawable.border_all_green_disabled);
                }
                break;

        }
        // Runs after the switch even when a label callback was skipped. Position 0 gives the
        // spinner a plain border and any other position a highlighted one; then the message is
        // rebuilt.
        if (position == 0)
            parent.setBackgroundResource(R.drawable.border_all_green_enabled);
        else parent.setBackgroundResource(R.drawable.border_all_green_selected);
        setFixedMessage();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Keeps the fixed text in step when a spinner loses its selection.
        setFixedMessage();
    }

    /**
     * Builds the only intents onCreate accepts. Each starts from getMessagingActivityIntent, adds
     * the ids as a comma-separated string and a COMING_FROM origin, and then adds the extras its
     * mode needs.
     */
    public static class MessagingActivityIntent {

        /**
         * Carries only title, ids and origin; onCreate leaves the composer empty for COUNTRY_CARD.
         */
        public static void startWithCountry(Context context, String title, String commaSeparatedContactIds) {
            Intent intent = getMessagingActivityIntent(context);
            intent.putExtra(TITLE, title);
            intent.putExtra("COMMA_SEPARATED_IDS_STR", commaSeparatedContactIds);
            intent.putExtra("COMING_FROM", ComingFrom.COUNTRY_CARD);
            context.startActivity(intent);
        }

        /**
         * Title and message are formatted from the emergency's name and city. The country extra is
         * added only when the country is non-empty.
         */
        public static void startWithEmergency(Context context, Emergency emergency) {
            Intent intent = getMessagingActivityIntent(context);
            intent.putExtra(TITLE, context.getString(R.string.wish_title, emergency.name));
            intent.putExtra(MESSAGE, context.getString(R.string.emergency_message, emergency.name, emergency.city));
            intent.putExtra("COMMA_SEPARATED_IDS_STR", Utils.concat(emergency.getContactIds(), ","));
            if (Utils.isNotEmpty(emergency.country))
                intent.putExtra("FIND_NUMBERS_BY_COUNTRY", emergency.country);
            intent.putExtra("COMING_FROM", ComingFrom.EMERGENCY);
            context.startActivity(intent);
        }

        public static void startWithPublicHoliday(Context context, PublicHoliday publicHoliday) {
            Intent intent = getMessagingActivityIntent(context);
            // A non-empty message array enables the lucky button. Otherwise a single wish
            // formatted with the holiday name becomes the message.
            String[] messageArray = publicHoliday.getMessageArray();
            if (messageArray.length > 0)
                intent.putExtra(FEELING_LUCKY_MESSAGES, messageArray);
            else
                intent.putExtra(MESSAGE, context.getString(R.string.wish_message, publicHoliday.name));
            intent.putExtra(TITLE, context.getString(R.string.wish_title, publicHoliday.name));
            intent.putExtra("COMMA_SEPARATED_IDS_STR", Utils.concat(publicHoliday.getContactIds(), ","));
            if (Utils.isNotEmpty(publicHoliday.country))
                intent.putExtra("FIND_NUMBERS_BY_COUNTRY", publicHoliday.country);
            intent.putExtra("COMING_FROM", ComingFrom.PUBLIC_HOLIDAY);
            context.startActivity(intent);
        }

        /**
         * Lists the inner-circle contacts of the same touch type with the touched contact first,
         * and preselects only that contact. URGENT makes onCreate build the composer from the
         * touch object.
         */
        public static void startWithTouchObject(Context context, TouchObject touchObject) {
            Intent intent = getMessagingActivityIntent(context);
            List<Long> contactIdsList = Contact.fetchInnerCircleIdsByTouchType(touchObject.type);
            contactIdsList.remove(touchObject.contactId);
            contactIdsList.add(0, touchObject.contactId);
            intent.putExtra(SELECT_CONTACT_ID, touchObject.contactId);

            intent.putExtra(TOUCH_OBJECT, touchObject);
            intent.putExtra("COMMA_SEPARATED_IDS_STR", Utils.concat(contactIdsList, ","));
            intent.putExtra("COMING_FROM", ComingFrom.URGENT);
            context.startActivity(intent);
        }

        /**
         * Returns the intent instead of starting it, so callers can launch it themselves. It lists
         * only the touched contact and keeps the caller's origin.
         */
        public static Intent getIntentToStartWithTouchObjectForSingleContact(Context context, TouchObject touchObject, ComingFrom comingFrom) {
            Intent intent = getMessagingActivityIntent(context);
            intent.putExtra(SELECT_CONTACT_ID, touchObject.contactId);

            intent.putExtra(TOUCH_OBJECT, touchObject);
            intent.putExtra("COMMA_SEPARATED_IDS_STR", String.valueOf(touchObject.contactId));
            intent.putExtra("COMING_FROM", comingFrom);
            return intent;
        }

        public static void startWithTouchObjectForSingleContact(Context context, TouchObject touchObject, ComingFrom comingFrom) {
            // Starts the intent built by the method above.
            context.startActivity(getIntentToStartWithTouchObjectForSingleContact(context, touchObject, comingFrom));
        }

        /**
         * Without a touch object, MULTIPLE_SELECTION gives the generic spinners, and inner-circle
         * contacts among the ids start selected.
         */
        public static void startWithNothing(Context context, String commaSeparatedContactIds) {
            Intent intent = getMessagingActivityIntent(context);
            intent.putExtra("COMMA_SEPARATED_IDS_STR", commaSeparatedContactIds);
            intent.putExtra("COMING_FROM", ComingFrom.MULTIPLE_SELECTION);
            context.startActivity(intent);
        }

        /**
         * Common base for every builder. It sets the flag the onCreate guard checks.
         */
        private static Intent getMessagingActivityIntent(Context context) {
            Intent intent = new Intent(context, MessagingActivity.class);
            intent.putExtra(USING_MESSAGING_ACTIVITY_INTENT, true);
            return intent;
        }

    }

    /**
     * One cell per phone number plus a trailing add cell. unformattedNumbersList holds every
     * number shown, and selectedUnformattedNumbersList holds the subset the send loop texts. The
     * two are matched by string equality.
     */
    class ContactsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Pixel size of the contact photo. It is set from 60dp inside reload's background work and
         * read by MessageContactViewHolder.
         */
        private int contactImageWidthHeight;

        private List<String> unformattedNumbersList;
        private List<String> selectedUnformattedNumbersList;

        ContactsAdapter() {
            unformattedNumbersList = new ArrayList<>();
            selectedUnformattedNumbersList = new ArrayList<>();
            // Both lists exist before reload runs, so getItemCount and the selection count work
            // while loading.
            reload();
        }

        private void reload() {
            // Runs on THREAD_POOL_EXECUTOR rather than the default serial executor. The background
            // step builds the number list and fills the selection; the UI step installs the list.
            new AsyncTask<Void, Void, List<String>>() {

                @Override
                protected List<String> doInBackground(Void... params) {
                    contactImageWidthHeight = Utils.convertDpToPixel(60f);
                    // -1 means no single contact was requested, so addToSelected falls back to
                    // inner-circle membership.
                    long selectedContactId = getIntent().getLongExtra(SELECT_CONTACT_ID, -1);

                    List<String> numberList = new ArrayList<>();
                    // With no country filter, every number of each contact is listed. With a
                    // filter, the country-specific number is tried, then the contact's default
                    // country number, and if both are empty every number is listed. The selection
                    // always follows the same choice.
                    for (Long contactId : contactIds) {
                        Contact contact = Contact.load(contactId);
                        if (Utils.isEmpty(country)) {
                            List<String> numbersListOfContacts = contact.getUnformattedNumbers();
                            numberList.addAll(numbersListOfContacts);

                            if (addToSelected(selectedContactId, contactId, contact.isInnerCircle()))
                                selectedUnformattedNumbersList.addAll(numbersListOfContacts);
                        } else {
                            String phoneNo = contact.getUnformattedCountryNumber(country);
                            if (Utils.isEmpty(phoneNo)) {
                                phoneNo = contact.getUnformattedCountryNumber();
                                if (Utils.isEmpty(phoneNo)) {
                                    List<String> numbersListOfContacts = contact.getUnformattedNumbers();
                                    numberList.addAll(numbersListOfContacts);

                                    if (addToSelected(selectedContactId, contactId, contact.isInnerCircle()))
                                        selectedUnformattedNumbersList.addAll(numbersListOfContacts);
                                    continue;
                                }
                            }
                            numberList.add(phoneNo);
                            if (addToSelected(selectedContactId, contactId, contact.isInnerCircle()))
                                selectedUnformattedNumbersList.add(phoneNo);
                        }
                    }
                    return numberList;
                }

                @Override
                protected void onPostExecute(List<String> numberList) {
                    super.onPostExecute(numberList);
                    // Replaces the empty list made in the constructor, hides the progress bar,
                    // sizes the grid, refreshes the count and redraws.
                    unformattedNumbersList = numberList;
                    findViewById(R.id.progressBar).setVisibility(View.GONE);
                    setRecyclerViewHeight();
                    resetNoOfContactsSelectedView();
                    notifyDataSetChanged();
                }

                // A requested contact id selects only that contact. Without one, inner-circle
                // membership decides, so every inner-circle contact starts ticked.
                private boolean addToSelected(long selectedContactId, long contactId, boolean isInnerCircle) {
                    if (selectedContactId != -1)
                        return selectedContactId == contactId;
                    return isInnerCircle;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void setRecyclerViewHeight() {
            // Above 8 numbers, the grid height is pinned to 2.5 × 114dp (285dp) converted to
            // pixels. At 8 or fewer the layout's height is left as it is, and once pinned it is
            // not reset here.
            int height = (int) (2.5 * Utils.convertDpToPixel(114));
            if (unformattedNumbersList.size() > 8)
                recyclerView.getLayoutParams().height = height;
        }

        private void resetNoOfContactsSelectedView() {
            // Counts selected numbers, not contacts, so a contact with two selected numbers adds
            // 2.
            contactsSelectedView.setText(selectedUnformattedNumbersList.size() + " selected");
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 is a contact cell. Any other type gets the add button, a FloatingActionButton
            // built in code with a 40dp bottom margin.
            if (viewType == 1) {
                return new MessageContactViewHolder(getLayoutInflater().inflate(R.layout.cardview_type_picker_list_item, parent, false));
            } else {
                FloatingActionButton fab = new FloatingActionButton(MessagingActivity.this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int marginPx = Utils.convertDpToPixel(40f);
                params.setMargins(0, 0, 0, marginPx);
                fab.setLayoutParams(params);
                fab.setColorNormalResId(R.color.pink);
                fab.setColorPressedResId(R.color.pink_pressed);
                fab.setIcon(R.drawable.icon_plus);
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Collecting address-book ids needs a Contact load per id, so it runs off
                        // the UI thread behind a progress dialog. The ids go to the picker as keys
                        // to exclude, so contacts already listed are not offered again.
                        final ProgressDialog progressDialog = ProgressDialog.show(MessagingActivity.this, null, getString(R.string.loading));
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                final long[] excludeKeys = new long[contactIds.size()];
                                for (int i = 0; i < contactIds.size(); i++) {
                                    Contact contact = Contact.load(contactIds.get(i));
                                    excludeKeys[i] = contact.addressBookId;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(getActivity(), PickerListActivity.class);
                                        intent.putExtra("PICKER_HEADING", getString(R.string.picker_heading_message));
                                        intent.putExtra("PICKER_ACTION", 4);
                                        intent.putExtra("PICKER_EXCLUDE_KEYS", excludeKeys);

                                        // Uses the base class's overload that takes a result
                                        // listener, with a fixed request code. It returns true
                                        // only when address-book ids came back, and the dialog is
                                        // dismissed on every path.
                                        startActivityForResult(intent, 483, new PreferenceManager.OnActivityResultListener() {
                                            @Override
                                            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                                                boolean handled = false;
                                                if (data == null || data.getExtras() == null)
                                                    progressDialog.dismiss();
                                                else {
                                                    long[] addressBookIds = data.getLongArrayExtra("addressBookIds");

                                                    if (addressBookIds == null)
                                                        progressDialog.dismiss();
                                                    else {
                                                        // Each picked contact found locally is appended to
                                                        // contactIds, and all its numbers are listed and
                                                        // preselected. Contacts that cannot be fetched are
                                                        // skipped.
                                                        for (long addressBookId : addressBookIds) {
                                                            Contact contact = Contact.fetchByAddressBookId(addressBookId);
                                                            if (contact != null) {
                                                                contactIds.add(contact.getId());
                                                                unformattedNumbersList.addAll(contact.getUnformattedNumbers());
                                                                selectedUnformattedNumbersList.addAll(contact.getUnformattedNumbers());
                                                            }
                                                        }
                                                        setRecyclerViewHeight();
                                                        resetNoOfContactsSelectedView();
                                                        notifyDataSetChanged();
                                                        progressDialog.dismiss();
                                                        handled = true;
                                                    }
                                                }
                                                return handled;
                                            }
                                        });

                                    }
                                });

                            }
                        });
                    }
                });
                return new AddContactViewHolder(fab);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is the add button (type 2). With 3 numbers, positions 0 to 2 are
            // contact cells and position 3 is the button.
            return (position == getItemCount() - 1) ? 2 : 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Only contact cells bind data; the add button is fully set up when it is created.
            if (holder instanceof MessageContactViewHolder) {
                final MessageContactViewHolder messageContactViewHolder = (MessageContactViewHolder) holder;
                final String unformattedNumber = unformattedNumbersList.get(position);
                final Contact contact = Contact.fetchByUnformattedNumber(unformattedNumber);
                // A number with no matching contact collapses its cell to zero height. The else
                // branch restores defaultHeight because a recycled holder may have been collapsed
                // earlier.
                if (contact == null)
                    messageContactViewHolder.itemView.getLayoutParams().height = 0;
                else {
                    messageContactViewHolder.itemView.getLayoutParams().height = messageContactViewHolder.defaultHeight;
                    messageContactViewHolder.contactImage.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));
                    messageContactViewHolder.contactName.setText(contact.name);
                    messageContactViewHolder.contactNumber.setText(unformattedNumber);
                    // The tick reflects current membership. A click toggles the number in the
                    // selected list and refreshes the count, keyed by the number string rather
                    // than the position.
                    if (selectedUnformattedNumbersList.contains(unformattedNumber))
                        messageContactViewHolder.contactSelected.setImageResource(R.drawable.tick_selected);
                    else messageContactViewHolder.contactSelected.setImageResource(R.drawable.tick_unselected);
                    messageContactViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedUnformattedNumbersList.contains(unformattedNumber)) {
                                selectedUnformattedNumbersList.remove(unformattedNumber);
                                messageContactViewHolder.contactSelected.setImageResource(R.drawable.tick_unselected);
                            } else {
                                selectedUnformattedNumbersList.add(unformattedNumber);
                                messageContactViewHolder.contactSelected.setImageResource(R.drawable.tick_selected);
                            }
                            resetNoOfContactsSelectedView();
                        }
                    });
                }

            }

        }

        @Override
        public int getItemCount() {
            // Adds one for the add button, so an empty or null list still gives 1 and shows only
            // the button.
            int itemCount = 0;
            if (Utils.isNotEmpty(unformattedNumbersList))
                itemCount = unformattedNumbersList.size();
            return ++itemCount;
        }

        /**
         * Wraps the add button; there is nothing to bind.
         */
        class AddContactViewHolder extends RecyclerView.ViewHolder {

            AddContactViewHolder(View itemView) {
                super(itemView);
            }

        }

        /**
         * Holds the views of one contact cell.
         */
        class MessageContactViewHolder extends RecyclerView.ViewHolder {

            CircleImageView contactImage;
            ImageView contactSelected;
            TextView contactName;
            TextView contactNumber;
            TextView contactGroup;
            int defaultHeight;

            MessageContactViewHolder(View itemView) {
                super(itemView);
                // Captures the inflated height once so onBindViewHolder can restore it after a
                // cell has been collapsed.
                defaultHeight = itemView.getLayoutParams().height;
                contactImage = (CircleImageView) itemView.findViewById(android.R.id.icon);
                // Forces the photo to the square size computed in reload.
                contactImage.getLayoutParams().width = contactImageWidthHeight;
                contactImage.getLayoutParams().height = contactImageWidthHeight;

                contactSelected = (ImageView) itemView.findViewById(R.id.iconSelected);
                contactName = (TextView) itemView.findViewById(R.id.text1);
                contactNumber = (TextView) itemView.findViewById(R.id.phoneText);

                contactGroup = (TextView) itemView.findViewById(R.id.groupText);
                // The group line is always hidden in this grid.
                contactGroup.setVisibility(View.GONE);

            }
        }

    }
}
