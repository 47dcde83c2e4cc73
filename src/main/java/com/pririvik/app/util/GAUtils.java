/*
 * Sends Google Analytics hits through the app's default tracker. The event overloads build up to
 * the map-based logEvent, which stamps a UserId field and copies any extra fields onto the hit.
 * When no tracker is available, nothing is sent.
 */
package com.pririvik.app.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pririvik.app.PririvikApplication;
import com.pririvik.app.enums.GACategory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GAUtils {

    /**
     * The private constructor leaves only the static methods in use.
     */
    private GAUtils() {

    }

    public static void logCampaignParametersFromUrl(String campaignParameters) {
        Tracker tracker = PririvikApplication.getDefaultTracker();

        if (tracker != null) {
            tracker.send(new HitBuilders.ScreenViewBuilder()
                    .setCampaignParamsFromUrl(campaignParameters)
                    .build());
        }
    }

    public static void logEvent(String screenName, GACategory category, String action) {
        logEvent(screenName, category, action, -1L);
    }

    public static void logEvent(String screenName, GACategory category, String action, Long contactId) {
        HashMap<String, String> params = new HashMap<>();

        // Both null and the -1 sentinel mean no contact; 42 adds ContactId "42".
        if (contactId != null && contactId != -1) {
            params.put("ContactId", String.valueOf(contactId));
        }

        logEvent(screenName, category, action, params);
    }

    public static void logEvent(String screenName, GACategory category, String action, Map<String, String> params) {
        Tracker tracker = PririvikApplication.getDefaultTracker();

        if (tracker != null) {
            // The screen name stays on the tracker, so later hits sent through it carry it too.
            tracker.setScreenName(screenName);

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category.getName())
                    .setAction(action)
                    .set("UserId", PririvikApplication.getSuperUserId() != null ? String.valueOf(PririvikApplication.getSuperUserId()) : "-1");

            if (params != null && params.size() > 0) {
                Set<Map.Entry<String, String>> entryset = params.entrySet();
                for (Map.Entry<String, String> entry : entryset) {
                    // Params are set after UserId, so a "UserId" key in params replaces the
                    // stamped value.
                    builder.set(entry.getKey(), entry.getValue());
                }
            }

            tracker.send(builder.build());
        }
    }
}
