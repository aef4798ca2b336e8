/*
 * Shows a borderless, always-on-top 640x360 window that loops bundled JPEG frames with a
 * crossfaded seam and plays a bundled WAV in step with them. It draws a glowing title, a subtitle,
 * a progress bar and typed-out status text over the video. The constructor loads resources once
 * per class, starts a daemon decoder thread and builds the window on the event thread, where a 16
 * ms Swing timer drives fades and repaints. Painting publishes the wanted frame index, and the
 * decoder reads it to keep a small set of decoded frames in a concurrent map. Two system
 * properties let a later instance in the same process continue the animation and let handOver()
 * release the older window.
 */
package net.zalneto.launcher;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** A cinematic startup splash for the launcher and client. */
public final class MirageSplash {
    /**
     * Size of the window, every decoded frame, the overlay and offline frames.
     */
    static final int WIDTH = 640;
    static final int HEIGHT = 360;
    /** Black letterbox bars above and below the video. */
    private static final int TOP_BAR = 22, BOTTOM_BAR = 48;

    private static final double FPS = 20.0;   // source frame rate
    private static final int CROSSFADE = 12;  // frames blended across the loop point
    /**
     * Loop slots ahead of the playhead kept decoded, counted from step 0, so nine slots plus their
     * tail partners.
     */
    private static final int DECODE_AHEAD = 8;
    /**
     * Length of both the fade-in and the closing fade; close() disposes at 480 ms, just after the
     * 0.45 s fade reaches zero.
     */
    private static final double FADE_SECONDS = 0.45;
    /**
     * Base gain, clamped to the clip's control range in setGain.
     */
    private static final float VOLUME_DB = -6.0f;
    private static final Color GOLD = new Color(255, 206, 120);
    /**
     * Both properties hold System.nanoTime() readings, which only compare meaningfully within one
     * process.
     */
    private static final String START_PROPERTY = "mirage.splash.t0";
    private static final String VISIBLE_PROPERTY = "mirage.splash.visible";
    /**
     * Raw frame bytes in resource order, filled once by loadResources and then only read.
     */
    private static final List<byte[]> JPEGS = new ArrayList<>();
    private static byte[] wav;
    private static boolean resourcesLoaded;

    private final long started;
    private final boolean continuing;
    /**
     * Written by the decoder thread and read by the paint thread; keys are frame indices in [0,
     * JPEGS.size()).
     */
    private final ConcurrentHashMap<Integer, BufferedImage> decoded = new ConcurrentHashMap<>();
    /**
     * Last loop slot computed by paintClip, handed to the decoder thread through the volatile
     * field.
     */
    private volatile int wanted;
    private volatile boolean running = true;
    private final Title title = new Title("MIRAGE", 74, 15);
    private final Title subtitle = new Title("CASTLE WARS", 13, 9);
    private BufferedImage overlay;
    /**
     * Frame drawn on the previous paint, reused while the wanted frame is still being decoded.
     */
    private BufferedImage lastShown;
    private JWindow window;
    private Timer timer;
    private Clip sound;
    private volatile String status = "";
    private volatile long statusSince = System.nanoTime();
    /**
     * A negative value means unknown progress and switches the status bar to the sweeping comet.
     */
    private volatile double progress = -1;
    /**
     * Stays -1 until close() runs; afterwards it drives the fade-out and blocks a second close.
     */
    private volatile long closingSince = -1;
    private boolean preview;  // frame() builds a synchronous headless preview, no decoder, no GUI

