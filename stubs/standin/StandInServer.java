/*
 * Stand-in for the maker's tracking, promo and more-games servers (not the real services).
 * The code's clients reach it through the JVM's http.proxyHost/http.proxyPort, and https hosts
 * through https.proxyHost/https.proxyPort: a CONNECT port that tunnels to an HTTPS server with the
 * build's key for track.analytics.example (target/standin/server.p12, made by pom.xml). It checks
 * the tracking sign, records the events it receives (and whether over TLS), picks games from
 * catalogue.json and serves generated images, APKs and link pages.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static class Event {
        public final String path;
        public final String json;
        /** Whether the request came over TLS. */
        public final boolean secure;

        Event(String path, String json, boolean secure) {
            this.path = path;
            this.json = json;
            this.secure = secure;
        }
    }

    private static final List<String> TRACK_PATHS = Arrays.asList("/v2/event_pre", "/v2/event_custom", "/v2/promo");
    private static final String INTER_PATH = "/cross_promote_manage/app/an/ad_manage_info";
    private static final String MGM_PATH = "/moregame_manage/app/an/ad_manage_info/v0827";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final File KEY_STORE = new File("target/standin/server.p12");
    private static final char[] KEY_PASSWORD = "standin".toCharArray();

    private final int port;
    private final String appKey;
    private final JsonNode games;
    private final List<Event> events = new ArrayList<>();
    private HttpServer server;
    private HttpsServer tlsServer;
    private ServerSocket connectServer;
    private boolean printEvents;

    public StandInServer(int port, String appKey, File catalogue) throws IOException {
        this.port = port;
        this.appKey = appKey;
        this.games = MAPPER.readTree(catalogue);
    }

    public void start() throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    route(ex);
                } catch (IOException e) {
                    send(ex, 400, "application/json", error(400, String.valueOf(e.getMessage())));
                } finally {
                    ex.close();
                }
            }
        };
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", handler);
        server.start();
        tlsServer = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tlsServer.createContext("/", handler);
        tlsServer.start();
        connectServer = new ServerSocket(0, 50, loopback);
        daemon(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = connectServer.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tunnel(client);
                                } catch (IOException ended) {
                                }
                            }
                        });
                    }
                } catch (IOException stopped) {
                }
            }
        });
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
        try {
            connectServer.close();
        } catch (IOException ignored) {
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port that answers CONNECT (for https.proxyPort). */
    public int getConnectPort() {
        return connectServer.getLocalPort();
    }

    public List<Event> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void record(String path, String json, boolean secure) {
        synchronized (events) {
            events.add(new Event(path, json, secure));
        }
        if (printEvents) {
            System.out.println("EVENT " + path + " " + json);
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + getPort();
        }
        if ("POST".equals(ex.getRequestMethod())) {
            String body = readBody(ex.getRequestBody());
            if (TRACK_PATHS.contains(path)) {
                if (!md5(body + appKey).equals(ex.getRequestHeaders().getFirst("sign"))) {
                    send(ex, 403, "application/json", error(403, "bad sign"));
                    return;
                }
                MAPPER.readTree(body);
                record(path, body, ex instanceof HttpsExchange);
                send(ex, 200, "application/json", "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
            } else if (INTER_PATH.equals(path) || MGM_PATH.equals(path)) {
                JsonNode req = MAPPER.readTree(body);
                record(path, body, ex instanceof HttpsExchange);
                ObjectNode res = INTER_PATH.equals(path) ? inter(req, host) : mgm(req, host);
                send(ex, 200, "application/json", MAPPER.writeValueAsBytes(res));
            } else {
                send(ex, 404, "application/json", error(404, "not found"));
            }
            return;
        }
        String[] parts = path.split("/");
        JsonNode game = parts.length > 2 ? find(parts[2].replaceAll("\\.apk$", "")) : null;
        if (game != null && parts.length == 4 && "img".equals(parts[1]) && parts[3].endsWith(".png")) {
            byte[] png = image(game, parts[3].substring(0, parts[3].length() - 4));
            send(ex, png == null ? 404 : 200, "image/png", png == null ? new byte[0] : png);
        } else if (game != null && parts.length == 3 && "apk".equals(parts[1]) && parts[2].endsWith(".apk")) {
            send(ex, 200, "application/vnd.android.package-archive", apk(game));
        } else if (game != null && parts.length == 3 && "page".equals(parts[1])) {
            String html = "<html><head><title>" + game.path("name").path("en").asText() + "</title></head><body><h1>"
                    + game.path("name").path("en").asText() + "</h1><p>" + game.path("desc").path("en").asText()
                    + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "application/json", error(404, "not found"));
        }
    }

    /** Catalogue games that are neither the requesting app nor installed, in catalogue order. */
    private List<JsonNode> candidates(JsonNode req) {
        Set<String> skip = new HashSet<>();
        skip.add(req.path("appId").asText());
        for (JsonNode installed : req.path("installList")) {
            skip.add(installed.asText());
        }
        List<JsonNode> result = new ArrayList<>();
        for (JsonNode game : games) {
            if (!skip.contains(game.path("appId").asText())) {
                result.add(game);
            }
        }
        return result;
    }

    private ObjectNode inter(JsonNode req, String host) {
        List<JsonNode> left = candidates(req);
        ObjectNode res = MAPPER.createObjectNode();
        if (left.isEmpty()) {
            return res.put("act", 1).put("msg", "no ad");
        }
        JsonNode game = left.get(0);
        String lang = lang(req);
        String appId = game.path("appId").asText();
        ObjectNode data = res.put("act", 0).put("msg", "ok").putObject("data");
        data.put("appId", appId).put("appName", game.path("name").path(lang).asText())
                .put("linkType", game.path("linkType").asText()).put("appLink", link(game, host))
                .put("ifAdOpen", true);
        data.putObject("image").put("landscapeUrl", imageUrl(host, appId, "land"))
                .put("portraitUrl", imageUrl(host, appId, "port"));
        return res;
    }

    private ObjectNode mgm(JsonNode req, String host) {
        String lang = lang(req);
        ObjectNode res = MAPPER.createObjectNode();
        ObjectNode data = res.put("act", 0).put("msg", "ok").putObject("data");
        data.put("mgmOpened", true).put("bannerInterval", 5);
        ArrayNode banner = data.putArray("bannerData");
        ArrayNode list = data.putArray("gameListData");
        for (JsonNode game : candidates(req)) {
            String appId = game.path("appId").asText();
            boolean hasBanner = game.path("banner").asBoolean();
            ObjectNode info = MAPPER.createObjectNode();
            info.put("appId", appId).put("appName", game.path("name").path(lang).asText())
                    .put("desc", game.path("desc").path(lang).asText()).put("icon", imageUrl(host, appId, "icon"))
                    .put("banPic", hasBanner ? imageUrl(host, appId, "banner") : "")
                    .put("linkType", game.path("linkType").asText()).put("link", link(game, host))
                    .put("appStatus", 0).put("isNew", game.path("isNew").asBoolean());
            if (hasBanner) {
                banner.add(info);
            }
            list.add(info);
        }
        return res;
    }

    private static String lang(JsonNode req) {
        return "cn".equals(req.path("language").asText()) ? "cn" : "en";
    }

    private static String link(JsonNode game, String host) {
        String appId = game.path("appId").asText();
        switch (game.path("linkType").asText()) {
            case "url":
                return "http://" + host + "/page/" + appId;
            case "download":
                return "http://" + host + "/apk/" + appId + ".apk";
            default:
                return "market://details?id=" + appId;
        }
    }

    private static String imageUrl(String host, String appId, String kind) {
        return "http://" + host + "/img/" + appId + "/" + kind + ".png";
    }

    private JsonNode find(String appId) {
        for (JsonNode game : games) {
            if (game.path("appId").asText().equals(appId)) {
                return game;
            }
        }
        return null;
    }

    private static byte[] image(JsonNode game, String kind) throws IOException {
        int[] size = "icon".equals(kind) ? new int[]{96, 96} : "banner".equals(kind) ? new int[]{300, 100}
                : "land".equals(kind) ? new int[]{320, 180} : "port".equals(kind) ? new int[]{180, 320} : null;
        if (size == null) {
            return null;
        }
        BufferedImage img = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(game.path("color").asText()));
        g.fillRect(0, 0, size[0], size[1]);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] apk(JsonNode game) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        // The archive holds only a plain-text AndroidManifest.xml entry, with no compiled
        // manifest, code or signature, so unlike a real APK, Android's package installer would not
        // accept it; it is only good for checking that a download arrives and is a readable zip.
        zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        zip.write(("placeholder manifest for " + game.path("appId").asText()).getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] error(int code, String msg) throws IOException {
        return MAPPER.writeValueAsBytes(MAPPER.createObjectNode().put("code", code).put("msg", msg));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers a CONNECT, whatever host it names, with 200 and pipes the tunnel to the HTTPS server. */
    private void tunnel(Socket client) throws IOException {
        try (Socket closed = client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            if (!readHead(in).startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            // The host and port named on the CONNECT line are never read. A real HTTP proxy opens
            // its tunnel to that named host, but this one always tunnels to the local HTTPS
            // server, so every TLS handshake meets the build's key.
            try (Socket target = new Socket(client.getLocalAddress(), tlsServer.getAddress().getPort())) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                // the server's side on its own thread; the client's end when the server closes
                daemon(new Runnable() {
                    @Override
                    public void run() {
                        try (Socket closedToo = client) {
                            copy(target.getInputStream(), out);
                        } catch (IOException ended) {
                        }
                    }
                });
                copy(in, target.getOutputStream());
            }
        }
    }

    /** The request line and headers, up to the empty line; nothing of what follows. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.length() < 4 || !head.substring(head.length() - 4).equals("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                throw new IOException("end of stream in the request head");
            }
            head.append((char) c);
        }
        return head.toString();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run, "standin-connect");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        String appKey = args.length > 1 ? args[1] : "com.fenvabex";
        StandInServer server = new StandInServer(port, appKey, new File("stubs/standin/catalogue.json"));
        server.printEvents = true;
        server.start();
        System.out.println("Stand-in server on 127.0.0.1:" + server.getPort() + ", CONNECT on 127.0.0.1:"
                + server.getConnectPort());
    }
}
