// Stand-in for the Google Maps dash pattern item (Dash).
package com.google.android.gms.maps.model;

public final class f extends k {
    public f(float length) {
        super(length);
    }
}
