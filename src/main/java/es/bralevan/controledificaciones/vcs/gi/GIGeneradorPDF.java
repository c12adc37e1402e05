/*
 * Builds a PDF inspection report with Android's PdfDocument, either for a whole work, for one
 * chapter of it, or for a single check; work and chapter reports also pack the PDF and received
 * documents into a zip. The report methods walk chapters, subchapters, controls and checks from
 * the database and call the emit helpers in reading order. Those helpers share the current page,
 * its page info, the paints and runningY; each draws at runningY, advances it, and starts a new
 * page when a block would cross the 36-point bottom margin. emitPDFHeader must run right after
 * pdoc is created, since it opens the first page and creates the paints.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import es.bralevan.controledificaciones.App;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.recibido;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipOutputStream;

public class GIGeneradorPDF extends ReportCreatorBase {
    static final float PPI = 72f;
    /**
     * Vertical step for empty lines and rules: 3*72/24 = 9 points, so a half line is 4.5 points.
     */
    static final float LINEHEIGHT = 3*PPI/24;
    /**
     * Text sizes in points passed to emitPdfText, from the largest title size down to the small
     * size used for notes and captions.
     */
    static final int H1 = 20;
    static final int H2 = 16;
    static final int H3 = 13;
    static final int H4 = 12;
    static final int H10 = 10;

    /**
     * Destination of the PDF; in work and chapter reports the same file is also added to the zip
     * after it is written.
     */
    File targetFile;
    /**
     * Document, current page and page geometry are replaced by each report run and used by every
     * emit helper, so two runs on one instance at the same time would overwrite each other's
     * state.
     */
    PdfDocument pdoc;
    PdfDocument.Page page;
    PdfDocument.PageInfo pageInfo;

    Paint pdfPaint;
    TextPaint textPaint;
    float runningY; // Current vertical drawing position on the page

    StringBuilder html;


    /**
     * The flags choose what the report includes (empty sections, text notes, voice notes, photos,
     * received documents, custom header) and are passed to the base class; zipFileName names the
     * archive opened when a work or chapter report is generated.
     */
    public GIGeneradorPDF(
            View owner, ProgressBar pbar,
            File targetFile,
            String zipFileName,
            Boolean conVacios, Boolean conNotasTexto,
            Boolean conNotasVoz, Boolean conFotos,
            Boolean conRecibidos, Boolean conCustomHeader) {
        super(owner, pbar, zipFileName, conVacios, conNotasTexto, conNotasVoz, conFotos, conRecibidos, conCustomHeader);
        this.targetFile = targetFile;
    }

    /**
     * Progress bar value read when a work or chapter report starts.
     */
    int initialProgress = 0;

    @Override
    public String generaInformeParaObra(obra obra, Date fechaDesde, Date fechaHasta) {
        // A work report is a chapter report with no chapter, which makes the chapter method
        // iterate over every chapter.
        return generaInformeParaCapitulo(obra, null, fechaDesde, fechaHasta);
    }

    @Override
    public String generaInformeParaCapitulo(obra obra, capitulo capitulo, Date fechaDesde, Date fechaHasta) {
        // Any exception, checked or not, is rethrown unchanged through sneakyThrow at the end, so
        // callers see the original exception type.
        try {
            initialProgress = pbar.getProgress();
            DbManager dbm = App.getInstance().getDbManager();
            StorageManager stm = StorageManager.getManager();

            // The zip is opened before the PDF is built; received documents are added to it while
            // the report is generated, and the PDF itself is added last, in the finally block.
            BufferedOutputStream bos = new BufferedOutputStream(stm.openFileForWritting(zipFileName));
            ZipOutputStream zos = new ZipOutputStream(bos);

            int nTareasCompletadas = 0;
            // Denominator for per-check progress when empty sections are left out; with 12 checks,
            // completing the third reports 100*3/12 = 25.
            int nTareasTotal = obra.numChecks();

            GenericTableAdapter adpcap = dbm.getNewGenericTableAdapter("tbCapitulo", false);
            GenericTableAdapter adpsub = dbm.getNewGenericTableAdapter("tbSubcapitulo", false);
            GenericTableAdapter adpctl = dbm.getNewGenericTableAdapter("tbControl", false);

            int[] capitulos_ids;
            pdoc = new PdfDocument();

            float margin = 36.0f;
            // With a chapter, only its id is processed; otherwise all chapter ids are taken in the
            // order of the orden column.
            if (capitulo != null) {
                capitulos_ids = new int[1];
                capitulos_ids[0] = (int) capitulo.id;
            } else {
                capitulos_ids = adpcap.fetchIDs("orden");
            }
            // Denominator for per-chapter progress when empty sections are included.
            int nCaps_todo = capitulos_ids.length;

            // Opens the first page and creates the paints, which every emit call below depends on.
            emitPDFHeader(obra);

            for (int idcap : capitulos_ids) {
                capitulo cap = (capitulo) basedao.load(dbm, adpcap, idcap);
                // Si no hay en todo el indice controles marcados para esta obra NO escribo nada
                if (conVacios || (cap.numChecksDeObra(obra, false, fechaDesde, fechaHasta) > 0)) {
                    emitHR(margin);
                    emitPdfText(margin, H2, cap.titulo);
                    emitEmptyHalfLine();

                    // Each cursor loop loads the row it stands on and then moves on, stopping once
                    // past the last row; each cursor is closed after its loop.
                    Cursor sbcs = adpsub.fetchAllRows("idCapitulo=" + cap.id, "orden");
                    while (!sbcs.isAfterLast()) {
                        subcapitulo sub = (subcapitulo) basedao.load(dbm, adpsub, sbcs);
                        if (conVacios || (sub.numChecksDeObra(obra, false, fechaDesde, fechaHasta) > 0)) {
                            emitPdfText(margin, H3, sub.titulo);
                            emitEmptyLine();
                            Cursor ctls = adpctl.fetchAllRows("idSubcapitulo=" + sub.id, "orden");
                            while (!ctls.isAfterLast()) {
                                control ctl = (control) basedao.load(dbm, adpctl, ctls);
                                // Checks are fetched with the date range, and the loop below also
                                // skips any check whose date, read as a date only, lies before
                                // fechaDesde or after fechaHasta.
                                ArrayList<check> checks = ctl.checksDeObra(obra, false, fechaDesde, fechaHasta);
                                if (conVacios || (checks.size() > 0)) {
                                    String descripcion = "\u2219 " + ctl.descripcion;
                                    emitPdfText(margin, H3, descripcion);
                                    for (check chk : checks) {
                                        if(fechaDesde!=null && fechaDesde.compareTo(Utils.dateOnlyFromSimpleString(chk.fecha))>0)
                                            continue;

                                        if(fechaHasta !=null && fechaHasta.compareTo(Utils.dateOnlyFromSimpleString(chk.fecha))<0)
                                            continue;

                                        String comprobacion = "  ";
                                        comprobacion += (chk.flags != 0) ? "\u26A0" : "\u2713"; // Warningsign or Checksign
                                        comprobacion += " Comprobado el " + chk.fecha;
                                        // Check lines are indented 18 points past the margin,
                                        // under their control description.
                                        emitPdfText(margin+18, H4, comprobacion);

                                        //Emitimos notas texto si toca
                                        if (conNotasTexto) {
                                            if ((chk.notas != null) && (chk.notas.length() > 0)) {
                                                // The notes are indented with leading spaces rather
                                                // than a larger margin, so only the first line is
                                                // indented and wrapped lines start at the plain
                                                // margin.
                                                String notas = "          " + chk.notas;
                                                emitPdfText(margin, H10, notas);
                                                emitEmptyHalfLine();
                                            }
                                        }

                                        ArrayList<notavoz> grabaciones = chk.ordered_grabaciones();
                                        ArrayList<foto> fotos = chk.ordered_fotos();

                                        //Primero una lista de todas las grabaciones si toca...
                                        if (conNotasVoz && (grabaciones != null) && (grabaciones.size() > 0)) {
                                            emitPdfText(margin, H10, "  Grabaciones");
                                            for (notavoz grb : grabaciones) {
                                                emitPdfText(margin, H4, "  > " + grb.title + " (" + grb.filename + ")");
                                            }
                                        }

                                        //Y luego una lista de imagenes.
                                        if (conFotos && (fotos != null) && (fotos.size() > 0)) {
                                            emitPdfText(margin, H4, "  Fotos");
                                            for (foto f : fotos)
                                                if (f.timestamp != null && f.timestamp.length()!=0) {
                                                    File fullFileName = stm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, f.filename);
                                                    emitImage(margin + 9, fullFileName.getAbsolutePath());
                                                    emitPdfText(margin + 9, H10, " " + "  " + f.timestamp);
                                                }
                                        }

                                        // Progress is counted per check only when empty sections
                                        // are omitted; otherwise it is counted per chapter once
                                        // each chapter is done.
                                        if (!conVacios) asyncSendProgeress(owner_view, (100 * ++nTareasCompletadas) / nTareasTotal);
                                    }
                                }
                                ctls.moveToNext();
                            }
                            ctls.close();
                        }
                        sbcs.moveToNext();
                    }
                    sbcs.close();
                }
                // Example: with 8 chapters, finishing the second reports 100*2/8 = 25.
                if (conVacios) asyncSendProgeress(owner_view, (100 * ++nTareasCompletadas) / nCaps_todo);
            }

            if (conRecibidos) {
                emitEmptyLine();
                emitEmptyLine();
                emitEmptyLine();
                emitHR(margin);
                emitPdfText(margin, H2, "Control Recepci\u00f3n");
                for(recibido rec: obra.recibidos()) {
                    // For a chapter report, only received documents tied to that chapter are
                    // listed and zipped; for a work report, all of them are.
                    if(capitulo == null || capitulo.id == rec.capitulo.id) {
                        emitPdfText(margin, H2, String.format("- %s", rec.nombre));
                        File fullFileName = stm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, rec.filename);
                        zipFile(zos, fullFileName.getAbsolutePath());
                    }
                }
            }

            // Closes the page still open so that it is part of what writeTo outputs.
            pdoc.finishPage(page);


            BufferedOutputStream chkrpt = null;

            try {
                // If writing fails, the error is only logged; the finally block still closes the
                // streams and adds whatever is at targetFile to the zip.
                chkrpt = new BufferedOutputStream(stm.openFileForWritting(targetFile.getAbsolutePath()));
                pdoc.writeTo(chkrpt);
            } catch (IOException e) {
                Log.e("CtlEdf", "Error writting report at " + targetFile.getAbsolutePath());
            } finally {
                try {
                    if (chkrpt != null) chkrpt.close();
                    // The PDF is added to the zip after its own stream is closed, so the archive
                    // gets the complete file.
                    zipFile(zos, targetFile.getAbsolutePath());
                    zos.flush();
                    zos.close();
                    bos.flush();
                    bos.close();

                } catch (IOException e) {

                }
                pdoc.close();
            }
            return null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    @Override
    public String generaInformeParaCheck(check chk) {

        StorageManager stm = StorageManager.getManager();
        obra obra = chk.obra;
        capitulo capitulo = chk.subcapitulo.capitulo;
        pdoc = new PdfDocument();
        emitPDFHeader(obra);

        float margin = 36.0f;
        emitHR(margin);
        emitPdfText(margin, H2, capitulo.titulo);
        emitPdfText(margin, H3, chk.control.subcapitulo.titulo);
        emitEmptyLine();
        String descripcion = "\u2219 " + chk.control.descripcion;
        emitPdfText(margin, H3, descripcion);
        String comprobacion = "  ";
        comprobacion += (chk.flags != 0) ? "\u26A0" : "\u2713"; // Warningsign or Checksign
        comprobacion += " Comprobado el " + chk.fecha;
        emitPdfText(margin+18, H4, comprobacion);

        //Emitimos notas texto si toca
        if (conNotasTexto) {
            if ((chk.notas != null) && chk.notas.length() > 0) {
                String notas = "          " + chk.notas;
                emitPdfText(margin, H10, notas);
                emitEmptyHalfLine();
            }
        }
        ArrayList<notavoz> grabaciones = chk.ordered_grabaciones();
        ArrayList<foto> fotos = chk.ordered_fotos();

        //Primero una lista de todas las grabaciones si toca...
        if (conNotasVoz && (grabaciones != null) && (grabaciones.size() > 0)) {
            emitPdfText(margin, H10, "  Grabaciones");
            for(notavoz grb: grabaciones) {
                emitPdfText(margin, H4, "  > " + grb.title + " (" + grb.filename + ")");
            }
        }
        //Y luego una lista de imagenes.
        if (conFotos && (fotos != null) && (fotos.size() > 0)) {
            emitPdfText(margin, H4, "  Fotos");
            for(foto f: fotos)
                if(f.timestamp != null && f.timestamp.length()!=0) {
                    File fullFileName = stm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, f.filename);
                    emitImage(margin + 9, fullFileName.getAbsolutePath());
                    emitPdfText(margin + 9, H10, " " + "  " + f.timestamp);
                }
        }
        BufferedOutputStream chkrpt = null;
        try {
            chkrpt = new BufferedOutputStream(stm.openFileForWritting(targetFile.getAbsolutePath()));
            // The last page is finished before writeTo so that it is included in the output.
            pdoc.finishPage(page);
            pdoc.writeTo(chkrpt);
        } catch (IOException e) {
        } finally {
            try {
                if (chkrpt != null) chkrpt.close();
            } catch (IOException e) {

            }
            pdoc.close();
        }
        return null;
    }

    /**
     * Scales the image to fit inside a width-by-height box while keeping its aspect ratio, then
     * draws it at the margin and runningY at the fitted size. Example: a 200x100 image in a 72x72
     * box gives wratio 0.36, below hratio 0.72, so it is drawn 72 wide and 36 high. A file that
     * cannot be decoded draws nothing and leaves runningY unchanged.
     */
    public void emitImage(float margin, String fullFileName, int width, int height) {
        Bitmap bmf = BitmapFactory.decodeFile(fullFileName, new BitmapFactory.Options());
        if (bmf == null) {
            return;
        }
        int bmWidth = bmf.getWidth();
        int bmHeight = bmf.getHeight();

        float imgWidth = bmWidth;
        float imgHeight = bmHeight;

        Rect r = new Rect(0, 0, 0, 0);
        float wratio = (width / imgWidth);
        float hratio = (height / imgHeight);

        // The smaller ratio is the one that keeps both sides inside the box.
        if (wratio < hratio) {
            // Vertically center
            int h = (int) (imgHeight * wratio);
            r.top = (height - h) / 2;
            r.bottom = r.top + h;
            r.right = width;
            r.left = 0;
        } else {
            // Horizontally center
            int w = (int) (imgWidth * hratio);
            r.top = 0;
            r.bottom = height;
            r.left = (width - w) / 2;
            r.right = r.left + w;
        }
        // The destination keeps r's width and height, with its top-left corner at the margin and
        // the current runningY.
        Rect dstRect = new Rect((int) margin, (int) runningY, r.width() + (int) margin, (int) runningY + r.height());
        // If the image would cross the bottom margin, it is moved, at the same size, to the top
        // margin of a new page.
        if ((dstRect.height() + runningY) > (pageInfo.getPageHeight() - 36.0f)) {
            pdoc.finishPage(page);
            page = pdoc.startPage(pageInfo);
            runningY = 36.0f;
            dstRect = new Rect(dstRect.left, (int) runningY, dstRect.right, (int) runningY + dstRect.height());
        }
        page.getCanvas().drawBitmap(bmf, new Rect(0, 0, bmWidth, bmHeight), dstRect, pdfPaint);
        runningY += dstRect.height();
    }

    /**
     * Draws the photo at half the page width, with its height scaled to keep the aspect ratio; on
     * the 597-point page, a 4000x3000 photo becomes 298 by 223 points after integer division.
     * Files that cannot be decoded are skipped.
     */
    public void emitImage(float margin, String fullFileName) {
        Bitmap bmf = BitmapFactory.decodeFile(fullFileName, new BitmapFactory.Options());
        if (bmf != null) {
            int bmWidth = bmf.getWidth();
            int bmHeight = bmf.getHeight();

            Rect origRect = new Rect(0, 0, bmWidth, bmHeight);
            int desiredWidth = pageInfo.getPageWidth() / 2;
            int desiredHeight = desiredWidth * bmHeight / bmWidth;
            Rect dstRect = new Rect((int) margin, (int) runningY, (int) margin + desiredWidth, (int) runningY + desiredHeight);
            if ((dstRect.height() + runningY) > (pageInfo.getPageHeight() - 36.0f)) {
                pdoc.finishPage(page);
                page = pdoc.startPage(pageInfo);
                runningY = 36.0f;
                dstRect = new Rect(dstRect.left, (int) runningY, dstRect.right, (int) runningY + dstRect.height());
            }
            page.getCanvas().drawBitmap(bmf, origRect, dstRect, pdfPaint);
            runningY += dstRect.height();
        }
    }

    /**
     * Starts the first page and creates the paints, then writes the optional custom header
     * followed by the fixed report title, the work name, today's date and the address.
     */
    public void emitPDFHeader(obra obra) {
        // Create A4
        pageInfo = new PdfDocument.PageInfo.Builder(597,842,1).create();
        page = pdoc.startPage(pageInfo);
        pdfPaint = new Paint();
        pdfPaint.setColor(Color.BLACK);
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);

        // The header starts at the very top of the page, while later pages start at 36 points.
        runningY = 0.0f;

        if(conCustomHeader) {
            // The custom header's title, subtitle, layout and logo path come from the app's shared
            // preferences; missing keys give null, or layout 0.
            SharedPreferences sh = App.getInstance().getSharedPreferences("ControlEdificaciones.main", App.MODE_PRIVATE);
            String title = sh.getString("report_header_title", null);
            String subtitle = sh.getString("report_header_subtitle",null);
            int headerType = sh.getInt("report_header_type", 0); //0: logo beside text, 1: logo above text, 2: text only
            String logoPath = sh.getString("logo_data", null);

            Rect headerRect = new Rect(36, 0, (int)(pageInfo.getPageWidth()-36.0f), 72);
            float originalY = runningY;
            float logoBottom = originalY;
            switch (headerType) {
                // The logo goes in a 72x72 box on the left, and the text starts 108 points further
                // right, at x 144, from the same top; logoBottom remembers where the logo ended.
                case 0: {
                    if(logoPath != null) {
                        emitImage(36.0f, logoPath, 72, 72);
                        // The text starts again at the top, to the right of the logo
                        logoBottom = runningY;
                        runningY = originalY;
                    }
                    headerRect.left+=108;
                    if(title!=null) {
                        emitPdfText(headerRect.left, H2, title);
                        runningY+=LINEHEIGHT/2;
                    }
                    if (subtitle!=null) {
                        emitPdfText(headerRect.left, H3, subtitle);
                        runningY+=LINEHEIGHT/2;
                    }
                }break;
                // Falls through so that the text is written under the logo, which is fitted into a
                // page-wide, 72-point-high box.
                case 1:
                    if(logoPath != null) emitImage(36.0f, logoPath, pageInfo.getPageWidth(), 72);
                case 2: {
                    if(title!=null) {
                        emitPdfText(headerRect.left, H2, title);
                        runningY+=LINEHEIGHT/2;
                    }
                    if (subtitle!=null) {
                        emitPdfText(headerRect.left, H3, subtitle);
                        runningY+=LINEHEIGHT/2;
                    }
                }break;
                default:
                    break;
            }
            // Continues below whichever ended lower, the logo or the text, which matters when a
            // side-by-side logo is taller than the text.
            runningY = Math.max(logoBottom, runningY) + LINEHEIGHT;
            emitHR(36.0f);
            runningY += LINEHEIGHT;

        }

        emitPdfText(36.0f, H2, "Informe de Control de Edificaciones");
        emitPdfText(36.0f, H1, "Obra: " + obra.nombre);
        String fechaStr = "Fecha: " + Utils.getDateAsSimpleString(Calendar.getInstance().getTime());
        emitPdfText(36.0f, H4, fechaStr);
        String dirStr = "Direcci\u00f3n: " + obra.direccion;
        emitPdfText(36.0f, H4, dirStr);
        emitEmptyHalfLine();

    }

    /**
     * Wraps the text between the margin and 36 points short of the right edge and draws it as one
     * block. If the block would cross the bottom margin, the whole block moves to a new page and is
     * never split. Each block is followed by a 4-point gap.
     */
    public void emitPdfText(float margin, int size, String str) {
        textPaint.setTextSize(size);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The wrap width runs from the margin to 36 points before the right edge; at margin 36 on
        // the 597-point page, that is 525.
        int textWidth = page.getCanvas().getWidth() - (int) margin - 36;
        StaticLayout ssb = new StaticLayout(str, textPaint,
                textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        if ((runningY + ssb.getHeight()) > (pageInfo.getPageHeight() - 36.0f)) {
            pdoc.finishPage(page);
            page = pdoc.startPage(pageInfo);
            runningY = 36.0f;
            ssb = new StaticLayout(str, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        }
        // StaticLayout draws from the canvas origin, so the canvas is shifted to the margin and
        // runningY and then shifted back, keeping the absolute coordinates of later drawing
        // correct.
        page.getCanvas().translate(margin, runningY);
        ssb.draw(page.getCanvas());
        page.getCanvas().translate(-margin, -runningY);
        runningY += ssb.getHeight() + 4;
    }

    /**
     * Draws a rule at runningY from the margin to 36 points before the right edge, then moves down
     * one 9-point line.
     */
    public void emitHR(float margin) {
        page.getCanvas().drawLine(margin, runningY, pageInfo.getPageWidth() - 36.0f, runningY, pdfPaint);
        runningY += LINEHEIGHT;
    }

    public void emitEmptyHalfLine() {
        runningY += LINEHEIGHT/2;
    }

    public void emitEmptyLine() {
        runningY += LINEHEIGHT;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // declared RuntimeException is never returned and only lets callers write throw.
        throw (T) thrown;
    }

}
