/*
 * Lets the signed-in user choose which position is stored as their selected location: either the
 * device's current coordinates or one of a saved list kept in Firebase under
 * "users_locations/<uid>". onCreateView wires the list adapter and the click handlers, then calls
 * loadLocations. loadLocations reads the saved list once, enables or disables the add button by
 * premium type, and marks the row whose coordinates match the user's selected lat/lng. Both kinds
 * of choice end in selectLocationWithPlace, which writes the whole user object to "users/<uid>"
 * and back into the application singleton. New places come from the Places autocomplete screen
 * through onActivityResult, which appends the place, saves the full list and reloads.
 */
package com.beltarel.romin.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.beltarel.romin.HomeFragmentActivity;
import com.beltarel.romin.R;
import com.beltarel.romin.RominApplication;
import com.beltarel.romin.adapter.LocationAdapter;
import com.beltarel.romin.model.PlaceData;
import com.beltarel.romin.model.UserData;
import com.beltarel.romin.util.LocationSelectionListener;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class LocationFragment extends Fragment {

    ListView listView;
    LocationAdapter adapter;
    private View view;
    private UserData currentUser;
    private RadioButton currentLocationRB;
    private ArrayList<PlaceData> locations;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_another_location, container, false);
        view.findViewById(R.id.back_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeFragmentActivity) getActivity()).popBack();
                    }
                });

        listView = (ListView) view.findViewById(R.id.locations_lv);
        locations = new ArrayList<>();
        currentUser = RominApplication.getInstance().getCurrentUser();
        // Both badges are hidden first so that at most one ends up visible: VIP1, VIP3 or VIP6
        // shows the VIP badge, VVIP shows the VVIP badge, and any other type shows neither.
        view.findViewById(R.id.vip_indicator_layout).setVisibility(View.GONE);
        view.findViewById(R.id.vvip_indicator_layout).setVisibility(View.GONE);
        if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal()
                || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal()
                || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
            view.findViewById(R.id.vip_indicator_layout).setVisibility(View.VISIBLE);
        } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
            view.findViewById(R.id.vvip_indicator_layout).setVisibility(View.VISIBLE);
        }
        adapter = new LocationAdapter(getActivity(), locations, new LocationSelectionListener() {
            @Override
            public void selectLocation(PlaceData placeData) {
                // The coordinates must be copied here, because the non-null branch of
                // selectLocationWithPlace sets only the name.
                currentUser.setSelectedLat(placeData.getLat());
                currentUser.setSelectedLng(placeData.getLng());
                selectLocationWithPlace(placeData);
            }
        });
        listView.setAdapter(adapter);

        view.findViewById(R.id.add_new_location_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new PlaceAutocomplete.IntentBuilder
                            (PlaceAutocomplete.MODE_FULLSCREEN)
                            .build((HomeFragmentActivity) getActivity());
                    // Request code 1 is passed, but onActivityResult branches on resultCode alone.
                    startActivityForResult(intent, 1);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        currentLocationRB = (RadioButton) view.findViewById(R.id.current_location_rb);
        view.findViewById(R.id.current_location_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An index of -1 means no saved row is selected. selectLocationWithPlace reads it
                // afterwards to check the current-location radio button. Because the field is
                // reached through the class name, it is static.
                LocationAdapter.index = -1;
                adapter.notifyDataSetChanged();
                selectLocationWithPlace(null);
            }
        });

        loadLocations();
        return view;
    }

    private void loadLocations() {
        DatabaseReference mPostReference = FirebaseDatabase.getInstance().getReference().child("users_locations").child(currentUser.getUid());
        ValueEventListener postListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty or missing snapshot leaves the list and the past-locations layout as
                // they were. The button gating and selection below still run.
                if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                    locations.clear();
                    for (DataSnapshot dss : dataSnapshot.getChildren()) {
                        locations.add(dss.getValue(PlaceData.class));
                    }
                    if (locations.size() > 0) {
                        view.findViewById(R.id.past_locations_layout).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.past_locations_layout).setVisibility(View.GONE);
                    }
                }

                // The button starts disabled. VVIP always enables it, and the VIP types allow up
                // to three saved places. For example, 2 saved gives an enabled button and "2/3",
                // while 3 or more leaves it disabled with "3/3". Any other type stays disabled,
                // and its count text is not touched.
                view.findViewById(R.id.add_new_location_btn).setEnabled(false);
                if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VVIP.ordinal()) {
                    view.findViewById(R.id.add_new_location_btn).setEnabled(true);
                } else if (currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP1.ordinal()
                        || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP3.ordinal()
                        || currentUser.getPremiumType() == UserData.PREMIUMTYPE.VIP6.ordinal()) {
                    TextView countTv = (TextView) view.findViewById(R.id.vip_locations_count_tv);
                    if(locations.size()<3) {
                        view.findViewById(R.id.add_new_location_btn).setEnabled(true);
                        countTv.setText(locations.size()+"/3");
                    }
                    else{
                        countTv.setText("3/3");
                    }
                }
                // Runs only after the list is refilled, so the match is made against fresh data.
                setSelectedIndex();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                System.out.println("Database error");
            }
        };
        // This is a single read, not a lasting listener, which is why a newly added place triggers
        // another loadLocations.
        mPostReference.addListenerForSingleValueEvent(postListener);
    }

    private void selectLocationWithPlace(PlaceData placeData) {
        // Null stands for the current-location choice: the live coordinates are copied into the
        // selected ones, and the name comes from a string resource.
        if (placeData == null) {
            currentUser.setSelectedLat(currentUser.getCurrentLat());
            currentUser.setSelectedLng(currentUser.getCurrentLng());
            currentUser.setSelectedLocationName(getString(R.string.current_location));
        } else {
            currentUser.setSelectedLocationName(placeData.getName());
        }

        // setValue replaces the whole "users/<uid>" node with the in-memory user object.
        RominApplication.getInstance().setCurrentUser(currentUser);
        FirebaseDatabase.getInstance().getReference().child("users")
                .child(currentUser.getUid()).setValue(currentUser);

        // The radio button is checked only while no saved row is selected (index -1).
        if (adapter.index == -1) {
            currentLocationRB.setChecked(true);
        } else {
            currentLocationRB.setChecked(false);
        }
    }

    /**
     * Does a linear scan with exact double equality on both coordinates, and the first match wins.
     * For example, if the selected coordinates equal those of row 2, index becomes 2 and the radio
     * is unchecked. With no match, index stays -1 and the current-location radio is checked.
     */
    private void setSelectedIndex() {
        adapter.index = -1;
        for (int position=0;position<locations.size();position++) {
            PlaceData pd = locations.get(position);
            if(pd.getLat()==(currentUser.getSelectedLat())&&pd.getLng()==(currentUser.getSelectedLng())) {
                adapter.index = position;
                adapter.notifyDataSetChanged();
                break;
            }
        }

        if (adapter.index == -1) {
            currentLocationRB.setChecked(true);
        } else {
            currentLocationRB.setChecked(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Place place = PlaceAutocomplete.getPlace(getActivity(), data);
            // Appending "" turns the name and address into Strings, so a null becomes "null".
            PlaceData currentPlaceData = new PlaceData(place.getName() + "", place.getAddress() + "", place.getLatLng().latitude, place.getLatLng().longitude, place.getId());
            // A place whose latitude and longitude exactly equal a saved entry's is rejected with
            // a toast, and nothing is saved.
            for(PlaceData placeData : locations){
                if(placeData.getLng() ==(currentPlaceData.getLng()) && placeData.getLat() ==(currentPlaceData.getLat())){
                    Toast.makeText(getActivity(),getString(R.string.location_already_exists),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            locations.add(currentPlaceData);
            adapter.notifyDataSetChanged();
            // The whole list is written, replacing everything stored under this user's
            // "users_locations" node.
            FirebaseDatabase.getInstance().getReference().child("users_locations")
                    .child(currentUser.getUid()).setValue(locations);

            if (locations.size() > 0) {
                view.findViewById(R.id.past_locations_layout).setVisibility(View.VISIBLE);
            } else {
                view.findViewById(R.id.past_locations_layout).setVisibility(View.GONE);
            }
            // The reload re-reads the list from the database and recomputes the add button, the
            // count text and the selected row.
            loadLocations();
        } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
            Status status = PlaceAutocomplete.getStatus(getActivity(), data);
            Log.e("Tag", "" + status.getStatusMessage());
        }
    }
}
