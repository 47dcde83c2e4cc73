/*
 * Asks the user, ahead of the system prompt, whether the app may use location. On yes, it requests
 * fine-location permission and, once that is granted, starts location updates.
 * showDialogIfNecessary applies the display rules from the launch count, permission state,
 * location providers and a process-wide shown flag, while showDialog shows the dialog
 * unconditionally. Each display and each button choice is logged as an analytics event.
 */
package com.pririvik.app.ui.dailog;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.enums.GACategory;
import com.pririvik.app.services.LocationUpdateService;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.util.AppSettings;
import com.pririvik.app.util.GAUtils;
import com.pririvik.app.util.LocationUtils;
import com.pririvik.app.util.Utils;

public class LocationPrimingDialog extends AlertDialog {

    /**
     * Being static, this limits the conditional dialog to once per process rather than once per
     * instance. showDialog neither checks nor sets it.
     */
    private static boolean locationPrimingShown = false;

    /**
     * The context must be a BaseFragmentActivity, since any other type fails the cast with
     * ClassCastException. Making it the owner lets the yes handler reach it for the permission
     * request.
     */
    protected LocationPrimingDialog(final Context context) {
        super(context);
        setOwnerActivity((BaseFragmentActivity) context);
        init();
    }

    private void init() {
        setMessage(getString(R.string.location_priming_message));

        setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GAUtils.logEvent(LocationPrimingDialog.class.getSimpleName(),
                        GACategory.USER_ENGAGEMENT,
                        "Location Access Allowed");
                    if (getOwnerActivity() instanceof BaseFragmentActivity) {
                        // The permission request runs against the owning activity. Its callback is
                        // the only path that starts location updates.
                        PermissionsRequest.request(((BaseFragmentActivity) getOwnerActivity()),
                            R.string.permission_location_request,
                            false,
                            new PermissionsCallback() {
                                @Override
                                public void onResult(Boolean... result) {
                                    // Only the first result is read, matching the single
                                    // permission requested. On denial nothing else happens.
                                    if (result[0]) {
                                        // On grant, the location services check runs before the
                                        // update service is started.
                                        LocationUtils.checkLocationServices(getContext());
                                        Utils.startService(getContext(), LocationUpdateService.class);
                                    }
                                }
                            },
                            Manifest.permission.ACCESS_FINE_LOCATION);
                    }
                }
            });

        setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_now),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GAUtils.logEvent(LocationPrimingDialog.class.getSimpleName(),
                        GACategory.USER_ENGAGEMENT,
                        "Location Access Rejected");
                }
            });
        Utils.setBackgroundToDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The buttons exist only after super.onCreate builds the alert layout, so the gray styling
        // must follow that call. onCreate runs on the first show.
        getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.GRAY);
    }

    private String getString(@StringRes int resId) {
        return getContext().getString(resId);
    }

    /**
     * Example: on launch 4, with fine location denied and no earlier display in this process, the
     * dialog appears and the flag is set. Launch 5 never shows it, whatever the permission state.
     */
    public static void showDialogIfNecessary(Context context) {
        // Logic for location priming
        int launchCount = AppSettings.getLaunchCount();
        // on every other launch, if location permission is denied or GPS/network location is not enabled
        if (launchCount % 2 == 0 && (PririvikApplication.permissionDenied(
            Manifest.permission.ACCESS_FINE_LOCATION) ||
            !LocationUtils.gpsOrNetworkLocationEnabled(context)) &&
            !locationPrimingShown) {
            new LocationPrimingDialog(context).show();
            locationPrimingShown = true;
        }
    }

    /**
     * Skips every display rule and leaves locationPrimingShown untouched, for callers that ask
     * explicitly.
     */
    public static void showDialog(Context context) {
        LocationPrimingDialog dialog = new LocationPrimingDialog(context);
        dialog.show();
    }

    @Override
    public void show() {
        super.show();
        GAUtils.logEvent(getClass().getSimpleName(), GACategory.USER_ENGAGEMENT,
            "Location Access Priming Screen Displayed");
    }
}
