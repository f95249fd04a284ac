/*
 * A Swing panel that shows video which libVLC decodes into memory owned by this class, copying
 * each displayed picture into a BufferedImage and painting it scaled. For each video format, setup
 * allocates a native buffer and a matching Java image and registers them by the buffer's native
 * address. lock hands that buffer to the decoder, display copies it into the image's pixels and
 * counts the frame, and cleanup drops it. All shared state is guarded by imageLock. During
 * playback, capturePreview turns recently displayed frames into 160x90 thumbnails in
 * DecodedPreviews. A generation number set by beginPreviews is checked by setup, display and
 * capture, so frames from an older generation are ignored.
 */
package fr.brariren.desktop.media;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

public final class CallbackMediaPlayerComponent extends JPanel {
    /**
     * Guards nativeFrames, the current frame's pixel array and the capture counters; painting also
     * draws under it, so a picture that is only partly copied is never drawn.
     */
    private final Object imageLock = new Object();
    private volatile Frame frame;
    private final MediaPlayer player;
    /**
     * Keyed by the native address of each Frame's buffer, because lock, display and cleanup
     * receive only that address as their opaque pointer.
     */
    private final Map<Long, Frame> nativeFrames = new HashMap<>();
    private final DecodedPreviews previews = new DecodedPreviews();
    private volatile long previewGeneration;
    /**
     * Incremented once per copied picture; capturedSequence holds its value at the last capture or
     * discard, so equal values mean no new picture has arrived since then.
     */
    private long displayedSequence;
    private long capturedSequence;
    /**
     * nanoTime of the last copy; 0 means there is no picture usable for a thumbnail.
     */
    private long displayedNanos;
    /**
     * Position and clock of the previous capturePreview call, used to detect seeks;
     * lastPreviewPosition is -1 until the first call.
     */
    private long lastPreviewClock;
    private long lastPreviewPosition = -1;
    /**
     * Position recorded at a seek; while waitingSeekProgress is set, no thumbnail is taken until
     * playback moves past it.
     */
    private long seekClock = -1;
    private boolean waitingSeekProgress;

    /**
     * Answers the decoder's format with RV32 (4 bytes per pixel) and returns 1 to accept it or 0
     * to refuse; for example, 1920x1080 gives a pitch of 7680 and an 8,294,400-byte buffer.
     */
    final LibVlc.VideoSetup setup = (opaque, chroma, width, height, pitches, lines) -> {
        int wantedWidth = width.getValue();
        int wantedHeight = height.getValue();
        // Reject empty or oversized video formats before allocating native memory.
        if (wantedWidth <= 0 || wantedHeight <= 0 || wantedWidth > 16_384
            || wantedHeight > 16_384 || (long) wantedWidth * wantedHeight > 33_554_432L) {
            return 0;
        }
        try {
            // The allocation happens outside the lock, so the generation is checked again under
            // the lock in case beginPreviews changed it meanwhile.
            Frame next = new Frame(wantedWidth, wantedHeight, previewGeneration);
            synchronized (imageLock) {
                if (next.generation != previewGeneration) return 0;
                chroma.write(0, new byte[]{'R', 'V', '3', '2'}, 0, 4);
                width.setValue(wantedWidth);
                height.setValue(wantedHeight);
                pitches.setInt(0, wantedWidth * 4);
                lines.setInt(0, wantedHeight);
                nativeFrames.put(Pointer.nativeValue(next.memory), next);
                // The buffer address becomes the opaque value that libVLC passes to the later
                // callbacks.
                opaque.setValue(next.memory);
                // The newest format becomes the displayed frame; older frames stay in the map
                // until their cleanup.
                frame = next;
            }
            return 1;
        } catch (OutOfMemoryError outOfMemory) {
            return 0;
        }
    };

    /**
     * Gives the frame's buffer as the single plane and returns it as the picture identifier;
     * returns null when the opaque no longer maps to a frame.
     */
    final LibVlc.VideoLock lock = (opaque, planes) -> {
        synchronized (imageLock) {
            Frame selected = nativeFrames.get(Pointer.nativeValue(opaque));
            if (selected == null) return null;
            planes.setPointer(0, selected.memory);
            return selected.memory;
        }
    };

    final LibVlc.VideoUnlock unlock = (opaque, picture, planes) -> {
    };

    /**
     * Copies only when the picture is the current frame's buffer in the current generation;
     * otherwise it returns without counting the picture or repainting.
     */
    final LibVlc.VideoDisplay display = (opaque, picture) -> {
        synchronized (imageLock) {
            Frame selected = nativeFrames.get(Pointer.nativeValue(opaque));
            if (selected == null || selected != frame || selected.generation != previewGeneration
                    || Pointer.nativeValue(picture) != Pointer.nativeValue(selected.memory)) return;
            selected.memory.read(0, selected.pixels, 0, selected.pixels.length);
            displayedSequence++;
            displayedNanos = System.nanoTime();
        }
        // Runs after imageLock is released, so the player and Swing are not called while the lock
        // is held.
        frameDisplayed();
        repaint();
    };
    private void frameDisplayed() { player.displayedFrame(); }

    /**
     * frame is cleared only if it is still this old frame, so a late cleanup of an earlier format
     * does not blank a newer one.
     */
    final LibVlc.VideoCleanup cleanup = opaque -> {
        synchronized (imageLock) {
            Frame old = nativeFrames.remove(Pointer.nativeValue(opaque));
            if (old != null && frame == old) {
                frame = null;
                displayedNanos = 0;
            }
        }
    };

    private volatile VideoScale scale = VideoScale.FIT;

