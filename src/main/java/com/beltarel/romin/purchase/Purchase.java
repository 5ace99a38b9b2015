package com.beltarel.romin.purchase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * A purchase as the store reports it: the JSON it sent, read for the fields the app needs.
 */
public class Purchase {
    private final String originalJson, sku;
    private final long purchaseTime;
    final String token;

    Purchase(String json) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        originalJson = json;
        sku = object.get("productId").getAsString();
        purchaseTime = object.get("purchaseTime").getAsLong();
        token = object.get("purchaseToken").getAsString();
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
