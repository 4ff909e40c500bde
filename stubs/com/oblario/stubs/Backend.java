package com.oblario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the panel's backend, which can't be reached here: app.push-service.example,
 * app.transfer-portal.example, transfer-portal.example and the *.node.transfer-portal.example
 * transfer nodes, served over HTTPS on 127.0.0.1:443. The JVM reaches it by those names through
 * the hosts file and trusts it through the trust store that build/android.sh makes.
 * <ul>
 * <li>GET serves files from one folder (the {@code path} query parameter, else the URL path):
 * 200, 206 with Content-Range for a Range, 416 past the end, 404.</li>
 * <li>Multipart POST stores the {@code file} part under the folder at the {@code path} field.</li>
 * <li>Every path but /apk/ and /download/ needs the configured Authorization: the bearer token on
 * the backend's own names, the transfer ticket on the node names; else 401.</li>
 * <li>POST /api/push/ai-action takes the first answer for a token and refuses later ones.</li>
 * </ul>
 */
public final class Backend {
    private static final String NODE_SUFFIX = ".node.transfer-portal.example";

    private final HttpsServer server;
    private final File folder;
    private final String authorization;
    private final String ticket;
    private final Consumer<String> log;
    /** AI approval decisions by token, as the backend keeps them. */
    public final Map<String, String> decisions = new ConcurrentHashMap<>();

    private Backend(File folder, String authorization, String ticket, Consumer<String> log) throws Exception {
        this.folder = folder;
        this.authorization = authorization;
        this.ticket = ticket;
        this.log = log;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        File keystore = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "keystore.p12");
        try (InputStream input = new FileInputStream(keystore)) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves {@code folder}; {@code authorization} is the whole bearer header, {@code ticket} the node header. */
    public static Backend start(File folder, String authorization, String ticket, Consumer<String> log) throws Exception {
        return new Backend(folder, authorization, ticket, log);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
            if (path.equals("/api/push/ai-action") && "POST".equals(exchange.getRequestMethod())) {
                aiAction(exchange);
                return;
            }
            boolean open = path.startsWith("/apk/") || path.startsWith("/download/");
            String expected = host.endsWith(NODE_SUFFIX) ? ticket : authorization;
            if (!open && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, new JSONObject().put("ok", false).put("detail", "Yetkisiz").toString());
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            Matcher named = Pattern.compile("(?:^|&)path=([^&]*)").matcher(query == null ? "" : query);
            String relative = named.find() ? URLDecoder.decode(named.group(1), StandardCharsets.UTF_8) : path;
            if ("POST".equals(exchange.getRequestMethod())) upload(exchange);
            else serve(exchange, new File(folder, relative.replaceFirst("^/+", "")));
        } catch (Exception error) {
            reply(exchange, 500, "{\"ok\":false}");
        }
    }

    private void aiAction(HttpExchange exchange) throws Exception {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = body.optString("token");
        String action = body.optString("action");
        if (decisions.putIfAbsent(token, action) != null) {
            reply(exchange, 409, new JSONObject().put("ok", false).put("detail", "Bu onay artık yanıt beklemiyor").toString());
            return;
        }
        log.accept("backend ai-action " + action + " for " + token);
        reply(exchange, 200, new JSONObject().put("ok", true).put("message", "Karar iletildi: " + action).toString());
    }

    private void serve(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            reply(exchange, 404, "{\"ok\":false}");
            return;
        }
        long length = file.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
        if (bytes.find()) {
            from = Long.parseLong(bytes.group(1));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        log.accept("backend GET " + file.getName() + (range == null ? "" : " " + range));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
        try (RandomAccessFile input = new RandomAccessFile(file, "r"); OutputStream output = exchange.getResponseBody()) {
            input.seek(from);
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
    }

    private void upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        String target = "";
        String name = null;
        byte[] content = null;
        for (int start = indexOf(body, boundary, 0); start >= 0; ) {
            int next = indexOf(body, boundary, start + boundary.length);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] value = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (headers.contains("name=\"path\"")) target = new String(value, StandardCharsets.UTF_8);
            else if (headers.contains("name=\"file\"") && filename.find()) {
                name = filename.group(1);
                content = value;
            }
            start = next;
        }
        if (name == null) {
            reply(exchange, 400, "{\"ok\":false,\"detail\":\"file eksik\"}");
            return;
        }
        File destination = new File(new File(folder, target.replaceFirst("^/+", "")), name);
        destination.getParentFile().mkdirs();
        java.nio.file.Files.write(destination.toPath(), content);
        log.accept("backend stored " + target + "/" + name + " " + content.length + " bytes");
        reply(exchange, 200, new JSONObject().put("ok", true).put("name", name).put("size", content.length).toString());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
