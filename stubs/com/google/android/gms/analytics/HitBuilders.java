/*
 * Stand-in for Google Play services' analytics HitBuilders: each builder collects its values into
 * the map that Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> values = new HashMap<>();

        HitBuilder(String type) {
            values.put("type", type);
        }

        @SuppressWarnings("unchecked")
        public T set(String name, String value) {
            values.put(name, value);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }

        /**
         * Takes "name=value" pairs joined by '&', as in an install referrer.
         */
        public ScreenViewBuilder setCampaignParamsFromUrl(String params) {
            for (String pair : params.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    set(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            return this;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("category", category);
        }

        public EventBuilder setAction(String action) {
            return set("action", action);
        }
    }
}
