/*
 * Tests EzyPdf end to end under Robolectric: setUp builds a fresh screen, arrangement and viewer
 * for each test, blocks are called directly, and the events the screen records are checked in
 * arrival order. Asynchronous work is awaited by waitFor, which alternates real sleeps, letting
 * loading and page threads run, with advancing the paused main looper, letting their posted
 * results land. The touch helpers build MotionEvents with explicit timestamps, so gestures are
 * judged by those times rather than the clock. Zoom state is read straight from the viewer's
 * private matrix.
 */
package xyz.sytadex.ezypdf;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives EzyPdf as App Inventor's runtime does: created on a screen, designer defaults set, the
 * viewer put into an arrangement, blocks called, events received by the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class EzyPdfTest {
    private Screen screen;
    private FrameLayout arrangement;
    private EzyPdf pdf;
    /**
     * The PdfRendererRecyclerView that Initialize placed in the arrangement; most assertions read
     * its children, adapter and scroll offset.
     */
    private PdfRendererRecyclerView viewer;

    /** A screen whose blocks record each event: its name, then its arguments. */
    public static class Screen extends Form {
        /**
         * Each entry is the event name followed by its arguments, for example PageChanged, 1, 3.
         */
        final List<List<Object>> events = new ArrayList<>();

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object[] args) {
            List<Object> event = new ArrayList<>(List.of(eventName));
            event.addAll(Arrays.asList(args));
            events.add(event);
            return true;
        }
    }

    @Before
    public void setUp() {
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        arrangement = new FrameLayout(screen);
        screen.setContentView(arrangement);
        pdf = new EzyPdf(screen);
        pdf.DividerEnabled(true);
        // DistanceBetweenPages 5 shows up as a 10-pixel bottom margin on each page at density 2.
        pdf.DistanceBetweenPages(5);
        pdf.MaxZoom(3);
        pdf.Initialize(new AndroidViewComponent() {
            @Override
            public View getView() {
                return arrangement;
            }
        });
        // Relies on Initialize adding the viewer as the arrangement's first child; anything else
        // there fails this cast.
        viewer = (PdfRendererRecyclerView) arrangement.getChildAt(0);
    }

    private List<List<Object>> events(String name) {
        List<List<Object>> found = new ArrayList<>();
        for (List<Object> event : screen.events) {
            if (event.get(0).equals(name)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Throws IndexOutOfBoundsException when no event of that name arrived, since the index becomes
     * -1.
     */
    private List<Object> last(String name) {
        List<List<Object>> found = events(name);
        return found.get(found.size() - 1);
    }

    /**
     * Up to 500 rounds, at least 5 seconds of sleep and 10 seconds of looper time; the assertion
     * after the loop turns a timeout into a test failure.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** True once every page in view holds its bitmap and is laid out. */
    private boolean rendered() {
        // No children means nothing has been bound yet, and a pending layout means the children
        // may still move.
        if (viewer.getChildCount() == 0 || viewer.isLayoutRequested()) {
            return false;
        }
        for (int i = 0; i < viewer.getChildCount(); i++) {
            // A page whose drawable is still null has not received its bitmap.
            if (((ImageView) viewer.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private void loadAndWait(String path) throws InterruptedException {
        pdf.Load(path);
        waitFor(this::rendered);
    }

    /**
     * Writes a PDF with PDFBox into the cache directory, one blank page per rectangle, in the
     * given order.
     */
    private File pdfFile(String name, PDRectangle... pages) throws Exception {
        File file = new File(screen.getCacheDir(), name);
        try (PDDocument document = new PDDocument()) {
            for (PDRectangle page : pages) {
                document.addPage(new PDPage(page));
            }
            document.save(file);
        }
        return file;
    }

    private float[] zoom() {
        float[] values = new float[9];
        ((Matrix) ReflectionHelpers.getField(viewer, "mMatrix")).getValues(values);
        return values;
    }

    /** Sends a touch to the viewer, one x, y pair for each finger. */
    private void touch(int action, long time, float... xy) {
        // An odd trailing value is dropped by the integer division: five values give two fingers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Down time is always 0 and the event time is the given one, so gesture detectors compare
        // these timestamps only.
        viewer.dispatchTouchEvent(MotionEvent.obtain(0, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /**
     * Two taps at the same point, the second going down 100 ms after the first lifts, well inside
     * the usual double-tap timeout of 300 ms.
     */
    private void doubleTap() {
        touch(ACTION_DOWN, 0, 320, 400);
        touch(ACTION_UP, 50, 320, 400);
        touch(ACTION_DOWN, 150, 320, 400);
        touch(ACTION_UP, 200, 320, 400);
    }

    /** A finger's drag: each step is drawn before the next, and it rests before it lifts. */
    private void drag(float dx, float dy) throws InterruptedException {
        // Starts at 1000 ms so that it is not read as part of an earlier tap sequence.
        touch(ACTION_DOWN, 1000, 320, 400);
        for (int i = 1; i <= 10; i++) {
            // For dy = -300, step i reaches y = 400 - 30 i, so y is 100 at the tenth step.
            touch(ACTION_MOVE, 1000 + 10 * i, 320 + dx * i / 10, 400 + dy * i / 10);
            waitFor(this::rendered);
        }
        // Repeats the end point 200 ms after the last step, so the final move carries no distance
        // when the finger lifts.
        touch(ACTION_MOVE, 1300, 320 + dx, 400 + dy);
        touch(ACTION_UP, 1300, 320 + dx, 400 + dy);
    }

    /** Two fingers spread from 200 to 600 pixels apart. */
    private void pinch() {
        // Puts pointer index 1 into the action bits, so the pointer actions below refer to the
        // second finger.
        int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        touch(ACTION_DOWN, 2000, 220, 400);
        touch(ACTION_POINTER_DOWN | second, 2010, 220, 400, 420, 400);
        for (int i = 1; i <= 10; i++) {
            // The fingers are 200 + 40 i pixels apart, from 240 at the first step to 600 at the
            // tenth, three times the starting span.
            touch(ACTION_MOVE, 2010 + 10 * i, 220 - 20 * i, 400, 420 + 20 * i, 400);
        }
        touch(ACTION_POINTER_UP | second, 2200, 20, 400, 620, 400);
        touch(ACTION_UP, 2210, 20, 400);
    }

    @Test
    public void convertsDriveShareLinksOnly() {
        // A Drive link of the form file/d/ID/view becomes a direct download URL; the /edit form
        // and other hosts come back unchanged.
        assertEquals("https://drive.google.com/uc?export=download&id=ABC",
                pdf.ConvertToDirectDownloadLinkIfAny("https://drive.google.com/file/d/ABC/view?usp=sharing"));
        assertEquals("https://drive.google.com/file/d/ABC/edit",
                pdf.ConvertToDirectDownloadLinkIfAny("https://drive.google.com/file/d/ABC/edit"));
        assertEquals("https://example.com/a.pdf", pdf.ConvertToDirectDownloadLinkIfAny("https://example.com/a.pdf"));
    }

    @Test
    public void displayModeIsVerticalOrHorizontal() {
        pdf.DisplayMode("Horizontal");
        assertEquals("Horizontal", pdf.DisplayMode());
        pdf.DisplayMode("Vertical");
        assertEquals("Vertical", pdf.DisplayMode());
        // Only the exact string Vertical selects vertical mode; lowercase falls back to
        // Horizontal.
        pdf.DisplayMode("vertical");
        assertEquals("Horizontal", pdf.DisplayMode());
    }

    @Test
    public void loadsAnAssetAndRendersEachPage() throws Exception {
        loadAndWait("sample.pdf");
        // Each page renders on its own thread, one open page at a time.
        assertTrue(events("PdfRendererError").isEmpty());
        for (List<Object> event : events("FileLoadingProgress")) {
            // Progress may arrive many times but never exceeds 100, and the last report is exactly
            // 100.
            assertTrue(event.toString(), (int) event.get(1) <= 100);
        }
        assertEquals(100, last("FileLoadingProgress").get(1));
        assertFalse(events("FileLoaded").isEmpty());
        // PageChanged carries the current page, counted from 1, and the page count.
        assertEquals(List.of("PageChanged", 1, 3), last("PageChanged"));
        ImageView page = (ImageView) viewer.getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) page.getDrawable()).getBitmap();
        // A 300 x 400 point page, drawn twice its size, its blue square in the middle.
        assertEquals(600, bitmap.getWidth());
        assertEquals(800, bitmap.getHeight());
        assertEquals(Color.rgb(51, 102, 204), bitmap.getPixel(300, 200));
        // Height keeps the page's 300 by 400 aspect ratio: a viewer 600 pixels wide gives a page
        // 800 pixels tall.
        assertEquals(Math.round(viewer.getWidth() * 400 / 300f), page.getHeight());
        // 5 dip at density 2.
        assertEquals(10, ((ViewGroup.MarginLayoutParams) page.getLayoutParams()).bottomMargin);
    }

    @Test
    public void loadsAPlainPathAndAFileUri() throws Exception {
        File file = pdfFile("two.pdf", PDRectangle.A5, PDRectangle.A5);
        loadAndWait(file.getPath());
        assertEquals(List.of("PageChanged", 1, 2), last("PageChanged"));
        // Cleared so that the assertions below see only the second load's events.
        screen.events.clear();
        loadAndWait(Uri.fromFile(file).toString());
        assertFalse(events("FileLoaded").isEmpty());
        assertEquals(List.of("PageChanged", 1, 2), last("PageChanged"));
        // The second load replaces the first, so the adapter still holds 2 items, not 4.
        assertEquals(2, viewer.getAdapter().getItemCount());
    }

    @Test
    public void aMissingAssetOrABrokenFileGivesFileLoadError() throws Exception {
        pdf.Load("missing.pdf");
        // Asserted right after Load without waiting, so a missing asset reports its error before
        // Load returns.
        assertFalse(events("FileLoadError").isEmpty());
        assertTrue(events("FileLoaded").isEmpty());
        File broken = new File(screen.getCacheDir(), "broken.pdf");
        Files.writeString(broken.toPath(), "no PDF here");
        screen.events.clear();
        pdf.Load(broken.getPath());
        assertFalse(events("FileLoadError").isEmpty());
        // A failed load leaves no pages in the adapter.
        assertEquals(0, viewer.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatCannotBeDrawnGivesPdfRendererError() throws Exception {
        // The second page has a zero-by-zero media box and so nothing to draw; the error comes
        // later from rendering, hence waitFor.
        pdf.Load(pdfFile("empty.pdf", PDRectangle.A5, new PDRectangle(0, 0)).getPath());
        waitFor(() -> !events("PdfRendererError").isEmpty());
    }

    @Test
    public void singlePageShowsOneItemOfAllPages() throws Exception {
        pdf.SinglePage(true);
        loadAndWait("sample.pdf");
        // One adapter item holds all pages, yet PageChanged still reports the full count of 3.
        assertEquals(1, viewer.getAdapter().getItemCount());
        assertEquals(List.of("PageChanged", 1, 3), last("PageChanged"));
    }

    @Test
    public void closeEmptiesTheViewAndDeletesTheCopies() throws Exception {
        loadAndWait("sample.pdf");
        pdf.Reload();
        waitFor(this::rendered);
        // A reload leaves a copy of the asset under files/temp.
        assertTrue(new File(screen.getFilesDir(), "temp/sample.pdf").exists());
        File appData = new File(screen.getFilesDir(), "scores.txt");
        Files.writeString(appData.toPath(), "the app's own data");
        // Close then Reload: the reload finds nothing to load, so the view is expected to empty
        // out.
        pdf.Close();
        pdf.Reload();
        waitFor(() -> viewer.getChildCount() == 0 && !viewer.isLayoutRequested());
        assertEquals(0, viewer.getAdapter().getItemCount());
        // The temp folder is removed as a whole while other files in the app's files directory
        // stay.
        assertFalse(new File(screen.getFilesDir(), "temp").exists());
        assertTrue(appData.exists());
    }

    @Test
    public void scrollingFollowsThePageInView() throws Exception {
        loadAndWait("sample.pdf");
        drag(0, -300);
        waitFor(this::rendered);
        // A 300-pixel drag scrolls by 300 minus the touch slop, hence the looser bound of 250.
        assertTrue(viewer.computeVerticalScrollOffset() > 250);
        assertEquals(List.of("PageChanged", 2, 3), last("PageChanged"));
        pdf.MoveToPage(3);
        waitFor(this::rendered);
        assertEquals(List.of("PageChanged", 3, 3), last("PageChanged"));
        pdf.ScrollTo(0, 0);
        waitFor(this::rendered);
        assertEquals(List.of("PageChanged", 1, 3), last("PageChanged"));
        pdf.ScrollBy(0, 100);
        waitFor(this::rendered);
        assertEquals(List.of("PageChanged", 2, 3), last("PageChanged"));
        pdf.ScrollTo(0, 500);
        waitFor(this::rendered);
        assertEquals(500, viewer.computeVerticalScrollOffset());
        int count = screen.events.size();
        pdf.ScrollTo(0, 500);
        waitFor(this::rendered);
        assertEquals(500, viewer.computeVerticalScrollOffset());
        // Scrolling to where the view already is adds no events, not even a PageChanged.
        assertEquals(count, screen.events.size());
    }

    @Test
    public void zoomTogglesAndStaysInsideItsLimits() throws Exception {
        loadAndWait("sample.pdf");
        doubleTap();
        // A double tap goes straight to MaxZoom, 3, set in setUp.
        assertEquals(3, zoom()[Matrix.MSCALE_X], 0);
        drag(5000, 5000);
        // Dragging far toward the top left is clamped so that the content's edge stays at 0.
        assertEquals(0, zoom()[Matrix.MTRANS_X], 0);
        assertEquals(0, zoom()[Matrix.MTRANS_Y], 0);
        drag(-5000, -5000);
        // At scale 3 the content is three viewer widths wide, so the furthest it can move is -(3 -
        // 1) x width, that is -2 x width.
        assertEquals(viewer.getWidth() * -2, zoom()[Matrix.MTRANS_X], 0);
        assertEquals(viewer.getHeight() * -2, zoom()[Matrix.MTRANS_Y], 0);
        doubleTap();
        assertEquals(1, zoom()[Matrix.MSCALE_X], 0);
        pinch();
        pinch();
        pinch();
        // Each pinch spreads the fingers threefold, yet three pinches still end at the 3 limit.
        assertEquals(3, zoom()[Matrix.MSCALE_X], 0);
        doubleTap();
        // The double tap above first returns to scale 1, then with zoom disabled neither gesture
        // changes it.
        pdf.ZoomEnabled(false);
        doubleTap();
        pinch();
        assertEquals(1, zoom()[Matrix.MSCALE_X], 0);
    }

    @Test
    public void horizontalModeLaysPagesSideBySide() throws Exception {
        pdf.DisplayMode("Horizontal");
        loadAndWait("sample.pdf");
        // In horizontal mode a scroll of one viewer width moves to the second page.
        pdf.ScrollBy(viewer.getWidth(), 0);
        waitFor(this::rendered);
        assertEquals(List.of("PageChanged", 2, 3), last("PageChanged"));
        // Switching mode after loading keeps the document, and a vertical scroll of 100 then
        // reports page 3.
        pdf.DisplayMode("Vertical");
        pdf.ScrollBy(0, 100);
        waitFor(this::rendered);
        assertEquals(List.of("PageChanged", 3, 3), last("PageChanged"));
    }

    @Test
    public void dividerIsAddedAndRemoved() {
        // DividerEnabled(true) in setUp added exactly one item decoration.
        assertEquals(1, viewer.getItemDecorationCount());
        pdf.DividerEnabled(false);
        assertEquals(0, viewer.getItemDecorationCount());
        assertFalse(pdf.DividerEnabled());
    }

    @Test
    public void loadsAPdfFromAUrl() throws Exception {
        byte[] body;
        try (InputStream asset = screen.getAssets().open("sample.pdf")) {
            body = asset.readAllBytes();
        }
        // Port 0 lets the system pick a free port on the loopback address; backlog 0 asks for the
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/online.pdf")) {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 without a body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            pdf.LoadOnlinePdf(url + "online.pdf");
            waitFor(() -> !events("PageChanged").isEmpty() && rendered());
            assertEquals(100, last("FileLoadingProgress").get(1));
            assertFalse(events("FileLoaded").isEmpty());
            assertEquals(List.of("PageChanged", 1, 3), last("PageChanged"));
            screen.events.clear();
            // Load also takes a URL; the download is saved under files/temp with the name from the
            // URL's last path segment.
            pdf.Load(url + "online.pdf");
            waitFor(() -> !events("PageChanged").isEmpty() && rendered());
            File download = new File(screen.getFilesDir(), "temp/online.pdf");
            assertTrue(download.exists());
            pdf.Close();
            // Checked right after Close, so the download is deleted before Close returns.
            assertFalse(download.exists());
            pdf.Load(url + "missing.pdf");
            // A 404 gives FileLoadError and empties the adapter, as a broken local file does.
            waitFor(() -> !events("FileLoadError").isEmpty());
            assertEquals(0, viewer.getAdapter().getItemCount());
        } finally {
            // In finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
