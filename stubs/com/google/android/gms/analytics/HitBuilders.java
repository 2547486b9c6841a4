/*
 * Stand-in for the Google Analytics hit builders: analytics services can't be had here.
 * The builders collect a hit's parameters under the measurement protocol's names, which
 * the Tracker stand-in logs.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds Analytics hits as maps of protocol parameters: the hit type goes under "t", setters add
 * string values, and build returns a copy.
 */
public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> params = new HashMap<String, String>();

        HitBuilder(String hitType) {
            // Keys lack the leading "&" that the Google Analytics library's builders use, such as
            // "&t".
            params.put("t", hitType);
        }

        @SuppressWarnings("unchecked")
        T set(String name, Object value) {
            if (value != null)
                params.put(name, String.valueOf(value));
            return (T) this;
        }

        @SuppressWarnings("unchecked")
        T setAll(String prefix, Map<String, String> values) {
            for (Map.Entry<String, String> e : values.entrySet())
                params.put(prefix + e.getKey(), e.getValue());
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            super("screenview");
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        private int products;

        public ScreenViewBuilder() {
            super("screenview");
        }

        public ScreenViewBuilder addProduct(Product product) {
            return setAll("pr" + (++products), product.params);
        }

        public ScreenViewBuilder setProductAction(ProductAction action) {
            return setAll("", action.params);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            super("event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        public EventBuilder setValue(long value) {
            return set("ev", value);
        }
    }
}
