// Stand-in for Google Play's in-app billing service and its purchase screen. It keeps this device's
// purchases in preferences of its own, one file per item type ("inapp", "subs"), and answers unpaid: a
// purchase ends "user canceled" (1). Only test code, by setting the private flag paid, makes it take
// payment, for the next purchase only.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingService {
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static boolean paid;
    private final Context context;

    public BillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Owned purchases of the type: sku to purchase JSON. */
    public Map<String, ?> getPurchases(String type) {
        return prefs(type).getAll();
    }

    /**
     * Shows the purchase screen over the activity; its answer (see buy) comes back to the activity's
     * onActivityResult under the request code, as the store's screen sends it.
     */
    public void launchPurchaseFlow(final Activity activity, final int requestCode, String sku, String type, String developerPayload) {
        final Intent data = buy(sku, type, developerPayload);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    onResult.setAccessible(true);
                    onResult.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    /** Runs the purchase screen and returns its result: RESPONSE_CODE and, when bought, INAPP_PURCHASE_DATA. */
    public Intent buy(String sku, String type, String developerPayload) {
        Intent result = new Intent();
        SharedPreferences prefs = prefs(type);
        if (prefs.contains(sku)) {
            return result.putExtra(RESPONSE_CODE, 7);
        }
        if (!paid) {
            return result.putExtra(RESPONSE_CODE, 1);
        }
        paid = false;
        long now = System.currentTimeMillis();
        Map<String, Object> purchase = new LinkedHashMap<>();
        purchase.put("orderId", "GPA." + now);
        purchase.put("packageName", context.getPackageName());
        purchase.put("productId", sku);
        purchase.put("purchaseTime", now);
        purchase.put("purchaseState", 0);
        purchase.put("developerPayload", developerPayload);
        purchase.put("purchaseToken", UUID.randomUUID().toString());
        purchase.put("autoRenewing", type.equals("subs"));
        String json = new Gson().toJson(purchase);
        prefs.edit().putString(sku, json).apply();
        return result.putExtra(RESPONSE_CODE, 0).putExtra(INAPP_PURCHASE_DATA, json);
    }

    /** Consumes an owned in-app item: 0, or 8 when no item has that token. */
    public int consume(String purchaseToken) {
        SharedPreferences prefs = prefs("inapp");
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            String token = JsonParser.parseString((String) e.getValue()).getAsJsonObject().get("purchaseToken").getAsString();
            if (token.equals(purchaseToken)) {
                prefs.edit().remove(e.getKey()).apply();
                return 0;
            }
        }
        return 8;
    }

    private SharedPreferences prefs(String type) {
        return context.getSharedPreferences("billing_" + type, Context.MODE_PRIVATE);
    }
}
