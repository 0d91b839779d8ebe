// Stand-in for the Google Maps dot pattern item (Dot).
package com.google.android.gms.maps.model;

public final class g extends k {
    public g() {
        super(0);
    }
}
