/*
 * An immutable pair that Session's history stores, both strings fixed by the constructor and
 * written to JSON under the keys "coordinates" and "address".
 */
package com.ralsano.dare2doze;

/**
 * One recent destination: its coordinates as "lat,lng" and the text shown for it.
 */
public class BeanHistory {
    private final String coordinates;
    private final String address;

    public BeanHistory(String coordinates, String address) {
        this.coordinates = coordinates;
        this.address = address;
    }

    public String getCoordinates() {
        return coordinates;
    }

    public String getAddress() {
        return address;
    }
}
