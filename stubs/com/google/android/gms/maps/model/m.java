// Stand-in for the Google Maps polyline options (PolylineOptions).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects polyline settings, but width and color start at zero, unlike PolylineOptions' 10 pixels
 * and black.
 */
public final class m {
    public int color;
    public float width;
    public n startCap;
    public e endCap;
    public int jointType;
    public final List<LatLng> points = new ArrayList<LatLng>();
    public List<k> pattern;

    public m a(int color) {
        this.color = color;
        return this;
    }

    public m a(float width) {
        this.width = width;
        return this;
    }

    public m b(n cap) {
        this.startCap = cap;
        return this;
    }

    public m a(e cap) {
        this.endCap = cap;
        return this;
    }

    public m b(int jointType) {
        this.jointType = jointType;
        return this;
    }

    public m a(LatLng... points) {
        this.points.addAll(Arrays.asList(points));
        return this;
    }

    public m a(List<k> pattern) {
        this.pattern = pattern;
        return this;
    }
}
