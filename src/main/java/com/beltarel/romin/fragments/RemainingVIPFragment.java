/*
 * Shows how much of the current user's VIP plan remains, along with per-feature usage counters.
 * The user's premium tier chooses the purchase SKU, the heart allowance and the plan length in
 * days. One single-value read of PREMIUM_USERS/uid/SKU gives the purchase time, which fills the
 * days-left, start-month and day-number texts. A second read, in loadLocations, counts saved
 * locations. Counters are drawn as HTML with the used figure in one colour and "/total" in
 * another; the colour strings and format string are fields that both code paths share.
 */
package com.beltarel.romin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.PlaceData;
import com.beltarel.romin.model.UserData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class RemainingVIPFragment extends Fragment {
    private View view;
    private TextView daysLeftTv;
    private TextView startedMonthTv;
    private TextView monthBenefitsTv;
    private TextView locationRateTv;
    private TextView whoLikedMeRateTv;
    private TextView doubleHeartRateTv;
    private TextView boomRateTv;
    private TextView messageRateTv;
    private UserData currentUser ;
    private String colorString1;
    private String colorString2;
    private String formatString;
    /**
     * Defaults to the one-month SKU; onCreateView replaces it for the three- and six-month tiers
     * before the database path is built.
     */
    private String ITEM_SKU = "romin_vip_1_month";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_remaining_vip, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });

        daysLeftTv = (TextView) view.findViewById(R.id.days_left_tv);
        startedMonthTv = (TextView) view.findViewById(R.id.started_month_tv);
        monthBenefitsTv = (TextView) view.findViewById(R.id.month_benefits_tv);
        locationRateTv = (TextView) view.findViewById(R.id.location_rate_tv);
        doubleHeartRateTv = (TextView) view.findViewById(R.id.double_heart_rate_tv);
        boomRateTv = (TextView) view.findViewById(R.id.boom_rate_tv);
        messageRateTv = (TextView) view.findViewById(R.id.message_rate_tv);
        whoLikedMeRateTv = (TextView) view.findViewById(R.id.who_liked_me_rate_tv);

        currentUser = RominApplication.getInstance().getCurrentUser();
        // Heart allowance per tier: 5 by default, 15 for VIP3, 30 for VIP6.
        int totalHearts = 5;
        // The stored premium type is an int compared with the enum ordinal, so the enum's
        // declaration order must match the stored values.
        if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal()) {
            ITEM_SKU = "romin_vip_3_month";
            totalHearts = 15;
        } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
            ITEM_SKU = "romin_vip_6_month";
            totalHearts = 30;
        }
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("PREMIUM_USERS").child(currentUser.getUid()).child(ITEM_SKU);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    // The stored value is the purchase time in epoch milliseconds.
                    long purchasedTiming = dataSnapshot.getValue(Long.class);
                    Date date = new Date();
                    date.setTime(purchasedTiming);
                    // "MMMM" gives the full month name in the device's default locale, e.g. the
                    // name of the month the plan was bought in.
                    SimpleDateFormat format = new SimpleDateFormat("MMMM");
                    String month = format.format(date);
                    // Plan length in days, matching the tier: 30, 90 or 180.
                    int total = 30;
                    if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal())
                        total = 90;
                    else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal())
                        total = 180;

                    // Whole days elapsed plus one, so the purchase day counts as day 1; bought 36
                    // hours ago gives 129600000 / 86400000 = 1, plus 1 = 2. The divisor 86,400,000
                    // fits in an int.
                    int completedDays = (int) ((Calendar.getInstance().getTimeInMillis() - purchasedTiming) / (1000 * 60 * 60 * 24)) + 1;
                    // On a 30-day plan at day 2 this gives 28; past the plan length the result is
                    // negative, e.g. day 31 gives -1.
                    int remaining = total - completedDays;
                    daysLeftTv.setText(String.format(getString(R.string.days_left), "" + remaining));
                    startedMonthTv.setText(String.format(getString(R.string.started_from_month), month));
                    // Shows the day number with a "D-" prefix, e.g. "D-2" on the second day.
                    monthBenefitsTv.setText("D-" + completedDays);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);

        // Hex RGB of the colour, without the alpha byte
        colorString1 = String.format("%X", (getResources().getColor(R.color.purple))).substring(2);

        // Same ARGB-to-RGB conversion, for the colour used on the "/total" part.
        colorString2 = String.format("%X", (getResources().getColor(R.color.text_dark_gray))).substring(2);

        // The first value is drawn in colour one and "/total" in colour two; for example, 3 and 5
        // render as "3" in purple followed by "/5" in dark gray.
        formatString = "<font color=\"#%s\">%s</font><font color=\"#%s\">/%s</font>";
        // Called after the colour and format fields are set, because its callback builds its text
        // from them.
        loadLocations();

        int remainingHearts = currentUser.getNumberOfHeartsRemaining();
        // Caps the shown count at the tier allowance, e.g. 20 remaining hearts on the 5-heart tier
        // shows 5/5.
        if(remainingHearts > totalHearts) remainingHearts = totalHearts;
        doubleHeartRateTv.setText(Html.fromHtml(String.format(formatString, colorString1, remainingHearts, colorString2, "" + totalHearts)), TextView.BufferType.SPANNABLE);
        // The boom and message counters are fixed at 1/1 and 10/10 and do not depend on user data.
        boomRateTv.setText(Html.fromHtml(String.format(formatString, colorString1, "1", colorString2, "1")), TextView.BufferType.SPANNABLE);
        messageRateTv.setText(Html.fromHtml(String.format(formatString, colorString1, "10", colorString2, "10")), TextView.BufferType.SPANNABLE);
        whoLikedMeRateTv.setText(getString(R.string.unlimited));

        return view;
    }

    /**
     * Reads users_locations/uid once and shows min(count, 3) out of 3. If there are no children,
     * or the read fails, the location text keeps its layout value.
     */
    private void loadLocations() {

        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("users_locations").child(currentUser.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                    ArrayList<PlaceData> locations = new ArrayList<>();
                    for (DataSnapshot dss : dataSnapshot.getChildren()) {
                        // Each child is turned into a PlaceData, but only the number of children
                        // affects the text.
                        locations.add(dss.getValue(PlaceData.class));
                    }
                    if (locations.size() < 3) {
                        locationRateTv.setText(Html.fromHtml(String.format(formatString, colorString1, locations.size(), colorString2, "3")), TextView.BufferType.SPANNABLE);
                    } else {
                        locationRateTv.setText(Html.fromHtml(String.format(formatString, colorString1, "3", colorString2, "3")), TextView.BufferType.SPANNABLE);
                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                System.out.println("Database error");
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

}
