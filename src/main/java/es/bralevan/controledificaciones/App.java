/*
 * Holds the process-wide state of the app. onCreate sets the static instance, builds the database
 * manager, restores the saved session and starts the billing connection. It then opens and
 * upgrades the database on a background thread, whose progress callers can poll through isReady
 * and getProgressMessage. Completed purchases unlock the full version and are announced through
 * broadcast, which delivers to registered receivers on the main thread. setDirty stamps the obra
 * that owns a saved row, and importObraFromJSON rebuilds a whole obra with its checks, media,
 * agents, documents and received files inside one transaction.
 */
package es.bralevan.controledificaciones;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.cymelin.misc.JXP;

import es.bralevan.controledificaciones.model.CE_Session;
import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.MainMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Application object: database, session, web service, billing state and the app-wide broadcasts.
 */
public class App extends Application {

    /**
     * Every registered receiver gets each action passed to broadcast, together with its params
     * map, which may be null; handlePurchase passes null.
     */
    public interface BroadcastReceiver {
        void onBroadcastReceived(String action, Map<String, Object> params);
    }

    /**
     * Result callback with a success path and a failure path; DropboxManager.syncFile reports its
     * errors through onFailure with code -1.
     */
    public interface onCompletion {
        void onComplete(Object r);

        void onFailure(int code, String msg);
    }

    /**
     * Gets the requested file name back plus whether the transfer succeeded.
     */
    public interface onDownloadCompletion {
        void onComplete(String file, boolean ok);
    }

    /**
     * Name of the private SharedPreferences file, shared by prefs() and DropboxManager.
     */
    static final String PREFS = "ControlEdificaciones.main";
    /**
     * Product id that handlePurchase requires before it grants the full version.
     */
    static final String FULL_VERSION = "es.bralevan.controledificaciones.full";
    /**
     * 5 * 60 * 1000 = 300000 ms, the delay before idleTask runs after the last rescheduleIdleTimer
     * call.
     */
    static final long IDLE_MS = 5 * 60 * 1000;

    /**
     * Assigned in onCreate; getInstance returns null before that runs.
     */
    private static App instance;

    private DbManager dbManager;
    private CE_Session session;
    private WS ws;
    private BillingClient billingClient;
    /**
     * Becomes true both when setup finishes and when the service disconnects, so it marks that the
     * connection attempt ended, not that billing is usable.
     */
    private boolean billingSetupFinished;
    private boolean fullVersionIAP;
    /**
     * Volatile because openDatabase writes ready and progressMessage on its own thread while other
     * threads read them.
     */
    private volatile boolean ready;
    private volatile String progressMessage;
    /**
     * Kept only in memory, so it starts false in every new process.
     */
    private boolean dropboxAlertEmitted;
    /**
     * Delivery follows registration order; addToBroadcastReceivers rejects null and duplicates.
     */
    private final ArrayList<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Main-looper handler used both for broadcast delivery and for the idle backup timer.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so rescheduleIdleTimer can cancel the pending run with
     * removeCallbacks.
     */
    private final Runnable idleTask = new Runnable() {
        public void run() {
            Utils.createDatabaseBackup();
        }
    };

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // DbManager.onCreate reads this field back through getInstance, so it is set before the
        // database is first opened.
        dbManager = new DbManager(this);
        // Restores the session that setSession keeps written to the user defaults.
        session = CE_Session.fromUserDefaults();

