/*
 * Builds the app's home screen: a header styled by the user's premium tier and a four-button bar
 * that swaps child fragments into the content_sub area. Each time the view is created it stores
 * the user's email and phone under EXISTING_USERS with the uid as value. It also calls the
 * charging policy and the host's like check, and may show an unread-chat notification and an
 * inappropriate-message warning. Static lastIndex and isAlreadyNotificationShown outlive any one
 * view, so the chosen tab and the one-time notification persist across view rebuilds within the
 * process. The host activity must be a HomeFragmentActivity, since several calls cast
 * getActivity() to it.
 */
package com.beltarel.romin.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.dialog.LocationTurnonAlertDialog;
import com.beltarel.romin.fcm.NotificationHandler;
import com.beltarel.romin.logic.ChargingPolicy;
import com.beltarel.romin.model.ChatData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.DataCache;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

public class HomeFragment extends Fragment {

    ImageButton discoverButton;
    ImageButton roamingButton;
    ImageButton loginButton;
    ImageButton chatButton;

    private View view;

    /**
     * Shared object handed out by getInstance; the framework can still create other instances
     * itself when it restores fragments.
     */
    private static HomeFragment instance;

    private ImageView appIconIv;
    private ImageView appLogoIv;
    private TextView premiumTv;

    /**
     * Tab index restored by onCreateView: 0 Discover, 1 Roaming, 2 Chat, 3 Profile; it is static,
     * so it is shared by all instances.
     */
    public static int lastIndex = 0;

    /**
     * Set once a chat notification has been shown, so later view creations in the same process
     * skip the check.
     */
    public static boolean isAlreadyNotificationShown = false;

