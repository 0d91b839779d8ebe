// Stand-in for the Google Maps marker options (MarkerOptions).
package com.google.android.gms.maps.model;

/**
 * Keeps only position, title, snippet and icon, each returned for chaining; the real MarkerOptions
 * has more settings, such as anchor and alpha.
 */
public final class j {
    public LatLng position;
    public String title;
    public String snippet;
    public a_2 icon;

    public j a(LatLng position) {
        this.position = position;
        return this;
    }

    public j b(String title) {
        this.title = title;
        return this;
    }

    public j a(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public j a(a_2 icon) {
        this.icon = icon;
        return this;
    }
}
