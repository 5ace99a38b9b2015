/*
 * Shows three VIP subscription offers, highlights the one the user taps and starts a Google Play
 * subscription purchase for its SKU, using the IabHelper kept in a static field of
 * HomeFragmentActivity. A tap sets ITEM_SKU, and the purchase listener, the inventory listener and
 * saveData all read it later, so the last tap decides which plan is recorded. When the view is
 * created for a user whose premium type is not NORMAL, one asynchronous inventory query per entry
 * in plans looks for an owned plan, and the first one found triggers an alert. A successful
 * purchase updates the cached user's premium type and heart count, writes three Firebase records
 * and pops back. Activity results go to the helper first.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
import com.beltarel.romin.widget.MyTextView;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VIPPlanDetailsFragment extends Fragment {
    private View view;
    /**
     * SKU of the selected offer. It starts as the one-month plan and selectScreen reassigns it,
     * and the listeners read it only after the asynchronous flow returns.
     */
    String ITEM_SKU = "romin_vip_1_month";
    private RelativeLayout offerLayout2, offerLayout1, offerLayout3;
    private MyTextView offerMonth2Tv, offerMonth1Tv, offerMonth3Tv;
    private MyTextView priceTv2, priceTv1, priceTv3;
    private Activity activity;

    /**
     * Order in which checkIfAlreadySubscribed probes owned SKUs: the vvip plan first, then 6, 3
     * and 1 month, with checkIndex running from 0 to 3.
     */
    private String[] plans = {"romin_vvip_1_month", "romin_vip_6_month", "romin_vip_3_month", "romin_vip_1_month"};

    /**
     * Index into plans for the next ownership probe. This class only ever increments it.
     */
    int checkIndex = 0;

    /**
     * On failure it re-queries inventory to see whether ITEM_SKU is already owned and toasts the
     * message. On success it saves only when the purchased SKU equals ITEM_SKU, and otherwise does
     * nothing.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {

                try {
                    // A query exception is printed and swallowed so the failure toast below still
                    // appears.
                    HomeFragmentActivity.mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(activity, "Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();
            } else if (purchase.getSku().equals(ITEM_SKU)) {
                saveData(purchase);
            }
        }
    };
    /**
     * Formats purchase times as day/month/year for the alert text.
     */
    private SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                Toast.makeText(activity, "Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();

            } else {
                // Only the selected SKU is checked here, not every entry in plans.
                boolean mIsProductExists = inventory.hasPurchase(ITEM_SKU);
                if (mIsProductExists) {
                    Purchase purchase = inventory.getPurchase(ITEM_SKU);
                    Date date = new Date();
                    date.setTime(purchase.getPurchaseTime());
                    // The month count comes from the SKU: "romin_vip_3_month" gives 3,
                    // "romin_vip_6_month" gives 6, and any other SKU keeps 1.
                    int month = 1;
                    if (ITEM_SKU.equalsIgnoreCase("romin_vip_3_month")) {
                        month = 3;
                    } else if (ITEM_SKU.equalsIgnoreCase("romin_vip_6_month")) {
                        month = 6;
                    }
                    // Fills already_subscribed with the plan label, the month count as a string
                    // and the purchase date in dd/MM/yyyy.
                    String message = String.format(getString(R.string.already_subscribed), getString(R.string.romin_vip), month + "", format.format(date));
                    RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.good_news), message);
                    ((HomeFragmentActivity) getActivity()).popBack();
                } else {
                    // Reached when the query succeeded but the SKU is not owned.
                    Toast.makeText(activity, "Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    };


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_vip_plan_details, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });

        // Cached so that callbacks running later have a context for toasts and alerts.
        activity = getActivity();
        UserData userData = RominApplication.getInstance().getCurrentUser();
        offerLayout1 = (RelativeLayout) view.findViewById(R.id.offer1_layout);
        offerLayout2 = (RelativeLayout) view.findViewById(R.id.offer2_layout);
        offerLayout3 = (RelativeLayout) view.findViewById(R.id.offer3_layout);


        offerMonth1Tv = (MyTextView) view.findViewById(R.id.offer1_month_tv);
        offerMonth2Tv = (MyTextView) view.findViewById(R.id.offer2_month_tv);
        offerMonth3Tv = (MyTextView) view.findViewById(R.id.offer3_month_tv);
        priceTv1 = (MyTextView) view.findViewById(R.id.offer1_price_tv);
        priceTv2 = (MyTextView) view.findViewById(R.id.offer2_price_tv);
        priceTv3 = (MyTextView) view.findViewById(R.id.offer3_price_tv);
        // A new helper is created on every view creation and stored in the static field that
        // setup, queries, the purchase flow and onActivityResult all read. It must therefore exist
        // before any of them runs.
        HomeFragmentActivity.mHelper = new IabHelper(activity, "BASE64_PUBLIC_KEY_PLACEHOLDER");

        // -1 only restyles all three offers as unselected. It must come after the view lookups
        // above because selectScreen dereferences every one of them.
        selectScreen(-1);

        // The ownership check runs only when the premium type is not NORMAL's ordinal. Other users
        // get setup started on their first tap.
        if (userData.getPremiumType() != UserData.PREMIUMTYPE.NORMAL.ordinal()) {

            HomeFragmentActivity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // The probe starts at the current checkIndex and runs only after setup
                        // succeeds. A failed setup passes silently.
                        checkIfAlreadySubscribed();
                    }
                }
            });
        }


        offerLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectScreen(0);
            }
        });
        offerLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectScreen(1);
            }
        });
        offerLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectScreen(2);
            }
        });

        return view;
    }


    /**
     * Queries inventory for plans[checkIndex]. If that plan is not owned and more remain, it
     * increments checkIndex and calls itself from inside the callback, so at most four queries run
     * one after another. Example: a user owning only the 3-month plan gets misses at indexes 0 and
     * 1 and a hit at 2, which shows an alert with month 3 and stops.
     */
    private void checkIfAlreadySubscribed() {
        // The SKU is captured as final because checkIndex may change before the callback reads it.
        final String item = plans[checkIndex];

        try {
            //  Start checking is there any subscription
            HomeFragmentActivity.mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                    boolean isFound = false;
                    if (result.isSuccess()) {
                        boolean mIsProductExists = inventory.hasPurchase(item);
                        if (mIsProductExists) {
                            Purchase purchase = inventory.getPurchase(item);
                            Date date = new Date();
                            date.setTime(purchase.getPurchaseTime());
                            // Both the vvip and the one-month SKU keep month at 1.
                            int month = 1;
                            if (item.equalsIgnoreCase("romin_vip_3_month")) {
                                month = 3;
                            } else if (item.equalsIgnoreCase("romin_vip_6_month")) {
                                month = 6;
                            }
                            String vipString = getString(R.string.romin_vip);
                            // Only the vvip SKU switches the label to romin_vvip.
                            if (item.equalsIgnoreCase("romin_vvip_1_month")) {
                                vipString = getString(R.string.romin_vvip);

                            }
                            String message = String.format(getString(R.string.already_subscribed), vipString, month + "", format.format(date));
                            RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.good_news), message);
                            isFound = true;
                        }
                    }
                    // A failed query also counts as not found, so the search moves on to the next
                    // plan.
                    if (!isFound && checkIndex < plans.length - 1) {
                        checkIndex += 1;
                        checkIfAlreadySubscribed();
                    }
                }
            });

        } catch (Exception e) {
            // An exception while starting a query ends the chain here.
            e.printStackTrace();
        }

    }


    /**
     * First resets all three offers to a gray background, black text and no icon. For 0 to 2 it
     * then highlights one offer in purple with an icon, sets ITEM_SKU, and starts helper setup
     * followed by the subscription purchase flow. Any value other than -1 reaches setup, even one
     * outside 0 to 2, which keeps the previous ITEM_SKU.
     */
    private void selectScreen(int type) {
        offerLayout1.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);
        offerLayout2.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);
        offerLayout3.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);

        offerMonth1Tv.setTextColor(getResources().getColor(android.R.color.black));
        offerMonth2Tv.setTextColor(getResources().getColor(android.R.color.black));
        offerMonth3Tv.setTextColor(getResources().getColor(android.R.color.black));

        // Zeros clear the compound drawables on every side.
        offerMonth1Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        offerMonth2Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        offerMonth3Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        priceTv1.setTextColor(getResources().getColor(android.R.color.black));
        priceTv2.setTextColor(getResources().getColor(android.R.color.black));
        priceTv3.setTextColor(getResources().getColor(android.R.color.black));

        // -1 only resets the selection without starting a purchase
        if (type != -1) {
            switch (type) {
                case 0:
                    offerLayout1.setBackgroundResource(R.drawable.purple_bordered_button_bg);
                    offerMonth1Tv.setTextColor(getResources().getColor(R.color.purple));
                    priceTv1.setTextColor(getResources().getColor(R.color.purple));

                    offerMonth1Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_like_vip_28, 0);

                    // Offer 1 maps to the one-month SKU, offer 2 to three months and offer 3 to
                    // six months. This order differs from the plans array.
                    ITEM_SKU = "romin_vip_1_month";
                    break;
                case 1:
                    offerLayout2.setBackgroundResource(R.drawable.purple_bordered_button_bg);
                    offerMonth2Tv.setTextColor(getResources().getColor(R.color.purple));
                    priceTv2.setTextColor(getResources().getColor(R.color.purple));

                    offerMonth2Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_like_vip_28, 0);
                    ITEM_SKU = "romin_vip_3_month";
                    break;
                case 2:
                    offerLayout3.setBackgroundResource(R.drawable.purple_bordered_button_bg);
                    offerMonth3Tv.setTextColor(getResources().getColor(R.color.purple));
                    priceTv3.setTextColor(getResources().getColor(R.color.purple));

                    offerMonth3Tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_like_vip_28, 0);
                    ITEM_SKU = "romin_vip_6_month";
                    break;
            }


            // Setup is started again on every tap, on the same helper instance.
            HomeFragmentActivity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Toast.makeText(activity, "In-App-Purchase Billing setup failed: " + result, Toast.LENGTH_SHORT).show();
                    } else {
                        // Hooray, IAB is fully set up!
                        Log.d("In-App-Purchase", "In-app Billing is set up OK");
                        try {
                            // The helper matches the returning result against request code 10001
                            // in handleActivityResult. The current user's uid is passed as the
                            // purchase payload.
                            HomeFragmentActivity.mHelper.launchSubscriptionPurchaseFlow(activity, ITEM_SKU, 10001, mPurchaseFinishedListener, RominApplication.getInstance().getCurrentUser().getUid());
                        } catch (Exception e) {
                            e.printStackTrace();
                            // This toast reports the setup result even though the launch is what
                            // failed.
                            Toast.makeText(activity, "In-App-Purchase Billing setup failed: " + result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Records a completed purchase: parses it, updates the cached user, writes to Firebase,
     * confirms to the user and pops back.
     */
    private void saveData(Purchase purchase) {
        System.out.println("Product consumed success");

        try {
            String purchaseData = purchase.getOriginalJson();
            Gson gson = new Gson();

            // The purchase's original JSON is parsed into PaymentData, whose purchase time keys
            // the payment record below.
            PaymentData paymentData = gson.fromJson(purchaseData, PaymentData.class);

            UserData user = RominApplication.getInstance().getCurrentUser();
            // Type and heart bonus depend on the SKU: 1 month gives VIP1 and +5, 3 months VIP3 and
            // +15, 6 months VIP6 and +30. Example: a user with 2 hearts who buys 3 months ends
            // with 17.
            int type = UserData.PREMIUMTYPE.VIP1.ordinal();
            int heart = 5;
            if (ITEM_SKU.equalsIgnoreCase("romin_vip_3_month")) {
                type = UserData.PREMIUMTYPE.VIP3.ordinal();
                heart = 15;

            } else if (ITEM_SKU.equalsIgnoreCase("romin_vip_6_month")) {
                type = UserData.PREMIUMTYPE.VIP6.ordinal();
                heart = 30;
            }
            user.setPremiumType(type);
            int curHeart = user.getNumberOfHeartsRemaining();
            curHeart = curHeart + heart;
            user.setNumberOfHeartsRemaining(curHeart);
            // The cached user is updated before the writes, which read the uid from it.
            RominApplication.getInstance().setCurrentUser(user);

            // Stores the purchase time under PREMIUM_USERS/uid/SKU, replacing any earlier value
            // for that SKU.
            FirebaseDatabase.getInstance().getReference().child("PREMIUM_USERS")
                    .child(user.getUid())
                    .child(ITEM_SKU)
                    .setValue(paymentData.getPurchaseTime());
            // Stores the full PaymentData under PAYMENT_DETAILS/uid/purchaseTime.
            FirebaseDatabase.getInstance().getReference().child("PAYMENT_DETAILS")
                    .child(RominApplication.getInstance().getCurrentUser().getUid())
                    .child(paymentData.getPurchaseTime() + "")
                    .setValue(paymentData);

            // Replaces the whole users/uid node with the updated user object.
            FirebaseDatabase.getInstance().getReference().child("users")
                    .child(RominApplication.getInstance().getCurrentUser().getUid())
                    .setValue(user);
            // Same SKU-to-month mapping as above, used for the success text.
            int month = 1;
            if (ITEM_SKU.equalsIgnoreCase("romin_vip_3_month")) {
                month = 3;
            } else if (ITEM_SKU.equalsIgnoreCase("romin_vip_6_month")) {
                month = 6;
            }
            // The success text always uses the romin_vip label.
            String message = String.format(getString(R.string.subscription_success), getString(R.string.romin_vip), month + "");
            RominApplication.getInstance().showDefaultAlert(activity, getString(R.string.success), message);
            ((HomeFragmentActivity) activity).popBack();
        } catch (Exception e) {
            // Any exception during parsing or writing lands here. Writes already issued are not
            // undone.
            e.printStackTrace();
            Toast.makeText(activity, "Error while consuming the product. Please contact administrator", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * The helper gets the result first; only results it does not handle go to the default
     * handling.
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