    /**
     * Creates the instance on first call and returns that same object on every later call.
     */
    public static HomeFragment getInstance() {
        if (instance == null) {
            instance = new HomeFragment();
        }
        return instance;

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        appIconIv = (ImageView) view.findViewById(R.id.app_icon_iv);
        appLogoIv = (ImageView) view.findViewById(R.id.app_logo_iv);
        premiumTv = (TextView) view.findViewById(R.id.premium_tv);
        final UserData currentUser = RominApplication.getInstance().getCurrentUser();
        // Runs before any view state is set up, because it only reads the cached unread list and
        // posts a notification.
        checkAndShowNotification();
        if (currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()) {
            String email = currentUser.getEmail().replaceAll("@", ",").replaceAll("\\.", ",");
            FirebaseDatabase.getInstance().getReference().child("EXISTING_USERS").child(email).setValue(currentUser.getUid());
        }
        if (currentUser.getPhone() != null && !currentUser.getPhone().isEmpty()) {
            // The phone number is used as the key exactly as stored, unchanged.
            FirebaseDatabase.getInstance().getReference().child("EXISTING_USERS").child(currentUser.getPhone()).setValue(currentUser.getUid());
        }

        // These two host and policy calls run on every view creation, not just the first launch.
        ChargingPolicy.getInstance(getActivity()).updateLogin();
        ((HomeFragmentActivity)getActivity()).checkLikes();
        if (currentUser != null) {
            // The stored premium type is an int compared against enum ordinals, so reordering
            // PREMIUMTYPE changes which users match. VIP1, VIP3 and VIP6 share one look; any other
            // value keeps the layout's default icon, logo and text.
            if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
                appIconIv.setImageResource(R.drawable.icon_main_rominvip);
                appLogoIv.setImageResource(R.drawable.img_rominviplogo);
                premiumTv.setTextColor(getResources().getColor(R.color.purple));
                premiumTv.setText(getString(R.string.vip));
            } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
                appIconIv.setImageResource(R.drawable.icon_main_rominvvip);
                appLogoIv.setImageResource(R.drawable.img_rominvviplogo);
                premiumTv.setTextColor(getResources().getColor(R.color.gold_dark));
                premiumTv.setText(getString(R.string.vvip));
            }
        }
        // Uses the currentUser captured above, so a tier change after this point is not seen until
        // the view is rebuilt; non-premium users get no action on tap.
        view.findViewById(R.id.logo_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentUser != null) {
                    if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal() || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
                        ((HomeFragmentActivity) getActivity()).showVIPRemainingStatusScreen();
                    } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
                        ((HomeFragmentActivity) getActivity()).showVVIPRemainingStatusScreen();
                    }
                }
            }
        });
        chatButton = (ImageButton) view.findViewById(R.id.chat_btn);
        roamingButton = (ImageButton) view.findViewById(R.id.roam_btn);
        loginButton = (ImageButton) view.findViewById(R.id.login_btn);
        countDownTV = (TextView) view.findViewById(R.id.profile_countdown);
        discoverButton = (ImageButton) view.findViewById(R.id.discover_btn);
        // Must follow the lookup of all four buttons, because selectScreen resets every button
        // icon before highlighting one.
        selectScreen(lastIndex);
        discoverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScreen(0);
            }
        });


        roamingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScreen(1);
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScreen(2);
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectScreen(3);
            }
        });
        // Users with a fake profile are asked to update it and never reach the block-warning check
        // in the else branch.
        if (currentUser.isFakeProfile()) {
            ((HomeFragmentActivity)getActivity()).showUpdateRealProfileMessage();
        } else {
            // The key is the uid plus a fixed suffix, so each account on the device keeps its own
            // shown-once flag.
            boolean isBlockMessageAlreadyShown = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(currentUser.getUid() + "Is_BLOCK_MESSage_Shown_already", false);
            if (!isBlockMessageAlreadyShown) {
                    // Any child at INAPPROPRIATE_MESSAGE/<uid> counts as a warning; its content is
                    // not read.
                    DatabaseReference mPostReference = FirebaseDatabase.getInstance()
                            .getReference().child("INAPPROPRIATE_MESSAGE").child(RominApplication.getInstance().getCurrentUser().getUid());
                    ValueEventListener postListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // After the user has left, the warning waits for the next visit.
                            if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0 && getActivity() != null) {
                                ((HomeFragmentActivity) getActivity()).showBlockWarningMessage();
                                // The flag is saved only after the warning was shown, and commit
                                // writes it synchronously, so the warning appears at most once per
                                // account.
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(currentUser.getUid() + "Is_BLOCK_MESSage_Shown_already", true).commit();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            System.out.println("Database error");
                        }

                    };
                // A single-value listener fires once and is then dropped, so warnings added later
                // are seen only on a later view creation.
                mPostReference.addListenerForSingleValueEvent(postListener);
            }
        }
        return view;
    }


    /**
     * Runs on every resume, including a return from the app-settings screen opened by the location
     * dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((HomeFragmentActivity) getActivity()).getPermissions(false);
    }

    /**
     * Indexes outside 0 to 3 only reset the icons and leave the current child fragment in place.
     * lastIndex is stored before the permission check, so a denied Roaming tab is remembered as 1
     * and the dialog reappears on the next view creation.
     */
    private void selectScreen(int index) {
        lastIndex = index;
        // Resetting all four to the normal icon first leaves at most one pressed icon; none is
        // pressed when Roaming is refused.
        chatButton.setImageResource(R.drawable.icon_chat_n);
        roamingButton.setImageResource(R.drawable.icon_roaming_n);
        loginButton.setImageResource(R.drawable.icon_login_n);
        discoverButton.setImageResource(R.drawable.icon_discover_n);
        if (index == 0) {
            discoverButton.setImageResource(R.drawable.icon_discover_p);
            showDiscoverFragment();
        } else if (index == 1) {
            // Both fine and coarse location must be granted; otherwise the dialog is shown and the
            // previous child fragment stays visible.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                roamingButton.setImageResource(R.drawable.icon_roaming_p);
                showRoamingFragment();
            } else {
                showLocationTurnonAlertMessage();
            }

        } else if (index == 2) {
            chatButton.setImageResource(R.drawable.icon_chat_p);
            showMessageMainFragmentScreen();
        } else if (index == 3) {
            loginButton.setImageResource(R.drawable.icon_login_p);
            showProfileFragment();

        }
    }

    /**
     * The positive button sends the user to this app's system details page, where permissions can
     * be granted; the negative button only closes the dialog.
     */
    public void showLocationTurnonAlertMessage() {
        LocationTurnonAlertDialog alertdialog = new LocationTurnonAlertDialog(getActivity());
        alertdialog.setPositiveButton(getString(R.string.change_setting), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a package:<name> URI, which the details-settings intent needs to target
                // this app.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        alertdialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertdialog.show();
    }


    private Handler handler;
    private TextView countDownTV;
    private int totalTiming = 30 * 60 * 1000;
    private Date countDownTime;
    private SimpleDateFormat format = new SimpleDateFormat("mm:ss");
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (totalTiming >= 0) {
                countDownTV.setText("" + format.format(countDownTime));
                countDownTime.setTime(countDownTime.getTime() - 1000);
                countDown();
            }

            totalTiming = totalTiming - 1000;
        }
    };

    /**
     * Shows the notification only if the cached map for this user has entries; a missing file is
     * treated as empty. The flag stays false when nothing was shown, so the check repeats on the
     * next view creation.
     */
    private void checkAndShowNotification() {
        if (!isAlreadyNotificationShown) {
            String receiverId = RominApplication.getInstance().getCurrentUser().getUid();
            // The cast is unchecked; if the file holds a different type, a ClassCastException is
            // thrown where its entries are used as lists.
            LinkedHashMap<String, ArrayList<ChatData>> allUnReadMessages = (LinkedHashMap<String, ArrayList<ChatData>>) DataCache.readFile(getActivity(), "CHATS_UNREAD_MESSAGES_LIST_" + receiverId);
            if (allUnReadMessages == null) {
                allUnReadMessages = new LinkedHashMap<String, ArrayList<ChatData>>();
            }
            // Counts the map's keys, not the messages inside the lists; a map with two keys
            // holding five messages each gives 2.
            int totalUnReadMessages = allUnReadMessages.size();
            if (totalUnReadMessages > 0) {
                NotificationHandler notificationHandler = new NotificationHandler(getActivity());
                notificationHandler.showChatNotificationMessages(receiverId);
                isAlreadyNotificationShown = true;
            }
        }
    }


    private void countDown() {
        handler.postDelayed(runnable, 1000);
    }


    /**
     * Public so the host activity can jump straight to the chat tab; it does not update lastIndex
     * or the button icons.
     */
    public void showMessageMainFragmentScreen() {
        Fragment fragment = new MessageMainFragment();
        showFragment(fragment);

    }


    private void showProfileFragment() {
        Fragment fragment = new MyProfileFragment();
        showFragment(fragment);

    }

    private void showRoamingFragment() {
        Fragment fragment = new AstrologyRoamingFragment();
        showFragment(fragment);

    }

    private void showDiscoverFragment() {
        Fragment fragment = new DiscoverFragment();
        showFragment(fragment);

    }

    /**
     * Uses the child fragment manager, so tabs live inside this fragment's content_sub and go away
     * with it. replace removes whatever was shown, and every call gets a new instance, so tapping
     * the current tab rebuilds it. The tag is the class's simple name. commitAllowingStateLoss
     * lets the switch run even after state was saved, at the cost of possibly losing it on
     * restore.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.content_sub, fragment, fragment.getClass().getSimpleName());
        ft.commitAllowingStateLoss();
    }


}
