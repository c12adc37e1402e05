/*
 * Builds an inspection report for an obra, either as a PDF drawn with Android's PdfDocument or as
 * an HTML page packed into a zip with the audio and photo files it lists. The full reports walk
 * chapters, then their subchapters, then controls, then each control's checks, keeping only checks
 * inside the optional desde/hasta range and showing notes, recordings and photos according to the
 * four flags given to the constructor. The PDF helpers share the open document, the current page
 * and a vertical cursor, so emitPDFHeader must run after pdoc is created and before any other emit
 * call. The HTML path gathers text in the html buffer, which each generaInforme call creates
 * before emitHTMLHeader. Progress is posted to the UI thread as a percentage added to the bar's
 * starting value.
 */
package es.bralevan.controledificaciones.vcs.gi;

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
import es.bralevan.controledificaciones.RunnableWithParam;
import es.bralevan.controledificaciones.StorageManager;
import es.bralevan.controledificaciones.Utils;
import es.bralevan.controledificaciones.model.dao.basedao;
import es.bralevan.controledificaciones.model.dao.capitulo;
import es.bralevan.controledificaciones.model.dao.check;
import es.bralevan.controledificaciones.model.dao.control;
import es.bralevan.controledificaciones.model.dao.foto;
import es.bralevan.controledificaciones.model.dao.notavoz;
import es.bralevan.controledificaciones.model.dao.obra;
import es.bralevan.controledificaciones.model.dao.subcapitulo;
import es.bralevan.controledificaciones.model.db.DbManager;
import es.bralevan.controledificaciones.model.db.GenericTableAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * All report state lives in fields, so every generation call replaces the document, page, cursor,
 * buffer and progress bar left by the previous call on the same instance.
 */
public class GIGenerador {
    TextPaint textPaint;
    Paint pdfPaint;
    /**
     * Vertical position, in points, where the next PDF element is drawn on the current page; each
     * new page resets it to the half-inch top margin.
     */
    float runningY;

    /**
     * Created fresh by each HTML generaInforme call; emitHTMLHeader and appendToHtmls need it to
     * be non-null.
     */
    StringBuilder html;
    ProgressBar pbar;
    /**
     * Progress bar value read when a report starts; posted percentages are added to it, so a bar
     * at 40 that receives 50 shows 90.
     */
    int initialProgress = 0;

    /**
     * These are boxed and unboxed in the if conditions, so a null flag throws NullPointerException
     * when it is tested.
     */
    Boolean conVacios, conNotasTexto, conNotasVoz, conFotos;

    /**
     * Text sizes in canvas units; the PDF page canvas measures in points, so H2 is 16-point text.
     */
    static final int H1 = 20;
    static final int H2 = 16;
    static final int H3 = 13;
    static final int H4 = 12;
    static final int H10 = 10;
    /**
     * Points per inch on a PDF canvas, so 0.5f * PPI is the 36-point margin used on every side.
     */
    static final float PPI = 72.0f;
    /**
     * Vertical advance, in points, used for rules and for full and half blank lines.
     */
    static final float LINEHEIGHT = 9.0f;
    /**
     * Created anew by each PDF generation; page is the one currently open, and pageInfo is reused
     * for every new page so all pages share one size.
     */
    PdfDocument pdoc;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;

    /**
     * conVacios also keeps chapters, subchapters and controls that have no checks, and it switches
     * progress reporting from per check to per chapter.
     */
    public GIGenerador(Boolean conVacios, Boolean conNotasTexto, Boolean conNotasVoz, Boolean conFotos) {
        this.conVacios = conVacios;
        this.conNotasTexto = conNotasTexto;
        this.conNotasVoz = conNotasVoz;
        this.conFotos = conFotos;
    }

