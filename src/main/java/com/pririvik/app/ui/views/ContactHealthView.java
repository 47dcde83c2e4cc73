/*
 * Shows a contact as a circular photo with a progress ring, a moon marker and a count badge,
 * inflated from contact_health_layout. reload fills these from a Contact: the photo with a
 * placeholder keyed by the contact id, the ring ratio, the moon when the contact is not in social,
 * and the badge from the stack count. Whether the moon and badge are touched depends on showMoon,
 * read from attributes, and showTouchesCount, set through setContact. The displayImage overloads
 * and setImageBitmap pass straight to the photo view.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pririvik.app.R;
import com.pririvik.app.common.PlaceholderGenerator;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.ui.views.iml.ImageLoader;

public class ContactHealthView extends RelativeLayout {

    private CircleImageView circleImageView;
    private ProgressView progressView;
    private ImageView moon;
    private FontTextView touchesCountText;

    /**
     * From the first styled attribute, default true; stays false when built without attributes, so
     * reload then leaves the moon's visibility alone.
     */
    private boolean showMoon;
    /**
     * Set by setContact; a direct call to reload uses the last value given.
     */
    private boolean showTouchesCount;

    public ContactHealthView(Context context) {
        super(context);
        init(context);
    }

    public ContactHealthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        setAttrs(attrs);
    }

    public ContactHealthView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
        setAttrs(attrs);
    }

    private void init(Context context) {
        inflate(context, R.layout.contact_health_layout, this);

        circleImageView = (CircleImageView) findViewById(R.id.contactImage);
        progressView = (ProgressView) findViewById(R.id.progressView);
        moon = (ImageView) findViewById(R.id.moon);
        touchesCountText = (FontTextView) findViewById(R.id.touchesCountText);
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ContactHealthView);
        try {
            showMoon = a.getBoolean(0, true);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The ring radius follows the view's width on every layout, e.g. left 10 and right 130
        // give 120.
        progressView.setRadius((float) (r - l));
    }

    public void setContact(Contact contact, boolean showTouchesCount) {
        this.showTouchesCount = showTouchesCount;

        reload(contact);
    }

    /**
     * Shows the badge with the count; zero or a negative count leaves the badge as it was rather
     * than hiding it.
     */
    public void setCount(int count) {
        if (count > 0) {
            touchesCountText.setVisibility(VISIBLE);
            touchesCountText.setText(String.valueOf(count));
        }
    }

    public void setCountBackground(@DrawableRes int resId) {
        touchesCountText.setBackgroundResource(resId);
    }

    public void displayImage(String uri) {
        if (circleImageView != null)
            circleImageView.displayImage(uri);
    }

    public void displayImage(String uri, Integer imageResource) {
        if (circleImageView != null)
            circleImageView.displayImage(uri, imageResource);
    }

    public void displayImage(String imageUrl, ImageLoader.SimpleCallBack simpleCallBack) {
        if (circleImageView != null)
            circleImageView.displayImage(imageUrl, simpleCallBack);
    }

    public void displayImage(String imageUrl, Integer imageResource, ImageLoader.SimpleCallBack simpleCallBack) {
        if (circleImageView != null)
            circleImageView.displayImage(imageUrl, imageResource, simpleCallBack);
    }

    public void setImageBitmap(Bitmap bitmap) {
        if (circleImageView != null)
            circleImageView.setImageBitmap(bitmap);
    }

    public void setOnTouchesCountClickListener(View.OnClickListener clickListener) {
        touchesCountText.setOnClickListener(clickListener);
    }

    public void reload(Contact contact) {
        // A null contact leaves every child view unchanged.
        if (contact != null) {
            circleImageView.displayImage(contact.photo, PlaceholderGenerator.getInstance().getPlaceholder(contact.getId()));

            // Only inner-circle contacts (flag 1) show their health ratio; others get a ratio of
            // 0, but the ring is still made visible.
            if (contact.isInnerCircle == 1)
                progressView.setRatio(contact.getHealthRatio());
            else
                progressView.setRatio(0f);
            progressView.setVisibility(View.VISIBLE);
            progressView.invalidate();

            if (showMoon) {
                if (contact.isInSocial())
                    moon.setVisibility(GONE);
                else
                    moon.setVisibility(VISIBLE);
            }

            // The badge is shown only when enabled and the stack is positive; otherwise it is
            // hidden, unlike in setCount.
            int stack = contact.getStack();
            if (showTouchesCount && stack > 0) {
                touchesCountText.setText(String.valueOf(stack));
                touchesCountText.setVisibility(VISIBLE);
            } else
                touchesCountText.setVisibility(GONE);
        }
    }
}
