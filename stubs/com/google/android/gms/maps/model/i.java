// Stand-in for a Google Maps marker (Marker), kept by the stand-in map.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.c;

public final class i {
    private final c map;
    private final String id;
    public final j options;

    public i(c map, String id, j options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String a() {
        return id;
    }

    public String b() {
        return options.snippet;
    }

    public String c() {
        return options.title;
    }

    /** Removes the marker from the map. */
    public void d() {
        map.markers.remove(this);
    }
}
