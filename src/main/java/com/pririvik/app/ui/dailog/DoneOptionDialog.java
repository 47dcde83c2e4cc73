/*
 * Shows a bottom selection list asking how the user last reached a contact, then records that
 * reach-out on the contact. The option set depends on the contact's offline flag: six ways of
 * contact for online contacts, three interaction sizes for offline ones. The inherited
 * ItemSelectionDialog builds and displays the list. The click callback maps the chosen id to a
 * ContactMethod, stores a manual replenishment dated now, saves the contact, closes the dialog,
 * logs an analytics event and posts a ReachoutUpdateEvent on the default EventBus.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.pririvik.app.R;
import com.pririvik.app.enums.ContactMethod;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.services.core.events.ReachoutUpdateEvent;
import com.pririvik.app.util.GAUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class DoneOptionDialog extends ItemSelectionDialog {

    public DoneOptionDialog(Context context) {
        super(context);
    }

    public DoneOptionDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DoneOptionDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The contact must be non-null, since it is read here and captured by the click callback. Item
     * ids are what the callback switches on, so any change to an id or its order here must be
     * matched in the switch below.
     */
    public void show(final Contact contact) {
        List<Selectable> doneOptions = new ArrayList<>();
        Resources resources = getContext().getResources();
        if (!contact.isOffline()) {
            doneOptions.clear();
            doneOptions.add(new SelectableItem(1, resources.getString(R.string.done_option_met)));
            doneOptions.add(new SelectableItem(2, resources.getString(R.string.done_option_talked)));
            doneOptions.add(new SelectableItem(3, resources.getString(R.string.done_option_email)));
            doneOptions.add(new SelectableItem(4, resources.getString(R.string.done_option_texted)));
            doneOptions.add(new SelectableItem(5, resources.getString(R.string.done_option_interacted_online)));
            doneOptions.add(new SelectableItem(6, resources.getString(R.string.done_option_social)));
        } else {
            doneOptions.clear();
            doneOptions.add(new SelectableItem(1, resources.getString(R.string.done_option_significant)));
            doneOptions.add(new SelectableItem(2, resources.getString(R.string.done_option_normal)));
            doneOptions.add(new SelectableItem(3, resources.getString(R.string.done_option_minor)));
        }

        // The adapter calls this listener on each tap. Nothing else closes the dialog, so the
        // dismiss call inside the listener is what hides it.
        super.show(contact.isOnline() ? R.string.contacted_through : R.string.contacted_through_offline,
                doneOptions,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(final Selectable item) {
                        ContactMethod contactMethod;
                        // in case of offline option set manual replenishment with default contact method
                        if (contact.isOnline()) {
                            // Ids follow the online list: tapping the fourth row, id 4, records
                            // OUTGOING_MESSAGE. Any id outside 1 to 6 falls back to MET_UP.
                            switch (item.getItemId()) {
                                case 1:
                                    contactMethod = ContactMethod.MET_UP;
                                    break;
                                case 2:
                                    contactMethod = ContactMethod.OUTGOING_CALL;
                                    break;
                                case 3:
                                    contactMethod = ContactMethod.EMAIL;
                                    break;
                                case 4:
                                    contactMethod = ContactMethod.OUTGOING_MESSAGE;
                                    break;
                                case 5:
                                    contactMethod = ContactMethod.OTHER;
                                    break;
                                case 6:
                                    contactMethod = ContactMethod.SOCIAL;
                                    break;
                                default:
                                    contactMethod = ContactMethod.MET_UP;
                            }
                        } else {
                            contactMethod = ContactMethod.MET_UP;
                        }
                        // The replenishment is stamped with the current time and saved before the
                        // dialog closes. Saving also happens before the update event is posted at
                        // the end.
                        Contact.manualReplenishment(contact, contactMethod, DateTime.now());
                        contact.save();
                        dismiss();

                        HashMap<String, String> params = new HashMap<>();
                        params.put("ContactId", String.valueOf(contact.getId()));
                        // The shown label is logged alongside the id. Because every offline choice
                        // maps to MET_UP, this label is the only record of which offline size was
                        // picked.
                        params.put("Interaction Option",String.valueOf(item.getItemName()));
                        GAUtils.logEvent(DoneOptionDialog.class.getSimpleName(),
                            GACategory.USER_ENGAGEMENT, "Update Interaction", params);
                        EventBus.getDefault().post(new ReachoutUpdateEvent());

                    }
                });
    }
}
