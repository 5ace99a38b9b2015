/*
 * Presents the charging screen, where a back button returns to the previous screen and three plan
 * layouts each open their own detail screen through HomeFragmentActivity. The fragment must be
 * hosted by that activity for any of the casts to work.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;

public class ChargingFragment extends Fragment {
    private View view;
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_charging, container, false);
        // The back button uses this activity saved at creation, while the plan layouts look up the
        // activity again when they are clicked.
        activity = getActivity();

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) activity).popBack();
            }
        });

        // Heart refill, VVIP and VIP each map to a separate detail screen method of the host
        // activity.
        view.findViewById(R.id.heart_refill_plan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).showHeartRefillDetailsScreen();
            }
        });
        view.findViewById(R.id.vvip_plan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).showVVIPPlanDetailsScreen();
            }
        });
        view.findViewById(R.id.vip_plan_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).showVIPPlanDetailsScreen();
            }
        });

        return view;
    }

}
