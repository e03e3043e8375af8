package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play Billing's Purchase (the library is served by no registry): a store's
 * purchase record as JSON text with the store's signature of it, and the record's sku, purchase
 * token and developer payload.
 */
public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject record;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.record = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getSku() {
        return record.optString("productId");
    }

    public String getPurchaseToken() {
        return record.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return record.optString("developerPayload");
    }
}
