/*
 * Drives the app's FrameAC under Robolectric through an obra's checks, the way a user would. It
 * covers the capitulo → subcapitulo → control → check drill-down, the check form, its photo pager
 * and voice notes, a documento's photo detail shared by e-mail, and the TakePhoto camera screen.
 * Each test starts a WsServer in a fresh temp folder, saves one obra and picks two controls of the
 * same subcapitulo. It then opens screens through openObraMenu, which sets ac. Every later helper
 * (current, click, camera, answerPermission, sharedIntent) acts on that ac, so an open helper must
 * run before them. Results from outside apps are faked with receiveResult after the test writes
 * the file the app asked for.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.idle;
import static es.bralevan.controledificaciones.TestSupport.position;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.viewpager.widget.ViewPager;

import com.cymelin.activities.TakePhoto;
import com.cymelin.misc.DummyMenu;
import com.dropbox.core.oauth.DbxCredential;

import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.go.GOCapitulosF;
import es.bralevan.controledificaciones.vcs.go.GOChecksF;
import es.bralevan.controledificaciones.vcs.go.GOControlesF;
import es.bralevan.controledificaciones.vcs.go.GONotasVozF;
import es.bralevan.controledificaciones.vcs.go.GORecordDlg;
import es.bralevan.controledificaciones.vcs.go.GOSelAgentesF;
import es.bralevan.controledificaciones.vcs.go.GOObraMenuF;
import es.bralevan.controledificaciones.vcs.go.GOSubcapitulosF;
import es.bralevan.controledificaciones.vcs.go.GOdefCheckF;
import es.bralevan.controledificaciones.vcs.go.GOfotosF;
import es.bralevan.controledificaciones.vcs.go.PhotoDetailF;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;

import ws.WsServer;

/**
 * Obra checks: the catalogue drill-down with its icons, the check form, its photos and voice notes,
 * a photo's detail shared by e-mail, and the in-app camera (TakePhoto).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChecksTest {
    /**
     * Server started for each test in setUp and stopped in tearDown.
     */
    WsServer ws;
    DbManager dbm;
    obra theObra;
    /**
     * ctl is the first control of control.allControles(); ctl2 is another control with the same
     * subcapitulo id, found in setUp, and stays null if there is none.
     */
    control ctl, ctl2;
    /**
     * Set only by openObraMenu; every shadowOf(ac) call needs an open helper to have run first in
     * the test.
     */
    FrameAC ac;

    /**
     * Builds the shared state in order: server up and ready, storage folders forgotten and full
     * version set, and permissions granted (tests that need a refusal deny them again). Then it
     * saves one obra and chooses the two controls.
     */
    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startWs(Files.createTempDirectory("ws").toFile());
        TestSupport.waitReady();
        TestSupport.forgetStorageFolders();
        App.getInstance().setFullVersionIAP(true, "t");
        // Camera and microphone are granted up front so photo and voice tests go straight to the
        // platform intents and the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Robolectric's player knows a media file once told its length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        dbm = App.getInstance().getDbManager();
        // Saving gives theObra its id, which later asserts compare with saved checks and which
        // numChecks counts against.
        theObra = new obra(dbm.getTableDef("tbObra"));
        theObra.nombre = "Edificio Sol";
        theObra.direccion = "Calle Mayor 1";
        theObra.save(dbm.getWritableDatabase());
        // Two controls of one subcapitulo.
        List<control> all = control.allControles();
        ctl = all.get(0);
        for (control c : all)
            if (c != ctl && c.subcapitulo.id == ctl.subcapitulo.id) { ctl2 = c; break; }
    }

    @After
    public void tearDown() {
        // Stops the server each test started, so the next test's startWs begins fresh.
        TestSupport.stopWs(ws);
    }

    @Test
    public void drillDownShowsWhereTheObraHasChecksAndAlerts() {
        // Flag 1 is the alert: ctl gets one plain check and one alerted check, and ctl2 gets only
        // a plain one.
        addCheck(ctl, "01/02/2024", 0);
        addCheck(ctl, "31/01/2024", 1);
        addCheck(ctl2, "05/02/2024", 0);

        GOCapitulosF caps = openChecksOfObra();
        // The single alerted check of ctl shows the red exclamation up at its capitulo; capitulos
        // with no checks hide the accessory icon entirely.
        assertIcon(caps, ctl.subcapitulo.capitulo.id, R.mipmap.exclamation_red_small);
        for (capitulo c : capitulo.allCapitulos())
            if (c.id != ctl.subcapitulo.capitulo.id)
                assertEquals(View.GONE, accessory(caps, c.id).getVisibility());

        GOSubcapitulosF subs = (GOSubcapitulosF) click(caps, ctl.subcapitulo.capitulo.id);
        assertIcon(subs, ctl.subcapitulo.id, R.mipmap.exclamation_red_small);

        GOControlesF ctls = (GOControlesF) click(subs, ctl.subcapitulo.id);
        assertIcon(ctls, ctl.id, R.mipmap.exclamation_red_small);
        // ctl2 has checks but none alerted, so it shows the accept icon while its sibling ctl
        // shows the alert.
        assertIcon(ctls, ctl2.id, R.mipmap.ic_action_accept_dark);

        GOChecksF checks = (GOChecksF) click(ctls, ctl.id);
        assertEquals(2, checks.getListAdapter().getCount());
        // Sorted by date, not by the text of fecha.
        check first = (check) checks.getListAdapter().getItem(0);
        // As text "01/02/2024" < "31/01/2024", but as dates 31 January comes first, so the alerted
        // check is row 0.
        assertEquals("31/01/2024", first.fecha);
        assertIcon(checks, first.id, R.mipmap.exclamation_red_small);
        assertIcon(checks, ((basedao) checks.getListAdapter().getItem(1)).id, R.mipmap.ic_action_accept_dark);
    }

    @Test
    public void checkFormCreatesAndEditsACheck() {
        GOChecksF checks = openChecksOfControl(ctl);
        GOdefCheckF form = (GOdefCheckF) clickFooter(checks);
        View v = form.getView();
        EditText fecha = v.findViewById(R.id.edFecha);
        // Focus goes to the notes first so that the request on fecha is a real focus change; that
        // change opens the date picker read back as the latest dialog.
        v.findViewById(R.id.edNotas).requestFocus();
        fecha.requestFocus();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so (2024, 2, 5) is 5 March and the field shows
        // "05/03/2024".
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/03/2024", fecha.getText().toString());
        ((EditText) v.findViewById(R.id.edNotas)).setText("Fisura en forjado");
        // Turning the alert toggle on is what the saved check's flags == 1 checks.
        v.findViewById(R.id.btnAlerta).performClick();
        // On a new form the edit menu item accepts: it saves and returns to the checks list.
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();

        checks = (GOChecksF) current();
        assertEquals(1, checks.getListAdapter().getCount());
        check saved = (check) checks.getListAdapter().getItem(0);
        assertEquals("05/03/2024", saved.fecha);
        assertEquals("Fisura en forjado", saved.notas);
        assertEquals(1, saved.flags);
        assertEquals(theObra.id, saved.obra.id);
        // The form fills obra and subcapitulo from the screen it was opened from, and gives the
        // row a prid.
        assertEquals(ctl.subcapitulo.id, saved.subcapitulo.id);
        assertNotNull(saved.prid);

        // An existing check opens read-only; edit unlocks it and accept saves it again.
        form = (GOdefCheckF) click(checks, saved.id);
        v = form.getView();
        assertFalse(v.findViewById(R.id.edNotas).isEnabled());
        assertTrue(((ToggleButton) v.findViewById(R.id.btnAlerta)).isChecked());
        // First edit click unlocks the read-only form; the second click, after the changes, saves.
        shadowOf(ac).clickMenuItem(R.id.edit);
        ((EditText) v.findViewById(R.id.edNotas)).setText("Reparada");
        // Clicking the toggle again turns the alert off, hence flags 0 after reload.
        v.findViewById(R.id.btnAlerta).performClick();
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        check again = load(saved.id);
        assertEquals("Reparada", again.notas);
        assertEquals(0, again.flags);
        // Still one check for the obra, so the second save updated the row instead of inserting
        // another.
        assertEquals(1, theObra.numChecks());
    }

    @Test
    public void aNewCheckOpenWhenTheScreenIsRecreatedIsSavedOnce() throws Exception {
        GOdefCheckF form = (GOdefCheckF) clickFooter(openChecksOfControl(ctl));
        ((EditText) form.getView().findViewById(R.id.edNotas)).setText("Grieta");
        // Robolectric's controller for the first activity is read by reflection before recreate,
        // so the old instance can be driven to its end afterwards.
        ActivityController<?> c = (ActivityController<?>) field(shadowOf(ac), "controller");
        ac.recreate();
        idle();
        // The form restored in the new screen holds the row its first copy saved, not a new one.
        c.pause().stop().destroy();
        assertEquals(1, theObra.numChecks());
    }

    @Test
    public void photosFromCameraAndGalleryArePagedAndDeleted() throws Exception {
        GOChecksF checks = openChecksOfControl(ctl);
        GOdefCheckF form = (GOdefCheckF) clickFooter(checks);
        // Before the photos button no check row exists for the new form.
        assertEquals(0, theObra.numChecks());
        form.getView().findViewById(R.id.btnFotos).performClick();
        GOfotosF fotos = (GOfotosF) current();
        // The new check was saved first, so the photos hang from a real row.
        check chk = load(fotos.getArguments().getLong("idCheck"));
        assertEquals(ctl.id, chk.control.id);
        View v = fotos.getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.lyNoHayFotos).getVisibility());

        // A 2000×1000 capture is stored at 1732×866, reduced but keeping the 2:1 shape; f1.size
        // must equal the file's length on disk.
        capture(2000, 1000, Activity.RESULT_OK);
        List<foto> rows = chk.ordered_fotos();
        assertEquals(1, rows.size());
        foto f1 = rows.get(0);
        // Photo files are spread by the prid's first two characters: prid "ab12" gives
        // "a/b/ab12.jpg".
        assertEquals(f1.prid.charAt(0) + "/" + f1.prid.charAt(1) + "/" + f1.prid + ".jpg", f1.filename);
        File file1 = photoFile(f1);
        BitmapFactory.Options size = bounds(file1);
        assertEquals(1732, size.outWidth);
        assertEquals(866, size.outHeight);
        assertEquals(file1.length(), f1.size);
        // The timestamp must parse as the app's human date format.
        assertNotNull(Utils.dateFromHumanString(f1.timestamp));
        assertEquals(View.GONE, v.findViewById(R.id.lyNoHayFotos).getVisibility());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(800, 600));
        shadowOf(ac).clickMenuItem(R.id.pick_fom_gallery);
        ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // The gallery answers with a plain file Uri as data, which the app copies into its own
        // photo storage.
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        rows = chk.ordered_fotos();
        assertEquals(2, rows.size());
        // Which of the two rows is the gallery photo is found by id, without relying on their
        // order.
        foto f2 = rows.get(0).id == f1.id ? rows.get(1) : rows.get(0);
        // An 800-pixel-wide gallery picture keeps its width.
        assertEquals(800, bounds(photoFile(f2)).outWidth);

        ViewPager pager = v.findViewById(R.id.galFotos);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Waits until both pager pages exist and have decoded their images, so the delete acts on
        // a loaded page.
        TestSupport.idleUntil(() -> pager.getChildCount() == 2
                && ((ImageView) pager.getChildAt(0)).getDrawable() != null
                && ((ImageView) pager.getChildAt(1)).getDrawable() != null);

        // With page 1 shown, delete plus confirmation removes the second photo of ordered_fotos;
        // the first one is what remains.
        v.findViewById(R.id.btnDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, pager.getAdapter().getCount());
        List<foto> left = chk.ordered_fotos();
        assertEquals(1, left.size());
        assertEquals(rows.get(0).id, left.get(0).id);
    }

    @Test
    public void photoPagesFollowDatesAndACancelledCaptureSavesNothing() throws Exception {
        check chk = addCheck(ctl, "01/02/2024", 0);
        // A foto row saved straight to the database with an old timestamp, and a name built to
        // sort after any new prid.
        foto old = new foto(dbm.getTableDef("tbFoto"));
        old.check = chk;
        old.filename = "z/z/zz.jpg";
        old.prid = "zz";
        old.timestamp = "01/01/2020 10:00";
        old.save(dbm.getWritableDatabase());
        GOdefCheckF form = (GOdefCheckF) click(openChecksOfControl(ctl), chk.id);
        form.getView().findViewById(R.id.btnFotos).performClick();
        GOfotosF fotos = (GOfotosF) current();

        capture(400, 300, Activity.RESULT_OK);
        // Pages stay in date order after the reload (the older photo first), whatever the names.
        List<?> pages = (List<?>) field(fotos, "fotos");
        assertEquals(2, pages.size());
        assertEquals(old.id, ((foto) pages.get(0)).id);

        // A cancelled capture writes no picture and delivers RESULT_CANCELED; no row is added and
        // the pager keeps two pages.
        capture(400, 300, Activity.RESULT_CANCELED);
        assertEquals(2, chk.fotos().size());
        assertEquals(2, ((ViewPager) fotos.getView().findViewById(R.id.galFotos)).getAdapter().getCount());
    }

    @Test
    public void anUploadEndingWhileTheNextPhotoIsTakenLeavesThatPhotoAlone() throws Exception {
        // A linked Dropbox whose server refuses every upload.
        System.setProperty("dropbox.host", "127.0.0.1:1");
        // Restarting makes the Dropbox manager pick up the host property just set.
        DropboxTest.restart();
        // A stored credential makes the app treat Dropbox as linked, so each saved photo starts an
        // upload.
        DropboxManager.getManager().saveCredential(new DbxCredential("t"));
        try {
            check chk = addCheck(ctl, "01/02/2024", 0);
            GOdefCheckF form = (GOdefCheckF) click(openChecksOfControl(ctl), chk.id);
            form.getView().findViewById(R.id.btnFotos).performClick();
            current();
            // The first photo is taken and delivered, which starts its upload.
            shadowOf(ac).receiveResult(camera(400, 300, true).intent, Activity.RESULT_OK, null);
            // The second camera intent is open with its picture written, but its result is held
            // back.
            ShadowActivity.IntentForResult second = camera(300, 400, true);
            // Waits until the refused upload ends and sets resync_needed, and only then delivers
            // the second photo.
            TestSupport.idleUntil(() -> App.getInstance().prefs().getBoolean("resync_needed", false));
            shadowOf(ac).receiveResult(second.intent, Activity.RESULT_OK, null);
            idle();
            assertEquals(2, chk.fotos().size());
        } finally {
            System.clearProperty("dropbox.host");
            DropboxTest.restart();
        }
    }

    @Test
    public void photoDetailSharesByEmailWithOrWithoutAgentes() throws Exception {
        agente ana = TestSupport.addAgente(theObra, "Ana", "ana@obra.es");
        TestSupport.addAgente(theObra, "Luis", "luis@obra.es");
        documento d = new documento(dbm.getTableDef("tbDocumento"));
        d.obra = theObra;
        d.type = "image";
        d.nombre = "Fachada";
        d.filename = "fachada.jpg";
        d.prid = "fachada";
        d.timestamp = "01/02/2024 10:00";
        d.save(dbm.getWritableDatabase());
        // The documento's image is written where StorageManager expects it; the parent folders are
        // created first.
        File jpg = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, d.filename);
        jpg.getParentFile().mkdirs();
        Files.write(jpg.toPath(), jpeg(300, 200));

        openObraMenu().getView().findViewById(R.id.btnDocumentos).performClick();
        PhotoDetailF detail = (PhotoDetailF) click((ListFragment) current(), d.id);
        ImageView photo = detail.getView().findViewById(R.id.photo_view);
        // The image decodes asynchronously; the test waits for the drawable before checking its
        // 300-pixel width.
        TestSupport.idleUntil(() -> photo.getDrawable() != null);
        assertEquals(300, photo.getDrawable().getIntrinsicWidth());

        shadowOf(ac).clickMenuItem(R.id.email);
        // The neutral answer shares at once with no recipients, so EXTRA_EMAIL is absent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent send = sharedIntent();
        assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Edificio Sol"));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The photo goes out through a content Uri, and reading it back gives the file's full
        // length.
        assertEquals("content", stream.getScheme());
        try (InputStream in = ac.getContentResolver().openInputStream(stream)) {
            assertEquals(jpg.length(), in.readAllBytes().length);
        }

        shadowOf(ac).clickMenuItem(R.id.email);
        // The positive answer first opens the agente picker; only ana is chosen, so only her
        // address is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GOSelAgentesF sel = (GOSelAgentesF) current();
        click(sel, ana.id);
        shadowOf(ac).clickMenuItem(R.id.done);
        idle();
        assertTrue(current() instanceof PhotoDetailF);
        assertArrayEquals(new String[]{"ana@obra.es"}, sharedIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void voiceNotesAreRecordedPlayedAndDeleted() {
        check chk = addCheck(ctl, "01/02/2024", 0);
        GOdefCheckF form = (GOdefCheckF) click(openChecksOfControl(ctl), chk.id);
        form.getView().findViewById(R.id.btnNotasVoz).performClick();
        GONotasVozF notas = (GONotasVozF) current();

        // The footer row opens the recording dialog.
        clickFooter(notas);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof GORecordDlg);
        TextView clock = dlg.findViewById(R.id.tvDuracion);
        // "mm:ss" is zero-padded, so comparing the text with "00:01" orders it by time.
        TestSupport.idleUntil(() -> clock.getText().toString().compareTo("00:01") >= 0);
        SystemClock.sleep(100);
        // A second press on the record button stops the recording, saves it and closes the dialog.
        dlg.findViewById(R.id.btnRecord).performClick();
        idle();
        assertFalse(dlg.isShowing());
        List<notavoz> notes = chk.grabaciones();
        assertEquals(1, notes.size());
        notavoz n = notes.get(0);
        // Recordings are named by date and time, for example "20240201-103000.m4a".
        assertTrue(n.filename, n.filename.matches("\\d{8}-\\d{6}\\.m4a"));
        assertTrue(n.duracion, n.duracion.matches("\\d\\d:\\d\\d") && n.duracion.compareTo("00:01") >= 0);
        File audio = StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_AUDIO, n.filename);
        assertTrue(audio.exists());
        assertEquals(1, notas.getListAdapter().getCount());

        // A tap plays it, another tap stops it.
        int pos = position(notas, n.id);
        View row = notas.getListView().getAdapter().getView(pos, null, notas.getListView());
        // The row's play icon, found by its tag, which the play state changes.
        ImageView icon = row.findViewWithTag(997);
        notas.getListView().performItemClick(row, pos, n.id);
        idle();
        assertDrawable(icon, R.mipmap.playing);
        notas.getListView().performItemClick(row, pos, n.id);
        // The stop shows without an idle, so it happens on the click itself.
        assertDrawable(icon, R.mipmap.play);

        // Still in edit mode (the list started empty): the trash icon deletes the note and its file.
        row.findViewById(R.id.imgDelete).performClick();
        // Deletion finishes on later main-thread work, so the test waits until the list is empty.
        TestSupport.idleUntil(() -> notas.getListAdapter().getCount() == 0);
        assertEquals(0, chk.grabaciones().size());
        assertFalse(audio.exists());
    }

    @Test
    @Config(shadows = SilentRecorder.class)
    public void aRecordingClosedAtOnceByBackKeepsNothingAndStopsItsClock() throws Exception {
        check chk = addCheck(ctl, "01/02/2024", 0);
        GOdefCheckF form = (GOdefCheckF) click(openChecksOfControl(ctl), chk.id);
        form.getView().findViewById(R.id.btnNotasVoz).performClick();
        clickFooter((GONotasVozF) current());
        Dialog dlg = ShadowDialog.getLatestDialog();
        TextView clock = dlg.findViewById(R.id.tvDuracion);
        // The clock's text right after opening is kept, to prove later that it no longer advances.
        String shown = clock.getText().toString();
        // Back closes the dialog at once; SilentRecorder makes the recorder's stop throw.
        dlg.onBackPressed();
        idle();
        assertFalse(dlg.isShowing());
        assertEquals(0, chk.grabaciones().size());
        // getFullFile with an empty name is the audio folder itself, and it must hold no file.
        assertEquals(0, StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_AUDIO, "").list().length);
        // After 1.5 s the clock text is unchanged, so its timer stopped with the dialog.
        Thread.sleep(1500);
        idle();
        assertEquals(shown, clock.getText().toString());
    }

    /** The device recorder stopped before any audio came in: the platform throws. */
    @Implements(MediaRecorder.class)
    public static class SilentRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // This throw stands in for the platform's failure when stopped with no audio.
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    public void cameraAndMicrophoneWaitForTheUsersPermission() {
        // Both permissions are taken back so each request goes through answerPermission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        check chk = addCheck(ctl, "01/02/2024", 0);
        GOdefCheckF form = (GOdefCheckF) click(openChecksOfControl(ctl), chk.id);
        form.getView().findViewById(R.id.btnFotos).performClick();
        current();
        shadowOf(ac).clickMenuItem(R.id.take_photo);
        answerPermission(Manifest.permission.CAMERA, false);
        // A refused camera permission starts no camera activity.
        assertNull(shadowOf(ac).getNextStartedActivityForResult());
        shadowOf(ac).clickMenuItem(R.id.take_photo);
        answerPermission(Manifest.permission.CAMERA, true);
        // Once granted, the same menu item starts the image capture.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(ac).getNextStartedActivityForResult().intent.getAction());

        ac.onBackPressed();
        form = (GOdefCheckF) current();
        form.getView().findViewById(R.id.btnNotasVoz).performClick();
        GONotasVozF notas = (GONotasVozF) current();
        clickFooter(notas);
        answerPermission(Manifest.permission.RECORD_AUDIO, false);
        // A refused microphone permission opens no recording dialog.
        assertNull(ShadowDialog.getLatestDialog());
        clickFooter(notas);
        answerPermission(Manifest.permission.RECORD_AUDIO, true);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg.isShowing());
        // Closing the dialog any other way also ends and keeps the recording.
        dlg.dismiss();
        idle();
        assertEquals(1, chk.grabaciones().size());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheFormAndThePhotosTakeTheDetailPaneButtons() {
        GOdefCheckF form = (GOdefCheckF) clickFooter(openChecksOfControl(ctl));
        ((EditText) form.getView().findViewById(R.id.edNotas)).setText("Tablet");
        TestSupport.splitButton(ac, R.id.edit).performClick();
        GOChecksF checks = (GOChecksF) current();
        assertEquals("Tablet", ((check) checks.getListAdapter().getItem(0)).notas);
        // The left pane's shown row, not a fresh one, follows the saved check.
        GOControlesF master = (GOControlesF) ac.getFragmentManager().findFragmentById(R.id.master);
        ListView lv = master.getListView();
        // getChildAt takes the on-screen index: the adapter position minus the first visible
        // position.
        ImageView shown = lv.getChildAt(position(master, ctl.id) - lv.getFirstVisiblePosition()).findViewById(R.id.imgAccesory);
        assertEquals(View.VISIBLE, shown.getVisibility());
        // The master row already on screen changes to the accept icon after the save.
        assertDrawable(shown, R.mipmap.ic_action_accept_dark);

        form = (GOdefCheckF) clickFooter(checks);
        form.getView().findViewById(R.id.btnFotos).performClick();
        assertTrue(current() instanceof GOfotosF);
        TestSupport.splitButton(ac, R.id.take_photo); // both the camera and the gallery have a button
        TestSupport.splitButton(ac, R.id.pick_fom_gallery).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(ac).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void takePhotoWritesTheCameraPictureToTheOutputFile() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "toma.jpg");
        // Static, so the shadow camera of the activity built next returns these bytes.
        JpegCamera.picture = jpeg(640, 480);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TakePhoto.class).putExtra("outputfile", out.getAbsolutePath());
        TakePhoto tp = Robolectric.buildActivity(TakePhoto.class, i).setup().get();
        View preview = tp.findViewById(R.id.previewFrame);
        // Touches are only sent once the preview has been laid out with a width.
        TestSupport.idleUntil(() -> preview.getWidth() > 0);

        // A touch near the corner at (2, 2) takes no picture and the screen stays open.
        touch(preview, 2, 2);
        assertFalse(tp.isFinishing());
        // A touch at the preview's centre takes the picture, writes it and finishes with
        // RESULT_OK.
        touch(preview, preview.getWidth() / 2f, preview.getHeight() / 2f);
        TestSupport.idleUntil(tp::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(tp).getResultCode());
        assertEquals(640, bounds(out).outWidth);
        assertEquals(480, bounds(out).outHeight);

        // a path that cannot be written: no photo, so no RESULT_OK
        i.putExtra("outputfile", new File(out, "toma.jpg").getAbsolutePath());
        TakePhoto bad = Robolectric.buildActivity(TakePhoto.class, i).setup().get();
        TestSupport.idleUntil(() -> bad.findViewById(R.id.previewFrame).getWidth() > 0);
        // The centre comes from the first preview's size; this screen has the same layout.
        touch(bad.findViewById(R.id.previewFrame), preview.getWidth() / 2f, preview.getHeight() / 2f);
        TestSupport.idleUntil(bad::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bad).getResultCode());
    }

    /** The device camera (Robolectric's) handing the jpeg callback a real picture. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Bytes every takePicture call returns; each test must set them before the camera is used.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback runs, with no Camera object; the shutter and raw callbacks
            // are never called.
            jpeg.onPictureTaken(picture, null);
        }
    }

    // --- helpers ---

    check addCheck(control c, String fecha, int flags) {
        // Saves a check straight to the database without the form. Capitulo and subcapitulo are
        // copied from the control so each drill-down level relates the check to the control, and
        // prid takes a fresh valid file name.
        check k = new check(dbm.getTableDef("tbCheck"));
        k.obra = theObra;
        k.control = c;
        k.subcapitulo = c.subcapitulo;
        k.capitulo = c.subcapitulo.capitulo;
        k.fecha = fecha;
        k.notas = "";
        k.flags = flags;
        k.prid = App.getInstance().getValidFilename();
        k.save(dbm.getWritableDatabase());
        return k;
    }

    /** The camera app: writes a picture where the app asked, and answers. */
    void capture(int w, int h, int result) throws Exception {
        // The picture is written only when the result is RESULT_OK, so a cancelled capture leaves
        // the output empty.
        shadowOf(ac).receiveResult(camera(w, h, result == Activity.RESULT_OK).intent, result, null);
        idle();
    }

    /** The camera app, opened from the menu: writes a picture where the app asked if taken. */
    ShadowActivity.IntentForResult camera(int w, int h, boolean taken) throws Exception {
        // Opens the camera from the menu and checks that the app asked for a content Uri output.
        // When taken, it writes a real JPEG there through the ContentResolver. It returns the
        // intent without delivering a result, so callers choose when the answer arrives.
        shadowOf(ac).clickMenuItem(R.id.take_photo);
        ShadowActivity.IntentForResult cam = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        if (taken)
            try (OutputStream os = ac.getContentResolver().openOutputStream(out)) {
                os.write(jpeg(w, h));
            }
        return cam;
    }

    /** The platform's permission dialog, answered by the user. */
    void answerPermission(String permission, boolean grant) {
        // Robolectric records the permission request as a started activity with the platform's
        // REQUEST_PERMISSIONS action.
        ShadowActivity.IntentForResult ask = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", ask.intent.getAction());
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The reply carries the names and results extras the platform sends, with one entry for
        // the one permission.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(ac).receiveResult(ask.intent, Activity.RESULT_OK, answer);
        idle();
    }

    Intent sharedIntent() {
        // The share goes through a chooser; the ACTION_SEND intent inside it is returned for its
        // extras.
        Intent chooser = shadowOf(ac).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    static File photoFile(foto f) {
        return StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_FOTO, f.filename);
    }

    /**
     * Produces real JPEG bytes of the given size, with the left half orange, so BitmapFactory and
     * the app decode a true picture.
     */
    static byte[] jpeg(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.ORANGE);
        g.fillRect(0, 0, w / 2, h);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        return bos.toByteArray();
    }

    static BitmapFactory.Options bounds(File f) {
        // With inJustDecodeBounds only the size is read; decodeFile returns no bitmap but fills
        // outWidth and outHeight.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), o);
        return o;
    }

    static void touch(View v, float x, float y) {
        // Only an ACTION_DOWN is sent, with times 0, and then the main looper is idled.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        idle();
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField only looks at the object's own runtime class, not its superclasses.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    check load(long id) {
        // Reloads the check row by id from the database, not from a screen's copy.
        return (check) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbCheck", false), id);
    }

    /** Obras tab, then a tap on the obra. */
    GOObraMenuF openObraMenu() {
        GOObraMenuF menu = TestSupport.openObraMenu();
        // Every other helper acts on the FrameAC recorded here.
        ac = (FrameAC) menu.getActivity();
        return menu;
    }

    GOCapitulosF openChecksOfObra() {
        openObraMenu().getView().findViewById(R.id.btnChecks).performClick();
        return (GOCapitulosF) current();
    }

    GOChecksF openChecksOfControl(control c) {
        GOCapitulosF caps = openChecksOfObra();
        Fragment subs = click(caps, c.subcapitulo.capitulo.id);
        Fragment ctls = click((ListFragment) subs, c.subcapitulo.id);
        return (GOChecksF) click((ListFragment) ctls, c.id);
    }

    Fragment current() {
        // Idling first lets pending fragment transactions commit before the top fragment is read.
        idle();
        return TestSupport.opened(ac);
    }

    Fragment click(ListFragment f, long id) {
        // The row is found by the item's id through TestSupport.position, so list order does not
        // matter.
        return clickAt(f, position(f, id));
    }

    Fragment clickFooter(ListFragment f) {
        // The last row is the footer (for example, the add line).
        return clickAt(f, f.getListView().getCount() - 1);
    }

    Fragment clickAt(ListFragment f, int pos) {
        ListView lv = f.getListView();
        // The row view passed to performItemClick is made fresh by the adapter for that position,
        // not taken from the screen.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        return current();
    }

    static ImageView accessory(ListFragment f, long id) {
        ListView lv = f.getListView();
        // The accessory icon is read from a row built by the adapter, so rows off-screen can also
        // be checked.
        return lv.getAdapter().getView(position(f, id), null, lv).findViewById(R.id.imgAccesory);
    }

    static void assertIcon(ListFragment f, long id, int resId) {
        ImageView iv = accessory(f, id);
        assertEquals(View.VISIBLE, iv.getVisibility());
        // The icon must be visible and show exactly the given resource.
        assertDrawable(iv, resId);
    }

    static void assertDrawable(ImageView iv, int resId) {
        // Drawables loaded from the same resource share one ConstantState, so assertSame tells
        // which resource the ImageView shows without comparing pixels.
        assertSame(iv.getResources().getDrawable(resId, null).getConstantState(), iv.getDrawable().getConstantState());
    }
}
