// Stand-in for pdfium-android (com.shockwave.pdfium.PdfiumCore), the native page renderer behind
// PDFView (com.github.barteksc.pdfviewer), whose library does not load on a JVM. Documents are
// read with pdfbox-android for their pages and page sizes; pages render as blank white paper.
// Only the members PDFView calls.
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.util.Size;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfiumCore {
    /** Page sizes are reported in pixels at the screen's density, as pdfium does. */
    final int dpi;

    public PdfiumCore(Context context) {
        dpi = context.getResources().getDisplayMetrics().densityDpi;
    }

    /** Reads the document from the descriptor, which stays open until closeDocument. */
    public PdfDocument newDocument(ParcelFileDescriptor fd, String password) throws IOException {
        PdfDocument document = newDocument(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), password);
        document.parcelFileDescriptor = fd;
        return document;
    }

    public PdfDocument newDocument(byte[] data, String password) throws IOException {
        try (PDDocument pd = PDDocument.load(data, password == null ? "" : password)) {
            PdfDocument document = new PdfDocument();
            document.pageWidths = new float[pd.getNumberOfPages()];
            document.pageHeights = new float[pd.getNumberOfPages()];
            for (int i = 0; i < pd.getNumberOfPages(); i++) {
                PDPage page = pd.getPage(i);
                PDRectangle box = page.getCropBox();
                boolean turned = page.getRotation() % 180 != 0;
                document.pageWidths[i] = turned ? box.getHeight() : box.getWidth();
                document.pageHeights[i] = turned ? box.getWidth() : box.getHeight();
            }
            return document;
        }
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageWidths.length;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        return pageIndex;
    }

    public Size getPageSize(PdfDocument doc, int index) {
        return new Size((int) (doc.pageWidths[index] * dpi / 72), (int) (doc.pageHeights[index] * dpi / 72));
    }

    /** Paints the page's area of the bitmap white: the stand-in draws no page content. */
    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY, int drawSizeX, int drawSizeY, boolean renderAnnot) {
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        new Canvas(bitmap).drawRect(startX, startY, startX + drawSizeX, startY + drawSizeY, paper);
    }

    public PdfDocument.Meta getDocumentMeta(PdfDocument doc) {
        return new PdfDocument.Meta();
    }

    /** The stand-in reads no outline. */
    public List<PdfDocument.Bookmark> getTableOfContents(PdfDocument doc) {
        return new ArrayList<>();
    }

    /** The stand-in reads no link annotations. */
    public List<PdfDocument.Link> getPageLinks(PdfDocument doc, int pageIndex) {
        return new ArrayList<>();
    }

    public void closeDocument(PdfDocument doc) {
        try {
            if (doc.parcelFileDescriptor != null)
                doc.parcelFileDescriptor.close();
        } catch (IOException e) {
        }
    }
}
