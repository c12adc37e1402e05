/*
 * Drives an obra's document screens under Robolectric. It covers importing documentos from the
 * gallery, the camera or a PDF picker, viewing and deleting them, reception control of received
 * documents filtered by capitulo and tag, the follow-up PDF sheet and sharing from the PDF viewer.
 * setUp starts a WsServer, saves one obra, reads the AvisoLegal.pdf asset and builds a tiny JPEG;
 * tests reuse these bytes as picked files and as expected contents. openFromObraMenu sets ac,
 * which the other helpers then use. importFrom taps the import row and a popup item and returns
 * the intent the app started; the test then answers it with receiveResult. Saved rows are checked
 * in the database through basedao.getAll filtered by the obra's id.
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

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import es.bralevan.controledificaciones.model.dao.agente;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.documento;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.tag;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.vcs.FrameAC;
import es.bralevan.controledificaciones.vcs.gi.GISelCapitulo;
import es.bralevan.controledificaciones.vcs.go.GODocumentosF;
import es.bralevan.controledificaciones.vcs.go.GOObraMenuF;
import es.bralevan.controledificaciones.vcs.go.GORecepcionF;
import es.bralevan.controledificaciones.vcs.go.GORecibidoInfoF;
import es.bralevan.controledificaciones.vcs.go.GORecibidosF;
import es.bralevan.controledificaciones.vcs.go.GOSelAgentesF;
import es.bralevan.controledificaciones.vcs.go.PDFViewF;
import es.bralevan.controledificaciones.vcs.go.PhotoDetailF;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import ws.WsServer;

/**
 * An obra's documents, its reception control (received documents by capítulo and tag), the
 * follow-up sheet and the PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    WsServer ws;
    DbManager dbm;
    obra theObra;
    /**
     * Set by openFromObraMenu; every helper that uses shadowOf(ac) needs it set first.
     */
    FrameAC ac;
    /**
     * Test bytes: pdf is the bundled AvisoLegal.pdf and jpeg an 8×6 picture; both are written as
     * picked files and compared with saved ones.
     */
    byte[] jpeg, pdf;
    /**
     * Every capitulo, in allCapitulos order; tests use indices 0 to 2 and count sheet boxes per
     * entry.
     */
    List<capitulo> caps;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startWs(Files.createTempDirectory("ws").toFile());
        TestSupport.waitReady();
        TestSupport.forgetStorageFolders();
        App.getInstance().setFullVersionIAP(true, "t");
        // Only the camera is granted; these screens record no audio.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        dbm = App.getInstance().getDbManager();
        theObra = new obra(dbm.getTableDef("tbObra"));
        theObra.nombre = "Edificio Sol";
        theObra.direccion = "Calle Mayor 1";
        theObra.save(dbm.getWritableDatabase());
        try (InputStream in = App.getInstance().getAssets().open("AvisoLegal.pdf")) {
            pdf = in.readAllBytes();
        }
        caps = capitulo.allCapitulos();
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // An all-black 8×6 JPEG; its width of 8 is what the photo viewer test checks.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        jpeg = bytes.toByteArray();
    }

    @After
    public void tearDown() {
        TestSupport.stopWs(ws);
    }

    @Test
    public void documentsAreImportedFromGalleryCameraAndPdfPicker() throws Exception {
        GODocumentosF docs = (GODocumentosF) openFromObraMenu(R.id.btnDocumentos);
        // An empty list starts editing, with the footer line that imports.
        ShadowActivity.IntentForResult pick = importFrom(docs, R.id.galeria);
        // The gallery request is a chooser wrapping ACTION_GET_CONTENT limited to JPEG.
        assertEquals(Intent.ACTION_GET_CONTENT, inner(pick.intent).getAction());
        assertEquals("image/jpeg", inner(pick.intent).getType());
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("g.jpg", jpeg))));
        // After the copy the app asks for a name; nameDocument fills it in and accepts.
        nameDocument("Plano de planta");

        ShadowActivity.IntentForResult cam = importFrom(docs, R.id.camara);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // The test plays the camera app and writes the picture to the content Uri the app passed
        // in EXTRA_OUTPUT.
        try (java.io.OutputStream os = ac.getContentResolver().openOutputStream((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            os.write(jpeg);
        }
        shadowOf(ac).receiveResult(cam.intent, Activity.RESULT_OK, null);
        // An empty name saves nothing.
        nameDocument("");
        // Still one row, so the camera photo with an empty name was dropped.
        assertEquals(1, docs.getListAdapter().getCount());

        pick = importFrom(docs, R.id.otros);
        assertEquals("application/pdf", inner(pick.intent).getType());
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("p.pdf", pdf))));
        nameDocument("Licencia de obra");

        List<documento> saved = documentos();
        assertEquals(2, saved.size());
        assertEquals(2, docs.getListAdapter().getCount());
        // The two rows are told apart by name, without relying on their order.
        documento plano = saved.get(0).nombre.equals("Plano de planta") ? saved.get(0) : saved.get(1);
        documento licencia = saved.get(0) == plano ? saved.get(1) : saved.get(0);
        assertEquals("image", plano.type);
        assertEquals("pdf", licencia.type);
        assertArrayEquals(jpeg, Files.readAllBytes(docFile(plano.filename).toPath()));
        assertArrayEquals(pdf, Files.readAllBytes(docFile(licencia.filename).toPath()));
        // A PDF is stored under its prid with a .pdf extension, and its bytes match the picked
        // file.
        assertTrue(licencia.filename.endsWith(licencia.prid + ".pdf"));
    }

    @Test
    public void aDocumentOpensInItsViewer() throws Exception {
        documento img = addDocumento("Foto fachada", "image", jpeg);
        documento lic = addDocumento("Licencia", "pdf", pdf);
        GODocumentosF docs = (GODocumentosF) openFromObraMenu(R.id.btnDocumentos);

        PhotoDetailF photo = (PhotoDetailF) click(docs, img.id);
        // The viewer gets the stored file's absolute path in the "uri" argument.
        assertEquals(docFile(img.filename).getAbsolutePath(), photo.getArguments().getString("uri"));
        android.widget.ImageView shown = photo.getView().findViewById(R.id.photo_view);
        TestSupport.idleUntil(() -> shown.getDrawable() != null);
        // Width 8 is the setUp JPEG's, so the decoded picture is the saved file.
        assertEquals(8, shown.getDrawable().getIntrinsicWidth());
        ac.onBackPressed();

        PDFViewF viewer = (PDFViewF) click((ListFragment) current(), lic.id);
        assertEquals(docFile(lic.filename).getAbsolutePath(), viewer.getArguments().getString("uri"));
        assertPdfShown(viewer);
    }

    @Test
    public void deletingADocumentRemovesItsFile() throws Exception {
        documento doc = addDocumento("Licencia", "pdf", pdf);
        addDocumento("Acta", "pdf", pdf);
        GODocumentosF docs = (GODocumentosF) openFromObraMenu(R.id.btnDocumentos);
        // The trash icons only appear in edit mode.
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        trash(docs, doc.id);
        assertEquals(1, docs.getListAdapter().getCount());
        assertEquals(1, documentos().size());
        // Deleting the row also deletes its file from document storage.
        assertFalse(docFile(doc.filename).exists());
    }

    @Test
    public void receptionNarrowsByCapituloAndTag() {
        addRecibido("Albarán hormigón", caps.get(0), tag.TAG_NUMBER_SUMINISTROS);
        addRecibido("Certificado acero", caps.get(1), tag.TAG_NUMBER_CALIDAD);
        addRecibido("Sello calidad", caps.get(0), tag.TAG_NUMBER_CALIDAD);
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);
        // With no filter all three received documents are listed.
        assertEquals(3, recibidos(rec).getListAdapter().getCount());
        // Ordered by the capítulo's orden.
        assertEquals(caps.get(1).id, ((recibido) recibidos(rec).getListAdapter().getItem(2)).capitulo.id);

        // Choosing capitulo 0 keeps its two rows and puts its titulo on the button.
        rec = selectCapitulo(rec, caps.get(0));
        Button btnCap = rec.getView().findViewById(R.id.btnCapitulo);
        assertEquals(caps.get(0).titulo, btnCap.getText().toString());
        assertEquals(2, recibidos(rec).getListAdapter().getCount());

        View calidad = rec.getView().findViewById(R.id.calidad);
        calidad.performClick();
        idle();
        // The calidad tag narrows capitulo 0 to its single calidad row.
        assertEquals(1, recibidos(rec).getListAdapter().getCount());
        assertEquals("Sello calidad", ((recibido) recibidos(rec).getListAdapter().getItem(0)).nombre);
        // A second tap on the checked tag clears it.
        tap(calidad);
        assertEquals(2, recibidos(rec).getListAdapter().getCount());

        // The discard icon clears the capitulo filter: all three rows come back and the button
        // shows the all-capitulos text.
        rec.getView().findViewById(R.id.imgDiscard).performClick();
        idle();
        assertEquals(3, recibidos(rec).getListAdapter().getCount());
        assertEquals(ac.getString(R.string.todos_los_capitulos), btnCap.getText().toString());
        // The cleared capítulo stays cleared after a document is opened and closed.
        click(recibidos(rec), ((recibido) recibidos(rec).getListAdapter().getItem(0)).id);
        ac.onBackPressed();
        idle();
        rec = (GORecepcionF) current();
        assertEquals(3, recibidos(rec).getListAdapter().getCount());
        assertEquals(ac.getString(R.string.todos_los_capitulos), ((Button) rec.getView().findViewById(R.id.btnCapitulo)).getText().toString());
    }

    @Test
    public void aReceivedDocumentNeedsTitleCapituloAndTag() throws Exception {
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);
        // Edit mode shows the import row that importFrom taps.
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        ShadowActivity.IntentForResult pick = importFrom(recibidos(rec), R.id.otros);
        assertEquals("application/pdf", inner(pick.intent).getType());
        shadowOf(ac).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("c.pdf", pdf))));
        GORecibidoInfoF info = (GORecibidoInfoF) current();

        // Aceptar checks the title first, then the capitulo, then the tag; each refusal shows its
        // message and the screen stays open.
        assertRefused(info, "Introduzca el título del documento");
        ((EditText) info.getView().findViewById(R.id.etTitulo)).setText("Certificado de calidad");
        ((EditText) info.getView().findViewById(R.id.etNotas)).setText("Lote 4");
        assertRefused(info, "Seleccione el capítulo al que asociar el documento");
        info.getView().findViewById(R.id.btnCapitulo).performClick();
        info = (GORecibidoInfoF) pickCapitulo(caps.get(2));
        // The typed title survives the trip to the capitulo picker and back.
        assertEquals("Certificado de calidad", ((EditText) info.getView().findViewById(R.id.etTitulo)).getText().toString());
        assertRefused(info, "Seleccione un tipo");
        info.getView().findViewById(R.id.ensayos).performClick();
        info.getView().findViewById(R.id.btnAceptar).performClick();

        rec = (GORecepcionF) current();
        assertEquals(1, recibidos(rec).getListAdapter().getCount());
        // recibidos() sorts by nombre, and here it holds only this row.
        recibido r = recibidos().get(0);
        assertEquals("Certificado de calidad", r.nombre);
        assertEquals("Lote 4", r.notas);
        assertEquals("pdf", r.type);
        assertEquals(caps.get(2).id, r.capitulo.id);
        assertEquals(tag.TAG_UID_ENSAYOS, r.tag.uid);
        assertEquals(theObra.id, r.obra.id);
        assertArrayEquals(pdf, Files.readAllBytes(docFile(r.filename).toPath()));

        // From the camera the photo stays in the file the camera wrote.
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        ShadowActivity.IntentForResult cam = importFrom(recibidos(rec), R.id.camara);
        try (java.io.OutputStream os = ac.getContentResolver().openOutputStream((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            os.write(jpeg);
        }
        shadowOf(ac).receiveResult(cam.intent, Activity.RESULT_OK, null);
        info = (GORecibidoInfoF) current();
        ((EditText) info.getView().findViewById(R.id.etTitulo)).setText("Foto del acopio");
        info.getView().findViewById(R.id.btnCapitulo).performClick();
        info = (GORecibidoInfoF) pickCapitulo(caps.get(0));
        info.getView().findViewById(R.id.suministros).performClick();
        info.getView().findViewById(R.id.btnAceptar).performClick();
        rec = (GORecepcionF) current();
        assertEquals(2, recibidos(rec).getListAdapter().getCount());
        // Sorted by nombre, "Certificado de calidad" comes before "Foto del acopio", so index 1 is
        // the photo.
        recibido photo = recibidos().get(1);
        assertEquals("image", photo.type);
        // The row keeps the file name the app passed to the camera in "fullfname".
        assertEquals(cam.intent.getStringExtra("fullfname"), photo.filename);
        assertEquals(tag.TAG_UID_SUMINISTROS, photo.tag.uid);
        assertArrayEquals(jpeg, Files.readAllBytes(docFile(photo.filename).toPath()));
    }

    @Test
    public void receivedDocumentsAreEditedOpenedAndDeleted() throws Exception {
        recibido r = addRecibido("Albarán", caps.get(0), tag.TAG_NUMBER_SUMINISTROS);
        addRecibido("Ensayo probetas", caps.get(1), tag.TAG_NUMBER_ENSAYOS);
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);

        // Not editing, a tap opens it.
        PDFViewF viewer = (PDFViewF) click(recibidos(rec), r.id);
        assertEquals(docFile(r.filename).getAbsolutePath(), viewer.getArguments().getString("uri"));
        ac.onBackPressed();

        // Editing, a tap edits it.
        rec = (GORecepcionF) current();
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        GORecibidoInfoF info = (GORecibidoInfoF) click(recibidos(rec), r.id);
        ((EditText) info.getView().findViewById(R.id.etTitulo)).setText("Albarán 12");
        // Choosing a different tag changes the row's tag on save.
        info.getView().findViewById(R.id.obraacabada).performClick();
        info.getView().findViewById(R.id.btnAceptar).performClick();
        rec = (GORecepcionF) current();
        // Reloaded from the database, so the asserts see what was saved and not the screen's
        // object.
        recibido edited = (recibido) basedao.load(dbm, dbm.getNewGenericTableAdapter("tbRecibido", false), r.id);
        assertEquals("Albarán 12", edited.nombre);
        assertEquals(tag.TAG_UID_OBRA_ACABADA, edited.tag.uid);
        assertEquals(2, recibidos().size());

        // The trash icon deletes it.
        shadowOf(ac).clickMenuItem(R.id.edit);
        idle();
        trash(recibidos(rec), r.id);
        assertEquals(1, recibidos().size());
        assertEquals(1, recibidos(rec).getListAdapter().getCount());
    }

    @Test
    public void aPickedFileThatCannotBeCopiedIsReportedAndNothingIsSaved() throws Exception {
        // A file Uri in the same temp folder as a written file, pointing to a name that was never
        // written.
        Uri gone = Uri.fromFile(new File(file("x.pdf", pdf).getParentFile(), "gone"));
        GODocumentosF docs = (GODocumentosF) openFromObraMenu(R.id.btnDocumentos);
        // For the documents list, both gallery and PDF imports report the failed copy at once and
        // save nothing.
        for (int item : new int[]{R.id.galeria, R.id.otros}) {
            shadowOf(ac).receiveResult(importFrom(docs, item).intent, Activity.RESULT_OK, new Intent().setData(gone));
            assertCopyRefused();
        }
        assertEquals(0, documentos().size());

        ac.onBackPressed();
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);
        // Reception copies only on Aceptar, so each round fills every field before the refusal.
        // The form then stays open and Cancelar goes back to the list.
        for (int item : new int[]{R.id.galeria, R.id.otros}) {
            // Edit mode is turned on each round, before importFrom taps the import row.
            shadowOf(ac).clickMenuItem(R.id.edit);
            idle();
            shadowOf(ac).receiveResult(importFrom(recibidos(rec), item).intent, Activity.RESULT_OK, new Intent().setData(gone));
            GORecibidoInfoF info = (GORecibidoInfoF) current();
            ((EditText) info.getView().findViewById(R.id.etTitulo)).setText("Albarán");
            info.getView().findViewById(R.id.btnCapitulo).performClick();
            info = (GORecibidoInfoF) pickCapitulo(caps.get(0));
            info.getView().findViewById(R.id.suministros).performClick();
            info.getView().findViewById(R.id.btnAceptar).performClick();
            assertCopyRefused();
            assertTrue(current() == info);
            info.getView().findViewById(R.id.btnCancelar).performClick();
            rec = (GORecepcionF) current();
        }
        assertEquals(0, recibidos().size());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheReceptionsEditButtonLetsAReceivedDocumentBeDeleted() {
        recibido r = addRecibido("Albarán", caps.get(0), tag.TAG_NUMBER_SUMINISTROS);
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);
        // On the split layout, the edit button in the pane turns on the trash icons.
        TestSupport.splitButton(ac, R.id.edit).performClick();
        idle();
        trash(recibidos(rec), r.id);
        assertEquals(0, recibidos().size());
    }

    @Test
    public void followUpSheetTicksEachReceivedCapituloAndTag() throws Exception {
        addRecibido("Albarán", caps.get(0), tag.TAG_NUMBER_SUMINISTROS);
        addRecibido("Ensayo", caps.get(2), tag.TAG_NUMBER_ENSAYOS);
        addRecibido("Ensayo 2", caps.get(2), tag.TAG_NUMBER_ENSAYOS);
        GORecepcionF rec = (GORecepcionF) openFromObraMenu(R.id.btnRecepcion);
        rec.getView().findViewById(R.id.btnSeguimiento).performClick();

        PDFViewF viewer = (PDFViewF) current();
        // The sheet is written as FormularioSeguimiento.pdf in the informes folder and opened in
        // the viewer from there.
        File sheet = StorageManager.getManager().getFullFile("informes", "FormularioSeguimiento.pdf");
        assertEquals(sheet.getAbsolutePath(), viewer.getArguments().getString("uri"));
        List<String> ticked = new ArrayList<>();
        int boxes = 0;
        try (PDDocument d = PDDocument.load(sheet)) {
            for (PDField f : d.getDocumentCatalog().getAcroForm().getFields()) {
                boxes++;
                // Every field is cast to a check box, so the form must hold nothing else or the
                // cast fails.
                if (((PDCheckBox) f).isChecked())
                    ticked.add(f.getFullyQualifiedName());
            }
        }
        // Four boxes for each capitulo, one per tag.
        assertEquals(caps.size() * 4, boxes);
        ticked.sort(null);
        // Boxes are named capitulo uid, underscore, tag index: suministros in caps 0 ticks "_0"
        // and ensayos in caps 2 ticks "_2". The two ensayos rows of caps 2 tick the same single
        // box.
        List<String> expected = new ArrayList<>(List.of(caps.get(0).uid + "_0", caps.get(2).uid + "_2"));
        expected.sort(null);
        assertEquals(expected, ticked);
        assertPdfShown(viewer);
    }

    @Test
    public void pdfViewerSharesWithTheChosenAgentes() throws Exception {
        agente a = TestSupport.addAgente(theObra, "Luis", "luis@obra.es");
        documento lic = addDocumento("Licencia", "pdf", pdf);
        PDFViewF viewer = (PDFViewF) click((ListFragment) openFromObraMenu(R.id.btnDocumentos), lic.id);

        // "No" shares at once, without recipients.
        shadowOf(ac).clickMenuItem(R.id.email);
        button(DialogInterface.BUTTON_NEUTRAL);
        Intent send = shared();
        assertEquals("application/pdf", send.getType());
        assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).contains("Edificio Sol"));
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());

        // "Si" picks agentes first.
        shadowOf(ac).clickMenuItem(R.id.email);
        button(DialogInterface.BUTTON_POSITIVE);
        GOSelAgentesF sel = (GOSelAgentesF) current();
        click(sel, a.id);
        shadowOf(ac).clickMenuItem(R.id.done);
        // Done returns to the same viewer object, not a new one.
        assertTrue(current() == viewer);
        send = shared();
        assertEquals("application/pdf", send.getType());
        assertArrayEquals(new String[]{"luis@obra.es"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletAnAgenteSelectionReturnsThroughTheViewerToTheObraMenu() throws Exception {
        agente a = TestSupport.addAgente(theObra, "Luis", "luis@obra.es");
        documento lic = addDocumento("Licencia", "pdf", pdf);
        PDFViewF viewer = (PDFViewF) click((ListFragment) openFromObraMenu(R.id.btnDocumentos), lic.id);
        TestSupport.splitButton(ac, R.id.email).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        click((GOSelAgentesF) current(), a.id);
        TestSupport.splitButton(ac, R.id.done).performClick();
        assertTrue(current() == viewer);
        assertArrayEquals(new String[]{"luis@obra.es"}, shared().getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Two backs reach the obra menu from the viewer, so the agente selection leaves no extra
        // step on the way back.
        ac.onBackPressed();
        ac.onBackPressed();
        assertTrue(current() instanceof GOObraMenuF);
    }

    // ---- helpers

    Fragment openFromObraMenu(int button) {
        // Records the activity for the other helpers, then presses the given menu button and
        // returns the fragment it opens.
        GOObraMenuF menu = TestSupport.openObraMenu();
        ac = (FrameAC) menu.getActivity();
        menu.getView().findViewById(button).performClick();
        return current();
    }

    Fragment current() {
        // Idling first lets pending fragment transactions commit before the top fragment is read.
        idle();
        return TestSupport.opened(ac);
    }

    GORecibidosF recibidos(GORecepcionF rec) {
        // The received documents list is a child fragment of the reception screen, held in
        // android.R.id.list.
        return (GORecibidosF) rec.getChildFragmentManager().findFragmentById(android.R.id.list);
    }

    /** A tap on the list's last row (the import line), then the popup menu's item. */
    ShadowActivity.IntentForResult importFrom(ListFragment list, int item) {
        ListView lv = list.getListView();
        int pos = lv.getCount() - 1;
        // The row passed is made fresh by the adapter for the last position.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the chosen menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        // The intent the app started for a result, or null if it started none.
        return shadowOf(ac).getNextStartedActivityForResult();
    }

    static Intent inner(Intent chooser) {
        // Checks the intent is a chooser and returns the intent it wraps.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    void nameDocument(String name) {
        idle();
        AlertDialog dlg = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The name dialog's view is a LinearLayout whose first child is the EditText.
        EditText input = (EditText) ((LinearLayout) shadowOf(dlg).getView()).getChildAt(0);
        input.setText(name);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    void button(int which) {
        // Idles before, so the dialog exists, and after, so the click's effects have run.
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        idle();
    }

    Intent shared() {
        Intent chooser = shadowOf(ac).getNextStartedActivity();
        Intent send = inner(chooser);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    void assertRefused(GORecibidoInfoF info, String message) {
        info.getView().findViewById(R.id.btnAceptar).performClick();
        idle();
        // The latest dialog's message must match exactly; it is then dismissed and the form must
        // still be on top.
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(current() == info);
    }

    void assertCopyRefused() {
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A failed copy shows this alert; it is dismissed so the next step starts without it.
        assertEquals("No se pudo copiar el documento", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }

    GORecepcionF selectCapitulo(GORecepcionF rec, capitulo c) {
        rec.getView().findViewById(R.id.btnCapitulo).performClick();
        return (GORecepcionF) pickCapitulo(c);
    }

    Fragment pickCapitulo(capitulo c) {
        // The capitulo picker must be on top; the fragment returned is whatever is shown after the
        // pick.
        return click((GISelCapitulo) current(), c.id);
    }

    void assertPdfShown(PDFViewF viewer) {
        View progress = viewer.getView().findViewById(R.id.progress);
        // Waits until the progress view hides, then the PDFView must report at least one page.
        TestSupport.idleUntil(() -> progress.getVisibility() != View.VISIBLE);
        assertTrue(((com.github.barteksc.pdfviewer.PDFView) viewer.getView().findViewById(R.id.pdfview)).getPageCount() >= 1);
    }

    /** A touch (down and up) as a finger gives it. */
    void tap(View v) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // Both events share down time t; the up comes 50 ms later at the same point (1, 1).
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        idle();
    }

    Fragment click(ListFragment f, long id) {
        ListView lv = f.getListView();
        int pos = position(f, id);
        // The row passed is made fresh by the adapter at the position of the item with this id.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
        return current();
    }

    /** A tap on the row's trash icon (edit mode); the row goes with DragSortListView's animation. */
    void trash(ListFragment f, long id) {
        ListView lv = f.getListView();
        // getChildAt takes the on-screen index, so the row must be visible: the adapter position
        // minus the first visible position.
        lv.getChildAt(position(f, id) - lv.getFirstVisiblePosition()).findViewById(R.id.imgDelete).performClick();
        // Runs the clock for 500 ms so the removal animation ends before the asserts.
        TestSupport.runFor(500);
        idle();
    }

    File file(String name, byte[] bytes) throws Exception {
        // Each call uses a new temp folder, so equal names do not collide.
        File f = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    static File docFile(String filename) {
        return StorageManager.getManager().getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, filename);
    }

    /**
     * Saves a documento without the import screens: it writes the bytes under prid plus ".pdf" or
     * ".jpg" in the documentos folder and records their length as size.
     */
    documento addDocumento(String nombre, String type, byte[] bytes) throws Exception {
        documento d = new documento(dbm.getTableDef("tbDocumento"));
        d.obra = theObra;
        d.nombre = nombre;
        d.type = type;
        d.prid = App.getInstance().getValidFilename();
        d.filename = d.prid + (type.equals("pdf") ? ".pdf" : ".jpg");
        d.timestamp = "01/02/2024 10:00";
        d.size = bytes.length;
        // The folder is created before the write, which fails without it.
        StorageManager.getManager().createDirectoryIfNotExists("documentos", true);
        Files.write(docFile(d.filename).toPath(), bytes);
        d.save(dbm.getWritableDatabase());
        return d;
    }

    /**
     * Saves a received document with the given capitulo and the tag for that number; it is always
     * a PDF holding the setUp pdf bytes.
     */
    recibido addRecibido(String nombre, capitulo c, int tagNumber) {
        recibido r = new recibido(dbm.getTableDef("tbRecibido"));
        r.obra = theObra;
        r.capitulo = c;
        r.tag = tag.getTagFromNumber(tagNumber);
        r.nombre = nombre;
        r.type = "pdf";
        r.prid = App.getInstance().getValidFilename();
        r.filename = r.prid + ".pdf";
        r.timestamp = "01/02/2024 10:00";
        r.size = pdf.length;
        try {
            StorageManager.getManager().createDirectoryIfNotExists("documentos", true);
            Files.write(docFile(r.filename).toPath(), pdf);
        } catch (java.io.IOException e) {
            // Wrapped so callers need not declare IOException.
            throw new RuntimeException(e);
        }
        r.save(dbm.getWritableDatabase());
        return r;
    }

    List<documento> documentos() {
        List<documento> r = new ArrayList<>();
        // Rows of this obra only, ordered by nombre, which the tests' index choices rely on.
        for (Object o : basedao.getAll(dbm, dbm.getNewGenericTableAdapter("tbDocumento", false), "idObra=" + theObra.id, "nombre"))
            r.add((documento) o);
        return r;
    }

    List<recibido> recibidos() {
        List<recibido> r = new ArrayList<>();
        // Received rows of this obra, ordered by nombre like documentos().
        for (Object o : basedao.getAll(dbm, dbm.getNewGenericTableAdapter("tbRecibido", false), "idObra=" + theObra.id, "nombre"))
            r.add((recibido) o);
        return r;
    }
}
