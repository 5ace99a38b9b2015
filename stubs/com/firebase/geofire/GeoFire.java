// Stand-in for GeoFire over the in-memory Firebase Realtime Database stand-in, written from the app's calls.
// A location is stored as <ref>/<key>/l = [latitude, longitude].
package com.firebase.geofire;

import com.google.firebase.database.DatabaseReference;

import java.util.Arrays;

public class GeoFire {
    private final DatabaseReference ref;

    public GeoFire(DatabaseReference ref) {
        this.ref = ref;
    }

    public void setLocation(String key, GeoLocation location) {
        ref.child(key).child("l").setValue(Arrays.asList(location.latitude, location.longitude));
    }

    public GeoQuery queryAtLocation(GeoLocation center, double radius) {
        return new GeoQuery(ref, center, radius);
    }
}
