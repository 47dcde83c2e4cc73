/*
 * Keeps at most one floating view in the system window layer, held in static state shared by all
 * callers. addView replaces any view already shown, attaches a drag handler that moves the view by
 * rewriting the caller's LayoutParams, and adds it. updateViewLayout and removeView then act on
 * whichever view is current. Both adding and removing return without action while
 * SYSTEM_ALERT_WINDOW is denied.
 */
package com.pririvik.app.ui;

import android.Manifest;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.pririvik.app.PririvikApplication;
import com.pririvik.app.util.Utils;

public class CustomWindowManager {

	/**
	 * Resolved once, when the class loads, from the application context, so that context must
	 * already exist before any method here is first called.
	 */
	private static WindowManager windowManager = (WindowManager) PririvikApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
	/**
	 * The view currently attached, or null when none is shown; removeView resets it.
	 */
	private static View view = null;
	
	private CustomWindowManager() {}
	
	public static void addView(View newView, final LayoutParams params) {
		if (PririvikApplication.permissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW) || params == null)
			return;
		
		// Detaching the old view first keeps the one-view rule, so a second addView never leaves
		// the earlier view on screen without a reference.
		if (view != null)
			removeView();
		
		view = newView;
		
		// The listener keeps the same params object and mutates it, so later moves build on the
		// caller's own LayoutParams.
		view.setOnTouchListener(new OnTouchListener() {
			private int initialX;
		    private int initialY;
		    private float initialTouchX;
		    private float initialTouchY;
		    
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					return true;
				case MotionEvent.ACTION_UP:
                	return true;
				case MotionEvent.ACTION_MOVE:
					// The horizontal offset moves opposite to the finger and the vertical one with
					// it: starting at x=100, y=50, a drag 30 px right and 20 px down gives x=70,
					// y=70.
					params.x = initialX - (int) (event.getRawX() - initialTouchX);
                	params.y = initialY + (int) (event.getRawY() - initialTouchY);
                	windowManager.updateViewLayout(view, params);
					return true;
				}
				return false;
			}
		});
		
		windowManager.addView(view, params);
	}
	
	public static void updateViewLayout(LayoutParams params) {
		if (view != null)
			windowManager.updateViewLayout(view, params);
	}
	
	public static void removeView() {
		if (PririvikApplication.permissionDenied(Manifest.permission.SYSTEM_ALERT_WINDOW) || view == null)
			return;
		
		try {
			windowManager.removeView(view);	
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Utils.logException(e);
		}
		
		view = null;
	}
}
