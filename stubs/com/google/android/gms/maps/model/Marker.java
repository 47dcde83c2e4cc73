/*
 * Stand-in for Google Play services' Marker: a marker placed on the map. Nothing is drawn here,
 * so there is nothing to take off when it is removed.
 */
package com.google.android.gms.maps.model;

public class Marker {

    public void remove() {
    }
}
