/*
 * Builds an HTML report of the checks recorded for an obra and packs it into a zip archive. The
 * archive also holds the audio, photo, received-document and logo files the report references.
 * Each public report method resets the shared `html` builder and opens the zip. It then emits the
 * page head through emitHTMLHeader and appends chapter, subchapter and control sections. Finally
 * it writes the HTML under "informes", adds that file to the zip as its last entry, and returns
 * the same text. Media are referenced only by the last component of their path, so links resolve
 * against files stored beside the HTML in the archive.
 */
package es.bralevan.controledificaciones.vcs.gi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipOutputStream;

public class GIGeneradorHtml extends ReportCreatorBase {

    static final int H10 = 10;
    static final int H1 = 20;
    static final int H2 = 16;
    static final int H3 = 13;
    static final int H4 = 12;
    static final float LINEHEIGHT = 9.0f;
    static final float PPI = 72.f;
    PdfDocument pdoc;
    PdfDocument.PageInfo pageInfo;
    PdfDocument.Page page;
    TextPaint textPaint;
    Paint pdfPaint;
    float runningY;
    /**
     * Shared output buffer for the report being built. Each report method replaces it before
     * calling emitHTMLHeader, which appends to it, so one instance must not build two reports at
     * the same time.
     */
    StringBuilder html;


    /**
     * All flags go to the base class, where they become the conVacios, conNotasTexto, conNotasVoz,
     * conFotos, conRecibidos and conCustomHeader switches read by the report methods.
     */
    public GIGeneradorHtml(View owner_view, ProgressBar pbar, String zipFileName, Boolean con_vacios, Boolean con_notas_texto, Boolean con_notas_voz, Boolean con_fotos, Boolean con_recibidos, Boolean con_custom_header) {
        super(owner_view, pbar, zipFileName, con_vacios, con_notas_texto, con_notas_voz, con_fotos, con_recibidos, con_custom_header);
    }

    /**
     * Genera el informe completo de una obra para un rango de fechas
     * devuelve el html del informe
     */
    @Override
    public String generaInformeParaObra(obra obra, Date dateMinimo, Date dateMaximo) {
        // Passing a null chapter makes the chapter report iterate every chapter, in "orden" order,
        // giving a whole-obra report.
        return generaInformeParaCapitulo(obra, null, dateMinimo, dateMaximo);
    }

