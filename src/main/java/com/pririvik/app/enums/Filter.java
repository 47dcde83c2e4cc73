/*
 * Defines contact list filters, some of which need a value from the user before they can apply. A
 * caller checks shouldExecute first. For filters that take input, it then calls getInput with a
 * callback and reads the chosen value back through the no-argument getInput. The chosen value is
 * stored on the enum constant itself, so it is shared across the app and replaced by the next
 * selection for that filter. Names and dialog titles are resolved through the application context
 * when the enum first loads.
 */
package com.pririvik.app.enums;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.pririvik.app.Callback;
import com.pririvik.app.R;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.model.enums.LocationType;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.ui.BaseFragmentActivity;
import com.pririvik.app.ui.dailog.ItemSelectionDialog;
import com.pririvik.app.ui.dailog.LocationPrimingDialog;
import com.pririvik.app.ui.places.PlacePicker;
import com.pririvik.app.util.LocaleUtils;
import com.pririvik.app.util.LocationUtils;
import com.pririvik.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;

public enum Filter {
    /**
     * The arguments are the name string, the input dialog title, whether the filter takes input,
     * and whether shouldExecute must check preconditions. Filters without an input dialog pass 0
     * as the title id.
     */
    NO_CONTACT(R.string.no_contact, R.string.enter_contact, true, false),
    IN_COUNTRY(R.string.in_country, R.string.country, true, false),
    NO_PHONE(R.string.no_phone, 0, false, false),
    WITH_PHONE(R.string.with_phone, 0, false, false),
    NO_EMAIL(R.string.no_email, 0, false, false),
    WITH_EMAIL(R.string.with_email, 0, false, false),
    IN_CITY(R.string.in_city, R.string.city, true, false),
    NEARBY(R.string.nearby, 0, false, true);

    private String name;
    private boolean canTakeInput;
    private boolean shouldCheckBeforeExecuting;

    private String dialogTitle;
    /**
     * Holds the last value picked in getInput: a country name String for IN_COUNTRY, a Location
     * for IN_CITY, or a LocalDate cutoff for NO_CONTACT.
     */
    private Object input;

    Filter(@StringRes int nameResId, @StringRes int titleResId, boolean canTakeInput, boolean shouldCheckBeforeExecuting) {
        name = getString(nameResId);
        this.canTakeInput = canTakeInput;
        this.shouldCheckBeforeExecuting = shouldCheckBeforeExecuting;
        this.dialogTitle = getString(titleResId);
    }

    public String getName() {
        return name;
    }

    public boolean canTakeInput() {
        return canTakeInput;
    }

    /**
     * Filters built with canTakeInput false always give null here. The others give whatever the
     * last getInput selection stored, or null before any selection.
     */
    public @Nullable Object getInput() {
        return canTakeInput ? input : null;
    }

    /**
     * Returns an empty string instead of a resource lookup whenever Utils.stringExists rejects the
     * id.
     */
    private @NonNull String getString(@StringRes int nameResId) {
        return Utils.stringExists(nameResId) ? PririvikApplication.getContext().getString(nameResId) : "";
    }

    /**
     * Returns true at once for filters that need no check. Only NEARBY is flagged for checking. It
     * proceeds only when the super user has a stored CURRENT location; otherwise it shows a
     * message or a dialog and returns false. Any other flagged filter would be refused by the
     * default branch.
     */
    public boolean shouldExecute(BaseFragmentActivity baseFragmentActivity) {
        boolean shouldExecute = true;
        if (shouldCheckBeforeExecuting) {
            switch (this) {
                case NEARBY:
                    shouldExecute = false;

                    Location currentLocation = Location.fetchLocationByTypeAndUser(PririvikApplication.getSuperUserId(), LocationType.CURRENT);

                    // With no current location, the toast appears only when permission is granted
                    // and GPS or network location is on. If either is missing, the location
                    // priming dialog is shown instead.
                    if (currentLocation == null) {
                        boolean fineLocationPermissionDenied = PririvikApplication.permissionDenied(
                                permission.ACCESS_FINE_LOCATION);

                        // Location providers are only queried when the permission is granted
                        boolean gpsOrNetworkLocationEnabled = !fineLocationPermissionDenied
                                && LocationUtils.gpsOrNetworkLocationEnabled(baseFragmentActivity);
                        if (!fineLocationPermissionDenied && gpsOrNetworkLocationEnabled) {
                            Toast.makeText(baseFragmentActivity, R.string.location_not_found, Toast.LENGTH_SHORT).show();
                        } else {
                            LocationPrimingDialog.showDialog(baseFragmentActivity);
                        }
                    } else {
                        shouldExecute = true;
                    }
                    break;
                default:
                    shouldExecute = false;
                    break;
            }
        }
        return shouldExecute;
    }

