// Stand-in for the Dorlebex server (the web app's back end) and its update host, which can't be
// had here. It runs on the JDK's com.sun.net.httpserver: https on 443 for the names the app fixes
// (app.cloud.example, updates.example, reached through -Djdk.net.hosts.file and a trust store
// holding its self-signed certificate) and plain http on a free port for an own server.
// Start it alone with: java stubs/server/pro/dorlebex/stub/DorlebexServer.java
package pro.dorlebex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's HTTP calls from one handler shared by an HTTPS listener on loopback port 443
 * and a plain HTTP listener on a free loopback port; keytool makes the HTTPS key pair when the
 * trust store file is missing. Policy and update manifest replies are built per request from the
 * public volatile fields. An OAuth start stores a random code against app_challenge and redirects
 * with it. The exchange removes that code, so it works once, and sets a session cookie only if the
 * base64url SHA-256 of the verifier matches. With updatesUp false, any /v1/ path is closed
 * unanswered.
 */
public final class DorlebexServer {
    private static final String PASSWORD = "changeit";
    private static final Pattern START = Pattern.compile("/api/auth/oauth/([^/]+)/start");
    private static DorlebexServer shared;

    // Settings: the policy it reports and the release it publishes.
    public volatile String edition = "saas";
    public volatile boolean featuresPush = true;
    public volatile boolean pushGatewayOnly = false;
    public volatile boolean appTelemetry = true;
    public volatile String version = "9.0.0";
    public volatile int minSdk = 26;
    public volatile String notes = "Исправления";
    /** False: the update host drops every connection, as an unreachable host would. */
    public volatile boolean updatesUp = true;
    /** The APK it serves; the manifest's sha256 is computed from its bytes on every request. */
    public final Path apk;
    /** The push endpoints (device tokens) subscribed here. */
    public final Set<String> endpoints = ConcurrentHashMap.newKeySet();

    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private DorlebexServer(Path dir) throws Exception {
        Files.createDirectories(dir);
        apk = dir.resolve("dorlebex.apk");
        if (!Files.exists(apk)) Files.write(apk, randomBytes(4096));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The one server of this JVM, started on first use. */
    public static synchronized DorlebexServer shared() throws Exception {
        if (shared == null) shared = new DorlebexServer(Paths.get("target", "stub-server"));
        return shared;
    }

    /** The plain-http address of this server as an own server. */
    public String ownUrl() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    private static SSLContext sslContext() throws Exception {
        Path store = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/stub-trust.p12"));
        if (!Files.exists(store)) {
            Files.createDirectories(store.toAbsolutePath().getParent());
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=app.cloud.example",
                "-ext", "SAN=dns:app.cloud.example,dns:updates.example,dns:localhost",
                "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher start = START.matcher(path);
        if (path.equals("/api/policy")) {
            send(ex, 200, "{\"policy\":{\"edition\":\"" + edition + "\",\"featuresPush\":" + featuresPush
                + ",\"pushGatewayOnly\":" + pushGatewayOnly + ",\"appTelemetry\":" + appTelemetry + "}}");
        } else if (start.matches()) {
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String challenge = query.get("app_challenge");
            if (challenge == null) { send(ex, 400, "{}"); return; }
            String code = base64Url(randomBytes(32));
            challenges.put(code, challenge);
            String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String target = "1".equals(query.get("app_links")) ? "https://" + host + "/app/auth-return?" : "dorlebex://auth?";
            ex.getResponseHeaders().add("Location", target + "status=ok&code=" + code);
            send(ex, 302, "");
        } else if (post && path.equals("/api/auth/oauth/app/exchange")) {
            String code = field(body, "code");
            String verifier = field(body, "verifier");
            String challenge = code == null ? null : challenges.remove(code);
            if (challenge == null || verifier == null || !challenge.equals(base64Url(sha256(verifier.getBytes(StandardCharsets.US_ASCII))))) {
                send(ex, 400, "{\"status\":\"failed\"}");
                return;
            }
            ex.getResponseHeaders().add("Set-Cookie", "session=" + base64Url(randomBytes(24)) + "; Path=/; HttpOnly");
            send(ex, 200, "{\"status\":\"ok\"}");
        } else if (post && (path.equals("/api/push/subscribe") || path.equals("/api/push/unsubscribe"))) {
            String endpoint = field(body, "endpoint");
            if (endpoint == null) { send(ex, 400, "{}"); return; }
            if (path.endsWith("/subscribe")) endpoints.add(endpoint); else endpoints.remove(endpoint);
            send(ex, 200, "{}");
        } else if (path.startsWith("/v1/") && !updatesUp) {
            ex.close();
        } else if (path.equals("/v1/stable/android.json")) {
            String sha = hex(sha256(Files.readAllBytes(apk)));
            send(ex, 200, "{\"version\":\"" + version + "\",\"url\":\"https://updates.example/v1/stable/dorlebex.apk\","
                + "\"sha256\":\"" + sha + "\",\"minSdk\":" + minSdk + ",\"notes\":\"" + notes + "\"}");
        } else if (path.equals("/v1/stable/dorlebex.apk")) {
            byte[] bytes = Files.readAllBytes(apk);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        } else {
            send(ex, 404, "{}");
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A string field of a flat JSON object. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        DorlebexServer server = shared();
        System.out.println("Dorlebex stand-in: https://app.cloud.example, https://updates.example (port 443), own server " + server.ownUrl());
    }
}
