/*
 * Base class for fragments with shared helpers: access to the application and API services, a
 * screen-view hit on each resume, one reused toast, keyboard show and hide, and a place-picker
 * flow. All the picker overloads lead to the four-argument version, which stores the callback and
 * starts the picker for a result. onActivityResult then turns the picked location into a result,
 * either directly or through a lookup, and clears the stored callback. reload and onBackPressed
 * are hooks that subclasses may override, and they do nothing special by default.
 */
package com.pririvik.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.pririvik.app.Callback;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.googleapis.PlaceFinder;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.APIServiceV2;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.util.Utils;

import java.util.regex.Pattern;

public class BaseFragment extends Fragment {
    /**
     * A new callback manager is made in onCreate for each fragment instance.
     */
    protected CallbackManager callbackManager;
    protected Pattern replaceSymbolsWithSpace;

    /**
     * Request code that onActivityResult matches to recognise the picker's result; any other code
     * goes to the superclass.
     */
    private static final int PLACE_PICKER_REQUEST = 20021;
    /**
     * Holds the caller's callback from the picker launch until its result arrives. Only one can be
     * pending, so a second launch replaces the first.
     */
    private Callback<Location> placePickerCallback;

    protected PririvikApplication getApp() {
        return (PririvikApplication) getActivity().getApplicationContext();
    }

    protected APIService api() {
        return PririvikApplication.api();
    }

    protected APIServiceV2 apiV2() {
        return PririvikApplication.apiV2();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callbackManager = CallbackManager.Factory.create();
        // Matches any run of one or more non-letter characters. For example, in "a1!b" the run
        // "1!" is matched once, leaving "a" and "b" apart.
        replaceSymbolsWithSpace = Pattern.compile("[^\\p{Alpha}]+");
    }

    @Override
    public void onResume() {
        super.onResume();
        // When no tracker is returned, no screen view is sent. The screen name is the simple name
        // of the runtime subclass, not of BaseFragment.
        Tracker mTracker = getApp().getDefaultTracker();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    protected void startPlacePickerActivity(Callback<Location> callback) {
        startPlacePickerActivity(null, callback);
    }

    protected void startPlacePickerActivity(boolean showCitiesOnly, Callback<Location> callback) {
        startPlacePickerActivity(null, null, showCitiesOnly, callback);
    }

    /**
     * A location counts as a start point only when both coordinates are present and non-zero. For
     * example, (0.0, 12.5) is treated as no location, and the picker opens with no start position.
     */
    protected void startPlacePickerActivity(Location location, Callback<Location> callback) {
        if (location != null && location.latitude != null && location.longitude != null &&
                location.latitude != 0 && location.longitude != 0) {
            startPlacePickerActivity(location.latitude, location.longitude, false, callback);
        } else {
            startPlacePickerActivity(null, null, false, callback);
        }
    }

    protected void startPlacePickerActivity(Double latitude, Double longitude, boolean showCitiesOnly,
                                            Callback<Location> callback) {
        placePickerCallback = callback;
        try {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            intentBuilder.setShowCitiesOnly(showCitiesOnly);
            // The start position is set only when both coordinates are given; the two shorter
            // overloads pass null for both.
            if (latitude != null && longitude != null) {
                intentBuilder.setLatLng(new LatLng(latitude, longitude));
            }
            Intent intent = intentBuilder.build(getActivity());
            startActivityForResult(intent, PLACE_PICKER_REQUEST);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PLACE_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The picked location is read through PlacePicker's static getLocation(), not
                    // from the result intent's data.
                    Location location = PlacePicker.getLocation();
                    if (location != null && placePickerCallback != null) {
                        // There are three outcomes. A place id with a city is passed on as it is.
                        // A place id with no city is filled in by a place-detail lookup. No place
                        // id leads to a lookup by coordinates. Each path hands over the stored
                        // callback.
                        if (Utils.isNotEmpty(location.placeId)) {
                            if (Utils.isNotEmpty(location.city)) {
                                placePickerCallback.call(location);
                            } else {
                                PlaceFinder.findPlaceDetail(location.placeId, placePickerCallback);
                            }
                        } else {
                            PlaceFinder.findPlace(location.latitude, location.longitude, placePickerCallback);
                        }
                        // The callback is cleared only after it has been dispatched, and the
                        // lookups keep their own reference. A cancelled result or a null location
                        // leaves it stored.
                        placePickerCallback = null;
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * One toast shared by every showToast overload. The one showing is cancelled before a new one
     * is made, so rapid messages replace each other instead of queueing.
     */
    private Toast toast = null;

    protected void showToast(String messages) {
        showToast(messages, false);
    }

    protected void showToast(String messages, boolean showForLong) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), messages, showForLong ? Toast.LENGTH_LONG :
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void showToast(int resId) {
        showToast(resId, false);
    }

    protected void showToast(int resId, boolean showForLong) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(getActivity(), resId, showForLong ? Toast.LENGTH_LONG :
                Toast.LENGTH_SHORT);
        toast.show();
    }

    protected void log(String string) {
        // Uses a fixed debug tag when the caller gives none.
        log("ABCD", string);
    }

    protected void log(String tag, String string) {
        Log.d(tag, string);
    }

    protected void showKeyboard() {
        // isAdded() is checked first because getActivity() can be null while the fragment is
        // detached.
        if (isAdded()) {
            InputMethodManager imm = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput shows the keyboard if it is hidden, but it hides the keyboard if it
            // is already showing.
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    protected void hideKeyboard() {
        if (isAdded()) {
            hideKeyboard(getActivity().getCurrentFocus());
        }
    }

    protected void hideKeyboard(View currentFocusView) {
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (isAdded() && currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        }
    }

    public void reload() {

    }

    public boolean onBackPressed() {
        return true;
    }
}
