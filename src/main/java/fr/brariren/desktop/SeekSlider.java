/*
 * Horizontal seek bar that maps a playback position onto a fixed 0 to 1,000,000 slider range. It
 * paints a position fill, green cached-range markers and an optional cache label above the rail.
 * While the pointer hovers or drags, it shows a floating preview card. playback() raises
 * playbackUpdate around setValue so the change listener does not echo player ticks back as seeks.
 * A left press marks the value as adjusting, so onSeek fires only when the press is released. The
 * card uses the decoded-frame lookup wired by previews() and closes when the owning window moves,
 * resizes, loses focus, iconifies or closes, or when the bar is disabled or stops showing.
 */
package fr.brariren.desktop;

import com.rallelin.android.offline.ContinuityCache;

import fr.brariren.desktop.media.DecodedPreviews;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.LongFunction;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/** Barre de lecture : piste, cache local en vert et aperçu vignette + horodatage tiré des
 *  images déjà décodées (aucune vignette inventée pour les positions jamais vues). */
final class SeekSlider extends JSlider {
    /**
     * True only while playback() writes the value, so the change listener can tell player-driven
     * moves from user seeks.
     */
    private boolean playbackUpdate;
    /**
     * Set between a left press and its release; it routes drag and release events to point() and
     * keeps the preview open if the pointer leaves the bar mid-drag.
     */
    private boolean dragging;
    private DoubleConsumer onSeek = d -> {};
    /**
     * Maps a millisecond position to a decoded sample or null; while this lookup is unset,
     * previewAt never shows a card.
     */
    private LongFunction<DecodedPreviews.Sample> preview;
    /**
     * Media length in milliseconds, never negative; zero turns off both the cache overlay and the
     * preview.
     */
    private long durationMs;
    /**
     * Flag that, when true, paints the whole track as cached whatever the snapshot holds.
     */
    private boolean completeLocal;
    private ContinuityCache.Snapshot cached;
    private String cacheLabel = "";

    /**
     * Replaces snapshot, completeness flag and label together; a null label becomes empty so
     * paintTrack draws no text, and the accessible description is rebuilt from the label each
     * time.
     */
    void cache(ContinuityCache.Snapshot snapshot, String label, boolean local) {
        cached = snapshot; completeLocal = local;
        cacheLabel = label == null ? "" : label;
        getAccessibleContext().setAccessibleDescription(cacheLabel
                + ". Blanc : position ; vert : cache dont la durée est vérifiée."
                + " Le buffer VLC ne fournit pas de plage temporelle.");
        repaint();
    }

    String cacheLabel() { return cacheLabel; }

    /**
     * && binds tighter than ||, so cached.complete is read only when a snapshot is present; either
     * source alone makes the track paint as fully cached.
     */
    boolean completeCached() { return completeLocal || cached != null && cached.complete; }
    static final Color DISK = new Color(0x37C9AB);
    /**
     * The popup, its card and the window carrying our listeners; hidePreview clears the first two
     * and trackPreviewWindow replaces the third.
     */
    private Popup previewPopup;
    private PreviewCard previewCard;
    private Window previewOwner;
    /**
     * Registered on the owning window for focus and lifecycle events, so the card never floats
     * over an inactive, minimised or closed window.
     */
    private final WindowAdapter previewWindowEvents = new WindowAdapter() {
        @Override public void windowLostFocus(WindowEvent e) { hidePreview(); }
        @Override public void windowIconified(WindowEvent e) { hidePreview(); }
        @Override public void windowClosed(WindowEvent e) { hidePreview(); }
    };
    /**
     * The popup sits at fixed screen coordinates computed in previewAt, so any move or resize of
     * the owning window closes it.
     */
    private final ComponentAdapter previewWindowBounds = new ComponentAdapter() {
        @Override public void componentMoved(ComponentEvent e) { hidePreview(); }
        @Override public void componentResized(ComponentEvent e) { hidePreview(); }
    };

