// Stand-in for pdfium-android (com.shockwave.pdfium.PdfDocument): an open document's page sizes in
// points. Meta, Bookmark and Link appear in PDFView's signatures; the stand-in fills none of them.
package com.shockwave.pdfium;

import android.os.ParcelFileDescriptor;

public class PdfDocument {
    float[] pageWidths;
    float[] pageHeights;
    ParcelFileDescriptor parcelFileDescriptor;

    public static class Meta {
    }

    public static class Bookmark {
    }

    public static class Link {
    }
}
