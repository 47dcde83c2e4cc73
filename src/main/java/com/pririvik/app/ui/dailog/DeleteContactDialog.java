/*
 * Bottom dialog confirming removal of one contact. setContact must be called before show(), which
 * writes the contact's name into the title. Tapping delete removes the contact from the inner
 * circle, dismisses the dialog and then passes the contact to the optional listener.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.util.Utils;

public class DeleteContactDialog extends BaseBottomDialog {

    private Contact contact;
    private Callback<Contact> callback;

    public DeleteContactDialog(Context context) {
        super(context);
    }

    public DeleteContactDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DeleteContactDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.delete_contact_dialog;
    }

    /**
     * The click handler reads the contact field at click time, so it acts on whichever contact was
     * set last.
     */
    @Override
    protected void setViews() {
        findViewById(R.id.delete_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removal comes before the callback, so the listener receives a contact already
                // taken out of the inner circle; with no listener set, removal and dismissal still
                // happen.
                contact.removeFromInnerCircle();
                dismiss();
                if (callback != null) {
                    callback.call(contact);
                }
            }
        });
        Utils.setBackgroundToDialog(this);
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public void setOnDeletedListener(Callback<Contact> onDeletedListener) {
        this.callback = onDeletedListener;
    }

    /**
     * The title is rebuilt on every show, so a reused dialog picks up a newly set contact; a null
     * contact fails here before super.show().
     */
    @Override
    public void show() {
        ((TextView) findViewById(R.id.delete_contact_title)).setText(getContext().getString(R.string.remove_contact_title, contact.name));
        super.show();
    }
}
