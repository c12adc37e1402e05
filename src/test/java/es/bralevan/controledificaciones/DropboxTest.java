/*
 * Runs the app under Robolectric against a local HTTPS DropboxServer to check Dropbox linking,
 * unlinking, uploads, fetching of media missing on the device, and the main menu's reminder. The
 * class-level setup starts the server once and points the JVM trust store and the dropbox.host
 * property at it. Each test then drops the process-wide managers, starts a WsServer, signs in and
 * saves one obra. Helpers move through TabsFrameAC fragments by clicking list rows and reading the
 * fragment in the container after idling. They compare files from StorageManager with files under
 * the server's directory.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.idle;
import static es.bralevan.controledificaciones.TestSupport.position;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.oauth.DbxCredential;

import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.uac.LoginAC;
import es.bralevan.controledificaciones.vcs.MainMenu;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.gi.GIPreviewF;
import es.bralevan.controledificaciones.vcs.go.GONotasVozF;
import es.bralevan.controledificaciones.vcs.go.GOdefCheckF;
import es.bralevan.controledificaciones.vcs.go.GOfotosF;
import es.bralevan.controledificaciones.vcs.go.PDFViewF;
import es.bralevan.controledificaciones.vcs.go.PhotoDetailF;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import dropbox.DropboxServer;
import ws.WsServer;

/**
 * Dropbox: linking from the login screen, unlinking on logout, uploads of new media, fetching of
 * media missing on this device, and the menu's reminder, against the Dropbox stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Root directory given to DropboxServer; remote() maps Dropbox paths to files under its
     * "files" subdirectory, so tests can seed or inspect what the server holds.
     */
    static final File DIR = new File("target/dbx-standin");
    static DropboxServer server;
    /**
     * The trust store property as it was before this class ran, kept so stopServer can put it
     * back; null means it was unset.
     */
    static String trustStore;
    WsServer ws;
    DbManager dbm;
    obra theObra;
    /**
     * The TabsFrameAC currently driven, replaced by openObraMenu and by the report test;
     * current(), pick and the camera step all act on it.
     */
    TabsFrameAC ac;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before the properties below can take its truststore file and host.
        server = DropboxServer.start(DIR);
        trustStore = System.getProperty("javax.net.ssl.trustStore");
        // Set before any test builds an HTTPS client, so later connections to the server's
        // certificate are accepted.
        System.setProperty("javax.net.ssl.trustStore", server.truststore().getPath());
        System.setProperty("dropbox.host", server.host());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("dropbox.host");
        // Restores the earlier trust store, or clears it when none was set, so later test classes
        // see the JVM as it was.
        if (trustStore == null) System.clearProperty("javax.net.ssl.trustStore");
        else System.setProperty("javax.net.ssl.trustStore", trustStore);
    }

    @Before
    public void setUp() throws Exception {
        // Runs first so the managers are rebuilt for this test instead of carrying state left by
        // an earlier one.
        restart();
        ws = TestSupport.startWs(Files.createTempDirectory("ws").toFile());
        TestSupport.waitReady();
        App.getInstance().setFullVersionIAP(true, "t");
        TestSupport.signIn("ana@obra.es", "secreta");
        dbm = App.getInstance().getDbManager();
        theObra = new obra(dbm.getTableDef("tbObra"));
        theObra.nombre = "Casa Nueva";
        theObra.direccion = "Calle Mayor 1";
        // Each test works on this single obra; with only it saved, openObraMenu's click on row 0
        // is expected to land on it.
        theObra.flags = obra.FLAG_DROPBOX_BY_OBRA;
        theObra.save(dbm.getWritableDatabase());
    }

    @After
    public void tearDown() throws Exception {
        // Leaves no link behind for the next test class.
        restart();
        // AuthActivity.result is static, so clearing it keeps one test's sign-in result from being
        // read by the next.
        AuthActivity.result = null;
        TestSupport.stopWs(ws);
    }

    // ---- jobs ----

    @Test
    public void linkFromLoginIsKeptAcrossARestart() throws Exception {
        ActivityController<LoginAC> login = Robolectric.buildActivity(LoginAC.class).setup();
        assertFalse(DropboxManager.getManager().isDropboxEnabled());
        link(login);
        assertEquals("Enlazado con DropBox", ((TextView) login.get().findViewById(R.id.tvDropboxMsg)).getText().toString());
        assertTrue(DropboxManager.getManager().isDropboxEnabled());
        // Linked, the screen moves on to the menu by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(MainMenu.class.getName(), shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.get().isFinishing());

        // With the managers dropped, a new DropboxManager still reports the link, so it is read
        // back from stored state and not only held in memory.
        restart();
        assertTrue(DropboxManager.getManager().isDropboxEnabled());
    }

    @Test
    public void logoutRevokesAndForgetsTheLink() throws Exception {
        ActivityController<LoginAC> login = Robolectric.buildActivity(LoginAC.class).setup();
        link(login);
        // The saved credential is read from prefs before logout so its token can be put back after
        // the link is forgotten.
        DbxCredential old = DbxCredential.Reader.readFully(prefs().getString("dropbox.credential", null));

        // With a session open, this click ends it: the session becomes null and Dropbox is
        // reported as off, also after a restart.
        login.get().findViewById(R.id.btnLogin).performClick();
        assertNull(App.getInstance().getSession());
        assertFalse(DropboxManager.getManager().isDropboxEnabled());
        restart();
        assertFalse(DropboxManager.getManager().isDropboxEnabled());
        // Dropbox no longer takes the old token (the revoke runs in the background).
        DropboxManager.getManager().saveCredential(old);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "revoked.jpg");
        Files.write(f.toPath(), new byte[]{1});
        // The revoke is asynchronous, so uploads may still succeed for a while; the loop retries
        // up to 50 times, 100 ms apart (about 5 s), and stops at the first refusal.
        for (int i = 0; i < 50 && upload(f, "casa-nueva/revoked.jpg"); i++)
            Thread.sleep(100);
        assertFalse(upload(f, "casa-nueva/revoked.jpg"));
    }

    @Test
    public void newPhotoAndVoiceNoteAreUploadedAndMarked() throws Exception {
        linkDropbox();
        // Granted up front so the camera and recording flows are not stopped at a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
        GOdefCheckF form = openCheck();
        form.getView().findViewById(R.id.btnFotos).performClick();
        GOfotosF fotos = (GOfotosF) current();
        // The menu item starts a camera activity for result; the test writes a 40x30 JPEG to its
        // EXTRA_OUTPUT URI and returns RESULT_OK as a camera would.
        shadowOf(ac).clickMenuItem(R.id.take_photo);
        ShadowActivity.IntentForResult cam = shadowOf(ac).getNextStartedActivityForResult();
        try (java.io.OutputStream os = ac.getContentResolver().openOutputStream(cam.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
            os.write(jpeg(40, 30));
        }
        shadowOf(ac).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // The check is reloaded by the photos fragment's idCheck argument, so its fotos come from
        // the database the upload marks.
        check chk = (check) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbCheck", false), fotos.getArguments().getLong("idCheck"));
        // dbuploaded becomes 1 only after the file is on the server, so this wait covers both the
        // upload and the marking.
        TestSupport.idleUntil(() -> chk.fotos().get(0).dbuploaded == 1);
        foto p = chk.fotos().get(0);
        assertArrayEquals(Files.readAllBytes(file(StorageManager.MediaType.MEDIA_FOTO, p.filename).toPath()),
                Files.readAllBytes(remote("casa-nueva/fotos/" + p.filename).toPath()));

        ac.onBackPressed();
        ((GOdefCheckF) current()).getView().findViewById(R.id.btnNotasVoz).performClick();
        GONotasVozF notas = (GONotasVozF) current();
        // The last row opens the recording dialog; waiting for its timer to read 00:01 before
        // pressing btnRecord leads to one saved note that is then uploaded.
        clickAt(notas, notas.getListView().getCount() - 1);
        TestSupport.idleUntil(() -> ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvDuracion)).getText().toString().equals("00:01"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRecord).performClick();
        TestSupport.idleUntil(() -> chk.grabaciones().size() == 1 && chk.grabaciones().get(0).dbuploaded == 1);
        assertTrue(remote("casa-nueva/audio/" + chk.grabaciones().get(0).filename).isFile());
    }

    @Test
    public void newDocumentAndReceivedDocumentAreUploadedAndMarked() throws Exception {
        linkDropbox();
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "licencia.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 licencia".getBytes());
        ListFragment docs = openDocumentos();
        // Row 0 opens the add popup; the positive button of the naming dialog that follows accepts
        // the name.
        pick(docs, 0, pdf);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the document row is saved first and marked uploaded only
        // once the server has it.
        TestSupport.idleUntil(() -> theObra.allDocumentos().size() == 1 && theObra.allDocumentos().get(0).dbuploaded == 1);
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), Files.readAllBytes(remote("casa-nueva/registro/" + theObra.allDocumentos().get(0).filename).toPath()));

        ac.onBackPressed();
        ListFragment recibidos = openRecibidos();
        // In the received list the last row is the add action, unlike the documents list, where
        // row 0 is.
        pick(recibidos, recibidos.getListView().getCount() - 1, pdf);
        View form = current().getView();
        ((TextView) form.findViewById(R.id.etTitulo)).setText("Albarán");
        form.findViewById(R.id.calidad).performClick();
        form.findViewById(R.id.btnCapitulo).performClick();
        clickAt((ListFragment) current(), 1);
        form.findViewById(R.id.btnAceptar).performClick();
        TestSupport.idleUntil(() -> theObra.allRecibidos().size() == 1 && theObra.allRecibidos().get(0).dbuploaded == 1);
        assertTrue(remote("casa-nueva/control_recepcion/" + theObra.allRecibidos().get(0).filename).isFile());
    }

    @Test
    public void failedUploadOrDropboxOffMarksResync() throws Exception {
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "acta.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 acta".getBytes());
        // Not linked: nothing is sent and a resync is pending.
        ListFragment docs = openDocumentos();
        pick(docs, 0, pdf);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, theObra.allDocumentos().size());
        // With no link the document is still saved, but the resync_needed preference is raised
        // instead of an upload.
        assertTrue(prefs().getBoolean("resync_needed", false));

        // Linked, but the Dropbox account has withdrawn the app's access: the upload fails.
        prefs().edit().putBoolean("resync_needed", false).commit();
        linkDropbox();
        String token = DbxCredential.Reader.readFully(prefs().getString("dropbox.credential", null)).getAccessToken();
        // Revokes the app's token directly on the server's /2/auth/token/revoke endpoint, so the
        // app keeps a credential the server now refuses.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url("https://" + server.host() + "/2/auth/token/revoke")
                .header("Authorization", "Bearer " + token).post(RequestBody.create(new byte[0], null)).build()).execute()) {
            assertEquals(200, r.code());
        }
        docs = openDocumentos();
        pick(docs, 0, pdf);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> prefs().getBoolean("resync_needed", false));
        // Two documents: the one added while unlinked and the one just refused; neither is marked
        // uploaded.
        assertEquals(2, theObra.allDocumentos().size());
        for (documento d : theObra.allDocumentos())
            assertEquals(0, d.dbuploaded);
    }

    @Test
    public void missingPhotoAndVoiceNoteAreFetchedWhenOpened() throws Exception {
        // Any source reports a 60000 ms duration, so the shadow player can prepare and start
        // whatever file the fragment fetches.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        check chk = addCheck();
        foto p = new foto(dbm.getTableDef("tbFoto"));
        p.check = chk;
        p.filename = "f1.jpg";
        p.prid = "f1";
        p.timestamp = "01/03/2024 10:00";
        p.save(dbm.getWritableDatabase());
        notavoz n = new notavoz(dbm.getTableDef("tbNotavoz"));
        n.check = chk;
        n.filename = "20240301-100100.m4a";
        n.title = "Nota";
        n.prid = "n1";
        n.timestamp = "01/03/2024 10:01";
        n.save(dbm.getWritableDatabase());
        byte[] jpg = jpeg(40, 30);
        // The photo and note exist in the database but only on the server, which is what makes the
        // screens fetch them.
        Files.write(remote("casa-nueva/fotos/f1.jpg").toPath(), jpg);
        Files.write(remote("casa-nueva/audio/" + n.filename).toPath(), new byte[]{7, 7, 7});
        linkDropbox();

        GOdefCheckF form = openCheck(chk);
        form.getView().findViewById(R.id.btnFotos).performClick();
        View pager = current().getView().findViewById(R.id.galFotos);
        // The gallery's first image gets a drawable only after the file has been fetched and
        // decoded, so this wait covers the download.
        TestSupport.idleUntil(() -> ((ImageView) ((android.view.ViewGroup) pager).getChildAt(0)).getDrawable() != null);
        assertArrayEquals(jpg, Files.readAllBytes(file(StorageManager.MediaType.MEDIA_FOTO, "f1.jpg").toPath()));

        ac.onBackPressed();
        ((GOdefCheckF) current()).getView().findViewById(R.id.btnNotasVoz).performClick();
        GONotasVozF notas = (GONotasVozF) current();
        ListView lv = notas.getListView();
        View row = lv.getAdapter().getView(1, null, lv);
        // The note's database id is passed as the row id, as a real tap on that row would pass it.
        lv.performItemClick(row, 1, n.id);
        // Played once fetched.
        TestSupport.idleUntil(() -> player(notas) != null);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(notas)).getState());
        File audio = file(StorageManager.MediaType.MEDIA_AUDIO, n.filename);
        assertArrayEquals(new byte[]{7, 7, 7}, Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void missingDocumentAndReceivedDocumentAreFetchedThenOpened() throws Exception {
        // A document of type "image" opens in PhotoDetailF and a received "pdf" opens in PDFViewF,
        // which the waits below rely on.
        addDocumento("image", "d1.jpg");
        addRecibido("r1.pdf");
        Files.write(remote("casa-nueva/registro/d1.jpg").toPath(), jpeg(40, 30));
        Files.write(remote("casa-nueva/control_recepcion/r1.pdf").toPath(), "%PDF-1.4 r1".getBytes());
        linkDropbox();

        // Row 0 of the documents list is the add action, so row 1 is the one saved document.
        clickAt(openDocumentos(), 1);
        TestSupport.idleUntil(() -> current() instanceof PhotoDetailF);
        assertTrue(file(StorageManager.MediaType.MEDIA_DOCUMENTO, "d1.jpg").isFile());

        ac.onBackPressed();
        // Backs out of the detail and the list; openRecibidos then builds a fresh activity anyway.
        ac.onBackPressed();
        clickAt(openRecibidos(), 0);
        TestSupport.idleUntil(() -> current() instanceof PDFViewF);
        assertArrayEquals("%PDF-1.4 r1".getBytes(), Files.readAllBytes(file(StorageManager.MediaType.MEDIA_RECIBIDO, "r1.pdf").toPath()));
    }

    @Test
    public void aFailedOrImpossibleFetchStillOpensAndLeavesNoFile() throws Exception {
        // Nothing for nada.pdf is written on the server, so both tries below have nothing to
        // fetch.
        addDocumento("pdf", "nada.pdf");
        File f = file(StorageManager.MediaType.MEDIA_DOCUMENTO, "nada.pdf");
        // Dropbox off: the document screen is opened all the same.
        clickAt(openDocumentos(), 1);
        TestSupport.idleUntil(() -> current() instanceof PDFViewF);
        // The viewer opens without a local file, and no empty file is left behind by the attempt.
        assertFalse(f.exists());

        // Linked, but not on Dropbox either.
        linkDropbox();
        clickAt(openDocumentos(), 1);
        TestSupport.idleUntil(() -> current() instanceof PDFViewF);
        assertFalse(f.exists());
    }

    @Test
    public void missingPhotosAreFetchedBeforeAReport() throws Exception {
        check chk = addCheck();
        foto p = new foto(dbm.getTableDef("tbFoto"));
        p.check = chk;
        p.filename = "informe1.jpg";
        p.prid = "informe1";
        p.timestamp = "01/03/2024 10:00";
        p.save(dbm.getWritableDatabase());
        byte[] jpg = jpeg(40, 30);
        Files.write(remote("casa-nueva/fotos/informe1.jpg").toPath(), jpg);
        linkDropbox();

        // Tab index 2 opens the report list; row 1 is expected to be the obra.
        ac = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 2)).setup().get();
        clickAt((ListFragment) current(), 1);
        current().getView().findViewById(R.id.btnGenerarInforme).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> current() instanceof GIPreviewF);
        assertArrayEquals(jpg, Files.readAllBytes(file(StorageManager.MediaType.MEDIA_FOTO, "informe1.jpg").toPath()));
        Set<String> entries = new HashSet<>();
        // The report zip is named after the obra's nombre, here "Casa Nueva.zip" in the informes
        // folder.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(StorageManager.getManager().getFullFile("informes", "Casa Nueva.zip")))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                entries.add(e.getName());
        }
        // The entry set is the failure message, so a missing photo shows what the zip did hold.
        assertTrue(entries.toString(), entries.contains("informe1.jpg"));
    }

    @Test
    public void reminderLinksFromTheMenuAndThenStaysAway() throws Exception {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Unlinked, the menu shows the Dropbox reminder at once; its neutral button leads to the
        // account screen.
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent account = shadowOf(menu).getNextStartedActivity();
        // The fromMenu extra is what makes the login screen finish back to the menu instead of
        // starting a new one.
        assertTrue(account.getBooleanExtra("fromMenu", false));
        ActivityController<LoginAC> login = Robolectric.buildActivity(LoginAC.class, account).setup();
        link(login);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // Back to the menu it came from, without opening another.
        assertTrue(login.get().isFinishing());
        // No activity was started, so the menu underneath is reused.
        assertNull(shadowOf(login.get()).getNextStartedActivity());

        // Next run of the app: linked, so no reminder.
        App.getInstance().setDropboxAlertEmitted(false);
        Robolectric.buildActivity(MainMenu.class).setup();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    // ---- helpers ----

    /** Dropbox's sign-in as the recipe of the stand-in: AuthActivity, the browser, and back. */
    void link(ActivityController<LoginAC> login) throws Exception {
        // btnDropbox starts the SDK's AuthActivity, checked by class name below.
        login.get().findViewById(R.id.btnDropbox).performClick();
        Intent auth = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        ActivityController<AuthActivity> ac = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        // Idling lets AuthActivity start its browser intent carrying the authorize URL.
        idle();
        Intent browser = shadowOf(ac.get()).getNextStartedActivity();
        // Only the authority is swapped for the server's host, keeping the path and query the SDK
        // built.
        String url = browser.getData().buildUpon().encodedAuthority(server.host()).build().toString();
        String loc;
        // Redirects are turned off so the Location header, the app URI carrying the sign-in
        // result, can be read instead of followed.
        try (Response r = new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            loc = r.header("Location");
        }
        // Delivered to AuthActivity as an ACTION_VIEW intent, the way the browser's return would
        // arrive.
        ac.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(loc)));
        // Pausing and resuming the login screen makes its resume step read the finished sign-in;
        // 600 ms then lets the follow-up work run.
        login.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    void linkDropbox() throws Exception {
        link(Robolectric.buildActivity(LoginAC.class).setup());
    }

    /** The managers are process-wide: new ones are what the app gets after a restart. */
    static void restart() throws Exception {
        // Both managers keep a static the_manager; setting it to null means the next getManager()
        // builds a new one, as after a process restart.
        for (Class<?> c : new Class<?>[]{DropboxManager.class, StorageManager.class}) {
            Field f = c.getDeclaredField("the_manager");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    static android.content.SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("ControlEdificaciones.main", 0);
    }

    /** A file on the stand-in's Dropbox (kept by lower-case path). */
    static File remote(String path) {
        // Lower-cased to match how the server keeps files; parent folders are made so callers can
        // write straight to the result.
        File f = new File(DIR, "files/" + path.toLowerCase());
        f.getParentFile().mkdirs();
        return f;
    }

    static android.media.MediaPlayer player(GONotasVozF notas) {
        try {
            Field f = GONotasVozF.class.getDeclaredField("mPlayer");
            f.setAccessible(true);
            return (android.media.MediaPlayer) f.get(notas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static File file(StorageManager.MediaType type, String name) {
        return StorageManager.getManager().getFullFile(type, name);
    }

    /** Uploads through the manager and tells whether Dropbox took the file. */
    static boolean upload(File f, String path) {
        // A one-element array lets the callbacks set the result; it stays null until either
        // callback runs.
        Boolean[] ok = {null};
        DropboxManager.getManager().syncFile(f.getAbsolutePath(), path, new App.onCompletion() {
            public void onComplete(Object r) {
                ok[0] = true;
            }

            public void onFailure(int code, String msg) {
                ok[0] = false;
            }
        });
        // Blocks by idling until a callback has fired, so the return never unboxes null.
        TestSupport.idleUntil(() -> ok[0] != null);
        return ok[0];
    }

    check addCheck() {
        // Uses the first control and its subchapter and chapter, the same path openCheck later
        // follows to find this check.
        control c = control.allControles().get(0);
        check k = new check(dbm.getTableDef("tbCheck"));
        k.obra = theObra;
        k.control = c;
        k.subcapitulo = c.subcapitulo;
        k.capitulo = c.subcapitulo.capitulo;
        k.fecha = "01/03/2024";
        k.notas = "";
        k.prid = "k1";
        k.save(dbm.getWritableDatabase());
        return k;
    }

    documento addDocumento(String type, String filename) {
        documento d = new documento(dbm.getTableDef("tbDocumento"));
        d.obra = theObra;
        d.type = type;
        d.nombre = "Licencia";
        d.filename = filename;
        d.prid = "d1";
        d.timestamp = "01/03/2024 11:00";
        d.save(dbm.getWritableDatabase());
        return d;
    }

    recibido addRecibido(String filename) {
        recibido r = new recibido(dbm.getTableDef("tbRecibido"));
        r.obra = theObra;
        r.type = "pdf";
        r.nombre = "Albarán";
        r.filename = filename;
        r.prid = "r1";
        r.timestamp = "01/03/2024 12:00";
        r.capitulo = control.allControles().get(0).subcapitulo.capitulo;
        r.tag = tag.getTagFromNumber(1);
        r.save(dbm.getWritableDatabase());
        return r;
    }

    /**
     * An all-black image of the given size encoded by ImageIO; only a valid JPEG is needed, not
     * its content.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", bos);
        return bos.toByteArray();
    }

    Fragment openObraMenu() {
        ac = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 1)).setup().get();
        ListFragment main = (ListFragment) current();
        // Waits until the progress bar is hidden and the obra list has rows, since it fills
        // asynchronously.
        TestSupport.idleUntil(() -> main.getView().findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE
                && main.getListAdapter() != null && main.getListAdapter().getCount() > 0);
        return clickAt(main, 0);
    }

    ListFragment openDocumentos() {
        openObraMenu().getView().findViewById(R.id.btnDocumentos).performClick();
        return (ListFragment) current();
    }

    ListFragment openRecibidos() {
        openObraMenu().getView().findViewById(R.id.btnRecepcion).performClick();
        // The received documents screen keeps its list in a child fragment under
        // android.R.id.list, not in the container itself.
        return (ListFragment) current().getChildFragmentManager().findFragmentById(android.R.id.list);
    }

    GOdefCheckF openCheck() {
        return openCheck(null);
    }

    /** The check form of the first control: an existing check, or a new one. */
    GOdefCheckF openCheck(check chk) {
        control c = control.allControles().get(0);
        openObraMenu().getView().findViewById(R.id.btnChecks).performClick();
        // Chapter, then subchapter, then control are chosen by id; position() turns each id into a
        // row index.
        Fragment f = clickId((ListFragment) current(), c.subcapitulo.capitulo.id);
        f = clickId((ListFragment) f, c.subcapitulo.id);
        ListFragment checks = (ListFragment) clickId((ListFragment) f, c.id);
        // With no check given, the last row opens a new one; otherwise the row with the check's id
        // opens it.
        return (GOdefCheckF) (chk == null ? clickAt(checks, checks.getListView().getCount() - 1) : clickId(checks, chk.id));
    }

    /** Taps a row and picks a PDF from the popup's "Otros" (the file picker answers with file). */
    void pick(ListFragment list, int pos, File file) {
        clickAt(list, pos);
        // The "otros" popup item starts a chooser for result, which is answered with a file URI as
        // a picker would.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.otros, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(ac).getNextStartedActivityForResult();
        shadowOf(ac).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    Fragment current() {
        // Idling first commits pending fragment transactions, so the container holds the fragment
        // the last click opened.
        idle();
        return ac.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    Fragment clickId(ListFragment f, long id) {
        return clickAt(f, position(f, id));
    }

    Fragment clickAt(ListFragment f, int pos) {
        ListView lv = f.getListView();
        // The row view is built from the adapter and its item id passed, so the click listener
        // gets the same arguments as a real tap.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        return current();
    }
}
