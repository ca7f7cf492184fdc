/*
 * Local stand-in for every back-end the app talks to and that can't be had here: the parking
 * back-end, the accounts back-end and its HTTPS session pages, place search, the itinerary
 * service and the shared-parking back-end. Written for this project. Plain HTTP and HTTPS on
 * 127.0.0.1 (random ports), JDK HTTP server only; data from stubs/data, state kept in memory.
 */
package com.qualeren.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Overrides the data folder; by default stubs/data under the working directory. */
    public static final String DATA_PROPERTY = "qualeren.stub.data";

    private static final Pattern APPLICATION_PATH = Pattern.compile("/v\\d+/applications/(\\d+)/(.+)");

    /** One key pair per JVM, so the trust store set once stays right for every server started. */
    private static SSLContext sSslContext;

    private final HttpServer mHttp;
    private final HttpsServer mHttps;
    private final ExecutorService mExecutor;
    private final ParkingBackend mParking;
    private final PlacesBackend mPlaces;
    private final ItineraryBackend mItinerary;
    private final AccountBackend mAccounts;
    private final SharedParkingBackend mSharedParking;

    private StubServer(Path dataDir) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        // Unlike the real back-ends, every service listens only on loopback, on ports the OS
        // picks. Clients must therefore be pointed at httpBase and httpsBase rather than at the
        // services' usual hosts.
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));

        mParking = new ParkingBackend(dataDir, httpBase());
        mPlaces = new PlacesBackend(dataDir);
        mItinerary = new ItineraryBackend(mPlaces);
        mAccounts = new AccountBackend(dataDir, mParking, httpBase(), httpsBase());
        mSharedParking = new SharedParkingBackend(dataDir, mParking);

        mHttp.createContext("/", exchange -> serve(exchange, false));
        mHttps.createContext("/", exchange -> serve(exchange, true));
        mHttp.setExecutor(mExecutor);
        mHttps.setExecutor(mExecutor);
    }

    public static StubServer start() throws Exception {
        final StubServer server = new StubServer(dataDir());
        // Started from a daemon thread so the servers' dispatcher threads are daemons too and
        // never keep the JVM alive.
        Thread starter = new Thread(() -> {
            server.mHttp.start();
            server.mHttps.start();
        });
        starter.setDaemon(true);
        starter.start();
        starter.join();
        return server;
    }

    public String httpBase() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public String httpsBase() {
        return "https://127.0.0.1:" + mHttps.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
        mHttps.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        System.out.println("HTTP  " + server.httpBase());
        System.out.println("HTTPS " + server.httpsBase());
        Thread.currentThread().join();
    }

    private static Path dataDir() {
        String configured = System.getProperty(DATA_PROPERTY);
        Path dir = Path.of(configured != null ? configured : "stubs/data");
        if (configured == null && !Files.isDirectory(dir)) {
            // Compiled classes live in <project>/target/test-classes.
            try {
                Path classes = Path.of(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                dir = classes.getParent().getParent().resolve("stubs/data");
            } catch (Exception ignored) {
            }
        }
        if (!Files.isDirectory(dir))
            throw new IllegalStateException("Stub data folder not found: " + dir.toAbsolutePath() + " (set -D" + DATA_PROPERTY + ")");
        return dir;
    }

    private void serve(HttpExchange exchange, boolean secure) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status = 500;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            Map<String, String> params = Http.parse(exchange.getRequestURI().getRawQuery(), Http.newParams());
            String contentType = String.valueOf(exchange.getRequestHeaders().get("Content-Type"));
            if (contentType.contains("x-www-form-urlencoded"))
                Http.parse(text, params);

            // One host stands in for all the services. Every HTTPS request goes to the accounts
            // session pages whatever its path, and every plain-HTTP request is told apart only by
            // its path in route.
            Object reply = secure ? mAccounts.session(method, params) : route(method, path, params, text);
            status = reply == null ? 404 : 200;
            if (reply == null)
                reply = Http.obj("error", "Not found: " + method + " " + path);
            send(exchange, status, reply);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, Http.obj("error", String.valueOf(e)));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
            System.out.println("[stub] " + method + " " + (secure ? "https " : "http ") + path + " -> " + status);
        }
    }

    private Object route(String method, String path, Map<String, String> params, String body) throws Exception {
        boolean get = method.equals("GET");
        Matcher application = APPLICATION_PATH.matcher(path);
        if (application.matches() && get)
            return mParking.handle(application.group(1), application.group(2), params);
        // Place search is served here over plain HTTP, while the public place service is reached
        // over HTTPS.
        if (path.startsWith("/maps/api/place/") && get)
            return mPlaces.handle(path.substring("/maps/api/place/".length()), params);
        if (path.startsWith("/geoloc/get_point") && get)
            return mItinerary.geoloc(params);
        if (path.startsWith("/itineraires/") && get)
            return mItinerary.handle(path.substring("/itineraires/".length()), params);
        if (path.equals("/AppHTTP.php") && method.equals("POST"))
            return mAccounts.handle(params);
        if (path.equals("/img/card.png") && get)
            return mAccounts.cardImage(params.get("brand"));
        if (path.equals("/img/poi.png") && get)
            return Http.png(0x2E7D32);
        if (path.startsWith("/costationnement/"))
            return mSharedParking.handle(method, path.substring("/costationnement/".length()), params, body);
        return null;
    }

    private static void send(HttpExchange exchange, int status, Object reply) throws Exception {
        byte[] bytes;
        String type;
        if (reply instanceof byte[]) {
            bytes = (byte[]) reply;
            type = "image/png";
        } else if (reply instanceof JSONObject || reply instanceof JSONArray) {
            bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        } else {
            bytes = String.valueOf(reply).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Makes a fresh self-signed certificate for 127.0.0.1 with the JDK's keytool, serves HTTPS
     * with it, and makes this JVM trust it through the javax.net.ssl.trustStore properties.
     */
    private static synchronized SSLContext sslContext() throws Exception {
        if (sSslContext != null)
            return sSslContext;
        Path dir = Files.createTempDirectory("qualeren-stub-tls");
        dir.toFile().deleteOnExit();
        Path keyStorePath = dir.resolve("server.p12");
        Path trustStorePath = dir.resolve("trust.p12");
        char[] password = UUID.randomUUID().toString().toCharArray();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // Unlike a real server certificate, this one is self-signed and valid for two days, so
        // clients accept it only through the trust-store properties set below. JSSE reads those
        // properties when the default SSL context is first built, so a JVM that made an HTTPS
        // connection earlier, or any other process, will not trust it.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-keystore", keyStorePath.toString(), "-storetype", "PKCS12",
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0)
            throw new IllegalStateException("keytool failed: " + output);
        keyStorePath.toFile().deleteOnExit();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("stub", keyStore.getCertificate("stub"));
        try (FileOutputStream out = new FileOutputStream(trustStorePath.toFile())) {
            trustStore.store(out, password);
        }
        trustStorePath.toFile().deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustStorePath.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keyManagers.getKeyManagers(), null, null);
        sSslContext = context;
        return context;
    }
}
