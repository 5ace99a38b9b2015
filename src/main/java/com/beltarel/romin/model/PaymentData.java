package com.beltarel.romin.model;

import java.io.Serializable;

/**
 * A store purchase as read by Gson from its JSON, then saved under PAYMENT_DETAILS. The field
 * names are the JSON keys.
 */
public class PaymentData implements Serializable {
    private String orderId;
    private String packageName;
    private String productId;
    private long purchaseTime;
    private int purchaseState;
    private String developerPayload;
    private String purchaseToken;

    public PaymentData() {
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getProductId() {
        return productId;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }
}
