/*
 * Helps the user move a prepared post text into Facebook through the clipboard. setText shows the
 * text and copies it, the copy button copies it again, and the paste button fills a second field
 * from the clipboard. After show, the Done button stays disabled until paste has been pressed
 * once, so the done listener only fires after the user has pasted something back. The listener
 * must be set with setOnDoneListener before show, because show is where the buttons are attached.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.util.Utils;

public class FacebookPostDialog extends AlertDialog {

    /**
     * Assigned in show after the dialog is displayed. The paste handler relies on it being set,
     * which holds because buttons can only be tapped once the dialog is shown.
     */
    private Button positiveButton;
    private DialogInterface.OnClickListener positiveButtonListener;
    private TextView copyFrom;

    public FacebookPostDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public FacebookPostDialog(@NonNull Context context,
		@StyleRes int themeResId) {
        super(context, themeResId);
        init();
    }

    public FacebookPostDialog(@NonNull Context context,
		boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    /**
     * Inflates the custom layout and wires the copy and paste buttons. Every constructor calls it,
     * so copyFrom is ready for setText before show.
     */
    private void init() {
        View view = getLayoutInflater().inflate(R.layout.facebook_post_dialog, null, false);

        copyFrom = (TextView) view.findViewById(R.id.facebook_post_copy_from);
        view.findViewById(R.id.facebook_post_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.copyToClipboard(getContext(), copyFrom.getText().toString());
            }
        });
        final TextView pasteTo = (TextView) view.findViewById(R.id.facebook_post_paste_to);

        view.findViewById(R.id.facebook_post_paste).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pasteTo.setText(Utils.pasteFromClipboard(getContext()));
                // Pasting is what unlocks Done, whatever text the clipboard held.
                positiveButton.setEnabled(true);
            }
        });
        setView(view);
    }

    public void setText(String text) {
        copyFrom.setText(text);
        Utils.copyToClipboard(getContext(), text);
    }

    public void setOnDoneListener(DialogInterface.OnClickListener listener) {
        this.positiveButtonListener = listener;
    }

    @Override
    public void show() {
        setButton(DialogInterface.BUTTON_POSITIVE,
            getContext().getString(R.string.done), positiveButtonListener);
        setButton(DialogInterface.BUTTON_NEGATIVE,
            getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // DO Nothing
                }
            });
        super.show();
        // getButton only returns the button once super.show has created the views, so disabling it
        // must come after that call.
        positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
    }
}
