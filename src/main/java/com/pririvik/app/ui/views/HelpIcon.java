/*
 * A tappable icon that opens a HelpDialog for its HelpType. Pressing the dialog's positive dismiss
 * button records that help as shown in AppSettings and then calls an optional callback with true.
 * The type comes from an integer XML attribute or from setType; if no type is set, a tap only
 * logs. The icon can also show or hide itself with a scale animation and place itself over another
 * view's centre.
 */
package com.pririvik.app.ui.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.HelpType;
import com.pririvik.app.ui.dailog.HelpDialog;
import com.pririvik.app.util.AppSettings;

public class HelpIcon extends LinearLayout {

    /**
     * Gets true after each dismiss through the positive button. It may be null, and then nothing
     * is called.
     */
    private Callback<Boolean> callback;

    private HelpType type;

    /**
     * Created once in init and reused for every tap; its help type and positive button are set
     * again each time.
     */
    private HelpDialog dialog;

    public HelpIcon(Context context) {
        super(context);
        init();
    }

    public HelpIcon(Context context, AttributeSet attrs) {
        // init must run before setAttrs, because the click listener reads the type field that
        // setAttrs fills in. The one-argument constructor leaves the type null until setType is
        // called.
        super(context, attrs);
        init();
        setAttrs(attrs);
    }

    public HelpIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setAttrs(attrs);
    }

    public void setType(@NonNull HelpType type){
        this.type = type;
    }

    public void setCallback(Callback<Boolean> callback) {
        this.callback = callback;
    }

    private void init() {
        inflate(getContext(), R.layout.help_icon, this);

        dialog = new HelpDialog(getContext());

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type == null) {
                    Log.d("HelpIcon", "Type is null.");
                    return;
                }
                // The type is read at tap time, so a setType call after construction affects the
                // next dialog.
                dialog.setHelpType(type);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.dismiss), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppSettings.setHelpShownTrue(type);

                        HelpIcon.this.callCallback(callback);
                    }
                });
                dialog.show();

                // The button is styled after show(): white text at 18sp.
                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            }
        });
    }

    private void setAttrs(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HelpIcon);
        try {
            // An absent attribute passes -1 to getById.
            setType(HelpType.getById(a.getInt(0, -1)));
        } finally {
            a.recycle();
        }
    }

    /**
     * True only when not in debug mode and AppSettings has no record for this type. In debug mode
     * it is always false.
     */
    public boolean isNotYetShown() {
        return !PririvikApplication.isInDebugMode() && !AppSettings.isHelpShown(type);
    }

    /**
     * With animate false, the visibility is applied directly. With animate true and no change, the
     * call does nothing. Showing scales from 0 to 1.5 over 250ms, then back down to 1 over 100ms,
     * and only then sets VISIBLE. Hiding shrinks from 1 to 0 over 250ms and then applies the new
     * visibility.
     */
    public void setVisibility(final int visibility, final boolean animate) {
        if (!animate) {
            super.setVisibility(visibility);
            return;
        }

        if (getVisibility() == visibility){
            return;
        }

        // Integer division happens before the float conversion. A width of 45 gives a pivot of 22,
        // not 22.5.
        final float pivotX = getWidth() / 2;
        final float pivotY = getHeight() / 2;

        ScaleAnimation animation;
        if (visibility == View.VISIBLE) {
            animation = new ScaleAnimation(0, 1.5f, 0, 1.5f, pivotX, pivotY);
        } else {
            animation = new ScaleAnimation(1, 0, 1, 0, pivotX, pivotY);
        }
        animation.setDuration(250);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (visibility == View.VISIBLE) {
                    // Settle back from the overshoot scale to normal size
                    ScaleAnimation newAnimation = new ScaleAnimation(1.5f, 1, 1.5f, 1, pivotX, pivotY);
                    newAnimation.setDuration(100);

                    newAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            HelpIcon.super.setVisibility(VISIBLE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    startAnimation(newAnimation);
                } else {
                    HelpIcon.super.setVisibility(visibility);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        startAnimation(animation);
    }

    private void callCallback(Callback<Boolean> callback) {
        if (callback != null) {
            callback.call(true);
        }
    }

    /**
     * Puts this view's top-left corner at the target's centre. The target's screen coordinates
     * feed setX and setY, which position the view inside its parent. A target at (100, 300) that
     * is 80×40 gives (140, 320). A null target is ignored.
     */
    public void setDisplayOverView(View mDisplayOverView) {
        if (mDisplayOverView == null) return;

        int[] locationOnScreen = new int[2];
        mDisplayOverView.getLocationOnScreen(locationOnScreen);

        setX(locationOnScreen[0] + mDisplayOverView.getWidth() / 2);
        setY(locationOnScreen[1] + mDisplayOverView.getHeight() / 2 );
    }
}
