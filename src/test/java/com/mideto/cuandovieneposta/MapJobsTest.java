/*
 * Drives MainActivity's map screen and checks several behaviours: which stops are in view for each
 * camera position, the line, route and help popups, the colour of a tapped stop's info window, how
 * a saved line and route reopen, and two string helpers. The static helpers turn the activity's
 * MarkerInfo list into stop ids or markers, move the camera, and fetch Robolectric's latest popup;
 * ArrivalsTest and AppHost reuse them. Every test but the last starts from StartTest's fresh
 * install.
 */
package com.mideto.cuandovieneposta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * Keeps the order of activity.markers, since tests compare exact ordered lists.
     */
    static List<Integer> markerIds(MainActivity activity) {
        List<Integer> ids = new ArrayList<Integer>();
        for (MarkerInfo info : activity.markers)
            ids.add(info.stopId);
        return ids;
    }

    /**
     * First MarkerInfo with that stop id; fails the test, naming the id, when none is in view.
     */
    static i marker(MainActivity activity, int stopId) {
        for (MarkerInfo info : activity.markers)
            if (info.stopId == stopId)
                return info.marker;
        throw new AssertionError("no marker for stop " + stopId);
    }

    static void moveCamera(MainActivity activity, double lat, double lng) {
        // Settling afterwards lets the stop lookup for the new view finish before the caller
        // asserts.
        activity.map.b(b_2.a(new LatLng(lat, lng)));
        StartTest.settle();
    }

    /**
     * A change in the identity of this popup is how callers notice that a new one was shown.
     */
    static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Asks the adapter directly with no view to reuse, so it never depends on which rows the
     * ListView has laid out.
     */
    static View row(PopupWindow popup, int position) {
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void stopsInViewFollowTheCamera() {
        MainActivity activity = StartTest.startAtCentre();
        // At the centre, -31.4201, -64.1888, stops 11 to 13 are in view. Stop 11's c() is "10"
        // with icon p10_2. Stop 12's c() is "10,11" with icon p10, and its details are found under
        // its a() key.
        assertEquals(Arrays.asList(11, 12, 13), markerIds(activity));
        i stop11 = marker(activity, 11);
        assertEquals("10", stop11.c());
        assertEquals("Parada 11", stop11.b());
        assertEquals(R.drawable.p10_2, stop11.options.icon.resourceId);
        assertEquals("10,11", marker(activity, 12).c());
        assertEquals(R.drawable.p10, marker(activity, 12).options.icon.resourceId);
        assertEquals("C12", activity.markerDetails.get(marker(activity, 12).a())[0]);
        assertTrue(activity.stopCursor.isClosed());

        // 0.008 degrees east drops stop 11 and adds 14. Exactly three markers remain on the map,
        // and stop 11's details leave markerDetails.
        moveCamera(activity, -31.4201, -64.1808);
        assertEquals(Arrays.asList(12, 13, 14), markerIds(activity));
        assertEquals(3, activity.map.markers.size());
        assertFalse(activity.markerDetails.containsKey(stop11.a()));

        // 0.016 degrees west shows 10 and 11. Back at the centre, the first three return with no
        // leftover markers.
        moveCamera(activity, -31.4201, -64.2048);
        assertEquals(Arrays.asList(10, 11), markerIds(activity));
        moveCamera(activity, -31.4201, -64.1888);
        assertEquals(Arrays.asList(11, 12, 13), markerIds(activity));
        assertEquals(3, activity.map.markers.size());
    }

    @Test
    public void refusedLocationWarnsAndStillDrawsLine10() {
        StartTest.freshInstall();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, prompt.requestedPermissions[0]);
        activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        StartTest.settle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.warning_title), dialog.getTitle().toString());
        assertEquals(activity.getString(R.string.nogps_warning), dialog.getMessage().toString());
        // Despite the denial, eight segments are expected and the map's location layer stays off.
        assertEquals(8, activity.map.polylines.size());
        assertFalse(activity.map.myLocationEnabled);
    }

    @Test
    public void linesPopupFiltersAndSelectsALine() {
        MainActivity activity = StartTest.startAtCentre();
        activity.findViewById(R.id.linesBtn).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
        assertEquals(67, list.getAdapter().getCount());
        assertEquals(0xFFDFDFDF, ((ColorDrawable) row(popup, 0).getBackground()).getColor());

        EditText filter = (EditText) popup.getContentView().findViewById(R.id.filterLines);
        // Counts are read right after setText with no looper idle, so filtering must take effect
        // at once. "b" leaves 7, clearing restores 67, and "11" leaves one.
        filter.setText("b");
        assertEquals(7, list.getAdapter().getCount());
        filter.setText("");
        assertEquals(67, list.getAdapter().getCount());
        filter.setText("11");
        assertEquals(1, list.getAdapter().getCount());

        row(popup, 0).performClick();
        assertFalse(popup.isShowing());
        assertEquals("11", activity.currentLine);
        assertEquals(8, activity.map.polylines.size());
        assertEquals(-31.4181, activity.map.polylines.get(0).points.get(0).latitude, 1e-4);
        StartTest.settle();
        assertEquals(Arrays.asList(12, 21, 22, 23), markerIds(activity));
        assertEquals(4, activity.map.markers.size());
        assertEquals(R.drawable.p11_2, marker(activity, 21).options.icon.resourceId);
        assertEquals(R.drawable.p11, marker(activity, 12).options.icon.resourceId);

        activity.findViewById(R.id.routesBtn).performClick();
        list = (ListView) latestPopup().getContentView().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Oeste - Este", list.getAdapter().getItem(0));
    }

    @Test
    public void routesPopupDrawsTheTappedPair() {
        MainActivity activity = StartTest.startAtCentre();
        activity.findViewById(R.id.routesBtn).performClick();
        PopupWindow popup = latestPopup();
        ListView list = (ListView) popup.getContentView().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Oeste - Este", ((TextView) row(popup, 0).findViewById(R.id.mainTitle)).getText().toString());
        assertEquals("Sur - Norte", ((TextView) row(popup, 1).findViewById(R.id.mainTitle)).getText().toString());

        row(popup, 1).performClick();
        assertFalse(popup.isShowing());
        assertEquals(1, activity.routeIndex);
        assertEquals(8, activity.map.polylines.size());
        assertEquals(-31.4401, activity.map.polylines.get(0).points.get(0).latitude, 1e-4);
        // No stop of this route is in view at the centre; 0.01 degrees north, stop 15 appears.
        StartTest.settle();
        assertEquals(Arrays.asList(), markerIds(activity));
        moveCamera(activity, -31.4101, -64.1888);
        assertEquals(Arrays.asList(15), markerIds(activity));
    }

    @Test
    public void helpPopupClosesOnTouchOrBackAndBackLeaves() {
        MainActivity activity = StartTest.startAtCentre();
        activity.findViewById(R.id.helpBtn).performClick();
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(popup.isShowing());

        activity.findViewById(R.id.helpBtn).performClick();
        popup = latestPopup();
        // With a popup up, the first back only closes it; the second back finishes the activity.
        activity.onBackPressed();
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void markerTapPicksTheInfoWindowOfItsColour() {
        MainActivity activity = StartTest.startAtCentre();
        assertFalse(activity.map.markerClickListener.b(marker(activity, 11)));
        View window = activity.map.infoWindowAdapter.a(marker(activity, 11));
        assertEquals(0xFFEE4811, ((ColorDrawable) window.getBackground()).getColor());
        assertEquals("10", ((TextView) window.findViewById(R.id.title)).getText().toString());
        assertEquals("Parada 11", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        assertNull(activity.map.infoWindowAdapter.b(marker(activity, 11)));

        activity.map.markerClickListener.b(marker(activity, 12));
        window = activity.map.infoWindowAdapter.a(marker(activity, 12));
        assertEquals(0xFFFF8000, ((ColorDrawable) window.getBackground()).getColor());
    }

    @Test
    public void savedLineAndRouteReopen() {
        StartTest.freshInstall();
        // Granted before setup, as startAtCentre does, but freshInstall leaves no last known
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        StartTest.settle();
        first.get().onItemClicked(1, false);
        first.pause().stop().destroy();

        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        StartTest.settle();
        assertEquals("10", next.currentLine);
        assertEquals(1, next.routeIndex);
        assertEquals(-31.4401, next.map.polylines.get(0).points.get(0).latitude, 1e-4);

        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("favLine", "99").putInt("favRoute", 0).commit();
        next = Robolectric.setupActivity(MainActivity.class);
        StartTest.settle();
        assertEquals("10", next.currentLine);
        assertEquals(-31.4201, next.map.polylines.get(0).points.get(0).latitude, 1e-4);
    }

    @Test
    public void findRouteDirectionAndRemoveDuplicateIds() {
        // Built with new and never set up; the test fills routes with id and name pairs and sets
        // routeIndex itself.
        MainActivity activity = new MainActivity();
        activity.routes.add(new String[]{"11", "L10 ida"});
        activity.routes.add(new String[]{"12", "L10 vuelta"});
        activity.routes.add(new String[]{"13", "L10 norte"});
        activity.routes.add(new String[]{"14", "L10 sur"});
        // "12,11" gives 11 and 0, while "12" and "111,5" both give 12 and 1. With routeIndex 1,
        // "5,13" gives 13 and 0.
        assertEquals(Arrays.asList("11", "0"), Arrays.asList(activity.findRouteDirection("12,11")));
        assertEquals(Arrays.asList("12", "1"), Arrays.asList(activity.findRouteDirection("12")));
        assertEquals(Arrays.asList("12", "1"), Arrays.asList(activity.findRouteDirection("111,5")));
        activity.routeIndex = 1;
        assertEquals(Arrays.asList("13", "0"), Arrays.asList(activity.findRouteDirection("5,13")));

        // Only the first copy of each id stays, in its place. In "5,,5," the empty id between
        // commas survives once, giving "5,".
        assertEquals("5,3", activity.removeDuplicateIds("5,3,5"));
        assertEquals("10,11", activity.removeDuplicateIds("10,11,10"));
        assertEquals("5,", activity.removeDuplicateIds("5,,5,"));
    }
}
