// Stand-in for Dropbox's servers (API v2 api/content hosts, OAuth2 token endpoint and the web
// sign-in page), with only the routes the Dropbox SDK calls for DropboxManager. A small HTTPS
// server keeping the files in a folder; the app reaches it through -Ddropbox.host=<host()>.
package dropbox;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Folder layout: keystore.p12 (the server's self-signed key, made once by keytool),
 * truststore.p12 (its certificate, for -Djavax.net.ssl.trustStore), tokens.properties (issued
 * tokens) and files/ (the Dropbox files, by lower-case path).
 */
public class DropboxServer {
    private static final char[] PASS = "changeit".toCharArray();
    private static final String UID = "1";

    private final File dir;
    private final File files;
    private final File tokensFile;
    private final Properties tokens = new Properties();
    // Sign-in code -> PKCE code challenge + " " + app key.
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final JsonFactory json = new JsonFactory();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private DropboxServer(File dir) {
        this.dir = dir;
        files = new File(dir, "files");
        tokensFile = new File(dir, "tokens.properties");
    }

    /** Starts on a free port of 127.0.0.1, keeping everything in dir. */
    public static DropboxServer start(File dir) throws Exception {
        DropboxServer s = new DropboxServer(dir);
        s.files.mkdirs();
        if (s.tokensFile.exists()) {
            try (InputStream in = new FileInputStream(s.tokensFile)) { s.tokens.load(in); }
        }
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(s.keyStore(), PASS);
        ssl.init(kmf.getKeyManagers(), null, null);
        // The TLS classes set themselves up on the first engine: now, with the security providers
        // of this moment (Robolectric swaps Conscrypt in and out around each test).
        ssl.createSSLEngine();
        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "dropbox-stand-in");
            t.setDaemon(true);
            return t;
        }));
        s.server.createContext("/1/connect", s.handler(s::connect));
        s.server.createContext("/oauth2/token", s.handler(s::token));
        s.server.createContext("/2/auth/token/revoke", s.handler(s::revoke));
        s.server.createContext("/2/files/upload", s.handler(s::upload));
        s.server.createContext("/2/files/download", s.handler(s::download));
        s.server.start();
        return s;
    }

    /** The value for -Ddropbox.host. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The value for -Djavax.net.ssl.trustStore. */
    public File truststore() {
        return new File(dir, "truststore.p12");
    }

    public void stop() {
        server.stop(0);
    }

    // The key pair is made once, so a trust store already read by the JVM stays valid.
    private KeyStore keyStore() throws Exception {
        File ks = new File(dir, "keystore.p12");
        if (!ks.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "dropbox", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", new String(PASS), "-keypass", new String(PASS))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool: " + out);
        }
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { k.load(in, PASS); }
        if (!truststore().exists()) {
            // JKS keeps certificates readable without a password (the JVM reads JKS as PKCS12's
            // compatible format), so javax.net.ssl.trustStorePassword is not needed.
            KeyStore t = KeyStore.getInstance("JKS");
            t.load(null, null);
            t.setCertificateEntry("dropbox", k.getCertificate("dropbox"));
            try (OutputStream out = new FileOutputStream(truststore())) { t.store(out, PASS); }
        }
        return k;
    }

    private interface Route { void handle(HttpExchange ex) throws Exception; }

    private HttpHandler handler(Route r) {
        return ex -> {
            try {
                r.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        };
    }

    // --- sign-in page (the URL AuthActivity opens in a browser; the SDK writes it without the
    // port, so whoever plays the browser puts host() in): signs in the one local user at once and
    // sends the browser back to the app with a PKCE code.

    private void connect(HttpExchange ex) throws Exception {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        Map<String, String> extra = params(q.get("extra_query_params"));
        String code = newToken();
        // Any app key is taken here, where Dropbox turns away keys of apps it does not know.
        codes.put(code, extra.get("code_challenge") + " " + q.get("k"));
        String location = "db-" + q.get("k") + "://1/connect?oauth_token=" + enc("oauth2code:")
                + "&oauth_token_secret=" + enc(code) + "&uid=" + UID + "&state=" + enc(q.get("state"));
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", new byte[0]);
    }

    // --- OAuth2 token endpoint: PKCE code exchange and refresh

    private void token(HttpExchange ex) throws Exception {
        Map<String, String> q = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        StringWriter w = new StringWriter();
        JsonGenerator g = json.createGenerator(w);
        g.writeStartObject();
        if ("authorization_code".equals(q.get("grant_type"))) {
            String expected = q.get("code") == null ? null : codes.remove(q.get("code"));
            String verifier = q.get("code_verifier") == null ? "" : q.get("code_verifier");
            String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            if (expected == null || !expected.equals(challenge + " " + q.get("client_id"))) {
                oauthError(ex, "invalid_grant", "code doesn't exist or has expired");
                return;
            }
            String refresh = newToken();
            String access = newToken();
            synchronized (tokens) {
                tokens.setProperty("r." + refresh, UID);
                tokens.setProperty("a." + access, refresh);
                saveTokens();
            }
            g.writeStringField("access_token", access);
            g.writeStringField("token_type", "bearer");
            // Access tokens here stay valid until revoked, though Dropbox's expire after this many
            // seconds and then get 401 expired_access_token.
            g.writeNumberField("expires_in", 14400);
            g.writeStringField("refresh_token", refresh);
            g.writeStringField("scope", "files.content.read files.content.write");
            g.writeStringField("uid", UID);
            g.writeStringField("account_id", "dbid:local" + UID);
        } else if ("refresh_token".equals(q.get("grant_type"))) {
            String refresh = q.get("refresh_token");
            String access = newToken();
            synchronized (tokens) {
                if (refresh == null || tokens.getProperty("r." + refresh) == null) {
                    oauthError(ex, "invalid_grant", "refresh token is invalid or revoked");
                    return;
                }
                tokens.setProperty("a." + access, refresh);
                saveTokens();
            }
            g.writeStringField("access_token", access);
            g.writeStringField("token_type", "bearer");
            g.writeNumberField("expires_in", 14400);
        } else {
            oauthError(ex, "unsupported_grant_type", "grant_type is not supported");
            return;
        }
        g.writeEndObject();
        g.close();
        send(ex, 200, "application/json", w.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void oauthError(HttpExchange ex, String error, String description) throws IOException {
        String body = "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
        send(ex, 400, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    // --- API: revoke (also the refresh token and every access token made from it)

    private void revoke(HttpExchange ex) throws Exception {
        String refresh = authorize(ex);
        if (refresh == null) return;
        synchronized (tokens) {
            tokens.remove("r." + refresh);
            tokens.values().removeIf(refresh::equals);
            saveTokens();
        }
        send(ex, 200, "application/json", "null".getBytes(StandardCharsets.UTF_8));
    }

    // --- content: upload (always overwrites) and download

    private void upload(HttpExchange ex) throws Exception {
        if (authorize(ex) == null) return;
        // Only path is read from Dropbox-API-Arg, so mode, autorename and the other upload
        // arguments that Dropbox honours are ignored.
        String path = argPath(ex);
        File f = file(path);
        f.getParentFile().mkdirs();
        // No size limit is kept, where Dropbox refuses uploads over 150 MB on this route.
        try (InputStream in = ex.getRequestBody(); OutputStream out = new FileOutputStream(f)) {
            in.transferTo(out);
        }
        send(ex, 200, "application/json", metadata(path, f).getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws Exception {
        if (authorize(ex) == null) return;
        String path = argPath(ex);
        // The path is taken only as a file path, where Dropbox also takes id: and rev: forms here.
        File f = file(path);
        if (!f.isFile()) {
            String body = "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}";
            send(ex, 409, "application/json", body.getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(path, f));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
    }

    // The refresh token behind the request's access token; null after answering 401.
    private String authorize(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String refresh = null;
        if (auth != null && auth.startsWith("Bearer ")) {
            synchronized (tokens) { refresh = tokens.getProperty("a." + auth.substring(7)); }
        }
        if (refresh == null) {
            String body = "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}";
            send(ex, 401, "application/json", body.getBytes(StandardCharsets.UTF_8));
        }
        return refresh;
    }

    private String argPath(HttpExchange ex) throws IOException {
        // Only the header is read, where Dropbox also takes the argument as an arg URL parameter.
        try (JsonParser p = json.createParser(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))) {
            while (p.nextToken() != null) {
                if (p.currentToken() == JsonToken.FIELD_NAME && p.getParsingContext().getParent().inRoot()
                        && "path".equals(p.currentName())) {
                    p.nextToken();
                    return p.getText();
                }
            }
        }
        throw new IOException("Dropbox-API-Arg without path");
    }

    // Dropbox paths are case-insensitive: files are kept by their lower-case path.
    private File file(String path) {
        return new File(files, path.toLowerCase());
    }

    /**
     * Dropbox's file metadata also carries content_hash and further fields, which this leaves out.
     */
    private String metadata(String path, File f) throws IOException {
        String modified = Instant.ofEpochMilli(f.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        StringWriter w = new StringWriter();
        JsonGenerator g = json.createGenerator(w);
        // Header values must be ASCII.
        g.enable(JsonGenerator.Feature.ESCAPE_NON_ASCII);
        g.writeStartObject();
        g.writeStringField(".tag", "file");
        g.writeStringField("name", path.substring(path.lastIndexOf('/') + 1));
        g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase().hashCode()));
        g.writeStringField("client_modified", modified);
        g.writeStringField("server_modified", modified);
        g.writeStringField("rev", String.format("%015x", f.lastModified()));
        g.writeNumberField("size", f.length());
        g.writeStringField("path_lower", path.toLowerCase());
        g.writeStringField("path_display", path);
        g.writeEndObject();
        g.close();
        return w.toString();
    }

    private void saveTokens() throws IOException {
        try (OutputStream out = new FileOutputStream(tokensFile)) { tokens.store(out, null); }
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query == null || query.isEmpty()) return m;
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i < 0) m.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
            else m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        }
    }
}
