package com.beltarel.romin.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.MyButton;
import com.beltarel.romin.widget.MyTextView;
import com.beltarel.romin.widget.seekbar.OnRangeChangeListener;
import com.beltarel.romin.widget.seekbar.RangeSeekbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SettingsFragment extends Fragment {
    private RelativeLayout invitefrndTV,customersupport;
    private MyTextView deleteTv,logout,distanceTv, ageTv, maleTv, femaleTv,copyrightTv,versionTv;
    private MyButton updatebtn;
    private SwitchCompat invisibleModeSC;
    private UserData userData;
    /**
     * Holds '0' for the male chip and '1' for the female chip, in the order they were selected.
     * Both chip handlers and saveData share it, so it is reloaded from userData at the start of
     * each click.
     */
    private String preferenceGenderCode = "";
    private MyTextView locationSettingsTv;
    /**
     * Kept so that checkForLatestVersion, called later from an onResume callback, can find the
     * update button.
     */
    private View view;
    private LinearLayout layoutversion;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        distanceTv = (MyTextView) view.findViewById(R.id.distance_tv);
        ageTv = (MyTextView) view.findViewById(R.id.age_tv);
        maleTv = (MyTextView) view.findViewById(R.id.checkbox_male_tv);
        femaleTv = (MyTextView) view.findViewById(R.id.checkbox_female_tv);
      copyrightTv=(MyTextView)view.findViewById(R.id.copyright_tv) ;
        versionTv=(MyTextView)view.findViewById(R.id.version1_tv) ;

        invitefrndTV=(RelativeLayout) view.findViewById(R.id.invite_frnd_tv);
        deleteTv = (MyTextView) view.findViewById(R.id.delete_tv);
        locationSettingsTv = (MyTextView) view.findViewById(R.id.location_settings_tv);
        customersupport=(RelativeLayout) view.findViewById(R.id.customer_support_layout);

        // Every handler below edits this object's fields before it is written out.
        userData = RominApplication.getInstance().getCurrentUser();
        String locationStr = userData.getSelectedLocationName();
        // A null or empty stored name shows the current_location label instead.
        if (locationStr == null || locationStr.isEmpty()) {
            locationStr = getString(R.string.current_location);
        }
        locationSettingsTv.setText("" + locationStr);
        invisibleModeSC = (SwitchCompat) view.findViewById(R.id.invisible_mode_sc);
        invisibleModeSC.setChecked(userData.isIncognitoOn());
        invisibleModeSC.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                userData.setIncognitoOn(isChecked);
                // setValue replaces the whole users/<uid> node with the serialized user, not just
                // the incognito flag.
                FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                RominApplication.getInstance().setCurrentUser(userData);
            }
        });

        SeekBar distanceSeekbar = (SeekBar) view.findViewById(R.id.distance_seeker);
        // Progress is the distance minus 2, so progress 0 means 2 km. For example, a preference of
        // 50 km gives progress 48. The listener is attached afterwards, so this call saves
        // nothing.
        distanceSeekbar.setProgress(userData.getDistancePreference() - 2);
        String distanceStr = "2 km - " + userData.getDistancePreference() + " km";
        // 161 km is shown as unlimited, which is progress 159.
        if (userData.getDistancePreference() == 161) {
            distanceStr = "2 km - " + getString(R.string.unlimited);
        }
        distanceTv.setText(distanceStr);

        distanceSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This runs on every progress step while the user drags. Each step writes the user
                // to Firebase and reloads discover data, not only the final position.
                userData.setDistancePreference(progress + 2);
                String distanceStr = "2 km - " + userData.getDistancePreference() + " km";
                if (userData.getDistancePreference() == 161) {
                    distanceStr = "2 km - " + getString(R.string.unlimited);
                }
                distanceTv.setText("" + distanceStr);
                FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                RominApplication.getInstance().setCurrentUser(userData);
                ((HomeFragmentActivity) getActivity()).loadDiscoverUsersData();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        RangeSeekbar ageSeekbar = (RangeSeekbar) view.findViewById(R.id.age_seeker);
        // The bar's values are the ages minus 18, as the listener below reads them. They are set
        // before the listener is attached, so showing the saved range writes nothing.
        ageSeekbar.setValues(userData.getMinAgePreference() - 18, userData.getMaxAgePreference() - 18);
        String ageStr = "" + userData.getMinAgePreference() + " - " + userData.getMaxAgePreference();
        // 51 is shown as unlimited, which is bar value 33.
        if (userData.getMaxAgePreference() == 51) {
            ageStr = "" + userData.getMinAgePreference() + " - " + getString(R.string.unlimited);
        }
        ageTv.setText(ageStr);
        ageSeekbar.setOnRangeListener(new OnRangeChangeListener() {
            @Override
            public void setRangeChangeListener(View view, double minValue, double maxValue) {
                // The bar reports doubles, so they are rounded before the offset is added. For
                // example, 7.6 becomes 8 and then age 26.
                int min = (int) Math.round(minValue) + 18;
                int max = (int) Math.round(maxValue) + 18;
                String ageStr = "" + min + " - " + max;
                if (max == 51) {
                    ageStr = "" + min + " - " + getString(R.string.unlimited);
                }
                ageTv.setText("" + ageStr);
                userData.setMinAgePreference(min);
                userData.setMaxAgePreference(max);
                FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
                RominApplication.getInstance().setCurrentUser(userData);
                ((HomeFragmentActivity) getActivity()).loadDiscoverUsersData();
            }
        });

  invitefrndTV.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
          ((HomeFragmentActivity) getActivity()).showProfileSettingInvitationScreen();

      }
  });
        customersupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).showCustomerSupportScreen();

            }
        });

        // A chip's selected state is read from its text colour: accent means selected. Each click
        // toggles the colour, the background and the chip's digit in the code.
        maleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferenceGenderCode = userData.getPreferencesCode();
                if (maleTv.getCurrentTextColor() == getResources().getColor(R.color.colorAccent)) {
                    maleTv.setBackgroundResource(R.drawable.lightgray_bordered_button_bg2);
                    maleTv.setTextColor(getResources().getColor(R.color.text_gray2));
                    // replaceAll drops every '0', so duplicates left in a stored code are removed
                    // too.
                    preferenceGenderCode = preferenceGenderCode.replaceAll("0", "");
                } else {
                    maleTv.setBackgroundResource(R.drawable.orange_bordered_button_bg);
                    maleTv.setTextColor(getResources().getColor(R.color.colorAccent));
                    // The contains check keeps the digit from being appended twice.
                    if (!preferenceGenderCode.contains("0")) {
                        preferenceGenderCode += "0";
                    }
                }
                // Deselecting the only selected chip would leave no gender. The empty code is
                // stored, and the female chip is clicked so it appends '1' and saves. Control then
                // returns here and saveData runs again with the field, which that click set to
                // "1". Trace: code "0", tap male, code "", female click sets "1" and saves, and
                // then this save writes "1" again.
                if (preferenceGenderCode.isEmpty()) {
                    userData.setPreferencesCode(preferenceGenderCode);
                    femaleTv.performClick();
                }
                saveData();
            }
        });
        femaleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferenceGenderCode = userData.getPreferencesCode();
                // Mirrors the male handler with digit '1'.
                if (femaleTv.getCurrentTextColor() == getResources().getColor(R.color.colorAccent)) {
                    femaleTv.setBackgroundResource(R.drawable.lightgray_bordered_button_bg2);
                    femaleTv.setTextColor(getResources().getColor(R.color.text_gray2));
                    preferenceGenderCode = preferenceGenderCode.replaceAll("1", "");
                } else {
                    femaleTv.setBackgroundResource(R.drawable.orange_bordered_button_bg);
                    femaleTv.setTextColor(getResources().getColor(R.color.colorAccent));
                    if (!preferenceGenderCode.contains("1")) {
                        preferenceGenderCode += "1";
                    }
                }
                // Same fallback as the male handler, with the roles swapped.
                if (preferenceGenderCode.isEmpty()) {
                    userData.setPreferencesCode(preferenceGenderCode);
                    maleTv.performClick();
                }
                saveData();
            }
        });
        deleteTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).showProfileSettingDeleteAccountMessage();
            }

        });

        view.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).logoutUser();
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        view.findViewById(R.id.location_settings_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).showLocationSettingsScreen();
            }
        });
        view.findViewById(R.id.notification_settings_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).showNotificationSettingsScreen();
            }
        });
        // The saved code is restored by clicking the chips. This runs each full handler, so every
        // restored chip also calls saveData, which writes the user and reloads discover data while
        // the view is being built.
        if (userData.getPreferencesCode().contains("0")) {
            maleTv.performClick();
        }
        if (userData.getPreferencesCode().contains("1")) {
            femaleTv.performClick();
        }
        FirebaseDatabase.getInstance().getReference().child("CopyRights").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String datacopy=(String)dataSnapshot.getValue();
                copyrightTv.setText(datacopy);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The latest version code is read again on each resume. The button is shown or hidden only
        // after this asynchronous read returns.
        FirebaseDatabase.getInstance().getReference().child("CurrentVersionCode").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A whole number comes back as a Long. A missing value is passed as 0, which hides
                // the update button.
                Long value = dataSnapshot.getValue(Long.class);
                checkForLatestVersion(value == null ? 0 : value);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A failed read is passed as 0, so the button is hidden.
                checkForLatestVersion(0);
            }
        });
    }

    /**
     * Sets the version label by inserting versionName into the version_name format string. The
     * update button is shown only when the remote code is positive and greater than the installed
     * versionCode. For example, installed 12 and remote 13 shows it, while remote 12 or 0 hides
     * it.
     */
    private void checkForLatestVersion(long value) {
        // Any exception is printed and dropped. For example, if the fragment is detached when the
        // callback arrives, getActivity() is null, so the label and the button are left as they
        // were.
        try {
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            int versionNumber = pinfo.versionCode;
            String versionName = pinfo.versionName;
            String formatString=getActivity().getString(R.string.version_name);
            String versionText=String.format(formatString,versionName);
            versionTv.setText(versionText);
            if (value > 0 && versionNumber < value) {
                view.findViewById(R.id.update_btn).setVisibility(View.VISIBLE);
                // A new click listener is set each time this branch runs, replacing the earlier
                // one.
                view.findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String appPackageName = getActivity().getPackageName();
                        try {
                            // The market: scheme is handled by an installed store app. If none can
                            // handle it, ActivityNotFoundException leads to the web URL.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            // No store app installed, fall back to the web page
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });

            } else {
                view.findViewById(R.id.update_btn).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves the current gender preference code. An empty code is replaced by the gender opposite
     * to the user's own: genderCode 1 gives "0", and any other value gives "1". The code is then
     * stored on userData, written to users/<uid>, set as the current user, and discover data is
     * reloaded.
     */
    private void saveData() {

        // This fallback is reached only when the field is empty, which the chip handlers normally
        // prevent by clicking the other chip first.
        if(preferenceGenderCode.isEmpty()){
            if(userData.getGenderCode()==1){
                preferenceGenderCode="0";
            }else {
                preferenceGenderCode="1";
            }
        }
        userData.setPreferencesCode(preferenceGenderCode);
        FirebaseDatabase.getInstance().getReference().child("users").child(userData.getUid()).setValue(userData);
        RominApplication.getInstance().setCurrentUser(userData);
        ((HomeFragmentActivity) getActivity()).loadDiscoverUsersData();

    }
}
