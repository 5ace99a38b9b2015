/*
 * Shows a swipeable stack of user cards built from the host activity's discoverUsersList map, with
 * the first entry on the top card and the second loaded behind it. A touch listener on the top
 * card drags it sideways. On release, a right drag past a fifth of the screen width likes the
 * user, a left drag past it passes, and a shorter drag opens the profile. The like, double-like
 * and pass buttons act on the same first entry, hand the action to HomeFragmentActivity, then
 * rebuild the cards from the activity's map. A receiver registered between onResume and onPause
 * rebuilds them again whenever a USER_UPDATED broadcast arrives.
 */
package com.beltarel.romin.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.model.UserData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class DiscoverFragment extends Fragment implements View.OnTouchListener {
    /**
     * Set in onCreateView and cleared in onDestroy, so getInstance returns null outside that span.
     */
    private static DiscoverFragment instance;
    private RelativeLayout currentUserLayout;
    private RelativeLayout nextUserLayout;
    /**
     * Only receives while registered, which is from onResume until onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadDataInLayouts();
        }
    };
    /**
     * A birthday that does not match day/month/year makes parse throw, which leaves the age at 0
     * so none is shown.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Snapshot of the activity's map values, rebuilt on every load; index 0 is the top card and
     * index 1 the card behind it.
     */
    ArrayList<UserData> discoverUsers;
    /**
     * dx is the finger's distance from the card's left edge at touch down. Example: a card at X 0
     * touched at raw X 120 gives dx 120, and a finger at 300 then places the card at 180.
     */
    private float dx, x;
    private int screenWidth;
    private View view;
    private LayoutInflater inflater;

    public static DiscoverFragment getInstance() {
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover, container, false);
        this.inflater = inflater;
        instance = this;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Used in onTouch as the swipe threshold, one fifth of this width.
        screenWidth = displayMetrics.widthPixels;

        view.findViewById(R.id.change_settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((HomeFragmentActivity) getActivity()).showSettingsScreen();
            }
        });

        discoverUsers = new ArrayList<>();
        currentUserLayout = (RelativeLayout) view.findViewById(R.id.current_user_layout);
        nextUserLayout = (RelativeLayout) view.findViewById(R.id.next_user_layout);
        currentUserLayout.setOnTouchListener(this);

        // When the activity's map is empty, the activity's saveLocation is called; the cards below
        // still load from whatever the map holds right now.
        if (((HomeFragmentActivity) getActivity()).discoverUsersList.size() <= 0) {
            ((HomeFragmentActivity) getActivity()).saveLocation();
        }

        view.findViewById(R.id.like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button checks for an empty list before get(0), so a tap with no cards does
                // nothing.
                if (discoverUsers.size() > 0) {
                    UserData user = discoverUsers.get(0);
                    likeFriend(user);
                }
            }
        });

        view.findViewById(R.id.double_like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discoverUsers.size() > 0) {
                    UserData user = discoverUsers.get(0);
                    doubleLikeFriend(user);
                }

            }
        });


        view.findViewById(R.id.not_interested_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (discoverUsers.size() > 0) {
                    UserData user = discoverUsers.get(0);
                    notInterested(user);
                }
            }
        });

        loadDataInLayouts();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    private void likeFriend(UserData user) {
        // The count is read before the activity handles the like, so it reflects whether a like
        // was available at the moment of the tap.
        boolean liked = RominApplication.getInstance().getCurrentUser().getPerPendingLikes() > 0;
        ((HomeFragmentActivity) getActivity()).likeFriend(user);
        // The card advances when a like was left to use. Otherwise the refill dialog shows and the
        // same user stays on screen.
        if(liked) {
            changeFriend();
        }
    }

    private void doubleLikeFriend(UserData user) {
        ((HomeFragmentActivity) getActivity()).doubleLikeFriend(user);
        // Unlike a single like, a double like and a pass always reload the cards.
        changeFriend();
    }

    private void notInterested(UserData user) {
        ((HomeFragmentActivity) getActivity()).notInterested(user);
        changeFriend();
    }

    private void viewUserProfile(UserData user) {
        Bundle b = new Bundle();
        b.putSerializable("Data", user);
        ((HomeFragmentActivity) getActivity()).showFriendProfileScreen(user.getUid(), b);
    }

    /**
     * Reloads from the activity's map, so the user just acted on leaves the screen only if the
     * activity has removed it from discoverUsersList.
     */
    public void changeFriend() {
        loadDataInLayouts();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                x = event.getRawX();
                // Keeps the grab point fixed, so the card does not jump to the finger on the first
                // move.
                dx = x - v.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                float moveDist = event.getRawX() - dx;
                // The sign of the offset picks which indicator shows; an offset of exactly 0
                // leaves both indicators as they were.
                if (moveDist < 0) {
                    view.findViewById(R.id.single_heart_btn).setVisibility(View.GONE);
                    view.findViewById(R.id.close_btn).setVisibility(View.VISIBLE);
                } else if (moveDist > 0) {
                    view.findViewById(R.id.single_heart_btn).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.close_btn).setVisibility(View.GONE);
                }

                v.setX(moveDist);
                // Y stays at 0 so the card can only move sideways.
                v.setY(0);
                break;
            case MotionEvent.ACTION_UP:
                int xPos = (int) v.getX();
                // Example: on a 1080-pixel-wide screen the threshold is 216, so a release at X 250
                // likes, and a release at X -100 opens the profile.
                int maxDistanceToSwipe = screenWidth / 5;
                if (discoverUsers != null && discoverUsers.size() > 0) {
// like = (+) =  right swipe
// dislike = (-) = left swipe
                    if (xPos > 0 && xPos > maxDistanceToSwipe) {
                        likeFriend(discoverUsers.get(0));
                    } else if (xPos < 0 && (xPos * -1) > maxDistanceToSwipe) {
                        notInterested(discoverUsers.get(0));
                    } else {
                        // A tap or a short drag in either direction falls through to opening the
                        // profile.
                        viewUserProfile(discoverUsers.get(0));
                    }
                }
                // After every release the indicators hide and the card snaps back to its origin;
                // any reload has already happened in the calls above.
                view.findViewById(R.id.single_heart_btn).setVisibility(View.GONE);
                view.findViewById(R.id.close_btn).setVisibility(View.GONE);
                v.setX(0);
                v.setY(0);
                break;

            default:
                break;
        }
        currentUserLayout.invalidate();
        // Returning true consumes ACTION_DOWN, which is what makes the later MOVE and UP events
        // arrive here.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter matches only the USER_UPDATED action, and the matching unregister is in
        // onPause.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("USER_UPDATED");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    private void loadDataInLayouts() {
        discoverUsers = new ArrayList<>();
        // Needs getActivity() to be non-null, so a broadcast or call after detach would fail here.
        discoverUsers.addAll(((HomeFragmentActivity) getActivity()).discoverUsersList.values());

        // With two or more users the second goes behind the top card; a single user hides the back
        // card.
        if (discoverUsers.size() > 1) {
            loadView(nextUserLayout, discoverUsers.get(1));
            nextUserLayout.setVisibility(View.VISIBLE);
            loadView(currentUserLayout, discoverUsers.get(0));
            currentUserLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.swipedall_layout).setVisibility(View.GONE);
        } else if (discoverUsers.size() > 0) {
            loadView(currentUserLayout, discoverUsers.get(0));
            currentUserLayout.setVisibility(View.VISIBLE);
            nextUserLayout.setVisibility(View.GONE);
            view.findViewById(R.id.swipedall_layout).setVisibility(View.GONE);
        } else {
            // With no users both cards hide and the swiped-all layout shows instead.
            nextUserLayout.setVisibility(View.GONE);
            currentUserLayout.setVisibility(View.GONE);
            view.findViewById(R.id.swipedall_layout).setVisibility(View.VISIBLE);
        }
    }

    private void loadView(ViewGroup view, UserData data) {
        // Each call inflates a new item; the container's old child is replaced at the end.
        View discoverView = inflater.inflate(R.layout.discover_viewpager_item, null, false);

        ImageView iv_profile = (ImageView) discoverView.findViewById(R.id.profile_iv);
        // Appending an empty string turns a null URL into the text "null" instead of passing null
        // to loadImage.
        String url = data.getProfileURL() + "";
        RominApplication.getInstance().loadImage(getActivity(), url, R.drawable.img_noprofile_centered, iv_profile);

        int age = 0;
        try {
            // Calculate age
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateFormat.parse(data.getBirthday()).getTime());
            // Example: born 15/08/1990 and today 10/08/2024 gives 2024-1990 = 34; the month is the
            // same and day 10 < 15, so the age is 33.
            age = Calendar.getInstance().get(Calendar.YEAR) - cal.get(Calendar.YEAR);
            if (Calendar.getInstance().get(Calendar.MONTH) < cal.get(Calendar.MONTH)) {
                age--;
            } else if (Calendar.getInstance().get(Calendar.MONTH) == cal.get(Calendar.MONTH)) {
                if (Calendar.getInstance().get(Calendar.DATE) < cal.get(Calendar.DATE)) {
                    age--;
                }
            }
        } catch (Exception e) {
            // Any failure here, including a null birthday, leaves the age at 0, and the name is
            // then shown without an age.
            e.printStackTrace();
        }
        // Splits on whitespace and keeps the first token.
        final String name = data.getUsername().split("\\s")[0];//- Just get first name
        ((TextView) discoverView.findViewById(R.id.name_tv)).setText(name + "" + ((age > 0) ? ", " + age : ""));

        // Falls back from work to education to about-me, taking the first one that is not null or
        // empty.
        String descriptionStr = data.getWork();
        if (data.getWork() == null || data.getWork().isEmpty()) {
            descriptionStr = data.getEducation();
        }
        if (descriptionStr == null || descriptionStr.isEmpty()) {
            descriptionStr = data.getAboutme();
        }
        ((TextView) discoverView.findViewById(R.id.description_tv)).setText(descriptionStr + "");

        // Clearing first keeps exactly one card inside each container.
        view.removeAllViews();
        view.addView(discoverView);
    }

}
