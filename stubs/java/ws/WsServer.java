// Stand-in for the app's web service (model/WS.java calls <protocol>://<host>/ws/<method>/): a small HTTP server
// on the JDK's com.sun.net.httpserver that keeps accounts, obra backups and notifications as JSON files in a data
// folder. Run alone with `java ws.WsServer <port> <data folder>` and point WS at it with the system properties
// ws.protocol=http and ws.host=127.0.0.1:<port>.
// Data folder: users.json (accounts), backups.json (backup list) with backups/<id>.json (the uploaded obra files),
// notifications.json (a JSON array of {title, subtitle, message, obra_uuid}; missing = none), outbox.txt (the
// confirmation codes sent on register, also printed to stdout).
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers each request under /ws/ by taking the method name from the path, then reading or
 * rewriting whole JSON files in the data folder for that call. Only login, register and
 * confirm_register run without a user; every other method needs a Basic Authorization header for
 * an active account or a sessionid cookie. Sessions are kept only in memory, so restarting the
 * server ends them all. handle and addUser are synchronized on the server, so their
 * read-then-write of the same files cannot interleave. Every answer is JSON: 401 when there is no
 * user, 404 for an unknown method or backup, and 500 with the exception text when a call throws.
 */
public class WsServer implements HttpHandler {

    final File dir;
    final HttpServer server;
    final Map<String, String> sessions = new HashMap<>(); // sessionid -> email
    final SecureRandom random = new SecureRandom();

    WsServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        new File(dir, "backups").mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ws/", this);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with its data in dataDir. */
    public static WsServer start(int port, File dataDir) throws IOException {
        return new WsServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WsServer s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("WsServer: http://127.0.0.1:" + s.port() + "/ws/ data in " + s.dir.getAbsolutePath());
    }

    /** Creates an active account. */
    public synchronized void addUser(String email, String password) throws IOException, JSONException {
        JSONObject users = read("users.json");
        users.put(email.toLowerCase(), new JSONObject().put("password", password).put("active", true));
        write("users.json", users);
    }