    public MirageSplash() {
        // Resources must be loaded before the decoder thread starts, because that thread reads
        // JPEGS.size() once.
        loadResources();
        String inherited = System.getProperty(START_PROPERTY);
        long now = System.nanoTime();
        long begin = now;
        if (inherited != null) {
            // A malformed value leaves begin equal to now, so this splash fades in afresh.
            try { begin = Long.parseLong(inherited); } catch (NumberFormatException ignored) {}
        }
        // Reuse a start time left by an earlier splash in this process, so the animation
        // continues where it was instead of fading in again; an older one starts afresh.
        continuing = inherited != null && now - begin < 120_000_000_000L;
        started = continuing ? begin : now;
        // Overwrites the property with this instance's start so the next splash can inherit it.
        System.setProperty(START_PROPERTY, Long.toString(started));
        Thread decoder = new Thread(this::decodeLoop, "mirage-frames");
        decoder.setDaemon(true);
        decoder.start();
        try {
            // Builds the window synchronously on the event thread, so window and timer are set
            // when the constructor continues; any failure there lands in the catch below.
            SwingUtilities.invokeAndWait(() -> {
                window = new JWindow();
                Scene scene = new Scene();
                window.setContentPane(scene);
                window.setSize(WIDTH, HEIGHT);
                window.setLocationRelativeTo(null);
                window.setAlwaysOnTop(true);
                try {
                    // Rounded 16-pixel corners; platforms that reject shaped windows simply keep a
                    // rectangular one.
                    window.setShape(new RoundRectangle2D.Double(0, 0, WIDTH, HEIGHT, 16, 16));
                } catch (Throwable ignored) {
                }
                // A continuing splash appears fully opaque, so nothing fades in a second time.
                setOpacity(continuing ? 1f : 0f);
                window.setVisible(true);
                // Frame choice depends on elapsed time, not on how many ticks fire, so a late tick
                // only skips frames.
                timer = new Timer(16, e -> {
                    updateOpacity();
                    scene.repaint();
                });
                timer.start();
            });
            // Marks when this splash became visible; handOver() watches for a newer mark.
            System.setProperty(VISIBLE_PROPERTY, Long.toString(System.nanoTime()));
            // Sound starts after the window so its position matches the animation clock.
            startSound();
        } catch (Throwable ignored) {
            // Carry on without the splash window.
            window = null;
            // With window null, close() and handOver() do nothing; running false stops the decoder
            // loop.
            running = false;
        }
    }

    /**
     * Resetting statusSince restarts the typewriter reveal for the new text.
     */
    public void say(String text) { status = text; statusSince = System.nanoTime(); }
    public void phase(String text) {}
    /**
     * Values above 1 are clamped when the bar is drawn; a negative value returns to the comet.
     */
    public void progress(double fraction) { progress = fraction; }

    public void close() {
        // Sets the fade clock that updateOpacity reads; disposal follows once the fade is
        // complete.
        if (window == null || closingSince >= 0) return;
        closingSince = System.nanoTime();
        Timer killer = new Timer(480, e -> dispose());
        killer.setRepeats(false);
        killer.start();
    }

    /** Waits until another splash marks itself visible and then releases; fades out after 20 seconds otherwise. */
    public void handOver() {
        // The mark is captured at call time, so only a splash that becomes visible after this call
        // counts.
        if (window == null) return;
        String mark = System.getProperty(VISIBLE_PROPERTY);
        long waitingSince = System.nanoTime();
        Timer waiter = new Timer(30, null);
        waiter.addActionListener(e -> {
            String current = System.getProperty(VISIBLE_PROPERTY);
            boolean visible = current != null && !current.equals(mark);
            boolean timedOut = System.nanoTime() - waitingSince > 20_000_000_000L;
            if (!visible && !timedOut) return; // keep waiting
            waiter.stop();
            // A new splash triggers an immediate dispose with no fade; a timeout goes through the
            // fading close().
            if (visible) dispose(); else close();
        });
        waiter.start();
    }

    private void dispose() {
        // Clearing running lets the decoder thread leave its loop at its next check.
        running = false;
        if (timer != null) timer.stop();
        if (sound != null) { sound.stop(); sound.close(); }
        if (window != null) window.dispose();
    }

