package com.pririvik.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.activeandroid.ActiveAndroid;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.pririvik.app.core.IPririvikAPI;
import com.pririvik.app.core.IPririvikAPIV2;
import com.pririvik.app.iab.util.IabHelper;
import com.pririvik.app.iab.util.IabResult;
import com.pririvik.app.iab.util.Inventory;
import com.pririvik.app.model.offline.AddressTimezone;
import com.pririvik.app.model.offline.ContactHistory;
import com.pririvik.app.model.offline.ContactNameSoundex;
import com.pririvik.app.model.offline.ContactPririvikHistory;
import com.pririvik.app.model.offline.ContactReplenishmentHistory;
import com.pririvik.app.model.offline.FbBook;
import com.pririvik.app.model.offline.FbGroup;
import com.pririvik.app.model.offline.FbLikes;
import com.pririvik.app.model.offline.FbMovie;
import com.pririvik.app.model.offline.FbMusic;
import com.pririvik.app.model.offline.FbPlace;
import com.pririvik.app.model.offline.Note;
import com.pririvik.app.model.offline.Tag;
import com.pririvik.app.model.offline.TouchObject;
import com.pririvik.app.model.online.Contact;
import com.pririvik.app.model.online.EducationProfile;
import com.pririvik.app.model.online.EmailAccount;
import com.pririvik.app.model.online.Emergency;
import com.pririvik.app.model.online.Feed;
import com.pririvik.app.model.online.FeedActivity;
import com.pririvik.app.model.online.Location;
import com.pririvik.app.model.online.Privacy;
import com.pririvik.app.model.online.PublicHoliday;
import com.pririvik.app.model.online.RelationshipType;
import com.pririvik.app.model.online.SocialFeed;
import com.pririvik.app.model.online.UserProfile;
import com.pririvik.app.model.online.WorkProfile;
import com.pririvik.app.receivers.AlarmReceiver;
import com.pririvik.app.services.APIService;
import com.pririvik.app.services.APIServiceV2;
import com.pririvik.app.services.JsonConverter.DateTimeConverter;
import com.pririvik.app.services.PushRegistrationService;
import com.pririvik.app.ui.SubscriptionActivity;
import com.pririvik.app.util.AppSettings;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * The app's Application: holds the context, the REST clients, the trackers and the billing helper.
 * The server's base URL is the "server_url" setting of the default SharedPreferences, or
 * R.string.server_url when that is not set.
 */
public class PririvikApplication extends Application {

    public static final String SERVER_URL = "server_url";

    private static PririvikApplication instance;
    private static Gson gson;
    private static APIService api, apiSingleThread;
    private static APIServiceV2 apiV2, apiV2SingleThread;
    private static Tracker tracker;
    private static MixpanelAPI mixpanelAPI;
    private static IabHelper iabHelper;
    private static Map<String, Integer> countryPhoneCodesReversed;

