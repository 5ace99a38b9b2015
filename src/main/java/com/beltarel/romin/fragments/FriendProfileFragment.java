/*
 * Shows another user's profile: a photo slideshow, name with age, a short description, location,
 * religion, language, ethnicity, star sign, social badges and Instagram photos, with action
 * buttons chosen by how the viewer relates to that user. onCreateView reads the "Data" UserData
 * and the IS_FROM_CHAT_SCREEN flag from the arguments, wires views and buttons, starts an
 * Instagram fetch on an AsyncTask, then calls loadData. loadData picks the button set, resets the
 * image list and starts loadImages, a chain of Firebase Storage lookups that adds one photo at a
 * time. Previous and next buttons move currentIndex through the users list and call moveUser,
 * which reloads the screen for the chosen profile. One Handler drives the slideshow; its callbacks
 * are removed in onDestroyView, and the Instagram task is cancelled in onPause.
 */
package com.beltarel.romin.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.ImagePagerAdapter;
import com.beltarel.romin.adapter.InstagramPhotosAdapter;
import com.beltarel.romin.logic.Astrology;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.CirclePageIndicator;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendProfileFragment extends Fragment {
    /**
     * Main photo pager; onCreateView sizes it as a square as wide as the display.
     */
    ViewPager viewPager;
    private CirclePageIndicator circlePageIndicator;
    private CirclePageIndicator instagramCPI;
    private ViewPager instagramPhotosVP;
    /**
     * Profiles the previous and next buttons step through; loadData fills it only in the two liked
     * branches, with the values of iLikedUsersHM followed by those of iDoubleLikedUsersHM.
     */
    private ArrayList<UserData> users;
    ImagePagerAdapter imagePagerAdapter;
    /**
     * Profile currently on screen; moveUser replaces it, and loadImages callbacks compare its uid
     * to drop replies for a profile no longer shown.
     */
    private UserData receiverData;
    /**
     * Download URLs given to imagePagerAdapter; loadData clears it and loadImages appends one URL
     * per found photo.
     */
    ArrayList<String> images;
    private Handler handler;
    private View view;
    private FloatingActionButton previousBtn;
    private FloatingActionButton nextBtn;
    private LinearLayout fbLayout;
    private LinearLayout instagramLayout;
    private LinearLayout linkedInLayout;
    private LinearLayout phoneLayout;
    /**
     * Birthdays are parsed as day/month/year, the same order the star-sign step in loadData relies
     * on.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
    private ArrayList<String> instagramPhotos;
    private InstagramPhotosAdapter instagramPhotosAdapter;
    /**
     * Set from the IS_FROM_CHAT_SCREEN argument; when true, loadData hides both action button
     * sets.
     */
    boolean isFromChat=false;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_friend_profile, container, false);
        circlePageIndicator=(CirclePageIndicator) view.findViewById(R.id.indicator);
        // The fragment must be created with arguments holding a serializable UserData under
        // "Data", since getArguments() is used without a null check.
        receiverData=(UserData) getArguments().getSerializable("Data");
        isFromChat=getArguments().getBoolean("IS_FROM_CHAT_SCREEN",false);
        instagramCPI = (CirclePageIndicator) view.findViewById(R.id.instagram_indicator);
        instagramPhotosVP = (ViewPager) view.findViewById(R.id.instagram_vp);
        instagramPhotos = new ArrayList<>();
        // The Instagram pager starts with an empty list and is refreshed when LoadInstagramPhots
        // finishes.
        instagramPhotosAdapter = new InstagramPhotosAdapter(getActivity(), instagramPhotos);
        instagramPhotosVP.setAdapter(instagramPhotosAdapter);
        instagramCPI.setViewPager(instagramPhotosVP);
        users = new ArrayList<>();
        images = new ArrayList<>();
        phoneLayout = (LinearLayout) view.findViewById(R.id.linear_phone);
        fbLayout = (LinearLayout) view.findViewById(R.id.linear_fb);
        instagramLayout = (LinearLayout) view.findViewById(R.id.linear_instagram);
        linkedInLayout = (LinearLayout) view.findViewById(R.id.linear_in);
        // The tv_tx heading is hidden first and shown again by any of the four badge checks below,
        // so it appears only when at least one badge is visible.
        view.findViewById(R.id.tv_tx).setVisibility(View.GONE);
        fbLayout.setVisibility(View.GONE);
        // The Facebook badge appears only for a positive follower count, which is formatted into
        // R.string.friends; for example a count of 250 fills the placeholder with "250".
        if (receiverData.getFacebookFollowersCount() > 0) {
            fbLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_tx).setVisibility(View.VISIBLE);
            String friendsCount = String.format(getString(R.string.friends), "" + receiverData.getFacebookFollowersCount());
            ((TextView) view.findViewById(R.id.fb_friends_count_tv)).setText(friendsCount);
        }

        instagramLayout.setVisibility(View.GONE);
        // Same pattern as the Facebook badge, using the Instagram follower count and
        // R.string.followers.
        if (receiverData.getInstagramFollowersCount() > 0) {
            String followersStr = String.format(getString(R.string.followers), "" + receiverData.getInstagramFollowersCount());
            ((TextView) view.findViewById(R.id.instagram_followers_tv)).setText(followersStr);
            instagramLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_tx).setVisibility(View.VISIBLE);
        }
        linkedInLayout.setVisibility(View.GONE);
        if (receiverData.isLinkedInVerified()) {
            linkedInLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_tx).setVisibility(View.VISIBLE);
        }
        phoneLayout.setVisibility(View.GONE);
        // The phone badge appears when the login type equals "PhoneNumber" ignoring case;
        // getLoginType() must not return null here.
        if (receiverData.getLoginType().equalsIgnoreCase("PhoneNumber")) {
            phoneLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_tx).setVisibility(View.VISIBLE);
        }
        loadInstagramPhotos();

        previousBtn=(FloatingActionButton) view.findViewById(R.id.previous_btn);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decrements first and lets moveUser clamp the index to the list bounds and
                // reload.
                currentIndex--;
                moveUser();
            }
        });
        nextBtn=(FloatingActionButton) view.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentIndex++;
                moveUser();
            }
        });
        viewPager=(ViewPager) view.findViewById(R.id.viewPager);
        handler=new Handler();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display width in pixels, used for both sides of the pager so the photos show square.
        int width = display.getWidth();
        RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) viewPager.getLayoutParams();
        params.width=width;
        // width*360/360 equals width; for example 1080 stays 1080.
        params.height=width*360/360;
        viewPager.setLayoutParams(params);
        imagePagerAdapter=new ImagePagerAdapter(getActivity(),images);
        viewPager.setAdapter(imagePagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Each scroll, including one started by the slideshow, stores the page in i and
                // restarts the three-second timer, so a manual swipe delays the next automatic
                // move.
                i=position;
                handler.removeCallbacks(ViewPagerVisibleScroll);
                handler.postDelayed(ViewPagerVisibleScroll,3000);
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Starts the slideshow; the first automatic move comes three seconds after the view is
        // created.
        handler.removeCallbacks(ViewPagerVisibleScroll);
        handler.postDelayed(ViewPagerVisibleScroll, 3000);
        view.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });

        // Opens the unmatched-chat dialog with the isNewUser value set by loadData, then asks
        // DiscoverFragment, if one exists, to change its shown friend.
        view.findViewById(R.id.report_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeFragmentActivity) getActivity()).showMessageChattingUnmatchedDialog(receiverData, isNewUser);
                if (DiscoverFragment.getInstance() != null) {
                    DiscoverFragment.getInstance().changeFriend();
                }
            }
        });
        view.findViewById(R.id.like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The discover screen moves on before the like is recorded and this screen is
                // popped; the same order is used by the double-like and not-interested buttons.
                if (DiscoverFragment.getInstance() != null) {
                    DiscoverFragment.getInstance().changeFriend();
                }
                    ((HomeFragmentActivity) getActivity()).likeFriend(receiverData);
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        view.findViewById(R.id.double_like_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DiscoverFragment.getInstance() != null) {
                    DiscoverFragment.getInstance().changeFriend();
                }
                    ((HomeFragmentActivity) getActivity()).doubleLikeFriend(receiverData);
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        view.findViewById(R.id.not_interested_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DiscoverFragment.getInstance() != null) {
                    DiscoverFragment.getInstance().changeFriend();
                }
                    ((HomeFragmentActivity) getActivity()).notInterested(receiverData);
                ((HomeFragmentActivity) getActivity()).popBack();
            }
        });
        // Runs last, after every view and listener it touches has been set up.
        loadData();
        return view;
    }

    /**
     * Empties the list first, then returns without fetching when there is no token.
     */
    private void loadInstagramPhotos() {
        instagramPhotos.clear();
        if (receiverData.getInstagramToken() == null || receiverData.getInstagramToken().isEmpty()) {
            return;
        }

        // Cancels any earlier fetch so only one task can add to instagramPhotos.
        if (loadInstagramPhots != null) {
            loadInstagramPhots.cancel(true);
            loadInstagramPhots = null;
        }
        loadInstagramPhots = new LoadInstagramPhots();
        loadInstagramPhots.execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled AsyncTask does not call onPostExecute, so the task cannot touch the views
        // after the fragment pauses.
        if (loadInstagramPhots != null) {
            loadInstagramPhots.cancel(true);
            loadInstagramPhots = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the pending slideshow step so it does not act on the pager after the view is
        // gone.
        handler.removeCallbacks(ViewPagerVisibleScroll);
    }

    LoadInstagramPhots loadInstagramPhots;

    /**
     * Downloads the viewer's recent Instagram media with the profile's token in the background and
     * collects one standard-resolution image URL per item.
     */
    class LoadInstagramPhots extends AsyncTask<Void, Void, Void> {
        // Filled in the background and handed to the adapter's list on the main thread.
        private ArrayList<String> urls = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String cachedAccessToken = receiverData.getInstagramToken();
            if (cachedAccessToken != null) {
                try {
                    URL mediaUrl = new URL(
                            System.getProperty("romin.instagram.url", "https://api.instagram.com") + "/v1/users/self/media/recent?access_token=" + cachedAccessToken);
                    URLConnection tc = mediaUrl.openConnection();
                    try (BufferedReader in = new BufferedReader(
                            new InputStreamReader(tc.getInputStream()))) {
                        String line;

                        // Each line read is parsed as a whole JSON object with a "data" array; any
                        // network or JSON error is caught below, and urls keeps what was added
                        // before it.
                        while ((line = in.readLine()) != null) {
                            JSONObject object = new JSONObject(line);
                            JSONArray photos = object.getJSONArray("data");
                            for (int i = 0; i < photos.length(); i++) {
                                JSONObject photoObject = (JSONObject) photos.get(i);
                                String url = photoObject.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                                urls.add(url);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, so the adapter's list is only changed here.
            instagramPhotos.addAll(urls);
            if (instagramPhotos.size() > 0) {
                view.findViewById(R.id.instagram_photos_layout).setVisibility(View.VISIBLE);
                // The title shows the photo count; for example 12 URLs fill the placeholder with
                // "12".
                String photosTitle = String.format(getString(R.string.instagram_photos), "" + instagramPhotos.size());
                ((TextView) view.findViewById(R.id.instagram_photos_title)).setText("" + photosTitle);
                instagramPhotosAdapter.notifyDataSetChanged();
                // Re-attaching the pager lets the indicator pick up the new page count.
                instagramCPI.setViewPager(instagramPhotosVP);

            } else {
                view.findViewById(R.id.instagram_photos_layout).setVisibility(View.GONE);
            }
        }
    }


    /**
     * True for profiles shown as new (in the discover list or unknown to the viewer); passed to
     * the report dialog.
     */
    boolean isNewUser=false;
    /**
     * Page the slideshow moves to next; onPageScrolled also overwrites it with the current page.
     */
    int i=0;
    /**
     * Moves to page i, schedules itself again and advances i, wrapping to 0 at the end; with 3
     * images, i goes 0, 1, 2 and then back to 0. With no images nothing is shown or rescheduled,
     * so the slideshow stays idle until a scroll restarts the timer.
     */
    Runnable ViewPagerVisibleScroll = new Runnable() {
        @Override
        public void run() {
            if(i<=imagePagerAdapter.getCount()-1){
                viewPager.setCurrentItem(i, true);
                handler.postDelayed(ViewPagerVisibleScroll,3000);
                i++;
            }
            if(i>=imagePagerAdapter.getCount()){
                i=0;
            }
        }
    };
    /**
     * Picks the action buttons for the current profile by checking, in order, the chat flag, the
     * discover list, a match, a one-sided like and finally the default, then resets the photos and
     * fills every text field.
     */
    private void loadData(){
        if(isFromChat){
            view.findViewById(R.id.first_set_layout).setVisibility(View.GONE);
            view.findViewById(R.id.second_set_layout).setVisibility(View.GONE);
            isNewUser=false;
        }else if(((HomeFragmentActivity)getActivity()).discoverUsersList.containsKey(receiverData.getUid())){
            view.findViewById(R.id.first_set_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.second_set_layout).setVisibility(View.GONE);
            isNewUser=true;
        }else if (((HomeFragmentActivity) getActivity()).iDoubleLikedUsersHM.containsKey(receiverData.getUid())
                || (((HomeFragmentActivity) getActivity()).iLikedUsersHM.containsKey(receiverData.getUid())
                && (((HomeFragmentActivity) getActivity()).othersLikedMeUsersHM.containsKey(receiverData.getUid()) || ((HomeFragmentActivity) getActivity()).othersDoubleLikedMeUsersHM.containsKey(receiverData.getUid())))) {
            // Reached when the viewer double-liked this user, or liked them and they liked or
            // double-liked the viewer back; shows the double-liked layout with the chat button.
            view.findViewById(R.id.first_set_layout).setVisibility(View.GONE);
            view.findViewById(R.id.second_set_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.single_liked_layout).setVisibility(View.GONE);
            view.findViewById(R.id.double_liked_layout).setVisibility(View.VISIBLE);
            FloatingActionButton singleHeartBtn = (FloatingActionButton) view.findViewById(R.id.single_heart_btn);
            // Default heart icon; if the viewer only double-liked this user, it becomes icon_like
            // and a tap records a single like.
            singleHeartBtn.setImageResource(R.drawable.icon_like_n);
            if (!((HomeFragmentActivity) getActivity()).iLikedUsersHM.containsKey(receiverData.getUid())) {
                singleHeartBtn.setImageResource(R.drawable.icon_like);
                view.findViewById(R.id.single_heart_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ((HomeFragmentActivity) getActivity()).likeFriend(receiverData);
                        ((HomeFragmentActivity) getActivity()).popBack();
                    }
                });
            }
            view.findViewById(R.id.chat_screen_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The chat screen receives the profile under the same "Data" key this fragment
                    // reads.
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("Data",receiverData);
                    ((HomeFragmentActivity)getActivity()).popBack();
                    ((HomeFragmentActivity)getActivity()).showChatWindowScreen(bundle);
                }
            });
            // Rebuilt on each load so previous/next walks the viewer's current liked and
            // double-liked users.
            users.clear();
            users.addAll(((HomeFragmentActivity) getActivity()).iLikedUsersHM.values());
            users.addAll(((HomeFragmentActivity) getActivity()).iDoubleLikedUsersHM.values());
            isNewUser=false;
        }else if(((HomeFragmentActivity)getActivity()).iLikedUsersHM.containsKey(receiverData.getUid())){
            // One-sided single like: the single-liked layout's double heart upgrades it to a
            // double like.
            view.findViewById(R.id.first_set_layout).setVisibility(View.GONE);
            view.findViewById(R.id.second_set_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.single_liked_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.double_liked_layout).setVisibility(View.GONE);
            view.findViewById(R.id.double_heart_btn).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ((HomeFragmentActivity) getActivity()).doubleLikeFriend(receiverData);
                    ((HomeFragmentActivity) getActivity()).popBack();
                }
            });
            users.clear();
            users.addAll(((HomeFragmentActivity) getActivity()).iLikedUsersHM.values());
            users.addAll(((HomeFragmentActivity) getActivity()).iDoubleLikedUsersHM.values());
            isNewUser=false;
        }else {
            // Any other profile is treated as new and gets the first set of buttons.
            view.findViewById(R.id.first_set_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.second_set_layout).setVisibility(View.GONE);
            isNewUser=true;
        }

        // Resetting index before clearing images makes loadImages callbacks from the previous
        // profile fail their requested == index check.
        index=0;
        images.clear();
        viewPager.removeAllViews();
        viewPager.setAdapter(imagePagerAdapter);
        circlePageIndicator.setViewPager(viewPager);
        loadImages();

        // Age stays 0 if the birthday is missing or cannot be parsed, and then the name is shown
        // without it.
        int age = 0;
        try {
            Calendar dob = Calendar.getInstance();
            dob.setTimeInMillis(dateFormat.parse(receiverData.getBirthday()).getTime());
            // Year difference, reduced by one when this year's birthday has not yet come; for
            // example a difference of 34 with a birth month later than the current month gives 33.
            age = Calendar.getInstance().get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            if (Calendar.getInstance().get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                age--;
            } else if (Calendar.getInstance().get(Calendar.MONTH) == dob.get(Calendar.MONTH) && Calendar.getInstance().get(Calendar.DATE) < dob.get(Calendar.DATE)) {
                age--;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only the part before the first whitespace character of the username is shown.
        String name = receiverData.getUsername().split("\\s")[0];
        if (age > 0) {
            name = name + ", " + age;
        }
        ((TextView) view.findViewById(R.id.name_tv)).setText(name);

        // The description falls back from work to education to the about-me text.
        String descriptionStr = receiverData.getWork();
        if (receiverData.getWork() == null || receiverData.getWork().isEmpty()) {
            descriptionStr = receiverData.getEducation();
        }
        if(descriptionStr == null || descriptionStr.isEmpty()){
            descriptionStr = receiverData.getAboutme();
        }
        ((TextView) view.findViewById(R.id.description_tv)).setText("" + descriptionStr);

        String currentLocationStr = "";
        // A coordinate of exactly 0 counts as unset, so current coordinates are used only when
        // both are non-zero, then selected ones.
        if (receiverData.getCurrentLat() != 0 && receiverData.getCurrentLng() != 0) {
            currentLocationStr = RominApplication.getInstance().getAddress(receiverData.getCurrentLat(), receiverData.getCurrentLng());
        } else if (receiverData.getSelectedLat() != 0 && receiverData.getSelectedLng() != 0) {
            currentLocationStr = RominApplication.getInstance().getAddress(receiverData.getSelectedLat(), receiverData.getSelectedLng());
        }

        if (currentLocationStr.isEmpty()) {
            // With no address, reads geo_fire/<uid>/l once; its first child is taken as latitude
            // and the second as longitude.
            DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference()
                    .child("geo_fire").child(receiverData.getUid()).child("l");
            ValueEventListener postListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                        int index = 0;
                        double friendLat = 0.0, friendLng = 0.0;
                        for (DataSnapshot dsh : dataSnapshot.getChildren()) {
                            if (index == 0) {
                                friendLat = dsh.getValue(Double.class);
                            } else if (index == 1) {
                                friendLng = dsh.getValue(Double.class);
                            }
                            index++;
                        }
                        // When both are non-zero they are stored in receiverData, the whole object
                        // is written back to users/<uid>, and the address is shown.
                        if (friendLat != 0.0 && friendLng != 0) {
                            receiverData.setCurrentLng(friendLng);
                            receiverData.setCurrentLat(friendLat);

                            FirebaseDatabase.getInstance().getReference().child("users").child(receiverData.getUid()).setValue(receiverData);

                            String currentLocationStr = RominApplication.getInstance().getAddress(receiverData.getCurrentLat(), receiverData.getCurrentLng());
                            ((TextView) view.findViewById(R.id.location_tv)).setText("" + currentLocationStr);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    System.out.println("Database error");
                }
            };
            mPostReference.addListenerForSingleValueEvent(postListener);
        } else {
            ((TextView) view.findViewById(R.id.location_tv)).setText("" + currentLocationStr);
        }

        ((TextView) view.findViewById(R.id.religion_tv)).setText("" + (receiverData.getReligion() != null ? receiverData.getReligion() : "-"));
        ((TextView) view.findViewById(R.id.language_tv)).setText("" + (receiverData.getLanguage() != null ? receiverData.getLanguage() : "-"));
        ((TextView) view.findViewById(R.id.ethnic_tv)).setText("" + (receiverData.getEthnic() != null ? receiverData.getEthnic() : "-"));

        // A dd/MM/yyyy birthday is rearranged to MM/dd for Astrology; a missing or malformed one
        // is caught and the star sign is left unset.
        String birthdate = receiverData.getBirthday();
        try {
            birthdate = birthdate.split("/")[1] + "/" + birthdate.split("/")[0];
            String astrology = Astrology.getInstance(getActivity()).getStarSign(birthdate);
            ((TextView) view.findViewById(R.id.astrology_tv)).setText("" + astrology);
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Position in users for previous and next; loadData does not reset it.
     */
    private int currentIndex = 0;
    /**
     * Re-enables both buttons, then clamps the index and disables whichever end it reached; with 4
     * users, pressing next at index 3 makes it 4, which is clamped back to 3 with next disabled.
     */
    private void moveUser() {
        previousBtn.setEnabled(true);
        nextBtn.setEnabled(true);
        if (currentIndex <= 0) {
            currentIndex = 0;
            previousBtn.setEnabled(false);
        }
        if (currentIndex >= users.size() - 1) {
            currentIndex = users.size() - 1;
            nextBtn.setEnabled(false);
        }
        receiverData = users.get(currentIndex);
        loadData();
    }


    /**
     * Next photo slot to request, from 0 to 8.
     */
    int index=0;
    // Fetches the profile images one after another, stopping at the first missing one
    private void loadImages() {
        // After nine photos (slots 0 to 8) the chain ends and the pager and indicator are attached
        // once more.
        if(index>=9){
            viewPager.setAdapter(imagePagerAdapter);
            circlePageIndicator.setViewPager(viewPager);
        }else {
            final String uid = receiverData.getUid();
            // uid and slot are captured so the reply can be checked against the profile and slot
            // current when it arrives.
            final int requested = index;
            StorageReference storageRef = FirebaseStorage.getInstance().getReference();
            // Photos are stored as images/<uid>_<slot>.png.
            storageRef.child("images/" + uid + "_" + index + ".png")
                    .getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                @Override
                public void onSuccess(Uri uri) {
                    // A reply for a profile moved away from, or for a step another chain took, is dropped.
                    if (!uid.equals(receiverData.getUid()) || requested != index) {
                        return;
                    }
                    images.add("" + uri.toString());
                    index++;

                    // Setting the adapter again after each append makes the pager and indicator
                    // show the new photo.
                    viewPager.setAdapter(imagePagerAdapter);
                    circlePageIndicator.setViewPager(viewPager);
                    loadImages();
                }
            }).addOnFailureListener(new OnFailureListener() {
                // Nothing else is requested on failure, so the photos found so far are all that is
                // shown.
                @Override
                public void onFailure(@NonNull Exception exception) {

                }
            });
        }
    }
}