    SeekSlider() {
        // A range of one million gives fine resolution: for a two-hour video each unit is
        // 7,200,000 / 1,000,000 = 7.2 ms.
        super(HORIZONTAL, 0, 1_000_000, 0);
        setToolTipText("Cliquer ou faire glisser pour se déplacer dans la vidéo");
        getAccessibleContext().setAccessibleName("Position de lecture");
        // Sends the value as a fraction of the range, skipping playback() writes, intermediate
        // values during a press and a disabled bar; clearing the adjusting flag on release fires
        // one more change event that carries the final seek.
        addChangeListener(e -> {
            if (!playbackUpdate && !getValueIsAdjusting() && isEnabled()) {
                onSeek.accept(getValue() / (double) getMaximum());
            }
        });
    }

    @Override
    public void updateUI() {
        // Installing the UI here keeps the custom painting when a look-and-feel change calls
        // updateUI again.
        setUI(new BasicSliderUI(this) {
            @Override
            public void scrollByUnit(int direction) {
                // Keyboard steps move a thousandth of the range, never less than one unit: with
                // the 1,000,000 maximum each step is 1,000 units, 0.1% of the media.
                slider.setValue(slider.getValue() + direction * Math.max(1, slider.getMaximum() / 1000));
            }

            @Override
            public void paintTrack(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Top edge of a 6-pixel rail centered vertically in the track rectangle.
                int y = trackRect.y + trackRect.height / 2 - 3;
                // rail de fond
                g2.setColor(new Color(0x393E48));
                g2.fillRoundRect(trackRect.x, y, trackRect.width, 6, 6, 6);
                // avancement : lumière
                g2.setColor(isEnabled() ? Color.WHITE : Design.MUTED);
                // The fill runs from the track start to the x of the current value, clamped at
                // zero width.
                g2.fillRoundRect(trackRect.x, y,
                        Math.max(0, xPositionForValue(getValue()) - trackRect.x), 6, 6, 6);
                // cache local : barre pleine si complet, sinon plages connues
                if (durationMs > 0) {
                    g2.setColor(DISK);
                    if (completeCached()) {
                        g2.fillRect(trackRect.x, y + 3, trackRect.width, 3);
                    } else if (cached != null && cached.durationUs > 0) {
                        for (long[] range : cached.timeRanges) {
                            // Each endpoint is divided by the snapshot's own duration and clamped
                            // to 0..1, so ranges past the end stay inside the track; e.g. a range
                            // of 0 to 30 s over 120 s on a 400-pixel track fills 100 pixels.
                            int x1 = trackRect.x + (int) (trackRect.width
                                    * Math.max(0d, Math.min(1d, (double) range[0] / cached.durationUs)));
                            int x2 = trackRect.x + (int) (trackRect.width
                                    * Math.max(0d, Math.min(1d, (double) range[1] / cached.durationUs)));
                            g2.fillRect(x1, y + 3, Math.max(0, x2 - x1), 3);
                        }
                    }
                }
                if (!cacheLabel.isEmpty()) {
                    g2.setColor(new Color(0xD3D7DF));
                    g2.setFont(Design.font(11, false));
                    String text = cacheLabel;
                    FontMetrics metrics = g2.getFontMetrics();
                    // When the label is wider than the track, trailing code points are dropped
                    // until text plus ellipsis fits; offsetByCodePoints keeps surrogate pairs
                    // whole, and if nothing fits only the ellipsis remains.
                    if (metrics.stringWidth(text) > trackRect.width) {
                        String suffix = "…";
                        while (!text.isEmpty() && metrics.stringWidth(text + suffix) > trackRect.width) {
                            text = text.substring(0, text.offsetByCodePoints(text.length(), -1));
                        }
                        text = text + suffix;
                    }
                    // The baseline sits 7 pixels above the rail but never higher than the ascent,
                    // so the text is not clipped at the component's top.
                    g2.drawString(text, trackRect.x, Math.max(metrics.getAscent(), y - 7));
                }
                g2.dispose();
            }

            @Override
            public void paintThumb(Graphics g) {
                Graphics2D g2 = (Graphics2D) g.create();
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(isEnabled() ? Design.TEXT : Design.MUTED);
                // A 12-pixel disc is centered in the thumb rectangle whatever its size; the
                // 18-pixel ring is added only when the bar has focus and Design.keyboard is set.
                int cx = thumbRect.x + thumbRect.width / 2, cy = thumbRect.y + thumbRect.height / 2;
                g2.fillOval(cx - 6, cy - 6, 12, 12);
                if (hasFocus() && Design.keyboard) {
                    g2.setColor(Design.GREEN);
                    g2.drawOval(cx - 9, cy - 9, 18, 18);
                }
                g2.dispose();
            }
        });
        // Transparent so the parent background shows around the rounded rail.
        setOpaque(false);
    }

