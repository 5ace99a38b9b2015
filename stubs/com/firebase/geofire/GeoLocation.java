// Stand-in for GeoFire over the in-memory Firebase Realtime Database stand-in, written from the app's calls.
package com.firebase.geofire;

public class GeoLocation {
    final double latitude, longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