    /**
     * Appends the doctype, head and the title block with the obra's name, today's date and its
     * address; html must already exist.
     */
    public void emitHTMLHeader(obra laObra) {
        html
            .append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n")
            .append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n")
            .append("<head>\n")
            .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n")
            .append("</head>\n")
            .append("<body>\n")
            .append("<!-- áéíóúñÑ -->\n")
            .append("<H2>Informe de Control de Edificaciones</H2>\n<HR>")
            .append("<H1>Obra: ").append(laObra.nombre).append("</H1>\n")
            .append("<H4>Fecha: ").append(Utils.getDateAsSimpleString(Calendar.getInstance().getTime())).append("</H4>\n")
            .append("<H4>Dirección: ").append(laObra.direccion).append("</H4><HR>\n")
        ;
    }

    /**
     * Starts page 1 at 597 by 842 points, sets the cursor to the top margin and creates both
     * paints, which every later emit call depends on.
     */
    public void emitPDFHeader(obra laObra) {
        pageInfo = new PdfDocument.PageInfo.Builder(597,842, 1).create();
        page = pdoc.startPage(pageInfo);
        runningY = 0.5f * PPI;
        pdfPaint = new Paint();
        pdfPaint.setColor(Color.BLACK);
        textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        emitPdfText(0.5f * PPI, H2, "Informe de Control de Edificaciones");
        emitHR(0.5f * PPI);
        emitPdfText(0.5f * PPI, H1, "Obra: " + laObra.nombre);
        emitPdfText(0.5f * PPI, H4, "Fecha: " + Utils.getDateAsSimpleString(Calendar.getInstance().getTime()));
        emitPdfText(0.5f * PPI, H4, "Dirección: " + laObra.direccion);
        emitEmptyHalfLine();
    }