    public CallbackMediaPlayerComponent(String... arguments) {
        setBackground(Color.BLACK);
        setOpaque(true);
        player = new MediaPlayer(this, arguments);
    }

    /**
     * A null value falls back to FIT.
     */
    public void scale(VideoScale value) { scale = value == null ? VideoScale.FIT : value; repaint(); }
    public VideoScale scale() { return scale; }
    public MediaPlayer mediaPlayer() { return player; }
    /**
     * Previews are cleared first, which advances the generation so any display still in flight is
     * ignored before the player is released.
     */
    public void release() { clearPreviews(); player.release(); synchronized (imageLock) { frame = null; nativeFrames.clear(); } }
    public void clearFrame() { synchronized (imageLock) { frame = null; displayedNanos = 0; } repaint(); }

    /**
     * A new generation empties the thumbnail store and resets all seek and capture state; the
     * already-shown picture is marked as captured so it cannot become the first thumbnail.
     */
    public void beginPreviews(long generation) {
        synchronized (imageLock) {
            previewGeneration = generation;
            previews.reset(generation);
            capturedSequence = displayedSequence;
            displayedNanos = 0;
            lastPreviewPosition = -1;
            lastPreviewClock = 0;
            seekClock = -1;
            waitingSeekProgress = false;
        }
    }
    public void clearPreviews() { beginPreviews(previewGeneration + 1); }
    /**
     * Marks the current picture as used and waits for playback to advance; seekClock of -1 makes
     * the next reported position the seek base.
     */
    public void discardPreviewFrame() {
        synchronized (imageLock) {
            capturedSequence = displayedSequence;
            displayedNanos = 0;
            waitingSeekProgress = true;
            seekClock = -1;
        }
    }

    public void capturePreview(long generation, long positionMs) {
        synchronized (imageLock) {
            if (generation != previewGeneration || positionMs < 0) return;
            long now = System.nanoTime();
            long elapsed = now - lastPreviewClock;
            // elapsed/500,000 is twice the elapsed milliseconds; for calls 1 s apart this allows
            // 2000 + 1000 = 3000 ms forward, and never less than 2500 ms.
            long maximumForward = Math.max(2500L, elapsed / 500_000L + 1_000L);
            // A backward jump, or a forward jump faster than playback, means a seek happened.
            boolean discontinuity = lastPreviewPosition >= 0 && (positionMs < lastPreviewPosition - 2500L
                || positionMs - lastPreviewPosition > maximumForward);
            lastPreviewPosition = positionMs;
            lastPreviewClock = now;
            if (discontinuity) {
                discardPreviewFrame();
                // Overrides the -1 set by discardPreviewFrame so progress is measured from the
                // position reached by the jump.
                seekClock = positionMs;
                return;
            }
            // For example, after a seek to 60,000 ms, a call at 60,000 keeps waiting and a call at
            // 60,400 clears the flag; each of those calls still skips capture and marks the
            // current picture as used.
            if (waitingSeekProgress) {
                if (seekClock < 0) {
                    seekClock = positionMs;
                } else if (positionMs > seekClock) {
                    waitingSeekProgress = false;
                }
                capturedSequence = displayedSequence;
                displayedNanos = 0;
                return;
            }
            if (!previews.needs(generation, positionMs)) return;

            Frame current = frame;
            // Requires a picture from this generation that is newer than the last capture and was
            // copied within the last 1.5 s.
            if (current == null || current.generation != generation || displayedSequence == capturedSequence
                    || displayedNanos == 0 || now - displayedNanos > 1_500_000_000L) return;
            BufferedImage thumbnail = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = thumbnail.createGraphics();
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, 160, 90);
            // Fits the frame into 160x90 with black bars: 640x480 gives ratio min(0.25, 0.1875) =
            // 0.1875, so 120x90 drawn at x = 20.
            double ratio = Math.min(160.0 / current.width, 90.0 / current.height);
            int width = Math.max(1, (int) (current.width * ratio));
            int height = Math.max(1, (int) (current.height * ratio));
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(current.image, (160 - width) / 2, (90 - height) / 2, width, height, null);
            graphics.dispose();
            previews.add(generation, positionMs, thumbnail);
            capturedSequence = displayedSequence;
        }
    }
    /**
     * Returns the stored sample nearest to the position, or null when none lies within 2.5 s.
     */
    public DecodedPreviews.Sample preview(long generation, long positionMs) { return previews.near(generation, positionMs); }
    public long previewBytes() { return previews.bytes(); }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        // frame is read once into a local, so a concurrent cleanup setting it to null cannot break
        // the paint.
        Frame current = frame;
        if (current == null) return;
        Rectangle bounds = scale.bounds(getWidth(), getHeight(), current.width, current.height);
        Graphics2D graphics2D = (Graphics2D) graphics.create();
        try {
            graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            synchronized (imageLock) {
                graphics2D.drawImage(current.image, bounds.x, bounds.y, bounds.width, bounds.height, null);
            }
        } finally { graphics2D.dispose(); }
    }

    /**
     * One per accepted format: the native buffer the decoder writes into, and an image whose pixel
     * array receives the copied picture.
     */
    private static final class Frame {
        final int width;
        final int height;
        final long generation;
        final Memory memory;
        final BufferedImage image;
        final int[] pixels;

        Frame(int width, int height, long generation) {
            this.generation = generation;
            this.width = width;
            this.height = height;
            memory = new Memory((long) width * height * 4);
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // This is the image raster's own array, so memory.read in display updates the image
            // directly.
            pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        }
    }
}
