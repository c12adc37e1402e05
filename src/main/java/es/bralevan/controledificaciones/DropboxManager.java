package es.bralevan.controledificaciones;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import es.bralevan.controledificaciones.model.dao.obra;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Process-wide link with the user's Dropbox: keeps the OAuth credential in the preferences,
 * uploads new media and fetches media missing on this device. Every callback comes on the main
 * thread.
 */
public class DropboxManager {
    // Placeholder: the tree holds no Dropbox app key. The manifest's AuthActivity filter uses
    // the scheme "db-" + APP_KEY.
    public static final String APP_KEY = "app-key";
    private static final String PREF_CREDENTIAL = "dropbox.credential";

    private static DropboxManager the_manager = null;

    private final DbxRequestConfig config;
    private final DbxHost host;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DbxCredential credential;

    public static DropboxManager getManager() {
        if(the_manager == null)
            the_manager = new DropboxManager();
        return the_manager;
    }

    private DropboxManager() {
        // The OkHttpClient is a plain one, so it trusts the JVM's (or device's) trust store.
        OkHttpClient.Builder http = new OkHttpClient.Builder();
        // "dropbox.host" (host:port) sends every Dropbox request to that server instead.
        String h = System.getProperty("dropbox.host");
        if(h == null) host = DbxHost.DEFAULT;
        else {
            final String[] hp = h.split(":");
            host = new DbxHost(hp[0], hp[0], hp[0], hp[0]);
            // The SDK builds https URLs without a port, so the port is set on each request.
            if(hp.length > 1) http.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request r = chain.request();
                    return chain.proceed(r.newBuilder().url(r.url().newBuilder().port(Integer.parseInt(hp[1])).build()).build());
                }
            });
        }
        config = DbxRequestConfig.newBuilder("ControlEdificaciones")
                .withHttpRequestor(new OkHttp3Requestor(http.build())).build();

        String saved = prefs().getString(PREF_CREDENTIAL, null);
        if(saved != null) {
            try {
                credential = DbxCredential.Reader.readFully(saved);
            } catch (Exception e) {
                Log.e("CtlEdf", "Credencial de Dropbox ilegible", e);
            }
        }
    }

    private SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences(App.PREFS, Context.MODE_PRIVATE);
    }

    public boolean isDropboxEnabled() {
        return credential != null;
    }

    /**
     * Opens Dropbox's sign-in; on return the caller reads Auth.getDbxCredential().
     */
    public void startAuthFlow(Activity activity) {
        Auth.startOAuth2PKCE(activity, APP_KEY, config, host,
                Arrays.asList("files.content.read", "files.content.write"));
    }

    public DbxClientV2 getDbUserClient(DbxCredential c) {
        credential = c;
        return new DbxClientV2(config, c.getAccessToken(), host);
    }

    public void saveCredential(DbxCredential c) {
        credential = c;
        prefs().edit().putString(PREF_CREDENTIAL, DbxCredential.Writer.writeToString(c)).apply();
    }

    /**
     * Forgets the credential at once; the token is revoked in the background.
     */
    public void DbxLogout() {
        final DbxCredential c = credential;
        credential = null;
        prefs().edit().remove(PREF_CREDENTIAL).apply();
        if(c == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client(c).auth().tokenRevoke();
                } catch (Exception e) {
                    Log.e("CtlEdf", "No se pudo revocar el token de Dropbox", e);
                }
            }
        }).start();
    }

    // Runs off the main thread: refreshes a short-lived token about to expire.
    private DbxClientV2 client(DbxCredential c) throws Exception {
        synchronized (c) {
            if(c.aboutToExpire() && c.getRefreshToken() != null)
                c.refresh(config, host, null);
        }
        return new DbxClientV2(config, c.getAccessToken(), host);
    }

    /**
     * Uploads localAbs to dropboxPath (relative, as StorageManager.dropboxPathFor... return it),
     * replacing what is there.
     */
    public void syncFile(final String localAbs, final String dropboxPath, final App.onCompletion cb) {
        final DbxCredential c = credential;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object res;
                String err = null;
                try {
                    if(c == null) throw new IllegalStateException("Dropbox no enlazado");
                    FileInputStream in = new FileInputStream(localAbs);
                    try {
                        res = client(c).files().uploadBuilder("/" + dropboxPath)
                                .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    Log.e("CtlEdf", "Error subiendo a Dropbox " + dropboxPath, e);
                    res = null;
                    err = String.valueOf(e.getMessage());
                }
                final Object result = res;
                final String error = err;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(error == null) cb.onComplete(result);
                        else cb.onFailure(-1, error);
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches filename of the given media type of obra o into its local file. cb always gets
     * filename back, also when the download fails or Dropbox is not linked.
     */
    public void downloadDropboxFile2(final obra o, final String filename, final StorageManager.MediaType type,
                                     final App.onDownloadCompletion cb) {
        final DbxCredential c = credential;
        new Thread(new Runnable() {
            @Override
            public void run() {
                StorageManager sm = StorageManager.getManager();
                String path;
                switch (type) {
                    case MEDIA_AUDIO: path = sm.dropboxPathForRecording(o, filename); break;
                    case MEDIA_DOCUMENTO: path = sm.dropboxPathForDocumento(o, filename); break;
                    case MEDIA_RECIBIDO: path = sm.dropboxPathForRecibido(o, filename); break;
                    default: path = sm.dropboxPathForPhoto(o, filename);
                }
                File f = sm.getFullFile(type, filename);
                boolean ok = false;
                if(c != null) {
                    try {
                        f.getParentFile().mkdirs();
                        FileOutputStream out = new FileOutputStream(f);
                        try {
                            client(c).files().download("/" + path).download(out);
                            ok = true;
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        Log.e("CtlEdf", "Error descargando de Dropbox " + path, e);
                    }
                    // A partial file would pass for a downloaded one later.
                    if(!ok) f.delete();
                }
                final boolean success = ok;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        cb.onComplete(filename, success);
                    }
                });
            }
        }).start();
    }
}
