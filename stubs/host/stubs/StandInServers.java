// Stand-ins for the servers the app and its library call, which are not to be had here: the app's
// REST server (usage log and push token), the geo service and the UDP log server. They answer on
// this machine under the host names the code and the settings give; stubs/hosts maps those names
// to 127.0.0.1 and the build's self-signed certificate (-Dstubs.keystore) is trusted by the JVM.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {
    /** Usage spans kept by UsoApp/NuevoUsoApp, in the order they arrived. */
    public static final List<Map<String, Object>> USAGE = Collections.synchronizedList(new ArrayList<>());
    /** Push token kept for each user id by the token URL, and every upload it was sent. */
    public static final Map<String, String> TOKENS = Collections.synchronizedMap(new HashMap<>());
    public static final List<Map<String, Object>> TOKEN_UPLOADS = Collections.synchronizedList(new ArrayList<>());
    /** JSON datagrams received by the log server. */
    public static final List<String> LOG_LINES = Collections.synchronizedList(new ArrayList<>());

    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static HttpsServer https;
    private static DatagramSocket udp;
    private static boolean printLogs;

    private StandInServers() {}

    /** Starts the servers, empty, unless they run already; printLog echoes each log datagram. */
    public static synchronized void start(boolean printLog) throws Exception {
        printLogs = printLog;
        if (https != null) return;
        USAGE.clear();
        TOKENS.clear();
        TOKEN_UPLOADS.clear();
        LOG_LINES.clear();
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/MMovilJS/UsoApp/NuevoUsoApp", json(StandInServers::usage));
        https.createContext("/MMovilJS/Usuario/ActualizarToken", json(StandInServers::token));
        https.createContext("/ServicioGoogle/Servicio.svc/ObtenerDireccionLista", json(StandInServers::addresses));
        https.start();
        udp = new DatagramSocket(7098, InetAddress.getLoopbackAddress());
        Thread logs = new Thread(StandInServers::receiveLogs, "log-server");
        logs.setDaemon(true);
        logs.start();
    }

    public static synchronized void stop() {
        if (https == null) return;
        https.stop(0);
        udp.close();
        https = null;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private interface Endpoint {
        Object answer(Map<String, Object> body);
    }

    /** Reads the JSON body, answers with the endpoint's object as JSON. */
    private static HttpHandler json(Endpoint endpoint) {
        return exchange -> {
            Map<String, Object> body = GSON.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, Object>>() {}.getType());
            send(exchange, GSON.toJson(endpoint.answer(body == null ? new HashMap<>() : body)));
        };
    }

    private static void send(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Keeps the span; Resultado is its number, -1 when a required field is missing. */
    private static Object usage(Map<String, Object> span) {
        for (String field : new String[]{"IdUsuario", "IdEmpresa", "Inicio", "Fin", "Identificador"})
            if (span.get(field) == null || String.valueOf(span.get(field)).isEmpty())
                return Collections.singletonMap("Resultado", -1);
        USAGE.add(span);
        System.out.println("[rest] usage span #" + USAGE.size() + ": " + span);
        return Collections.singletonMap("Resultado", USAGE.size());
    }

    /** Keeps the token of the user; "1" on success, "0" when the user or token is missing. */
    private static Object token(Map<String, Object> fields) {
        TOKEN_UPLOADS.add(fields);
        Object user = fields.get("IdUsuario"), token = fields.get("Token");
        if (user == null || token == null) return Collections.singletonMap("Resultado", "0");
        TOKENS.put(user.toString(), token.toString());
        System.out.println("[rest] token of user " + user + ": " + token);
        return Collections.singletonMap("Resultado", "1");
    }

    /** One Ubicacion per point of ListaDePuntos, made from that point's coordinates. */
    private static Object addresses(Map<String, Object> request) {
        List<Map<String, Object>> found = new ArrayList<>();
        Object points = request.get("ListaDePuntos");
        if (points instanceof List)
            for (Object item : (List<?>) points) {
                Map<?, ?> point = (Map<?, ?>) item;
                Map<String, Object> address = new HashMap<>();
                address.put("Id", point.get("Id"));
                address.put("Ubicacion", "Lat " + point.get("Latitud") + ", Lon " + point.get("Longitud"));
                found.add(address);
            }
        return Collections.singletonMap("ObtenerDireccionListaResult", found);
    }

    private static void receiveLogs() {
        DatagramSocket socket = udp;
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            String line = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            LOG_LINES.add(line);
            if (printLogs) System.out.println("[log] " + line);
        }
    }
}
