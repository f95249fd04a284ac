/*
 * Shows a loading screen with a spinning wordmark, an arc spinner and a progress caption, and can
 * play one intro video over it. The video component is built and started on a single background
 * thread, but it is attached and shown on the event thread. The intro ends when the video
 * finishes, fails or passes a time limit. The `intro`, `closed` and `video` fields are shared by
 * those paths and re-checked at each step, so late callbacks do nothing. A continuation handed to
 * `ready` is held back until the intro ends.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.CallbackMediaPlayerComponent;
import fr.brariren.desktop.media.MediaPlayer;
import fr.brariren.desktop.media.MediaPlayerEventAdapter;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Arc2D;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class ProfileLoadingPanel extends JPanel implements AutoCloseable {
    /**
     * Single daemon thread that creates, starts, stops and releases video components, so slow
     * media calls stay off the event thread and never keep the JVM alive.
     */
    private final ExecutorService media = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RALLELIN-intro");
        thread.setDaemon(true);
        return thread;
    });
    private CallbackMediaPlayerComponent video;
    private Timer introLimit;
    private boolean intro, closed;
    private Runnable ready;
    private final JLabel introCaption = new JLabel("Actualisation des playlists", SwingConstants.CENTER);
    private final VideoFactory factory;
    private boolean attempted;
    private String caption = "Actualisation des playlists";
    private Shape logoShape;
    private int logoSize;
    private final long started = System.nanoTime();
    /**
     * Animation tick of about 60 frames per second. It repaints only a band from 180 px above the
     * vertical centre to 60 px below it, and skips the repaint while the panel is hidden.
     */
    private final Timer timer = new Timer(16, event -> {
        if (isShowing()) repaint(0, Math.max(0, getHeight() / 2 - 180), getWidth(), 240);
    });

    /**
     * Records elapsed whole milliseconds, clamped at zero, inside the metric name itself; a start
     * 250 ms ago with name video_init gives refresh_video_init_ms_250.
     */
    static void timing(String name, long started) {
        Diagnostics.record("startup", "refresh_" + name + "_ms_" + Math.max(0, (System.nanoTime() - started) / 1_000_000));
    }

    void intro() { intro("https://media.example/intro.mp4"); }

    /**
     * Runs at most once per panel, guarded by `attempted`. An 8-second fallback timer ends the
     * intro even if the video never reports playing.
     */
    void intro(String source) {
        if (closed || attempted) return;
        attempted = true;
        intro = true;
        long started = System.nanoTime();
        introLimit = new Timer(8000, event -> finishIntro());
        introLimit.setRepeats(false);
        introLimit.start();
        // The background thread blocks on `attach.get()` until the event thread has attached the
        // component, and only then starts playback, so media events always find `video` set.
        media.execute(() -> {
            CallbackMediaPlayerComponent created = null;
            boolean attached = false;
            try {
                created = factory.create();
                timing("video_init", started);
                CallbackMediaPlayerComponent target = created;
                FutureTask<Boolean> attach = new FutureTask<>(() -> {
                    // Gives up if the panel closed or the intro ended while the component was
                    // being created; the finally block then releases the unused component.
                    if (closed || !intro) return false;
                    video = target;
                    video.setVisible(false);
                    add(video, BorderLayout.CENTER);
                    video.mediaPlayer().events().addMediaPlayerEventListener(new MediaPlayerEventAdapter() {
                        @Override public void playing(MediaPlayer mediaPlayer) {
                            SwingUtilities.invokeLater(() -> {
                                // Ignores a late playing event from a component that has since
                                // been replaced or released.
                                if (closed || !intro || video != target) return;
                                timer.stop();
                                video.setVisible(true);
                                introCaption.setVisible(true);
                                // Once playback really starts, the 8-second limit is replaced by a
                                // 60-second one, counted from now.
                                introLimit.setInitialDelay(60_000);
                                introLimit.restart();
                                revalidate();
                                timing("intro_playing", started);
                            });
                        }
                        @Override public void finished(MediaPlayer mediaPlayer) {
                            SwingUtilities.invokeLater(() -> { if (video == target) finishIntro(); });
                        }
                        @Override public void error(MediaPlayer mediaPlayer) {
                            SwingUtilities.invokeLater(() -> { if (video == target) finishIntro(); });
                        }
                    });
                    revalidate();
                    return true;
                });
                SwingUtilities.invokeLater(attach);
                attached = attach.get();
                if (attached) target.mediaPlayer().media().play(source);
            } catch (Throwable throwable) {
                // Any failure in creation, attachment or playback ends the intro so the loading
                // screen and any held continuation still proceed.
                SwingUtilities.invokeLater(this::finishIntro);
            } finally {
                if (created != null && !attached) created.release();
            }
        });
    }

    /**
     * While the intro is running, only the latest continuation is kept and run by finishIntro;
     * otherwise it runs at once on the caller's thread.
     */
    void ready(Runnable continuation) {
        if (closed) return;
        if (intro) { ready = continuation; introCaption.setText("Votre contenu est prêt"); }
        else continuation.run();
    }

    /**
     * Idempotent: the `intro` flag makes a second call from a timer, error or finish event return
     * early. The continuation is cleared before it runs, so it runs once.
     */
    private void finishIntro() {
        if (closed || !intro) return;
        intro = false;
        releaseIntro();
        introCaption.setVisible(false);
        timer.start();
        revalidate();
        repaint();
        Runnable next = ready;
        ready = null;
        if (next != null) next.run();
    }

    private void releaseIntro() {
        if (introLimit != null) introLimit.stop();
        CallbackMediaPlayerComponent video = this.video;
        this.video = null;
        if (video != null) {
            remove(video);
            // Stopping and releasing happen on the media thread; the finally block releases the
            // component even if stop throws.
            media.execute(() -> {
                try { video.mediaPlayer().controls().stop(); } finally { video.release(); }
            });
        }
    }

    /**
     * The percentage is integer and clamped to 0..100, and is left out when total is zero; done 3
     * of total 8 gives 300 / 8 = 37, shown as "· 37 %".
     */
    void progress(int done, int total, boolean catalog) {
        caption = (catalog ? "Ouverture du catalogue" : "Actualisation des playlists")
                + (total > 0 ? " · " + Math.min(100, Math.max(0, done * 100 / total)) + " %" : "");
        getAccessibleContext().setAccessibleName("RALLELIN · " + caption);
        introCaption.setText(caption);
        repaint();
    }

    ProfileLoadingPanel() {
        this(null);
    }

    ProfileLoadingPanel(Runnable cancel) {
        this(cancel, () -> new CallbackMediaPlayerComponent("--quiet", "--no-video-title-show"));
    }

    ProfileLoadingPanel(Runnable cancel, VideoFactory factory) {
        this.factory = factory;
        setLayout(new BorderLayout());
        JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setOpaque(false);
        introCaption.setFont(Design.font(14, false));
        introCaption.setForeground(Desktop.INK);
        introCaption.setVisible(false);
        bar.add(introCaption);
        // With a null cancel action, no cancel button is added.
        if (cancel != null) bar.add(Desktop.button("Annuler l’actualisation", cancel), BorderLayout.EAST);
        bar.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));
        add(bar, BorderLayout.SOUTH);
        setBackground(new Color(0x080E1B));
        getAccessibleContext().setAccessibleName("RALLELIN · Actualisation des playlists");
        timer.start();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        double time = (System.nanoTime() - started) / 1_000_000_000.0;
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // Logo height is a seventh of the width, clamped to 36..96; a width of 420 gives 60, a
        // width of 1200 gives 96.
        int logo = Math.min(96, Math.max(36, getWidth() / 7));
        // The glyph outline is rebuilt only when the size changes, not on every frame.
        if (logoShape == null || logoSize != logo) {
            logoSize = logo;
            GlyphVector vector = new Font(Font.SANS_SERIF, Font.BOLD, logo)
                    .createGlyphVector(new FontRenderContext(null, true, true), "RALLELIN");
            logoShape = vector.getOutline();
        }
        Graphics2D mark = (Graphics2D) g.create();
        mark.translate(cx, cy - 65);
        // The horizontal scale follows a cosine with a 4.2-second period. It passes through zero
        // and goes negative, so the word narrows, mirrors and widens again like a turning coin.
        mark.scale(Math.cos(time * Math.PI * 2 / 4.2), 1);
        // Shifts the outline so its horizontal centre sits on cx, whatever the width of the text.
        mark.translate(-logoShape.getBounds2D().getCenterX(), 0);
        mark.setColor(new Color(0xE50914));
        mark.fill(logoShape);
        mark.dispose();
        g.setColor(new Color(0xFF304E));
        g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // A 52 px arc of 265 degrees whose start angle moves 260 degrees per second.
        g.draw(new Arc2D.Double(cx - 26, cy - 10, 52, 52, -time * 260, 265, Arc2D.OPEN));
        g.setColor(Desktop.INK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        g.drawString(caption, cx - g.getFontMetrics().stringWidth(caption) / 2, cy + 88);
        g.dispose();
    }

    /**
     * Idempotent. Dropping `ready` means a held continuation never runs after close. releaseIntro
     * must come before shutdown, because its release task is submitted to the executor.
     */
    @Override
    public void close() {
        if (closed) return;
        closed = true;
        ready = null;
        timer.stop();
        releaseIntro();
        media.shutdown();
    }

    /**
     * Lets a different video component be supplied to the constructor in place of the default one.
     */
    interface VideoFactory {
        CallbackMediaPlayerComponent create();
    }
}
