// Stand-in for Google Analytics' HitBuilders (Play services analytics is not served by the package
// registries used here). A hit is a map of measurement parameters: "&t" hit type, "&ec"/"&ea"/"&el"
// event category/action/label, "&cd<n>" custom dimension n.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of analytics hits.
 */
public class HitBuilders {

    private HitBuilders() {
    }

    /**
     * Collects the parameters of one hit.
     *
     * @param <T> the concrete builder, returned by the setters
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> mParams = new HashMap<>();

        protected HitBuilder(String hitType) {
            mParams.put("&t", hitType);
        }

        @SuppressWarnings("unchecked")
        protected T set(String name, String value) {
            mParams.put(name, value);
            return (T) this;
        }

        /**
         * Sets custom dimension {@code index}.
         */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        /**
         * @return the hit's parameters
         */
        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }

    /** Builds a screen-view hit. */
    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            super("screenview");
        }
    }

    /** Builds an event hit. */
    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }
    }
}
