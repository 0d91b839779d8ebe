// Stand-in for the Google Maps butt cap (ButtCap) at a polyline's start.
package com.google.android.gms.maps.model;

public final class n {
}
