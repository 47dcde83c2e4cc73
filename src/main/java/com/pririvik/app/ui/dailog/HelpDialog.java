/*
 * Shows a help message above a looping video on a faded dark background. Callers set the message
 * and url, either directly or together through setHelpType, and show then binds them. The video
 * starts loading, a progress bar stays visible until the player is prepared, and completion
 * restarts playback so the clip repeats. Closing the dialog stops playback.
 */
package com.pririvik.app.ui.dailog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.pririvik.app.R;
import com.pririvik.app.enums.HelpType;
import com.pririvik.app.ui.views.FontTextView;
import com.pririvik.app.util.Utils;

public class HelpDialog extends AlertDialog {

    private FontTextView messageView;
    private VideoView videoView;
    private ProgressBar progressBar;
    private String message;
    private String url;

    /**
     * The layout is built once here. The video view is placed on top of its window surface so the
     * clip is drawn above the dialog background.
     */
    public HelpDialog(Context context) {
        super(context);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.black_faded)));
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View view = getLayoutInflater().inflate(R.layout.view_help_dialog, viewGroup, false);
        messageView = (FontTextView) view.findViewById(R.id.message);
        videoView = (VideoView) view.findViewById(R.id.image);
        videoView.setZOrderOnTop(true);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        setView(view);
    }

    /**
     * Must be set before show, which parses it into the video URI.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMessage(int messageId) {
        this.message = getContext().getString(messageId);
    }

    /**
     * Replaces both message and url, overwriting any earlier setMessage or setUrl call.
     */
    public void setHelpType(HelpType type) {
        this.message = getContext().getString(type.getMessageId());
        this.url = type.getUrl();
    }

    @Override
    public void show() {
        Utils.isNetworkAvailable(getContext(), true);
        messageView.setText(message);
        videoView.setVideoURI(Uri.parse(url));
        // Once the player is prepared, the completion listener restarts the same player, which
        // loops the clip. The placeholder background and the spinner are cleared at the same
        // point.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        mediaPlayer.start();
                    }
                });
                videoView.setBackgroundColor(Color.TRANSPARENT);
                progressBar.setVisibility(View.GONE);
            }
        });
        videoView.start();
        super.show();
    }

    @Override
    public void dismiss() {
        // Playback is stopped after dismissal so a looping clip does not keep the player running
        // once the dialog is hidden.
        super.dismiss();
        videoView.stopPlayback();
    }
}
