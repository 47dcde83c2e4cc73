/*
 * Shows the current user's profile picture in a circular view, with a spinner over it until
 * loading succeeds or fails. It can also let the user pick or remove a picture. A picked bitmap is
 * written to profile.png in the app's files directory, then uploaded and shown if the network is
 * available. A removal clears the profile photo, saves the profile online and posts
 * UserPictureUpdatedEvent. The view listens on EventBus for that event and reloads from the
 * current profile. It registers on construction and again on attach if needed, and unregisters on
 * detach.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.services.core.events.UserPictureUpdatedEvent;
import com.pririvik.app.ui.views.iml.ImageLoader;
import com.pririvik.app.ui.views.iml.PictureSelection;
import com.pririvik.app.util.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MePictureView extends RelativeLayout {
    private CirclePictureImageView mePhoto;

    public MePictureView(Context context) {
        super(context);
        init(context, null);
    }

    public MePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @SuppressWarnings("all")
    private void init(final Context context, AttributeSet attrs) {
        // Stays true when there are no attributes or attribute 0 is unset. False makes the view
        // display-only, with no PictureSelection and no selection listener.
        boolean selectPicture = true;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MePictureView);
            selectPicture = a.getBoolean(0,true);
            a.recycle();
        }

        final UserProfile userProfile = UserProfile.getSuperProfile();

        // Registering here lets events arrive before the view is attached; onAttachedToWindow
        // registers again after a detach.
        EventBus.getDefault().register(this);

        PictureSelection pictureSelection = null;

        if (selectPicture) {
            pictureSelection = new PictureSelection(context) {
                @Override
                protected boolean canAddRemoveSelection() {
                    // When the user already has a photo, PictureSelection's addRemoveAction field
                    // decides; otherwise the parent's default rule applies.
                    return userProfile != null && !Utils.isEmpty(userProfile.photo) ? super.addRemoveAction : super.canAddRemoveSelection();
                }
            };
        }

        mePhoto = new CirclePictureImageView(context,pictureSelection);

        final ProgressBar progressBar = new ProgressBar(context);

        addView(mePhoto);
        addView(progressBar);

        // getLayoutParams() is only non-null after addView, which assigns default params, so these
        // settings must come after the addView calls.
        mePhoto.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mePhoto.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        mePhoto.setBorderWidth(Utils.convertDpToPixel(2f));

        progressBar.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        progressBar.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        File f = new File(getContext().getFilesDir().toString() + "/profile" + ".png");

        if (f.exists()) {
            Uri.parse(f.toString()).toString();
        }

        // An empty URL when there is no profile makes the placeholder drawable show.
        String url = userProfile == null ? "" : userProfile.getProfilePic();

        // The spinner is hidden on both success and error, so it never stays up after a load ends.
        mePhoto.displayImage(url, R.drawable.ic_contact_picture_with_text, new ImageLoader.SimpleCallBack() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                super.onError();
                progressBar.setVisibility(View.GONE);
            }
        });

        if (selectPicture) {
            mePhoto.setOnPictureSelectionListener(new PictureSelection.SimplePictureSelectionListener() {
                @Override
                public void onPictureDownloadStart() {
                    super.onPictureDownloadStart();
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPictureSelected(Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);

                    // A null bitmap is handled as a removal. The photo is cleared, the profile is
                    // saved online, and the event is posted, which reloads every registered
                    // MePictureView, this one included.
                    if (bitmap == null) {
                        if (userProfile != null) {
                            userProfile.photo = null;
                            userProfile.saveOnline();
                        }
                        UserPictureUpdatedEvent event = new UserPictureUpdatedEvent();
                        EventBus.getDefault().post(event);
                        return;
                    }

                    // The file is written before the network check, so it is saved even offline.
                    // Offline, the method returns before the upload and before setImageBitmap, so
                    // the old image stays on screen.
                    saveDpLocally(bitmap);

                    if (!Utils.isNetworkAvailable(getContext(), true)) return;

                    PririvikApplication.api().uploadUserPhoto(getContext(), bitmap);

                    mePhoto.setImageBitmap(bitmap);
                }

                @Override
                public void onCancel() {
                    super.onCancel();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * greenrobot EventBus calls this on the main thread because of its method name. It reloads
     * from the super profile as it is now, and an empty URL shows the placeholder.
     */
    public void onEventMainThread(final UserPictureUpdatedEvent event) {
        final UserProfile userProfile = UserProfile.getSuperProfile();

        String url = "";

        if (userProfile != null) {
            url = userProfile.getProfilePic();
        }

        mePhoto.displayImage(url, R.drawable.ic_contact_picture_with_text);
    }

    /**
     * For PNG, the quality argument has no effect because PNG is lossless. Failures are printed,
     * and the stream is closed in finally whether or not compress succeeded.
     */
    private void saveDpLocally(Bitmap bmp) {
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(getContext().getFilesDir().toString() + "/profile" + ".png");
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public CirclePictureImageView getImageView() {
        return mePhoto;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops events from reaching a view that is no longer shown; the
        // isRegistered checks keep duplicate register and unregister calls from happening.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }
}
