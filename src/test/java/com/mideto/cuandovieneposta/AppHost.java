/*
 * Runs the whole app on the JVM to produce pictures rather than check results. StartTest's helpers
 * give a fresh install located at the centre, and the activity's location prompt is answered with
 * a grant. ArrivalServers then supplies arrival answers. ArrivalsTest and MapJobsTest helpers tap
 * stop 12 and fetch the resulting popup, and screenshot saves both screens.
 */
package com.mideto.cuandovieneposta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import arrivals.ArrivalServers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches MainActivity in Robolectric as the launcher does, answers
 * the location prompt as a user would, lets the map settle and writes target/screen.png. Then,
 * with the arrival stand-ins serving stubs/arrivals/sample.txt, it taps stop 12's info window and
 * writes the arrivals popup to target/arrivals.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void start() throws Exception {
        StartTest.placeDeviceAtCentre();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The grant is recorded first, so any later permission check agrees with the
        // PERMISSION_GRANTED handed over below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        StartTest.settle();
        System.out.println("Line " + activity.currentLine + ": " + activity.map.polylines.size()
                + " route segments, " + activity.map.markers.size() + " stops in view");
        screenshot(activity.getWindow().getDecorView(), new File("target/screen.png"));

        // JSON on 443 and SOAP on 80, no maintenance; launch returns only once the child JVM
        // prints its ready line.
        Process servers = ArrivalServers.launch(new File("stubs/arrivals/sample.txt"), 443, 80, false);
        try {
            for (String row : ArrivalsTest.tapInfoWindow(activity, 12))
                System.out.println(row);
            screenshot(MapJobsTest.latestPopup().getContentView().getRootView(), new File("target/arrivals.png"));
        } finally {
            // Runs even when the tap or screenshot throws, so the child JVM does not outlive the
            // test and keep both ports bound.
            servers.destroy();
        }
    }

    /**
     * Uses the view's current laid-out size, so it must already be measured: createBitmap rejects
     * a zero width or height. The target folder must exist, or FileOutputStream throws. PNG is
     * lossless, so the quality 100 has no effect.
     */
    static void screenshot(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
