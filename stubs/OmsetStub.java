/*
 * Stand-in for the two hosts the app calls and that can't be had here: the omset API
 * (https://omset-api.example/api/data) and the update host (https://updates.example/...). One JDK
 * HTTPS server on 127.0.0.1:443 answers both; the app's JVM reaches it through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file) and trusts it through the key store this stub makes with
 * keytool on its first start (-Djavax.net.ssl.trustStore, password changeit).
 *
 * /api/data?action=getDailyOmset&outletId=ID computes the WIB day's figures from a transactions
 * file, read again on every request: one sale a line, tab-separated as outlet id, name, address,
 * WIB date (yyyy-MM-dd, or "today" for the day served), WIB time and amount; '#' starts a comment.
 * Every other path serves the files of the updates folder (version.json and the APK it names).
 *
 * Run: java stubs/OmsetStub.java TRANSACTIONS UPDATES_FOLDER KEYSTORE [API_KEY]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class OmsetStub {
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        start(Path.of(args[0]), Path.of(args[1]), Path.of(args[2]), args.length > 3 ? args[3] : "YOUR_API_KEY");
        System.out.println("OmsetStub listening on https://127.0.0.1:443");
    }

    public static synchronized HttpsServer start(Path transactions, Path updates, Path keystore, String apiKey)
            throws Exception {
        if (!Files.exists(keystore)) makeKeystore(keystore);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore.toFile())) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/data", ex -> api(ex, transactions, apiKey));
        server.createContext("/", ex -> file(ex, updates));
        server.start();
        return server;
    }

    private static void makeKeystore(Path keystore) throws Exception {
        Files.createDirectories(keystore.toAbsolutePath().getParent());
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=omset-api.example", "-ext", "SAN=dns:omset-api.example,dns:updates.example",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit")
                .inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
    }

    private static void api(HttpExchange ex, Path transactions, String apiKey) throws IOException {
        if (!apiKey.equals(ex.getRequestHeaders().getFirst("X-BJP-API-KEY"))) {
            send(ex, 401, "application/json", error("API key salah atau tidak ada"));
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String action = query.getOrDefault("action", "");
        if (!action.equals("getDailyOmset")) {
            send(ex, 200, "application/json", error("Action tidak dikenal: " + action));
            return;
        }
        String served = LocalDate.now(ZoneId.of("Asia/Jakarta")).toString();
        String selected = query.getOrDefault("outletId", "all");

        // Per outlet, in file order: name, address, omset, transaction count.
        Map<String, Object[]> outlets = new LinkedHashMap<>();
        long totalOmset = 0;
        int totalTx = 0;
        for (String line : Files.readAllLines(transactions, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Object[] o = outlets.computeIfAbsent(f[0], id -> new Object[] {f[1], f[2], 0L, 0});
            if (f[3].equals("today") || f[3].equals(served)) {
                long amount = Long.parseLong(f[5].trim());
                o[2] = (Long) o[2] + amount;
                o[3] = (Integer) o[3] + 1;
                totalOmset += amount;
                totalTx++;
            }
        }
        Object[] mine = selected.equals("all") ? new Object[] {"", "", totalOmset, totalTx}
                : outlets.getOrDefault(selected, new Object[] {"", "", 0L, 0});

        StringBuilder list = new StringBuilder();
        for (Map.Entry<String, Object[]> e : outlets.entrySet()) {
            Object[] o = e.getValue();
            list.append(list.length() == 0 ? "" : ",").append(String.format(
                    "{\"id\":%s,\"name\":%s,\"address\":%s,\"omset\":%d,\"txCount\":%d}",
                    quote(e.getKey()), quote((String) o[0]), quote((String) o[1]), o[2], o[3]));
        }
        send(ex, 200, "application/json", String.format(
                "{\"status\":\"success\",\"dateWib\":%s,\"selectedOutletId\":%s,\"omset\":%d,\"txCount\":%d,"
                        + "\"totalAllOmset\":%d,\"totalAllTxCount\":%d,\"outlets\":[%s]}",
                quote(served), quote(selected), mine[2], mine[3], totalOmset, totalTx, list));
    }

    private static void file(HttpExchange ex, Path updates) throws IOException {
        Path root = updates.toAbsolutePath().normalize();
        Path path = root.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
        if (!path.startsWith(root) || !Files.isRegularFile(path)) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        String type = path.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
        send(ex, 200, type, Files.readAllBytes(path));
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