    /** The last confirmation code sent to email, read from outbox.txt; null if none. */
    public String lastConfirmationCode(String email) throws IOException {
        String code = null;
        File outbox = new File(dir, "outbox.txt");
        if (outbox.exists())
            for (String line : Files.readAllLines(outbox.toPath(), UTF_8))
                if (line.startsWith("Para: " + email.toLowerCase() + " |")) code = line.substring(line.lastIndexOf(' ') + 1);
        return code;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/ws/".length()).replaceAll("/$", "");
        int status = 200;
        Object answer;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String user = user(ex);
            boolean get = ex.getRequestMethod().equals("GET");
            if (method.equals("login")) answer = login(form(body), ex);
            else if (method.equals("register")) answer = register(form(body));
            else if (method.equals("confirm_register")) answer = confirm(form(body));
            else if (user == null) { status = 401; answer = error(401, "Debe iniciar sesión"); }
            else if (method.equals("notifications")) answer = readArray("notifications.json");
            else if (method.equals("backups2") && get) answer = listBackups(user);
            else if (method.equals("backups2")) answer = upload(user, multipart(ex.getRequestHeaders().getFirst("Content-Type"), body));
            else if (method.equals("deleteobracde")) answer = deleteObra(user, form(body).get("uuid"));
            else if (method.startsWith("backup2/") && backup(user, Integer.parseInt(method.substring(8))) != null)
                answer = new JSONObject(new String(Files.readAllBytes(new File(dir, "backups/" + method.substring(8) + ".json").toPath()), UTF_8));
            else { status = 404; answer = error(404, "No encontrado"); }
        } catch (Exception e) {
            status = 500;
            answer = error(500, e.toString());
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** The account named by the Authorization header (Basic) or, failing that, by the sessionid cookie. */
    String user(HttpExchange ex) throws IOException, JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), UTF_8).split(":", 2);
            JSONObject u = read("users.json").optJSONObject(up[0].toLowerCase());
            if (u != null && u.optBoolean("active") && up.length == 2 && up[1].equals(u.optString("password")))
                return up[0].toLowerCase();
        }
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null)
            for (String c : cookies.split(";\\s*"))
                if (c.startsWith("sessionid=")) return sessions.get(c.substring("sessionid=".length()));
        return null;
    }

    JSONObject login(Map<String, String> f, HttpExchange ex) throws IOException, JSONException {
        String email = f.getOrDefault("username", "").toLowerCase();
        JSONObject u = read("users.json").optJSONObject(email);
        if (u == null || !u.optString("password").equals(f.get("password")))
            return error(1, "Usuario o contraseña incorrectos");
        if (!u.optBoolean("active"))
            return error(2, "La cuenta no está confirmada: introduzca el código que recibió al registrarse");
        String id = new BigInteger(130, random).toString(32);
        sessions.put(id, email);
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Max-Age=2592000; Path=/; HttpOnly");
        // mutualista stands in for a licence check, which always refuses
        return new JSONObject().put("error", 0).put("mutualista", false);
    }

    JSONObject register(Map<String, String> f) throws IOException, JSONException {
        String email = f.getOrDefault("email", "").toLowerCase();
        JSONObject users = read("users.json");
        if (users.optJSONObject(email) != null && users.getJSONObject(email).optBoolean("active"))
            return message("Ya existe una cuenta con ese email");
        String code = String.format("%06d", random.nextInt(1000000));
        users.put(email, new JSONObject().put("password", f.get("password")).put("name", f.get("name"))
                .put("surname", f.get("surname")).put("DNI", f.get("DNI")).put("active", false).put("code", code));
        write("users.json", users);
        String line = "Para: " + email + " | Código de confirmación: " + code;
        System.out.println("WsServer: " + line);
        Files.write(new File(dir, "outbox.txt").toPath(), (line + "\n").getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return new JSONObject().put("error", 0);
    }

    JSONObject confirm(Map<String, String> f) throws IOException, JSONException {
        JSONObject users = read("users.json");
        JSONObject u = users.optJSONObject(f.getOrDefault("email", "").toLowerCase());
        if (u == null || !u.optString("code").equals(f.get("code")))
            return message("Código de confirmación incorrecto");
        u.put("active", true).remove("code");
        write("users.json", users);
        return new JSONObject().put("error", 0);
    }

    JSONArray listBackups(String user) throws IOException, JSONException {
        JSONArray notifications = readArray("notifications.json");
        JSONArray backups = readArray("backups.json");
        JSONArray list = new JSONArray();
        for (int i = 0; i < backups.length(); i++) {
            JSONObject item = new JSONObject(backups.getJSONObject(i).toString());
            if (!user.equals(item.remove("owner"))) continue;
            int count = 0;
            for (int n = 0; n < notifications.length(); n++)
                if (item.getString("uuid_obra").equalsIgnoreCase(notifications.getJSONObject(n).optString("obra_uuid"))) count++;
            list.put(item.put("num_notifications", count));
        }
        return list;
    }

    /** The user's backup with that id, or null. */
    JSONObject backup(String user, int id) throws IOException, JSONException {
        JSONArray backups = readArray("backups.json");
        for (int i = 0; i < backups.length(); i++)
            if (backups.getJSONObject(i).getInt("id") == id && user.equals(backups.getJSONObject(i).getString("owner")))
                return backups.getJSONObject(i);
        return null;
    }

    /** A new upload of an obra (same uuid_obra) replaces that obra's backup, which is no longer deleted. */
    JSONObject upload(String user, Map<String, String> p) throws IOException, JSONException {
        JSONObject file = new JSONObject(p.get("file"));
        JSONArray backups = readArray("backups.json");
        JSONObject item = null;
        for (int i = 0; i < backups.length(); i++)
            if (user.equals(backups.getJSONObject(i).getString("owner")) && backups.getJSONObject(i).getString("uuid_obra").equalsIgnoreCase(p.get("uuid_obra")))
                item = backups.getJSONObject(i);
        if (item == null) {
            item = new JSONObject().put("id", backups.length() + 1).put("owner", user);
            backups.put(item);
        }
        for (String k : new String[] {"nombre", "direccion", "coordenadas", "info", "date_updated", "uuid_obra"}) item.put(k, p.get(k));
        for (String k : new String[] {"nmchecks", "nmfotos", "nmgrabaciones", "mediasize"}) item.put(k, Integer.parseInt(p.get(k)));
        item.put("deleted", false);
        write("backups/" + item.getInt("id") + ".json", file);
        write("backups.json", backups);
        return new JSONObject().put("error", 0).put("id", item.getInt("id"));
    }

    JSONObject deleteObra(String user, String uuid) throws IOException, JSONException {
        JSONArray backups = readArray("backups.json");
        for (int i = 0; i < backups.length(); i++)
            if (user.equals(backups.getJSONObject(i).getString("owner")) && backups.getJSONObject(i).getString("uuid_obra").equalsIgnoreCase(uuid))
                backups.getJSONObject(i).put("deleted", true);
        write("backups.json", backups);
        return new JSONObject().put("error", 0);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("error", code).put("message", message);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** register and confirm_register answer a refusal without "error": their screens show "message" only then. */
    static JSONObject message(String message) throws JSONException {
        return new JSONObject().put("message", message);
    }

    static Map<String, String> form(byte[] body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return f;
    }

    /** The parts of a multipart/form-data body by name, as text (the file part holds the obra JSON). */
    static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> parts = new HashMap<>();
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile(" name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (m.find())
                parts.put(new String(m.group(1).getBytes(ISO_8859_1), UTF_8), new String(part.substring(head + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8));
        }
        return parts;
    }

    JSONObject read(String name) throws IOException, JSONException {
        File f = new File(dir, name);
        return new JSONObject(f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "{}");
    }

    JSONArray readArray(String name) throws IOException, JSONException {
        File f = new File(dir, name);
        return new JSONArray(f.exists() ? new String(Files.readAllBytes(f.toPath()), UTF_8) : "[]");
    }

    void write(String name, Object json) throws IOException {
        Files.write(new File(dir, name).toPath(), json.toString().getBytes(UTF_8));
    }
}
