/*
 * Gates the desktop client on a server decision about whether the running build may be used with
 * the signed-in token. check() sends the build identity (version code, platform artifact, SHA-256
 * of the running jar) from a single daemon worker thread. An allowed answer becomes a local lease
 * bound by hash to that token and identity, and the outcome is applied under this object's lock
 * before Swing is updated on the event thread. When no valid answer arrives, a lease cached by an
 * earlier successful check can keep access open until its valid_until. A periodic timer and window
 * activation re-run the check, a one-shot timer ends an expired lease, and a rejection pushed by
 * the connection revokes access at once; while access is required, show() replaces the main
 * content with a blocking panel.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongSupplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONObject;

final class VersionAccess implements AutoCloseable {
    static final String DENIED = "Cette version de RALLELIN n'est pas autorisée pour votre foyer. Veuillez installer la version publique pour continuer.";
    static final String CACHE = "version_access";

    /**
     * Computed lazily once and shared by all instances; volatile so the unlocked fast path in
     * installed() only sees a fully built record.
     */
    private static volatile Identity installed;

    /**
     * Double-checked locking: the jar hash is computed at most once. When no running jar is found
     * the hash is empty, and both headers() and Identity.body() then leave the SHA-256 field out.
     */
    static Identity installed() throws Exception {
        Identity value = installed;
        if (value != null) return value;
        synchronized (VersionAccess.class) {
            if (installed == null) {
                Path jar = AppUpdates.runningJar();
                installed = new Identity(AppVersion.CODE, BundleUpdate.platform(), jar == null ? "" : UpdateInstaller.hash(jar));
            }
            return installed;
        }
    }

    /**
     * Only requests whose scheme plus raw authority equal the service origin exactly, and whose
     * path starts with the sync API prefix, get identification headers; every other connection is
     * left untouched. Must run before the connection is opened, since HttpURLConnection refuses
     * request properties once connected.
     */
    static void headers(HttpURLConnection connection) throws Exception {
        URI uri = connection.getURL().toURI();
        boolean site = "https://streaming-app.example".equals(uri.getScheme() + "://" + uri.getRawAuthority());
        if (!site || !uri.getPath().startsWith("/api/sync/")) return;
        Identity identity = installed();
        connection.setRequestProperty("X-Rallelin-App", "desktop");
        connection.setRequestProperty("X-Rallelin-Version", String.valueOf(identity.version));
        connection.setRequestProperty("X-Rallelin-Artifact", identity.artifact);
        if (!identity.hash.isEmpty()) connection.setRequestProperty("X-Rallelin-Sha256", identity.hash);
    }

    private final Desktop app;
    private final Connection connection;
    private final Transport transport;
    private final Identity fixtureIdentity;
    private final LongSupplier clock;
    /**
     * One worker thread serializes launch requests; daemon so a pending check never keeps the JVM
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RALLELIN-version-access");
        thread.setDaemon(true);
        return thread;
    });
    private final Timer timer;
    private final Timer expiry;
    /**
     * Re-checks whenever an observed window becomes active.
     */
    private final WindowAdapter foreground = new WindowAdapter() {
        @Override
        public void windowActivated(WindowEvent event) { check(); }
    };

    private volatile boolean closed;
    private volatile boolean checking;
    private volatile boolean permitted;
    /**
     * Ticket counter: each check, rejection and close increments it, so a worker result whose
     * ticket no longer matches is recognized as stale.
     */
    private volatile long request;
    /**
     * Token that permitted, mode and message currently belong to; a mismatch with the connection
     * token means the state is for another session.
     */
    private volatile String session = "";
    private volatile String mode = "verification_required";
    private volatile JSONObject currentLease = new JSONObject();
    private volatile Identity identity;
    private String message = "Vérification de cette version de RALLELIN…";
    private JPanel panel;
    private JTextArea text;
    private JButton retry;

    VersionAccess(Desktop app) {
        // Default transport posts the identity body to the launch endpoint; the clock returns
        // epoch seconds, the unit used by the lease fields.
        this(app, body -> app.connection.api("POST", "test-releases/desktop/launch", body), null, () -> System.currentTimeMillis() / 1000L);
    }

    VersionAccess(Desktop app, Transport transport, Identity fixtureIdentity, LongSupplier clock) {
        this.app = app;
        this.connection = app.connection;
        this.transport = transport;
        this.fixtureIdentity = fixtureIdentity;
        this.clock = clock;
        // Re-check every 300,000 ms (five minutes). The expiry delay is only a placeholder until
        // scheduleExpiry() sets the real initial delay.
        this.timer = new Timer(300_000, event -> check());
        this.expiry = new Timer(1_000, event -> expire());
        expiry.setRepeats(false);
        // Rejections reported by the connection on other API calls revoke access through
        // rejected(); close() swaps in a no-op.
        connection.onVersionRejected = this::rejected;
    }

    void observe(Window window) {
        // Removing first keeps repeated observe() calls from registering the listener twice.
        window.removeWindowListener(foreground);
        window.addWindowListener(foreground);
    }

    void start() {
        if (closed) return;
        observe(app.frame);
        if (app.player != null) observe(app.player.window);
        timer.start();
        check();
    }

    boolean working() { return checking; }

    /**
     * With an empty token nothing is required. Otherwise access is blocked unless this session was
     * permitted for the current token with a known identity and the lease still passes usable() at
     * the current time.
     */
    boolean required() {
        return !closed && !connection.token.isEmpty()
            && (!permitted || !session.equals(connection.token) || identity == null
                || !usable(currentLease, connection.token, identity, clock.getAsLong()));
    }

    /**
     * Returns true when the caller must stop; a token change since the last check also starts a
     * fresh check.
     */
    boolean guard() {
        if (!required()) return false;
        if (!session.equals(connection.token)) check();
        show();
        return true;
    }

    void check() {
        String token = connection.token;
        long ticket;
        synchronized (this) {
            // A check already in flight makes new triggers return immediately; the stale-result
            // branch below re-runs check() so a token change is not lost.
            if (closed || checking || token.isEmpty() || connection.detached) return;
            checking = true;
            ticket = ++request;
            // A new token resets permission so one session's approval never carries over to
            // another.
            if (!session.equals(token)) {
                session = token;
                permitted = false;
                mode = "verification_required";
                message = "Vérification de cette version de RALLELIN…";
            }
        }
        if (required()) show();
        worker.execute(() -> {
            Identity current = null;
            JSONObject decision = null, lease = new JSONObject();
            boolean offline = false;
            try {
                current = fixtureIdentity == null ? installed() : fixtureIdentity;
                try {
                    decision = transport.launch(current.body());
                } catch (Connection.VersionRejected rejection) {
                    decision = rejection.decision;
                }
                // Only allowed true builds a lease; allowed false is accepted with one of the
                // three known modes. Anything else (missing or non-boolean allowed, unknown mode)
                // is thrown and handled as offline.
                if (Boolean.TRUE.equals(decision.opt("allowed"))) {
                    lease = lease(decision, token, current, clock.getAsLong());
                } else if (!Boolean.FALSE.equals(decision.opt("allowed"))
                    || !Set.of("denied", "public_update_required", "verification_required").contains(decision.optString("mode"))) {
                    throw new IllegalArgumentException("Invalid version decision");
                }
            } catch (Exception ignored) {
                offline = true;
                if (current != null) lease = connection.local(CACHE);
            }
            JSONObject result = decision;
            JSONObject usableLease = lease;
            Identity verifiedIdentity = current;
            boolean failedOffline = offline;
            synchronized (this) {
                // A stale result only releases the busy flag and retries with the current token.
                if (closed || ticket != request || !token.equals(connection.token) || connection.detached) {
                    // Only the worker holding the latest ticket owns the busy flag; an older one
                    // leaves it to the newer check or to rejected().
                    if (ticket == request) {
                        checking = false;
                        if (!closed && !connection.detached && !connection.token.isEmpty()) SwingUtilities.invokeLater(this::check);
                    }
                    return;
                }
                checking = false;
                identity = verifiedIdentity;
                // Even a fresh lease is re-validated here, so permission depends only on usable().
                permitted = verifiedIdentity != null && usable(usableLease, token, verifiedIdentity, clock.getAsLong());
                currentLease = usableLease;
                // An online answer decides the mode and rewrites or clears the cache. Offline, the
                // cache is left untouched and the mode changes only when the cached lease is
                // usable.
                if (!failedOffline) {
                    mode = permitted ? usableLease.getString("mode") : result.optString("mode", "verification_required");
                    try {
                        if (permitted) connection.local(CACHE, usableLease);
                        else connection.removeLocal(CACHE);
                    } catch (Exception ignored) {}
                } else if (permitted) mode = usableLease.getString("mode");
                message = permitted
                    ? (failedOffline ? "Hors connexion · autorisation encore valide." : "")
                    : mode.equals("denied") ? DENIED
                    : mode.equals("public_update_required") ? "Une version publique plus récente est nécessaire pour continuer."
                    : (failedOffline ? "Impossible de vérifier cette version. Connectez cet ordinateur à Internet puis réessayez."
                        : "Cette version ne peut pas être vérifiée. Installez la version publique ou réessayez.");
                boolean finalPermitted = permitted;
                boolean shouldStop = !permitted;
                // A denial stops playback and downloads even if a newer ticket exists, but only
                // the latest ticket may change the screen.
                SwingUtilities.invokeLater(() -> {
                    if (closed || !token.equals(connection.token)) return;
                    if (shouldStop) stopActivity();
                    if (ticket != request) return;
                    expiry.stop();
                    if (finalPermitted) {
                        scheduleExpiry();
                        // If the access panel was on screen, the app navigates back to profiles or
                        // the library once permission arrives.
                        boolean hadAccessScreen = panel != null && panel.getParent() == app.content;
                        panel = null;
                        if (hadAccessScreen) {
                            if (app.profile == null) app.profiles();
                            else app.restoreLibrary();
                        }
                        if (!message.isEmpty()) app.status(message);
                    } else {
                        show();
                        if (mode.equals("public_update_required") && app.updates != null) app.updates.check(false);
                    }
                });
            }
        });
    }

    /**
     * Invoked by the connection when another request is refused for this version. Incrementing
     * request makes any in-flight check result stale, and emptying the lease makes required() true
     * for the current token.
     */
    void rejected(JSONObject decision) {
        String session;
        synchronized (this) {
            if (closed) return;
            request++;
            checking = false;
            permitted = false;
            session = this.session = connection.token;
            currentLease = new JSONObject();
            mode = decision.optString("mode", "verification_required");
            message = mode.equals("denied") ? DENIED
                : mode.equals("public_update_required") ? "Une version publique plus récente est nécessaire pour continuer."
                    : "Cette version ne peut pas être vérifiée. Installez la version publique ou réessayez.";
            try { connection.removeLocal(CACHE); } catch (Exception ignored) {}
        }
        SwingUtilities.invokeLater(() -> {
            if (closed || !session.equals(connection.token)) return;
            stopActivity();
            // A later successful check may already have restored access, so the panel is shown
            // only if still required.
            if (!required()) return;
            expiry.stop();
            show();
            if (mode.equals("public_update_required") && app.updates != null) app.updates.check(false);
        });
    }

    /**
     * The SHA-256 field is sent only when a hash was computed.
     */
    record Identity(int version, String artifact, String hash) {
        JSONObject body() {
            JSONObject body = new JSONObject().put("version_code", version).put("artifact", artifact);
            if (!hash.isEmpty()) body.put("sha256", hash);
            return body;
        }
    }

    interface Transport { JSONObject launch(JSONObject body) throws Exception; }

    /**
     * A lease is usable only for a non-empty token, a beta or public mode, a binding equal to the
     * hash for this token and identity, and now inside [checked_at, valid_until), with a span
     * capped at 86,400 s for beta and 604,800 s for public. Example: beta, checked_at 1,000 and
     * valid_until 87,400 give a span of exactly 86,400, so it is usable until now reaches 87,400.
     * A clock set back before checked_at rejects it.
     */
    static boolean usable(JSONObject decision, String token, Identity identity, long now) {
        String lease = decision.optString("mode");
        long checked = decision.optLong("checked_at", 0), until = decision.optLong("valid_until", 0);
        return !token.isEmpty() && Set.of("beta", "public").contains(lease)
            && binding(token, identity).equals(decision.optString("binding")) && checked > 0 && now >= checked
            && until > now && until - checked <= (lease.equals("beta") ? 86_400 : 604_800);
    }

    /**
     * The server's valid_until must be an integral JSON number in the future; strings or decimals
     * that getLong could coerce are refused by the instanceof test. Example: now 1,000, beta,
     * server valid_until 2,000,000 gives a lease ending at min(87,400, 2,000,000) = 87,400, and
     * checked_at is the local clock, not a server time.
     */
    static JSONObject lease(JSONObject decision, String token, Identity identity, long now) {
        String lease = decision.optString("mode");
        Object rawUntil = decision.opt("valid_until");
        if (!Boolean.TRUE.equals(decision.opt("allowed")) || !Set.of("beta", "public").contains(lease)
            || (!(rawUntil instanceof Integer) && !(rawUntil instanceof Long)) || decision.getLong("valid_until") <= now) {
            throw new IllegalArgumentException("Invalid version authorization");
        }
        int frontEnd = lease.equals("beta") ? 86_400 : 604_800;
        return new JSONObject().put("binding", binding(token, identity)).put("mode", lease)
            .put("checked_at", now).put("valid_until", Math.min(now + frontEnd, decision.getLong("valid_until")));
    }

    /**
     * Newline-joined token, version, artifact and hash, hashed with SHA-256 to hex, so a cached
     * lease matches only the same token and the same build.
     */
    private static String binding(String token, Identity identity) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((token + "\n" + identity.version + "\n" + identity.artifact + "\n" + identity.hash)
                    .getBytes(StandardCharsets.UTF_8)));
        } catch (Exception exception) { throw new IllegalStateException(exception); }
    }

    /**
     * At least one second, converted to milliseconds and capped at Integer.MAX_VALUE. Example:
     * 3,600 s left gives an initial delay of 3,600,000 ms.
     */
    private void scheduleExpiry() {
        long seconds = Math.max(1, currentLease.optLong("valid_until") - clock.getAsLong());
        expiry.setInitialDelay((int) Math.min(Integer.MAX_VALUE, seconds * 1_000));
        expiry.restart();
    }

    private void expire() {
        // If the timer fires while the lease is still usable, it is simply rescheduled.
        if (closed || !permitted) return;
        if (!required()) {
            scheduleExpiry();
            return;
        }
        // Revokes locally before the re-check so the panel appears even if the network is down.
        permitted = false;
        message = "L’autorisation de cette version doit être renouvelée. Connectez cet ordinateur à Internet puis réessayez.";
        stopActivity();
        show();
        check();
    }

    /**
     * Bumps the app's playback epoch and generation counters, closes profile loading and the
     * player, and cancels every download.
     */
    private void stopActivity() {
        app.playbackEpoch++;
        app.generation++;
        app.closeProfileLoading();
        if (app.player != null) app.player.close();
        app.downloads.cancelAll();
    }

    private void show() {
        // Always runs on the event dispatch thread, re-posting itself when called from another
        // thread.
        if (!SwingUtilities.isEventDispatchThread()) { SwingUtilities.invokeLater(this::show); return; }
        if (!required()) return;
        // The panel is built only when absent or no longer attached to the content; otherwise only
        // its message and retry state are refreshed. Building it clears the content and closes the
        // browser and downloads views.
        if (panel == null || panel.getParent() != app.content) {
            app.generation++;
            app.closeProfileLoading();
            if (app.browserView != null) { app.browserView.close(); app.browserView = null; }
            if (app.downloadsView != null) { app.downloadsView.close(); app.downloadsView = null; }
            panel = new JPanel(new BorderLayout(0, 24));
            panel.setOpaque(false); panel.setBorder(BorderFactory.createEmptyBorder(70, 55, 70, 55));
            panel.add(Desktop.title("Accès à RALLELIN"), BorderLayout.NORTH);
            text = new JTextArea(); text.setEditable(false); text.setLineWrap(true);
            text.setWrapStyleWord(true); text.setOpaque(false); text.setFont(Design.font(18, false)); text.setForeground(Desktop.INK);
            panel.add(text, BorderLayout.CENTER);
            JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0)); actions.setOpaque(false);
            actions.add(Desktop.button("Ouvrir le site", () -> {
                // If the system browser cannot be opened, the site address is shown in the status
                // bar instead.
                try { java.awt.Desktop.getDesktop().browse(URI.create("https://streaming-app.example")); }
                catch (Exception ignored) { app.status("https://streaming-app.example"); }
            }));
            actions.add(Desktop.button("Mise à jour", () -> { if (app.updates != null) app.updates.check(true); }));
            retry = Desktop.button("Réessayer", this::check); actions.add(retry);
            panel.add(actions, BorderLayout.SOUTH);
            app.content.removeAll(); app.content.add(panel); app.refresh();
        }
        // Retry stays disabled while a check is in flight.
        text.setText(message); retry.setEnabled(!checking);
    }

    /**
     * Synchronized on the same lock as check(), so incrementing request here makes any in-flight
     * worker result stale; shutdownNow interrupts the worker and the rejection callback becomes a
     * no-op.
     */
    @Override public synchronized void close() {
        if (closed) return;
        closed = true; request++; timer.stop(); expiry.stop();
        app.frame.removeWindowListener(foreground);
        if (app.player != null) app.player.window.removeWindowListener(foreground);
        worker.shutdownNow();
        connection.onVersionRejected = ignored -> {};
    }
}
