// Stand-in for android.graphics.pdf.PdfDocument, the PDF renderer behind GIGeneradorPDF, which has
// no implementation under Robolectric. Same members as the framework class that GIGeneradorPDF
// calls: each page is drawn on a Canvas over a bitmap of the page size (one pixel per point), and
// finishPage adds that bitmap as the page's image to a PDF made with pdfbox-android.
package stubs.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.IOException;
import java.io.OutputStream;

public class PdfDocument {
    final PDDocument document = new PDDocument();

    public Page startPage(PageInfo pageInfo) {
        Bitmap bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return new Page(pageInfo, bitmap);
    }

    public void finishPage(Page page) {
        PageInfo info = page.pageInfo;
        PDPage pdPage = new PDPage(new PDRectangle(info.pageWidth, info.pageHeight));
        document.addPage(pdPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdPage)) {
            PDImageXObject image = LosslessFactory.createFromImage(document, page.bitmap);
            content.drawImage(image, 0, 0, info.pageWidth, info.pageHeight);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        page.bitmap.recycle();
    }

    public void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    public static class Page {
        final PageInfo pageInfo;
        final Bitmap bitmap;
        final Canvas canvas;

        Page(PageInfo pageInfo, Bitmap bitmap) {
            this.pageInfo = pageInfo;
            this.bitmap = bitmap;
            this.canvas = new Canvas(bitmap);
        }

        public Canvas getCanvas() {
            return canvas;
        }
    }

    public static class PageInfo {
        final int pageWidth;
        final int pageHeight;

        PageInfo(int pageWidth, int pageHeight) {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
        }

        public int getPageWidth() {
            return pageWidth;
        }

        public int getPageHeight() {
            return pageHeight;
        }

        public static class Builder {
            final int pageWidth;
            final int pageHeight;

            public Builder(int pageWidth, int pageHeight, int pageNumber) {
                this.pageWidth = pageWidth;
                this.pageHeight = pageHeight;
            }

            public PageInfo create() {
                return new PageInfo(pageWidth, pageHeight);
            }
        }
    }
}
