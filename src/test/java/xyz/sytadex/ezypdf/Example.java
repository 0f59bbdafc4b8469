/*
 * Runs the show test from a plain main method, so a PDF can be turned into a screenshot without a
 * device. main hands both paths over as system properties and runs the class with JUnitCore. show
 * builds the Screen activity, wires EzyPdf to a FrameLayout, loads the file and pumps the main
 * looper until the screen's loaded flag is set, then draws the decor view into a PNG. The loaded
 * flag is the only state the two share.
 */
package xyz.sytadex.ezypdf;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.appinventor.components.runtime.AndroidViewComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.Form;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * An example screen that does App Inventor's runtime's part, on Robolectric: it creates EzyPdf on
 * a screen with one arrangement, sets the designer defaults, loads the PDF named first on the
 * command line, prints each event as a block would receive it and saves the screen as the PNG
 * named second. Run with: mvn -q test-compile exec:exec -Dpdf=PDF -Dpng=PNG
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Example {
    /**
     * Needs both arguments; with fewer, reading args throws before any test runs.
     */
    public static void main(String[] args) {
        // Static fields don't reach Robolectric's sandbox; system properties do.
        System.setProperty("example.pdf", args[0]);
        System.setProperty("example.png", args[1]);
        Result result = JUnitCore.runClasses(Example.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Exits with 0 only when every test passed, so a calling script can check the status.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The screen's blocks: they print each event, and the load ends at a page or an error. */
    public static class Screen extends Form {
        /**
         * volatile so that the wait loop in show sees a write from whatever thread dispatches the
         * event.
         */
        volatile boolean loaded;

        @Override
        public boolean dispatchEvent(Component component, String eventName, Object[] args) {
            System.out.println(eventName + " " + Arrays.toString(args));
            // Uses |= so that a later, unrelated event never clears the flag once it is set.
            loaded |= eventName.equals("PageChanged") || eventName.equals("FileLoadError");
            return true;
        }
    }

    /**
     * Each round sleeps 10 ms of real time, letting background work progress, then moves the
     * paused main looper 20 ms ahead, running whatever was posted to it by then.
     */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void show() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // An arrangement fills the screen and holds its content in a frame.
        FrameLayout arrangement = new FrameLayout(screen);
        screen.setContentView(arrangement);
        EzyPdf pdf = new EzyPdf(screen);
        pdf.DividerEnabled(true);
        pdf.DistanceBetweenPages(5.0f);
        pdf.MaxZoom(3.0f);
        pdf.ZoomEnabled(true);
        pdf.SinglePage(false);
        pdf.DisplayMode("Vertical");
        pdf.Initialize(new AndroidViewComponent() {
            @Override
            public View getView() {
                return arrangement;
            }
        });
        pdf.Load(System.getProperty("example.pdf"));
        // Gives up after 3000 rounds, at least 30 seconds of sleep, and carries on without
        // failing, so the PNG is still written if no event came.
        for (int i = 0; i < 3000 && !screen.loaded; i++) {
            idle(1);
        }
        // Time for the pages to render and be laid out.
        idle(100);
        View view = screen.getWindow().getDecorView();
        // With 360 x 640 dp at density 2 the decor view, and so the bitmap, is at most 720 x 1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("example.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
