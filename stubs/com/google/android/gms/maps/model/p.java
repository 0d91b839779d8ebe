// Stand-in for the Google Maps visible region (VisibleRegion): d is its north-west corner and c_3
// its south-east corner.
package com.google.android.gms.maps.model;

public final class p {
    public final LatLng d;
    public final LatLng c_3;

    public p(LatLng northWest, LatLng southEast) {
        this.d = northWest;
        this.c_3 = southEast;
    }
}
