/*
 * Stand-in for the Google Analytics ecommerce product action: analytics services can't be had
 * here. It keeps the action's fields under the measurement protocol's names for a hit builder.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
    public static final String ACTION_PURCHASE = "purchase";

    public final Map<String, String> params = new HashMap<String, String>();

    public ProductAction(String action) {
        params.put("pa", action);
    }

    private ProductAction put(String name, Object value) {
        if (value != null)
            params.put(name, String.valueOf(value));
        return this;
    }

    public ProductAction setTransactionId(String id) {
        return put("ti", id);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return put("ta", affiliation);
    }

    public ProductAction setProductListSource(String source) {
        return put("pal", source);
    }

    public ProductAction setTransactionRevenue(double revenue) {
        return put("tr", revenue);
    }
}
