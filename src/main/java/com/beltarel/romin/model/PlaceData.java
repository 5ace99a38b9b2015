/*
 * Holds one place's name, address, latitude, longitude and place id; each field is written only by
 * the five-argument constructor or its own setter and is returned unchanged by its getter.
 */
package com.beltarel.romin.model;

import java.io.Serializable;

/**
 * A saved location. Stored in the database, so it keeps a public no-arg constructor and
 * getters/setters for every field.
 */
public class PlaceData implements Serializable {
    private String name;
    private String address;
    private double lat;
    private double lng;
    private String placeId;

    /**
     * Leaves the strings null and both coordinates 0.0 until the setters run.
     */
    public PlaceData() {
    }

    /**
     * lat and lng are both doubles, so passing them in swapped order compiles without complaint.
     */
    public PlaceData(String name, String address, double lat, double lng, String placeId) {
        this.name = name;
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.placeId = placeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }
}
