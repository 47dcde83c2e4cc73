package com.pririvik.app.ui.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pririvik.app.R;

/**
 * Notice shown over Facebook's share dialog after a referral link share: the invite message is
 * on the clipboard, ready to paste into the post. Closing it finishes the host activity, which
 * exists only to show it.
 */
public class FacebookShareLinkDialog extends AlertDialog {

    public FacebookShareLinkDialog(final Activity activity) {
        super(activity);
        setTitle(R.string.refer_friend_copied);
        setMessage(activity.getString(R.string.refer_friend_invite_message));
        setButton(BUTTON_POSITIVE, activity.getString(R.string.done), (OnClickListener) null);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }
}