    /**
     * Collects the filter's value and reports through the callback. Filters with no case here,
     * such as NO_PHONE or NEARBY, never call the callback. Each successful path stores the value
     * in input before calling back with true.
     */
    public void getInput(final Context context, @NonNull final Callback<Boolean> callback) {
        switch (this) {
            case IN_COUNTRY: {
                final ItemSelectionDialog dialog = new ItemSelectionDialog(context, R.style.DialogSlideAnim);
                dialog.show(dialogTitle, null, LocaleUtils.getCountries(), new ItemSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(ItemSelectionDialog.Selectable selectableItem) {
                        dialog.dismiss();
                        // The country's display name, not its id, becomes the filter input.
                        input = selectableItem.getItemName();
                        callback.call(true);
                    }
                });
                break;
            }
            case IN_CITY:
                // Only a BaseFragmentActivity can start the picker with a result listener; for any
                // other context this case does nothing and the callback is never called.
                if (context instanceof BaseFragmentActivity) {
                    final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) context;
                    PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                    builder.setShowCitiesOnly(true);
                    Intent intent = builder.build(baseFragmentActivity);

                    // Request code 147 ties the picker result to this listener; a result carrying
                    // any other code reports false.
                    baseFragmentActivity.startActivityForResult(intent, 147, new PreferenceManager.OnActivityResultListener() {
                        @Override
                        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                            if (requestCode == 147) {
                                if (resultCode == Activity.RESULT_OK) {
                                    // The picked place comes from PlacePicker's static getter, not
                                    // from the result Intent.
                                    Location location = PlacePicker.getLocation();
                                    if (location != null) {
                                        input = location;
                                        callback.call(true);
                                        return true;
                                    }
                                } else {
                                    callback.call(false);
                                }
                            } else {
                                callback.call(false);
                            }
                            // The listener returns true only after a location was stored; every
                            // other path returns false.
                            return false;
                        }
                    });
                }
                break;
            case NO_CONTACT: {
                final ItemSelectionDialog dialog = new ItemSelectionDialog(context, R.style.DialogSlideAnim);

                // Item ids 1 to 6 must match the cases in onItemClick below, so this list and that
                // switch have to change together.
                List<ItemSelectionDialog.SelectableItem> items = new ArrayList<>();
                items.add(new ItemSelectionDialog.SelectableItem(1, getString(R.string.no_contact_this_week)));
                items.add(new ItemSelectionDialog.SelectableItem(2, getString(R.string.no_contact_two_weeks)));
                items.add(new ItemSelectionDialog.SelectableItem(3, getString(R.string.no_contact_one_month)));
                items.add(new ItemSelectionDialog.SelectableItem(4, getString(R.string.no_contact_three_months)));
                items.add(new ItemSelectionDialog.SelectableItem(5, getString(R.string.no_contact_six_months)));
                items.add(new ItemSelectionDialog.SelectableItem(6, getString(R.string.no_contact_years)));

                dialog.show(dialogTitle, null, items, new ItemSelectionDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(ItemSelectionDialog.Selectable selectableItem) {
                        dialog.dismiss();

                        // Each choice becomes a cutoff date counted back from today, for example
                        // choice 2 gives today minus two weeks. Joda clamps month arithmetic, so
                        // choice 3 taken on the 31st lands on the last day of a shorter previous
                        // month. Choice 6 reaches back five years.
                        switch (selectableItem.getItemId()) {
                            case 1:
                                input = LocalDate.now().minusWeeks(1);
                                break;
                            case 2:
                                input = LocalDate.now().minusWeeks(2);
                                break;
                            case 3:
                                input = LocalDate.now().minusMonths(1);
                                break;
                            case 4:
                                input = LocalDate.now().minusMonths(3);
                                break;
                            case 5:
                                input = LocalDate.now().minusMonths(6);
                                break;
                            case 6:
                                input = LocalDate.now().minusYears(5);
                                break;
                        }

                        // An id outside 1 to 6 leaves the previous input untouched but still
                        // reports true.
                        callback.call(true);
                    }
                });
                break;
            }
        }
    }
}
