/*
 * Tracks a remote maintenance flag for the desktop client. While the flag is on, it stops playback
 * and downloads and blocks the app behind an application-modal dialog. Status is fetched on one
 * daemon worker at start, every minute while the frame shows, on frame activation and on Retry.
 * Results return to the event thread, where stale ones are dropped by comparing request tokens.
 * The last good status is cached beside the connection file, so a restart during maintenance
 * enforces it before the network answers. enforce begins the stop, and activityChanged decides
 * step by step when the dialog may appear or must give way to the updater.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONObject;

final class Maintenance implements AutoCloseable {
    private final Desktop app;
    private final Path cache;
    private final Transport transport;
    /**
     * A daemon thread, so a hanging fetch cannot keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RALLELIN-status");
        thread.setDaemon(true);
        return thread;
    });
    private final Timer timer;
    private volatile boolean enabled;
    private boolean checking;
    private boolean stopping;
    /**
     * yieldToUpdate means the dialog is hidden so the updater can work.
     */
    private boolean yieldToUpdate;
    private boolean leasesSettled;
    /**
     * leasesSettled becomes true once pending stream leases finished after the current enforcement
     * began. releaseBarrier marks that wait as outstanding, so it is queued only once.
     */
    private boolean releaseBarrier;
    private volatile boolean closed;
    private String message = "";
    private String error = "";
    /**
     * request is incremented per check and by close. Each worker result carries its token and is
     * applied only if still the latest.
     */
    private volatile long request;
    /**
     * enforcement is incremented per enforce, so callbacks from an earlier enforcement are
     * ignored.
     */
    private long enforcement;
    private JDialog dialog;
    private JTextArea text;
    private JButton retry;
    private final WindowAdapter foreground = new WindowAdapter() {
        @Override public void windowActivated(WindowEvent event) { check(); }
    };

    Maintenance(Desktop app) {
        this(app, () -> (JSONObject) Connection.fetch("https://status.example/app-status.json",
                "GET", null, null, 16 * 1024));
    }

    /**
     * The cache is read only if it is a regular file of at most 8 KiB, and only an exact Boolean
     * true enables maintenance. Any read or parse failure is ignored and leaves maintenance off.
     */
    Maintenance(Desktop app, Transport transport) {
        this.app = app;
        this.transport = transport;
        cache = app.connection.file.getParent().resolve("app-maintenance.json");
        try {
            if (Files.isRegularFile(cache) && Files.size(cache) <= 8 * 1024) {
                JSONObject cached = new JSONObject(Files.readString(cache));
                if (Boolean.TRUE.equals(cached.opt("enabled"))) {
                    enabled = true;
                    message = clean(cached.optString("message"));
                }
            }
        } catch (Exception ignored) {}
        // Ticks are skipped while the frame is not showing.
        timer = new Timer(60_000, event -> { if (app.frame.isShowing()) check(); });
    }

    void start() {
        if (closed) return;
        app.frame.addWindowListener(foreground);
        timer.start();
        // A cached active state is enforced immediately, before the first fetch returns.
        if (enabled) enforce();
        check();
    }

    boolean required() { return !closed && enabled; }

    boolean updateAllowed() { return yieldToUpdate; }

    /**
     * Returns false when maintenance is off. Otherwise it re-evaluates the dialog and returns
     * true.
     */
    boolean guard() {
        if (!required()) return false;
        activityChanged();
        return true;
    }

    private static String clean(String value) {
        // Removes control characters except newline and tab, trims, and keeps at most 600
        // characters.
        String result = value.replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").strip();
        return result.substring(0, Math.min(600, result.length()));
    }

    /**
     * Throws when the schema is not 1, the nested objects are missing, or enabled and message are
     * not a Boolean and a String. The result holds only those two fields, with the message
     * cleaned.
     */
    static JSONObject desktopStatus(JSONObject status) {
        if (status.optInt("schema_version") != 1) throw new IllegalArgumentException("Unknown status schema");
        JSONObject desktop = status.getJSONObject("maintenance").getJSONObject("desktop");
        if (!(desktop.opt("enabled") instanceof Boolean) || !(desktop.opt("message") instanceof String))
            throw new IllegalArgumentException("Invalid desktop status");
        return new JSONObject().put("enabled", desktop.getBoolean("enabled"))
                .put("message", clean(desktop.getString("message")));
    }

    void check() {
        // Only one check runs at a time. render disables Retry while it does.
        if (closed || checking) return;
        checking = true;
        long token = ++request;
        render();
        worker.execute(() -> {
            try {
                JSONObject status = desktopStatus(transport.fetch());
                // This lock matches close's, so no cache write starts once close has returned.
                synchronized (this) {
                    if (closed || token != request) return;
                    try {
                        // The status is written to a temporary file in the same directory, then
                        // moved over the cache, so readers see either the old or the whole new
                        // file. The move falls back to a plain replace where atomic moves are
                        // unsupported, and the finally removes the temporary file if the move
                        // failed.
                        Path partial = Files.createTempFile(cache.getParent(), "maintenance-", ".tmp");
                        try {
                            Connection.secure(partial, false);
                            Files.writeString(partial, status.toString());
                            try {
                                Files.move(partial, cache, StandardCopyOption.ATOMIC_MOVE,
                                        StandardCopyOption.REPLACE_EXISTING);
                            } catch (AtomicMoveNotSupportedException unsupported) {
                                Files.move(partial, cache, StandardCopyOption.REPLACE_EXISTING);
                            }
                        } finally {
                            Files.deleteIfExists(partial);
                        }
                    } catch (Exception failure) { Diagnostics.failure("status_cache_error", failure); }
                }
                SwingUtilities.invokeLater(() -> {
                    if (closed || token != request) return;
                    checking = false;
                    error = "";
                    boolean was = enabled;
                    enabled = status.getBoolean("enabled");
                    message = status.getString("message");
                    // Going from off to on enforces; staying on refreshes the dialog. Any off
                    // result clears the yield, hides the dialog and notifies the updater. Only
                    // going from on to off announces the end and returns to profiles or the
                    // library.
                    if (enabled) {
                        if (!was) enforce();
                        else activityChanged();
                    } else {
                        yieldToUpdate = false;
                        hide();
                        if (app.updates != null) app.updates.activityChanged();
                        if (was) {
                            app.status("La maintenance est terminée.");
                            if (app.profile == null) app.profiles(); else app.restoreLibrary();
                        }
                    }
                });
            } catch (Exception unavailable) {
                Diagnostics.failure("status_error", unavailable);
                SwingUtilities.invokeLater(() -> {
                    if (closed || token != request) return;
                    checking = false;
                    error = "Impossible de vérifier la fin de la maintenance. Vérifiez votre connexion puis réessayez.";
                    activityChanged();
                });
            }
        });
    }

    /**
     * Closes the player and cancels downloads, and notifies the updater if one exists. stopping
     * stays true until a task queued on app.mediaWork has run and handed back to the event thread,
     * which blocks the dialog until then. It also resets the lease wait for this enforcement.
     */
    private void enforce() {
        final long token = ++enforcement;
        app.playbackEpoch++;
        stopping = true;
        leasesSettled = false;
        releaseBarrier = false;
        yieldToUpdate = false;
        if (app.updates != null) app.updates.maintenanceActivated();
        if (app.player != null) app.player.close();
        app.downloads.cancelAll();
        app.mediaWork.execute(() -> SwingUtilities.invokeLater(() -> {
            if (closed || token != enforcement) return;
            stopping = false;
            activityChanged();
        }));
    }

    /**
     * Checks are ordered: maintenance off hides the dialog; stopping or active downloads wait;
     * unsettled leases wait once; an updater with work takes precedence while yielding. Only after
     * all of these does the dialog show.
     */
    void activityChanged() {
        if (!required()) {
            hide();
            return;
        }
        if (stopping || !app.downloads.active.isEmpty()) return;
        if (!leasesSettled) {
            // Wait once for pending stream leases to be released before showing the dialog.
            if (!releaseBarrier) {
                releaseBarrier = true;
                long token = enforcement;
                StreamLease.afterPending(() -> SwingUtilities.invokeLater(() -> {
                    if (closed || token != enforcement) return;
                    releaseBarrier = false;
                    leasesSettled = true;
                    activityChanged();
                }));
            }
            return;
        }
        // The yield holds only while the updater is required or working. Otherwise it is cleared
        // and the dialog returns.
        if (yieldToUpdate && app.updates != null && (app.updates.required() || app.updates.working())) {
            hide();
            app.updates.activityChanged();
            return;
        }
        yieldToUpdate = false;
        show();
    }

    void allowPrivateUpdate() {
        if (!required()) return;
        yieldToUpdate = true;
        hide();
    }

    /**
     * Forces an update check and re-evaluates. If the updater then has nothing to do, the dialog
     * comes straight back.
     */
    private void updates() {
        if (app.updates == null) return;
        yieldToUpdate = true;
        hide();
        app.updates.check(true);
        app.updates.activityChanged();
        activityChanged();
    }

    private void show() {
        // No dialog is built for a frame that is not displayable.
        if (closed || !enabled || !app.frame.isDisplayable()) return;
        if (dialog == null) {
            dialog = new JDialog(app.frame, "RALLELIN — maintenance", Dialog.ModalityType.APPLICATION_MODAL);
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JPanel content = new JPanel(new BorderLayout(0, 20));
            content.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));
            content.setBackground(Desktop.PAPER);
            JLabel title = new JLabel("Nous revenons bientôt");
            title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
            content.add(title, BorderLayout.NORTH);
            text = new JTextArea();
            text.setLineWrap(true);
            text.setWrapStyleWord(true);
            text.setEditable(false);
            text.setFocusable(false);
            text.setOpaque(false);
            text.setForeground(Desktop.INK);
            text.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
            JScrollPane scroll = new JScrollPane(text);
            scroll.setBorder(null);
            scroll.getViewport().setBackground(Desktop.PAPER);
            content.add(scroll);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            actions.setOpaque(false);
            actions.add(Desktop.button("Diagnostic", () -> Diagnostics.offer(app)));
            actions.add(Desktop.button("Mise à jour", this::updates));
            actions.add(Desktop.button("Quitter", () -> app.frame.dispatchEvent(
                    new WindowEvent(app.frame, WindowEvent.WINDOW_CLOSING))));
            retry = Desktop.button("Réessayer", this::check);
            actions.add(retry);
            JPanel footer = new JPanel(new BorderLayout(0, 8));
            footer.setOpaque(false);
            footer.add(actions, BorderLayout.SOUTH);
            JButton candidate = Desktop.button("Version de test privée", () -> {
                if (app.updates != null) app.updates.openCandidateFromGate();
            });
            candidate.setVisible(false);
            if (app.updates != null) app.updates.configureCandidateButton(candidate);
            footer.add(candidate, BorderLayout.NORTH);
            content.add(footer, BorderLayout.SOUTH);
            dialog.setContentPane(content);
            dialog.setSize(710, 380);
            dialog.setLocationRelativeTo(app.frame);
            // A modal setVisible blocks until the dialog closes, so it is deferred. It then
            // rechecks that the same dialog is current and that the gate still allows showing.
            JDialog opening = dialog;
            SwingUtilities.invokeLater(() -> {
                if (dialog == opening && required() && !stopping && !yieldToUpdate) opening.setVisible(true);
            });
        }
        render();
    }

    private void render() {
        if (text == null || dialog == null) return;
        // Falls back to a default text when the message is blank, and appends any error after the
        // reassurance line.
        text.setText((message.isBlank() ? "L’application ordinateur est temporairement en maintenance." : message)
                + "\n\nVotre progression est conservée. Vous pourrez reprendre la lecture après la maintenance."
                + (error.isBlank() ? "" : "\n\n" + error));
        retry.setEnabled(!checking);
    }

    /**
     * Disposes the dialog and drops it, so the next show rebuilds it with the current updater
     * configuration.
     */
    private void hide() {
        if (dialog != null) {
            dialog.dispose();
            dialog = null;
        }
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        // Invalidates any in-flight check, so its result is discarded. shutdownNow also interrupts
        // the worker.
        request++;
        timer.stop();
        app.frame.removeWindowListener(foreground);
        worker.shutdownNow();
        hide();
    }

    interface Transport {
        JSONObject fetch() throws Exception;
    }
}
