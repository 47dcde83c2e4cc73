package com.pririvik.app.util;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.transition.AutoTransition;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.activeandroid.Model;
import com.google.android.gms.maps.model.LatLng;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.R;
import com.pririvik.app.common.PermissionsCallback;
import com.pririvik.app.common.PermissionsRequest;
import com.pririvik.app.enums.ContactsAdditionStatus;
import com.pririvik.app.enums.SubscriptionStatus;
import com.pririvik.app.fabric.Crashlytics;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.ui.BaseFragmentActivity;

import org.joda.time.DateTime;
import org.json.JSONObject;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * The server's SMS names the PIN, e.g. "Your Pririvik PIN is 0123": the first number after
     * the word PIN, when it has exactly four digits.
     */
    private static final Pattern PIN_PATTERN = Pattern.compile("\\bPIN\\b\\D*(\\d{4})(?!\\d)", Pattern.CASE_INSENSITIVE);

    private Utils() {

    }

    // ------------------------------------------------------------------ strings and lists

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * True only when every value is non-empty.
     */
    public static boolean isNotEmpty(String... values) {
        for (String value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotEmpty(Collection<?> values) {
        return !isEmpty(values);
    }

    public static String concat(Collection<?> values, String separator) {
        return concat(values, separator, false);
    }

    /**
     * With quote set, each value is wrapped in single quotes (inner quotes doubled) for an SQL IN
     * list. Null or empty values give "".
     */
    public static String concat(Collection<?> values, String separator, boolean quote) {
        StringBuilder builder = new StringBuilder();
        if (values != null) {
            for (Object value : values) {
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(quote ? "'" + String.valueOf(value).replace("'", "''") + "'" : String.valueOf(value));
            }
        }
        return builder.toString();
    }

    /**
     * Pieces that are not numbers are left out; null gives an empty list.
     */
    public static List<Long> splitToLong(String values, String separator) {
        List<Long> out = new ArrayList<>();
        if (isNotEmpty(values)) {
            for (String value : values.split(separator)) {
                Long number = parseLong(value.trim());
                if (number != null) {
                    out.add(number);
                }
            }
        }
        return out;
    }

    @Nullable
    public static Long parseLong(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static List<Long> ids(List<? extends Model> models) {
        List<Long> ids = new ArrayList<>();
        for (Model model : models) {
            ids.add(model.getId());
        }
        return ids;
    }

    /**
     * Upper-cases the first letter only, so "family friends" becomes "Family friends".
     */
    public static String capitalizeString(String value) {
        return isEmpty(value) ? value : value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Nullable
    public static String getPINFromMessage(String message) {
        if (message == null) {
            return null;
        }
        Matcher matcher = PIN_PATTERN.matcher(message);
        return matcher.find() ? matcher.group(1) : null;
    }

    @Nullable
    public static JSONObject convertToJsonObject(String data) {
        return JSONUtil.convertToJsonObject(data);
    }

    public static float roundFloat(float value, int decimalPlaces) {
        return new BigDecimal(Float.toString(value)).setScale(decimalPlaces, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Resource ids that are not strings, 0 included, give false.
     */
    public static boolean stringExists(int resId) {
        try {
            return "string".equals(PririvikApplication.getContext().getResources().getResourceTypeName(resId));
        } catch (Exception e) {
            return false;
        }
    }

    public static void logException(Throwable e) {
        Log.e("Pririvik", String.valueOf(e.getMessage()), e);
        Crashlytics.log(Log.ERROR, "Exception", Log.getStackTraceString(e));
    }

    // ------------------------------------------------------------------ subscriptions

    /**
     * Paid plans come first, business above professional; then a trial that has not yet expired.
     * Debug builds and test users may replace the answer with the premium-testing setting.
     */
    public static SubscriptionStatus checkSubscriptions() {
        SubscriptionStatus testingValue = AppSettings.getPremiumTestingValue();
        if (testingValue != null && (PririvikApplication.isInDebugMode() || PririvikApplication.isTestUser())) {
            return testingValue;
        }
        if (PririvikApplication.isBusinessSubscribed) {
            return SubscriptionStatus.BUSINESS;
        }
        if (PririvikApplication.isProfessionalSubscribed) {
            return SubscriptionStatus.PROFESSIONAL;
        }
        UserProfile superProfile = UserProfile.getSuperProfile();
        if (superProfile != null && superProfile.trialExpiryTime != null && superProfile.trialExpiryTime.isAfterNow()) {
            return SubscriptionStatus.TRIAL;
        }
        return SubscriptionStatus.NO_SUBSCRIPTION;
    }

    /**
     * NONE when the inner circle plus the contacts to add stays within the plan's quota
     * (UserProfile.getQuota); otherwise the overflow of the current plan, trial counting as free.
     */
    public static ContactsAdditionStatus checkSubscriptionsBeforeAddingContact(UserProfile superUser, int contactsToAdd) {
        if (Contact.innerCircleCount() + contactsToAdd <= superUser.getQuota()) {
            return ContactsAdditionStatus.NONE;
        }
        switch (checkSubscriptions()) {
            case BUSINESS:
                return ContactsAdditionStatus.BUSINESS_QUOTA_OVERFLOW;
            case PROFESSIONAL:
                return ContactsAdditionStatus.PROFESSIONAL_QUOTA_OVERFLOW;
            default:
                return ContactsAdditionStatus.FREE_QUOTA_OVERFLOW;
        }
    }

    // ------------------------------------------------------------------ dates

    public static String humanTimeBefore(DateTime dateTime) {
        return humanTimeBefore(dateTime, false);
    }

    /**
     * Relative to now, past or future, e.g. "3 days ago" or "in 2 hours"; abbreviated gives "3
     * mins ago". Beyond a week the platform shows the date instead.
     */
    public static String humanTimeBefore(DateTime dateTime, boolean abbreviated) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(dateTime.getMillis(), DateTime.now().getMillis(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                abbreviated ? android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE : 0).toString();
    }

    /**
     * e.g. "01 January, 2016 8:30 PM".
     */
    public static String manualTouchString(DateTime dateTime) {
        return DateUtils.formatDateTime(dateTime, "dd MMMM, yyyy h:mm a");
    }

    // ------------------------------------------------------------------ phone numbers

    /**
     * E.164, read in the user's region ("0300 1234567" in PK gives "+923001234567"). A number
     * that does not parse is sent as it is.
     */
    public static String formatPhoneNumberForServer(String number) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, AppSettings.getRegion()), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    @Nullable
    public static List<String> formatPhoneNumberForServer(List<String> numbers) {
        if (numbers == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (String number : numbers) {
            out.add(formatPhoneNumberForServer(number));
        }
        return out;
    }

    /**
     * Strips what the log queries strip from stored addresses: spaces, dashes, brackets and
     * asterisks.
     */
    public static List<String> formatPhoneNumbersForLogs(List<String> numbers) {
        List<String> out = new ArrayList<>();
        for (String number : numbers) {
            out.add(number.replaceAll("[ ()*-]", ""));
        }
        return out;
    }

    /**
     * The national digits of each E.164 number, e.g. "+923001234567" gives "03001234567". A
     * number that does not parse is left out.
     */
    public static List<String> unformatPhoneNumbers(List<String> numbers) {
        List<String> out = new ArrayList<>();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        for (String number : numbers) {
            try {
                out.add(util.format(util.parse(number, AppSettings.getRegion()), PhoneNumberUtil.PhoneNumberFormat.NATIONAL).replaceAll("[^0-9]", ""));
            } catch (NumberParseException e) {
                // not a phone number
            }
        }
        return out;
    }

    /**
     * English country name of the first number whose region is known, or null.
     */
    @Nullable
    public static String getCountryFromNumber(List<String> numbers) {
        if (numbers != null) {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            for (String number : numbers) {
                try {
                    String regionCode = util.getRegionCodeForNumber(util.parse(number, AppSettings.getRegion()));
                    if (regionCode != null && !"ZZ".equals(regionCode)) {
                        return LocaleUtils.getCountryName(regionCode);
                    }
                } catch (NumberParseException e) {
                    // try the next number
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ locations

    /**
     * {minLatitude, maxLatitude, minLongitude, maxLongitude} of a square reaching the distance
     * from the centre in each direction.
     */
    public static double[] getSquareBoundCoordinates(LatLng centre, double distanceKilometers) {
        double latitudeDelta = Math.toDegrees(distanceKilometers / 6371.0);
        double longitudeDelta = latitudeDelta / Math.cos(Math.toRadians(centre.latitude));
        return new double[]{centre.latitude - latitudeDelta, centre.latitude + latitudeDelta,
                centre.longitude - longitudeDelta, centre.longitude + longitudeDelta};
    }

    /**
     * Puts the picked place into the stored row, so the row keeps its id and user. Without a stored
     * row the picked place becomes the super user's new row.
     */
    public static Location swapLocations(Location newLocation, @Nullable Location dbLocation) {
        if (dbLocation == null) {
            if (newLocation.userId == null) {
                newLocation.userId = PririvikApplication.getSuperUserId();
            }
            return newLocation;
        }
        dbLocation.city = newLocation.city;
        dbLocation.countryCode = newLocation.countryCode;
        dbLocation.countryName = newLocation.countryName;
        dbLocation.lastLocationTime = newLocation.lastLocationTime;
        dbLocation.latitude = newLocation.latitude;
        dbLocation.longitude = newLocation.longitude;
        dbLocation.timezone = newLocation.timezone;
        dbLocation.placeId = newLocation.placeId;
        dbLocation.phoneNumber = newLocation.phoneNumber;
        dbLocation.placeAddress = newLocation.placeAddress;
        dbLocation.placeIcon = newLocation.placeIcon;
        dbLocation.placeName = newLocation.placeName;
        dbLocation.placeReferenceKey = newLocation.placeReferenceKey;
        dbLocation.placeUrl = newLocation.placeUrl;
        dbLocation.reviewSummary = newLocation.reviewSummary;
        dbLocation.state = newLocation.state;
        dbLocation.street = newLocation.street;
        dbLocation.town = newLocation.town;
        dbLocation.zip = newLocation.zip;
        return dbLocation;
    }

    /**
     * A glyph for an OpenWeatherMap condition id, chosen by its group (2xx thunderstorm ... 9xx
     * extreme).
     */
    public static String getWeatherIcon(Context context, Integer weatherId) {
        int group = weatherId / 100;
        if (group == 2) return "\u26A1";
        if (group == 3) return "\u2602";
        if (group == 5) return "\u2614";
        if (group == 6) return "\u2744";
        if (group == 7) return "\u2248";
        if (weatherId == 800) return "\u2600";
        if (group == 8) return "\u2601";
        return "\u26A0";
    }

    // ------------------------------------------------------------------ device

    public static boolean hasJellybean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean hasJellybeanMR1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean hasJellybeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean hasKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean hasMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * With showMessage, a missing network is also told to the user, from any thread.
     */
    public static boolean isNetworkAvailable(Context context, boolean showMessage) {
        boolean available = isNetworkAvailable(context);
        if (!available && showMessage) {
            final Context appContext = context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, R.string.internet_required, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return available;
    }

    public static boolean isNetworkNotAvailable(Context context) {
        return !isNetworkAvailable(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startService(Context context, Class<?> serviceClass) {
        context.startService(new Intent(context, serviceClass));
    }

    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }

    public static int convertDpToPixel(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                PririvikApplication.getContext().getResources().getDisplayMetrics()));
    }

    /**
     * {width, height} of a picture scaled to the screen width less the margin.
     */
    public static float[] getCalculatedWidthHeight(int width, int height, int margin) {
        float calculatedWidth = PririvikApplication.screenWidth - margin;
        return new float[]{calculatedWidth, calculatedWidth * height / width};
    }

    /**
     * From red at 0 through yellow to green at 1.
     */
    public static int getProgressColor(float ratio) {
        float clamped = Math.max(0f, Math.min(1f, ratio));
        return Color.HSVToColor(new float[]{120f * clamped, 0.8f, 0.85f});
    }

    @Nullable
    public static String getAppNameFromPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ views

    public static void setBackgroundToDialog(Dialog dialog) {
        dialog.getWindow().setBackgroundDrawableResource(R.color.white);
    }

    public static void expand(View view) {
        expand(view, null, true);
    }

    public static void expand(View view, boolean animate) {
        expand(view, null, animate);
    }

    /**
     * Shows the view at its full wrapped height. Called again after its content changes, it fits
     * the new content.
     */
    public static void expand(View view, @Nullable Transition.TransitionListener listener, boolean animate) {
        setShown(view, true, listener, animate);
    }

    public static void collapse(View view) {
        setShown(view, false, null, true);
    }

    public static void slideToggle(View view, ImageView arrow) {
        slideToggle(view, arrow, true, null);
    }

    public static void slideToggle(View view, ImageView arrow, boolean animate) {
        slideToggle(view, arrow, animate, null);
    }

    /**
     * The arrow points up while the view is open, and its tag holds the shown drawable id.
     */
    public static void slideToggle(View view, ImageView arrow, boolean animate, @Nullable Transition.TransitionListener listener) {
        boolean show = view.getVisibility() != View.VISIBLE;
        int icon = show ? R.drawable.icon_arrow_up : R.drawable.icon_arrow_down;
        arrow.setImageResource(icon);
        arrow.setTag(icon);
        setShown(view, show, listener, animate);
    }

    private static void setShown(View view, boolean show, @Nullable Transition.TransitionListener listener, boolean animate) {
        View root = view.getRootView();
        if (animate && root instanceof ViewGroup) {
            Transition transition = new AutoTransition();
            if (listener != null) {
                transition.addListener(listener);
            }
            TransitionManager.beginDelayedTransition((ViewGroup) root, transition);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        view.setVisibility(show ? View.VISIBLE : View.GONE);
        view.requestLayout();
    }

    // ------------------------------------------------------------------ intents and files

    public static void loadUrl(Activity activity, String url) {
        new CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(url));
    }

    /**
     * Dials at once once the call permission is granted; declined, nothing happens.
     */
    public static void call(final BaseFragmentActivity activity, final String number) {
        PermissionsRequest.request(activity, R.string.permission_call_sms, true, new PermissionsCallback() {
            @Override
            public void onResult(Boolean... results) {
                if (results[0]) {
                    activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
                }
            }
        }, Manifest.permission.CALL_PHONE);
    }

    public static void copyToClipboard(Context context, String text) {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    /**
     * The clipboard's text, or "" when it holds none.
     */
    public static CharSequence pasteFromClipboard(Context context) {
        ClipData clip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(context) : "";
    }

    @Nullable
    public static File getOutputMediaFile(Context context) {
        return getOutputMediaFile(context, "jpg");
    }

    /**
     * A new file in the app's external pictures folder (shared through the FileProvider), or null
     * when that folder is not available.
     */
    @Nullable
    public static File getOutputMediaFile(Context context, String extension) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null || !directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return new File(directory, "IMG_" + System.currentTimeMillis() + "." + extension);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // ------------------------------------------------------------------ address book

    public static List<String> getEventsByContact(Context context, Long addressBookId) {
        List<String> events = new ArrayList<>();
        Cursor cursor = queryContactData(context, addressBookId, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                String date = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                events.add(ContactsContract.CommonDataKinds.Event.getTypeLabel(context.getResources(), type, label) + ": " + date);
            }
            cursor.close();
        }
        return events;
    }

    public static List<String> getWebsitesByContact(Context context, Long addressBookId) {
        List<String> urls = new ArrayList<>();
        Cursor cursor = queryContactData(context, addressBookId, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
                if (isNotEmpty(url)) {
                    urls.add(url);
                }
            }
            cursor.close();
        }
        return urls;
    }

    @Nullable
    public static String getNicknameByContact(Context context, Long addressBookId) {
        String nickname = null;
        Cursor cursor = queryContactData(context, addressBookId, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                nickname = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
            }
            cursor.close();
        }
        return nickname;
    }

    @Nullable
    private static Cursor queryContactData(Context context, Long addressBookId, String mimeType) {
        return context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(addressBookId), mimeType}, null);
    }
}
