/*
 * Finds nearby users with a GeoFire query centred on the signed-in user and lists them either by
 * distance or by astrology match, switched by two tabs. Each key entering the query radius
 * triggers a one-shot read of that user's record. Users that pass the filters are stored in the
 * static usersList keyed by uid, and both groupings are rebuilt from the whole list.
 * loadDataInLayouts then hands the grouping for the current tab to the adapter, or shows the empty
 * layout when nobody has been found. A progress dialog stays up until the query reports ready or
 * an error, or the first user read finishes or is cancelled.
 */
package com.beltarel.romin.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.AstrologyRoamingAdapter;
import com.beltarel.romin.logic.Astrology;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.widget.MyTextView;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.GeoQuery;
import com.firebase.geofire.GeoQueryDataEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;

public class AstrologyRoamingFragment extends Fragment {

    private View view;
    private RecyclerView recyclerView;
    private LinearLayout distance, astrology;
    private AstrologyRoamingAdapter roamingAdapter;
    /**
     * Tab selected last (0 distance, 1 astrology); it is static, so a newly created view reopens
     * the same tab.
     */
    private static int lastIndex = 0;
    private MyTextView distancetv, astrologytv;
    private View distanceview, astrologyview;
    /**
     * Adapter mode for the shown list: 1 for distance and 2 for astrology, unlike the 0/1 values
     * used by selectScreen and lastIndex.
     */
    private int currentIndex = 1;
    /**
     * Shared with AstrologyFragment, which pages through its values in this insertion order;
     * keying by uid makes a user read twice replace the earlier entry.
     */
    public static LinkedHashMap<String, UserData> usersList;
    private UserData currentUser;
    /**
     * Both map a group key to its users, and their insertion order is the order in which the
     * adapter receives the groups.
     */
    private LinkedHashMap<String, ArrayList<UserData>> distanceUsersDivider, astrologyUsersDivider;
    private GeoQuery geoQuery;
    private ProgressDialog dialog;
    /**
     * Only onDataEntered changes data; users who leave the radius or move inside it stay listed,
     * since the other data callbacks only log.
     */
    private GeoQueryDataEventListener listener = new GeoQueryDataEventListener() {
        @Override
        public void onDataEntered(DataSnapshot dataSnapshot, GeoLocation location) {
            String id = dataSnapshot.getKey();
            loadUserDetail(id);
        }

        @Override
        public void onDataExited(DataSnapshot dataSnapshot) {
            System.out.println("onDataExited");

        }

        @Override
        public void onDataMoved(DataSnapshot dataSnapshot, GeoLocation location) {
            System.out.println("onDataMoved");
        }

        @Override
        public void onDataChanged(DataSnapshot dataSnapshot, GeoLocation location) {
            System.out.println("onDataChanged");
        }

        @Override
        public void onGeoQueryReady() {
            System.out.println("onGeoQueryReady");

            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        public void onGeoQueryError(DatabaseError error) {
            System.out.println("onGeoQueryError: " + error.getMessage());
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    };
    /**
     * Parses birthdays stored as day/month/year when working out a user's age.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_roaming_astrology, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.astrology_basis_rv);
        distanceview = view.findViewById(R.id.distance);
        usersList = new LinkedHashMap<>();
        distanceUsersDivider = new LinkedHashMap<>();
        astrologyUsersDivider = new LinkedHashMap<>();
        currentUser = RominApplication.getInstance().getCurrentUser();
        astrologyview = view.findViewById(R.id.astrology);
        distancetv = (MyTextView) view.findViewById(R.id.distance_tv);
        astrologytv = (MyTextView) view.findViewById(R.id.astrology_tv);
        distance = (LinearLayout) view.findViewById(R.id.distance_linear);
        astrology = (LinearLayout) view.findViewById(R.id.astrology_linear);

        distance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentIndex = 1;
                selectScreen(0);
            }
        });
        astrology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentIndex = 2;
                selectScreen(1);
            }
        });

        // Picks the grouping by the field's value at this point; the tab click below sets
        // currentIndex again and reloads the adapter either way.
        if (currentIndex == 1) {
            roamingAdapter = new AstrologyRoamingAdapter(getActivity(), distanceUsersDivider, currentIndex);
        } else {
            roamingAdapter = new AstrologyRoamingAdapter(getActivity(), astrologyUsersDivider, currentIndex);
        }
        recyclerView.setAdapter(roamingAdapter);
        LinearLayoutManager recylerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        Drawable mDivider = new ColorDrawable(getResources().getColor(R.color.black_shade));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(mDivider);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(recylerViewLayoutManager);

        // The clicks run only after the adapter and user map exist, because selectScreen ends in
        // loadDataInLayouts, which reads both.
        if (lastIndex == 0) {
            distance.performClick();
        } else if (lastIndex == 1) {
            astrology.performClick();
        }

        // Removes listeners from a query left by an earlier view of this same fragment instance,
        // so that query no longer feeds results in.
        if (geoQuery != null) {
            geoQuery.removeAllListeners();
        }
        currentUser = RominApplication.getInstance().getCurrentUser();
        double latitude = currentUser.getCurrentLat(), longitude = currentUser.getCurrentLng();
        GeoLocation currentLocation = new GeoLocation(latitude, longitude);
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.loading));
        dialog.show();

        usersList.clear();
        int radius = currentUser.getDistancePreference();
        // GeoFire takes the radius in kilometres; the int distance preference is passed as it is.
        geoQuery = ((HomeFragmentActivity) getActivity()).geoFire.queryAtLocation(currentLocation, radius);
        geoQuery.addGeoQueryDataEventListener(listener);
        // usersList is empty at this point, so this first pass shows the empty layout until users
        // arrive.
        loadDataInLayouts();
        return view;
    }

    /**
     * The query stops feeding this screen once its view is gone; onCreateView starts a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        geoQuery.removeAllListeners();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sorts users into five groups by the 1 to 5 result of Astrology.getMatch; users whose
     * birthday cannot be split, or whose result falls outside 1 to 5, are left out. The parameter
     * hides the static usersList.
     */
    public void loadAstrologyUsers(ArrayList<UserData> usersList) {
        astrologyUsersDivider.clear();
        currentUser = RominApplication.getInstance().getCurrentUser();
        ArrayList<UserData> mgEqualUserDataArrayList = new ArrayList<>();
        ArrayList<UserData> eqEqualUserDataArrayList = new ArrayList<>();
        ArrayList<UserData> eqGreaterUserDataArrayList = new ArrayList<>();
        ArrayList<UserData> mgGreaterUserDataArrayList = new ArrayList<>();
        ArrayList<UserData> sgGreaterUserDataArrayList = new ArrayList<>();
        for (UserData userData : usersList) {
            String user1 = currentUser.getBirthday();
            String user2 = userData.getBirthday();
            try {
                if (userData.getGenderCode() == 1) {
                    // the gender code 1 user's birthday goes first
                    user1 = userData.getBirthday();
                    user2 = currentUser.getBirthday();
                }

                // Birthday is DD/MM/YYYY; the Astrology matrices want it as month/day
                user1 = user1.split("/")[1] + "/" + user1.split("/")[0];
                user2 = user2.split("/")[1] + "/" + user2.split("/")[0];

                // Example: a current user born "03/07/1992" and a gender code 1 user born
                // "25/12/1990" give getMatch("12/25", "07/03"); for any other gender code the
                // current user's "07/03" goes first.
                int match = Astrology.getInstance(getActivity()).getMatch(user1, user2);
                if (match == 1) {
                    mgEqualUserDataArrayList.add(userData);
                } else if (match == 2) {
                    eqEqualUserDataArrayList.add(userData);
                } else if (match == 3) {
                    eqGreaterUserDataArrayList.add(userData);
                } else if (match == 4) {
                    mgGreaterUserDataArrayList.add(userData);
                } else if (match == 5) {
                    sgGreaterUserDataArrayList.add(userData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Groups are put in from 5 down to 1, so the map iterates the highest match first; empty
        // groups get no key.
        if (sgGreaterUserDataArrayList.size() > 0)
            astrologyUsersDivider.put("5", sgGreaterUserDataArrayList);
        if (mgGreaterUserDataArrayList.size() > 0)
            astrologyUsersDivider.put("4", mgGreaterUserDataArrayList);
        if (eqGreaterUserDataArrayList.size() > 0)
            astrologyUsersDivider.put("3", eqGreaterUserDataArrayList);
        if (eqEqualUserDataArrayList.size() > 0)
            astrologyUsersDivider.put("2", eqEqualUserDataArrayList);
        if (mgEqualUserDataArrayList.size() > 0)
            astrologyUsersDivider.put("1", mgEqualUserDataArrayList);
    }

    /**
     * Sorts users into six distance bands, using RominApplication.distance from each user's
     * position to the current user's; a user whose distance call throws is left out.
     */
    public void loadDistanceUsers(ArrayList<UserData> usersList) {
        distanceUsersDivider.clear();
        currentUser = RominApplication.getInstance().getCurrentUser();
        ArrayList<UserData> oneArrayList = new ArrayList<>();
        ArrayList<UserData> twoArrayList = new ArrayList<>();
        ArrayList<UserData> threeArrayList = new ArrayList<>();
        ArrayList<UserData> fourArrayList = new ArrayList<>();
        ArrayList<UserData> fiveArrayList = new ArrayList<>();
        ArrayList<UserData> otherArrayList = new ArrayList<>();
        for (UserData userData : usersList) {
            double latitude = userData.getCurrentLat();
            double longitude = userData.getCurrentLng();
            double latitude1 = currentUser.getCurrentLat();
            double longitude1 = currentUser.getCurrentLng();
            try {
                double distance = RominApplication.getInstance().distance(latitude, longitude, latitude1, longitude1);
                // The checks run from the smallest limit up, so each user lands in the first band
                // it fits: a distance of 1.5 passes neither 0.5 nor 1 but passes 2, and goes to
                // group "3". Anything above 10 goes to group "6".
                if (distance <= .5) {
                    oneArrayList.add(userData);
                } else if (distance <= 1) {
                    twoArrayList.add(userData);
                } else if (distance <= 2) {
                    threeArrayList.add(userData);
                } else if (distance <= 5) {
                    fourArrayList.add(userData);
                } else if (distance <= 10) {
                    fiveArrayList.add(userData);
                } else {
                    otherArrayList.add(userData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Keys go in from "1" to "6", so the nearest band comes first; empty bands get no key.
        if (oneArrayList.size() > 0)
            distanceUsersDivider.put("1", oneArrayList);
        if (twoArrayList.size() > 0)
            distanceUsersDivider.put("2", twoArrayList);
        if (threeArrayList.size() > 0)
            distanceUsersDivider.put("3", threeArrayList);
        if (fourArrayList.size() > 0)
            distanceUsersDivider.put("4", fourArrayList);
        if (fiveArrayList.size() > 0)
            distanceUsersDivider.put("5", fiveArrayList);
        if (otherArrayList.size() > 0)
            distanceUsersDivider.put("6", otherArrayList);
    }

    /**
     * Reads users/<uid> once and adds the user to usersList when they pass every filter. The
     * signed-in user's own key, or any key while no user is signed in, is ignored apart from
     * closing the dialog.
     */
    private void loadUserDetail(String uid) {
        currentUser = RominApplication.getInstance().getCurrentUser();
        if (currentUser == null || currentUser.getUid().equalsIgnoreCase(uid)) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            return;
        }

        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users").child(uid);
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserData userData = dataSnapshot.getValue(UserData.class);
                // This compares the uid stored inside the record, not the key the query reported.
                if (userData != null && currentUser != null && !currentUser.getUid().equalsIgnoreCase(userData.getUid())) {

                    // Fake profiles and users with incognito on are never listed.
                    if (!userData.isFakeProfile() && !userData.isIncognitoOn()) {
                        int minAge = currentUser.getMinAgePreference(),
                                maxAge = currentUser.getMaxAgePreference();
                        int age = 0;
                        try {
                            Calendar dob = Calendar.getInstance();
                            dob.setTimeInMillis(dateFormat.parse(userData.getBirthday()).getTime());
                            // Age is the year difference, minus one if this year's birthday has
                            // not come yet. Example: a year difference of 30 with the birth month
                            // after the current month gives 29; in the same month it drops to 29
                            // only when the birth day is later than today's day. If the birthday
                            // does not parse, age stays 0.
                            age = Calendar.getInstance().get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                            if (Calendar.getInstance().get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
                                age--;
                            } else if (Calendar.getInstance().get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                                    && Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                                age--;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // A user passes only with a non-zero latitude and longitude, an age within
                        // the min and max preference (both ends included) and a gender code found
                        // in the preference string, so codes "1" and "2" both match a preference
                        // of "12".
                        if (userData.getCurrentLat() != 0 && userData.getCurrentLng() != 0
                                && age >= minAge && age <= maxAge
                                && currentUser.getPreferencesCode().contains(userData.getGenderCode() + "")) {
                            // Every accepted user rebuilds both groupings from the whole list, so
                            // each tab is current whichever one is shown.
                            usersList.put(userData.getUid(), userData);
                            loadAstrologyUsers(new ArrayList<UserData>(usersList.values()));
                            loadDistanceUsers(new ArrayList<UserData>(usersList.values()));
                        }
                    }
                }
                // The dialog closes after the first read returns, whether or not that user was
                // accepted, and the layout is refreshed after every read.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                loadDataInLayouts();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
        };
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    /**
     * Hands the adapter the grouping that matches currentIndex and tells it to redraw. With no
     * users only the empty layout is shown, and the adapter keeps what it had.
     */
    private void loadDataInLayouts() {
        if (usersList.size() > 0) {
            view.findViewById(R.id.alone_layout).setVisibility(View.GONE);
            if (currentIndex == 1) {
                roamingAdapter.setValues(currentIndex, distanceUsersDivider);
            } else {
                roamingAdapter.setValues(currentIndex, astrologyUsersDivider);
            }
            roamingAdapter.notifyDataSetChanged();
        } else {
            view.findViewById(R.id.alone_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets both tabs to the plain colors, then highlights the chosen one: index 0 in the accent
     * color, index 1 in light pink. Any other index leaves both plain. Storing lastIndex here is
     * what lets onCreateView reopen this tab.
     */
    private void selectScreen(int index) {
        lastIndex = index;
        distanceview.setBackgroundColor(getResources().getColor(R.color.shade_white));
        astrologyview.setBackgroundColor(getResources().getColor(R.color.shade_white));
        distancetv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        astrologytv.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        if (index == 0) {
            distanceview.setBackgroundColor(getResources().getColor(R.color.colorAccent));
            distancetv.setTextColor(getResources().getColor(R.color.colorAccent));
        } else if (index == 1) {
            astrologyview.setBackgroundColor(getResources().getColor(R.color.light_pink));
            astrologytv.setTextColor(getResources().getColor(R.color.light_pink));
        }
        loadDataInLayouts();
    }
}