    public static int screenWidth;
    public static int screenHeight;
    public static boolean isProfessionalSubscribed;
    public static boolean isBusinessSubscribed;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: AppSettings and other static initialisers read the context.
        instance = this;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        ActiveAndroid.initialize(this,
                Contact.class, UserProfile.class, Location.class, WorkProfile.class, EducationProfile.class,
                Privacy.class, RelationshipType.class, EmailAccount.class, Feed.class, SocialFeed.class,
                FeedActivity.class, PublicHoliday.class, Emergency.class,
                TouchObject.class, Tag.class, Note.class, ContactHistory.class, ContactPririvikHistory.class,
                ContactReplenishmentHistory.class, ContactNameSoundex.class, AddressTimezone.class,
                FbBook.class, FbGroup.class, FbLikes.class, FbMovie.class, FbMusic.class, FbPlace.class);
        FacebookSdk.sdkInitialize(this);
        setupBilling();
        // A fresh install has no push token until one is fetched
        startService(new Intent(this, PushRegistrationService.class));
    }

    public static Context getContext() {
        return instance;
    }

    public static Long getSuperUserId() {
        return AppSettings.getSuperUserId();
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(DateTime.class, new DateTimeConverter())
                    // Dates such as birthdays travel as "yyyy-MM-dd".
                    .registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
                        @Override
                        public void write(JsonWriter out, LocalDate value) throws IOException {
                            out.value(value == null ? null : value.toString());
                        }

                        @Override
                        public LocalDate read(JsonReader in) throws IOException {
                            if (in.peek() == JsonToken.NULL) {
                                in.nextNull();
                                return null;
                            }
                            return LocalDate.parse(in.nextString());
                        }
                    }).create();
        }
        return gson;
    }

    private static RestAdapter restAdapter(boolean singleThread) {
        String url = PreferenceManager.getDefaultSharedPreferences(instance)
                .getString(SERVER_URL, instance.getString(R.string.server_url));
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(url)
                .setConverter(new GsonConverter(getGson()))
                .setErrorHandler(new MyErrorHandler())
                // FULL keeps each response body readable after conversion, which
                // APIServiceV2.fetchEmergencies relies on.
                .setLogLevel(RestAdapter.LogLevel.FULL);
        if (singleThread) {
            // A null callback executor runs each callback on the same single thread, in order.
            builder.setExecutors(APIService.singleThreadExecutor, null);
        }
        return builder.build();
    }

    public static APIService api() {
        if (api == null) {
            api = new APIService(restAdapter(false).create(IPririvikAPI.class));
        }
        return api;
    }

    public static APIService apiSingleThread() {
        if (apiSingleThread == null) {
            apiSingleThread = new APIService(restAdapter(true).create(IPririvikAPI.class));
        }
        return apiSingleThread;
    }

    public static APIServiceV2 apiV2() {
        if (apiV2 == null) {
            apiV2 = new APIServiceV2(restAdapter(false).create(IPririvikAPIV2.class));
        }
        return apiV2;
    }

    public static APIServiceV2 apiV2SingleThread() {
        if (apiV2SingleThread == null) {
            apiV2SingleThread = new APIServiceV2(restAdapter(true).create(IPririvikAPIV2.class));
        }
        return apiV2SingleThread;
    }

    public static boolean isInDebugMode() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isTestUser() {
        UserProfile superProfile = UserProfile.getSuperProfile();
        return superProfile != null && superProfile.isTestUser != null && superProfile.isTestUser == 1;
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(instance, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean permissionDenied(String... permissions) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersion() {
        return packageInfo().versionName;
    }

    public static Integer getAppVersionCode() {
        return packageInfo().versionCode;
    }

    /**
     * Region code (e.g. "GB") to its calling code (44).
     */
    public static Map<String, Integer> getCountryPhoneCodesReversed() {
        if (countryPhoneCodesReversed == null) {
            PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
            Map<String, Integer> codes = new HashMap<>();
            for (String region : phoneNumberUtil.getSupportedRegions()) {
                codes.put(region, phoneNumberUtil.getCountryCodeForRegion(region));
            }
            countryPhoneCodesReversed = codes;
        }
        return countryPhoneCodesReversed;
    }

    @SuppressWarnings("MissingPermission")
    public static String getMyPhoneNumber() {
        if (permissionDenied(android.Manifest.permission.READ_PHONE_STATE)) {
            return null;
        }
        TelephonyManager telephonyManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getLine1Number();
    }

    public static synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }

    public static synchronized MixpanelAPI getMixPanelAPI() {
        if (mixpanelAPI == null) {
            mixpanelAPI = MixpanelAPI.getInstance(instance, instance.getString(R.string.mixpanel_token));
        }
        return mixpanelAPI;
    }

    public static IabHelper getIabHelper() {
        return iabHelper;
    }

    /**
     * Sets up billing and reads the owned subscriptions, so the purchase flags hold from the start.
     */
    private void setupBilling() {
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Inventory inventory = iabHelper.queryInventory(false, SubscriptionActivity.SKUS);
                            for (String sku : SubscriptionActivity.SKUS) {
                                if (inventory.hasPurchase(sku)) {
                                    if (sku.contains("business")) {
                                        isBusinessSubscribed = true;
                                    } else {
                                        isProfessionalSubscribed = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Forgets the signed-in user: the settings, with the super user id, return to their defaults.
     */
    public static void logoutUser() {
        AppSettings.resetAppSettings();
        isProfessionalSubscribed = false;
        isBusinessSubscribed = false;
    }

    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public boolean isAlarmUp() {
        return new AlarmReceiver().isAlarmUp(this);
    }

    public void setAlarms() {
        new AlarmReceiver().setAlarm(this);
    }

    public void setAlarmsIfNotUp() {
        if (!isAlarmUp()) {
            setAlarms();
        }
    }
}
