// Stand-in for Google Analytics: hit builders whose hits go nowhere.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder> {
        public T set(String name, String value) { return (T) this; }
        public T addProduct(Product product) { return (T) this; }
        public T setProductAction(ProductAction action) { return (T) this; }
        /**
         * Returns a new empty map whatever was set, where Google Analytics builds the hit's
         * parameter map.
         */
        public Map<String, String> build() { return new HashMap<>(); }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> { }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder setCategory(String category) { return this; }
        public EventBuilder setAction(String action) { return this; }
    }
}