    /**
     * The callback receives a fraction from 0 to 1 of the media length.
     */
    void onSeek(DoubleConsumer consumer) { onSeek = consumer; }

    /** Position courante (depuis VLC) ; l'affichage ne bouge pas tant que l'humain grabbe. */
    void playback(long timeMs, long durationMs) {
        // The duration is stored even during a drag so previewAt keeps converting positions; a
        // zero duration closes any open card.
        this.durationMs = Math.max(0, durationMs);
        if (this.durationMs == 0) hidePreview();
        // During a press the thumb follows the pointer, so player ticks are ignored.
        if (getValueIsAdjusting()) return;
        playbackUpdate = true;
        try {
            // Scales time onto the range and clamps it; e.g. 30,000 ms of 120,000 ms gives
            // 250,000. The raw argument is tested, so a negative duration yields 0.
            setValue(durationMs > 0
                    ? (int) Math.max(0, Math.min(getMaximum(), timeMs * getMaximum() / durationMs)) : 0);
        } finally { playbackUpdate = false; }
    }

    /** Branche la consultation des images décodées (vignette réelle ou rien). */
    void previews(LongFunction<DecodedPreviews.Sample> lookup) {
        preview = lookup;
        // pas d'info-bulle Swing par-dessus la carte-vignette
        setToolTipText(null);
        // Hierarchy changes close a card that is no longer showing and move the window listeners
        // to the new ancestor.
        addHierarchyListener(e -> { if (!isShowing()) hidePreview(); trackPreviewWindow(); });
        trackPreviewWindow();
    }

    /**
     * Does nothing when the ancestor window is unchanged, so repeated hierarchy events do not
     * stack listeners; otherwise it detaches from the old window, closes any card and attaches to
     * the new one, if any.
     */
    private void trackPreviewWindow() {
        Window current = SwingUtilities.getWindowAncestor(this);
        if (current == previewOwner) return;
        if (previewOwner != null) {
            // One adapter serves as both focus and window listener: lost focus arrives through the
            // focus listener, iconify and close through the window listener.
            previewOwner.removeWindowFocusListener(previewWindowEvents);
            previewOwner.removeWindowListener(previewWindowEvents);
            previewOwner.removeComponentListener(previewWindowBounds);
        }
        hidePreview();
        previewOwner = current;
        if (previewOwner != null) {
            previewOwner.addWindowFocusListener(previewWindowEvents);
            previewOwner.addWindowListener(previewWindowEvents);
            previewOwner.addComponentListener(previewWindowBounds);
        }
    }

    /**
     * Changes only the completeness flag, keeping the snapshot and label set by cache().
     */
    void completeLocal(boolean complete) { completeLocal = complete; repaint(); }

