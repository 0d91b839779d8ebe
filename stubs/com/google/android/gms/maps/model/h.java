// Stand-in for the Google Maps gap pattern item (Gap).
package com.google.android.gms.maps.model;

public final class h extends k {
    public h(float length) {
        super(length);
    }
}
