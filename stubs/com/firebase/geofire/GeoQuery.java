// Stand-in for GeoFire over the in-memory Firebase Realtime Database stand-in, written from the app's calls.
// A query reads the locations once: every key within the radius (km, great-circle distance) is
// entered, then the query is ready. Later changes are not followed.
package com.firebase.geofire;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every child is read through its "l" list, and a child without one throws NullPointerException,
 * whereas GeoFire picks children by their "g" geohash; onGeoQueryError is never reached, since the
 * database stub never cancels a read.
 */
public class GeoQuery {
    private final DatabaseReference ref;
    private final GeoLocation center;
    private final double radius;
    private final List<GeoQueryDataEventListener> listeners = new ArrayList<>();

    GeoQuery(DatabaseReference ref, GeoLocation center, double radius) {
        this.ref = ref;
        this.center = center;
        this.radius = radius;
    }

    public void addGeoQueryDataEventListener(final GeoQueryDataEventListener listener) {
        listeners.add(listener);
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot key : dataSnapshot.getChildren()) {
                    List<?> l = (List<?>) ((Map<?, ?>) key.getValue()).get("l");
                    GeoLocation location = new GeoLocation(((Number) l.get(0)).doubleValue(), ((Number) l.get(1)).doubleValue());
                    if (distance(center, location) <= radius && listeners.contains(listener)) {
                        listener.onDataEntered(key, location);
                    }
                }
                if (listeners.contains(listener)) {
                    listener.onGeoQueryReady();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onGeoQueryError(databaseError);
            }
        });
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    private static double distance(GeoLocation a, GeoLocation b) {
        double dLat = Math.toRadians(b.latitude - a.latitude), dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.latitude)) * Math.cos(Math.toRadians(b.latitude)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
