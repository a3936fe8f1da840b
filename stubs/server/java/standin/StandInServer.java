// Stand-in for the taxi company's server and the outside HTTP services the app calls (payment gateway, push
// registration, TMGeoservice, Yandex geocoder): one in-memory program for tests and for running the app here.
// TAS and push registration (/api/v2/) are served over HTTPS on localhost:8443 (certificate signed by the CA in
// src/main/res/raw/tm_ca_root_cert, which stubs/server/trust.p12 holds for the test JVM's default trust), the others
// over plain HTTP on localhost:8080 under /payment/, /tmgeoservice/ and /yandex/1.x/.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    static final String DATA_FILE = "stubs/server/data.json";
    /** PKCS12 (password "standin"): key and certificate for CN=localhost, SAN DNS:localhost, IP:127.0.0.1, signed by a
     *  CA made with openssl (req -x509, CA:TRUE) whose certificate is src/main/res/raw/tm_ca_root_cert (valid to 2048). */
    static final String KEYSTORE_FILE = "stubs/server/server.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    private static final String RUNNING_KEY = "standin.server.running";
    private static StandInServer instance;
    /** The stand-in some other class loader of this JVM started (e.g. another Robolectric sandbox): hooks go to it. */
    private final Object remote;

    final JsonObject data;
    final long dataTimestamp;
    final TaxiApi taxi;
    final PaymentGate payment;
    final GeoServices geo;
    private final Map<String, JsonObject> pushDevices = new LinkedHashMap<>();

    private final int httpsPort;
    private final int httpPort;
    private HttpsServer httpsServer;
    private HttpServer httpServer;
    private ExecutorService executor;

    StandInServer(int httpsPort, int httpPort) throws IOException {
        this.httpsPort = httpsPort;
        this.httpPort = httpPort;
        this.remote = null;
        File file = new File(DATA_FILE);
        data = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("localhost:8443", "localhost:" + httpsPort)).getAsJsonObject();
        dataTimestamp = file.lastModified() / 1000;
        geo = new GeoServices(this);
        taxi = new TaxiApi(this);
        payment = new PaymentGate(this);
    }

    private StandInServer(Object remote) {
        this.remote = remote;
        this.httpsPort = (Integer) delegate("getHttpsPort");
        this.httpPort = (Integer) delegate("getHttpPort");
        this.data = null;
        this.dataTimestamp = 0;
        this.taxi = null;
        this.payment = null;
        this.geo = null;
    }

    /** Starts the shared stand-in of this JVM (once) on the ports the app's resources name. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            Object running = System.getProperties().get(RUNNING_KEY);
            if (running != null && running.getClass() != StandInServer.class) {
                instance = new StandInServer(running);
                return instance;
            }
            try {
                StandInServer server = new StandInServer(Integer.getInteger("standin.httpsPort", 8443),
                        Integer.getInteger("standin.httpPort", 8080));
                server.listen();
                instance = server;
                System.getProperties().put(RUNNING_KEY, server);
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server could not start: " + e, e);
            }
        }
        return instance;
    }

    public static synchronized StandInServer get() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        log("listening: TAS https://localhost:" + server.httpsPort + "/taxi_caller_api/" + server.apiVersion()
                + "/, push https://localhost:" + server.httpsPort + "/api/v2/, payment/TMGeoservice/Yandex http://localhost:"
                + server.httpPort + "/");
        Thread.currentThread().join();
    }

    private void listen() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE_FILE)) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        });
        httpsServer = HttpsServer.create(new InetSocketAddress("localhost", httpsPort), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        httpsServer.createContext("/", exchange -> serve(exchange, true));
        httpsServer.setExecutor(executor);
        httpServer = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        httpServer.createContext("/", exchange -> serve(exchange, false));
        httpServer.setExecutor(executor);
        httpsServer.start();
        httpServer.start();
    }

    public synchronized void stop() {
        if (remote != null) {
            delegate("stop");
        } else if (httpsServer != null) {
            System.getProperties().remove(RUNNING_KEY);
            httpsServer.stop(0);
            httpServer.stop(0);
            executor.shutdownNow();
            httpsServer = null;
        }
        synchronized (StandInServer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    private Object delegate(String name, Object... args) {
        for (Method method : remote.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(remote, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no " + name);
    }

    // ---- test hooks ----

    /** The last SMS code start_auth made for this phone (as the app sent it), or null. */
    public String lastAuthCode(String phone) {
        if (remote != null) return (String) delegate("lastAuthCode", phone);
        return taxi.lastAuthCode(phone);
    }

    /** The create_order request an order was made from (JSON text), or null. */
    public String orderRequest(long orderId) {
        if (remote != null) return (String) delegate("orderRequest", orderId);
        return taxi.orderRequest(orderId);
    }

    /** Card authorisations and payments are declined until a test approves them. */
    public void setPaymentsApproved(boolean approved) {
        if (remote != null) delegate("setPaymentsApproved", approved);
        else payment.setApproved(approved);
    }

    /** The code the bank "sent" for the last card authorisation (needed when payments are approved). */
    public String lastCardConfirmCode() {
        if (remote != null) return (String) delegate("lastCardConfirmCode");
        return payment.lastConfirmCode();
    }

    /** How long each order state lasts (searching, car assigned, arrived, on the way); default 30 s. */
    public void setOrderStepMillis(long millis) {
        if (remote != null) delegate("setOrderStepMillis", millis);
        else taxi.setOrderStepMillis(millis);
    }

    /** Push registrations received (device_id -> request body as JSON text). */
    @SuppressWarnings("unchecked")
    public Map<String, String> pushRegistrations() {
        if (remote != null) return (Map<String, String>) delegate("pushRegistrations");
        Map<String, String> copy = new LinkedHashMap<>();
        synchronized (this) {
            pushDevices.forEach((id, body) -> copy.put(id, body.toString()));
        }
        return copy;
    }

    /** Forgets clients, tokens, orders, bundles, road events, cards and push registrations. */
    public void reset() {
        if (remote != null) {
            delegate("reset");
            return;
        }
        taxi.reset();
        payment.reset();
        synchronized (this) {
            pushDevices.clear();
        }
    }

    public int getHttpsPort() {
        return httpsPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    String apiVersion() {
        return data.get("api_version").getAsString();
    }

    // ---- dispatch ----

    private void serve(HttpExchange exchange, boolean secure) throws IOException {
        Call call;
        try {
            call = new Call(exchange);
        } catch (RuntimeException e) {
            send(exchange, 400, error("malformed request: " + e.getMessage()));
            return;
        }
        Reply reply;
        try {
            reply = route(call, secure);
        } catch (RuntimeException e) {
            log("error on " + call.path + ": " + e);
            reply = new Reply(500, error(String.valueOf(e)));
        }
        if (reply == null) {
            reply = new Reply(404, error("not found: " + call.path));
        }
        log(call.method + " " + call.path + " -> " + reply.status);
        send(exchange, reply.status, reply.body);
    }

    private Reply route(Call call, boolean secure) {
        String path = call.path;
        if (secure) {
            String prefix = "/taxi_caller_api/" + apiVersion() + "/";
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                return taxi.handle(path.substring(prefix.length()), call);
            }
            if (path.startsWith("/api/v2/device_info")) {
                return push(path.substring("/api/v2/device_info".length()), call);
            }
            return null;
        }
        if (path.startsWith("/payment/")) {
            return payment.handle(path.substring("/payment/".length()), call);
        }
        if (path.startsWith("/tmgeoservice/")) {
            return geo.tmGeoservice(path.substring("/tmgeoservice/".length()), call);
        }
        if (path.equals("/yandex/1.x/") || path.equals("/yandex/1.x")) {
            return geo.yandex(call);
        }
        return null;
    }

    private Reply push(String rest, Call call) {
        if (rest.isEmpty() && call.method.equals("POST")) {
            JsonObject body = call.json();
            String token = str(body, "push_token");
            String deviceId = str(body, "device_id");
            if (token.isEmpty() || deviceId.isEmpty()) {
                return new Reply(400, error("push_token and device_id are required"));
            }
            synchronized (this) {
                pushDevices.put(deviceId, body);
            }
            log("push registration of " + deviceId + " (" + str(body, "platform") + ")");
            JsonObject reply = new JsonObject();
            reply.addProperty("device_id", deviceId);
            reply.addProperty("registered", true);
            return new Reply(200, reply);
        }
        if (rest.startsWith("/") && call.method.equals("DELETE")) {
            synchronized (this) {
                return pushDevices.remove(rest.substring(1)) != null ? new Reply(204, null)
                        : new Reply(404, error("unknown device"));
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    static void log(String message) {
        System.out.println("[stand-in] " + message);
    }

    static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    static String str(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    static double num(JsonObject object, String name) {
        try {
            JsonElement element = object == null ? null : object.get(name);
            return element == null || element.isJsonNull() ? 0 : element.getAsDouble();
        } catch (NumberFormatException | IllegalStateException e) {
            return 0;
        }
    }

    static boolean bool(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element != null && element.isJsonPrimitive() && (element.getAsJsonPrimitive().isBoolean()
                ? element.getAsBoolean() : "true".equalsIgnoreCase(element.getAsString()));
    }

    static JsonArray arr(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : new JsonArray();
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** One request: method, path, decoded query, headers and body. */
    static class Call {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        private final HttpExchange exchange;
        final String body;
        private JsonObject json;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    query.put(key, value);
                }
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buffer.write(chunk, 0, n);
                }
            }
            body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value.trim();
        }

        String param(String name) {
            String value = query.get(name);
            return value == null ? "" : value.trim();
        }

        double doubleParam(String name, double fallback) {
            try {
                return Double.parseDouble(param(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The JSON body as an object; an empty object when there is none or it is not JSON. */
        JsonObject json() {
            if (json == null) {
                try {
                    JsonElement element = JsonParser.parseString(body);
                    json = element != null && element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
                } catch (RuntimeException e) {
                    json = new JsonObject();
                }
            }
            return json;
        }
    }

    /** HTTP status and JSON body (null for no body). */
    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            if (element.isJsonObject()) list.add(element.getAsJsonObject());
        }
        return list;
    }
}
