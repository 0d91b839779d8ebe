// Stand-in for the Google Maps camera position (CameraPosition): b is the camera's target.
package com.google.android.gms.maps.model;

public final class c {
    public final LatLng b;

    public c(LatLng target) {
        this.b = target;
    }
}
