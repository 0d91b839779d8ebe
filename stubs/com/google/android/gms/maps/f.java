// Stand-in for the Google Maps projection (Projection): the visible region is a box of fixed size
// around the camera's target, since nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.p;

public class f {
    /** Half the box's height and width, in degrees. */
    public static final double HALF_SIZE = 0.01;
    private final LatLng target;

    f(LatLng target) {
        this.target = target;
    }

    public p a() {
        return new p(new LatLng(target.latitude + HALF_SIZE, target.longitude - HALF_SIZE),
                new LatLng(target.latitude - HALF_SIZE, target.longitude + HALF_SIZE));
    }
}
