/*
 * Shows and stores the signed-in user's notification preferences: four on/off switches and, under
 * the who-liked-you switch, a three-way choice of how many likes trigger a notice. Values live in
 * default shared preferences under keys prefixed with the user's uid, so each account on the
 * device keeps its own settings. Every switch or radio change calls saveData, which writes all
 * five values back at once. The three radio buttons are kept exclusive by hand in their listeners,
 * and the choice is held in currentIndex.
 */
package com.beltarel.romin.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;

public class NotificationSettingsFragment extends Fragment {

    private View view;
    private SwitchCompat doubleHeartSC, messageSC, newMatchSC, whoLikedYouSC;
    private TextView oneLikeTv, tenLikesTv, hundredLikesTv;
    private RadioButton oneLikeRB, tenLikesRB, hundredLikesRB;
    /**
     * Like-threshold choice: 1 for one like, 2 for ten, 3 for a hundred; saved under the
     * "_likes_user" key.
     */
    int currentIndex = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_notification_setting, container, false);
        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast requires the host to be HomeFragmentActivity; back is handed to its
                // popBack.
                HomeFragmentActivity activity = (HomeFragmentActivity) getActivity();
                activity.popBack();
            }
        });
        oneLikeTv = (TextView) view.findViewById(R.id.l1_likes_tv);
        tenLikesTv = (TextView) view.findViewById(R.id.l10_likes_tv);
        hundredLikesTv = (TextView) view.findViewById(R.id.l100_likes_tv);
        oneLikeRB = (RadioButton) view.findViewById(R.id.like_1_rb);

        tenLikesRB = (RadioButton) view.findViewById(R.id.likes_10_rb);
        hundredLikesRB = (RadioButton) view.findViewById(R.id.likes_100_rb);
        newMatchSC = (SwitchCompat) view.findViewById(R.id.new_match_sc);
        doubleHeartSC = (SwitchCompat) view.findViewById(R.id.double_heart_sc);
        messageSC = (SwitchCompat) view.findViewById(R.id.message_sc);
        whoLikedYouSC = (SwitchCompat) view.findViewById(R.id.likes_you_sc);
        oneLikeTv.setText("" + getString(R.string.one_like));
        // One format resource serves both rows, filled with "10" and "100".
        tenLikesTv.setText(String.format(getString(R.string.more_than_one_likes), "10"));
        hundredLikesTv.setText(String.format(getString(R.string.more_than_one_likes), "100"));
        // Missing keys default to every switch on and threshold index 1.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        UserData user = RominApplication.getInstance().getCurrentUser();
        boolean isNewMatchOn = preferences.getBoolean(user.getUid() + "_new_match_notification", true);
        boolean isDoubleHeartOn = preferences.getBoolean(user.getUid() + "_double_heart_notification", true);
        boolean isMessagesOn = preferences.getBoolean(user.getUid() + "_message_notification", true);
        boolean isWhoLikedYouOn = preferences.getBoolean(user.getUid() + "_who_liked_notification", true);
        int currentLikesIndex = preferences.getInt(user.getUid() + "_likes_user", 1);
        currentIndex = currentLikesIndex;

        // Set before any listener is attached, so loading the stored state does not trigger
        // saveData.
        newMatchSC.setChecked(isNewMatchOn);
        doubleHeartSC.setChecked(isDoubleHeartOn);
        messageSC.setChecked(isMessagesOn);
        whoLikedYouSC.setChecked(isWhoLikedYouOn);
        // With who-liked-you off the threshold block is hidden and no radio button is checked.
        if (isWhoLikedYouOn) {
            view.findViewById(R.id.likes_expansion_layout).setVisibility(View.VISIBLE);
            // Any stored index other than 2 or 3 checks the one-like button, while currentIndex
            // keeps the stored value until a radio listener changes it.
            if (currentLikesIndex == 1) {
                oneLikeRB.setChecked(true);
            } else if (currentLikesIndex == 2) {
                tenLikesRB.setChecked(true);
            } else if (currentLikesIndex == 3) {
                hundredLikesRB.setChecked(true);
            } else {
                oneLikeRB.setChecked(true);
            }
        } else {
            view.findViewById(R.id.likes_expansion_layout).setVisibility(View.GONE);
        }
        oneLikeRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tenLikesRB.setChecked(false);
                    hundredLikesRB.setChecked(false);
                    currentIndex = 1;
                }
                saveData();
            }
        });
        tenLikesRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Unchecking the other buttons fires their listeners with false, which save with
                // the old index; currentIndex is set afterwards, so the save at the end writes 2.
                if (b) {
                    oneLikeRB.setChecked(false);
                    hundredLikesRB.setChecked(false);
                    currentIndex = 2;
                }
                saveData();
            }
        });
        hundredLikesRB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    tenLikesRB.setChecked(false);
                    oneLikeRB.setChecked(false);
                    currentIndex = 3;
                }
                saveData();
            }
        });
        newMatchSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveData();
            }
        });
        doubleHeartSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveData();
            }
        });
        messageSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                saveData();
            }
        });
        whoLikedYouSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning on reveals the threshold choice and selects one like; turning off only
                // hides it, leaving the radio state as it was.
                if (b) {
                    view.findViewById(R.id.likes_expansion_layout).setVisibility(View.VISIBLE);
                    oneLikeRB.setChecked(true);
                } else {
                    view.findViewById(R.id.likes_expansion_layout).setVisibility(View.GONE);
                }
                saveData();
            }
        });
        return view;
    }

    /**
     * Writes all five values every time from the switches' current checked state and currentIndex;
     * commit writes synchronously on the calling thread.
     */
    private void saveData() {
        UserData user = RominApplication.getInstance().getCurrentUser();
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        preferences.putBoolean(user.getUid() + "_new_match_notification", newMatchSC.isChecked());
        preferences.putBoolean(user.getUid() + "_double_heart_notification", doubleHeartSC.isChecked());
        preferences.putBoolean(user.getUid() + "_message_notification", messageSC.isChecked());
        preferences.putBoolean(user.getUid() + "_who_liked_notification", whoLikedYouSC.isChecked());
        preferences.putInt(user.getUid() + "_likes_user", currentIndex);
        preferences.commit();
    }
}