    private void setOpacity(float value) {
        // On screens without translucency the window stays opaque and fades are skipped; values
        // are clamped to [0, 1].
        try {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            if (device.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.TRANSLUCENT))
                window.setOpacity(Math.max(0f, Math.min(1f, value)));
        } catch (Throwable ignored) {
        }
    }

    private void updateOpacity() {
        // Fade-in example: 0.225 s after start gives 0.225 / 0.45 = 0.5 opacity.
        double seconds = (System.nanoTime() - started) / 1_000_000_000.0;
        float opacity = continuing ? 1f : (float) Math.min(1.0, seconds / FADE_SECONDS);
        if (closingSince >= 0) {
            // Closing overrides the fade-in: 0.225 s after close() gives opacity 0.5, and the gain
            // becomes -6 + 20·log10(0.5) ≈ -12 dB; the 0.001 floor caps the drop at -60 dB so
            // log10 never sees zero.
            opacity = (float) Math.max(0.0,
                    1.0 - ((System.nanoTime() - closingSince) / 1_000_000_000.0) / FADE_SECONDS);
            if (sound != null && sound.isOpen())
                setGain(VOLUME_DB + 20f * (float) Math.log10(Math.max(0.001, opacity)));
        }
        setOpacity(opacity);
    }

    private void startSound() {
        if (wav == null) return;
        try {
            AudioInputStream input = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
            Clip clip = AudioSystem.getClip();
            clip.open(input);
            sound = clip;
            setGain(VOLUME_DB);
            // Elapsed nanoseconds divided by 1000 give the microseconds the clip position uses, so
            // a continuing splash resumes the audio mid-track.
            long position = (System.nanoTime() - started) / 1_000;
            // Start the sound at the animation playhead; skip it if the playhead is already past its end.
            if (position >= clip.getMicrosecondLength()) {
                clip.close();
                sound = null;
                return;
            }
            // Any failure in this method leaves sound null and the animation runs silently.
            clip.setMicrosecondPosition(Math.max(0, position));
            clip.start();
        } catch (Throwable ignored) {
            sound = null;
        }
    }

    private void setGain(float db) {
        try {
            FloatControl gain = (FloatControl) sound.getControl(FloatControl.Type.MASTER_GAIN);
            gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
        } catch (Throwable ignored) {
        }
    }

    static synchronized void loadResources() {
        // The flag is set before reading, so missing resources are not searched for again;
        // synchronized keeps concurrent callers from loading twice.
        if (resourcesLoaded) return;
        resourcesLoaded = true;
        // Reads f000.jpg, f001.jpg and so on until the first missing index; a gap ends the
        // sequence.
        for (int i = 0; ; i++) {
            byte[] jpeg = read(String.format("mirage/f%03d.jpg", i));
            if (jpeg == null) break;
            JPEGS.add(jpeg);
        }
        wav = read("mirage/mirage.wav");
    }

    private static byte[] read(String path) {
        // Path is resolved relative to this class's package; a missing resource or read error
        // gives null.
        try (InputStream input = MirageSplash.class.getResourceAsStream(path)) {
            return input == null ? null : input.readAllBytes();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Decoded frames are far larger than their JPEGs, so only a small ring is kept. */
    private static BufferedImage decode(int index) {
        // Any source size is scaled bilinearly to 640x360; unreadable data returns null and that
        // frame is not stored.
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(JPEGS.get(index)));
            BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = frame.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, WIDTH, HEIGHT, null);
            graphics.dispose();
            return frame;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each pass decodes at most one missing frame, then evicts every frame outside the needed set,
     * so memory stays bounded by that set (at most 19 frames). With no frames the loop never runs.
     */
    private void decodeLoop() {
        int total = JPEGS.size();
        while (running && total > 0) {
            LinkedHashSet<Integer> needed = needed(wanted, total);
            boolean worked = false;
            for (int index : needed) {
                if (decoded.containsKey(index)) continue;
                BufferedImage frame = decode(index);
                if (frame != null) decoded.put(index, frame);
                worked = true;
                break; // re-check `needed` after every decode: the playhead keeps moving mid-burst
            }
            decoded.keySet().removeIf(index -> !needed.contains(index));
            if (!worked) {
                // Sleeps only when a pass found nothing to decode; an interrupt ends the thread.
                try { Thread.sleep(4); } catch (InterruptedException e) { return; }
            }
        }
    }

    private static int loopLength(int total) {
        // Frames past the loop length form the tail that is blended over the start of each cycle.
        // Examples: 100 frames give 100 - min(12, 33) = 88; 6 frames give 6 - 2 = 4; 1 frame gives
        // 1.
        return Math.max(1, total - Math.min(CROSSFADE, total / 3));
    }

    /** Frames to keep decoded: the next few loop slots, their tail-blend partners, and the previous slot. */
    private static LinkedHashSet<Integer> needed(int frame, int total) {
        // Example with 100 frames, cycle 88, frame 85: slots 85, 86, 87, 0–5, tail partners 88–93
        // for slots 0–5, then 84. Insertion order makes the decoder fetch the nearest frames
        // first.
        int cycle = loopLength(total);
        LinkedHashSet<Integer> decodes = new LinkedHashSet<>();
        for (int step = 0; step <= DECODE_AHEAD; step++) {
            int slot = Math.floorMod(frame + step, cycle);
            decodes.add(slot);
            if (cycle + slot < total) decodes.add(cycle + slot);
        }
        decodes.add(Math.floorMod(frame - 1, cycle));
        return decodes;
    }

    /**
     * Repaints from the shared start time, so a continuing splash draws the animation at its
     * current point.
     */
    private final class Scene extends JComponent {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D graphics2D = (Graphics2D) graphics.create();
            MirageSplash.this.paint(graphics2D, (System.nanoTime() - started) / 1_000_000_000.0);
            graphics2D.dispose();
        }
    }

    /** Renders a representative composited frame without starting the audio or decoder threads. */
    static BufferedImage frame(MirageSplash splash, double seconds) {
        // Sets preview on the given instance for good, so frameAt decodes missing frames
        // synchronously without caching them.
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        splash.preview = true;
        splash.paint(graphics, seconds);
        graphics.dispose();
        return image;
    }

    private BufferedImage frameAt(int index) {
        BufferedImage image = decoded.get(index);
        // Outside preview mode this returns null until the decoder thread has stored the frame.
        return image == null && preview ? decode(index) : image;
    }

    void paint(Graphics2D g, double seconds) {
        // Layers are drawn in order: black background, video, overlay with bars, title, subtitle,
        // then status.
        quality(g);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        paintClip(g, seconds);
        if (overlay == null) overlay = makeOverlay();
        g.drawImage(overlay, 0, 0, null);
        // Cubic ease-out over 0.9 s: at 0.45 s, 1 - 0.5³ = 0.875, so the title sits 1.75 px below
        // its final baseline.
        double intro = 1.0 - Math.pow(1.0 - (continuing ? 1.0 : Math.min(1.0, seconds / 0.9)), 3.0);
        title.paint(g, WIDTH / 2.0, 252 + (1 - intro) * 14, seconds, (float) intro);
        subtitle.paintFlat(g, WIDTH / 2.0, 276 + (1 - intro) * 14, GOLD, (float) (intro * 0.9));
        // The status bar and text are drawn with plain, fully opaque SrcOver.
        g.setComposite(AlphaComposite.SrcOver);
        paintStatus(g, seconds);
    }

    /**
     * Example with 100 frames (cycle 88): at 4.5 s the playhead is 90, phase 2, frame 2 is drawn,
     * and tail frame 90 is laid over it at alpha 1 - 2/12 ≈ 0.83. During the first 4.4 s there is
     * no tail, so the clip starts cleanly from frame 0.
     */
    private void paintClip(Graphics2D g, double seconds) {
        int total = JPEGS.size();
        if (total == 0) return; // title and bar still render, just black: never a broken-image icon
        double playhead = Math.max(0, seconds * FPS);
        int cycle = loopLength(total);
        // One modular clock drives the decoded index, the seam weight and the frame the worker prepares.
        double phase = playhead % cycle;
        boolean crossfading = playhead >= cycle;
        int current = (int) Math.floor(phase);
        // Publishing the slot here is what steers the decoder thread toward upcoming frames.
        wanted = current;
        BufferedImage frame = frameAt(current);
        // Reuse the last pixels until the wanted frame is decoded; draw nothing before the first one.
        if (frame == null) frame = lastShown;
        if (frame == null) return;
        lastShown = frame;
        int videoCrop = 8; // rows trimmed off the top of the video
        // The bottom 8 rows left uncovered fall inside the black bottom bar drawn later by the
        // overlay.
        g.drawImage(frame, 0, -videoCrop, null);
        // Sub-frame blend: phase 12.4 lays frame 13 over frame 12 at alpha 0.4.
        double fraction = phase - current;
        // On the last frame, next equals frame, so the blend below is skipped.
        BufferedImage next = frameAt(current + 1 < total ? current + 1 : current);
        // Skip imperceptibly small blends.
        if (next != null && next != frame && fraction > 0.02) {
            Graphics2D blend = (Graphics2D) g.create();
            blend.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) fraction));
            blend.drawImage(next, 0, -videoCrop, null);
            blend.dispose();
        }
        // After the first pass, the frames past the loop point fade out over the start of each cycle.
        int slack = total - cycle;
        if (crossfading && slack > 0 && phase < slack) {
            BufferedImage tail = frameAt(cycle + current);
            if (tail != null) {
                Graphics2D fade = (Graphics2D) g.create();
                fade.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                        (float) (1.0 - phase / slack)));
                fade.drawImage(tail, 0, -videoCrop, null);
                fade.dispose();
            }
        }
    }

    /**
     * Built once on first paint: a vertical darkening from 38% height to alpha 170 at the bottom
     * bar, a radial vignette past 55% of its radius, then opaque top and bottom bars.
     */
    private static BufferedImage makeOverlay() {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D graphics = image.createGraphics();
        quality(graphics);
        graphics.setPaint(new GradientPaint(0, HEIGHT * 0.38f, new Color(0, 0, 0, 0), 0, HEIGHT - BOTTOM_BAR, new Color(0, 0, 0, 170)));
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setPaint(new RadialGradientPaint(WIDTH / 2f, HEIGHT / 2f, WIDTH * 0.75f,
                new float[]{0.55f, 1f}, new Color[]{new Color(0, 0, 0, 0), new Color(0, 0, 0, 150)}));
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, WIDTH, TOP_BAR);
        graphics.fillRect(0, HEIGHT - BOTTOM_BAR, WIDTH, BOTTOM_BAR);
        graphics.dispose();
        return image;
    }

    private void paintStatus(Graphics2D g, double seconds) {
        // The bar sits on the top edge of the bottom black bar, 2 px high.
        int base = HEIGHT - BOTTOM_BAR;
        g.setColor(new Color(255, 206, 120, 45));
        g.fillRect(0, base, WIDTH, 2);
        if (progress >= 0) {
            int width = (int) (WIDTH * Math.min(1.0, progress));
            g.setPaint(new GradientPaint(0, 0, new Color(255, 170, 60), WIDTH, 0, new Color(255, 236, 180)));
            g.fillRect(0, base, width, 2);
        } else {
            /* Without a known progress, a comet sweeps across the bar repeatedly. */
            int x = (int) ((seconds * 0.6) % 1.0 * (WIDTH + 160)) - 160;
            g.setPaint(new GradientPaint(x, 0, new Color(255, 206, 120, 0), x + 160, 0, GOLD));
            g.fillRect(Math.max(0, x), base, 160 + Math.min(0, x), 2);
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        String text = status.toUpperCase();
        // Reveals 70 characters per second since the last say(); 0.1 s shows 7 characters.
        int visible = (int) Math.min(text.length(), ((System.nanoTime() - statusSince) / 1_000_000_000.0) * 70);
        g.setColor(new Color(235, 228, 210, 220));
        float x = 22;
        // Characters are drawn one at a time so that 1.6 px of extra tracking can be added after
        // each.
        for (char ch : text.substring(0, Math.max(0, visible)).toCharArray()) {
            g.drawString(String.valueOf(ch), x, base + 28);
            x += g.getFontMetrics().charWidth(ch) + 1.6f;
        }
        if (progress >= 0) {
            // Right-aligned 22 px from the edge; 0.456 is shown as 46%.
            String percent = (int) Math.round(progress * 100) + "%";
            g.setColor(GOLD);
            g.drawString(percent, WIDTH - 22 - g.getFontMetrics().stringWidth(percent), base + 28);
        }
    }

    /**
     * Shared quality hints for every Graphics2D used here.
     */
    private static void quality(Graphics2D graphics) {
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
    }

    /** Title text with a blurred blue glow, gradient fill, drop shadow and a moving glint. */
    private static final class Title {
        private final String text;
        private final float size;
        private final float tracking;
        /**
         * Shape, image and origin are computed lazily; the origin is the pixel in the image where
         * the shape's horizontal center and baseline lie.
         */
        private Shape shape;
        private BufferedImage image;
        private int originX, originY;

        Title(String text, float size, float tracking) {
            this.text = text;
            this.size = size;
            this.tracking = tracking;
        }

        private Shape shape() {
            // Each character becomes its own glyph, with the tracking added after its advance. The
            // union is centered on x = 0 by its bounds, so the trailing tracking does not shift
            // it, and the baseline stays at y = 0.
            if (shape == null) {
                Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size));
                FontRenderContext context = new FontRenderContext(null, true, true);
                Area area = new Area();
                double x = 0;
                for (char ch : text.toCharArray()) {
                    GlyphVector vector = font.createGlyphVector(context, String.valueOf(ch));
                    area.add(new Area(vector.getOutline((float) x, 0)));
                    x += vector.getGlyphMetrics(0).getAdvance() + tracking;
                }
                shape = AffineTransform.getTranslateInstance(-area.getBounds2D().getCenterX(), 0).createTransformedShape(area);
            }
            return shape;
        }

        private BufferedImage image() {
            if (image == null) {
                Rectangle2D bounds = shape().getBounds2D();
                // Margin leaves room for the glow. For size 74 the margin is 33 px and the blur
                // radius is 11; for size 13 they are 5 and 2.
                int margin = (int) (size * 0.45);
                int width = (int) Math.ceil(bounds.getWidth()) + margin * 2;
                int height = (int) Math.ceil(bounds.getHeight()) + margin * 2;
                originX = (int) Math.round(margin - bounds.getX());
                originY = (int) Math.round(margin - bounds.getY());
                BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D graphics = mask.createGraphics();
                quality(graphics);
                graphics.translate(originX, originY);
                graphics.setColor(new Color(30, 110, 255));
                graphics.fill(shape());
                graphics.setStroke(new BasicStroke(size * 0.08f));
                graphics.draw(shape());
                graphics.dispose();
                int radius = Math.max(2, (int) (size * 0.16));
                // Two blur passes widen the glow; drawing the mask again at 0.6 below strengthens
                // it.
                mask = blur(blur(mask, radius), radius);
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
                Graphics2D art = image.createGraphics();
                quality(art);
                art.drawImage(mask, 0, 0, null);
                art.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                art.drawImage(mask, 0, 0, null);
                art.setComposite(AlphaComposite.SrcOver);
                art.translate(originX, originY);
                // Drop shadow offset 5% of size downward, 3.7 px for size 74.
                art.translate(0, size * 0.05);
                art.setColor(new Color(0, 8, 30, 200));
                art.fill(shape());
                art.translate(0, -size * 0.05);
                art.setPaint(new GradientPaint(0, (float) bounds.getY(), Color.WHITE,
                        0, (float) bounds.getMaxY(), new Color(255, 214, 140)));
                art.fill(shape());
                art.setStroke(new BasicStroke(Math.max(1f, size * 0.022f)));
                art.setColor(new Color(10, 30, 80, 200));
                art.draw(shape());
                art.dispose();
            }
            return image;
        }

        void paint(Graphics2D g, double centerX, double baseline, double seconds, float alpha) {
            if (alpha <= 0) return;
            BufferedImage rendered = image();
            Graphics2D graphics = (Graphics2D) g.create();
            quality(graphics);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Aligning the cached origin with centerX and baseline places the shape exactly as
            // paintFlat would.
            graphics.drawImage(rendered, (int) Math.round(centerX) - originX, (int) Math.round(baseline) - originY, null);
            // The glint sweeps during the first 1.1 s of every 3.5 s. At 0.55 s the value is 0.5,
            // which puts the band at the shape's horizontal center, since position = x - 80 +
            // 0.5·(w + 160).
            double glint = (seconds % 3.5) / 1.1;
            if (glint < 1.0) {
                Rectangle2D bounds = shape().getBounds2D();
                double position = bounds.getX() - 80 + glint * (bounds.getWidth() + 160);
                graphics.translate(centerX, baseline);
                // The band is clipped to the glyph outline, skewed by -18°, and peaks in
                // brightness at position through the cyclic gradient.
                graphics.clip(shape());
                graphics.rotate(Math.toRadians(-18), position, 0);
                graphics.setPaint(new GradientPaint((float) position - 26, 0, new Color(255, 255, 255, 0), (float) position, 0, new Color(255, 255, 255, 230), true));
                graphics.fill(new Rectangle2D.Double(position - 26, bounds.getY() - 40, 52, bounds.getHeight() + 80));
            }
            graphics.dispose();
        }

        void paintFlat(Graphics2D g, double centerX, double baseline, Color color, float alpha) {
            // Lighter path without the glow image: a solid shape with a 1.5 px shadow, used for
            // the subtitle.
            if (alpha <= 0) return;
            Graphics2D graphics = (Graphics2D) g.create();
            quality(graphics);
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            graphics.translate(centerX, baseline);
            graphics.translate(0, 1.5);
            graphics.setColor(new Color(0, 0, 0, 180));
            graphics.fill(shape());
            graphics.translate(0, -1.5);
            graphics.setColor(color);
            graphics.fill(shape());
            graphics.dispose();
        }
    }

    private static BufferedImage blur(BufferedImage input, int radius) {
        // Separable Gaussian with sigma = radius / 2, normalised so the weights sum to 1 and
        // overall alpha is preserved. EDGE_NO_OP leaves edge pixels within the radius unblurred,
        // which the image() margin keeps clear of the shape. Radius 2 gives a 5-tap kernel with
        // sigma 1.
        int size = radius * 2 + 1;
        float[] data = new float[size];
        float sigma = radius / 2f, total = 0;
        for (int i = 0; i < size; i++) {
            float value = i - radius;
            data[i] = (float) Math.exp(-(value * value) / (2 * sigma * sigma));
            total += data[i];
        }
        for (int i = 0; i < size; i++) data[i] /= total;
        BufferedImage horizontal = new ConvolveOp(new Kernel(size, 1, data), ConvolveOp.EDGE_NO_OP, null).filter(input, null);
        return new ConvolveOp(new Kernel(1, size, data), ConvolveOp.EDGE_NO_OP, null).filter(horizontal, null);
    }

    /** Renders the application icon at the given size, laid out on a 200-unit grid. */
    public static BufferedImage logo(int size) {
        // Loads resources itself because the icon can be rendered without any splash instance.
        loadResources();
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        quality(graphics);
        double scale = size / 200.0;
        // Plate spans 10–190 by 6–156 on the 200-unit grid, an aspect of 180:150 = 1.2.
        RoundRectangle2D.Double plate = new RoundRectangle2D.Double(
                10 * scale, 6 * scale, 180 * scale, 150 * scale, 22 * scale, 22 * scale);
        // A frame near the end of the clip serves as the plate's backdrop.
        BufferedImage towerFrame = JPEGS.isEmpty() ? null : decode(Math.max(0, JPEGS.size() - 3));
        if (towerFrame != null) {
            Graphics2D art = (Graphics2D) graphics.create();
            quality(art);
            art.clip(plate);
            int frameWidth = towerFrame.getWidth();
            int frameHeight = towerFrame.getHeight();
            // Takes a centered source strip 1.2 times as wide as it is high to match the plate: a
            // 640x360 frame gives source x 104–536.
            int crop = (int) (frameHeight * 1.2);
            art.drawImage(towerFrame, (int) (10 * scale), (int) (6 * scale),
                    (int) (190 * scale), (int) (156 * scale),
                    (frameWidth - crop) / 2, 0, (frameWidth + crop) / 2, frameHeight, null);
            // Darkens the lower part of the plate from y 70 down to its bottom edge.
            art.setPaint(new GradientPaint(0, (float) (70 * scale), new Color(0, 0, 0, 0),
                    0, (float) (156 * scale), new Color(0, 0, 0, 200)));
            art.fill(plate);
            art.dispose();
        }
        graphics.setStroke(new BasicStroke((float) (1.5 * scale)));
        graphics.setColor(new Color(255, 206, 120, 140));
        graphics.draw(plate);
        new Title("MIRAGE", (float) (38 * scale), (float) (6 * scale))
                .paint(graphics, 100 * scale, 176 * scale, 0.4, 1f);
        graphics.dispose();
        return image;
    }
}