    /**
     * Genera informe html (y zip con los ficheros asociados)
     * para un capitulo de una obra dentro de un rango de fechas
     * El resultado indica los controles comprobados para esa obra
     *
     * @param obra2Display  la obra con los datos a mostrar
     * @param capitulo2Display si null muestra todos los capitulos
     * @param dateMaximo contruir solo con notas de estas fechas
     * @return el html del informe
     */
    @Override
    public String generaInformeParaCapitulo(obra obra2Display, capitulo capitulo2Display, Date dateMinimo, Date dateMaximo) {

        int nCapituloActual = 0;

        // Remembers where the progress bar stood before this report started.
        initialProgress = pbar.getProgress();
        App app = App.getInstance();
        DbManager dbManager = app.getDbManager();
        StorageManager sm = StorageManager.getManager();

        html = new StringBuilder();
        // The zip is opened before the header is emitted because the custom header may add the
        // logo file as an entry.
        BufferedOutputStream bos = new BufferedOutputStream(sm.openFileForWritting(zipFileName));
        ZipOutputStream zip = new ZipOutputStream(bos);
        emitHTMLHeader(obra2Display, sm, zip);

        String filen;

        // Denominator for per-check progress, used only when empty sections are omitted.
        int nChecks2Do = obra2Display.numChecks();
        int nChecksDone = 0;
        Cursor cursorSubcapitulos = null;
        Cursor cursorControls = null;
        GenericTableAdapter adap2Capitulos = dbManager.getNewGenericTableAdapter("tbCapitulo", false);
        GenericTableAdapter adap2Subcapitulos = dbManager.getNewGenericTableAdapter("tbSubcapitulo", false);
        GenericTableAdapter adap2Controls = dbManager.getNewGenericTableAdapter("tbControl", false);

        try {
            int[] capitulosIDs;

            // A given chapter yields a one-element id list; otherwise all chapter ids are fetched
            // ordered by "orden".
            if (capitulo2Display != null) {
                capitulosIDs = new int[1];
                capitulosIDs[0] = (int) capitulo2Display.id;
            } else
                capitulosIDs = adap2Capitulos.fetchIDs("orden");

            int nCapitulos = capitulosIDs.length;

            // iterar capitulos
            for (nCapituloActual = 0; nCapituloActual < capitulosIDs.length; nCapituloActual++) {
                capitulo capitulo = (capitulo) basedao.load(dbManager, adap2Capitulos, capitulosIDs[nCapituloActual]);
                // A chapter is written when empty sections are requested, or when it has at least
                // one check of this obra inside the date range.
                if (conVacios || capitulo.numChecksDeObra(obra2Display, false, dateMinimo, dateMaximo) > 0) {
                    html.append("<h2>").append(capitulo.titulo).append("</h2>\n");
                    // Subchapters of this chapter in "orden" order. The loop below reads from the
                    // cursor's current row until isAfterLast, and every path through its body must
                    // call moveToNext or the loop never ends.
                    cursorSubcapitulos = adap2Subcapitulos.fetchAllRows("idCapitulo=" + capitulo.id, "orden");
                    // iterar subcapitulos del capitulo
                    while (!cursorSubcapitulos.isAfterLast()) {
                        subcapitulo subcapitulo = (subcapitulo) basedao.load(dbManager, adap2Subcapitulos, cursorSubcapitulos);
                        // Skipped subchapters still advance the cursor before continuing, for the
                        // same reason.
                        if (!conVacios && subcapitulo.numChecksDeObra(obra2Display, false, dateMinimo, dateMaximo) <= 0) {
                            cursorSubcapitulos.moveToNext();
                            continue;
                        }
                        html.append("<h3>").append(subcapitulo.titulo).append("</h3>\n");
                        cursorControls = adap2Controls.fetchAllRows("idSubcapitulo=" + subcapitulo.id, "orden");
                        // iterar controles del subcapitulo
                        while (!cursorControls.isAfterLast()) {
                            control control = (control) basedao.load(dbManager, adap2Controls, cursorControls);
                            // Checks of this control for this obra within the date range. With
                            // conVacios set, a control with no checks still gets its heading and
                            // an empty list.
                            ArrayList<check> checks = control.checksDeObra(obra2Display, false, dateMinimo, dateMaximo);
                            if (!conVacios && 0 == checks.size()) {
                                cursorControls.moveToNext();
                                continue;
                            }
                            html.append("<h4>").append(control.descripcion).append("</h4>\n");
                            html.append("<ul>\n");
                            for (check check : checks) {
                                // Dates are compared day-only, so a check dated the same day as a
                                // bound compares as 0 and is kept. One day after dateMaximo
                                // compares below 0 and is skipped. A null bound leaves that side
                                // open.
                                if ((null != dateMinimo && dateMinimo.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) > 0)
                                        || (null != dateMaximo && dateMaximo.compareTo(Utils.dateOnlyFromSimpleString(check.fecha)) < 0)) {
                                    continue;
                                }

                                html.append("  <li>Comprobado el ").append(check.fecha).append("\n");
                                // The note text is only written when note output is on and the
                                // note is non-empty.
                                if (conNotasTexto && check.notas != null && check.notas.length() > 0) {
                                    html.append("    <br>").append(check.notas).append("\n");
                                    html.append("  <dl>\n");
                                }
                                // Recordings and photos are loaded for every printed check, even
                                // when their sections are switched off.
                                ArrayList<notavoz> ln = check.grabaciones();
                                ArrayList<foto> lf = check.fotos();
                                if (conNotasVoz && ln != null && ln.size() > 0) {
                                    html.append("    <dt>Grabaciones</dt>\n");
                                    html.append("    <dd><ul>\n");
                                    for (notavoz soundfile : ln) {
                                        html.append("      <li>").append(soundfile.title).append(" (").append(soundfile.filename).append(")</li>\n");
                                        // Each recording is listed by title and file name, and its
                                        // audio file is added to the zip.
                                        filen = sm.getFullFile(StorageManager.MediaType.MEDIA_AUDIO, soundfile.filename).getAbsolutePath();
                                        zipFile(zip, filen);
                                    }
                                    html.append("    </ul></dd>\n  </dl></li>");
                                }
                                if (conFotos && lf != null && lf.size() > 0) {
                                    html.append("    <dt>Fotos</dt>\n");
                                    html.append("    <dd><ul>\n");
                                    for (foto photofile : lf) {
                                        // Photos without a timestamp are neither listed nor
                                        // zipped.
                                        if (photofile.timestamp == null || photofile.timestamp.length() == 0)
                                            continue;
                                        String abspath = sm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, photofile.filename).getAbsolutePath();
                                        // The image source is only the file name, which matches
                                        // the entry added to the zip on the next line.
                                        html.append("      <li>").append(photofile.timestamp).append("<br><img src=\"" + StorageManager.getLastNameComponent(abspath) + "\"" + " width=\"50%\"/></li>\n");
                                        zipFile(zip, abspath);
                                    }
                                    html.append("    </ul></dd>\n  </dl></li>");
                                }
                                html.append("    </ul></dd>\n");
                                html.append("  </dl></li>\n");

                                // Progress advances once per printed check. For example, with
                                // nChecks2Do = 8, the third check sends 3*100/8 = 37 through
                                // integer division.
                                if (!conVacios)
                                    asyncSendProgeress(owner_view, (++nChecksDone * 100) / nChecks2Do);

                            }

                            html.append("</ul>\n");
                            cursorControls.moveToNext();
                        }
                        cursorControls.close();
                        cursorSubcapitulos.moveToNext();
                    }
                    cursorSubcapitulos.close();
                }
                // With empty sections included, progress counts chapters instead, reusing
                // nChecksDone as the counter. With 4 chapters each pass adds 25, ending at 100.
                if (conVacios) {
                    asyncSendProgeress(owner_view, (++nChecksDone * 100) / nCapitulos);
                }
            } // fin iterar capitulos
            {

                // Received documents of the obra are listed as links by file name, and each file
                // is zipped. With a chapter filter, only documents whose chapter id matches are
                // kept.
                if (conRecibidos) {
                    html.append("<hr><h2>Control Recepción</h2>");

                    html.append("<ul>\n");
                    Iterator it = obra2Display.recibidos().iterator();
                    while (it.hasNext()) {
                        recibido recibido = (recibido) it.next();
                        if (null != capitulo2Display && capitulo2Display.id != recibido.capitulo.id)
                            continue;
                        File recibido_file = sm.getFullFile(StorageManager.MediaType.MEDIA_DOCUMENTO, recibido.filename);
                        html.append(String.format("<li><a href=\"%s\">%s</a></li>\n",
                                StorageManager.getLastNameComponent(recibido_file.getAbsolutePath()), recibido.nombre));
                        zipFile(zip, recibido_file.getAbsolutePath());
                    }
                    html.append("</ul>\n");
                }
            }


        } finally {
            // stop iterating over DB: the loops close their cursors, this closes the ones an
            // exception left open
            if (cursorSubcapitulos != null)
                cursorSubcapitulos.close();
            if (cursorControls != null)
                cursorControls.close();
        }
        // Closing tags are added before the text is written, so the saved file and the returned
        // string are identical.
        html.append("</body></html>\n");
        try {
            // The report file is named after the obra's nombre inside the "informes" directory, so
            // reports for the same obra use the same path.
            sm.createDirectoryIfNotExists("informes",true);
            File html_report_file = sm.getFullFile("informes", obra2Display.nombre + ".html");
            FileOutputStream fw = sm.openFileForWritting(html_report_file.getAbsolutePath());
            // If the file cannot be opened, nothing is written and the zip holds only the media
            // entries; the finally block still closes it.
            if (null != fw) {
                fw.write(html.toString().getBytes());
                fw.close();
                // The HTML file is the last entry added, after all media. On any other path the
                // finally below closes the zip.
                zipFile(zip, html_report_file.getAbsolutePath());
                zip.flush();
                zip.close();
                bos.flush();
                bos.close();
            }
        } catch (IOException e) {
            Log.d("CtlEdf", "Error escribiendo informe html", e);
        } finally {
            // Close errors are ignored so the method still returns the generated HTML.
            try {zip.close();} catch (IOException e) {}
        }

        // The HTML is returned even when writing the file or the zip failed; such failures only
        // reach the debug log.
        return html.toString();
    }

    /**
     * Builds a report for a single check, with the same heading levels and media handling as the
     * chapter report. It does no date filtering and sends no progress. The chapter heading comes
     * from the check's subcapitulo, while the subchapter and control headings come from its
     * control.
     */
    @Override
    public String generaInformeParaCheck(check check) {
        obra o2d = check.obra;
        capitulo c2d = check.subcapitulo.capitulo;
        String filen;
        App app = App.getInstance();
        DbManager dbManager = app.getDbManager();
        dbManager.getTableDef("tbSubcapitulo");
        dbManager.getTableDef("tbControl");
        StorageManager sm = StorageManager.getManager();

        html = new StringBuilder();

        // As in the chapter report, the zip exists before the header so a logo can be added to it.
        BufferedOutputStream bos = new BufferedOutputStream(sm.openFileForWritting(zipFileName));
        ZipOutputStream zip = new ZipOutputStream(bos);
        emitHTMLHeader(o2d, sm, zip);

        GenericTableAdapter adap2Subcapitulos = dbManager.getNewGenericTableAdapter("tbSubcapitulo", false);
        GenericTableAdapter adap2Controls = dbManager.getNewGenericTableAdapter("tbControl", false);

        html.append("<h2>").append(c2d.titulo).append("</h2>\n");
        subcapitulo subcapitulo = check.control.subcapitulo;
        html.append("<h3>").append(subcapitulo.titulo).append("</h3>\n");
        control control = check.control;
        html.append("<h4>").append(control.descripcion).append("</h4>\n");
        html.append("<ul>\n");
        {
            html.append("  <li>Comprobado el ").append(check.fecha).append("\n");
            String notas = check.notas;
            if (conNotasTexto && notas != null && notas.length() > 0) {
                html.append("    <br>").append(notas).append("\n");
                html.append("  <dl>\n");
            }
            ArrayList<notavoz> ln = check.grabaciones();
            ArrayList<foto> lf = check.fotos();
            if (conNotasVoz && ln != null && ln.size() > 0) {
                html.append("    <dt>Grabaciones</dt>\n");
                html.append("    <dd><ul>\n");
                for (notavoz soundfile : ln) {
                    html.append("      <li>").append(soundfile.title).append(" (").append(soundfile.filename).append(")</li>\n");
                    filen = sm.getFullFile(StorageManager.MediaType.MEDIA_AUDIO, soundfile.filename).getAbsolutePath();
                    zipFile(zip, filen);
                }
                html.append("    </ul></dd>\n  </dl></li>");
            }
            if (conFotos && lf != null && lf.size() > 0) {
                html.append("    <dt>Fotos</dt>\n");
                html.append("    <dd><ul>\n");
                for (foto photofile : lf) {
                    if (photofile.timestamp == null || photofile.timestamp.length() == 0)
                        continue;
                    String abspath = sm.getFullFile(StorageManager.MediaType.MEDIA_FOTO, photofile.filename).getAbsolutePath();
                    html.append("      <li>").append(photofile.timestamp).append("<br><img src=\"" + StorageManager.getLastNameComponent(abspath) + "\"" + " width=\"50%\"/></li>\n");
                    zipFile(zip, abspath);
                }
                html.append("    </ul></dd>\n  </dl></li>");
            }
            html.append("  </dl></li>\n");
        }
        html.append("</ul>\n");
        html.append("</body></html>\n");
        try {
            sm.createDirectoryIfNotExists("informes", true);
            // Shares the obra-named path with the chapter report.
            File html_report_file = sm.getFullFile("informes", o2d.nombre + ".html");
            FileOutputStream fw = sm.openFileForWritting(html_report_file.getAbsolutePath());
            if (null != fw) {
                fw.write(html.toString().getBytes());
                fw.close();
                // The HTML file is again the last entry added, after all media.
                zipFile(zip, html_report_file.getAbsolutePath());
                zip.flush();
                zip.close();
            }
        } catch (IOException e) {
            Log.d("CtlEdf", "Error escribiendo informe html", e);

        } finally {
            // Ignored close errors let the HTML be returned regardless of archive problems.
            try {zip.close();} catch (IOException e) {}
        }
        return html.toString();
    }

    /**
     * Picks the custom header layout from the "ControlEdificaciones.main" preferences. Type 0
     * gives columns with logo, 1 gives horizontal with logo, and 2 gives horizontal without logo.
     * Any other type yields an empty string. Title and subtitle default to empty, and a missing
     * logo path gives a header without image.
     */
    String emitHeaderIfNeeded(StorageManager sm, ZipOutputStream zip) {
        String header = "";
        SharedPreferences sp = App.getInstance().getSharedPreferences("ControlEdificaciones.main", Context.MODE_PRIVATE);
        String header_title = sp.getString("report_header_title", "");
        String header_subtitle = sp.getString("report_header_subtitle", "");
        String logofile = sp.getString("logo_data", null);
        switch (sp.getInt("report_header_type", 0)) {
            case 0:
                header = emitHtmlReportHeaderColumns(header_title, header_subtitle, logofile, sm, zip);
                break;
            case 1:
                header = emitHtmlReportHeaderHorizontal(header_title, header_subtitle, logofile, sm, zip);
                break;
            case 2:
                header = emitHtmlReportHeaderHorizontal(header_title, header_subtitle, null, sm, zip);
                break;
        }
        return header;
    }

    /**
     * Two-cell table layout: the logo takes 15% of the width and title and subtitle take 85%,
     * followed by a rule. The logo file is zipped so its name-only img source resolves inside the
     * archive.
     */
    String emitHtmlReportHeaderColumns(String header_title, String header_subtitle, String logofile, StorageManager sm, ZipOutputStream zip) {
        StringBuffer sb = new StringBuffer();

        sb.append("<table width=\"100%%\">");
        sb.append("<tr>");
        sb.append("<td style=\"paddding-left: 20px\" width=\"15%%\">");
        if (logofile != null) {
            String filename = StorageManager.getLastNameComponent(logofile);
            zipFile(zip, logofile);
            // String.format turns "%%" into a single "%", so the logo is rendered at full cell
            // width.
            sb.append(String.format("<img src=\"%s\" width=\"100%%\"/>", filename));
        }
        sb.append("</td>")
                .append("<td style=\"padding-left: 20px; vertical-align: text-top;\" width=\"85%%\">")
                .append(String.format("<H2>%s</H2>", header_title))
                .append(String.format("<H3>%s</H3>", header_subtitle.replace("\n", "<br>")))
                .append("</td>")
                .append("</tr>")
                .append("</table>")
                .append("<hr>");

        return sb.toString();
    }

    /**
     * Stacked layout: an optional logo at 80% width, then title, subtitle and a rule. The logo is
     * zipped before the markup is built. Unlike the column layout, subtitle line breaks are left
     * as they are.
     */
    String emitHtmlReportHeaderHorizontal(String header_title, String header_subtitle, String logofile, StorageManager sm, ZipOutputStream zip) {
        String filename = null;
        if (logofile != null) {
            filename = StorageManager.getLastNameComponent(logofile);
            zipFile(zip, logofile);
        }
        StringBuffer sb = new StringBuffer();

        if (logofile != null)
            sb.append(String.format("<img src=\"%s\" width=\"80%%\"/>\n", filename));
        sb.append(String.format("<H2>%s</H2>\n", header_title))
                .append(String.format("<H3>%s</H3>\n<HR><br><br>", header_subtitle));

        return sb.toString();
    }

    /**
     * Writes the XHTML prologue with a UTF-8 meta tag, the optional custom header, the report
     * title, the obra name, the generation date and the address. It appends to `html`, so the
     * caller must have created the builder first.
     */
    public void emitHTMLHeader(obra obra, StorageManager sm, ZipOutputStream zip) {
        html.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n");
        html.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\">\n");
        html.append("<head>\n");
        html.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
        html.append("</head>\n");
        html.append("<body>\n");
        // The custom header is only built, and the logo only zipped, when the custom header flag
        // is set.
        html.append(conCustomHeader ? emitHeaderIfNeeded(sm, zip) : "");
        html.append("<!-- áéíóúñÑ -->\n");
        html.append("<H2>Informe de Control de Edificaciones</H2>\n<HR>");
        html.append("<H1>Obra: ").append(obra.nombre).append("</H1>\n");
        // This date is when the report is generated, not the bounds of the date range it covers.
        html.append("<H4>Fecha: ").append(Utils.getDateAsSimpleString(Calendar.getInstance().getTime())).append("</H4>\n");
        html.append("<H4>Dirección: ").append(obra.direccion).append("</H4>");
        html.append("<HR>\n");
    }
}
