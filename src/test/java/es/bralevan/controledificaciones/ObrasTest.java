/*
 * Robolectric tests for the obras screens: the list with its sync icons, the obra form and obra
 * menu, agentes, documentos, location picking, deletion and restore. setUp starts a WsServer in a
 * fresh temporary folder with one registered user, signs in and enables the full version. backup()
 * uploads obras to that server, and a few tests read or write the server's JSON files directly.
 * openObras builds the tab activity into ac. The UI helpers (top, list, row, state, clickRow,
 * type, menu, text, acceptEnabled) all act on that activity and the fragment in its container, so
 * openObras or openAgentes must run before them.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.bralevan.controledificaciones.model.WS;
import es.bralevan.controledificaciones.model.dao.agente;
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
import es.bralevan.controledificaciones.vcs.DummyF;
import es.bralevan.controledificaciones.vcs.SplitFrameAC;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.gn.GNNotificationsF;
import es.bralevan.controledificaciones.vcs.go.GOAgentesF;
import es.bralevan.controledificaciones.vcs.go.GOCapitulosF;
import es.bralevan.controledificaciones.vcs.go.GODefAgenteF;
import es.bralevan.controledificaciones.vcs.go.GODocumentosF;
import es.bralevan.controledificaciones.vcs.go.GOLocation;
import es.bralevan.controledificaciones.vcs.go.GODefObraF;
import es.bralevan.controledificaciones.vcs.go.GONewMainF;
import es.bralevan.controledificaciones.vcs.go.GOObraMenuF;
import es.bralevan.controledificaciones.vcs.go.GORecepcionF;
import es.bralevan.controledificaciones.vcs.go.GOSelAgentesF;
import es.bralevan.controledificaciones.vcs.go.PDFViewF;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.WsServer;

@RunWith(RobolectricTestRunner.class)
public class ObrasTest {
    static final String USER = "ana@obra.es", PW = "secreta";
    /**
     * Computed once when the class loads, one day (86400000 ms) back from then; TWO_DAYS_AGO is a
     * day earlier. Tests set an obra's update date to one or the other after a backup, which puts
     * it behind or ahead of that backup.
     */
    static final String YESTERDAY = Utils.getDateTimeAsISOString(new Date(System.currentTimeMillis() - 86400000L));
    static final String TWO_DAYS_AGO = Utils.getDateTimeAsISOString(new Date(System.currentTimeMillis() - 2 * 86400000L));

    /**
     * A new folder for every test. The server keeps its files under the ws subfolder, where
     * deletedOnServer reads backups.json and one test writes notifications.json.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * server, ac and dbm are set again for each test, by setUp and by openObras.
     */
    WsServer server;
    TabsFrameAC ac;
    DbManager dbm;

    @Before
    public void setUp() throws Exception {
        // The server is started and the account registered before signIn, which uses the same
        // credentials against it.
        server = TestSupport.startWs(tmp.newFolder("ws"));
        server.addUser(USER, PW);
        TestSupport.waitReady();
        TestSupport.forgetStorageFolders();
        dbm = App.getInstance().getDbManager();
        TestSupport.signIn(USER, PW);
        App.getInstance().setFullVersionIAP(true, "t");
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, failed ones included, so no server outlives its test
        // folder.
        TestSupport.stopWs(server);
    }

    // ---- jobs ----

    @Test
    public void listMarksLocalSyncedAheadAndBackupOnlyObras() {
        // Five cases, one per row: never backed up; backed up and unchanged; local date moved
        // before the backup; local date moved after the backup; backed up then deleted on this
        // device, so that row comes only from the server.
        newObra("Local", "L1", YESTERDAY);
        backup(newObra("Sincronizada", "S1", YESTERDAY));
        obra vieja = newObra("Vieja", "V1", YESTERDAY);
        backup(vieja);
        vieja.update_date = TWO_DAYS_AGO;
        vieja.saveWithSetDirty(dbm.getWritableDatabase(), false);
        obra nueva = newObra("Editada", "E1", TWO_DAYS_AGO);
        backup(nueva);
        nueva.update_date = YESTERDAY;
        nueva.saveWithSetDirty(dbm.getWritableDatabase(), false);
        obra remota = newObra("Remota", "R1", YESTERDAY);
        backup(remota);
        remota.delete(dbm.getWritableDatabase());

        openObras();
        // Five rows means the server-only obra is listed alongside the four local ones. The
        // expected values are the state() codes.
        assertEquals(5, list().getCount());
        assertEquals(0, state("Local"));
        assertEquals(1, state("Sincronizada"));
        assertEquals(2, state("Vieja"));
        // An obra edited after its backup (two days ago moved to yesterday) shows no icon, the
        // same as one never backed up.
        assertEquals(0, state("Editada"));
        assertEquals(3, state("Remota"));

        // A synced row opens the obra menu rather than a restore.
        clickRow("Sincronizada");
        assertTrue(top() instanceof GOObraMenuF);
    }

    @Test
    public void createObraFromFooterRefusingSlashThenEditIt() {
        openObras();
        // With no obras the adapter is empty and the list has one footer, so position 0 is the
        // footer, which opens the new-obra form.
        assertTrue(list().getCount() == 0 && ((GONewMainF) top()).theList().getFooterViewsCount() == 1);
        ListView lv = ((GONewMainF) top()).theList();
        lv.performItemClick(null, 0, 0);
        idle();
        assertTrue(top() instanceof GODefObraF);
        type(R.id.edtNombre, "Casa/Nueva");
        type(R.id.edtDireccion, "Calle Mayor 1");
        type(R.id.edtInfo, "Unifamiliar");
        // On the form R.id.edit saves. The slash in the name raises an alert instead, keeps the
        // form open and stores nothing.
        menu(R.id.edit);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(top() instanceof GODefObraF);
        assertTrue(obra.allObras().isEmpty());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        type(R.id.edtNombre, "Casa Nueva");
        menu(R.id.edit);
        // After a good save the screen returns to the list, and waitList holds until its refresh
        // ends.
        waitList();
        obra o = obra.allObras().get(0);
        assertEquals("Casa Nueva", o.nombre);
        assertEquals("Calle Mayor 1", o.direccion);
        assertEquals("Unifamiliar", o.info);
        assertEquals(USER, o.owner);
        // The generated uuid is stored in upper case.
        assertEquals(o.uuid.toUpperCase(), o.uuid);
        assertEquals(0, state("Casa Nueva"));

        // from the list in edit mode
        menu(R.id.edit);
        clickRow("Casa Nueva");
        assertTrue(top() instanceof GODefObraF);
        assertFalse(top().getView().findViewById(R.id.edtNombre).isEnabled());
        type(R.id.edtInfo, "Pareada");
        menu(R.id.edit);
        waitList();
        assertEquals("Pareada", reload(o).info);

        // from the obra menu
        clickRow("Casa Nueva");
        // In the obra menu R.id.edit opens the form. Saving from there returns to the menu rather
        // than the list, and the menu shows the new address as stored.
        menu(R.id.edit);
        assertTrue(top() instanceof GODefObraF);
        type(R.id.edtDireccion, "Calle Mayor 3");
        menu(R.id.edit);
        assertTrue(top() instanceof GOObraMenuF);
        assertEquals("Calle Mayor 3", ((TextView) top().getView().findViewById(R.id.tvObraAddress)).getText().toString());
        assertEquals("Calle Mayor 3", reload(o).direccion);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletASavedObraShowsInTheListBesideTheClosedForm() {
        // The sw800dp landscape qualifiers give the split layout, with the list in R.id.master and
        // forms in R.id.detail.
        SplitFrameAC split = TestSupport.openFromMenu(R.id.btnObras);
        GONewMainF main = (GONewMainF) split.getFragmentManager().findFragmentById(R.id.master);
        // Waits until the adapter is set and the list is enabled before tapping position 0, the
        // footer of the still empty list.
        TestSupport.idleUntil(() -> main.getListAdapter() != null && main.theList().isEnabled());
        main.theList().performItemClick(null, 0, 0);
        idle();
        Fragment form = split.getFragmentManager().findFragmentById(R.id.detail);
        ((EditText) form.getView().findViewById(R.id.edtNombre)).setText("Casa Nueva");
        // In the split layout the save button is reached through TestSupport.splitButton on the
        // activity instead of a shadow menu click.
        TestSupport.splitButton(split, R.id.edit).performClick();
        TestSupport.idleUntil(() -> main.getListAdapter().getCount() == 1 && main.theList().isEnabled());
        // After the save, the detail pane falls back to DummyF and the right menu button is
        // hidden, while the master list holds the one new obra.
        assertTrue(split.getFragmentManager().findFragmentById(R.id.detail) instanceof DummyF);
        assertEquals(View.INVISIBLE, split.findViewById(R.id.rightMenuButton).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletAResultFromTheOnlyDetailKeepsTheObrasList() {
        newObra("Local", "L1", YESTERDAY);
        SplitFrameAC split = (SplitFrameAC) TestSupport.openObraMenu().getActivity();
        // The obra menu is the only detail here. After popAndReturResult the master must still be
        // the obras list, and the string "7" must arrive as popResult in the arguments of the
        // fragment TestSupport.opened returns.
        split.popAndReturResult(1, "7");
        idle();
        assertTrue(split.getFragmentManager().findFragmentById(R.id.master) instanceof GONewMainF);
        assertEquals("7", TestSupport.opened(split).getArguments().getString("popResult"));
    }

    @Test
    public void backupsThatCannotBeWrittenGiveNoPath() {
        // An obra with a slash in its name yields no backup path.
        assertNull(Utils.createBackupObra(newObra("Bloque 1/2", "B1", YESTERDAY)));
        // A directory is created where database.dbbkp would be written, so the database backup
        // cannot create its file and also returns null.
        new File(StorageManager.getManager().createDirectoryIfNotExists("dbbkps", true), "database.dbbkp").mkdirs();
        assertNull(Utils.createDatabaseBackup());
    }

    @Test
    public void pickTheLocationOnTheMap() {
        // Fine location is granted here, unlike in mapPicksALocationWithoutLocationPermission, so
        // both paths to the map are covered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        openObras();
        ((GONewMainF) top()).theList().performItemClick(null, 0, 0);
        idle();
        type(R.id.edtNombre, "Solar");
        top().getView().findViewById(R.id.locationButton).performClick();
        idle();
        assertTrue(top() instanceof GOLocation);
        // moveMap centres the camera on 40.42, -3.70. The accepted value is written with four
        // decimals for latitude and five for longitude, giving 40.4200,-3.70000.
        moveMap(40.42, -3.70);
        menu(R.id.edit);
        assertTrue(top() instanceof GODefObraF);
        assertEquals("40.4200,-3.70000", text(R.id.tvCoordenadas));
        // Coming back from the map keeps the name typed before leaving the form.
        assertEquals("Solar", text(R.id.edtNombre));
        menu(R.id.edit);
        waitList();
        assertEquals("40.4200,-3.70000", obra.allObras().get(0).coordenadas);

        // the stored location is where the map opens next time
        menu(R.id.edit);
        clickRow("Solar");
        top().getView().findViewById(R.id.locationButton).performClick();
        idle();
        // The map is accepted without being moved, so the text only matches if it opened at the
        // stored coordinates.
        menu(R.id.edit);
        assertEquals("40.4200,-3.70000", text(R.id.tvCoordenadas));
    }

    @Test
    public void deleteOnThisDeviceOnlyRemovesMediaAndKeepsTheBackup() throws Exception {
        // fullObra names its foto, nota de voz and documento f1.jpg, n1.m4a and d1.pdf, so the
        // media files created next are the ones the obra refers to.
        obra o = fullObra("Borrable", "D1");
        backup(o);
        File foto = media("fotos", "f1.jpg"), audio = media("audio", "n1.m4a"), doc = media("documentos", "d1.pdf");
        openObras();
        menu(R.id.edit);
        trash("Borrable");
        // The neutral button deletes on this device only. Afterwards the row remains as state 3,
        // dimmed download, because the server still holds the backup.
        button(AlertDialog.BUTTON_NEUTRAL);
        // reload returns null once the obra's row is gone from the database, which marks the end
        // of the deletion.
        TestSupport.idleUntil(() -> reload(o) == null);
        assertFalse(foto.exists() || audio.exists() || doc.exists());
        assertEquals(3, state("Borrable"));
        assertEquals(0, agentes(o));
        // The server's backups.json must not mark D1 as deleted.
        assertFalse(deletedOnServer("D1"));
    }

    @Test
    public void deleteEverywhereDeletesTheBackupAndOtherDevicesDropIt() throws Exception {
        backup(newObra("Todas", "T1", YESTERDAY));
        obra remota = newObra("Remota", "R1", YESTERDAY);
        backup(remota);
        remota.delete(dbm.getWritableDatabase());
        openObras();
        menu(R.id.edit);
        trash("Todas");
        // The positive button deletes everywhere: the server marks the backup deleted and the row
        // leaves the list.
        button(AlertDialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> deletedOnServer("T1") && row("Todas") < 0);
        assertTrue(obra.allObras().isEmpty());
        // A server-only row is deleted the same way, with nothing local to remove.
        trash("Remota");
        button(AlertDialog.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> deletedOnServer("R1") && row("Remota") < 0);

        // another device that still holds the obra drops it on its next list
        newObra("Todas", "T1", YESTERDAY);
        // The recreated T1 matches a backup the server marks deleted. Opening the list therefore
        // removes the local obra and shows no rows.
        openObras();
        assertEquals(0, list().getCount());
        assertTrue(obra.allObras().isEmpty());
    }

    @Test
    public void restoreRebuildsTheObraFromItsBackup() throws Exception {
        obra o = fullObra("Completa", "C1");
        backup(o);
        // The JSON is captured before the agentes are removed. Matching it after the restore
        // proves the agentes come back too.
        String backedUp = o.getJSONObject().toString();
        for (agente a : o.allAgentes())
            a.delete(dbm.getWritableDatabase());
        // An update date earlier than the backup gives state 2, the case where tapping the row
        // restores.
        o.update_date = TWO_DAYS_AGO;
        o.saveWithSetDirty(dbm.getWritableDatabase(), false);
        openObras();
        assertEquals(2, state("Completa"));
        clickRow("Completa");
        // The restore outlasts the tap, so the test waits until the progress bar hides and the row
        // shows the check icon.
        TestSupport.idleUntil(() -> top().getView().findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE && state("Completa") == 1);
        assertEquals(1, obra.allObras().size());
        obra r = obra.allObras().get(0);
        assertEquals(backedUp, r.getJSONObject().toString());
        assertEquals(YESTERDAY, r.backedup_date);
        // Related records come back linked: the recibido keeps its calidad tag, and the check
        // points at the same control fullObra used.
        assertEquals(tag.TAG_UID_CALIDAD, r.allRecibidos().get(0).tag.uid);
        check c = r.allChecks().get(0);
        assertEquals(control.allControles().get(0).id, c.control.id);
    }

    @Test
    public void restoreAnsweredAfterLeavingTheListOnlyRestores() {
        obra o = newObra("Vieja", "V1", YESTERDAY);
        backup(o);
        o.update_date = TWO_DAYS_AGO;
        o.saveWithSetDirty(dbm.getWritableDatabase(), false);
        newObra("Local", "L1", YESTERDAY);
        openObras();
        int vieja = row("Vieja"), local = row("Local");
        ListView lv = ((ListFragment) top()).getListView();
        synchronized (server) { // the backup comes once the user has opened another obra
            // The restore for Vieja is requested first, and Local is opened before the lock on
            // server is released.
            lv.performItemClick(null, vieja, 0);
            lv.performItemClick(null, local, 0);
            idle();
        }
        // The late backup still brings V1 to the backup's date, yet the screen remains an obra
        // menu instead of being replaced by the restore.
        TestSupport.idleUntil(() -> obra.allObras().stream().anyMatch(r -> "V1".equals(r.uuid) && YESTERDAY.equals(r.update_date)));
        assertTrue(top() instanceof GOObraMenuF);
    }

    @Test
    public void obraMenuShowsTheObraAndOpensItsScreens() throws Exception {
        backup(fullObra("Completa", "C1"));
        // One notification tied to C1 through obra_uuid is written into the server folder. It
        // feeds the count on the notifications button.
        java.nio.file.Files.write(new File(tmp.getRoot(), "ws/notifications.json").toPath(),
                "[{\"title\":\"Aviso rojo\",\"subtitle\":\"Viento\",\"message\":\"m\",\"obra_uuid\":\"C1\"}]".getBytes("UTF-8"));
        openObras();
        clickRow("Completa");
        assertTrue(top() instanceof GOObraMenuF);
        assertEquals("Completa", text(R.id.tvObraTitle));
        assertEquals("Calle Completa", text(R.id.tvObraAddress));
        assertEquals("Tres plantas", text(R.id.tvObraInfo));
        // Each count is 1 because fullObra adds one check, one foto and one nota de voz.
        assertEquals("1", text(R.id.nmChecks));
        assertEquals("1", text(R.id.nmFotos));
        assertEquals("1", text(R.id.nmAudios));
        assertEquals("Notificaciones (1)", text(R.id.btnNotificaciones));
        int[] buttons = {R.id.btnChecks, R.id.btnRecepcion, R.id.btnAgentes, R.id.btnDocumentos, R.id.btnNotificaciones};
        Class<?>[] screens = {GOCapitulosF.class, GORecepcionF.class, GOAgentesF.class, GODocumentosF.class, GNNotificationsF.class};
        // buttons[i] must open screens[i]. A back press after each one returns to the obra menu
        // for the next button.
        for (int i = 0; i < buttons.length; i++) {
            top().getView().findViewById(buttons[i]).performClick();
            idle();
            assertEquals(screens[i], top().getClass());
            ac.onBackPressed();
            idle();
        }
    }

    @Test
    public void agentesAreCreatedOnlyWithANameEditedAndDeleted() {
        obra o = newObra("Obra", "A1", YESTERDAY);
        openAgentes("Obra");
        ListView lv = ((ListFragment) top()).getListView();
        // In these lists, list positions are one ahead of adapter indices. On the empty agente
        // list, position 1 opens a new-agente form.
        lv.performItemClick(null, 1, 0);
        idle();
        assertTrue(top() instanceof GODefAgenteF);
        // Accept stays disabled until a name is typed.
        assertFalse(acceptEnabled());
        type(R.id.edtNombre, "Luis");
        assertTrue(acceptEnabled());
        type(R.id.edtEmpresa, "Estructuras SL");
        type(R.id.edtCargo, "Jefe de obra");
        type(R.id.edtTelefono, "600111222");
        type(R.id.edtEmail, "luis@estructuras.es");
        type(R.id.edtNotas, "Mañanas");
        menu(R.id.edit);
        assertTrue(top() instanceof GOAgentesF);
        agente a = o.allAgentes().get(0);
        // All fields, plus the owning obra id, are joined into one string so a single assertion
        // shows every mismatch at once.
        assertEquals("Luis|Estructuras SL|Jefe de obra|600111222|luis@estructuras.es|Mañanas|" + o.id,
                a.nombre + "|" + a.empresa + "|" + a.cargo + "|" + a.telefono + "|" + a.email + "|" + a.notas + "|" + a.obra.id);

        ((ListFragment) top()).getListView().performItemClick(null, 1, 0);
        idle();
        // A reopened agente shows its fields disabled. The first R.id.edit unlocks them and the
        // second saves.
        assertFalse(top().getView().findViewById(R.id.edtEmpresa).isEnabled());
        menu(R.id.edit);
        type(R.id.edtEmpresa, "Cimientos SA");
        menu(R.id.edit);
        assertEquals("Cimientos SA", o.allAgentes().get(0).empresa);

        menu(R.id.edit);
        // Here R.id.edit puts the agente list into edit mode. The adapter then builds row 0, and
        // its delete icon is clicked.
        ListAdapter adp = ((ListFragment) top()).getListAdapter();
        adp.getView(0, null, ((ListFragment) top()).getListView()).findViewById(R.id.imgDelete).performClick();
        TestSupport.idleUntil(() -> agentes(o) == 0);
        // The same adapter instance reports zero rows once the deletion is done.
        assertEquals(0, adp.getCount());
    }

    @Test
    public void agenteImportsTheFieldsOfAPickedContact() {
        // Registers the Contacts stub under the contacts authority, so the import reads its fixed
        // contact.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        newObra("Obra", "A1", YESTERDAY);
        openAgentes("Obra");
        ((ListFragment) top()).getListView().performItemClick(null, 1, 0);
        idle();
        top().getView().findViewById(R.id.btnImportar).performClick();
        idle();
        // the permission prompt is another program: the user grants it
        ShadowActivity.IntentForResult ask = shadowOf(ac).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission answer is delivered back to the activity for the recorded request intent,
        // naming READ_CONTACTS as granted. Only after this does the pick intent start.
        shadowOf(ac).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        idle();
        assertEquals("Marta Ruiz", text(R.id.edtNombre));
        assertEquals("Hormigones SA", text(R.id.edtEmpresa));
        assertEquals("Técnica", text(R.id.edtCargo));
        // Of the stub's three phones (mobile, work, home) the form takes the work number.
        assertEquals("910000003", text(R.id.edtTelefono));
        assertEquals("marta@hormigones.es", text(R.id.edtEmail));
        assertEquals("Laboratorio", text(R.id.edtNotas));
    }

    @Test
    public void selAgentesTogglesAgentesAndReturnsTheirIds() throws Exception {
        obra o = newObra("Obra", "A1", YESTERDAY);
        TestSupport.addAgente(o, "Luis", "luis@a.es");
        TestSupport.addAgente(o, "Marta", "marta@b.es");
        TestSupport.addAgente(o, "Pedro", "pedro@c.es");
        // A documento whose file is plano.pdf, with a one-page PDF written by pdfbox at that media
        // path, so the viewer has a real file to open.
        documento d = new documento(dbm.getTableDef(DbManager.TB_DOCUMENTO));
        d.obra = o;
        d.nombre = "Plano";
        d.type = "pdf";
        d.filename = "plano.pdf";
        d.prid = "plano";
        d.timestamp = "01/03/2024 11:00";
        d.save(dbm.getWritableDatabase());
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            pdf.save(media("documentos", "plano.pdf"));
        }
        openObras();
        clickRow("Obra");
        top().getView().findViewById(R.id.btnDocumentos).performClick();
        idle();
        ((ListFragment) top()).getListView().performItemClick(null, 1, 0);
        idle();
        // R.id.email followed by the positive button leads to the agente selector.
        menu(R.id.email);
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof GOSelAgentesF);
        ListView lv = ((ListFragment) top()).getListView();
        for (int pos : new int[]{1, 2, 3, 3})   // Luis, Marta, Pedro on and off again
            lv.performItemClick(null, pos, 0);
        ListAdapter adp = ((ListFragment) top()).getListAdapter();
        // The first agente (adapter index 0) ends checked. The third, toggled twice, ends
        // unchecked.
        assertEquals(View.VISIBLE, adp.getView(0, null, lv).findViewById(R.id.imgCheck).getVisibility());
        assertEquals(View.INVISIBLE, adp.getView(2, null, lv).findViewById(R.id.imgCheck).getVisibility());
        menu(R.id.done);
        assertTrue(top() instanceof PDFViewF);
        // R.id.done returns to PDFViewF and starts a chooser. The mail intent inside it must carry
        // the two selected addresses, compared as sets so order does not matter.
        Intent chooser = shadowOf(ac).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(new HashSet<>(Arrays.asList("luis@a.es", "marta@b.es")), new HashSet<>(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));
    }

    @Test
    public void savingAnAgenteMarksTheObraAheadOfItsBackup() {
        obra o = newObra("Sincronizada", "S1", YESTERDAY);
        backup(o);
        openAgentes("Sincronizada");
        ((ListFragment) top()).getListView().performItemClick(null, 1, 0);
        idle();
        type(R.id.edtNombre, "Luis");
        menu(R.id.edit);
        // The two back presses leave the agente list for the obra menu and then for the obras
        // list.
        ac.onBackPressed();
        ac.onBackPressed();
        waitList();
        // Saving an agente moves the obra's update date past YESTERDAY, so the synced row loses
        // its check icon.
        assertEquals(0, state("Sincronizada"));
        assertTrue(Utils.getDateFromISOString(reload(o).update_date).after(Utils.getDateFromISOString(YESTERDAY)));
    }

    @Test
    public void listShowsTheLocalObrasWhenTheServerIsDown() {
        newObra("Local", "L1", YESTERDAY);
        // With the server stopped, the list still shows the local obra, without a sync icon.
        server.stop();
        openObras();
        assertEquals(1, list().getCount());
        assertEquals(0, state("Local"));
    }

    @Test
    public void mapPicksALocationWithoutLocationPermission() {
        newObra("Local", "L1", YESTERDAY);
        openObras();
        menu(R.id.edit);
        clickRow("Local");
        top().getView().findViewById(R.id.locationButton).performClick();
        idle();
        // No permission was granted in this test, yet moving the map and accepting still fills the
        // coordinates.
        moveMap(41.5, 2.0);
        menu(R.id.edit);
        // 41.5, 2.0 is written as 41.5000,2.00000.
        assertEquals("41.5000,2.00000", text(R.id.tvCoordenadas));
    }

    // ---- helpers ----

    obra newObra(String nombre, String uuid, String date) {
        // nombre_inicial equals nombre, and the address is "Calle " plus the name, which the obra
        // menu test checks. The owner is the signed-in USER, and the creation and update dates
        // both take the given date.
        obra o = new obra(dbm.getTableDef(DbManager.TB_OBRA));
        o.nombre = nombre;
        o.nombre_inicial = nombre;
        o.direccion = "Calle " + nombre;
        o.uuid = uuid;
        o.owner = USER;
        o.creation_date = date;
        o.update_date = date;
        o.saveWithSetDirty(dbm.getWritableDatabase(), false);
        return o;
    }

    obra fullObra(String nombre, String uuid) {
        // Adds one of each related record to a newObra. These are info text, a check on the first
        // control, and a foto and a nota de voz on that check. It also adds an agente, a
        // documento, and a recibido tagged calidad in the check's capitulo.
        obra o = newObra(nombre, uuid, YESTERDAY);
        o.info = "Tres plantas";
        o.saveWithSetDirty(dbm.getWritableDatabase(), false);
        control ctl = control.allControles().get(0);
        check c = new check(dbm.getTableDef(DbManager.TB_CHECK));
        c.obra = o;
        c.control = ctl;
        c.subcapitulo = ctl.subcapitulo;
        // The check's subcapitulo and capitulo are taken from the control, so all three links
        // agree.
        c.capitulo = ctl.subcapitulo.capitulo;
        c.fecha = "01/03/2024";
        c.notas = "Cotas correctas";
        c.flags = 1;
        c.prid = "P1";
        c.saveWithSetDirty(dbm.getWritableDatabase(), false);
        foto f = new foto(dbm.getTableDef(DbManager.TB_FOTO));
        f.check = c;
        f.filename = "f1.jpg";
        f.prid = "F1";
        f.timestamp = "01/03/2024 10:00";
        f.size = 100;
        f.saveWithSetDirty(dbm.getWritableDatabase(), false);
        notavoz n = new notavoz(dbm.getTableDef(DbManager.TB_NOTAVOZ));
        n.check = c;
        n.filename = "n1.m4a";
        n.title = "Nota";
        n.duracion = "0:05";
        n.timestamp = "01/03/2024 10:01";
        n.prid = "N1";
        n.size = 30;
        n.saveWithSetDirty(dbm.getWritableDatabase(), false);
        TestSupport.addAgente(o, "Luis", "luis@a.es");
        documento d = new documento(dbm.getTableDef(DbManager.TB_DOCUMENTO));
        d.obra = o;
        d.filename = "d1.pdf";
        d.nombre = "Licencia";
        d.type = "pdf";
        d.prid = "D1";
        d.timestamp = "01/03/2024 11:00";
        d.saveWithSetDirty(dbm.getWritableDatabase(), false);
        recibido r = new recibido(dbm.getTableDef(DbManager.TB_RECIBIDO));
        r.obra = o;
        r.capitulo = c.capitulo;
        r.tag = tag.getTagFromNumber(tag.TAG_NUMBER_CALIDAD);
        r.filename = "r1.pdf";
        r.nombre = "Albarán";
        r.notas = "Hormigón";
        r.type = "pdf";
        r.prid = "R1";
        r.timestamp = "01/03/2024 12:00";
        r.saveWithSetDirty(dbm.getWritableDatabase(), false);
        return o;
    }

    int agentes(obra o) {
        return o.allAgentes().size();
    }

    File media(String dir, String name) throws Exception {
        // Creates the parent folders and writes three bytes. The content does not matter, only
        // that the file exists at the path the storage manager gives.
        File f = StorageManager.getManager().getFullFile(dir, name);
        f.getParentFile().mkdirs();
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        return f;
    }

    boolean deletedOnServer(String uuid) {
        try {
            // Reads backups.json afresh on each call, so it can be polled from idleUntil. The
            // first entry with this uuid decides, and no entry means false.
            JSONArray backups = new JSONArray(new String(java.nio.file.Files.readAllBytes(new File(tmp.getRoot(), "ws/backups.json").toPath()), "UTF-8"));
            for (int i = 0; i < backups.length(); i++)
                if (uuid.equals(backups.getJSONObject(i).getString("uuid_obra")))
                    return backups.getJSONObject(i).getBoolean("deleted");
            return false;
        } catch (Exception e) {
            // Checked exceptions become unchecked so the method fits inside condition lambdas.
            throw new RuntimeException(e);
        }
    }

    void openAgentes(String obra) {
        openObras();
        clickRow(obra);
        top().getView().findViewById(R.id.btnAgentes).performClick();
        idle();
        assertTrue(top() instanceof GOAgentesF);
    }

    void trash(String title) {
        // The adapter builds the row view without a recycled view, and its delete icon is clicked.
        // The confirmation dialog follows, for button() to answer.
        list().getView(row(title), null, ((GONewMainF) top()).theList()).findViewById(R.id.imgDelete).performClick();
        idle();
    }

    void button(int which) {
        // Acts on the most recent alert dialog, so it must follow the action that opened that
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    void moveMap(double lat, double lon) {
        MapView map = top().getView().findViewById(R.id.mapView);
        // The bounds reach 0.01 degrees either side of the point with zero padding, so the camera
        // centres exactly on lat, lon. The callback runs once the map is ready, hence the idle
        // after it.
        map.getMapAsync(m -> m.moveCamera(CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.builder().include(new LatLng(lat - 0.01, lon - 0.01)).include(new LatLng(lat + 0.01, lon + 0.01)).build(), 0)));
        idle();
    }

    boolean acceptEnabled() {
        // The options menu is rebuilt first, so the item's enabled state reflects the text just
        // typed.
        ac.invalidateOptionsMenu();
        idle();
        return shadowOf(ac).getOptionsMenu().findItem(R.id.edit).isEnabled();
    }

    String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /** The contacts app's provider: one contact, id 7, with two phones, an organization, an e-mail and a note. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Routes by URI path. A contact path gives id 7 and its name, /data/phones gives three
            // numbers with their types, and /data/emails gives one address. Any other query is
            // told apart by its second selection argument: organization, or else note.
            String path = uri.getPath();
            if (path.startsWith("/contacts/"))
                return rows(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, "7", "Marta Ruiz");
            if (path.equals("/data/phones"))
                return rows(new String[]{Phone.NUMBER, Phone.TYPE}, "600000002", Phone.TYPE_MOBILE, "910000003", Phone.TYPE_WORK, "910000001", Phone.TYPE_HOME);
            if (path.equals("/data/emails"))
                return rows(new String[]{Email.DATA}, "marta@hormigones.es");
            if (Organization.CONTENT_ITEM_TYPE.equals(args[1]))
                return rows(new String[]{Organization.COMPANY, Organization.TITLE}, "Hormigones SA", "Técnica");
            return rows(new String[]{Note.NOTE}, "Laboratorio");
        }

        static Cursor rows(String[] columns, Object... values) {
            MatrixCursor c = new MatrixCursor(columns);
            // Cuts the flat values into rows of columns.length each. The phones call passes six
            // values for two columns, which gives three rows.
            for (int i = 0; i < values.length; i += columns.length)
                c.addRow(Arrays.copyOfRange(values, i, i + columns.length));
            return c;
        }

        /**
         * The stub is read-only: getType and the write operations return null or 0.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    obra reload(obra o) {
        // Loads the obra again by id from the database. Tests rely on null once the row has been
        // deleted.
        return (obra) basedao.load(dbm, dbm.getNewGenericTableAdapter(DbManager.TB_OBRA, false), o.id);
    }

    /** Uploads the obra as GIConfInformeF does after a report. */
    void backup(obra o) {
        // Blocks the test until the upload completes, passing the file Utils.createBackupObra
        // makes. A failure reported by the service throws from the callback.
        AtomicBoolean done = new AtomicBoolean();
        App.getInstance().getWS().CE_backup_obra(o, Utils.createBackupObra(o), new WS.WSRunnable() {
            public void onComplete(JSONObject json, Response response) {
                done.set(true);
            }

            public void onFailure(int code, String msg, Response response) {
                throw new AssertionError(msg);
            }
        });
        TestSupport.idleUntil(done::get);
    }

    void openObras() {
        // Tab index 1 opens the obras list. Each call builds a new activity and replaces ac, so
        // helpers always act on the latest one.
        ac = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 1)).setup().get();
        waitList();
    }

    Fragment top() {
        return ac.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the obras list is shown and its web-service refresh has finished. */
    void waitList() {
        idle();
        // The conditions are checked in order because top() may be another fragment, or one
        // without a view, while a transition is still running.
        TestSupport.idleUntil(() -> top() instanceof GONewMainF && top().getView() != null
                && top().getView().findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE
                && ((ListFragment) top()).getListAdapter() != null);
    }

    ListAdapter list() {
        return ((ListFragment) top()).getListAdapter();
    }

    /**
     * Linear search over adapter-built views by title text. The first match wins and -1 means
     * absent, which clickRow turns into a failure naming the title.
     */
    int row(String title) {
        for (int i = 0; i < list().getCount(); i++)
            if (title.equals(((TextView) list().getView(i, null, ((GONewMainF) top()).theList()).findViewById(R.id.title)).getText().toString()))
                return i;
        return -1;
    }

    /** The sync state a row shows: 0 no icon, 1 check, 2 download, 3 dimmed download. */
    int state(String title) {
        View v = list().getView(row(title), null, ((GONewMainF) top()).theList());
        ImageView icon = v.findViewById(R.id.ivIcon);
        if (icon.getVisibility() != View.VISIBLE)
            return 0;
        // Any drawable other than the check or download mipmap fails the assertion. An alpha below
        // 1 separates state 3 from state 2.
        int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
        if (res == R.mipmap.ic_check)
            return 1;
        assertEquals(R.mipmap.ic_download, res);
        return v.getAlpha() < 1 ? 3 : 2;
    }

    void clickRow(String title) {
        int pos = row(title);
        assertTrue(title, pos >= 0);
        ((ListFragment) top()).getListView().performItemClick(null, pos, 0);
        idle();
    }

    void type(int id, String text) {
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    void menu(int id) {
        // Fires the item through Robolectric's shadow, then idles so any screen change has
        // happened before the next check.
        shadowOf(ac).clickMenuItem(id);
        idle();
    }
}
