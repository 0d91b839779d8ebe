// Stand-in for the Google Maps map-ready callback (OnMapReadyCallback).
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
