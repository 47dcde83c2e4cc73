/*
 * Lists the ways a contact was reached, each with a priority, icons and display strings, and maps
 * Android call-log and SMS types onto them. Constructors read strings through the application
 * context when the enum class first loads, so that context must exist before any constant is
 * touched. Several constants share a priority: the three call kinds are 2, both message kinds 4,
 * and the social channels 6.
 */
package com.pririvik.app.enums;

import android.provider.CallLog;
import android.provider.Telephony.Sms;
import android.support.annotation.StringRes;

import com.google.gson.annotations.SerializedName;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;

public enum ContactMethod {
    MET_UP(1, R.drawable.method_meeting, 0, R.string.fa_met_up, R.string.in_person),
    INCOMING_CALL(2, R.drawable.method_incoming_call, R.drawable.t_incoming_call, R.string.fa_call, R.string.call),
    OUTGOING_CALL(2, R.drawable.method_outgoing_call, R.drawable.t_outgoing_call, R.string.fa_call, R.string.call),
    MISSED_CALL(2, R.drawable.method_missed_call, R.drawable.t_missed_call, 0, R.string.missed_call),
    /**
     * Only EMAIL, FACEBOOK and TWITTER carry SerializedName labels; Gson matches the other
     * constants by their constant names.
     */
    @SerializedName("email") EMAIL(3, R.drawable.method_email, R.drawable.t_email, R.string.fa_email, R.string.email),
    INCOMING_MESSAGE(4, R.drawable.method_message, 0, R.string.fa_sms, R.string.text),
    OUTGOING_MESSAGE(4, R.drawable.method_message, 0, R.string.fa_sms, R.string.text),
    OTHER(5, R.drawable.method_generic, R.drawable.t_online, R.string.fa_other, R.string.messaging),
    @SerializedName("facebook") FACEBOOK(6, R.drawable.method_facebook, 0, R.string.fa_facebook, R.string.facebook_title),
    @SerializedName("twitter") TWITTER(6, R.drawable.method_twitter, 0, R.string.fa_twitter, R.string.twitter_title),
    SOCIAL(6, R.drawable.method_social, 0, R.string.fa_social, R.string.social_title);

    int icon;
    int image;
    String textIcon;
    int priority;
    String throughText;

    ContactMethod(int priority, int icon, int image, @StringRes int textIcon, @StringRes int throughText) {
        this.icon = icon;
        this.image = image;
        this.priority = priority;
        // A zero text icon id, as MISSED_CALL passes, gives an empty string instead of a resource
        // lookup. throughText has no such guard, so every constant needs a real string id there.
        this.textIcon = textIcon != 0 ? PririvikApplication.getContext().getString(textIcon) : "";
        this.throughText = PririvikApplication.getContext().getString(throughText);
    }

    public int getIcon() {
        return icon;
    }

    public int getImage() {
        return image;
    }

    public int getPriority() {
        return priority;
    }

    public String getTextIcon() {
        return textIcon;
    }

    public String getThroughText() {
        return throughText;
    }

    /**
     * Maps the three CallLog.Calls types to call methods; any other call type falls back to OTHER.
     */
    public static ContactMethod getByCallType(int callType) {
        ContactMethod contactMethod;
        switch (callType) {
            case CallLog.Calls.MISSED_TYPE:
                contactMethod = ContactMethod.MISSED_CALL;
                break;
            case CallLog.Calls.INCOMING_TYPE:
                contactMethod = ContactMethod.INCOMING_CALL;
                break;
            case CallLog.Calls.OUTGOING_TYPE:
                contactMethod = ContactMethod.OUTGOING_CALL;
                break;
            default:
                contactMethod = ContactMethod.OTHER;
        }
        return contactMethod;
    }

    /**
     * SENT and OUTBOX both count as outgoing and INBOX as incoming; every other type, such as
     * drafts or failed messages, becomes OTHER.
     */
    public static ContactMethod getByMessageType(int textType) {
        ContactMethod contactMethod;
        switch (textType) {
            case Sms.MESSAGE_TYPE_INBOX:
                contactMethod = ContactMethod.INCOMING_MESSAGE;
                break;
            case Sms.MESSAGE_TYPE_SENT:
            case Sms.MESSAGE_TYPE_OUTBOX:
                contactMethod = ContactMethod.OUTGOING_MESSAGE;
                break;
            default:
                contactMethod = ContactMethod.OTHER;
        }
        return contactMethod;
    }
}
