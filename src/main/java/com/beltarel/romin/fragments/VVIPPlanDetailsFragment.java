/*
 * Shows the VVIP plan screen and runs an in-app subscription purchase through the IabHelper kept
 * in a static field on HomeFragmentActivity. On view creation it builds a new helper. If the
 * current user's premium type is not NORMAL, it sets the helper up and checks the plans one
 * inventory query at a time, to report a subscription the user already has. Tapping the content
 * area sets the helper up again and launches the purchase of ITEM_SKU. A success is saved to
 * Firebase, while a failure triggers an inventory query that looks for an existing VVIP
 * subscription.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.PaymentData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.purchase.IabHelper;
import com.beltarel.romin.purchase.IabResult;
import com.beltarel.romin.purchase.Inventory;
import com.beltarel.romin.purchase.Purchase;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VVIPPlanDetailsFragment extends Fragment {

    private Activity activity;
    private View view;
    /**
     * The only SKU bought here; the purchase listener saves a purchase only when its SKU equals
     * this one.
     */
    final String ITEM_SKU = "romin_vvip_1_month";
    /**
     * Order of the ownership check: VVIP first, then 6, 3 and 1 month VIP, and the first owned
     * plan found ends the search.
     */
    private String[] plans = {ITEM_SKU,"romin_vip_6_month","romin_vip_3_month","romin_vip_1_month"};
    /**
     * Index into plans for the running ownership check; it only grows and is never reset, so it
     * persists for this fragment instance.
     */
    int checkIndex = 0;

    public VVIPPlanDetailsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vvip_plan_details, container, false);


        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });

        // Later callbacks use this captured activity for toasts, alerts and popBack.
        activity = getActivity();
        // The user is read once here, and the helper created next replaces whatever instance the
        // static field held; every later billing call in this class goes through that field.
        UserData currentUser = RominApplication.getInstance().getCurrentUser();
        // Create the helper, passing it our context and the public key to verify signatures with
        HomeFragmentActivity.mHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        // NORMAL users skip the ownership check; their helper is only set up when they tap to buy.
        if (currentUser.getPremiumType() != UserData.PREMIUMTYPE.NORMAL.ordinal()) {
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            HomeFragmentActivity.mHelper.startSetup(new
                 IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        // If setup fails, nothing is shown and no plan is checked.
                        if (result.isSuccess()) {
                            checkIfAlreadySubscribed();
                        }
                    }
                });
            }

        view.findViewById(R.id.content_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Setup starts again on each tap, on the helper created in onCreateView.
                HomeFragmentActivity.mHelper.startSetup(new
                        IabHelper.OnIabSetupFinishedListener() {
                            public void onIabSetupFinished(IabResult result) {
                                if (!result.isSuccess()) {
                                    // Oh noes, there was a problem.
                                    Toast.makeText(activity,"In-App-Purchase Billing setup failed: " + result, Toast.LENGTH_SHORT).show();
                                } else {
                                    Log.d("In-App-Purchase", "In-app Billing is set up OK");
                                    try {
                                        // The helper matches 10001 as the request code in
                                        // handleActivityResult, and the user's uid goes along as
                                        // the last argument.
                                        HomeFragmentActivity.mHelper.launchSubscriptionPurchaseFlow(activity, ITEM_SKU, 10001,
                                                mPurchaseFinishedListener,RominApplication.getInstance().getCurrentUser().getUid());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Toast.makeText(activity, "In-App-Purchase Billing setup failed: " + result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

            }
        });
        return view;
    }

    /**
     * Checks one plan per asynchronous query and calls itself from the callback for the next one.
     * For example, if the user owns romin_vip_3_month, index 0 and index 1 find nothing, and index
     * 2 finds the purchase, shows "3" months and stops. If no plan is owned, the chain ends after
     * index 3 with no alert.
     */
    private void checkIfAlreadySubscribed() {
        // Captured as final because the callback runs later, after checkIndex may have changed.
        final String item = plans[checkIndex];
        try {
            HomeFragmentActivity.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    boolean isFound = false;
                    // A failed query counts as not found, so the search moves on to the next plan.
                    if (result.isSuccess()) {
                        // does the user have the premium upgrade?
                        boolean mIsProductExists = inventory.hasPurchase(item);
                        if (mIsProductExists) {
                            Purchase purchase = inventory.getPurchase(item);
                            Date date = new Date();
                            date.setTime(purchase.getPurchaseTime());
                            // The month count comes from the SKU: 1 by default, which covers both
                            // 1 month SKUs, otherwise 3 or 6.
                            int month = 1;
                            if(item.equalsIgnoreCase("romin_vip_3_month")){
                                month = 3;
                            }else if(item.equalsIgnoreCase("romin_vip_6_month")){
                                month = 6;
                            }

                            String vipString = getString(R.string.romin_vip);
                            if(item.equalsIgnoreCase("romin_vvip_1_month")){
                                vipString = getString(R.string.romin_vvip);
                            }
                            // Fills in the tier name, the month count as text and the purchase
                            // date as dd/MM/yyyy.
                            String message = String.format(getString(R.string.already_subscribed), vipString,month+"", format.format(date));
                            RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.good_news), message);
                            isFound = true;
                        }
                    }
                    // Try the next plan until all have been checked
                    if(!isFound && checkIndex < plans.length - 1) {
                        checkIndex++;
                        checkIfAlreadySubscribed();
                    }
                }
            });
        } catch (Exception e) {
            // If the query cannot start, the chain stops at the current index with no message.
            e.printStackTrace();
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs only after a failed purchase, to tell whether the VVIP plan is in fact already
        // owned.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                Toast.makeText(activity,"Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                // does the user have the premium upgrade?
                boolean mIsProductExists = inventory.hasPurchase(ITEM_SKU);
                // If owned, it shows the alert and leaves the screen; otherwise the toast repeats
                // the query's message.
                if (mIsProductExists) {
                    Purchase purchase = inventory.getPurchase(ITEM_SKU);
                    Date date = new Date();
                    date.setTime(purchase.getPurchaseTime());
                    String message = String.format(getString(R.string.already_subscribed), getString(R.string.romin_vvip), "1", format.format(date));
                    RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.good_news), message);
                    ((HomeFragmentActivity) getActivity()).popBack();
                } else {
                    Toast.makeText(activity,"Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            if (result.isFailure()) {
                try {
                    // The inventory is queried so that a failure caused by an existing
                    // subscription still ends in the already-subscribed alert.
                    HomeFragmentActivity.mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                   // This toast shows at once, before the asynchronous query answers.
                   Toast.makeText(activity,"Purchase failed " + result.getMessage(),Toast.LENGTH_SHORT).show();
            }else if (purchase.getSku().equals(ITEM_SKU)) {
                saveData(purchase);
            }
        }
    };
    /**
     * Set at construction like the other fields, so it exists before any billing callback uses it.
     */
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Parses the purchase JSON into PaymentData, marks the user VVIP locally and writes three
     * Firebase paths, then shows the success alert and pops back. Any exception on the way, such
     * as a parse error, shows a toast instead and leaves the screen open.
     */
    private void saveData(Purchase purchase) {
        System.out.println("Product consumed success");
        try {
            String originalJson = purchase.getOriginalJson();

            PaymentData paymentData = new Gson().fromJson(originalJson, PaymentData.class);
            UserData currentUser = RominApplication.getInstance().getCurrentUser();
            // The local user is updated first, so the users node written below carries the VVIP
            // type.
            currentUser.setPremiumType(UserData.PREMIUMTYPE.VVIP.ordinal());
            RominApplication.getInstance().setCurrentUser(currentUser);
            // PREMIUM_USERS/uid/romin_vvip_1_month holds the purchase time.
            FirebaseDatabase.getInstance().getReference().child("PREMIUM_USERS")
                    .child(currentUser.getUid())
                    .child("romin_vvip_1_month")
                    .setValue(paymentData.getPurchaseTime());

            // The purchase time, as text, is the key, so each purchase gets its own entry and one
            // with the same time overwrites it.
            FirebaseDatabase.getInstance().getReference().child("PAYMENT_DETAILS")
                    .child(RominApplication.getInstance().getCurrentUser().getUid())
                    .child(paymentData.getPurchaseTime() + "")
                    .setValue(paymentData);

            // Writes the whole user object, replacing that user's node.
            FirebaseDatabase.getInstance().getReference()
                    .child("users")
                    .child(RominApplication.getInstance().getCurrentUser().getUid())
                    .setValue(currentUser);

            String message = String.format(getString(R.string.subscription_success), getString(R.string.romin_vvip), "1");
            RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.success), message);

            ((HomeFragmentActivity) activity).popBack();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity,"Error while consuming the product. Please contact administrator",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run for the purchase flow to finish, since the helper gets the result of request 10001
     * here; results it does not claim go to the default handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!HomeFragmentActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
