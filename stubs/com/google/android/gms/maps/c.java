// Stand-in for the Google Maps map (GoogleMap), which no served package holds. It draws nothing:
// it keeps the markers, polylines, listeners and camera target it is given, and after each camera
// move it calls the camera-idle listener on the main thread, as the map host does.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.i;
import com.google.android.gms.maps.model.j;
import com.google.android.gms.maps.model.m;

import java.util.ArrayList;
import java.util.List;

public class c {
    /** Info-window adapter (InfoWindowAdapter). */
    public interface a_2 {
        View a(i marker);

        View b(i marker);
    }

    /** Camera-idle listener (OnCameraIdleListener). */
    public interface b_2 {
        void i();
    }

    /** Info-window click listener (OnInfoWindowClickListener). */
    public interface c_2 {
        void a(i marker);
    }

    /** Marker click listener (OnMarkerClickListener). */
    public interface d {
        boolean b(i marker);
    }

    public final List<i> markers = new ArrayList<i>();
    public final List<m> polylines = new ArrayList<m>();
    public a_2 infoWindowAdapter;
    public b_2 cameraIdleListener;
    public c_2 infoWindowClickListener;
    public d markerClickListener;
    public boolean myLocationEnabled;
    public int bottomPadding;
    private LatLng target = new LatLng(0, 0);
    private int nextMarkerId = 0;

    /** Removes every marker and polyline. */
    public void a() {
        markers.clear();
        polylines.clear();
    }

    public i a(j options) {
        i marker = new i(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    public void a(m options) {
        polylines.add(options);
    }

    public void a(int left, int top, int right, int bottom) {
        bottomPadding = bottom;
    }

    public void a(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void a(a update) {
        b(update);
    }

    public void b(a update) {
        target = update.target;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null)
                    cameraIdleListener.i();
            }
        });
    }

    public com.google.android.gms.maps.model.c b() {
        return new com.google.android.gms.maps.model.c(target);
    }

    public f c() {
        return new f(target);
    }

    public void a(a_2 adapter) {
        infoWindowAdapter = adapter;
    }

    public void a(b_2 listener) {
        cameraIdleListener = listener;
    }

    public void a(c_2 listener) {
        infoWindowClickListener = listener;
    }

    public void a(d listener) {
        markerClickListener = listener;
    }
}
