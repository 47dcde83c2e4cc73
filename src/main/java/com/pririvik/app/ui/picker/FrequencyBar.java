/*
 * Shows a row of five period buttons (day, week, month, quarter, year) from an inflated layout and
 * moves a highlight rectangle onto whichever one is tapped. A tap places the rectangle over the
 * button, sizes it to the button, and then reports the matching FrequencyItem to the listener if
 * one is set. setFrequencyItem selects a period from code by firing the same click path, so it
 * also moves the highlight and notifies the listener.
 */
package com.pririvik.app.ui.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.enums.FrequencyItem;

public class FrequencyBar extends LinearLayout implements View.OnClickListener {

    private Rectangle rectangle;
    /**
     * The first selection snaps the rectangle into place, and every later one animates it, so the
     * highlight never slides in from its initial layout position.
     */
    private boolean isFirstTime = true;
    private Callback<FrequencyItem> callback;

    public FrequencyBar(Context context) {
        super(context);
        init();
    }

    public FrequencyBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FrequencyBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_frequency_bar, this);

        // The five buttons share this class as their click listener, and onClick uses the view id
        // to tell them apart.
        rectangle = (Rectangle) findViewById(R.id.rectangle);

        findViewById(R.id.day).setOnClickListener(this);
        findViewById(R.id.week).setOnClickListener(this);
        findViewById(R.id.month).setOnClickListener(this);
        findViewById(R.id.quarter).setOnClickListener(this);
        findViewById(R.id.year).setOnClickListener(this);
    }

    public void setFrequencyItemSelectListener(Callback<FrequencyItem> callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (isFirstTime) {
            // The button's x within its parent plus the parent's x gives the button's offset one
            // level above its own container, which is where the rectangle is placed.
            rectangle.setX(((View) v.getParent()).getX() + v.getX());
            rectangle.setY(((View) v.getParent()).getY() + v.getY());
            isFirstTime = false;
        } else {
            // Each move after the first slides the rectangle over 80 ms; only the position is
            // animated, and the size is applied at once below.
            rectangle.animate()
                    .x(((View) v.getParent()).getX() + v.getX())
                    .y(((View) v.getParent()).getY() + v.getY())
                    .setDuration(80);
        }
        // The rectangle takes the tapped button's exact width and height, so buttons of different
        // sizes are each covered fully.
        rectangle.setArea(v.getWidth(), v.getHeight());
        rectangle.invalidate();

        // The highlight moves even with no listener set, and an id outside the five cases reports
        // nothing.
        if (callback != null) {
            switch (v.getId()) {
                case R.id.day:
                    callback.call(FrequencyItem.DAYS);
                    break;
                case R.id.week:
                    callback.call(FrequencyItem.WEEKS);
                    break;
                case R.id.month:
                    callback.call(FrequencyItem.MONTHS);
                    break;
                case R.id.quarter:
                    callback.call(FrequencyItem.QUARTERS);
                    break;
                case R.id.year:
                    callback.call(FrequencyItem.YEARS);
                    break;
            }
        }
    }

    /**
     * callOnClick runs onClick directly, so a selection made from code also triggers the listener
     * callback.
     */
    public void setFrequencyItem(FrequencyItem frequencyItem) {
        switch (frequencyItem) {
            case DAYS:
                findViewById(R.id.day).callOnClick();
                break;
            case WEEKS:
                findViewById(R.id.week).callOnClick();
                break;
            case MONTHS:
                findViewById(R.id.month).callOnClick();
                break;
            case QUARTERS:
                findViewById(R.id.quarter).callOnClick();
                break;
            case YEARS:
                findViewById(R.id.year).callOnClick();
                break;
        }
    }

}
