// Stand-in for the Google Maps fragment (MapFragment), which no served package holds: it shows a
// plain empty area instead of a map and hands its stand-in map (c) to the app.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final c map = new c();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E4D8);
        return view;
    }

    /** A destroyed map calls no more listeners, as the real fragment's map stops with it. */
    @Override
    public void onDestroy() {
        map.cameraIdleListener = null;
        super.onDestroy();
    }

    /** Hands the map to the callback later on the main thread, as the real fragment does. */
    public void a(final e callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(map);
            }
        });
    }
}
