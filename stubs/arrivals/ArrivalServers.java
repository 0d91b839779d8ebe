// Stand-ins for the two arrival-time servers that ArrivalsLoader asks, which can't be had here:
// the JSON service (HTTPS, GET /data/distancia_y_tiempo/{route id}/{stop CodeGo}) and the SOAP
// service (HTTP, POST /ModuloParadas/SWParadas.asmx, RecuperarProximosArribos). Both compute
// their answers from one arrivals file given at their start, one bus a line:
//   routeId codeGo stopCode lineCode unit flag minutes
// routeId and codeGo are the JSON service's keys, stopCode and lineCode the SOAP service's; "-"
// leaves a key, the unit or the flag out, so a bus only the SOAP service knows has "- -" first.
// minutes is when the bus reaches the stop, counted from the start; a bus whose time has gone is
// reported as passed. The HTTPS certificate is the self-signed one in stub.p12 beside this file.
// Run it in its own JVM: java -cp target/classes arrivals.ArrivalServers FILE JSON_PORT SOAP_PORT
// [maintenance], until its standard input closes; a port of 0 leaves that service off, and "maintenance" makes the JSON service
// answer every request with its maintenance page, which is not JSON.
package arrivals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ArrivalServers {
    private static final String READY = "Arrival servers up";
    private static final File KEYSTORE = new File("stubs/arrivals/stub.p12");

    private static final class Bus {
        String routeId, codeGo, stopCode, lineCode, unit, flag;
        long arrivesAt;
    }

    private final List<Bus> buses = new ArrayList<Bus>();

    private ArrivalServers(File arrivals) throws IOException {
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(arrivals.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#"))
                continue;
            Bus bus = new Bus();
            bus.routeId = f[0];
            bus.codeGo = f[1];
            bus.stopCode = f[2];
            bus.lineCode = f[3];
            bus.unit = f[4].equals("-") ? "" : f[4];
            bus.flag = f[5].equals("-") ? "" : f[5].replace('_', ' ');
            bus.arrivesAt = start + Long.parseLong(f[6]) * 60000;
            buses.add(bus);
        }
    }

    /** Starts the stand-ins in a JVM of their own, as main does, and returns once they listen. */
    public static Process launch(File arrivals, int jsonPort, int soapPort, boolean maintenance) throws IOException {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                "target/classes", ArrivalServers.class.getName(), arrivals.getPath(), Integer.toString(jsonPort),
                Integer.toString(soapPort), maintenance ? "maintenance" : "").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!READY.equals(line))
            throw new IOException("arrival servers did not start: " + line);
        return process;
    }

    public static void main(String[] args) throws Exception {
        final ArrivalServers s = new ArrivalServers(new File(args[0]));
        int jsonPort = Integer.parseInt(args[1]);
        int soapPort = Integer.parseInt(args[2]);
        final boolean maintenance = args.length > 3 && args[3].equals("maintenance");
        List<HttpServer> servers = new ArrayList<HttpServer>();
        if (jsonPort != 0) {
            HttpsServer json = httpsServer(jsonPort);
            json.createContext("/data/distancia_y_tiempo/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String[] keys = exchange.getRequestURI().getPath().split("/");
                    if (maintenance)
                        reply(exchange, "text/html", "<html><body>Servicio en mantenimiento</body></html>");
                    else
                        reply(exchange, "application/json", s.jsonArrivals(keys[keys.length - 2], keys[keys.length - 1]));
                }
            });
            servers.add(json);
        }
        if (soapPort != 0) {
            HttpServer soap = HttpServer.create(new InetSocketAddress("127.0.0.1", soapPort), 0);
            soap.createContext("/ModuloParadas/SWParadas.asmx", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    reply(exchange, "text/xml; charset=utf-8", s.soapArrivals(element(body, "identificadorParada"),
                            element(body, "codigoLineaParada")));
                }
            });
            servers.add(soap);
        }
        for (HttpServer server : servers)
            server.start();
        System.out.println(READY);
        // Serves until its standard input closes, as when the JVM that launched it ends.
        while (System.in.read() >= 0) {
        }
        System.exit(0);
    }

    private static HttpsServer httpsServer(int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Minutes until the bus arrives, to the nearest one; negative once it has gone. */
    private static long minutesLeft(Bus bus) {
        return Math.round((bus.arrivesAt - System.currentTimeMillis()) / 60000.0);
    }

    String jsonArrivals(String routeId, String codeGo) {
        StringBuilder out = new StringBuilder("[");
        for (Bus bus : buses) {
            if (!bus.routeId.equals(routeId) || !bus.codeGo.equals(codeGo))
                continue;
            long minutes = minutesLeft(bus);
            if (out.length() > 1)
                out.append(',');
            out.append("{\"error\":0,\"resultados\":{\"ya_paso\":").append(minutes < 0)
                    .append(",\"numero_interno\":").append(quote(bus.unit))
                    .append(",\"tiempo_minutos\":").append(quote(Long.toString(minutes))).append("}}");
        }
        return out.append(']').toString();
    }

    String soapArrivals(String stopCode, String lineCode) {
        StringBuilder json = new StringBuilder("{\"CodigoEstado\":0,\"MensajeEstado\":\"\",\"arribos\":[");
        boolean first = true;
        for (Bus bus : buses) {
            long minutes = minutesLeft(bus);
            if (!bus.stopCode.equals(stopCode) || !bus.lineCode.equals(lineCode) || minutes < 0)
                continue;
            if (!first)
                json.append(',');
            first = false;
            json.append("{\"MensajeError\":\"\",\"DescripcionBandera\":").append(quote(bus.flag))
                    .append(",\"IdentificadorCoche\":").append(quote(bus.unit))
                    .append(",\"Arribo\":").append(quote(minutes == 0 ? "Arribando" : minutes + " min.")).append('}');
        }
        json.append("]}");
        String text = json.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<RecuperarProximosArribosResponse xmlns=\"http://clsw.smartmovepro.net/\">"
                + "<RecuperarProximosArribosResult>" + text + "</RecuperarProximosArribosResult>"
                + "</RecuperarProximosArribosResponse></soap:Body></soap:Envelope>";
    }
}