    // une barre désactivée ne garde pas d'aperçu ouvert
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) hidePreview();
    }

    private void previewAt(MouseEvent e) {
        // Any unmet condition closes an existing card rather than leaving a stale one.
        if (preview == null || !isEnabled() || durationMs <= 0 || !isShowing()) {
            hidePreview();
            return;
        }
        int value = Math.max(0, Math.min(getMaximum(), ((BasicSliderUI) getUI()).valueForXPosition(e.getX())));
        // E.g. value 500,000 on a 600,000 ms video gives 300,000 ms; the division is done in
        // double and rounded.
        long ms = Math.round(value * durationMs / (double) getMaximum());
        var sample = preview.apply(ms);
        // A Popup offers only show and hide, so every pointer move hides the old one and builds a
        // new card and popup.
        hidePreview();
        previewCard = new PreviewCard(ms, sample);
        var preferred = previewCard.getPreferredSize();
        var originOnScreen = getLocationOnScreen();
        var screen = getGraphicsConfiguration().getBounds();
        // Centers the card on the pointer, clamped between the left and right edges of the current
        // screen.
        int screenX = Math.max(screen.x, Math.min(
                screen.x + screen.width - preferred.width,
                originOnScreen.x + e.getX() - preferred.width / 2));
        // Places the card 10 pixels above the bar's top edge, or at the screen top when there is
        // no room.
        int screenY = Math.max(screen.y, originOnScreen.y - preferred.height - 10);
        previewPopup = PopupFactory.getSharedInstance()
                .getPopup(this, previewCard, screenX, screenY);
        previewPopup.show();
    }

    /**
     * With no popup open it only clears the references, so repeated calls are harmless.
     */
    void hidePreview() {
        if (previewPopup != null) previewPopup.hide();
        previewPopup = null;
        previewCard = null;
    }

    /** Formate une durée en h:mm:ss ou m:ss. */
    private static String stamp(long ms) {
        // Negative input becomes 0:00; an hour or more switches to h:mm:ss, e.g. 3,725,000 ms
        // gives 1:02:05 and 65,000 ms gives 1:05. Locale.ROOT fixes the digit format.
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * A vertical card showing the sample's image and the position it was decoded at, then the
     * hovered timecode in larger bold text; without a sample only the timecode appears.
     */
    private static final class PreviewCard extends JPanel {
        PreviewCard(long displayedMs, DecodedPreviews.Sample sample) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBackground(Design.RAISED);
            setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(Design.MUTED),
                    BorderFactory.createEmptyBorder(8, 8, 8, 8)));
            if (sample != null) {
                var image = new JLabel(new ImageIcon(sample.image()));
                image.setAlignmentX(CENTER_ALIGNMENT);
                add(image);
                var provenance = new JLabel("Déjà affiché ≈ " + stamp(sample.positionMs()));
                provenance.setForeground(Design.MUTED);
                provenance.setFont(Design.font(11, false));
                provenance.setAlignmentX(CENTER_ALIGNMENT);
                add(provenance);
            }
            var timecode = new JLabel(stamp(displayedMs));
            timecode.setForeground(Design.TEXT);
            timecode.setFont(Design.font(13, true));
            timecode.setAlignmentX(CENTER_ALIGNMENT);
            add(timecode);
        }
    }

    /** Clic sur la piste : le pouce saute au point visé, le déplacement glisse ; le seek
     *  n'est émis qu'au relâchement. */
    private void point(MouseEvent e) {
        // Jumps straight to the pointer's x instead of paging like the default UI; while
        // adjusting, the listener ignores these changes.
        setValue(((BasicSliderUI) getUI()).valueForXPosition(e.getX()));
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // A left press on an enabled bar is handled and consumed here, so the default track paging
        // and thumb drag never run; adjusting is set before the value moves so no seek fires yet.
        if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e) && isEnabled()) {
            dragging = true; requestFocusInWindow();
            setValueIsAdjusting(true); point(e); previewAt(e); e.consume();
            return;
        }
        if (e.getID() == MouseEvent.MOUSE_RELEASED && dragging) {
            // Order matters: the final point is set while still adjusting, then clearing the flag
            // fires the single change event that reaches onSeek.
            point(e); dragging = false; setValueIsAdjusting(false); hidePreview(); e.consume();
            return;
        }
        // Leaving the bar closes the card only outside a drag, so a drag that strays off the bar
        // keeps its preview.
        if (e.getID() == MouseEvent.MOUSE_EXITED && !dragging) hidePreview();
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // Drags that follow our own press move the thumb and refresh the card; other motion goes
        // to the default handling, and plain moves also refresh the preview.
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && dragging) {
            point(e); previewAt(e); e.consume();
            return;
        }
        if (e.getID() == MouseEvent.MOUSE_MOVED) previewAt(e);
        super.processMouseMotionEvent(e);
    }
}
