/*
 * Shows three heart-refill offers and turns a tap on one into an in-app purchase that adds hearts
 * to the current user. A tap highlights the offer and stores its product id in ITEM_SKU. It then
 * builds a new billing helper in the static HomeFragmentActivity.mHelper field, sets it up and
 * launches the purchase flow. The flow's result comes back through onActivityResult to that
 * helper. A successful purchase of ITEM_SKU, or an already-owned response, leads to an inventory
 * query; the purchase for ITEM_SKU is then consumed, and the consume callback credits hearts,
 * records the payment and user in the database, and pops back. Every callback reads ITEM_SKU, so
 * it must still hold the tapped offer's id when they run.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

/**
 * Must be hosted by a HomeFragmentActivity, because the back button and the final consume step
 * cast the activity to it.
 */
public class HeartRefillDetailsFragment extends Fragment {

	/**
	 * Host activity captured in onCreateView and used as the context for toasts, billing setup and
	 * alerts inside the async callbacks.
	 */
	private Activity activity;
	private View view;
	/**
	 * Offer rows in order; selectScreen indexes 0, 1 and 2 map to rows 1, 2 and 3.
	 */
	private RelativeLayout offerLayout1,offerLayout2,offerLayout3;
    private MyTextView offerMonth1Tv,offerMonth2Tv,offerMonth3Tv;
    private MyTextView priceTv1,priceTv2,priceTv3;
    /**
     * Product id of the selected offer, starting at the 20-heart product so it has a value before
     * any tap.
     */
    String ITEM_SKU = "heart_refill_20";

