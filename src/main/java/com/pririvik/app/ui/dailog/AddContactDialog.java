/*
 * Bottom dialog that asks whether to add one contact to the inner circle. The caller sets the
 * contact with setContact, and optionally a listener with setOnAddedListener, before show, which
 * fills the title with the contact's name. Tapping the add button checks the subscription quota
 * for one more contact. Depending on the result it prompts for a subscription, reports the quota
 * limit, or adds the contact, logs the event and notifies the listener, and each tap then closes
 * the dialog.
 */
package com.pririvik.app.ui.dailog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.core.modules.MPhone;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.Utils;

import java.util.Arrays;
import java.util.HashMap;

public class AddContactDialog extends BaseBottomDialog {
    private Contact contact;
    private Callback<Contact> callback;

    public AddContactDialog(Activity context) {
        super(context);
    }

    public AddContactDialog(Activity context, int themeResId) {
        super(context, themeResId);
    }

    protected AddContactDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_contact_dialog;
    }

    @Override
    protected void setViews() {
        findViewById(R.id.add_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfile superUser = UserProfile.getSuperProfile();
                // The second argument is the number of contacts about to be added, here one.
                switch (Utils.checkSubscriptionsBeforeAddingContact(superUser, 1)) {
                    case FREE_QUOTA_OVERFLOW:
                        CommonDialogs.showSubscriptionRequiredDialog(getOwnerActivity());
                        break;

                    case PROFESSIONAL_QUOTA_OVERFLOW:
                    case BUSINESS_QUOTA_OVERFLOW:
                        // The paid-plan overflows get no upgrade prompt here; the toast shows the
                        // user's quota from getQuota().
                        Toast.makeText(getContext(), getContext().getString(R.string.contact_limit_reached, superUser.getQuota()), Toast.LENGTH_SHORT).show();
                        break;

                    case NONE:
                        // The single id is wrapped in a list because the add call takes a batch of
                        // ids.
                        MPhone.assessBucketSizeAndAddToInnerCircle(Arrays.asList(AddContactDialog.this.contact.getId()));

                        // Google Analytics
                        HashMap<String, String> map = new HashMap<>();
                        // The count is logged as the string "1", matching the one id added.
                        map.put("No. of People Added", String.valueOf(1));
                        GAUtils.logEvent(AddContactDialog.this.getClass().getSimpleName(), GACategory.USER_ENGAGEMENT, "Contact Added", map);

                        // The listener is optional and receives the same contact that was added.
                        if (callback != null) {
                            callback.call(contact);
                        }
                        break;
                }
                // Runs after every branch, including any result not listed in the switch, so each
                // tap closes the dialog.
                dismiss();
            }
        });

        Utils.setBackgroundToDialog(this);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setOnAddedListener(Callback<Contact> callback) {
        this.callback = callback;
    }

    /**
     * setContact must have been called first, since the title is built from contact.name.
     */
    @Override
    public void show() {
        ((TextView) findViewById(R.id.add_contact_title)).setText(getContext().getString(R.string.add_contact_title, contact.name));
        super.show();
    }
}
