// Stand-in for Google Places (no place service): a place picked with PlaceAutocomplete.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Google Places declares Place as an interface; here it is a concrete value class.
 */
public class Place {
    private final String id;
    private final CharSequence name, address, phoneNumber;
    private final LatLng latLng;

    public Place(String id, CharSequence name, CharSequence address, CharSequence phoneNumber, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }

    public CharSequence getPhoneNumber() {
        return phoneNumber;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