        billingClient = BillingClient.newBuilder(this)
                .setListener(new PurchasesUpdatedListener() {
                    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                        // Only an OK response with a non-null list is processed; each purchase
                        // then goes through handlePurchase.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                            for (Purchase p : purchases)
                                handlePurchase(p);
                    }
                })
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        // The connection is asynchronous; isBillingClientSetupFinished reports when one of these
        // callbacks has run.
        billingClient.startConnection(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                billingSetupFinished = true;
            }

            public void onBillingServiceDisconnected() {
                billingSetupFinished = true;
            }
        });

        // Opening and upgrading the database can be slow, so it runs off the main thread; ready
        // stays false until it ends.
        new Thread(new Runnable() {
            public void run() {
                openDatabase();
            }
        }).start();
    }

    /**
     * Opens (and on a fresh install creates and seeds) the database, then runs the repairs that
     * an upgrade from an older version needs.
     */
    void openDatabase() {
        // Tells readers which phase is running; it is cleared to null just before ready becomes
        // true.
        progressMessage = "Preparando base de datos...";
        // The database is opened first, so any create or upgrade step has already run before the
        // old version is checked.
        SQLiteDatabase db = dbManager.getWritableDatabase();
        int from = DbManager.getPreUpgradeVersion();
        // Each repair runs only for files older than its version, in ascending order. For example,
        // a file at version 11 skips the v11 fix but gets fixPreImportV3 and importDatabase_v5.
        // Every file below version 16 then gets addFlagsFieldToObra.
        if (from < DbManager.DB_VERSION_16) {
            progressMessage = "Actualizando base de datos...";
            if (from < DbManager.DB_VERSION_11)
                dbManager.fixDBMigration_v11(usernameOrNull());
            if (from < DbManager.DB_VERSION_12)
                dbManager.fixPreImportV3();
            if (from < DbManager.DB_VERSION_15)
                dbManager.importDatabase_v5(db);
            dbManager.addFlagsFieldToObra(db);
        }
        progressMessage = null;
        // Set last, after progressMessage is cleared, so a thread that sees ready true also sees
        // the message as null.
        ready = true;
    }

    public DbManager getDbManager() {
        return dbManager;
    }

    public boolean isReady() {
        return ready;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    //
    // Session
    //
    public CE_Session getSession() {
        return session;
    }

    /**
     * Persists the new session, or removes the stored one when s is null, so the next onCreate
     * restores the same state.
     */
    public void setSession(CE_Session s) {
        session = s;
        if (s != null)
            s.toUserDefaults();
        else
            CE_Session.removeFromUserDefaults();
    }

    public boolean isValidSession() {
        // False when there is no session or the session reports itself invalid.
        return session != null && session.isValid();
    }

    public String usernameOrNull() {
        // Lowercased login, or null when there is no session or no login; importObraFromJSON
        // stores this value as the obra's owner.
        return session != null && session.getLogin() != null ? session.getLogin().toLowerCase() : null;
    }

    public boolean isMutualista() {
        return session != null && session.esMutualista();
    }

    public String getMainUserAccount() {
        return usernameOrNull();
    }

    public WS getWS() {
        // Created lazily on the first request and reused afterwards.
        if (ws == null)
            ws = new WS();
        return ws;
    }

    /**
     * Stands in for the push service: no push SDK is part of the app.
     */
    public void loginInOneSignal(String login) {
        Log.d("CtlEdf", "Push login: " + login);
    }

    //
    // Billing
    //
    public BillingClient getBillingClient() {
        return billingClient;
    }

    public boolean isBillingClientSetupFinished() {
        return billingSetupFinished;
    }

    void handlePurchase(final Purchase p) {
        // Skips purchases not in the PURCHASED state and purchases that do not include the
        // full-version product.
        if (p.getPurchaseState() != Purchase.PurchaseState.PURCHASED || !p.getProducts().contains(FULL_VERSION))
            return;
        // Acknowledges only purchases not yet acknowledged. The outcome is only logged, and the
        // full version is granted regardless.
        if (!p.isAcknowledged())
            billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    r -> Log.d("BILLING", "Acknowledge: " + r));
        // The flag is kept only in memory and starts false in each process.
        setFullVersionIAP(true, p.getPurchaseToken());
        // Receivers get this on the main thread through broadcast, with null params.
        broadcast("purchaseCompleted", null);
    }

    public void setFullVersionIAP(boolean full, String token) {
        fullVersionIAP = full;
        Log.d("BILLING", "Full version: " + full + " token " + token);
    }

    public boolean hasFullVersionIAP() {
        return fullVersionIAP;
    }

    public boolean inRestrictedMode() {
        // Restricted unless the full version was bought or the session is mutualista.
        return !(hasFullVersionIAP() || isMutualista());
    }

    public void goToShop(Context ctx) {
        // Returns to MainMenu with the goToShop extra. CLEAR_TOP drops activities above an
        // existing MainMenu. NEW_TASK is required when ctx is not an Activity, for example the App
        // itself.
        Intent i = new Intent(ctx, MainMenu.class);
        i.putExtra("goToShop", "1");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!(ctx instanceof Activity))
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    //
    // Broadcasts
    //
    public void addToBroadcastReceivers(BroadcastReceiver r) {
        // Null and already registered receivers are ignored, so registering twice still delivers
        // each broadcast only once.
        if (r != null && !receivers.contains(r))
            receivers.add(r);
    }

    public void removeFromBroadcastReceivers(BroadcastReceiver r) {
        receivers.remove(r);
    }

    /**
     * Delivers on the main thread, to a copy of the list so receivers may unregister.
     */
    public void broadcast(final String action, final Map<String, Object> params) {
        // Posted even when called on the main thread, so delivery always happens on a later loop
        // pass, never inside the caller.
        handler.post(new Runnable() {
            public void run() {
                for (BroadcastReceiver r : new ArrayList<>(receivers))
                    r.onBroadcastReceived(action, params);
            }
        });
    }

    //
    // Screen sizes
    //
    public static boolean isTablet() {
        // Smallest width does not change with rotation; 600dp and above counts as a tablet. This
        // needs onCreate to have set instance.
        return instance.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public void fixSpacerHeight(Activity ac, int id, int px) {
        View v = ac.findViewById(id);
        if (v != null) {
            // Changes the existing LayoutParams in place; requestLayout makes the new height take
            // effect.
            v.getLayoutParams().height = px;
            v.requestLayout();
        }
    }

    int androidDimen(String name) {
        // getIdentifier returns 0 for an unknown platform dimension, and then 0 px is returned
        // instead of throwing.
        int res = getResources().getIdentifier(name, "dimen", "android");
        return res > 0 ? getResources().getDimensionPixelSize(res) : 0;
    }

    public int getStatusBarHeightPX() {
        return androidDimen("status_bar_height");
    }

    public int getNavBarHeightPX(Activity ac) {
        // Landscape and portrait use different platform dimension names.
        return androidDimen(ac.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "navigation_bar_height_landscape" : "navigation_bar_height");
    }

    public int getActionBarSizePX(Activity ac) {
        TypedValue tv = new TypedValue();
        // actionBarSize is a complex dimension, converted with this app's display metrics; the
        // result is 0 when the theme does not resolve it.
        if (ac.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return 0;
    }

    //
    // Files and change tracking
    //
    public String getValidFilename() {
        // A random UUID string, so new file names do not collide.
        return UUID.randomUUID().toString();
    }

    SharedPreferences prefs() {
        // Holds database_mod_date and resync_needed.
        return getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * Stamps the obra that owns a saved row with the current update date. Rows of the control
     * database only move the database's own modification date.
     */
    public void setDirty(basedao b) {
        // o stays null for a foto or notavoz without a check, or for a row whose obra is unset;
        // then nothing is saved.
        obra o = null;
        if (b instanceof obra) o = (obra) b;
        else if (b instanceof check) o = ((check) b).obra;
        else if (b instanceof foto) o = ((foto) b).check != null ? ((foto) b).check.obra : null;
        else if (b instanceof notavoz) o = ((notavoz) b).check != null ? ((notavoz) b).check.obra : null;
        else if (b instanceof documento) o = ((documento) b).obra;
        else if (b instanceof recibido) o = ((recibido) b).obra;
        else if (b instanceof agente) o = ((agente) b).obra;
        else {
            // Any row type not listed above lands here and only moves the stored modification
            // date.
            updateDatabaseModDate(null);
            return;
        }
        // An obra whose id is -1 is skipped.
        if (o != null && o.id != -1) {
            o.update_date = Utils.getDateTimeAsISOString(new Date());
            o.saveWithSetDirty(dbManager.getWritableDatabase(), false);
        }
    }

    public void updateDatabaseModDate(Date d) {
        // A null date means now; apply writes in the background.
        prefs().edit().putString("database_mod_date", Utils.getDateTimeAsISOString(d != null ? d : new Date())).apply();
    }

    public void markResyncNeeded(boolean needed) {
        prefs().edit().putBoolean("resync_needed", needed).apply();
    }

    /**
     * After a while without touches the control database is backed up locally.
     */
    public void rescheduleIdleTimer() {
        // Removing the pending run first means only the latest countdown survives, so the backup
        // runs five minutes after the last call.
        handler.removeCallbacks(idleTask);
        handler.postDelayed(idleTask, IDLE_MS);
    }

    public boolean isDropboxAlertEmitted() {
        return dropboxAlertEmitted;
    }

    public void setDropboxAlertEmitted(boolean emitted) {
        dropboxAlertEmitted = emitted;
    }

    //
    // JSON
    //
    public String getDatabaseAsJson() {
        // Builds {capitulos: [...], tags: [...]}. On a JSONException, whatever was built so far is
        // returned; for example, if the tags loop fails, only capitulos remains.
        JSONObject j = new JSONObject();
        try {
            JSONArray caps = new JSONArray();
            for (capitulo c : capitulo.allCapitulos())
                caps.put(c.getJSONObject());
            j.put("capitulos", caps);
            JSONArray tags = new JSONArray();
            // Walks the tag numbers from TAG_NUMBER_SUMINISTROS to TAG_NUMBER_OBRA_ACABADA
            // inclusive, skipping numbers that have no tag.
            for (int n = tag.TAG_NUMBER_SUMINISTROS; n <= tag.TAG_NUMBER_OBRA_ACABADA; n++) {
                tag t = tag.getTagFromNumber(n);
                if (t != null)
                    tags.put(t.getJSONObject());
            }
            j.put("tags", tags);
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error generando JSON: " + e);
        }
        return j.toString();
    }

    /**
     * Rebuilds an obra from a backup written by obra.getJSONObject, replacing the local obra with
     * the same uuid, and leaves it in sync with that backup.
     */
    public void importObraFromJSON(JSONObject json, String uuidObra, JSONObject backupRow) {
        SQLiteDatabase db = dbManager.getWritableDatabase();
        // Everything below, including the delete, commits only if setTransactionSuccessful is
        // reached. A JSONException is logged and swallowed; any other exception propagates after
        // endTransaction rolls back.
        db.beginTransaction();
        try {
            // uuidObra, when given, takes precedence over the uuid stored in the JSON.
            String uuid = uuidObra != null ? uuidObra : JXP.s(json, "uuid_obra");
            db.delete(DbManager.TB_OBRA, "uuid = ?", new String[]{uuid});

            obra o = new obra(dbManager.getTableDef(DbManager.TB_OBRA));
            o.uuid = uuid;
            o.nombre = json.optString("nombre", null);
            // nombre_inicial falls back to nombre when absent.
            o.nombre_inicial = json.optString("nombre_inicial", o.nombre);
            o.direccion = json.optString("direccion", null);
            o.info = json.optString("info", null);
            o.coordenadas = json.optString("coordenadas", null);
            o.flags = json.optInt("flags", 0);
            o.creation_date = json.optString("date_created", null);
            // The update date comes from backupRow's date_updated when present, otherwise from the
            // JSON. backedup_date gets the same value, so the obra starts out matching the backup.
            String updated = backupRow != null ? JXP.s(backupRow, "date_updated") : null;
            o.update_date = updated != null ? updated : json.optString("date_updated", null);
            o.backedup_date = o.update_date;
            o.owner = usernameOrNull();
            o.saveWithSetDirty(db, false);

            JSONArray checks = json.optJSONArray("checks");
            for (int i = 0; checks != null && i < checks.length(); i++) {
                JSONObject jc = checks.getJSONObject(i);
                check c = new check(dbManager.getTableDef(DbManager.TB_CHECK));
                c.obra = o;
                // The location is three parts separated by |, each split into at most three
                // fields. For example, 2@Walls@u1 gives orden 2.0, titulo Walls and uid u1, and
                // any extra @ stays in the uid.
                String[] loc = jc.getString("location").split("\\|");
                // Resolved top-down, because each level needs its parent when it has to be
                // created.
                c.capitulo = capituloFrom(db, loc[0].split("@", 3));
                c.subcapitulo = subcapituloFrom(db, c.capitulo, loc[1].split("@", 3));
                c.control = controlFrom(db, c.subcapitulo, loc[2].split("@", 3));
                c.fecha = jc.optString("fecha", null);
                c.notas = jc.optString("notas", null);
                c.flags = jc.optInt("flags", 0);
                c.prid = jc.optString("prid", null);
                c.saveWithSetDirty(db, false);

                JSONArray fotos = jc.optJSONArray("fotos");
                for (int k = 0; fotos != null && k < fotos.length(); k++) {
                    JSONObject jf = fotos.getJSONObject(k);
                    foto f = new foto(dbManager.getTableDef(DbManager.TB_FOTO));
                    // Each foto and voice note is linked to the check just saved.
                    f.check = c;
                    f.filename = jf.optString("filename", null);
                    f.prid = jf.optString("prid", null);
                    f.timestamp = jf.optString("timestamp", null);
                    f.size = jf.optInt("size", 0);
                    f.dbuploaded = jf.optInt("dbuploaded", 0);
                    f.saveWithSetDirty(db, false);
                }
                JSONArray notas = jc.optJSONArray("grabaciones");
                for (int k = 0; notas != null && k < notas.length(); k++) {
                    JSONObject jn = notas.getJSONObject(k);
                    notavoz n = new notavoz(dbManager.getTableDef(DbManager.TB_NOTAVOZ));
                    n.check = c;
                    n.duracion = jn.optString("duracion", null);
                    n.filename = jn.optString("filename", null);
                    n.timestamp = jn.optString("timestamp", null);
                    n.title = jn.optString("title", null);
                    n.prid = jn.optString("prid", null);
                    n.size = jn.optInt("size", 0);
                    n.dbuploaded = jn.optInt("dbuploaded", 0);
                    n.saveWithSetDirty(db, false);
                }
            }

            JSONArray agentes = json.optJSONArray("agentes");
            for (int i = 0; agentes != null && i < agentes.length(); i++) {
                JSONObject ja = agentes.getJSONObject(i);
                agente a = new agente(dbManager.getTableDef(DbManager.TB_AGENTE));
                a.obra = o;
                a.cargo = ja.optString("cargo", null);
                a.email = ja.optString("email", null);
                a.empresa = ja.optString("empresa", null);
                a.nombre = ja.optString("nombre", null);
                a.notas = ja.optString("notas", null);
                a.telefono = ja.optString("telefono", null);
                a.saveWithSetDirty(db, false);
            }

            JSONArray documentos = json.optJSONArray("documentos");
            for (int i = 0; documentos != null && i < documentos.length(); i++) {
                JSONObject jd = documentos.getJSONObject(i);
                documento d = new documento(dbManager.getTableDef(DbManager.TB_DOCUMENTO));
                d.obra = o;
                d.filename = jd.optString("filename", null);
                d.nombre = jd.optString("nombre", null);
                d.prid = jd.optString("prid", null);
                d.type = jd.optString("type", null);
                d.size = jd.optInt("size", 0);
                d.dbuploaded = jd.optInt("dbuploaded", 0);
                d.timestamp = jd.optString("timestamp", null);
                d.saveWithSetDirty(db, false);
            }

            JSONArray recibidos = json.optJSONArray("recibidos");
            for (int i = 0; recibidos != null && i < recibidos.length(); i++) {
                JSONObject jr = recibidos.getJSONObject(i);
                recibido r = new recibido(dbManager.getTableDef(DbManager.TB_RECIBIDO));
                r.obra = o;
                // The capitulo is looked up by uid only and is not created when missing, unlike
                // the parts of a check's location.
                r.capitulo = capitulo.getFromMD5(dbManager, db, jr.optString("capitulo", null));
                JSONArray tags = jr.optJSONArray("tags");
                // Only the first tag uid is compared. r.tag stays unset when tags is empty or
                // nothing matches.
                for (int n = tag.TAG_NUMBER_SUMINISTROS; tags != null && tags.length() > 0 && n <= tag.TAG_NUMBER_OBRA_ACABADA; n++)
                    if (tags.getString(0).equals(tag.getTagUidFromNumber(n)))
                        r.tag = tag.getTagFromNumber(n);
                r.filename = jr.optString("filename", null);
                r.nombre = jr.optString("nombre", null);
                r.notas = jr.optString("notas", null);
                r.prid = jr.optString("prid", null);
                r.type = jr.optString("type", null);
                r.size = jr.optInt("size", 0);
                r.dbuploaded = jr.optInt("dbuploaded", 0);
                r.timestamp = jr.optString("timestamp", null);
                r.saveWithSetDirty(db, false);
            }
            // Only reached when every row was saved without an exception.
            db.setTransactionSuccessful();
        } catch (JSONException e) {
            Log.e("CtlEdf", "Error importando obra: " + e);
        } finally {
            db.endTransaction();
        }
    }

    // Each location part is "orden@titulo@uid"; a part missing locally is created from it.
    capitulo capituloFrom(SQLiteDatabase db, String[] p) {
        // A capitulo found by the uid in p[2] is reused unchanged; orden and titulo from the
        // backup are then ignored.
        capitulo c = capitulo.getFromMD5(dbManager, db, p[2]);
        if (c == null) {
            c = new capitulo(dbManager.getTableDef(DbManager.TB_CAPITULO));
            // A non-numeric orden throws NumberFormatException, which rolls back the whole import.
            c.orden = Float.parseFloat(p[0]);
            c.titulo = p[1];
            c.uid = p[2];
            c.saveWithSetDirty(db, false);
        }
        return c;
    }

    subcapitulo subcapituloFrom(SQLiteDatabase db, capitulo cap, String[] p) {
        // Same lookup-or-create as capituloFrom; a new subcapitulo is attached to cap.
        subcapitulo s = subcapitulo.getFromMD5(dbManager, db, p[2]);
        if (s == null) {
            s = new subcapitulo(dbManager.getTableDef(DbManager.TB_SUBCAPITULO));
            s.capitulo = cap;
            s.orden = Float.parseFloat(p[0]);
            s.titulo = p[1];
            s.uid = p[2];
            s.saveWithSetDirty(db, false);
        }
        return s;
    }

    control controlFrom(SQLiteDatabase db, subcapitulo sub, String[] p) {
        // Same pattern; for a control, the middle field becomes descripcion instead of titulo.
        control c = control.getFromMD5(dbManager, db, p[2]);
        if (c == null) {
            c = new control(dbManager.getTableDef(DbManager.TB_CONTROL));
            c.subcapitulo = sub;
            c.orden = Float.parseFloat(p[0]);
            c.descripcion = p[1];
            c.uid = p[2];
            c.saveWithSetDirty(db, false);
        }
        return c;
    }
}
