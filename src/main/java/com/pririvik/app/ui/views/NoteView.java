/*
 * Shows one Note as a list row with its text, a relative timestamp and a remove icon. Constructors
 * and setters only store state, and the child views are filled in onAttachedToWindow. The note and
 * the delete listener therefore have to be set before the view is attached, and a note must be
 * present by then. In chat-head mode the remove icon is hidden and 4dp of horizontal padding is
 * added.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvik.app.R;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.util.Utils;

public class NoteView extends RelativeLayout {
    private Note note;
    private View view;
    private View.OnClickListener onDeleteListener;
    /**
     * False by default; it becomes true through the three-argument constructor or
     * isFromChatHead(), and nothing here sets it back to false.
     */
    private boolean isFromChatHead = false;

    public NoteView(Context context) {
        super(context);
        view = inflate(context, R.layout.view_notes_item, this);
    }

    public NoteView(Context context, Note note, boolean isFromChatHead) {
        super(context);
        this.isFromChatHead = isFromChatHead;
        view = inflate(context, R.layout.view_notes_item, this);
        this.note = note;
    }

    public void setNote(Note note) {
        this.note = note;
    }

    public void setOnDeleteListener(View.OnClickListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    /**
     * This call only switches chat-head mode on.
     */
    public void isFromChatHead() {
        isFromChatHead = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Binding runs on each attach, so a note passed to setNote while the view is attached is
        // not shown until it is attached again.
        TextView noteView = (TextView) view.findViewById(R.id.listitem_text);
        noteView.setText(note.note);

        TextView timestampView = (TextView) view.findViewById(R.id.listitem_time);
        timestampView.setText(Utils.humanTimeBefore(note.timestamp, true));

        ImageView remove = (ImageView) view.findViewById(R.id.removeItem);

        if (isFromChatHead) {
            remove.setVisibility(GONE);
            int padding = Utils.convertDpToPixel(4);
            setPadding(padding, 0, padding, 0);
        } else {
            remove.setVisibility(VISIBLE);
        }

        // The listener is set even when the icon is GONE; a null listener removes any click
        // handling.
        remove.setOnClickListener(onDeleteListener);
    }

}
