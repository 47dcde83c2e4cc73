/*
 * Stand-in for Google Play services' MarkerOptions: nothing is drawn here, so the options only
 * chain.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }
}