    /**
     * Empty public constructor, which the framework uses when it re-creates the fragment.
     */
    public HeartRefillDetailsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.fragment_heart_refill_plan_details, container, false);
		activity = getActivity();
		
		view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((HomeFragmentActivity)activity).popBack();
				
			}
		});
        
        offerLayout1 = (RelativeLayout) view.findViewById(R.id.offer1_layout);
        offerLayout2 = (RelativeLayout) view.findViewById(R.id.offer2_layout);
        offerLayout3 = (RelativeLayout) view.findViewById(R.id.offer3_layout);

        offerMonth1Tv = (MyTextView) view.findViewById(R.id.offer1_month_tv);
        offerMonth2Tv = (MyTextView) view.findViewById(R.id.offer2_month_tv);
        offerMonth3Tv = (MyTextView) view.findViewById(R.id.offer3_month_tv);
        
        priceTv1 = (MyTextView) view.findViewById(R.id.offer1_price_tv);
        priceTv2 = (MyTextView) view.findViewById(R.id.offer2_price_tv);
        priceTv3 = (MyTextView) view.findViewById(R.id.offer3_price_tv);

        // Each row passes its zero-based index, which selectScreen maps to a product id.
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

        // -1 matches no branch, so this only gives all three rows the unselected look and starts
        // no purchase.
        selectScreen(-1);
        return view;
	}

    /**
     * Resets every row to a gray background, black text and no icon first, so only the tapped row
     * ends up highlighted. For index 0, 1 or 2 it then colors that row with the accent color, adds
     * the heart icon and sets ITEM_SKU to the 20, 50 or 100 product. For example, selectScreen(1)
     * sets heart_refill_50 and starts its purchase.
     */
    private void selectScreen(int actState) {

        offerLayout1.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);
        offerLayout2.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);
        offerLayout3.setBackgroundResource(R.drawable.lightgray_bordered_button_bg);
        offerMonth1Tv.setTextColor(getResources().getColor(android.R.color.black));
        offerMonth2Tv.setTextColor(getResources().getColor(android.R.color.black));
        offerMonth3Tv.setTextColor(getResources().getColor(android.R.color.black));
        // Four nulls clear any icon left by an earlier selection.
        offerMonth1Tv.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        offerMonth2Tv.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
        offerMonth3Tv.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

        priceTv1.setTextColor(getResources().getColor(android.R.color.black));
        priceTv2.setTextColor(getResources().getColor(android.R.color.black));
        priceTv3.setTextColor(getResources().getColor(android.R.color.black));

        if(actState == 0) {
            offerLayout1.setBackgroundResource(R.drawable.orange_bordered_button_bg);
            offerMonth1Tv.setTextColor(getResources().getColor(R.color.colorAccent));
            priceTv1.setTextColor(getResources().getColor(R.color.colorAccent));
            Drawable img = getContext().getResources().getDrawable( R.drawable.icon_like_28 );
            // The icon goes into the right-hand drawable slot; the argument order is left, top,
            // right, bottom.
            offerMonth1Tv.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
           ITEM_SKU = "heart_refill_20";

        } else if(actState == 1) {
            offerLayout2.setBackgroundResource(R.drawable.orange_bordered_button_bg);
            offerMonth2Tv.setTextColor(getResources().getColor(R.color.colorAccent));
            priceTv2.setTextColor(getResources().getColor(R.color.colorAccent));
            Drawable img = getContext().getResources().getDrawable( R.drawable.icon_like_28 );
            offerMonth2Tv.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
            ITEM_SKU = "heart_refill_50";
        } else if(actState == 2) {
            offerLayout3.setBackgroundResource(R.drawable.orange_bordered_button_bg);
            offerMonth3Tv.setTextColor(getResources().getColor(R.color.colorAccent));
            priceTv3.setTextColor(getResources().getColor(R.color.colorAccent));
            Drawable img = getContext().getResources().getDrawable( R.drawable.icon_like_28 );
            offerMonth3Tv.setCompoundDrawablesWithIntrinsicBounds( null, null, img, null);
            ITEM_SKU ="heart_refill_100";
        }
        // The -1 from onCreateView skips billing, so only a tap on a row starts a purchase.
        if(actState >= 0) {

            // Replaces the helper in the static field, so onActivityResult and the later listeners
            // all use the helper from the most recent tap.
            HomeFragmentActivity.mHelper = new IabHelper(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

            // Setup runs asynchronously, and the purchase is launched only from the success branch
            // of this callback.
            HomeFragmentActivity.mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Toast.makeText(activity, "In-App-Purchase Billing setup failed: " + result, Toast.LENGTH_SHORT).show();
                    } else {
                        Log.d("In-App-Purchase", "In-app Billing is set up OK");
                        try{
                            // 10001 is the request code the helper later matches in
                            // handleActivityResult, and the current user's uid is passed as the
                            // extra data string.
                            HomeFragmentActivity.mHelper.launchPurchaseFlow(activity, ITEM_SKU, 10001,
                                    mPurchaseFinishedListener, RominApplication.getInstance().getCurrentUser().getUid());
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(activity, "In-App-Purchase Billing setup failed: " + result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the helper does not handle the result, it falls through to the default Fragment
        // handling.
        if (!HomeFragmentActivity.mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Purchase result handler. Both a successful purchase of ITEM_SKU and an already-owned failure
     * lead to the same inventory query, so the consume step runs either way and the item can be
     * bought again.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase)
        {
            if (result.isFailure()) {
                // 7: item already owned, so query the inventory and consume it
                if(result.getResponse() == 7){
                    try {
                        HomeFragmentActivity.mHelper.queryInventoryAsync(mGotInventoryListener);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }else {
                    // Any other failure ends the flow here, showing the helper's message and
                    // making no inventory query.
                    Toast.makeText(activity, "Purchase failed " + result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            else if (purchase.getSku().equals(ITEM_SKU)) {
                try {
                    HomeFragmentActivity.mHelper.queryInventoryAsync(mGotInventoryListener);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        }
    };


    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Consumes the owned purchase for ITEM_SKU when the inventory has one; a failed query, or
        // no such purchase, only shows a toast.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (result.isFailure()) {
                Toast.makeText(activity,"Purchase failed "+result.getMessage(),Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {

                boolean mIsProductExists=inventory.hasPurchase(ITEM_SKU);
                if(mIsProductExists) {
                    try {
                        HomeFragmentActivity.mHelper.consumeAsync(inventory.getPurchase(ITEM_SKU),mConsumeFinishedListener);
                    }catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(activity,"Purchase failed "+result.getMessage(),Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(activity,"Purchase failed "+result.getMessage(),Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // On success, parses the purchase JSON into PaymentData and maps its product id, ignoring
        // case, to a heart count; an unknown id keeps the default of 20. That count is added to
        // the user's remaining hearts, so 5 remaining plus heart_refill_50 gives 55.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                System.out.println("Product consumed success");
                try {
                    String data=purchase.getOriginalJson();
                    PaymentData paymentData=new Gson().fromJson(data,PaymentData.class);
                    UserData currentUser = RominApplication.getInstance().getCurrentUser();
                    int numberOfAllowedHearts = 20;

                    if (paymentData.getProductId().equalsIgnoreCase("heart_refill_20")) {
                        numberOfAllowedHearts = 20;
                    }
                    else if (paymentData.getProductId().equalsIgnoreCase("heart_refill_50")) {
                        numberOfAllowedHearts = 50;
                    }
                    else if (paymentData.getProductId().equalsIgnoreCase("heart_refill_100")) {
                        numberOfAllowedHearts = 100;
                    }

                    int count  = currentUser.getNumberOfHeartsRemaining();
                    count = count + numberOfAllowedHearts;
                    currentUser.setNumberOfHeartsRemaining(count);
                    // The updated user is stored back on the application before the writes below
                    // read its uid.
                    RominApplication.getInstance().setCurrentUser(currentUser);

                    // The payment is keyed under PAYMENT_DETAILS by user uid and then by purchase
                    // time, giving each purchase its own child. The next line replaces the whole
                    // user node with the updated object.
                    FirebaseDatabase.getInstance().getReference().child("PAYMENT_DETAILS").child(RominApplication.getInstance().getCurrentUser().getUid()).child(paymentData.getPurchaseTime()+"").setValue(paymentData);
                    FirebaseDatabase.getInstance().getReference().child("users").child(RominApplication.getInstance().getCurrentUser().getUid()).setValue(currentUser);
                    // purchase_success is a format string that receives the heart count as text.
                    String message = String.format(getString(R.string.purchase_success), numberOfAllowedHearts+"");
                    RominApplication.getInstance().showDefaultAlert(activity,getString(R.string.success),message);

                    ((HomeFragmentActivity)activity).popBack();
                }catch (Exception e){
                    // Any exception from parsing, crediting, the writes or the alert shows the
                    // same message as a failed consume.
                    e.printStackTrace();
                    Toast.makeText(activity,"Error while consuming the product. Please contact administrator",Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(activity,"Error while consuming the product. Please contact administrator",Toast.LENGTH_SHORT).show();
            }
        }
    };

}
