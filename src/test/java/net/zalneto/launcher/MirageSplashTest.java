package net.zalneto.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The splash's picture, rendered headless through frame() as a preview. */
class MirageSplashTest {
    static {
        // Set in a static block so it is in place before any AWT class loads; frame() then renders
        // without a display.
        System.setProperty("java.awt.headless", "true");
    }

    /** A splash with no earlier clock, so it fades in from 0 seconds. */
    private static MirageSplash fresh() {
        // Without this, a clock published by an earlier splash in the same JVM would be continued,
        // skipping the fade in.
        System.clearProperty("mirage.splash.t0");
        return new MirageSplash();
    }

    /** The flat placeholder colour of clip frame {@code index}. */
    private static Color clip(int index) throws Exception {
        // Index 2 reads "mirage/f002.jpg"; the frames are flat, so the pixel at 320,100 stands for
        // the whole frame.
        return new Color(ImageIO.read(MirageSplash.class.getResource(String.format("mirage/f%03d.jpg", index))).getRGB(320, 100));
    }

    private static Color mix(Color under, Color over, double alpha) {
        return new Color((int) Math.round(under.getRed() + (over.getRed() - under.getRed()) * alpha),
                (int) Math.round(under.getGreen() + (over.getGreen() - under.getGreen()) * alpha),
                (int) Math.round(under.getBlue() + (over.getBlue() - under.getBlue()) * alpha));
    }

    /** Checks the clip's pixel above the title, clear of the vignette. */
    private static void assertClip(Color expected, BufferedImage image) {
        assertNear(expected, image.getRGB(320, 100));
    }

    /**
     * Up to 3 per channel of difference passes, leaving room for rounding in the blend.
     */
    private static void assertNear(Color expected, int rgb) {
        Color actual = new Color(rgb);
        assertTrue(Math.abs(expected.getRed() - actual.getRed()) <= 3
                && Math.abs(expected.getGreen() - actual.getGreen()) <= 3
                && Math.abs(expected.getBlue() - actual.getBlue()) <= 3, expected + " but was " + actual);
    }

    /** Counts white to gold pixels, the title's fill, in the given rows. */
    private static int titlePixels(BufferedImage image, int top, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = 0; x < image.getWidth(); x++) {
                Color color = new Color(image.getRGB(x, y));
                // Only pixels with red above 230 and green above 200 count, which takes in white
                // through gold.
                if (color.getRed() > 230 && color.getGreen() > 200) count++;
            }
        return count;
    }

    /** Counts lit pixels in a box, such as the status text. */
    private static int lit(BufferedImage image, int left, int top, int right, int bottom) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (new Color(image.getRGB(x, y)).getRed() > 150) count++;
        return count;
    }

    @Test
    void pictureHasLetterboxBarsClipAndTitle() throws Exception {
        BufferedImage image = MirageSplash.frame(fresh(), 0.9);
        for (int x = 0; x < MirageSplash.WIDTH; x++) {
            for (int y = 0; y < 22; y++) assertEquals(0, image.getRGB(x, y) & 0xffffff, "top bar");
            // Rows 312 and 313 hold the progress line.
            for (int y = 314; y < MirageSplash.HEIGHT; y++) assertEquals(0, image.getRGB(x, y) & 0xffffff, "bottom bar");
        }
        assertTrue(new Color(image.getRGB(320, 22)).getBlue() > 100, "clip starts below the top bar");
        // 0.9 s is playhead 18, slot 2 of the four frame loop, past the tail blend.
        assertClip(clip(2), image);
        assertTrue(titlePixels(image, 180, 260) > 500);
    }

    @Test
    void clipLoopsWithItsTailBlendedOverTheStart() throws Exception {
        MirageSplash splash = fresh();
        // First pass: frame 0 alone, then halfway to frame 1.
        assertClip(clip(0), MirageSplash.frame(splash, 0));
        // At 20 frames a second, 0.025 s is playhead 0.5, halfway from frame 0 to frame 1.
        assertClip(mix(clip(0), clip(1), 0.5), MirageSplash.frame(splash, 0.025));
        // Past the loop of four frames, tail frame 4 covers slot 0, and frame 5 lies at half over slot 1.
        assertClip(clip(4), MirageSplash.frame(splash, 0.2));
        assertClip(mix(clip(1), clip(5), 0.5), MirageSplash.frame(splash, 0.25));
        // After the two tail frames, the loop shows its own frames again.
        assertClip(clip(2), MirageSplash.frame(splash, 0.3));
    }

    @Test
    void statusLineShowsTextProgressAndComet() throws Exception {
        MirageSplash splash = fresh();
        splash.progress(0.5);
        splash.say("Checking files");
        // The typewriter reveals 70 characters a second.
        Thread.sleep(300);
        // After 300 ms at 70 characters a second, 21 are revealed, more than the 14 of "Checking
        // files".
        BufferedImage image = MirageSplash.frame(splash, 0.5);
        // Half of the 640 wide picture ends at x 320: columns 300 to 317 on the two bar rows give
        // 36 lit pixels.
        assertEquals(36, lit(image, 300, 312, 318, 314), "bar filled to the left of half");
        assertEquals(0, lit(image, 322, 312, 640, 314), "bar empty to the right of half");
        assertTrue(lit(image, 580, 328, 620, 342) > 20, "50% at the right");
        assertTrue(lit(image, 22, 328, 200, 342) > 50, "status text at the left");

        // A negative progress switches to the comet with no percentage, as the checks below
        // expect.
        splash.progress(-1);
        // At 0.5 s the comet runs from x 80 to its head at 240.
        image = MirageSplash.frame(splash, 0.5);
        assertTrue(lit(image, 200, 312, 240, 314) > 0, "comet head");
        assertEquals(0, lit(image, 250, 312, 640, 314), "nothing filled past the comet");
        assertEquals(0, lit(image, 580, 328, 620, 342), "no percentage");
    }

    @Test
    void laterSplashContinuesTheClockForTwoMinutes() {
        assertEquals(0, titlePixels(MirageSplash.frame(fresh(), 0), 180, 260), "a new splash fades its title in");
        // Without clearing, this splash continues the clock the one above published, so its title
        // is already in.
        assertTrue(titlePixels(MirageSplash.frame(new MirageSplash(), 0), 180, 260) > 500, "a continuing one shows it at once");

        // A clock 200 seconds old is past the two minutes a later splash may continue.
        System.setProperty("mirage.splash.t0", Long.toString(System.nanoTime() - 200_000_000_000L));
        assertEquals(0, titlePixels(MirageSplash.frame(new MirageSplash(), 0), 180, 260), "an older clock is not continued");
        long published = Long.parseLong(System.getProperty("mirage.splash.t0"));
        assertTrue(System.nanoTime() - published < 10_000_000_000L, "the new splash publishes its own clock");
    }

    @Test
    void logoHasClipBackdropInRoundedPlateAndTitle() throws Exception {
        BufferedImage logo = MirageSplash.logo(200);
        assertEquals(200, logo.getWidth());
        assertEquals(200, logo.getHeight());
        // 11,7 lies on the top edge yet inside the rounded corner's cut away area.
        for (int[] corner : new int[][]{{0, 0}, {199, 0}, {0, 199}, {199, 199}, {11, 7}})
            assertEquals(0, logo.getRGB(corner[0], corner[1]) >>> 24, "transparent at " + corner[0] + "," + corner[1]);
        // The backdrop is the third frame from the end, clear of the darkening from y 70 down.
        assertNear(clip(3), logo.getRGB(100, 40));
        assertTrue(titlePixels(logo, 140, 180) > 100, "title under the plate");
    }
}
