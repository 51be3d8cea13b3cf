package portal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import portal.Store.Loc;
import portal.Store.PortalException;
import portal.Store.User;

/**
 * A stand-in for the real portal, the app's server, for tests and tries. It is written from the
 * app's client (app.download.ApiClient) alone and keeps a real folder tree under a data folder
 * (see Store for the layout). It speaks HTTPS with a self-signed certificate that it makes on
 * first start (portal.p12 in the data folder, with the JDK's keytool):
 * <ul>
 * <li>POST /ServicesPortal/api: a user-defined XML envelope (type, name, param) in, JSON out;
 * errors are non-2xx statuses with a plain-text message. Every call but getPublicInfo and
 * activateDevice needs "Authorization: Device uid:secret".</li>
 * <li>GET on an href (/ServicesPortal/webdav/..., /ServicesPortal/versions/...): the content.</li>
 * <li>POST /ServicesPortal/upload: a multipart body with fields fullpath, Filename and file.</li>
 * <li>GET /ServicesPortal/ping, /ServicesPortal/avatar/UID, /ServicesPortal/link/KEY.</li>
 * <li>Web pages: /ServicesPortal/activate?scheme=S (single sign-on; it sends the browser to
 * S://activate?ActivationCode=CODE), /ServicesPortal/login.html (forgot password) and
 * /ServicesPortal/reset?token=T.</li>
 * </ul>
 * A protected backup folder (a NAME.passphrase file beside it) is listed, searched and copied
 * from only with its passphrase.
 * Start: {@code java portal.Portal PORT DATA_FOLDER [email:password:firstName:lastName[:quota[:admin]] ...]}
 * (users also come from DATA_FOLDER/users.txt). Tests use {@link #startLocal(Path)}.
 */
public final class Portal {

    static final String STORE_PASSWORD = "stand-in-portal";

    final Store store;
    final Tasks tasks;
    final HttpsServer server;
    final X509Certificate certificate;
    final ExecutorService executor;

