// Stand-in for GeoFire over the in-memory Firebase Realtime Database stand-in, written from the app's calls.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;

public interface GeoQueryDataEventListener {
    void onDataEntered(DataSnapshot dataSnapshot, GeoLocation location);

    void onDataExited(DataSnapshot dataSnapshot);

    void onDataMoved(DataSnapshot dataSnapshot, GeoLocation location);

    void onDataChanged(DataSnapshot dataSnapshot, GeoLocation location);

    void onGeoQueryReady();

    void onGeoQueryError(DatabaseError error);
}
