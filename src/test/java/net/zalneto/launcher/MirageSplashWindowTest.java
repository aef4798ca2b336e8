package net.zalneto.launcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.Arrays;
import java.util.List;

import javax.swing.JWindow;

import org.junit.jupiter.api.Test;

/** close() and handOver() on real splash windows; needs a display, such as xvfb-run's. */
class MirageSplashWindowTest {
    private Window window;

    /** Creates a splash and keeps the window it shows in {@link #window}. */
    private MirageSplash show() {
        List<Window> before = Arrays.asList(Window.getWindows());
        MirageSplash splash = new MirageSplash();
        // Only a JWindow absent before construction counts, so windows of earlier splashes are not
        // picked up.
        window = Arrays.stream(Window.getWindows())
                .filter(shown -> shown instanceof JWindow && !before.contains(shown)).findFirst().orElseThrow();
        assertTrue(window.isShowing());
        return splash;
    }

    @Test
    void closeDisposesTheWindowOnceItsFadeHasRun() throws Exception {
        MirageSplash splash = show();
        splash.close();
        // Still showing at 200 ms but gone by 800 ms, so the fade out ends between those times.
        Thread.sleep(200);
        assertTrue(window.isShowing(), "still fading out");
        Thread.sleep(600);
        assertFalse(window.isDisplayable());
    }

    @Test
    void handOverWaitsForTheNextSplashOrTwentySeconds() throws Exception {
        MirageSplash first = show();
        Window firstWindow = window;
        first.handOver();
        Thread.sleep(300);
        assertTrue(firstWindow.isShowing(), "stays until another splash shows");
        MirageSplash second = show();
        Thread.sleep(300);
        // Showing the second splash is what ends the first one's hand over.
        assertFalse(firstWindow.isDisplayable(), "gone once the second splash shows");
        assertTrue(window.isShowing());

        // With no newer splash, the second one fades out after 20 seconds.
        second.handOver();
        // 19 s and then 21 s bracket the twenty second limit from handOver().
        Thread.sleep(19_000);
        assertTrue(window.isShowing());
        Thread.sleep(2_000);
        assertFalse(window.isDisplayable());
    }
}
