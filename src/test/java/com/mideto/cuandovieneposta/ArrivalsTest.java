/*
 * Checks the arrivals popup that a stop's info window opens, with answers coming from
 * ArrivalServers in a child JVM. Each test writes its buses with serve, starts the app at the
 * centre, and taps a stop with tapInfoWindow, which waits for a newer popup and reads its text
 * rows. The cases cover JSON answers, SOAP answers with JSON empty or off, a stop with no data, no
 * network, unreadable answers, and closing during loading. stopServers ends every process a test
 * launched.
 */
package com.mideto.cuandovieneposta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import arrivals.ArrivalServers;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {
    /**
     * Child JVMs started by serve in the current test; emptied by stopServers.
     */
    private final List<Process> running = new ArrayList<Process>();

    @After
    public void stopServers() throws InterruptedException {
        // All processes are signalled before any is awaited, and waiting for each exit keeps a
        // following serve from finding ports 443 or 80 still bound.
        for (Process servers : running)
            servers.destroy();
        for (Process servers : running)
            servers.waitFor();
        running.clear();
    }

    /**
     * Writes one bus per line in ArrivalServers' format to a temp file. json false passes port 0,
     * which leaves the HTTPS service off, while SOAP always runs on 80. With no buses the file is
     * empty and every lookup finds nothing.
     */
    private void serve(boolean json, boolean maintenance, String... buses) throws Exception {
        File file = File.createTempFile("arrivals", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), Arrays.asList(buses));
        running.add(ArrivalServers.launch(file, json ? 443 : 0, 80, maintenance));
    }

    /** Taps the stop's info window as the map does and waits for the loader's answer. */
    static List<String> tapInfoWindow(MainActivity activity, int stopId) throws InterruptedException {
        activity.map.infoWindowClickListener.a(MapJobsTest.marker(activity, stopId));
        // The popup showing right after the tap; a different latest popup means an answer has been
        // shown.
        PopupWindow waiting = MapJobsTest.latestPopup();
        // Up to 200 rounds of 50 ms, about ten seconds. If nothing new appears, rows come from the
        // waiting popup.
        for (int i = 0; i < 200 && MapJobsTest.latestPopup() == waiting; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return rows(MapJobsTest.latestPopup());
    }

    static List<String> rows(PopupWindow popup) {
        // Every child of arrival_inner_layout must be a TextView, or the cast fails.
        LinearLayout layout = (LinearLayout) popup.getContentView().findViewById(R.id.arrival_inner_layout);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < layout.getChildCount(); i++)
            rows.add(((TextView) layout.getChildAt(i)).getText().toString());
        return rows;
    }

    @Test
    public void jsonServiceTimes() throws Exception {
        // Four buses are under JSON keys 11 and 1012, due in 5, 1, 0 and -3 minutes; the third has
        // no unit and the fourth is unit 777. The -3 bus is served with ya_paso true and is
        // expected to get no row. The unitless bus due now shows as SIGUIENTE, and 1 minute is
        // singular.
        serve(true, false, "11 1012 C12 142 2315 - 5", "11 1012 C12 142 9 - 1", "11 1012 C12 142 - - 0",
                "11 1012 C12 142 777 - -3", "11 1013 C13 142 55 - 2");
        MainActivity activity = StartTest.startAtCentre();
        List<String> rows = tapInfoWindow(activity, 12);
        assertEquals(Arrays.asList("10 Parada 12", "UNIDAD 2315: arribando en 5 minutos aprox.",
                "10 Parada 12", "UNIDAD 9: arribando en 1 minuto aprox.",
                "10 Parada 12", "SIGUIENTE: arribando ahora."), rows.subList(0, 6));
        assertEquals(7, rows.size());
        assertTrue(rows.get(6).startsWith("NOTA: estos tiempos"));
        assertTrue(MapJobsTest.latestPopup().isShowing());
    }

    @Test
    public void soapServiceWhenJsonHasNothingOrIsDown() throws Exception {
        // The leading "- -" gives the JSON service nothing, so only SOAP answers for stop code C12
        // and line code 142, and the line code 150 bus never matches. The unitless bus is named by
        // its flag, with the underscore turned into a space.
        String[] buses = {"- - C12 142 2302 - 6", "- - C12 142 - A_Barrio_Jardín 12", "- - C12 150 11 - 3"};
        serve(true, false, buses);
        MainActivity activity = StartTest.startAtCentre();
        List<String> expected = Arrays.asList("10 Parada 12", "Unidad 2302: 6 min.", "10 Parada 12",
                "A Barrio Jardín: 12 min.");
        assertEquals(expected, tapInfoWindow(activity, 12).subList(0, 4));

        // Second round with the JSON service off altogether must give the same rows.
        stopServers();
        serve(false, false, buses);
        activity.onBackPressed();
        assertEquals(expected, tapInfoWindow(activity, 12).subList(0, 4));
    }

    @Test
    public void nothingKnownForTheStop() throws Exception {
        // The only bus is keyed 1011 and C11, so stop 12 gets the no-data message plus one more
        // row.
        serve(true, false, "11 1011 C11 142 2315 - 5");
        MainActivity activity = StartTest.startAtCentre();
        List<String> rows = tapInfoWindow(activity, 12);
        assertEquals("No hay datos para esta parada en este momento.", rows.get(0));
        assertEquals(2, rows.size());
    }

    @Test
    public void noConnection() throws Exception {
        MainActivity activity = StartTest.startAtCentre();
        // The title is read straight after the click, without idling the looper or waiting for a
        // new popup.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.map.infoWindowClickListener.a(MapJobsTest.marker(activity, 12));
        TextView title = (TextView) MapJobsTest.latestPopup().getContentView().findViewById(R.id.arrival_title);
        assertTrue(title.getText().toString().startsWith("No se pudo establecer la conexión."));
    }

    @Test
    public void lineWithoutCodeReportsConnectionAndUnreadableAnswers() throws Exception {
        MainActivity activity = StartTest.startAtCentre();
        activity.onLineClicked("45", false);
        MapJobsTest.moveCamera(activity, -31.3621, -64.1888);
        assertEquals(Arrays.asList(292, 301, 302, 303), MapJobsTest.markerIds(activity));
        List<String> rows = tapInfoWindow(activity, 302);
        assertEquals("No es posible establecer una conexión con el servidor en este momento.", rows.get(0));

        // No buses, and the JSON service replies with its HTML maintenance page instead of JSON.
        serve(true, true);
        activity.onBackPressed();
        rows = tapInfoWindow(activity, 302);
        assertEquals(Arrays.asList("\nSe ha producido un error interpretando esta respuesta."), rows);
    }

    @Test
    public void closingWhileLoadingLeavesNothingShown() throws Exception {
        serve(true, false, "11 1012 C12 142 2315 - 5");
        MainActivity activity = StartTest.startAtCentre();
        activity.map.infoWindowClickListener.a(MapJobsTest.marker(activity, 12));
        PopupWindow waiting = MapJobsTest.latestPopup();
        // Back comes before the looper has run at all. After two settles the latest popup must
        // still be the waiting one, now hidden, so no answer popup was opened afterwards.
        activity.onBackPressed();
        StartTest.settle();
        StartTest.settle();
        assertSame(waiting, MapJobsTest.latestPopup());
        assertFalse(waiting.isShowing());
    }
}
