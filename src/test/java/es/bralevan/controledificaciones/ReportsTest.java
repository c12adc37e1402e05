/*
 * Robolectric tests that drive report generation from the screens down to the files it writes.
 * Each test starts a local WsServer in a temporary folder, signs in, and stores one obra with two
 * agentes and two controls taken from different chapters. The test then opens a TabsFrameAC tab
 * and walks through fragments, dialogs and menu items. It checks what StorageManager wrote (HTML,
 * PDF, zip), the preview fragment, the mail intent and saved preferences. All helpers act on the
 * fragment returned by top(), so every step idles the main looper before the next screen is read.
 */
package es.bralevan.controledificaciones;

import static es.bralevan.controledificaciones.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.TabsFrameAC;
import es.bralevan.controledificaciones.vcs.gi.GIConfInformeF;
import es.bralevan.controledificaciones.vcs.gi.GIConfigEncabezado;
import es.bralevan.controledificaciones.vcs.gi.GIPDFPreviewF;
import es.bralevan.controledificaciones.vcs.gi.GIPreviewF;
import es.bralevan.controledificaciones.vcs.gi.GISelCapitulo;
import es.bralevan.controledificaciones.vcs.go.GOdefCheckF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ws.WsServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {
    /**
     * USER and PW are registered on the server in setUp and then used to sign in. YESTERDAY is now
     * minus 86400000 ms (24 hours) as an ISO string, used for the obra's creation and update
     * dates. LONG_NOTE joins 40 copies with spaces into a text long enough to wrap in the PDF.
     */
    static final String USER = "ana@obra.es", PW = "secreta";
    static final String YESTERDAY = Utils.getDateTimeAsISOString(new Date(System.currentTimeMillis() - 86400000L));
    static final String LONG_NOTE = String.join(" ", java.util.Collections.nCopies(40, "pilares aplomados"));

    /**
     * Gives each test an empty root folder; the server's data lives under its "ws" folder, where
     * the backup test reads the stored files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    WsServer server;
    /**
     * Set by openConfInforme, by the tablet test or by the single-check test; top() and menu()
     * read it, so it must be assigned before they are called.
     */
    FrameAC ac;
    DbManager dbm;
    StorageManager sm;
    obra o;
    /**
     * Two controls from different chapters, so a chapter filter in a report can be seen to keep
     * one and drop the other.
     */
    control cimentacion, estructura;

    /**
     * Order matters: the user must exist on the server before waitReady and signIn, and signing in
     * comes before the obra is saved with USER as owner.
     */
    @Before
    public void setUp() throws Exception {
        server = TestSupport.startWs(tmp.newFolder("ws"));
        server.addUser(USER, PW);
        TestSupport.waitReady();
        TestSupport.forgetStorageFolders();
        dbm = App.getInstance().getDbManager();
        sm = StorageManager.getManager();
        TestSupport.signIn(USER, PW);
        App.getInstance().setFullVersionIAP(true, "t");

        o = new obra(dbm.getTableDef(DbManager.TB_OBRA));
        o.nombre = "Edificio";
        o.direccion = "Calle Mayor 1";
        o.info = "Seis viviendas";
        o.uuid = "E1";
        o.owner = USER;
        o.creation_date = o.update_date = YESTERDAY;
        o.flags = 1;
        o.saveWithSetDirty(dbm.getWritableDatabase(), false);
        // The first control becomes cimentacion, and estructura is the first later control whose
        // chapter id differs. If every control shared one chapter, estructura would stay null and
        // the tests that use it would fail with a NullPointerException.
        for (control c : control.allControles()) {
            if (cimentacion == null)
                cimentacion = c;
            else if (estructura == null && c.subcapitulo.capitulo.id != cimentacion.subcapitulo.capitulo.id)
                estructura = c;
        }
        // The two agentes are added in this order, and the tests select them by list position:
        // position 0 is expected to give the first address only.
        TestSupport.addAgente(o, "Luis", "luis@a.es");
        TestSupport.addAgente(o, "Marta", "marta@b.es");
    }

    @After
    public void tearDown() {
        TestSupport.stopWs(server);
    }

    // ---- jobs ----

    @Test
    public void reportOptionsChapterDatesAndRecipientsAreChosenAndKept() {
        openConfInforme();
        assertFalse(sw(R.id.swItemsSinChecks).isChecked());
        assertTrue(sw(R.id.swNotasDeTexto).isChecked() && sw(R.id.swNotasDeVoz).isChecked()
                && sw(R.id.swFotografias).isChecked() && sw(R.id.swRecibidos).isChecked());
        sw(R.id.swItemsSinChecks).performClick();
        sw(R.id.swNotasDeVoz).performClick();
        sw(R.id.swRecibidos).performClick();

        // Month numbers here are calendar months; pickDate converts them, and the shown text gets
        // 00:00 from the accepted time dialog.
        pickChapter(estructura.subcapitulo.capitulo.titulo);
        pickDate(R.id.tvDesde, 2024, 2, 15);
        pickDate(R.id.tvHasta, 2024, 3, 31);
        assertEquals(estructura.subcapitulo.capitulo.titulo, text(R.id.tvSelCapitulo));
        assertEquals("15/02/2024 00:00", text(R.id.tvDesde));
        assertEquals("31/03/2024 00:00", text(R.id.tvHasta));
        selectAgentes(0, 1, 0);

        // Opens the header editor and accepts it unchanged, to check that returning keeps the
        // agentes selection made before.
        touch(R.id.personalizado);
        assertTrue(top() instanceof GIConfigEncabezado);
        top().getView().findViewById(R.id.btnAceptar).performClick();
        idle();
        assertTrue(top() instanceof GIConfInformeF);
        ListView agentes = agentesList();
        assertEquals(View.INVISIBLE, agentes.getAdapter().getView(0, null, agentes).findViewById(R.id.imgCheck).getVisibility());
        assertEquals(View.VISIBLE, agentes.getAdapter().getView(1, null, agentes).findViewById(R.id.imgCheck).getVisibility());
        // Chooses the "no" header option; the reopened screen must show it checked in
        // sgEncabezados.
        touch(R.id.no);

        openConfInforme();
        assertTrue(sw(R.id.swItemsSinChecks).isChecked());
        assertFalse(sw(R.id.swNotasDeVoz).isChecked());
        assertFalse(sw(R.id.swRecibidos).isChecked());
        assertTrue(sw(R.id.swNotasDeTexto).isChecked() && sw(R.id.swFotografias).isChecked());
        assertEquals(R.id.no, ((android.widget.RadioGroup) top().getView().findViewById(R.id.sgEncabezados)).getCheckedRadioButtonId());

        // dismissing the format dialog gives the generate button back
        top().getView().findViewById(R.id.btnGenerarInforme).performClick();
        idle();
        // Cancelling the format dialog instead of picking a button must bring back the generate
        // button and hide the vwBkg overlay.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(View.VISIBLE, top().getView().findViewById(R.id.btnGenerarInforme).getVisibility());
        assertEquals(View.GONE, top().getView().findViewById(R.id.vwBkg).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletAReportsDateIsPickedOnTheInformesTab() {
        ac = TestSupport.openFromMenu(R.id.btnInformes);
        ((ListFragment) ac.getFragmentManager().findFragmentById(R.id.master)).getListView().performItemClick(null, 1, o.id);
        idle();
        assertTrue(top() instanceof GIConfInformeF);
        pickDate(R.id.tvDesde, 2024, 2, 15);
        assertEquals("15/02/2024 00:00", text(R.id.tvDesde));
    }

    @Test
    public void headerConfigurationSavesTextsLayoutAndACroppedLogo() throws Exception {
        openConfInforme();
        touch(R.id.personalizado);
        ((EditText) top().getView().findViewById(R.id.etTitulo)).setText("Estudio Pérez");
        ((EditText) top().getView().findViewById(R.id.etSubtitle)).setText("Arquitectura técnica");
        // Picks header layout 1; the test later finds 1 saved under report_header_type.
        top().getView().findViewById(R.id.ivFormato_1).performClick();
        top().getView().findViewById(R.id.btnImportar).performClick();
        idle();
        // The importer starts a chooser whose EXTRA_INTENT asks ACTION_GET_CONTENT for image/jpeg.
        // The test answers that request with a content URI registered on the shadow resolver.
        ShadowActivity.IntentForResult pick = shadowOf(ac).getNextStartedActivityForResult();
        Intent gallery = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/jpeg", gallery.getType());
        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A 1400 x 700 JPEG is offered and the saved logo must come out 700 x 100.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg(tmp.newFile("foto.jpg"), 1400, 700)));
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        File logo = sm.getFullFile("logos", "logo.jpg");
        Bitmap cropped = BitmapFactory.decodeFile(logo.getAbsolutePath());
        assertEquals(700, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        assertNotNull(((ImageView) top().getView().findViewById(R.id.ivLogo)).getDrawable());
        // a picked image that cannot be read is reported instead of being cropped
        top().getView().findViewById(R.id.btnImportar).performClick();
        idle();
        pick = shadowOf(ac).getNextStartedActivityForResult();
        Uri broken = Uri.parse("content://media/external/images/media/6");
        // The stream throws IOException on its first read, so copying fails. An error dialog must
        // appear, and the previous 700-pixel logo must stay on disk untouched.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(broken, new InputStream() {
            public int read() throws java.io.IOException {
                throw new java.io.IOException("unreadable");
            }
        });
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(broken));
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("No se ha podido copiar la imagen seleccionada", shadowOf(error).getMessage().toString());
        assertEquals(700, BitmapFactory.decodeFile(logo.getAbsolutePath()).getWidth());

        // Accepting stores titles, layout, the logo path and the custom-header flag in the shared
        // preferences read by prefs().
        top().getView().findViewById(R.id.btnAceptar).performClick();
        idle();
        assertTrue(top() instanceof GIConfInformeF);
        SharedPreferences p = prefs();
        assertEquals("Estudio Pérez", p.getString("report_header_title", null));
        assertEquals("Arquitectura técnica", p.getString("report_header_subtitle", null));
        assertEquals(1, p.getInt("report_header_type", -1));
        assertEquals(logo.getAbsolutePath(), p.getString("logo_data", null));
        assertTrue(p.getBoolean("con_custom_header", false));
    }

    @Test
    public void htmlReportOfAChapterWithinDatesIsZippedPreviewedAndMailed() throws Exception {
        fillObra();
        openConfInforme();
        pickChapter(cimentacion.subcapitulo.capitulo.titulo);
        pickDate(R.id.tvDesde, 2024, 2, 15);
        pickDate(R.id.tvHasta, 2024, 3, 31);
        selectAgentes(0);
        generate(AlertDialog.BUTTON_POSITIVE);
        assertTrue(top() instanceof GIPreviewF);

        String html = new String(Files.readAllBytes(sm.getFullFile("informes", "Edificio.html").toPath()), "UTF-8");
        assertTrue(html.contains("Cotas correctas"));
        assertTrue(html.contains("Nota de voz (n1.m4a)"));
        assertTrue(html.contains("<img src=\"f1.jpg\""));
        assertTrue(html.contains("<a href=\"r1.pdf\">Albarán hormigón</a>"));
        assertFalse(html.contains("Fuera de plazo"));
        assertFalse(html.contains("pilares aplomados"));
        assertFalse(html.contains("r2.pdf"));
        assertTrue(html.contains("<h2>Control Recepción</h2>"));
        // Only the files the HTML links to, plus the logo and the HTML itself, are packed; r2
        // belongs to the other chapter and stays out.
        assertEquals(new HashSet<>(Arrays.asList("logo.jpg", "n1.m4a", "f1.jpg", "r1.pdf", "Edificio.html")),
                zipEntries(sm.getFullFile("informes", "Edificio.zip")).keySet());

        WebView web = top().getView().findViewById(R.id.webView);
        // The preview loads the report through a fixed host URL. Its WebViewClient answers each
        // request from local files, so the HTML and photo bytes served must equal those on disk.
        assertEquals("https://dummy.net/Edificio.html", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals(html, read(client.shouldInterceptRequest(web, request("https://dummy.net/Edificio.html")).getData()));
        WebResourceResponse photo = client.shouldInterceptRequest(web, request("https://dummy.net/f1.jpg"));
        assertEquals("image/jpeg", photo.getMimeType());
        assertTrue(Arrays.equals(Files.readAllBytes(sm.getFullFile("fotos", "f1.jpg").toPath()), readBytes(photo.getData())));
        assertNotNull(client.shouldInterceptRequest(web, request("https://dummy.net/r1.pdf")));
        // Returning true means the WebView does not navigate to the PDF link itself.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://dummy.net/r1.pdf")));

        Intent mail = mail();
        // Only agente 0 was selected, so only its address is a recipient; the attachment is the
        // zip.
        assertEquals(Arrays.asList("luis@a.es"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Edificio.zip"));
    }

    @Test
    public void pdfReportOfTheWholeObraIsWrittenPreviewedAndMailed() throws Exception {
        fillObra();
        openConfInforme();
        selectAgentes(0, 1);
        generate(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(top() instanceof GIPDFPreviewF);
        // PDF writing is waited on until the progress view is no longer visible.
        TestSupport.idleUntil(() -> top().getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);

        File pdf = sm.getFullFile("informes", "Edificio.pdf");
        try (PDDocument doc = PDDocument.load(pdf)) {
            assertTrue(doc.getNumberOfPages() >= 1);
            for (PDPage page : doc.getPages())
                for (COSName n : page.getResources().getXObjectNames()) {
                    Bitmap b = ((PDImageXObject) page.getResources().getXObject(n)).getImage();
                    // nothing is drawn in the right margin: long notes wrap before it
                    for (int x = b.getWidth() - 34; x < b.getWidth(); x++)
                        for (int y = 0; y < b.getHeight(); y++)
                            assertEquals("pixel " + x + "," + y, Color.WHITE, b.getPixel(x, y) | 0xFF000000);
                }
        }
        assertEquals(new HashSet<>(Arrays.asList("r1.pdf", "r2.pdf", "Edificio.pdf")),
                zipEntries(sm.getFullFile("informes", "Edificio.zip")).keySet());

        Intent mail = mail();
        // Both agentes were selected, so both addresses are recipients, compared as a set because
        // order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("luis@a.es", "marta@b.es")), new HashSet<>(Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL))));
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Edificio.zip"));
    }

    @Test
    public void singleCheckReportsOpenTheirPreviews() throws Exception {
        fillObra();
        // Tab 1 lists obras; the wait ends once the adapter holds exactly the one obra made in
        // setUp.
        ac = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 1)).setup().get();
        TestSupport.idleUntil(() -> ((ListFragment) top()).getListAdapter() != null && ((ListFragment) top()).getListAdapter().getCount() == 1);
        ((ListFragment) top()).getListView().performItemClick(null, 0, 0);
        idle();
        top().getView().findViewById(R.id.btnChecks).performClick();
        idle();
        // Walks chapter, subchapter, control, then the check row titled by its date, ending on the
        // check editor.
        clickRow(cimentacion.subcapitulo.capitulo.titulo);
        clickRow(cimentacion.subcapitulo.titulo);
        clickRow(cimentacion.descripcion);
        clickRow("01/03/2024");
        assertTrue(top() instanceof GOdefCheckF);

        // The report menu item asks for a format; the positive button gives HTML holding this
        // check only. Its zip has the audio and photo but no logo, and no recipients are filled
        // in.
        menu(R.id.report);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(top() instanceof GIPreviewF);
        String html = new String(Files.readAllBytes(sm.getFullFile("informes", "Edificio.html").toPath()), "UTF-8");
        assertTrue(html.contains("Cotas correctas") && !html.contains("Fuera de plazo"));
        assertEquals(new HashSet<>(Arrays.asList("n1.m4a", "f1.jpg", "Edificio.html")), zipEntries(sm.getFullFile("informes", "Edificio.zip")).keySet());
        Intent mail = mail();
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Edificio.zip"));

        // Back returns to the check editor so the same menu can ask for a PDF. It comes out as one
        // page and is attached directly rather than zipped.
        ac.onBackPressed();
        idle();
        menu(R.id.report);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(top() instanceof GIPDFPreviewF);
        TestSupport.idleUntil(() -> top().getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        try (PDDocument doc = PDDocument.load(sm.getFullFile("informes", "Edificio.pdf"))) {
            assertEquals(1, doc.getNumberOfPages());
        }
        mail = mail();
        assertEquals(0, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        assertTrue(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Edificio.pdf"));
    }

    @Test
    public void reportBacksUpTheObraWhichThenShowsInSync() throws Exception {
        openConfInforme();
        generate(AlertDialog.BUTTON_POSITIVE);
        // The server writes backups.json after the backup file itself, so waiting for it means
        // 1.json is complete. The backup must equal the obra's own JSON.
        TestSupport.idleUntil(() -> new File(tmp.getRoot(), "ws/backups.json").exists()); // written after the backup itself
        JSONObject stored = new JSONObject(new String(Files.readAllBytes(new File(tmp.getRoot(), "ws/backups/1.json").toPath()), "UTF-8"));
        assertEquals(o.getJSONObject().toString(), stored.toString());

        ac.getActionBar().selectTab(ac.getActionBar().getTabAt(1));
        idle();
        // The list loads asynchronously; the wait lasts until an adapter exists and pbProgress is
        // no longer visible.
        TestSupport.idleUntil(() -> ((ListFragment) top()).getListAdapter() != null
                && top().getView().findViewById(R.id.pbProgress).getVisibility() != View.VISIBLE);
        ListView lv = ((ListFragment) top()).getListView();
        ImageView icon = ((ListFragment) top()).getListAdapter().getView(0, null, lv).findViewById(R.id.ivIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // The obra's row must show the ic_check icon after the backup.
        assertEquals(R.mipmap.ic_check, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    // ---- helpers ----

    void fillObra() throws Exception {
        check a = check(cimentacion, "01/03/2024", "Cotas correctas");
        check(cimentacion, "01/01/2024", "Fuera de plazo");
        check(estructura, "02/03/2024", LONG_NOTE);
        foto f = new foto(dbm.getTableDef(DbManager.TB_FOTO));
        f.check = a;
        f.filename = "f1.jpg";
        f.prid = "F1";
        f.timestamp = "01/03/2024 10:00";
        f.saveWithSetDirty(dbm.getWritableDatabase(), false);
        jpeg(sm.getFullFile("fotos", "f1.jpg"), 400, 300);
        notavoz n = new notavoz(dbm.getTableDef(DbManager.TB_NOTAVOZ));
        n.check = a;
        n.filename = "n1.m4a";
        n.title = "Nota de voz";
        n.timestamp = "01/03/2024 10:01";
        n.prid = "N1";
        n.saveWithSetDirty(dbm.getWritableDatabase(), false);
        file(sm.getFullFile("audio", "n1.m4a"));
        recibido(cimentacion, "r1.pdf", "Albarán hormigón");
        recibido(estructura, "r2.pdf", "Albarán acero");
        jpeg(sm.getFullFile("logos", "logo.jpg"), 200, 200);
        prefs().edit().putString("logo_data", sm.getFullFile("logos", "logo.jpg").getAbsolutePath()).commit();
    }

    /**
     * Each check gets obra, control, subchapter and chapter from the control, and a prid from
     * App.getValidFilename.
     */
    check check(control ctl, String fecha, String notas) {
        check c = new check(dbm.getTableDef(DbManager.TB_CHECK));
        c.obra = o;
        c.control = ctl;
        c.subcapitulo = ctl.subcapitulo;
        c.capitulo = ctl.subcapitulo.capitulo;
        c.fecha = fecha;
        c.notas = notas;
        c.prid = App.getInstance().getValidFilename();
        c.saveWithSetDirty(dbm.getWritableDatabase(), false);
        return c;
    }

    /**
     * Received documents are tagged with the suministros tag number, use the filename as prid, and
     * get a file under "documentos".
     */
    void recibido(control ctl, String filename, String nombre) throws Exception {
        recibido r = new recibido(dbm.getTableDef(DbManager.TB_RECIBIDO));
        r.obra = o;
        r.capitulo = ctl.subcapitulo.capitulo;
        r.tag = tag.getTagFromNumber(tag.TAG_NUMBER_SUMINISTROS);
        r.filename = filename;
        r.nombre = nombre;
        r.type = "pdf";
        r.prid = filename;
        r.timestamp = "01/03/2024 12:00";
        r.saveWithSetDirty(dbm.getWritableDatabase(), false);
        file(sm.getFullFile("documentos", filename));
    }

    /**
     * Creates parent folders, then writes a solid blue JPEG of the given size at quality 90;
     * returns the same File so calls can be chained.
     */
    static File jpeg(File f, int w, int h) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /**
     * Writes three bytes; the tests check only that such files are packed, by name.
     */
    static void file(File f) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[]{1, 2, 3});
    }

    /**
     * The header and logo assertions read the app's settings from this private preferences file.
     */
    SharedPreferences prefs() {
        return App.getInstance().getSharedPreferences("ControlEdificaciones.main", Activity.MODE_PRIVATE);
    }

    /**
     * Builds a new activity on tab 2 each call, so reopening shows only what was persisted. The
     * obra must be adapter item 0; list position 1 is then clicked to open the report
     * configuration.
     */
    void openConfInforme() {
        ac = Robolectric.buildActivity(TabsFrameAC.class, new Intent().putExtra("idxTab", 2)).setup().get();
        idle();
        assertEquals("Edificio", ((obra) ((ListFragment) top()).getListAdapter().getItem(0)).nombre);
        ((ListFragment) top()).getListView().performItemClick(null, 1, o.id);
        idle();
        assertTrue(top() instanceof GIConfInformeF);
    }

    void pickChapter(String titulo) {
        top().getView().findViewById(R.id.tvSelCapitulo).performClick();
        idle();
        assertTrue(top() instanceof GISelCapitulo);
        // The chapter picker keeps the "Informes" action bar title.
        assertEquals("Informes", ac.getActionBar().getTitle());
        clickRow(titulo);
    }

    void pickDate(int id, int year, int month, int day) {
        top().getView().findViewById(id).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 becomes index 1.
        date.updateDate(year, month - 1, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Advancing the looper by 300 ms lets the time dialog that follows the date dialog appear,
        // so it can be read as the latest dialog and accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    ListView agentesList() {
        // The agentes list is a child fragment of the report screen, not of the activity.
        return ((ListFragment) top().getChildFragmentManager().findFragmentById(android.R.id.list)).getListView();
    }

    /**
     * Each click toggles the row, so repeating a position undoes its earlier selection.
     */
    void selectAgentes(int... positions) {
        ListView lv = agentesList();
        for (int pos : positions)
            lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
    }

    void touch(int id) {
        // Sends only an ACTION_DOWN at 0,0 with no matching ACTION_UP; these views are driven by
        // touch events, not performClick.
        top().getView().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    /** Presses "Generar" and picks the format; waits for the preview. */
    void generate(int format) {
        top().getView().findViewById(R.id.btnGenerarInforme).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(format).performClick();
        // The wait ends on either preview type, so the same helper serves the HTML and PDF
        // formats.
        TestSupport.idleUntil(() -> top() instanceof GIPreviewF || top() instanceof GIPDFPreviewF);
    }

    /**
     * Taps the email menu item and unwraps the chooser's EXTRA_INTENT, asserting it is
     * ACTION_SEND; recipients and attachment are read from the result.
     */
    Intent mail() {
        menu(R.id.email);
        Intent chooser = shadowOf(ac).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return mail;
    }

    /** Taps the row of a list screen showing that title. */
    void clickRow(String title) {
        // Matches each row's R.id.title text, then adds the header view count to turn the adapter
        // index into a list position. If no row matches, it throws AssertionError.
        ListView lv = ((ListFragment) top()).getListView();
        ListAdapter adp = ((ListFragment) top()).getListAdapter();
        for (int i = 0; i < adp.getCount(); i++)
            if (title.equals(((TextView) adp.getView(i, null, lv).findViewById(R.id.title)).getText().toString())) {
                int pos = i + lv.getHeaderViewsCount();
                lv.performItemClick(null, pos, lv.getItemIdAtPosition(pos));
                idle();
                return;
            }
        throw new AssertionError("no row " + title);
    }

    /**
     * Maps each entry name to its uncompressed size, which ZipEntry reports as -1 when unknown;
     * callers compare only the key set.
     */
    Map<String, Long> zipEntries(File zip) throws Exception {
        Map<String, Long> entries = new HashMap<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.put(entry.getName(), entry.getSize());
            }
        }
        return entries;
    }

    /**
     * A minimal GET request with no headers, outside the main frame, enough for the preview's
     * shouldInterceptRequest and shouldOverrideUrlLoading.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * Copies in 4 KB chunks until read returns no bytes, then closes the stream.
     */
    static byte[] readBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String read(InputStream in) throws Exception {
        return new String(readBytes(in), "UTF-8");
    }

    Switch sw(int id) {
        return top().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) top().getView().findViewById(id)).getText().toString();
    }

    /**
     * All screen helpers go through this, so the activity in ac must already be built.
     */
    Fragment top() {
        return TestSupport.opened(ac);
    }

    /**
     * Clicks the menu item on the shadow activity and idles so the dialog or screen it opens can
     * be read.
     */
    void menu(int id) {
        shadowOf(ac).clickMenuItem(id);
        idle();
    }
}