    public Portal(Path data, InetSocketAddress address) throws Exception {
        Files.createDirectories(data);
        store = new Store(data);
        tasks = new Tasks(store);
        Path keyStoreFile = data.resolve("portal.p12");
        if (!Files.exists(keyStoreFile)) {
            makeCertificate(keyStoreFile);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        certificate = (X509Certificate) keyStore.getCertificate("portal");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "portal-http");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** A self-signed certificate for localhost and 127.0.0.1, made by the JDK's keytool. */
    static void makeCertificate(Path keyStoreFile) throws Exception {
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost, O=Stand-in portal",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStoreFile.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        tasks.worker.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public X509Certificate certificate() {
        return certificate;
    }

    /** Adds a user, as a users.txt line would (email:password:firstName:lastName[:quota[:admin]]). */
    public void addUser(String line) throws IOException {
        store.addUser(line);
    }

    /** Starts a portal on a free loopback port; see port() and certificate(). */
    public static Portal startLocal(Path data) throws Exception {
        Portal portal = new Portal(data, new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        portal.start();
        return portal;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java portal.Portal PORT DATA_FOLDER [email:password:firstName:lastName[:quota[:admin]] ...]");
            System.exit(2);
        }
        Portal portal = new Portal(Paths.get(args[1]),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])));
        for (int i = 2; i < args.length; i++) {
            portal.addUser(args[i]);
        }
        portal.start();
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(portal.certificate.getEncoded());
        StringBuilder fingerprint = new StringBuilder();
        for (byte b : digest) {
            fingerprint.append(fingerprint.length() == 0 ? "" : ":").append(String.format("%02X", b & 0xff));
        }
        System.out.println("Stand-in portal on https://127.0.0.1:" + portal.port() + " (data " + args[1] + ", "
                + portal.store.users.size() + " users)");
        System.out.println("Certificate SHA-256 " + fingerprint);
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/ServicesPortal/api") && method.equals("POST")) {
                api(exchange);
            } else if (path.equals("/ServicesPortal/ping")) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ServicesPortal/upload") && method.equals("POST")) {
                upload(exchange);
            } else if ((path.startsWith(Store.WEBDAV) || path.startsWith(Store.VERSIONS + "/")) && method.equals("GET")) {
                download(exchange, path);
            } else if (path.startsWith("/ServicesPortal/avatar/")) {
                avatar(exchange, path.substring("/ServicesPortal/avatar/".length()));
            } else if (path.startsWith("/ServicesPortal/link/")) {
                publicLink(exchange, path.substring("/ServicesPortal/link/".length()));
            } else if (path.equals("/ServicesPortal/activate")) {
                Pages.activate(this, exchange);
            } else if (path.equals("/ServicesPortal/login.html") || path.equals("/ServicesPortal/forgot-password")) {
                Pages.forgotPassword(this, exchange);
            } else if (path.equals("/ServicesPortal/reset")) {
                Pages.reset(this, exchange);
            } else {
                throw new PortalException(404, "Not found: " + path);
            }
        } catch (PortalException e) {
            send(exchange, e.status, "text/plain; charset=UTF-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            send(exchange, 500, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void sendJson(HttpExchange exchange, Object value) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    User user(HttpExchange exchange) {
        User user = store.authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            throw new PortalException(401, "This device is not signed in");
        }
        return user;
    }

    /** "https://" and the host the app asked for, for the links the portal hands out. */
    static String portalUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "https://" + (host == null ? "127.0.0.1:" + exchange.getLocalAddress().getPort() : host);
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    // ------------------------------------------------------------------------------------------
    // API calls

    @SuppressWarnings("unchecked")
    void api(HttpExchange exchange) throws Exception {
        Object parsed;
        try {
            parsed = Xml.parse(body(exchange));
        } catch (Exception e) {
            throw new PortalException(400, "Malformed request: " + e.getMessage());
        }
        if (!(parsed instanceof Map) || !"user-defined".equals(((Map<String, Object>) parsed).get("type"))) {
            throw new PortalException(400, "Not a user-defined request");
        }
        Map<String, Object> envelope = (Map<String, Object>) parsed;
        String name = Rpc.str(envelope, "name");
        Map<String, Object> p = Rpc.map(envelope, "param");
        if (p == null) {
            p = new HashMap<>();
        }
        switch (name == null ? "" : name) {
            case "getPublicInfo":
                sendJson(exchange, Json.obj("hasWebSSO", "true".equals(store.settings.getProperty("sso"))));
                return;
            case "activateDevice": {
                User user;
                String code = Rpc.str(p, "activationCode");
                if (code != null && !code.isEmpty()) {
                    user = store.redeemActivationCode(code);
                    if (user == null) {
                        throw new PortalException(401, "The activation code is not valid");
                    }
                } else {
                    user = store.checkPassword(Rpc.str(p, "email"), Rpc.str(p, "password"));
                    if (user == null) {
                        throw new PortalException(401, "Wrong e-mail or password");
                    }
                }
                String[] device = store.activate(user, Rpc.str(p, "deviceName"));
                sendJson(exchange, Json.obj("deviceUID", device[0], "sharedSecret", device[1]));
                return;
            }
            default:
                break;
        }
        User me = user(exchange);
        switch (name) {
            case "logout":
                store.deactivate(Store.deviceOf(exchange.getRequestHeaders().getFirst("Authorization")));
                sendJson(exchange, Json.obj());
                return;
            case "getSessionInfo":
                sendJson(exchange, sessionInfo(me));
                return;
            case "getNavigationItems": {
                List<Object> items = Json.list();
                items.add(store.entry(me, store.resolve(me, Store.WEBDAV), false, null, null));
                items.add(store.entry(me, store.resolve(me, Store.WEBDAV + "/" + Store.encode(Store.SHARED)), false, null, null));
                if (me.admin) {
                    items.add(store.entry(me, store.resolve(me, Store.WEBDAV + "/" + Store.USERS), false, null, null));
                }
                sendJson(exchange, Json.obj("items", items));
                return;
            }
            case "listFolder":
                sendJson(exchange, store.list(me, p));
                return;
            case "createFolder": {
                Loc loc = store.createFolder(me, Rpc.str(p, "parentPath"), Rpc.str(p, "name"));
                sendJson(exchange, store.entry(me, loc, false, null, null));
                return;
            }
            case "copyResources":
            case "moveResources":
            case "deleteResources":
            case "restoreResources":
            case "restoreVersion":
                sendJson(exchange, tasks.start(me, name, p));
                return;
            case "getTaskStatus":
                sendJson(exchange, tasks.status(me, Rpc.str(p, "taskId")));
                return;
            case "leaveShares":
                store.leave(me, Rpc.list(p, "urls"));
                sendJson(exchange, Json.obj());
                return;
            case "checkStatus":
                sendJson(exchange, checkStatus(me, Rpc.list(p, "paths")));
                return;
            case "listVersions":
                sendJson(exchange, store.versions(me, Rpc.str(p, "url"), Rpc.bool(p, "isFolder")));
                return;
            case "getShares":
                sendJson(exchange, store.getShares(me, Rpc.str(p, "path")));
                return;
            case "preVerifySingleShare":
                sendJson(exchange, store.preVerify(me, p));
                return;
            case "searchCollaborators":
                sendJson(exchange, store.searchCollaborators(me, Rpc.str(p, "query"), Rpc.str(p, "type")));
                return;
            case "saveShares":
                sendJson(exchange, store.saveShares(me, p, portalUrl(exchange)));
                return;
            case "resendInvitation":
                store.resendInvitation(me, Rpc.map(p, "share"), portalUrl(exchange));
                sendJson(exchange, Json.obj());
                return;
            case "listPublicLinks":
                sendJson(exchange, store.listLinks(me, Rpc.str(p, "url"), portalUrl(exchange)));
                return;
            case "createShare":
                sendJson(exchange, store.createLink(me, p, portalUrl(exchange)));
                return;
            case "updateShare":
            case "deleteShare":
                store.updateLink(me, p, name.equals("deleteShare"));
                sendJson(exchange, Json.obj());
                return;
            default:
                throw new PortalException(400, "Unknown request: " + name);
        }
    }

    Map<String, Object> sessionInfo(User me) throws IOException {
        String now = Store.time(System.currentTimeMillis());
        Map<String, Object> session = Json.obj(
                "currentSession", Json.obj("userRef", "user-" + me.uid,
                        "showSharedByMe", !"false".equals(store.settings.getProperty("showSharedByMe"))),
                "currentTime", Json.obj("LocalTime", now, "GMTTime", now),
                "general", Json.obj("invitationSettings", Json.obj(
                        "invitationMaxValidityDuration", store.setting("invitationMaxValidityDays", 0))));
        Map<String, Object> user = Json.obj("firstName", me.firstName, "lastName", me.lastName,
                "displayName", me.displayName(), "email", me.email,
                "sla", Json.obj("calculatedQuota", me.quota),
                "userStats", Json.obj("foldersSize", store.usedBytes(me)));
        if (Files.exists(me.home.resolve("avatar.png"))) {
            user.put("avatar", "/ServicesPortal/avatar/" + me.uid);
        }
        return Json.obj("session", session, "user", user);
    }

    List<Object> checkStatus(User me, List<Object> paths) throws IOException {
        List<Object> result = Json.list();
        for (Object path : paths) {
            Map<String, Object> item = Json.obj("path", path);
            try {
                Loc loc = store.resolve(me, (String) path);
                if (loc.file != null && Files.isRegularFile(loc.file)) {
                    item.put("status", "OK");
                    item.put("lastModified", Store.time(Files.getLastModifiedTime(loc.file).toMillis()));
                } else {
                    item.put("status", "NotFound");
                }
            } catch (PortalException e) {
                item.put("status", "NotFound");
            }
            result.add(item);
        }
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // Contents

    void download(HttpExchange exchange, String path) throws IOException {
        User me = user(exchange);
        Loc loc = store.resolve(me, path);
        if (loc.file == null || !Files.isRegularFile(loc.file)) {
            throw new PortalException(404, "Not found: " + path);
        }
        sendFile(exchange, loc.file);
    }

    static void sendFile(HttpExchange exchange, Path file) throws IOException {
        String type = Files.probeContentType(file);
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        long size = Files.size(file);
        exchange.sendResponseHeaders(200, size == 0 ? -1 : size);
        if (size > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }

    void avatar(HttpExchange exchange, String uid) throws IOException {
        user(exchange);
        for (User user : store.users.values()) {
            if (String.valueOf(user.uid).equals(uid) && Files.exists(user.home.resolve("avatar.png"))) {
                sendFile(exchange, user.home.resolve("avatar.png"));
                return;
            }
        }
        throw new PortalException(404, "No avatar");
    }

    void publicLink(HttpExchange exchange, String key) throws IOException {
        Path target = store.linked(key);
        if (target == null || !Files.exists(target)) {
            throw new PortalException(404, "This link is not valid");
        }
        if (Files.isRegularFile(target)) {
            exchange.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename*=UTF-8''" + Store.encode(target.getFileName().toString()));
            sendFile(exchange, target);
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>")
                .append(Pages.escape(target.getFileName().toString())).append("</h1><ul>");
        try (Stream<Path> list = Files.list(target)) {
            list.sorted().forEach(p -> html.append("<li>").append(Pages.escape(p.getFileName().toString()))
                    .append(Files.isDirectory(p) ? "/" : "").append("</li>"));
        }
        html.append("</ul></body></html>");
        send(exchange, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads a multipart upload into a temporary file, then moves the "file" part into place. The
     * "fullpath" field names the target href.
     */
    void upload(HttpExchange exchange) throws Exception {
        User me = user(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            throw new PortalException(400, "Not a multipart body");
        }
        String boundary = type.substring(at + 9).replace("\"", "").trim();
        Path tmp = store.data.resolve("tmp");
        Files.createDirectories(tmp);
        Path body = Files.createTempFile(tmp, "upload", ".part");
        Path content = Files.createTempFile(tmp, "upload", ".data");
        try {
            try (InputStream in = exchange.getRequestBody()) {
                Files.copy(in, body, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            String fullpath = null;
            long start = -1;
            long end = -1;
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            try (RandomAccessFile file = new RandomAccessFile(body.toFile(), "r")) {
                long position = indexOf(file, delimiter, 0);
                while (position >= 0) {
                    long headersStart = position + delimiter.length;
                    file.seek(headersStart);
                    byte[] two = new byte[2];
                    file.readFully(two);
                    if (two[0] == '-' && two[1] == '-') {
                        break;
                    }
                    long headersEnd = indexOf(file, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                    if (headersEnd < 0) {
                        throw new PortalException(400, "Malformed multipart body");
                    }
                    byte[] headerBytes = new byte[(int) (headersEnd - headersStart)];
                    file.seek(headersStart);
                    file.readFully(headerBytes);
                    String headers = new String(headerBytes, StandardCharsets.UTF_8);
                    long dataStart = headersEnd + 4;
                    long next = indexOf(file, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
                    if (next < 0) {
                        throw new PortalException(400, "Malformed multipart body");
                    }
                    String field = headers.replaceAll("(?s).*?[;\\s]name=\"([^\"]*)\".*", "$1");
                    if (field.equals("fullpath")) {
                        byte[] value = new byte[(int) (next - dataStart)];
                        file.seek(dataStart);
                        file.readFully(value);
                        fullpath = new String(value, StandardCharsets.UTF_8);
                    } else if (field.equals("file")) {
                        start = dataStart;
                        end = next;
                    }
                    position = next + 2;
                }
                if (fullpath == null || start < 0) {
                    throw new PortalException(400, "The upload needs the fields fullpath and file");
                }
                try (OutputStream out = Files.newOutputStream(content)) {
                    file.seek(start);
                    byte[] buffer = new byte[64 * 1024];
                    long left = end - start;
                    while (left > 0) {
                        int read = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                        out.write(buffer, 0, read);
                        left -= read;
                    }
                }
            }
            Loc loc = store.upload(me, fullpath, content);
            sendJson(exchange, store.entry(me, loc, false, null, null));
        } finally {
            Files.deleteIfExists(body);
            Files.deleteIfExists(content);
        }
    }

    /** The position of pattern in the file at or after from, or -1. */
    static long indexOf(RandomAccessFile file, byte[] pattern, long from) throws IOException {
        byte[] buffer = new byte[64 * 1024];
        long length = file.length();
        long base = from;
        while (base < length) {
            file.seek(base);
            int read = file.read(buffer, 0, (int) Math.min(buffer.length, length - base));
            if (read <= 0) {
                return -1;
            }
            for (int i = 0; i + pattern.length <= read; i++) {
                int j = 0;
                while (j < pattern.length && buffer[i + j] == pattern[j]) {
                    j++;
                }
                if (j == pattern.length) {
                    return base + i;
                }
            }
            if (base + read >= length) {
                return -1;
            }
            base += read - pattern.length + 1;
        }
        return -1;
    }
}
