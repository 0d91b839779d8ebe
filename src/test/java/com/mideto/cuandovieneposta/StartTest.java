package com.mideto.cuandovieneposta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.m;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The device folder DatabaseHelper copies into, as on a fresh install. */
    static void freshInstall() {
        File dir = new File("/data/data/com.mideto.cuandovieneposta/databases");
        dir.mkdirs();
        new File(dir, "cvp5_0").delete();
    }

    /** Starts the app with the location granted, at Córdoba's centre. */
    static MainActivity startAtCentre() {
        placeDeviceAtCentre();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        settle();
        return activity;
    }

    /** A fresh install on a device whose last known location is Córdoba's centre. */
    static void placeDeviceAtCentre() {
        freshInstall();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-31.4201);
        here.setLongitude(-64.1888);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Runs the main thread until the camera-idle work, on the timer thread, has come back. */
    static void settle() {
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        freshInstall();
    }

    @Test
    public void startCopiesTheDatabaseAndDrawsLine10BothWays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.stopDb.isOpen());
        assertTrue(new File("/data/data/com.mideto.cuandovieneposta/databases/cvp5_0").length() > 0);
        // Routes 11 and 12 have five points each: four segments a direction, told apart by colour
        // and by the backward one's pattern.
        assertEquals(8, activity.map.polylines.size());
        for (int s = 0; s < 8; s++) {
            m segment = activity.map.polylines.get(s);
            assertEquals(s < 4 ? 0xffff8000 : 0xffee4811, segment.color);
            assertEquals(s >= 4, segment.pattern != null);
        }
        assertEquals(-64.2088, activity.map.polylines.get(0).points.get(0).longitude, 1e-4);
        assertEquals(-64.1688, activity.map.polylines.get(4).points.get(0).longitude, 1e-4);
    }
}
