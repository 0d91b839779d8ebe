/*
 * Fetches upcoming bus arrivals for one stop and line and shows them in a popup over the main
 * activity. fetchArrivals checks connectivity, then a JsonArrivalsTask does an HTTPS GET in the
 * background. On an HTTP error, a parse error or no usable entries, fallBackToSoap starts a
 * SoapArrivalsTask that posts a SOAP envelope instead. Both paths turn each arrival into two text
 * lines and post an ArrivalsPopupTask to the UI thread, which replaces the popup with either those
 * lines or an error message chosen by a numeric code. The caller's semaphore keeps popup updates
 * from overlapping.
 */
package com.mideto.cuandovieneposta;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ArrivalsLoader {

    /**
     * The JSON request is addressed by routeId and stopCode, while the SOAP request sends stopId
     * and lineCode. lineName and stopName only form the header line printed above each arrival.
     */
    private final String stopName;
    private final String lineCode;
    private final String stopCode;
    private final String stopId;
    private final String lineName;
    private final String routeId;

    /**
     * Not final: showPopup replaces it with each new window, and setPopup lets the owner swap it.
     * ArrivalsPopupTask.run draws nothing while it is null.
     */
    private PopupWindow popup;
    private final MainActivity activity;
    /**
     * Supplied by the caller so that other holders of the same semaphore can block popup updates;
     * run uses tryAcquire, so an update that finds it taken is dropped rather than queued.
     */
    private final Semaphore updateLock;

    ArrivalsLoader(MainActivity activity, PopupWindow popup,
                   String stopId, String stopCode, String routeId, String lineName, String lineCode,
                   String stopName, Semaphore updateLock) {
        this.activity = activity;
        this.popup = popup;
        this.stopId = stopId;
        this.stopCode = stopCode;
        this.routeId = routeId;
        this.lineName = lineName;
        this.lineCode = lineCode;
        this.stopName = stopName;
        this.updateLock = updateLock;
    }

    /**
     * Runnable posted through runOnUiThread. It carries either a list of text lines to display or
     * a message code, and run picks which popup content to build from them.
     */
    private class ArrivalsPopupTask implements Runnable {
        int messageType;
        List<String> lines;

        ArrivalsPopupTask(List<String> lines) {
            this.lines = lines;
            // -1 matches none of the message codes 1 to 5, so run falls through to the list
            // branch.
            this.messageType = -1; // sentinel value
        }

        /**
         * Codes as run reads them: 1 means no connection, 2 and 4 mean a changed protocol (4 also
         * a daily query limit), 3 an expired session and 5 an unreadable response. The empty list
         * keeps the lines field non-null.
         */
        ArrivalsPopupTask(int messageType) {
            this.messageType = messageType;
            this.lines = new ArrayList<>();
        }

        /**
         * Dismisses any previous popup, inflates a new arrival_details layout at the given pixel
         * size, shows it centred on the activity's content view and hands the new window to the
         * activity. Callers fill arrival_inner_layout afterwards through the popup field, which
         * this method has just reassigned.
         */
        private void showPopup(int width, int height) {
            if (null != popup)
                popup.dismiss();

            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.arrival_details, null, false);
            popup = new PopupWindow(
                    layout, width, height, false);

            popup.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), ""));
            popup.showAtLocation((View) activity.findViewById(android.R.id.content),
                    Gravity.CENTER, 0, 0);

            // store this window in the main activity
            activity.setPopupWindow(popup);
        }

        /**
         * Opens a fresh popup of the given size and fills it with a single message line. When
         * isConnectionError is true, a second line in a different colour follows, telling the user
         * the data server may be down and that arrival times may be unreliable.
         */
        private void showMessage(int width, int height, String messageText,
                                 Boolean isConnectionError) {
            showPopup(width, height);
            Resources resources = activity.getResources();
            DisplayMetrics metrics = resources.getDisplayMetrics();
            LinearLayout layout = popup
                    .getContentView().findViewById(R.id.arrival_inner_layout);

            // Clears any children the inflated layout already defines, so only the message views
            // added here are shown.
            layout.removeAllViews();
            TextView textView = new TextView(activity);
            textView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            textView.setText(messageText);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            textView.setTextColor(0xFF3FB9E5);
            // 3 dp converted to pixels: at a density of 2.0 this gives 6 px on every side.
            int padding = (int) (3 * metrics.density);
            textView.setPadding(padding, padding, padding, padding);
            layout.addView(textView);

            if (isConnectionError) {
                TextView textViewNote = new TextView(activity);
                textViewNote.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                textViewNote.setText("\n" +
                        "NOTA: puede deberse a una caída en el servidor de datos," +
                        " el cual es TOTALMENTE AJENO a esta aplicación.\n" +
                        "No es una garantía, pero puedes tener más suerte " +
                        "consultando alguna de las paradas cercanas." +
                        "\nRecuerde que algunos recorridos y paradas podrían no estar actualizados," +
                        " que algunas unidades podrían no estar monitoreadas y que los tiempos de" +
                        " llegada podrían no ser confiables. Si te sirve, bien.");
                textViewNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                textViewNote.setTextColor(0xFFFF2222);
                textViewNote.setPadding(padding, padding, padding, padding);
                layout.addView(textViewNote);
            }
        }

        /**
         * All popup drawing happens only when the semaphore permit is free and a popup exists;
         * otherwise the update is skipped. The permit is released once the content has been built.
         */
        @Override
        public void run() {
            // lock arrivals loader while this updates the UI
            if (updateLock.tryAcquire()) {

                if (popup != null) {
                    Resources resources = activity.getResources();
                    DisplayMetrics metrics = resources.getDisplayMetrics();
                    // Popups take 75% of the screen width, so a 1080 px wide screen gives 810 px.
                    // Message popups use a fixed height of 143 dp.
                    float width = (float) (0.75 * metrics.widthPixels);
                    float height = 143 * metrics.density;

                    // Any message code is checked first; only the sentinel -1 reaches the list
                    // branch. An empty list there ends in the generic "no data" message.
                    if (messageType == 1) {
                        showMessage((int) width, (int) height, "No es posible establecer una " +
                                "conexión con el servidor en este momento.", true);
                    } else if (messageType == 2) {
                        showMessage((int) width, (int) height,
                                "\nEl protocolo de comunicación ha sido modificado. No es posible " +
                                        "establecer una conexión con el servidor en este momento.", false);
                    } else if (messageType == 3) {
                        showMessage((int) width, (int) height,
                                "\nLa sesión ha caducado y no es posible iniciar una nueva en este momento.", false);
                    } else if (messageType == 4) {
                        showMessage((int) width, (int) height,
                                "\nEl protocolo de comunicación ha sido modificado o has excedido "
                                        + "el límite de consultas diarias.", false);
                    } else if (messageType == 5) {
                        showMessage((int) width, (int) height,
                                "\nSe ha producido un error interpretando esta respuesta.", false);
                    } else if (lines.size() != 0) {
                        // this corresponds to the 22 + 80 values below
                        final float DP2PIXEL = resources.getDisplayMetrics().density;
                        final float REAL_ROW_SIZE = DP2PIXEL * 22;
                        final float EXTRA_SPACE = DP2PIXEL * 80;

                        // The height grows with the row count up to 70% of the screen. For
                        // example, 4 lines at density 2.0 give 4 × 44 + 160 = 336 px, which is
                        // under the cap of 1344 px on a 1920 px tall screen.
                        height = Math.min(lines.size() * REAL_ROW_SIZE + EXTRA_SPACE,
                                (float) (0.7 * metrics.heightPixels));

                        showPopup((int) width, (int) height);

                        LinearLayout layout = popup.getContentView().findViewById(R.id.arrival_inner_layout);

                        layout.removeAllViews();
                        int i = 0;
                        // The lines come in pairs of header then arrival, so the even/odd colour
                        // switch gives headers one colour and arrival times another.
                        for (String line : lines) {
                            TextView textView = new TextView(activity);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            textView.setText(line);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                            textView.setTextColor(i % 2 == 0 ? 0xFF3FB9E5 : 0xFF665665);
                            int padding = (int) (3 * metrics.density);
                            textView.setPadding(padding, padding, padding, padding);
                            layout.addView(textView);
                            i++;
                        }

                        // A closing note, added after all arrival rows, says the times are for the
                        // currently selected line only and that other lines at the stop are chosen
                        // from the bottom bar.
                        TextView textViewNote = new TextView(activity);
                        textViewNote.setLayoutParams(new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        textViewNote.setText("NOTA: estos tiempos de llegada corresponden a la línea actualmente elegida." +
                                " Si más de una línea se detiene en esta parada, puede consultar sus tiempos" +
                                " de llegada seleccionandolas primero en el menú de la barra inferior.\n" +
                                "Recuerde que algunos recorridos y paradas podrían no estar actualizados," +
                                " que algunas unidades podrían no estar monitoreadas y que los tiempos de" +
                                " llegada podrían no ser confiables. Si te sirve, bien.");
                        textViewNote.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                        textViewNote.setTextColor(0xFFFF2222);
                        int padding = (int) (3 * metrics.density);
                        textViewNote.setPadding(padding, padding, padding, padding);
                        layout.addView(textViewNote);
                    } else {
                        // Reached with the sentinel code and an empty list, for example when
                        // neither request produced an arrival.
                        showMessage((int) width, (int) height, "No hay datos para esta parada en este momento.", true);
                    }
                }
                // Released only inside the successful tryAcquire branch, so a skipped update never
                // returns a permit it did not take.
                updateLock.release();
            }
        }
    }

    /**
     * Fallback request, run on the SoapArrivalsTask thread. It POSTs the SOAP envelope and reads
     * the first RecuperarProximosArribosResult element, whose text is itself a JSON document. It
     * then builds the same two-line pairs as the JSON path. Every outcome posts exactly one
     * ArrivalsPopupTask, either with the lines or with an error code.
     */
    private Void requestSoapArrivals(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri)
                .openConnection();
        InputStream in = null;
        OutputStream out = null;

        try {
            // connect to the service
            connection.setReadTimeout(4000);
            connection.setConnectTimeout(5000);
            // The SOAPAction header and the XML content type must match what the service expects
            // for this operation.
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("SOAPAction",
                    "http://clsw.smartmovepro.net/RecuperarProximosArribos");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");

            // stopId and lineCode are inserted into the envelope exactly as given, with no
            // escaping.
            String SOAPPostBody = "<v:Envelope" +
                    " xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"" +
                    " xmlns:d=\"http://www.w3.org/2001/XMLSchema\"" +
                    " xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\"" +
                    " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "<v:Header />" +
                    "<v:Body>" +
                    "<RecuperarProximosArribos" +
                    " xmlns=\"http://clsw.smartmovepro.net/\" id=\"o0\" c:root=\"1\">" +
                    "<identificadorParada i:type=\"d:string\">" + stopId + "</identificadorParada>" +
                    "<codigoLineaParada i:type=\"d:int\">" + lineCode + "</codigoLineaParada>" +
                    "<codigoAplicacion i:type=\"d:int\">YOUR_APP_ID</codigoAplicacion>" +
                    "<localidad i:type=\"d:string\">CÓRDOBA</localidad>" +
                    "<usuario i:type=\"d:string\">WEB.CORDOBA</usuario>" +
                    "<clave i:type=\"d:string\">YOUR_PASSWORD</clave>" +
                    "</RecuperarProximosArribos>" +
                    "</v:Body>" +
                    "</v:Envelope>";

            // The body must be written to the output stream before the response is requested.
            out = connection.getOutputStream();
            byte[] bytesToSend = SOAPPostBody.getBytes("UTF-8");
            out.write(bytesToSend);

            connection.connect();

            in = connection.getInputStream();
            String response = readStream(in);

            List<String> lines = new ArrayList<>();

            // The response is parsed as a DOM tree; only the text content of the first matching
            // element is used.
            Document doc = DocumentBuilderFactory.newInstance()
                    .newDocumentBuilder().parse(new InputSource(new StringReader(response)));
            NodeList nodes = doc.getElementsByTagName("RecuperarProximosArribosResult");

            // When the element is missing or CodigoEstado is non-zero, lines stays empty and the
            // popup shows the "no data" message.
            if (nodes.getLength() > 0) {
                String json = nodes.item(0).getTextContent();
                JSONObject jobject = new JSONObject(json);
                if (jobject.getInt("CodigoEstado") == 0) {
                    JSONArray jarr = (JSONArray) jobject.get("arribos");
                    for (int k = 0; k < jarr.length(); k++) {
                        try {
                            JSONObject jobj = jarr.getJSONObject(k);
                            // An entry carrying any error message is skipped. A JSONException
                            // inside one entry only drops that entry, not the whole response.
                            if (jobj.getString("MensajeError").length() != 0)
                                continue;

                            String arrivalString = "";
                            String coche = "";
                            // Prefers the route description as the label. The unit identifier is
                            // read only when the description is empty or missing, so at most one
                            // of arrivalString and coche is non-empty after this block.
                            try {
                                String bandera = jobj.getString("DescripcionBandera");
                                if ((null != bandera) && (bandera.length() != 0)) {
                                    arrivalString = bandera + ": ";
                                } else {
                                    coche = jobj.getString("IdentificadorCoche");
                                }
                            } catch (JSONException jsonException) {
                                try {
                                    coche = jobj.getString("IdentificadorCoche");
                                } catch (JSONException e) {
                                    // keep the empty unit
                                }
                            }

                            // Examples: a description "Centro" gives "Centro: ", unit "512" with
                            // no description gives "Unidad 512: ", and neither gives "Siguiente:
                            // ".
                            if ((arrivalString.length() == 0) && ((null == coche) || (coche.length() == 0)))
                                arrivalString = "Siguiente: ";
                            else if ((null != coche) && (coche.length() > 0))
                                arrivalString = "Unidad " + coche + ": ";

                            // Entries with an empty arrival text add nothing. Otherwise two lines
                            // are added: the line and stop header, then the label followed by the
                            // arrival text.
                            String arribo = jobj.getString("Arribo");
                            if ((null != arribo) && (arribo.length() > 0)) {
                                arrivalString += arribo;
                                // add the line name and stop name
                                lines.add(lineName + " " + stopName);

                                lines.add(arrivalString);
                            }
                        } catch (JSONException entryException) {
                            // skip entries that cannot be read
                        }
                    }
                }  // check error code
            } // nodes

            activity.runOnUiThread(new ArrivalsPopupTask(lines));

        } catch (IOException e) {
            // A network failure posts code 1, which also shows the server-down note. XML, JSON and
            // argument errors post code 5.
            activity.runOnUiThread(new ArrivalsPopupTask(1));
        } catch (JSONException e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (FactoryConfigurationError e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (DOMException e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (IllegalArgumentException e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (SAXException e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (ParserConfigurationException e) {
            activity.runOnUiThread(new ArrivalsPopupTask(5));
        } catch (IndexOutOfBoundsException e) {
            // An index error posts code 4, shown as a changed protocol or an exceeded daily limit.
            activity.runOnUiThread(new ArrivalsPopupTask(4));
        } finally {
            // The connection and both streams are released on every path, including after the
            // catch blocks have posted their message.
            connection.disconnect();
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }

        // Always null; the AsyncTask result type is Void and all output goes through
        // runOnUiThread.
        return null;
    }

    /**
     * Starts the SOAP request only if lineCode, stopId and lineName are all non-empty. Otherwise
     * it shows the outcome of the JSON attempt: a non-negative resultCode becomes that message,
     * and -1 becomes an empty list, which run shows as "no data". When SOAP does run, the JSON
     * result code is discarded.
     */
    private void fallBackToSoap(int resultCode) {
        if ((null == lineCode) || (lineCode.length() <= 0) || (null == stopId) || (stopId.length() <= 0) ||
                (null == lineName) || (lineName.length() <= 0)) {
            if (resultCode >= 0) {
                activity.runOnUiThread(new ArrivalsPopupTask(resultCode));
            } else {
                List<String> lines = new ArrayList<>();
                activity.runOnUiThread(new ArrivalsPopupTask(lines));
            }
            return;
        }

        // call SOAP request
        new SoapArrivalsTask().execute("http://clswcordoba.smartmovepro.net/ModuloParadas/SWParadas.asmx");
    }

    /**
     * Primary request, run on the JsonArrivalsTask thread. It GETs a JSON array for routeId and
     * stopCode and turns each valid, not-yet-passed entry into a header line and an arrival line.
     * Any failure, or a response with no usable entry, is handed to fallBackToSoap together with
     * the matching message code.
     */
    private Void requestJsonArrivals(String uri) throws IOException {
        // Path segments are appended in order, giving base/routeId/stopCode.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(uri + "/" + routeId + "/" + stopCode)
                .openConnection();
        InputStream in = null;

        try {
            // connect to the service
            connection.setReadTimeout(4000);
            connection.setConnectTimeout(5000);
            connection.setRequestMethod("GET");

            // expecting 200 OK response code
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is treated like a connection failure (code 1) and tries
            // SOAP.
            if (responseCode != HttpsURLConnection.HTTP_OK) {
                fallBackToSoap(1);
                return null;
            }

            List<String> lines = new ArrayList<>();

            in = connection.getInputStream();
            String response = readStream(in);
            JSONArray jarr = new JSONArray(response);
            for (int k = 0; k < jarr.length(); k++) {
                try {
                    JSONObject jobj = jarr.getJSONObject(k);
                    // Entries with a non-zero error flag, and buses already marked as passed, are
                    // skipped. A JSONException drops only the current entry.
                    if (jobj.getInt("error") != 0)
                        continue;

                    JSONObject results = jobj.getJSONObject("resultados");

                    // skip the bus if it has already passed
                    if (results.getBoolean("ya_paso"))
                        continue;

                    // The unit number is optional; if it is missing the label falls back to
                    // "SIGUIENTE: ".
                    String unit = "";
                    try {
                        unit = results.getString("numero_interno");
                    } catch (JSONException jsonException) {
                        // keep the empty unit
                    }

                    String arrivalString = (null != unit) && (unit.length() > 0) ?
                            "UNIDAD " + unit + ": " : "SIGUIENTE: ";

                    String arrivingMinutes = results.getString("tiempo_minutos");
                    // The minutes field is compared as text: "0" gives "arribando ahora.", "1"
                    // gives "arribando en 1 minuto aprox." and "7" gives "arribando en 7 minutos
                    // aprox.".
                    String arrivingText = arrivingMinutes.equals("0") ? "arribando ahora." :
                            "arribando en " + arrivingMinutes + (arrivingMinutes.equals("1") ?
                                    " minuto aprox." : " minutos aprox.");

                    // add the line name and stop name
                    lines.add(lineName + " " + stopName);

                    lines.add(arrivalString + arrivingText);
                } catch (JSONException entryException) {
                    // skip entries that cannot be read
                }
            }

            // Only a non-empty result is shown directly; an empty one tries SOAP with -1 so that,
            // if SOAP cannot run either, the "no data" message appears.
            if (lines.size() > 0) {
                activity.runOnUiThread(new ArrivalsPopupTask(lines));
            } else {
                fallBackToSoap(-1); // no data
            }

        } catch (IOException e) {
            // IOException maps to code 1, a malformed array to 5 and index errors to 4, each
            // passed to the SOAP fallback.
            fallBackToSoap(1);
        } catch (JSONException e) {
            fallBackToSoap(5);
        } catch (IndexOutOfBoundsException e) {
            fallBackToSoap(4);
        } finally {
            connection.disconnect();
            if (in != null) {
                in.close();
            }
        }

        return null;
    }

    /**
     * Runs requestSoapArrivals off the UI thread with the endpoint as its only argument. An
     * IOException that escapes it, such as one thrown while closing the streams, still posts code
     * 1.
     */
    private class SoapArrivalsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try {
                return requestSoapArrivals(urls[0]);
            } catch (IOException e) {
                activity.runOnUiThread(new ArrivalsPopupTask(1));
            }
            return null;
        }
    }

    /**
     * Runs requestJsonArrivals off the UI thread with the base URL as its only argument. Any
     * IOException that escapes it posts code 1 directly, without trying SOAP.
     */
    private class JsonArrivalsTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urls) {
            try {
                return requestJsonArrivals(urls[0]);
            } catch (IOException e) {
                activity.runOnUiThread(new ArrivalsPopupTask(1));
            }
            return null;
        }
    }

    // convert InputStream to String
    public String readStream(InputStream in) throws IOException {
        // Decodes the whole stream as UTF-8 into one string, reading 1024 chars at a time into a
        // builder that starts with room for 3 KB.
        StringBuilder sb = new StringBuilder(3 * 1024);
        Reader r = new InputStreamReader(in, "UTF-8");
        final int BUFFER_SIZE = 1024;
        char[] buf = new char[BUFFER_SIZE];
        int charsRead;

        // Loops until read returns -1. A zero-length read appends nothing and simply reads again.
        while ((charsRead = r.read(buf, 0, BUFFER_SIZE)) >= 0) {
            if (charsRead > 0) {
                sb.append(buf, 0, charsRead);
            }
        }
        // Closing the reader also closes the wrapped stream, so callers' later close calls find it
        // already closed.
        r.close();

        return sb.toString();
    }

    /**
     * False when there is no active network or the active one is not connected.
     */
    private boolean hasNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Entry point, meant to be called on the UI thread. Without a network it only rewrites the
     * title of the current popup, so popup must already be set. With a network it uses the JSON
     * service when routeId and stopCode are present and SOAP otherwise.
     */
    public void fetchArrivals() {
        if (hasNetwork()) {
            // Without a route or stop code the JSON URL cannot be built, so SOAP is tried with -1,
            // which means "no data" if SOAP also lacks its parameters.
            if ((null == routeId) || (routeId.length() <= 0) || (null == stopCode) || (stopCode.length() <= 0)) {
                fallBackToSoap(-1);
            } else {
                // call JSON request
                new JsonArrivalsTask().execute("https://cordobus.apps.cordoba.gob.ar/data/distancia_y_tiempo");
            }
        } else {
            // The existing popup is reused here rather than replaced; its title view shows the
            // connectivity message.
            TextView tv = popup.getContentView().findViewById(R.id.arrival_title);
            tv.setText("No se pudo establecer la conexión." +
                    " Verifique que su dispositivo se encuentre conectado a Internet.");
        }
    }

    /**
     * Replaces the popup that later updates dismiss and draw into; setting null makes run skip
     * drawing.
     */
    public void setPopup(PopupWindow popup) {
        this.popup = popup;
    }
}
