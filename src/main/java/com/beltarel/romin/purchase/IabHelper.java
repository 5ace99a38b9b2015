/*
 * Wraps a BillingService for in-app items and subscriptions and reports results through listener
 * callbacks. Setup, inventory queries and consumption are posted to a main-looper Handler, so
 * their listeners run later on the main thread rather than inside the call. A purchase is started
 * by either launch method, which stores one request code and one listener. The result arrives only
 * when the activity forwards its onActivityResult to handleActivityResult, and starting another
 * purchase replaces the stored pair.
 */
package com.beltarel.romin.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingService;

/**
 * In-app billing through the store's billing service: setup, inventory of items and subscriptions,
 * purchase flows and consumption. Listeners are called on the main thread.
 */
public class IabHelper {
    private final BillingService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is -1 until a purchase is launched; handleActivityResult claims only results whose
     * request code matches it.
     */
    private int requestCode = -1;
    private OnIabPurchaseFinishedListener purchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        service = new BillingService(context);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reports response 0, which IabResult treats as success, without asking the
                // service anything.
                listener.onIabSetupFinished(new IabResult(0));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                // Items are read before subscriptions; because Inventory keys by SKU, a
                // subscription sharing an item's SKU replaces that item.
                for (String type : new String[]{"inapp", "subs"}) {
                    // Each value the service returns is taken as one purchase JSON string and
                    // parsed by Purchase.
                    for (Object json : service.getPurchases(type).values()) {
                        inventory.addPurchase(new Purchase((String) json));
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(0), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launch(act, sku, "inapp", requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launch(act, sku, "subs", requestCode, listener, extraData);
    }

    // The store's purchase screen answers the activity's onActivityResult, which hands it to handleActivityResult.
    private void launch(Activity act, String sku, String type, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        this.requestCode = requestCode;
        purchaseListener = listener;
        service.launchPurchaseFlow(act, requestCode, sku, type, extraData);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        // A missing response extra reads as 6, which IabResult reports as a failure with the
        // message Error.
        int response = data.getIntExtra(BillingService.RESPONSE_CODE, 6);
        // Purchase data is parsed only on response 0; any other code hands the listener a null
        // purchase.
        Purchase purchase = response == 0 ? new Purchase(data.getStringExtra(BillingService.INAPP_PURCHASE_DATA)) : null;
        purchaseListener.onIabPurchaseFinished(new IabResult(response), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The value the service returns when consuming the token becomes the IabResult
                // response code.
                listener.onConsumeFinished(purchase, new IabResult(service.consume(purchase.token)));
            }
        });
    }
}