    /**
     * Wraps text to the space between x and the right margin, moves to a new page when the block
     * would cross the bottom margin, draws it at the cursor and moves the cursor down by its
     * height plus 4 points.
     */
    public void emitPdfText(float x, int textSize, String texto) {
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.LEFT);
        // With x at 36 on the 597-point page this gives 597 - 36 - 36 = 525 points of wrap width.
        int textWidth = page.getCanvas().getWidth() - (int) x - (int) (0.5f * PPI);
        // The wrap width runs from x to the half-inch right margin, so wrapped text stays inside
        // the page.
        StaticLayout mTextLayout = new StaticLayout(texto, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Example: cursor at 790 with a 20-point block gives 810, past 842 - 36 = 806, so the page
        // is closed and the block starts at 36 on a fresh page.
        if (runningY + mTextLayout.getHeight() > pageInfo.getPageHeight() - 0.5f * PPI) {
            pdoc.finishPage(page);
            page = pdoc.startPage(pageInfo);
            runningY = 0.5f * PPI;
            mTextLayout = new StaticLayout(texto, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }
        // StaticLayout draws at the canvas origin, so the origin is moved to (x, runningY) and
        // moved back afterwards, keeping later absolute drawing such as emitHR and drawBitmap in
        // place.
        page.getCanvas().translate(x, runningY);
        mTextLayout.draw(page.getCanvas());
        page.getCanvas().translate(-x, -runningY);
        runningY += mTextLayout.getHeight()+4;
    }

    /**
     * Draws a rule from x to the right margin at the cursor and advances it by LINEHEIGHT; it does
     * not check for a page break.
     */
    public void emitHR(float x) {
        page.getCanvas().drawLine(x, runningY, pageInfo.getPageWidth() - 0.5f * PPI, runningY, pdfPaint);
        runningY += LINEHEIGHT;
    }

    public void emitEmptyHalfLine() {
        runningY += LINEHEIGHT/2.0f;
    }

    public void emitEmptyLine() {
        runningY += LINEHEIGHT;
    }

    /**
     * Draws the image file at half the page width; if decodeFile returns null nothing is drawn and
     * the cursor does not move.
     */
    public void emitImage(float x, String fullpath) {
        Bitmap bitmap = BitmapFactory.decodeFile(fullpath, new BitmapFactory.Options());
        if (bitmap != null) {
            Rect origin = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
            // The image is drawn at half the page width, keeping its aspect ratio
            int destinationWidth = pageInfo.getPageWidth() / 2;
            // Integer arithmetic: on the 597-point page the width is 298, so a 4000 by 3000 image
            // gets 298 * 3000 / 4000 = 223 points of height.
            Rect destination = new Rect((int) x, (int) runningY, (int) x + destinationWidth, (int) runningY + destinationWidth*bitmap.getHeight()/bitmap.getWidth());
            // The image moves to a new page when its bottom would pass the bottom margin; the
            // rectangle is rebuilt because its top depends on the reset cursor.
            if (destination.height() + runningY > pageInfo.getPageHeight() - 0.5f * PPI) {
                pdoc.finishPage(page);
                page = pdoc.startPage(pageInfo);
                runningY = 0.5f * PPI;
                destination = new Rect((int) x, (int) runningY, (int) x + destinationWidth, (int) runningY + destinationWidth*bitmap.getHeight()/bitmap.getWidth());
            }
            page.getCanvas().drawBitmap(bitmap, origin, destination, pdfPaint);
            // No gap is added, so the caption written next sits directly under the image.
            runningY += destination.height();
        }
    }

    public void appendToHtmls(String lineToAdd) {
        html.append(lineToAdd);
    }

    /**
     * View.post queues the update on the UI thread, so this can be called while the report is
     * built; the percentage is passed to RunnableWithParam and read back in run as value.
     */
    void asyncSendProgeress(View parentView, final int newProgress) {
        parentView.post(new RunnableWithParam(newProgress) {
            @Override
            public void run() {
                pbar.setProgress(initialProgress + value);
            }
        });
    }

    /**
     * Copies one file into the zip in 1 MiB chunks under its bare file name, so the archive is
     * flat; errors are logged and not thrown, and an unopenable file adds nothing.
     */
    void zipFile(ZipOutputStream zipOutputStream, String fullPath) {
        FileInputStream fs;
        byte[] theBuffer = new byte[1024*1024];
        int bytesRead;
        fs = StorageManager.getManager().openFileForReading(null, fullPath);
        if (fs!=null) {
            // Two files with the same last name component make putNextEntry throw ZipException,
            // which is an IOException and lands in the outer catch, so the second file is left
            // out.
            ZipEntry entry = new ZipEntry(StorageManager.getLastNameComponent(fullPath));
            try {
                zipOutputStream.putNextEntry(entry);
                try {
                    // read returns -1 at end of file, which ends the loop.
                    while ((bytesRead = fs.read(theBuffer)) > 0) {
                        zipOutputStream.write(theBuffer, 0, bytesRead);
                    }
                    zipOutputStream.closeEntry();
                } catch (IOException e) {
                    Log.d("CtlEdf", "Error leyendo " + fullPath + " o escribiendo al zip", e);
                }
            } catch (IOException e) {
                Log.d("CtlEdf", "Error escribiendo zipentry de " + fullPath, e);
            } finally {
                // The input file is closed whether or not copying succeeded.
                try {fs.close();} catch (IOException e) {}
            }
        }
    }

    /**
     * Writes the full PDF report to informe, covering only soloEste when it is given, with checks
     * limited to the desde/hasta range where either bound may be null.
     */
    public void generaInformePDF(View parentView, obra laObra, ProgressBar pbar, capitulo soloEste, StorageManager manager, File informe, Date desde, Date hasta) {
        this.pbar = pbar;
        initialProgress = pbar.getProgress();

        DbManager dbm = App.getInstance().getDbManager();
        // Denominator for per-check progress when empty items are left out.
        int nchecks = laObra.numChecks();

        GenericTableAdapter capitulosTA = dbm.getNewGenericTableAdapter("tbCapitulo", false);
        GenericTableAdapter subcapitulosTA = dbm.getNewGenericTableAdapter("tbSubcapitulo", false);
        GenericTableAdapter controlTA = dbm.getNewGenericTableAdapter("tbControl", false);

        pdoc = new PdfDocument();

        // Chapter ids come in orden order, which fixes the order of sections in the report.
        int[] arrayCapituloIds = (soloEste != null) ? new int[]{(int)soloEste.id} : capitulosTA.fetchIDs("orden");
        int capitulosTotal = arrayCapituloIds.length;
        int capitulosCount = 0;
        int checkCount = 0;

        emitPDFHeader(laObra);
        for (int capIndex = 0; capIndex < arrayCapituloIds.length; capIndex++) {
            capitulo capitulo = (capitulo) basedao.load(dbm, capitulosTA, arrayCapituloIds[capIndex]);
            // A chapter is drawn when empty items are wanted or when it has at least one check for
            // this obra in the range; the same test is repeated for subchapters and controls.
            if (conVacios || capitulo.numChecksDeObra(laObra, false, desde, hasta) > 0) {
                emitHR(0.5f*PPI);
                emitPdfText(0.5f*PPI, H2, capitulo.titulo);
                emitEmptyHalfLine();
                // The loop reads the current row with basedao.load, advances with moveToNext and
                // stops at isAfterLast, closing the cursor once done.
                Cursor scur = subcapitulosTA.fetchAllRows("idCapitulo="+capitulo.id, "orden");
                while (!scur.isAfterLast()) {
                    subcapitulo subcapitulo = (subcapitulo) basedao.load(dbm, subcapitulosTA, scur);
                    if (conVacios || subcapitulo.numChecksDeObra(laObra, false, desde, hasta)>0) {
                        emitPdfText(0.5f*PPI, H3, subcapitulo.titulo);
                        emitEmptyLine();
                        Cursor ccur = controlTA.fetchAllRows("idSubcapitulo=" + subcapitulo.id, "orden");
                        control control = null;
                        while (!ccur.isAfterLast()) {
                            control = (control) basedao.load(dbm, controlTA, ccur);
                            ArrayList<check> todosCheckDeObra =  control.checksDeObra(laObra, false, desde, hasta);
                            if (conVacios || todosCheckDeObra.size() > 0) {
                                emitPdfText(0.5f * PPI, H3, "∙ " + control.descripcion);
                                for (check check : todosCheckDeObra) {
                                    // A check dated before desde or after hasta is skipped; a null
                                    // bound leaves that side open.
                                    if ((desde != null && desde.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) > 0)
                                        || (hasta != null && hasta.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) < 0)) {
                                        continue;
                                    }
                                    // A non-zero flags value marks the check with a warning sign,
                                    // zero with a tick.
                                    emitPdfText(0.75f*PPI, H4, "  " + (check.flags != 0 ? "⚠" : "✓") + " Comprobado el " + check.fecha);
                                    if (conNotasTexto && check.notas != null && check.notas.length() > 0) {
                                        emitPdfText(0.5f*PPI, H10, "          " + check.notas);
                                        emitEmptyHalfLine();
                                    }
                                    ArrayList<notavoz> voiceNotes = check.ordered_grabaciones();
                                    ArrayList<foto> pictures = check.ordered_fotos();
                                    if (conNotasVoz && voiceNotes != null && voiceNotes.size() > 0) {
                                        emitPdfText(0.5f * PPI, H10, "  Grabaciones");
                                        for (notavoz notavoz : voiceNotes) {
                                            emitPdfText(0.5f * PPI, H4, "  > " + notavoz.title + " (" + notavoz.filename +")");
                                        }
                                    }
                                    if (conFotos && pictures != null && pictures.size() > 0) {
                                        emitPdfText(0.5f * PPI, H4, "  Fotos");
                                        for (foto foto : pictures) {
                                            // Photos with a null or empty timestamp are not drawn.
                                            if (foto.timestamp !=null && foto.timestamp.length() != 0) {
                                                emitImage(0.625f*PPI, manager.getFullFile("fotos",foto.filename).getAbsolutePath());
                                                emitPdfText(0.625f*PPI, H10, "   " + foto.timestamp);
                                            }
                                        }
                                    }
                                    // Per-check progress: the 3rd of 12 checks posts 3 * 100 / 12
                                    // = 25.
                                    if (!conVacios)
                                        asyncSendProgeress(parentView, ++checkCount*100/nchecks);
                                }
                            }
                            ccur.moveToNext();
                        }
                        ccur.close();
                    }
                    scur.moveToNext();
                }
                scur.close();
            }
            // Per-chapter progress: the 2nd of 8 chapters posts 2 * 100 / 8 = 25.
            if (conVacios)
                asyncSendProgeress(parentView, ++capitulosCount*100/capitulosTotal);
        }

