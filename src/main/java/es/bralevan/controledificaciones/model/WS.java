package es.bralevan.controledificaciones.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.uac.Base64;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WS {

    /**
     * Callbacks always run on the main thread. errcode is -1 for a transport or read failure and
     * -2 for a reply that is not the expected JSON. GET passes the HTTP status; POST and
     * UploadPOST pass the server's "error" field.
     */
    public interface WSRunnable {
        public void onComplete(JSONObject jsonObject, Response response);
        public void onFailure(int errcode, String message, Response response);
    }
    /**
     * Same contract, but the result is any object; CE_login hands back a CE_Session through it.
     */
    public interface WSRunnableObj {
        public void onComplete(Object obj, Response response);
        public void onFailure(int errcode, String message, Response response);
    }

    /**
     * The system properties ws.protocol and ws.host, when set, replace these defaults for every
     * URL this instance builds.
     */
    String protocol = System.getProperty("ws.protocol", "https");
    String host = System.getProperty("ws.host", "ws-backend.example");
    String hostBkp;
    WSRunnable onCompleteBlock;

    CookieJar cookieJar = new CookieJar() {
        // Saved from OkHttp's threads and read by CE_login on the main thread.
        private Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Each response replaces the host's whole list, so only the cookies sent with the
            // latest reply from that host are kept.
            cookieStore.put(url.host(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = cookieStore.get(url.host());
            // An empty list rather than null lets callers loop without a check.
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }
    };
    OkHttpClient client;
    Handler handler;

    public WS() {
        // The jar is wired into the client so that cookies set by the login reply are stored,
        // where CE_login can find them.
        client = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();
        // Bound to the main looper, so every result and failure reaches callers on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /** A failed request is reported on the main thread, as the answers are. */
    void postFailure(final WSRunnable onComplete, final IOException e) {
        handler.post(new Runnable() {
            public void run() {
                onComplete.onFailure(-1, e.toString(), null);
            }
        });
    }

    /**
     * The reply's text, or null once a reply cut off while read has been reported as a failure
     * (OkHttp only logs what onResponse throws).
     */
    String readBody(Response response, WSRunnable onComplete) {
        try {
            // string() reads the whole reply into memory and closes the body.
            return response.body().string();
        } catch (IOException e) {
            postFailure(onComplete, e);
            return null;
        }
    }

    /**
     * The token is sent as is in the Authorization header. Statuses 200 to 399 are parsed as JSON,
     * and anything else is reported with its status code and reason phrase. Example: a reply
     * "[1,2]" reaches onComplete as {"items":[1,2]}.
     */
    protected void GET(URL url, Map<String,Object> params, final WSRunnable onComplete) {
        CE_Session session = App.getInstance().getSession();
        Headers headers;
        if (session !=null && session.token!=null) {
            headers = new Headers.Builder().add("Authorization", session.token).build();
        } else {
            headers = new Headers.Builder().build();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(onComplete, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseString = readBody(response, onComplete);
                if (responseString == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (response.code()>=200 && response.code()<400) {
                            try {
                                // A top-level JSON array is wrapped under "items"
                                if (responseString.startsWith("[")) {
                                    JSONArray arr = new JSONArray(responseString);
                                    JSONObject json = new JSONObject();
                                    json.put ("items", arr);
                                    onComplete.onComplete(json, response);
                                } else {
                                    onComplete.onComplete(new JSONObject(responseString), response);
                                }
                            } catch (JSONException ex) {
                                onComplete.onFailure(-2, ex.toString(), response);
                            }
                        } else {
                            onComplete.onFailure(response.code(), response.message(), response);
                        }
                    }
                });
            }
        });
    }

    protected void POST(URL url, Map<String,Object> params, final WSRunnable onComplete) {
        CE_Session session = App.getInstance().getSession();
        Headers headers;
        if (session !=null && session.token!=null) {
            headers = new Headers.Builder().add("Authorization", session.token).build();
        } else {
            headers = new Headers.Builder().build();
        }
        FormBody body = null;
        if (params!=null) {
            FormBody.Builder builder = new FormBody.Builder();
            for (String key : params.keySet()) {
                // Each value is sent as its toString, so numbers and booleans travel as their text
                // form.
                builder.add(key, params.get(key).toString());
            }
            body = builder.build();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(onComplete, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseString = readBody(response, onComplete);
                if (responseString == null) return;
                handler.post(new Runnable() {
                    public void run() {
                        // POST does not look at the HTTP status: the JSON body alone decides the
                        // outcome. Example: {"error":3,"message":"x"} gives onFailure(3, "x");
                        // {"error":0} or no "error" key gives onComplete. A body that is not a
                        // JSON object, such as an HTML page, gives -2.
                        try {
                            JSONObject json = new JSONObject(responseString);
                            if (json.has("error") && json.getInt("error")!=0) {
                                onComplete.onFailure(json.getInt("error"), json.getString("message"), response);
                            } else {
                                onComplete.onComplete(new JSONObject(responseString), response);
                            }
                        } catch (JSONException ex) {
                            onComplete.onFailure(-2, ex.toString(), response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends a multipart form: text parts from params, then one file part per entry of files, under
     * the map key and the file's name. The reply is judged as in POST. Files are added only when
     * params is not null, and every file part is labelled application/json whatever its contents.
     */
    protected void UploadPOST(URL url, Map<String,Object> params, Map<String,File> files, final WSRunnable onComplete) {
        CE_Session session = App.getInstance().getSession();
        Headers headers;
        if (session !=null && session.token!=null) {
            headers = new Headers.Builder().add("Authorization", session.token).build();
        } else {
            headers = new Headers.Builder().build();
        }
        MultipartBody body = null;
        MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM);
        if (params!=null) {
            for (String key : params.keySet()) {
                builder.addFormDataPart(key, params.get(key).toString());
            }
            for (String key : files.keySet()) {
                File file = files.get(key);
                builder.addFormDataPart(key, file.getName(), RequestBody.create(MediaType.parse("application/json"), file));
            }
            body = builder.build();
        }
        Request request = new Request.Builder()
                .url(url)
                .headers(headers)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailure(onComplete, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseString = readBody(response, onComplete);
                if (responseString == null) return;
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            JSONObject json = new JSONObject(responseString);
                            if (json.has("error") && json.getInt("error")!=0) {
                                onComplete.onFailure(json.getInt("error"), json.getString("message"), response);
                            } else {
                                onComplete.onComplete(new JSONObject(responseString), response);
                            }
                        } catch (JSONException ex) {
                            onComplete.onFailure(-2, ex.toString(), response);
                        }
                    }
                });
            }
        });
    }

    URL URLForMethod(String method, Map<String,String> params) {
        StringBuffer buf = new StringBuffer();
        if (params!=null) {
            for (String key:params.keySet()) {
                if (buf.length()>0) buf.append("&");
                buf.append(key);
                buf.append("=");
                buf.append(URLEncoder.encode(params.get(key)));
            }
        }
        URL url = null;
        try {
            url = new URL(protocol+"://"+host+"/ws/"+method+"/"+buf.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    public void CE_delete_obra_uuid(String uuid, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        // The uuid is left out of the form when null.
        if (uuid!=null) params.put("uuid", uuid);
        POST(URLForMethod("deleteobracde",null), params,new WSRunnable() {
            public void onComplete(JSONObject jsonObject, Response response) {
                onCompleteResult.onComplete(jsonObject, response);
            }
            public void onFailure(int errcode, String message, Response response) {
                onCompleteResult.onFailure(errcode, message, response);
            }
        });
    }

    /**
     * Logs in with a form POST that also carries the app's version name with "-a" appended, or the
     * fixed "2.0.0-a" when the package info cannot be read. On a reply without an error, it looks
     * for the "sessionid" cookie the jar stored for the reply's host. If found, it builds a
     * CE_Session whose token is "Basic " plus the Base64 of "username:password", whose expiry is
     * the cookie's expiresAt in milliseconds, and whose mutualista flag comes from the reply.
     */
    public void CE_login(final String username, final String password, final WSRunnableObj onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        try {
            Context context=App.getInstance().getApplicationContext();
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            params.put("version", info.versionName + "-a");
        } catch (Exception e) {
            params.put("version", "2.0.0-a");
        }
        POST(URLForMethod("login", null), params,new WSRunnable() {
            public void onComplete(JSONObject jsonObject, Response response) {
                HttpUrl url = response.request().url();
                // The reply's own request URL gives the host the jar stored the cookies under,
                // after any redirect.
                List<Cookie> cookies = cookieJar.loadForRequest(url);
                for (int i = 0; i < cookies.size(); i++) {
                    Cookie cookie = cookies.get(i);
                    if (cookie.name().equals("sessionid")) {
                        try {
                            String token = "Basic " + Base64.encode((username + ":" + password).getBytes("UTF-8"));
                            Date expDate = new Date(cookie.expiresAt());
                            // A reply without a boolean "mutualista" throws JSONException here,
                            // which is reported as -2.
                            CE_Session session = new CE_Session(username, password, token, expDate, jsonObject.getBoolean("mutualista"));
                            onCompleteResult.onComplete(session, response);
                            return;
                        } catch (UnsupportedEncodingException | JSONException ex) {
                            onCompleteResult.onFailure(-2, ex.toString(), response);
                            return;
                        }
                    }
                }
                // No session cookie came with the reply: the login gives no session.
                onCompleteResult.onFailure(-1, "No se ha recibido la sesión, inténtelo más tarde", response);
            }
            public void onFailure(int errcode, String message, Response response) {
                onCompleteResult.onFailure(errcode, message, response);
            }
        });
    }

    public void CE_Register(String email, String password, String dni, String name, String lastname, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        params.put("name", name);
        params.put("surname", lastname);
        params.put("email", email);
        params.put("password", password);
        params.put("DNI", dni);
        // The caller's callback is passed straight through, so it sees the raw JSON reply or the
        // POST failure codes.
        POST(URLForMethod("register", null), params, onCompleteResult);
    }

    public void CE_Confirm_register(String email, String code, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        params.put("email", email);
        params.put("code", code);
        POST(URLForMethod("confirm_register",null), params,onCompleteResult);
    }

    public void CE_backup_obra(obra obra,  String zipPath, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        params.put("nombre", obra.nombre);
        params.put("direccion", obra.direccion!=null?obra.direccion:"");
        params.put("coordenadas", obra.coordenadas!=null?obra.coordenadas:"");
        params.put("info", obra.info!=null?obra.info:"");
        // Counts and the media size are turned into strings here; the POST sends every value as
        // text in any case.
        params.put("nmchecks", obra.numChecks()+"");
        params.put("nmgrabaciones", obra.numGrabaciones()+"");
        params.put("nmfotos", obra.numFotos()+"");
        params.put("mediasize", obra.getMediaSize()+"");
        params.put("date_updated", obra.update_date);
        params.put("uuid_obra", obra.uuid);
        params.put("coordenadas", obra.coordenadas!=null?obra.coordenadas:"");
        Map<String, File> files = new HashMap<>();
        files.put ("file", new File(zipPath));
        // The zip at zipPath is uploaded as the part named "file"; the file is not checked for
        // existence here.
        UploadPOST(URLForMethod("backups2",null), params, files, onCompleteResult);
    }

    public void CE_backup_database(String zipPath, Date update_date, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        // The update date travels as an ISO date-time string made by Utils.
        params.put("date_updated", Utils.getDateTimeAsISOString(update_date));
        Map<String, File> files = new HashMap<>();
        files.put ("file", new File(zipPath));
        UploadPOST(URLForMethod("dbbackups",null), params, files, onCompleteResult);
    }

    public void CE_read_backup (int backupId, final WSRunnable onCompleteResult) {
        // The backup id becomes a path segment, as in ws/backup2/42/ for id 42.
        GET(URLForMethod("backup2/"+backupId,null), null, onCompleteResult);
    }

    public void CE_delete_backup(String filename, String uuid, final WSRunnable onCompleteResult) {
        Map<String,Object> params = new HashMap<>();
        // Each of the two keys is sent only when not null; with both null an empty form is posted.
        if (filename!=null) params.put("nombre", filename);
        if (uuid!=null) params.put("uuid", uuid);
        POST(URLForMethod("deletebackups2",null), params, onCompleteResult);
    }

    public void CE_list_backups2(final WSRunnable onCompleteResult) {
        // If the server answers with a top-level array, the callback finds it under "items".
        GET(URLForMethod("backups2",null),null,onCompleteResult);
    }

    public void CE_read_databasebackup_metadata(final WSRunnable onCompleteResult) {
        // Passes the path segment -1 as written and forwards the reply unchanged.
        GET(URLForMethod("dbbackups/-1",null),null, onCompleteResult);
    }

    public void CE_read_databasebackup(int dbId, final WSRunnable onCompleteResult) {
        // The database backup id becomes a path segment of the GET URL.
        GET(URLForMethod("dbbackup/"+dbId,null),null,onCompleteResult);
    }

    public void CE_list_notifications(final WSRunnable runnableOnComplete) {
        // Lists notifications through a plain GET; an array reply arrives under "items".
        GET(URLForMethod("notifications",null),null,runnableOnComplete);
    }
}
