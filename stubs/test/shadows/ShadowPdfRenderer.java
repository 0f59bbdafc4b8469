// Stand-in for the native pdfium part of Android's PdfRenderer, which Robolectric lacks: a Robolectric
// shadow of PdfRenderer and PdfRenderer.Page that hands the real work to Apache PDFBox (page count,
// page sizes in points, drawing a page into a Bitmap). Registered in robolectric.properties.
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    private PdfRenderer realRenderer;
    // A PDFBox document is not safe for several threads at once, and each page renders on its own
    // thread: every use of it holds its lock.
    private PDDocument document;
    private PDFRenderer renderer;
    // Android's PdfRenderer documents that only one page may be open at a time.
    private boolean pageOpen;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = PDDocument.load(new FileInputStream(input.getFileDescriptor()));
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() {
        synchronized (document) {
            return document.getNumberOfPages();
        }
    }

    /**
     * Unlike Android, which throws IllegalArgumentException for an index outside the document, no
     * range check is made here.
     */
    @Implementation
    protected synchronized PdfRenderer.Page openPage(int index) {
        if (pageOpen) {
            throw new IllegalStateException("Current page not closed");
        }
        pageOpen = true;
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Unlike Android, this close neither closes a page still open nor rejects a second call.
     */
    @Implementation
    protected void close() throws IOException {
        synchronized (document) {
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;
        private PDRectangle mediaBox;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
            synchronized (owner.document) {
                mediaBox = owner.document.getPage(index).getMediaBox();
            }
        }

        @Implementation
        protected int getWidth() {
            return (int) mediaBox.getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) mediaBox.getHeight();
        }

        /**
         * Without a clip and a transform the page fills the whole bitmap, as on Android. PDFBox clears
         * its drawing area first, so the background is set transparent.
         */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // destClip, transform and renderMode are ignored and the bitmap's config is not
            // checked, unlike Android, which applies the clip and transform and rejects a bitmap
            // that is not ARGB_8888.
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setBackground(new Color(0, true));
            synchronized (owner.document) {
                owner.renderer.renderPageToGraphics(index, graphics,
                        width / mediaBox.getWidth(), height / mediaBox.getHeight());
            }
            graphics.dispose();
            destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
            owner.pageOpen = false;
        }
    }
}
