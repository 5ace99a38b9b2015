/*
 * Builds the signed-in user's own profile screen from the cached current user. It shows the name
 * with a computed age, a description that falls back from work to education to about-me, premium
 * badges, remaining hearts and a twelve-hour countdown. Two chained one-shot database reads add up
 * how many users liked or double-liked this user, and a third read shows or hides the
 * inappropriate-message button and then recomputes layout heights. The countdown reposts itself
 * every second through a shared handler while the static visibility flag is set, and button taps
 * hand navigation to the hosting HomeFragmentActivity.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.logic.ChargingPolicy;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.MyTextView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MyProfileFragment extends Fragment {

    /**
     * Root inflated view, read after onCreateView returns by checkForBoom, resizeViews and the
     * asynchronous database callbacks.
     */
    private View view;
    /**
     * Host activity, set in onAttach and again in onCreateView; used for resources, display size
     * and the navigation casts.
     */
    private Activity activity;
    private MyTextView usernameTv;
    private MyTextView userstatusTv;
    private RelativeLayout countdownlayout;
    private MyTextView peopleLikedTv;
    /**
     * Running total of likes plus double likes, filled by the database callbacks before
     * setLikedByCount displays it.
     */
    private int count = 0;
    /**
     * Static, so it is shared by every instance of this fragment; checkForBoom only updates and
     * reposts while it is true.
     */
    private static boolean isVisible = false;
    /**
     * Birthdays must use this day/month/year pattern, e.g. "15/08/1990"; anything else fails to
     * parse and leaves the age at 0.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my_profile, container, false);
        isVisible = true;
        activity = getActivity();
        final TextView heartCountTv = (TextView) view.findViewById(R.id.heart_count_tv);
        // Hidden by default and shown only when the user has a positive number of hearts left.
        heartCountTv.setVisibility(View.GONE);
        ChargingPolicy.getInstance(activity).resetLikeAndBoomCount();
        final UserData currentUser = RominApplication.getInstance().getCurrentUser();
        if (currentUser.getNumberOfHeartsRemaining() > 0) {
            heartCountTv.setText("" + currentUser.getNumberOfHeartsRemaining());
            heartCountTv.setVisibility(View.VISIBLE);
        }
        view.findViewById(R.id.refill_hearts_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) getActivity();
                fragmentActivity.showChargingFragment();
            }
        });
        view.findViewById(R.id.user_vvip_indicator_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) getActivity();
                fragmentActivity.showVVIPRemainingStatusScreen();
            }
        });
        view.findViewById(R.id.user_vip_indicator_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) getActivity();
                fragmentActivity.showVIPRemainingStatusScreen();
            }
        });
        // Premium type is stored as an int and compared with enum ordinals: VVIP shows only the
        // VVIP badge, VIP1, VIP3 and VIP6 show only the VIP badge, and any other value hides both.
        if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
            view.findViewById(R.id.user_vvip_indicator_tv).setVisibility(View.VISIBLE);
            view.findViewById(R.id.user_vip_indicator_tv).setVisibility(View.GONE);
        } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal()
                || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal()
                || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
            view.findViewById(R.id.user_vip_indicator_tv).setVisibility(View.VISIBLE);
            view.findViewById(R.id.user_vvip_indicator_tv).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.user_vvip_indicator_tv).setVisibility(View.GONE);
            view.findViewById(R.id.user_vip_indicator_tv).setVisibility(View.GONE);
        }
        // First countdown tick; it needs the inflated view and the flag set above, so it must stay
        // after both.
        checkForBoom();
        int age = 0;
        try {
            Calendar dob = Calendar.getInstance();
            dob.setTimeInMillis(dateFormat.parse(currentUser.getBirthday()).getTime());
            // Subtracts years, then takes one off if this year's birthday has not yet come: born
            // 15/08/1990 and today 10/08/2024 gives 2024 - 1990 = 34, same month and day 10 < 15,
            // so 33.
            age = Calendar.getInstance().get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (Calendar.getInstance().get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                age -= 1;
            } else if (Calendar.getInstance().get(Calendar.MONTH) == dob.get(Calendar.MONTH) && Calendar.getInstance().get(Calendar.DATE) < dob.get(Calendar.DATE)) {
                age -= 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView profileIv = (ImageView) view.findViewById(R.id.profile_iv);
        // Concatenating with "" turns a null URL into the text "null" instead of passing null to
        // the loader.
        String url = "" + currentUser.getProfileURL();
        RominApplication.getInstance().loadImage(activity, url, R.drawable.img_noprofile_centered, profileIv);
        usernameTv = (MyTextView) view.findViewById(R.id.user_tv);
        userstatusTv = (MyTextView) view.findViewById(R.id.user_detail_tv);
        peopleLikedTv = (MyTextView) view.findViewById(R.id.people_liked_tv);
        countdownlayout = (RelativeLayout) view.findViewById(R.id.count_down_layout);
        countdownlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) activity;
                fragmentActivity.showProfileBoomRemainingMessage();
            }
        });
        String name = currentUser.getUsername();
        // A zero age, from a missing or unparseable birthday, leaves the name without the ", age"
        // suffix.
        if (age > 0) {
            name += ", " + age;
        }
        usernameTv.setText(name);
        // Work wins; an empty or null work falls back to education, and an empty or null result
        // falls back to about-me; "" + below prints "null" if all three are null.
        String descriptionStr = currentUser.getWork();
        if (currentUser.getWork() == null || currentUser.getWork().isEmpty()) {
            descriptionStr = currentUser.getEducation();
        }
        if (descriptionStr == null || descriptionStr.isEmpty()) {
            descriptionStr = currentUser.getAboutme();
        }
        userstatusTv.setText("" + descriptionStr);
        // Reset before the reads start because count is a field and would otherwise keep totals
        // from an earlier view of this fragment.
        count = 0;
        // First of two chained one-shot reads: the number of children under liked_by_user for this
        // uid.
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("liked_by_user").child(currentUser.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                count += dataSnapshot.getChildrenCount();
                // The double-like read starts only after the first succeeds, so the label is set
                // once with both totals; if the first read fails, the second never runs.
                DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("double_liked_by_user").child(currentUser.getUid());
                ValueEventListener postListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        count += dataSnapshot.getChildrenCount();
                        setLikedByCount();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // On failure the label still shows the likes counted so far.
                        System.out.println("Database error");
                        setLikedByCount();
                    }
                };
                mPostReference.addListenerForSingleValueEvent(postListener);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
                setLikedByCount();
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
        // First sizing pass uses the button visibility from the layout; the inappropriate-message
        // callback below sizes again once the real visibility is known.
        resizeViews();
        view.findViewById(R.id.edit_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) activity;
                fragmentActivity.showEditProfileScreen();
            }
        });

        view.findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HomeFragmentActivity fragmentActivity = (HomeFragmentActivity) activity;
                fragmentActivity.showSettingsScreen();
            }
        });
        // One-shot read under INAPPROPRIATE_MESSAGE for this uid; any child at all makes the
        // button visible.
        DatabaseReference mPostReference1 = FirebaseDatabase.getInstance().getReference().child("INAPPROPRIATE_MESSAGE").child(RominApplication.getInstance().getCurrentUser().getUid());
        ValueEventListener postListener1 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0)
                    view.findViewById(R.id.inappropriate_btn).setVisibility(View.VISIBLE);
                else
                    view.findViewById(R.id.inappropriate_btn).setVisibility(View.GONE);
                resizeViews();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("Database error");
            }
        };
        mPostReference1.addListenerForSingleValueEvent(postListener1);
        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onAttach runs before onCreateView, so the activity is available for everything
        // onCreateView starts.
        this.activity = activity;
    }

    /**
     * Sets profile_layout to the display height minus 300dp when the inappropriate button shows,
     * or minus 280dp when it is gone, falling back to 300dp if that is not positive; the gradient
     * gets half. At density 3 on a 1920px display with the button shown: 1920 - 900 = 1020px,
     * gradient 510px.
     */
    private void resizeViews() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int height = (int) (display.getHeight() - activity.getResources().getDimension(R.dimen.size_300dp));
        if (view.findViewById(R.id.inappropriate_btn).getVisibility() == View.GONE) {
            height = (int) (display.getHeight() - activity.getResources().getDimension(R.dimen.size_280dp));
        }
        if (height <= 0) {
            height = (int) activity.getResources().getDimension(R.dimen.size_300dp);
        }

        // The casts require profile_layout to sit in a LinearLayout and the gradient view in a
        // RelativeLayout; any other parent throws ClassCastException.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.findViewById(R.id.profile_layout).getLayoutParams();
        params.height = height;
        view.findViewById(R.id.profile_layout).setLayoutParams(params);

        View gradientView = view.findViewById(R.id.transparant_gradient_view);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) gradientView.getLayoutParams();
        params1.height = height / 2;
        gradientView.setLayoutParams(params1);

    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        // Restarts the countdown that onPause stopped, with a single pending tick.
        handler.removeCallbacks(runnable);
        checkForBoom();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the pending tick and clearing the flag stops the countdown loop while paused.
        // onResume restores both.
        handler.removeCallbacks(runnable);
        isVisible = false;
    }

    /**
     * A no-argument Handler uses the Looper of the thread that creates it, so the runnable runs on
     * that thread and can update views.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            checkForBoom();
        }
    };

    /**
     * Shows the time left until twelve hours after the last reset as HH:MM:SS, then posts itself
     * again. Reset 3h 25m 10s ago: 43200 - 12310 = 30890s, hour 8, remainder 2090, minute 34,
     * second 50, shown "08:34:50".
     */
    private void checkForBoom() {
        // When the flag is false nothing is posted, so the one-second loop ends here.
        if (isVisible) {
            final TextView timerTv = (TextView) view.findViewById(R.id.timer_tv);

            // 12 hours in milliseconds
            long boomtime = 12 * 60 * 60 * 1000L;
            long currentTime = Calendar.getInstance().getTimeInMillis();
            long lastResetTime = RominApplication.getInstance().getCurrentUser().getBoomLastResetTime();
            long timingForBoom = (boomtime - (currentTime - lastResetTime)) / 1000;
            int hour = (int) (timingForBoom / 3600);
            timingForBoom = timingForBoom % 3600;
            int minute = (int) (timingForBoom / 60);
            int second = (int) (timingForBoom % 60);
            String formatString = String.format("%02d:%02d:%02d", hour, minute, second);
            timerTv.setText("" + formatString);
            timerTv.setVisibility(View.VISIBLE);
            ChargingPolicy.getInstance(activity).resetLikeAndBoomCount();
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Colours the count through an HTML string resource, passing the accent colour as the first
     * format argument and the count as the second.
     */
    private void setLikedByCount() {
        int labelColor = activity.getResources().getColor(R.color.colorAccent);
        // hex colour without the alpha channel
        String colorString = String.format("%X", labelColor).substring(2);
        String HTML_STRING = activity.getString(R.string.people_liked_you);
        String formatString = String.format(HTML_STRING, colorString, "" + count);
        Spanned textSpanned = Html.fromHtml(formatString);
        peopleLikedTv.setText(textSpanned);
    }
}
