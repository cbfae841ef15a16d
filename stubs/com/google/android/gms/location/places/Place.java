package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Google Play services' Place (not available here): a picked place. */
public class Place {
    private final LatLng latLng;
    private final CharSequence name;
    private final CharSequence address;

    /**
     * Built directly here; the real Place is an interface.
     */
    public Place(LatLng latLng, CharSequence name, CharSequence address) {
        this.latLng = latLng;
        this.name = name;
        this.address = address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public CharSequence getAddress() {
        return address;
    }
}