        BufferedOutputStream oStream = null;
        try {
            oStream = new BufferedOutputStream(manager.openFileForWritting(informe.getAbsolutePath()));
            // The page still open must be finished before writeTo, which fails on a document with
            // an unfinished page.
            pdoc.finishPage(page);
            pdoc.writeTo(oStream);
        }
        catch (IOException e) {
            Log.e("CtlEdf", "Error writting report at " + informe.getAbsolutePath());
        }
        finally {
            try {if (oStream != null) oStream.close();} catch(IOException e) {}
            // Closing the document in finally releases it even when writing failed.
            pdoc.close();
        }
    }

    /**
     * Builds the full HTML report, puts each listed recording and photo into the zip at informe as
     * it goes, then saves the HTML under informes as the obra's name plus .html, adds it to the
     * zip last and returns the HTML text.
     */
    public String generaInforme(View parentView, obra obra, ProgressBar pbar, capitulo soloEste, StorageManager manager, String informe, Date desde, Date hasta) {
        this.pbar = pbar;
        initialProgress = pbar.getProgress();

        DbManager dbm = App.getInstance().getDbManager();
        html = new StringBuilder();

        emitHTMLHeader(obra);

        int nchecks = obra.numChecks();

        GenericTableAdapter capitulos = dbm.getNewGenericTableAdapter("tbCapitulo", false);
        GenericTableAdapter subcapitulos = dbm.getNewGenericTableAdapter("tbSubcapitulo", false);
        GenericTableAdapter controles = dbm.getNewGenericTableAdapter("tbControl", false);

        // The zip is opened before the walk because media files are added while the HTML is being
        // built.
        BufferedOutputStream oStream = new BufferedOutputStream(manager.openFileForWritting(informe));
        ZipOutputStream zipOutputStream = new ZipOutputStream(oStream);
        Cursor scur = null;
        Cursor ccur = null;
        try {
            // Same selection as the PDF report: one chapter when soloEste is given, otherwise
            // every chapter in orden order.
            int[] arrayCapituloIds = (soloEste != null) ? new int[]{(int)soloEste.id} : capitulos.fetchIDs("orden");

            int capitulosCount = 0;
            int checkCount = 0;
            int capitulosTotal = arrayCapituloIds.length;
            for (int capIndex = 0; capIndex < arrayCapituloIds.length; capIndex++) {
                capitulo capitulo = (capitulo) basedao.load(dbm, capitulos, arrayCapituloIds[capIndex]);
                if (conVacios || capitulo.numChecksDeObra(obra, false, desde, hasta) > 0) {
                    html.append("<h2>").append(capitulo.titulo).append("</h2>\n");
                    scur = subcapitulos.fetchAllRows("idCapitulo=" + capitulo.id, "orden");
                    while (!scur.isAfterLast()) {
                        subcapitulo subcapitulo = (subcapitulo) basedao.load(dbm, subcapitulos, scur);
                        if (conVacios || subcapitulo.numChecksDeObra(obra, false, desde, hasta) > 0) {
                            html.append("<h3>").append(subcapitulo.titulo).append("</h3>\n");
                            ccur = controles.fetchAllRows("idSubcapitulo=" + subcapitulo.id, "orden");
                            while (!ccur.isAfterLast()) {
                                control control = (control) basedao.load(dbm, controles, ccur);
                                ArrayList<check> todosCheckDeObra =  control.checksDeObra(obra, false, desde, hasta);
                                if (conVacios || todosCheckDeObra.size() > 0) {
                                    html.append("<h4>").append(control.descripcion).append("</h4>\n");
                                    html.append("<ul>\n");
                                    for (check check : todosCheckDeObra) {
                                        // Same date filter as the PDF report: checks outside
                                        // desde/hasta are skipped and a null bound is open.
                                        if ((desde != null && desde.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) > 0)
                                             || (hasta != null && hasta.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) < 0)) {
                                            continue;
                                        }
                                        html.append("  <li>Comprobado el ").append(check.fecha).append("\n");
                                        if (conNotasTexto && check.notas != null && check.notas.length() > 0) {
                                            html.append("    <br>").append(check.notas).append("\n");
                                            html.append("  <dl>\n");
                                        }
                                        ArrayList<notavoz> voiceNotes = check.grabaciones();
                                        ArrayList<foto> pictures = check.fotos();
                                        if (conNotasVoz && voiceNotes != null && voiceNotes.size() > 0) {
                                            html.append("    <dt>Grabaciones</dt>\n    <dd><ul>\n");
                                            for (notavoz notavoz : voiceNotes) {
                                                html.append("      <li>").append(notavoz.title).append(" (").append(notavoz.filename).append(")").append("</li>\n");
                                                // The audio file from the audio folder is added next
                                                // to its list entry.
                                                zipFile(zipOutputStream, manager.getFullFile("audio", notavoz.filename).getAbsolutePath());
                                            }

                                            html.append("    </ul></dd>\n  </dl></li>");
                                        }
                                        if (conFotos && pictures != null && pictures.size() > 0) {
                                            html.append("    <dt>Fotos</dt>\n    <dd><ul>\n");
                                            for (foto foto : pictures) {
                                                if (foto.timestamp != null && foto.timestamp.length() != 0) {
                                                    File fileFoto = manager.getFullFile("fotos", foto.filename);
                                                    html.append("      <li>").append(foto.timestamp).append("<br>")
                                                        .append("<img src=\"").append(StorageManager.getLastNameComponent(fileFoto.getAbsolutePath())).append("\" width=\"50%\"/>")
                                                        .append("</li>\n")
                                                    ;
                                                    zipFile(zipOutputStream, fileFoto.getAbsolutePath());
                                                }
                                            }
                                            html.append("    </ul></dd>\n  </dl></li>");
                                        }
                                        html.append("    </ul></dd>\n");
                                        html.append("  </dl></li>\n");
                                        // Same progress rule as the PDF report: per check here,
                                        // per chapter below when conVacios is set.
                                        if (!conVacios)
                                            asyncSendProgeress(parentView, ++checkCount*100/nchecks);
                                    }
                                    html.append("</ul>\n");
                                }
                                ccur.moveToNext();
                            }
                            ccur.close();
                        }
                        scur.moveToNext();
                    }
                    scur.close();
                }
                if (conVacios)
                    asyncSendProgeress(parentView, ++capitulosCount * 100 / capitulosTotal);
            }
        } finally {
            // Each loop closes its own cursors; this closes the ones an exception left open. Either
            // may still be null if no chapter or subchapter qualified, and the catch absorbs that.
            try {scur.close();} catch (Exception e) {}
            try {ccur.close();} catch (Exception e) {}
        }

        html.append("</body></html>\n");

        String informeHTML = html.toString();
        FileOutputStream fOs = null;
        try {
            // The informes folder is created if it is not there before the HTML copy is written
            // into it.
            manager.createDirectoryIfNotExists("informes", true);
            File htmlInforme = manager.getFullFile("informes", obra.nombre + ".html");
            fOs = manager.openFileForWritting(htmlInforme.getAbsolutePath());
            if (fOs != null) {
                // On Android getBytes encodes in UTF-8 by default, which matches the charset
                // declared in the header.
                fOs.write(informeHTML.getBytes());
                fOs.close();
                // The HTML file is the last entry; closing the zip afterwards writes its directory
                // so the archive can be read.
                zipFile(zipOutputStream, htmlInforme.getAbsolutePath());
                zipOutputStream.flush();
                zipOutputStream.close();
                oStream.flush();
                oStream.close();
            }
        } catch (IOException e) {
            Log.d("CtlEdf", "Error escribiendo informe html", e);
        }
        // The HTML text is returned even when writing the file or the zip failed.
        return informeHTML;
    }

    /**
     * Builds the HTML report for a single check, with the same chapter, subchapter and control
     * headings as the full report; there is no date filter and no progress reporting, and the zip
     * and HTML file are written as in the full report.
     */
    public String generaInforme(check check, View parentView, StorageManager manager, String informe) {
        obra obra = check.obra;
        // The chapter is taken through check.subcapitulo, while the subchapter heading below comes
        // through check.control.
        capitulo capitulo = check.subcapitulo.capitulo;

        DbManager dbm = App.getInstance().getDbManager();

        dbm.getTableDef("tbSubcapitulo");
        dbm.getTableDef("tbControl");

        html = new StringBuilder();
        emitHTMLHeader(obra);

        dbm.getNewGenericTableAdapter("tbSubcapitulo", false);
        dbm.getNewGenericTableAdapter("tbControl", false);

        // Recordings and photos go into this zip as their list entries are written.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(manager.openFileForWritting(informe)));
        html.append("<h2>").append(capitulo.titulo).append("</h2>\n");
        subcapitulo subcapitulo = check.control.subcapitulo;
        html.append("<h3>").append(subcapitulo.titulo).append("</h3>\n");
        control control1 = check.control;
        html.append("<h4>").append(control1.descripcion).append("</h4>\n");
        html.append("<ul>\n");
        html.append("  <li>Comprobado el ").append(check.fecha).append("\n");
        if (conNotasTexto && check.notas != null && check.notas.length() > 0) {
            html.append("    <br>").append(check.notas).append("\n");
            html.append("  <dl>\n");
        }
        ArrayList<notavoz> voiceNotes = check.grabaciones();
        ArrayList<foto> pictures = check.fotos();
        if (conNotasVoz && voiceNotes != null && voiceNotes.size() > 0) {
            html.append("    <dt>Grabaciones</dt>\n    <dd><ul>\n");
            for (notavoz notavoz : voiceNotes) {
                html.append("      <li>").append(notavoz.title).append(" (").append(notavoz.filename).append(")").append("</li>\n");
                zipFile(zipOutputStream, manager.getFullFile("audio", notavoz.filename).getAbsolutePath());
            }

            html.append("    </ul></dd>\n  </dl></li>");
        }
        if (conFotos && pictures != null && pictures.size() > 0) {
            html.append("    <dt>Fotos</dt>\n    <dd><ul>\n");
            for (foto foto : pictures) {
                if (foto.timestamp != null && foto.timestamp.length() != 0) {
                    File fileFoto = manager.getFullFile("fotos", foto.filename);
                    html.append("      <li>").append(foto.timestamp).append("<br>")
                       .append("<img src=\"").append(StorageManager.getLastNameComponent(fileFoto.getAbsolutePath())).append("\" width=\"50%\"/>")
                       .append("</li>\n")
                    ;
                    zipFile(zipOutputStream, fileFoto.getAbsolutePath());
                }
            }
            html.append("    </ul></dd>\n  </dl></li>");
        }
        html.append("  </dl></li>\n");
        html.append("</ul>\n");
        html.append("</body></html>\n");

        // The HTML copy is saved under informes with the obra's name, zipped last, and the text is
        // returned either way.
        String informeHTML = html.toString();
        FileOutputStream fOs = null;
        try {
            manager.createDirectoryIfNotExists("informes",true);
            File htmlInforme = manager.getFullFile("informes", obra.nombre + ".html");
            fOs = manager.openFileForWritting(htmlInforme.getAbsolutePath());
            if (fOs!=null) {
                fOs.write(informeHTML.getBytes());
                fOs.close();
                zipFile(zipOutputStream, htmlInforme.getAbsolutePath());
                zipOutputStream.flush();
                zipOutputStream.close();
            }
        } catch (IOException e) {
            Log.d("CtlEdf", "Error escribiendo informe html", e);
        }
        return informeHTML;
    }

    /**
     * Draws a PDF for a single check with the same header and layout as the full PDF report,
     * without date filtering or progress.
     */
    public void generaInformePDF(check check, View parentView, StorageManager manager, File informe) {
        obra obra = check.obra;
        capitulo capitulo = check.subcapitulo.capitulo;

        DbManager dbm = App.getInstance().getDbManager();

        dbm.getTableDef("tbSubcapitulo");
        dbm.getTableDef("tbControl");

        dbm.getNewGenericTableAdapter("tbSubcapitulo", false);
        dbm.getNewGenericTableAdapter("tbControl", false);

        pdoc = new PdfDocument();

        // emitPDFHeader opens the first page and the paints, so it has to come before any other
        // drawing.
        emitPDFHeader(obra);
        emitHR(0.5f*PPI);
        emitPdfText(0.5f*PPI, H2, capitulo.titulo);
        emitPdfText(0.5f*PPI, H3, check.control.subcapitulo.titulo);
        emitEmptyLine();
        emitPdfText(0.5f*PPI, H3, "∙ " + check.control.descripcion);
        emitPdfText(0.75f*PPI, H4, "  " + (check.flags != 0 ? "⚠" : "✓") + " Comprobado el " + check.fecha);
        if (conNotasTexto && check.notas != null && check.notas.length() > 0) {
            emitPdfText(0.5f*PPI, H10, "          " + check.notas);
            emitEmptyHalfLine();
        }
        // The ordered lists are used here, as in the full PDF report.
        ArrayList<notavoz> voiceNotes = check.ordered_grabaciones();
        ArrayList<foto> pictures = check.ordered_fotos();
        if (conNotasVoz && voiceNotes != null && voiceNotes.size() > 0) {
            emitPdfText(0.5f * PPI, H10, "  Grabaciones");
            for (notavoz notavoz : voiceNotes) {
                emitPdfText(0.5f * PPI, H4, "  > " + notavoz.title + " (" + notavoz.filename +")");
            }
        }
        if (conFotos && pictures != null && pictures.size() > 0) {
            emitPdfText(0.5f * PPI, H4, "  Fotos");
            for (foto foto : pictures) {
                if (foto.timestamp !=null && foto.timestamp.length() != 0) {
                    // Each photo with a timestamp is drawn at half page width and captioned with
                    // that timestamp below it.
                    emitImage(0.625f*PPI, manager.getFullFile("fotos",foto.filename).getAbsolutePath());
                    emitPdfText(0.625f*PPI, H10, "   " + foto.timestamp);
                }
            }
        }

        BufferedOutputStream oStream = null;
        try {
            oStream = new BufferedOutputStream(manager.openFileForWritting(informe.getAbsolutePath()));
            // The last open page is finished before the document is written, then closed in
            // finally.
            pdoc.finishPage(page);
            pdoc.writeTo(oStream);
        }
        catch (IOException e) {
        }
        finally {
            try {if (oStream != null) oStream.close();} catch(IOException e) {}
            pdoc.close();
        }
    }
}
