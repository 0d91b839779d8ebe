// Stand-in for a Google Maps camera update (CameraUpdate): the point the camera moves to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class a {
    final LatLng target;

    a(LatLng target) {
        this.target = target;
    }
}
