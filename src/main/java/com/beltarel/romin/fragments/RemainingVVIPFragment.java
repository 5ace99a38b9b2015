/*
 * Shows how many days remain of the current user's one-month VVIP plan and the month it started. A
 * single Firebase read of PREMIUM_USERS/uid/romin_vvip_1_month gives the purchase time in
 * milliseconds. The days used are counted with the purchase day as day 1 and subtracted from a
 * fixed 30.
 */
package com.beltarel.romin.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class RemainingVVIPFragment extends Fragment {
    private View view;
    private TextView daysLeftTv;
    private TextView startedMonthTv;

    /**
     * A single fixed SKU; unlike the VIP screen, there is no tier choice here.
     */
    final String ITEM_SKU = "romin_vvip_1_month";

    private UserData userData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_remaining_vvip, container, false);
        // The current user comes from the application singleton, and its uid forms part of the
        // database path.
        userData = RominApplication.getInstance().getCurrentUser();
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        daysLeftTv = (TextView) view.findViewById(R.id.days_left_tv);
        startedMonthTv = (TextView) view.findViewById(R.id.started_month_tv);

        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                .child("PREMIUM_USERS").child(userData.getUid()).child(ITEM_SKU);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // If no purchase value is stored, both text views keep their layout contents.
                if (dataSnapshot != null && dataSnapshot.getValue() != null) {
                    long purchasedTiming = dataSnapshot.getValue(Long.class);
                    Date date = new Date();
                    date.setTime(purchasedTiming);
                    SimpleDateFormat format = new SimpleDateFormat("MMMM");
                    String month = format.format(date);

                    // Whole days since purchase plus one; 10.5 days ago gives 10 + 1 = 11.
                    int completedDays = (int) ((Calendar.getInstance().getTimeInMillis() - purchasedTiming) / (1000 * 60 * 60 * 24)) + 1;
                    // With 11 days completed this shows 19; once 30 days have passed the value is
                    // zero or negative.
                    int remaining = 30 - completedDays;
                    daysLeftTv.setText(String.format(getString(R.string.days_left), "" + remaining));
                    startedMonthTv.setText(String.format(getString(R.string.started_from_month), month));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

                System.out.println("Database error");
            }
        };
        // A single-value read, so the text is filled once when the screen is created and does not
        // refresh while the screen stays open.
        mPostReference.addListenerForSingleValueEvent(postListener);

        return view;
    }
}
