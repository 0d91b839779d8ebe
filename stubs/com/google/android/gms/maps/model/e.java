// Stand-in for the Google Maps custom cap (CustomCap): an icon and its reference width.
package com.google.android.gms.maps.model;

public final class e {
    public final a_2 icon;
    public final float refWidth;

    public e(a_2 icon, float refWidth) {
        this.icon = icon;
        this.refWidth = refWidth;
    }
}
