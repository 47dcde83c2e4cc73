package com.pririvik.app.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play describes it in its purchase data JSON.
 */
public class Purchase {

    private final String sku;

    public Purchase(String purchaseData) throws JSONException {
        sku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() {
        return sku;
    }
}
