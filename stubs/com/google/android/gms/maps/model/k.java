// Stand-in for a Google Maps polyline pattern item (PatternItem).
package com.google.android.gms.maps.model;

public class k {
    public final float length;

    k(float length) {
        this.length = length;
    }
}
