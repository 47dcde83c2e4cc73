package com.pririvik.app.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Side menu that lies behind the activity's content. Opening it shrinks the content to the scale
 * value and moves it aside, so the menu shows beside it; a tap on the content or a swipe back
 * closes it. Directions are 0 for the left menu and 1 for the right one. The host activity must
 * pass its touch events to dispatchTouchEvent.
 */
public class ResideMenu extends FrameLayout {

    private static final int DIRECTION_LEFT = 0;
    private static final int DIRECTION_RIGHT = 1;
    /**
     * Part of the width the open menu gets; the shrunken content sits in the rest.
     */
    private static final float MENU_WIDTH_FRACTION = 0.65f;
    private static final long ANIMATION_DURATION = 250;

    private final View[] menuViews = new View[2];
    private final boolean[] swipeDisabled = new boolean[2];
    private final List<View> ignoredViews = new ArrayList<>();
    private final Rect hitRect = new Rect();
    private final int touchSlop;
    private View contentView;
    private int openedDirection = -1;
    private float scaleValue = 0.5f;
    /**
     * Kept for callers that ask for it; the menu has no 3D effect.
     */
    private boolean use3D;

    private float downX, downY;
    private boolean swipeIgnored, swipeDone;

    /**
     * A layout id of -1 means that side has no menu.
     */
    public ResideMenu(Activity activity, int leftLayout, int rightLayout) {
        super(activity);
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        int[] layouts = {leftLayout, rightLayout};
        for (int i = 0; i < layouts.length; i++) {
            if (layouts[i] != -1) {
                menuViews[i] = LayoutInflater.from(activity).inflate(layouts[i], this, false);
                menuViews[i].setVisibility(GONE);
                addView(menuViews[i]);
            }
        }
    }

    /**
     * Puts this menu between the window and the activity's content, so call it after
     * setContentView.
     */
    public void attachToActivity(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        contentView = decorView.getChildAt(0);
        decorView.removeView(contentView);
        // Added last, so the content is drawn over the menus.
        addView(contentView);
        decorView.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setUse3D(boolean use3D) {
        this.use3D = use3D;
    }

    /**
     * Scale of the content while the menu is open, e.g. 0.7 for 70%.
     */
    public void setScaleValue(float scaleValue) {
        this.scaleValue = scaleValue;
    }

    /**
     * Stops a swipe from opening the menu of that direction; openMenu still does.
     */
    public void setSwipeDirectionDisable(int direction) {
        swipeDisabled[direction] = true;
    }

    public View getLeftMenuView() {
        return menuViews[DIRECTION_LEFT];
    }

    /**
     * Swipes that start on this view, e.g. a ViewPager, are left to it.
     */
    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public boolean isOpened() {
        return openedDirection != -1;
    }

    /**
     * Does nothing for a side without a menu.
     */
    public void openMenu(int direction) {
        if (menuViews[direction] == null) {
            return;
        }
        if (isOpened() && openedDirection != direction) {
            menuViews[openedDirection].setVisibility(GONE);
        }
        openedDirection = direction;
        menuViews[direction].setVisibility(VISIBLE);

        boolean left = direction == DIRECTION_LEFT;
        // The menu keeps to its part of the width, so the shrunken content covers none of it.
        LayoutParams params = (LayoutParams) menuViews[direction].getLayoutParams();
        params.width = (int) (getWidth() * MENU_WIDTH_FRACTION);
        params.gravity = left ? Gravity.LEFT : Gravity.RIGHT;
        // Scaling about the edge next to the menu keeps that edge where the translation puts it.
        contentView.setPivotX(left ? 0 : getWidth());
        contentView.setPivotY(getHeight() / 2f);
        contentView.animate()
                .scaleX(scaleValue)
                .scaleY(scaleValue)
                .translationX((left ? 1 : -1) * getWidth() * MENU_WIDTH_FRACTION)
                .setDuration(ANIMATION_DURATION)
                .setListener(null);
    }

    public void closeMenu() {
        if (!isOpened()) {
            return;
        }
        final View menuView = menuViews[openedDirection];
        openedDirection = -1;
        contentView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Unless the menu was opened again meanwhile.
                        if (!isOpened()) {
                            menuView.setVisibility(GONE);
                        }
                    }
                });
    }

    /**
     * Opens or closes the menu on a sideways swipe, and closes it on a touch of the content;
     * such gestures go no further. Every other touch goes on to the menu and content as usual.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swipeDone = false;
                swipeIgnored = isInIgnoredView(ev);
                if (isOpened()) {
                    contentView.getHitRect(hitRect);
                    if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                        closeMenu();
                        swipeDone = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (swipeDone) {
                    return true;
                }
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swipeIgnored && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
                    // A swipe to the right opens the left menu and closes the right one.
                    int direction = dx > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
                    if (isOpened()) {
                        if (openedDirection != direction) {
                            closeMenu();
                            swipeDone = true;
                        }
                    } else if (menuViews[direction] != null && !swipeDisabled[direction]) {
                        openMenu(direction);
                        swipeDone = true;
                    }
                    if (swipeDone) {
                        // The views below saw the gesture start, so they are told it ended.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                } else if (Math.abs(dy) > touchSlop) {
                    // An upright drag is a scroll, not a swipe.
                    swipeIgnored = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swipeDone) {
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isInIgnoredView(MotionEvent ev) {
        for (View view : ignoredViews) {
            if (view.getGlobalVisibleRect(hitRect) && hitRect.contains((int) ev.getX(), (int) ev.getY())) {
                return true;
            }
        }
        return false;
    }
}
