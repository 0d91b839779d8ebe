// Stand-in for the Google Maps camera update factory (CameraUpdateFactory).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class b_2 {
    public static a a(LatLng target) {
        return new a(target);
    }
}
