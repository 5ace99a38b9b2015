/*
 * Shows an astrology match between the signed-in user and one user at a time from the list built
 * by AstrologyRoamingFragment, with left and right arrows stepping through that list. onCreateView
 * copies the shared user map in its insertion order, finds the starting user by the uid argument,
 * wires the buttons and calls loadData once. Each arrow click moves currentIndex and calls
 * loadData again. loadData clamps the index, loads both profile images, computes the match and
 * fills in the star image, the match text and the subtitle.
 */
package com.beltarel.romin.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.logic.Astrology;
import com.beltarel.romin.model.UserData;

import java.util.ArrayList;

public class AstrologyFragment extends Fragment {

    private View view;
    private ImageView lefticon, righticon, user1Iv, user2Iv;
    /**
     * Snapshot of AstrologyRoamingFragment.usersList taken when the view is created, so users
     * added to that map later are not seen here.
     */
    private ArrayList<UserData> receiverList;
    private UserData currentUser;
    private TextView astrologytv;
    /**
     * Position in receiverList of the user being shown; an arrow click may push it one past either
     * end, and loadData pulls it back.
     */
    private int currentIndex = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_astrology, container, false);
        righticon = (ImageView) view.findViewById(R.id.right_icon);
        lefticon = (ImageView) view.findViewById(R.id.left_icon);
        receiverList = new ArrayList<>();
        receiverList.addAll(AstrologyRoamingFragment.usersList.values());
        // The arguments bundle must carry this key; the uid is compared without regard to case,
        // and if no user matches, the screen starts at index 0.
        String currentUid = getArguments().getString("CURRENT_UID_ASTROLOGY");

        for (int i = 0; i < receiverList.size(); i++) {
            UserData userData = receiverList.get(i);
            if (userData.getUid().equalsIgnoreCase(currentUid)) {
                currentIndex = i;
                break;
            }
        }

        // The arrows only move the index; keeping it in range and enabling the buttons is left to
        // loadData.
        lefticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentIndex--;
                loadData();
            }
        });
        righticon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentIndex++;
                loadData();
            }
        });

        currentUser = RominApplication.getInstance().getCurrentUser();
        user1Iv = (ImageView) view.findViewById(R.id.user1_iv);
        user2Iv = (ImageView) view.findViewById(R.id.user2_iv);
        astrologytv = (TextView) view.findViewById(R.id.astrology_tv);

        // Opens the profile of whoever is shown at the moment of the click, passing that UserData
        // under "Data" together with its uid.
        view.findViewById(R.id.view_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bd = new Bundle();
                bd.putSerializable("Data", receiverList.get(currentIndex));
                ((HomeFragmentActivity) getActivity()).showFriendProfileScreen(receiverList.get(currentIndex).getUid(), bd);
            }
        });

        loadData();
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });

        return view;
    }

    /**
     * Clamps currentIndex into the list, enables each arrow unless the index sits at that end,
     * then draws the pair. Example with three users: a right click from index 2 makes it 3, the
     * second check sets it back to 2 and disables the right arrow. With one user both checks fire
     * and both arrows end up disabled.
     */
    private void loadData() {
        lefticon.setEnabled(true);
        righticon.setEnabled(true);
        if (currentIndex <= 0) {
            currentIndex = 0;
            lefticon.setEnabled(false);
        }
        if (currentIndex >= receiverList.size() - 1) {
            currentIndex = receiverList.size() - 1;
            righticon.setEnabled(false);
        }

        UserData userData = receiverList.get(currentIndex);

        RominApplication.getInstance().loadImage(getActivity(), currentUser.getProfileURL(), R.drawable.img_noprofile, user1Iv);
        RominApplication.getInstance().loadImage(getActivity(), userData.getProfileURL(), R.drawable.img_noprofile, user2Iv);
        // The signed-in user's birthday is always passed to getMatch first here.
        String user1 = currentUser.getBirthday();
        String user2 = userData.getBirthday();
        // If the birthday parse or the match fails, this default of 1 selects the match_1 text,
        // subtitle and star image.
        int match = 1;
        try {
            // Birthday is DD/MM/YYYY; the Astrology matrices want it as month/day
            user1 = user1.split("/")[1] + "/" + user1.split("/")[0];
            user2 = user2.split("/")[1] + "/" + user2.split("/")[0];

            match = Astrology.getInstance(getActivity()).getMatch(user1, user2);
            ImageView iv = (ImageView) view.findViewById(R.id.star_iv);
            // A result outside 1 to 5 leaves the star image as it was, while the text falls back
            // to match_1 and the subtitle is cleared.
            if (match == 1) {
                iv.setImageResource(R.drawable.icon_astrology_01_big);
            } else if (match == 2) {
                iv.setImageResource(R.drawable.icon_astrology_02_big);
            } else if (match == 3) {
                iv.setImageResource(R.drawable.icon_astrology_03_big);
            } else if (match == 4) {
                iv.setImageResource(R.drawable.icon_astrology_04_big);
            } else if (match == 5) {
                iv.setImageResource(R.drawable.icon_astrology_05_big);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ((ImageView) view.findViewById(R.id.star_iv)).setImageResource(R.drawable.icon_astrology_01_big);
        }

        int color = getResources().getColor(R.color.light_pink);
        // %X prints the ARGB int as hex and substring(2) drops the alpha byte, so an opaque
        // 0xFF123456 becomes "123456"; this relies on the alpha byte printing as two digits.
        String hexColor = String.format("%X", color).substring(2);
        String text = getString(R.string.match_1);
        if (match == 2) {
            text = getString(R.string.match_2);
        } else if (match == 3) {
            text = getString(R.string.match_3);
        } else if (match == 4) {
            text = getString(R.string.match_4);
        } else if (match == 5) {
            text = getString(R.string.match_5);
        }
        // Each match string is formatted with the color first and the username second, then parsed
        // as HTML.
        Spanned sp = Html.fromHtml(String.format(text, hexColor, userData.getUsername()));
        astrologytv.setText(sp);

        // Only matches 1 and 2 get a subtitle; every other value blanks it so that a previous
        // user's subtitle does not remain.
        if (match == 2) {
            ((TextView) view.findViewById(R.id.sub_title_tv)).setText("" + getString(R.string.lets_make_it));
        } else if (match == 1) {
            ((TextView) view.findViewById(R.id.sub_title_tv)).setText("" + getString(R.string.but_lets_make_a_miracle));
        } else {
            ((TextView) view.findViewById(R.id.sub_title_tv)).setText("");
        }
    }
}
