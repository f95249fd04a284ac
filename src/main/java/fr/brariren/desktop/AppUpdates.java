/*
 * Checks for a required update and keeps the desktop window behind a modal gate until that update
 * is downloaded, verified and installed. A private candidate release is also offered, but only to
 * an eligible owner profile. Requests run on one daemon worker thread: latest or privateLatest
 * fetches and validates metadata, and prepareJar or prepareBundle stages the files. Each result
 * comes back through SwingUtilities.invokeLater and passes live(), which drops it when the
 * operation counter, token or owner context has changed. accept stores the release in required,
 * activityChanged and showGate decide when the dialog appears, and installPrepared starts a helper
 * JVM and closes the main window.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.json.JSONObject;

/**
 * Holds the gate state (required, prepared, phase, message, busy) and the dialog widgets. close()
 * stops the timers and the worker and clears this state, and most entry points return early once
 * closed is set.
 */
final class AppUpdates implements AutoCloseable {
  /**
   * Version code of the running build; every stable or candidate release is compared against it.
   */
  static final int VERSION = AppVersion.CODE;
  private final Desktop app;
  private final Path current;
  private final Transport transport;
  /**
   * A single thread runs checks, candidate verification and downloads one at a time in submission
   * order. The daemon flag keeps a stalled request from holding the JVM open at exit.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "RALLELIN-updates");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Periodic background check: 6 * 60 * 60 * 1000 = 21,600,000 ms, so the check runs every six
   * hours.
   */
  private final Timer timer;
  /**
   * Polls every second so that a gate held back by playback, downloads or maintenance appears as
   * soon as they end.
   */
  private final Timer idleTimer;
  /**
   * True while a worker request is outstanding. It blocks new checks, and showGate uses it to
   * disable the buttons and show the progress bar.
   */
  private boolean busy;
  private volatile boolean closed;
  /**
   * Incremented when a request starts and whenever pending work must be abandoned. Callbacks
   * compare it with the value they captured and ignore stale results.
   */
  private long operation;
  /**
   * Connection token under which required was accepted; required() compares it with the live
   * token, so a re-association removes the gate.
   */
  private volatile String token = "";
  private String message = "";
  /**
   * Release the application is currently gated on, or null when no update is pending.
   */
  private volatile Release required;
  /**
   * Stable release that was pending when a candidate replaced it; cancelCandidate restores it.
   */
  private Release stableBeforeCandidate;
  /**
   * Downloaded and verified update waiting to be installed. It owns a temporary folder, and for
   * bundles a stage folder, which discardPrepared deletes.
   */
  private Prepared prepared;
  private JDialog dialog;
  private JTextArea explanation;
  private JButton action;
  private JButton cancel;
  private JProgressBar progress;
  /**
   * One of offer, check, download, ready, install or error; it selects the action button label and
   * the progress bar mode.
   */
  private String phase = "offer";

  AppUpdates(Desktop desktop) {
    // Uses the jar this class was loaded from and the HTTP transport; periodic work is enabled.
    this(desktop, runningJar(), new HttpTransport(desktop.connection), true);
  }

  AppUpdates(Desktop desktop, Path installedJar, Transport transport, boolean periodic) {
    this.app = desktop;
    this.current = installedJar;
    this.transport = transport;
    timer = new Timer(6 * 60 * 60 * 1000, event -> check(false));
    idleTimer = new Timer(1000, event -> activityChanged());
    // With no installable jar, or with periodic off, no timer starts and no automatic check runs,
    // although the methods still work when called.
    if (current == null || !periodic) return;
    // Deferred to the event thread so the frame showing check runs after startup. The startup
    // confirmation itself is done on the worker, and its failures are swallowed.
    SwingUtilities.invokeLater(() -> {
      if (!closed && desktop.frame.isShowing()) worker.execute(() -> {
        try {
          UpdateInstaller.confirmStarted(current);
          BundleUpdate.confirmStarted(current);
        } catch (Exception ignored) {
          // Confirmation failures do not block startup.
        }
      });
    });
    timer.start();
    idleTimer.start();
    // Runs a first check immediately instead of waiting for the first six-hour tick.
    check(false);
  }

  /**
   * Returns null when the classes are not loaded from a regular .jar file, for example an exploded
   * classes directory, or when the location cannot be resolved. A null result disables updating
   * everywhere that current is checked.
   */
  static Path runningJar() {
    try {
      Path path = Path.of(Desktop.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // Only a regular .jar file can be updated.
      if (!Files.isRegularFile(path) || !path.toString().endsWith(".jar")) return null;
      // The real path resolves symbolic links, so installers and bundle lookups work on the actual
      // file.
      return path.toRealPath();
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Two response shapes are accepted. With an applications object, only status 200 with allowed,
   * desktop and a matching profile_id passes; without it, status 423 with error parent_required
   * also passes. For example, status 423 together with an applications object returns false.
   */
  static boolean candidateAllowed(JSONObject response, int status, String profile) {
    JSONObject applications = response.optJSONObject("applications");
    if (applications != null) {
      return status == 200 && response.optBoolean("allowed") && applications.optBoolean("desktop")
          && profile.equals(response.optString("profile_id"));
    }
    if (status == 423) return "parent_required".equals(response.optString("error"));
    return status == 200 && response.optBoolean("allowed") && profile.equals(response.optString("profile_id"));
  }

  /**
   * Missing fields default to stable and published: {} yields true, while {"channel":"beta"} or
   * {"published":false} yields false.
   */
  static boolean stable(JSONObject manifest) {
    // A missing channel counts as stable.
    return "stable".equals(manifest.optString("channel", "stable"))
        && "stable".equals(manifest.optString("release_channel", "stable"))
        && manifest.optBoolean("published", true);
  }

  /**
   * With VERSION 40, a version_code of 41 passes, 40 passes only if BundleUpdate.needed reports
   * the bundle must be refreshed, and 39 fails. A missing version_code reads as 0, which fails
   * unless VERSION is at most 0.
   */
  static boolean available(Path installedJar, JSONObject manifest) {
    return stable(manifest) && manifest.optBoolean("updates_enabled", true)
        && manifest.optInt("version_code", 0) >= VERSION
        && (manifest.optInt("version_code", 0) > VERSION || BundleUpdate.needed(installedJar, manifest));
  }

  /**
   * The manifest URL is resolved against the fixed origin, so a relative /downloads/app.jar
   * becomes an absolute https URI. It is refused unless it keeps the same scheme, host and port,
   * has no user info, query or fragment, and has a path of a single file name under /downloads
   * ending in .jar.
   */
  static URI artifact(JSONObject manifest) {
    URI origin = URI.create("https://app.example");
    URI jar = origin.resolve(manifest.getJSONObject("jar").getString("url"));
    if (!"https".equals(jar.getScheme()) || !origin.getHost().equals(jar.getHost())
        || jar.getPort() != origin.getPort() || jar.getUserInfo() != null
        || jar.getQuery() != null || jar.getFragment() != null
        || !jar.getPath().matches("/downloads/[a-zA-Z0-9._-]+\\.jar")) {
      // Propagates to the worker's catch block, where it is reported through failed() or the check
      // error path.
      throw new IllegalArgumentException("Adresse de mise à jour refusée.");
    }
    return jar;
  }

  /**
   * Verification has two stages. Size and SHA-256 must match the manifest's jar entry exactly, and
   * then the jar's own Main-Class and Implementation-Version must match the expected class,
   * version_name and version_code.
   */
  static void verify(Path downloaded, JSONObject manifest) throws Exception {
    JSONObject jar = manifest.getJSONObject("jar");
    if (Files.size(downloaded) != jar.getLong("size_bytes")
        || !UpdateInstaller.hash(downloaded).equals(jar.getString("sha256"))) {
      throw new IOException("Empreinte de mise à jour incorrecte.");
    }
    try (JarFile file = new JarFile(downloaded.toFile())) {
      Attributes attributes = file.getManifest().getMainAttributes();
      if (!"fr.brariren.desktop.Desktop".equals(attributes.getValue("Main-Class"))
          || !manifest.getString("version_name").equals(attributes.getValue("Implementation-Version"))) {
        throw new IOException("Version du fichier incorrecte.");
      }
      // This catches an Implementation-Version string that equals version_name but parses to a
      // code that differs from version_code.
      if (AppVersion.code(attributes.getValue("Implementation-Version")) != manifest.getInt("version_code")) {
        throw new IOException("Version incohérente.");
      }
    }
  }

  /**
   * The manifest is fetched before the token is tested, so an empty token still costs a request
   * but always yields null. Invalid metadata throws instead of returning null, which the callers
   * report as a failed check.
   */
  private Release latest(String token) throws Exception {
    JSONObject manifest = transport.manifest(token);
    if (token.isEmpty() || !available(current, manifest)) return null;
    // version_name must parse to the same code as version_code, or the release is rejected as
    // inconsistent.
    if (AppVersion.code(manifest.getString("version_name")) != manifest.getInt("version_code"))
      throw new IOException("Inconsistent release version");
    // A full bundle update uses the bundle descriptor and its own artifact rules; otherwise the
    // jar entry and artifact() are used.
    boolean full = BundleUpdate.needed(current, manifest);
    JSONObject descriptor = full ? BundleUpdate.available(manifest) : manifest.getJSONObject("jar");
    URI artifact = full ? BundleUpdate.artifact(descriptor) : artifact(manifest);
    long size = descriptor.getLong("size_bytes");
    // Jar downloads are capped at 209,715,200 bytes (200 MiB) and bundles at MAX_ZIP; the hash
    // must be 64 lowercase hex characters.
    if (size <= 0 || size > (full ? BundleUpdate.MAX_ZIP : 209_715_200L)
        || !descriptor.getString("sha256").matches("[a-f0-9]{64}"))
      throw new IOException("Invalid release metadata");
    // Identity changes whenever the version code, jar hash or bundle revision changes, for example
    // 41:<jar hash>:jar for a jar-only update. accept uses it to decide whether a prepared
    // download is still valid.
    String identity = manifest.getInt("version_code") + ":"
        + manifest.getJSONObject("jar").getString("sha256") + ":"
        + (full ? descriptor.getString("revision") : "jar");
    // Reparsing the text gives the Release its own JSONObject, separate from the one returned by
    // the transport.
    return new Release(new JSONObject(manifest.toString()), full, identity, false, "", "");
  }

  /**
   * The candidate URL must match exactly: https, same host and port, no user info or fragment, a
   * path built from the 64-hex revision and this platform, and a raw query of exactly
   * profile_id=<encoded profile>. Any other platform name is refused.
   */
  static URI candidateArtifact(JSONObject descriptor, String manifestRevision, String profile) {
    URI origin = URI.create("https://app.example");
    URI artifact = URI.create(descriptor.getString("url"));
    String path = "/api/sync/test-releases/desktop/download/" + manifestRevision + "/" + BundleUpdate.platform();
    if (!manifestRevision.matches("[a-f0-9]{64}")
        || !java.util.Set.of("linux-x64", "windows-x64", "mac-x64", "mac-arm64")
            .contains(BundleUpdate.platform())
        || !"https".equals(artifact.getScheme()) || !origin.getHost().equals(artifact.getHost())
        || artifact.getPort() != origin.getPort() || artifact.getUserInfo() != null
        || artifact.getFragment() != null || !path.equals(artifact.getPath())
        || !("profile_id=" + Connection.encode(profile)).equals(artifact.getRawQuery())) {
      throw new IllegalArgumentException("Adresse de version privée refusée.");
    }
    return artifact;
  }

  /**
   * Uses the active profile when there is one. Otherwise it falls back to the owner profile only
   * while maintenance, version access or this update gate is required, and returns null in all
   * other cases.
   */
  private String candidateProfile() {
    return app.profile != null
        ? app.profile
        : (app.maintenance != null && app.maintenance.required()
            || app.versionAccess != null && app.versionAccess.required()
            || required != null) ? app.ownerProfile() : null;
  }

  /**
   * The profile must be non-empty, equal both candidateProfile() and the owner profile, and not be
   * a child profile in the family.
   */
  private boolean eligibleOwner(String profile) {
    return profile != null && !profile.isEmpty()
        && profile.equals(candidateProfile())
        && profile.equals(app.ownerProfile())
        && !app.connection.family.child(profile);
  }

  private boolean ownerContext(String profile) {
    // Additionally requires family.parent to accept the profile.
    return eligibleOwner(profile) && app.connection.family.parent(profile);
  }

  /**
   * Returns null when no candidate is available, when it is older than this build, or when the
   * same version is already installed with the same bundle revision and jar hash. Malformed data
   * throws.
   */
  private Release privateLatest(String token, String profile) throws Exception {
    JSONObject manifest = transport.candidate(token, profile);
    if (!manifest.optBoolean("available")) return null;
    if (!"candidate".equals(manifest.optString("channel"))
        || AppVersion.code(manifest.getString("version_name")) != manifest.getInt("version_code"))
      throw new IOException("Invalid private release");
    if (manifest.getInt("version_code") < VERSION) return null;
    JSONObject full = BundleUpdate.available(manifest);
    if (full == null) throw new IOException("Complete package unavailable");
    String revision = manifest.getString("candidate_revision");
    // Called only for its validation: an invalid URL throws here, before any download.
    candidateArtifact(full, revision, profile);
    long size = full.getLong("size_bytes");
    if (size <= 0 || size > BundleUpdate.MAX_ZIP
        || !full.getString("sha256").matches("[a-f0-9]{64}")
        || !full.getString("revision").matches("[a-f0-9]{64}")
        || !manifest.getJSONObject("jar").getString("sha256").matches("[a-f0-9]{64}"))
      throw new IOException("Invalid private package");
    // At the same version code, the candidate is skipped only when the installed
    // bundle revision and jar hash already match it.
    if (manifest.getInt("version_code") == VERSION
        && full.getString("revision").equals(BundleUpdate.installed(current).optString("revision"))
        && manifest.getJSONObject("jar").getString("sha256").equals(UpdateInstaller.hash(current)))
      return null;
    // Combines the candidate revision, bundle hash, size, bundle revision and jar hash, so a
    // change to any of them counts as a new candidate.
    String identity = revision + ":" + full.getString("sha256") + ":" + size + ":" + full.getString("revision") + ":" + manifest.getJSONObject("jar").getString("sha256");
    // Candidates are always full bundles; the profile and revision are kept for download and
    // server verification.
    return new Release(new JSONObject(manifest.toString()), true, identity, true, profile, revision);
  }

  /**
   * The button starts hidden. The token and profile are captured so that a reply arriving after
   * the account or profile changed is ignored.
   */
  void configureCandidateButton(JButton button) {
    button.setVisible(false);
    String tokenAtStart = app.connection.token;
    String profileAtStart = candidateProfile();
    if (closed || current == null || !BundleUpdate.managed(current)
        || tokenAtStart.isEmpty() || !eligibleOwner(profileAtStart)) return;
    // The button is revealed only once access has been confirmed.
    app.work.execute(() -> {
      // Runs on app.work rather than the update worker, so it does not queue behind a long
      // download.
      try {
        boolean allowed = transport.candidateAccess(tokenAtStart, profileAtStart);
        SwingUtilities.invokeLater(() -> {
          // Rechecked on the event thread because the token, attachment or owner may have changed
          // while the request was in flight.
          if (closed || !tokenAtStart.equals(app.connection.token)
              || app.connection.detached || !eligibleOwner(profileAtStart)) return;
          button.setVisible(allowed);
        });
      } catch (Exception ignored) {
        // Failures leave the button hidden.
      }
    });
  }

  void openCandidateFromGate() {
    // The candidate check runs only through the callback given to requireParent.
    app.connection.family.requireParent(app, this::checkCandidate);
  }

  /**
   * Requires a managed bundle install, a token, an owner context and no playback or download in
   * progress. It then fetches the candidate on the worker and gates on it if one is found.
   */
  void checkCandidate() {
    if (closed || busy) return;
    if (current == null || !BundleUpdate.managed(current)) {
      app.status("Installez le paquet complet RALLELIN pour tester une version privée.");
      return;
    }
    String tokenAtStart = app.connection.token;
    String profileAtStart = candidateProfile();
    if (tokenAtStart.isEmpty() || !ownerContext(profileAtStart)) return;
    if (active()) {
      app.status("Terminez la lecture ou le téléchargement avant de tester une version privée.");
      return;
    }
    // A candidate already gates the app, so nothing is fetched again.
    if (required != null && required.candidate) return;
    busy = true;
    // The callback compares this value with operation to detect cancellation or a newer request.
    long requestOperation = ++operation;
    worker.execute(() -> {
      try {
        Release release = privateLatest(tokenAtStart, profileAtStart);
        SwingUtilities.invokeLater(() -> {
          if (!live(requestOperation, tokenAtStart)) return;
          busy = false;
          // busy is reset before this check so that a lost owner context cannot leave the updater
          // stuck as busy.
          if (!ownerContext(profileAtStart)) return;
          if (release == null) {
            app.status("Aucune nouvelle version privée complète pour cet ordinateur.");
            return;
          }
          accept(release, tokenAtStart);
          // Called before activityChanged, which otherwise returns while maintenance is required
          // and updateAllowed() is false.
          if (app.maintenance != null) app.maintenance.allowPrivateUpdate();
          activityChanged();
        });
      } catch (Exception exception) {
        Diagnostics.failure("update_error", exception);
        SwingUtilities.invokeLater(() -> {
          if (!live(requestOperation, tokenAtStart)) return;
          busy = false;
          app.status("Version privée indisponible. Vérifiez votre accès propriétaire et votre connexion.");
        });
      }
    });
  }

  /**
   * Ignored while a request runs. The fallback and token are read before clear() resets them; the
   * stable release comes back only if the same token is still attached.
   */
  private void cancelCandidate() {
    if (busy || required == null || !required.candidate) return;
    // Invalidates any callback still queued for the candidate.
    operation++;
    Release fallback = stableBeforeCandidate;
    String currentToken = token;
    clear();
    if (fallback != null && currentToken.equals(app.connection.token) && !app.connection.detached) {
      accept(fallback, currentToken);
      activityChanged();
    } else {
      app.restoreAfterAccessGate();
    }
  }

  /**
   * A stable release, or no release, always qualifies; a candidate needs its owner context to
   * still hold.
   */
  private boolean releaseContext() {
    return required == null || !required.candidate || ownerContext(required.profile);
  }

  /**
   * A superseded or closed request is dropped quietly. If the frame, token, attachment or owner
   * context changed, the gate is also reset: with operation 5 captured and 5 current but the token
   * changed, busy is cleared, operation becomes 6 and clear() runs.
   */
  private boolean live(long requestOperation, String tokenAtStart) {
    if (closed || requestOperation != operation) return false;
    if (!app.frame.isDisplayable() || !tokenAtStart.equals(app.connection.token)
        || app.connection.detached || !releaseContext()) {
      busy = false;
      operation++;
      clear();
      return false;
    }
    return true;
  }

  boolean working() {
    return !closed && busy;
  }

  /**
   * Only the dialog goes away; required is kept, so activityChanged can rebuild the gate later.
   */
  void maintenanceActivated() {
    if (dialog != null) {
      dialog.dispose();
      dialog = null;
    }
  }

  /**
   * The gate applies only to the token it was accepted under, while attached, and for a candidate
   * only while the owner context holds.
   */
  boolean required() {
    return !closed && required != null && token.equals(app.connection.token)
        && !app.connection.detached && releaseContext();
  }

  private boolean active() {
    // Counts as active while a player is open and unfinished or any download is in progress.
    return app.player != null && !app.player.closed && !app.player.finished
        || !app.downloads.active.isEmpty();
  }

  /**
   * Returns true when an update is required, after asking activityChanged to show the gate if
   * possible.
   */
  boolean guard() {
    if (!required()) return false;
    activityChanged();
    return true;
  }

  /**
   * Runs every second from idleTimer and after each state change. A stale release is cleared
   * first; the gate is then held back for maintenance or current activity, and only otherwise
   * shown.
   */
  void activityChanged() {
    if (closed) return;
    if (required != null && !required()) {
      clear();
      return;
    }
    if (!required()) return;
    if (app.maintenance != null && app.maintenance.required()
        && !app.maintenance.updateAllowed()) return;
    if (active()) {
      app.status("Une mise à jour est requise après la lecture ou le téléchargement en cours.");
      return;
    }
    showGate();
  }

  void check(boolean manual) {
    // Stable checks do not run while a candidate gates the app, so the periodic timer cannot
    // replace it.
    if (closed || required != null && required.candidate) return;
    if (current == null) {
      if (manual) app.status("Mise à jour disponible dans la version JAR installée.");
      return;
    }
    if (busy) return;
    String tokenAtStart = app.connection.token;
    // Without a token any existing gate is cleared, since required() could no longer hold.
    if (tokenAtStart.isEmpty()) {
      clear();
      if (manual) {
        app.status("Associez cet appareil à votre foyer pour recevoir les mises à jour.");
      }
      return;
    }
    busy = true;
    long requestOperation = ++operation;
    worker.execute(() -> {
      try {
        Release release = latest(tokenAtStart);
        SwingUtilities.invokeLater(() -> {
          if (!live(requestOperation, tokenAtStart)) return;
          busy = false;
          if (release == null) {
            // Read before clear(), which makes required() false, so the main view is restored only
            // if a gate was actually showing.
            boolean visible = required();
            clear();
            if (visible) app.restoreAfterAccessGate();
            if (manual) {
              app.status("Aucune mise à jour stable accessible pour cet appareil.");
            }
            return;
          }
          accept(release, tokenAtStart);
          activityChanged();
        });
      } catch (Exception exception) {
        Diagnostics.failure("update_error", exception);
        SwingUtilities.invokeLater(() -> {
          if (!live(requestOperation, tokenAtStart)) return;
          busy = false;
          // If a gate is already up, the failure is shown inside it; otherwise the app keeps
          // working and only a manual check reports the failure.
          if (required()) {
            phase = "error";
            message = "Vérification impossible. Vérifiez votre connexion puis réessayez.";
            activityChanged();
          } else {
            if (manual) app.status("Vérification des mises à jour indisponible. Vous pouvez continuer hors connexion.");
            if (app.maintenance != null) app.maintenance.activityChanged();
          }
        });
      }
    });
  }

  /**
   * Switching from stable to candidate remembers the stable release. A change of release kind
   * rebuilds the dialog, and a new identity resets preparation.
   */
  private void accept(Release release, String tokenAtStart) {
    if (release.candidate && required != null && !required.candidate) stableBeforeCandidate = required;
    if (required != null && required.candidate != release.candidate && dialog != null) {
      // The gate layout depends on the release kind, so it is rebuilt.
      dialog.dispose();
      dialog = null;
    }
    // A new identity increments playbackEpoch, deletes any prepared download and resets phase and
    // message. The same identity keeps a ready download.
    if (required == null || !required.identity.equals(release.identity)) {
      app.playbackEpoch++;
      discardPrepared();
      phase = "offer";
      message = "";
    }
    required = release;
    token = tokenAtStart;
  }

  /**
   * Resets all gate state, deletes prepared files, closes the dialog and lets maintenance
   * re-evaluate its own gate.
   */
  private void clear() {
    required = null;
    stableBeforeCandidate = null;
    token = "";
    phase = "offer";
    message = "";
    discardPrepared();
    if (dialog != null) {
      dialog.dispose();
      dialog = null;
    }
    if (app.maintenance != null) app.maintenance.activityChanged();
  }

  private void showGate() {
    // Same conditions as activityChanged, rechecked here because proceed, download and
    // installPrepared call this method directly.
    if (!required() || active() || !app.frame.isDisplayable()
        || app.maintenance != null && app.maintenance.required()
            && !app.maintenance.updateAllowed()) return;
    // The dialog is built once per release kind; later calls only refresh the text and buttons
    // below.
    if (dialog == null) {
      dialog = new JDialog(app.frame,
          required.candidate ? "Version de test privée" : "Mise à jour requise",
          Dialog.ModalityType.APPLICATION_MODAL);
      // Closing the dialog does nothing; the way out is the Quit button, which sends a closing
      // event to the main frame.
      dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      JPanel content = new JPanel(new BorderLayout(0, 20));
      content.setBorder(BorderFactory.createEmptyBorder(24, 26, 22, 26));
      content.setBackground(Desktop.PAPER);
      JLabel title = new JLabel(required.candidate
          ? "Essayer la prochaine version" : "Gardons RALLELIN à jour");
      title.setFont(new Font("SansSerif", Font.BOLD, 24));
      content.add(title, BorderLayout.NORTH);
      JPanel center = new JPanel(new BorderLayout(0, 14));
      center.setOpaque(false);
      explanation = new JTextArea();
      explanation.setEditable(false);
      explanation.setLineWrap(true);
      explanation.setWrapStyleWord(true);
      explanation.setFocusable(false);
      explanation.setOpaque(false);
      explanation.setForeground(Desktop.INK);
      explanation.setFont(new Font("SansSerif", Font.PLAIN, 14));
      explanation.setRows(5);
      center.add(explanation);
      progress = new JProgressBar(0, 100);
      progress.setStringPainted(true);
      center.add(progress, BorderLayout.SOUTH);
      content.add(center);
      JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      actions.setOpaque(false);
      cancel = Desktop.button("Annuler", this::cancelCandidate);
      cancel.setVisible(required.candidate);
      actions.add(cancel);
      actions.add(Desktop.button("Diagnostic", () -> Diagnostics.offer(app)));
      actions.add(Desktop.button("Quitter", () -> app.frame.dispatchEvent(
          new WindowEvent(app.frame, WindowEvent.WINDOW_CLOSING))));
      action = Desktop.button("Mettre à jour", this::proceed);
      actions.add(action);
      JPanel south = new JPanel(new BorderLayout(0, 8));
      south.setOpaque(false);
      south.add(actions, BorderLayout.SOUTH);
      // Only the stable gate offers the private-version entry, and configureCandidateButton
      // reveals it only after access is confirmed.
      if (!required.candidate) {
        JButton entry = Desktop.button("Version de test privée", this::openCandidateFromGate);
        configureCandidateButton(entry);
        south.add(entry, BorderLayout.NORTH);
      }
      content.add(south, BorderLayout.SOUTH);
      dialog.setContentPane(content);
      dialog.setSize(600, 350);
      dialog.setLocationRelativeTo(app.frame);
      JDialog opened = dialog;
      // Shown on a later event-thread turn, and only if this dialog is still the current gate.
      SwingUtilities.invokeLater(() -> {
        // Shown on a later EDT turn, and only if this dialog is still the current gate.
        if (dialog == opened && required() && !active() && !closed) opened.setVisible(true);
      });
    }
    // A full update at the same version code means only components change, so no version number is
    // shown.
    String complementary = required.full && required.manifest.getInt("version_code") == VERSION
        ? "Les composants de votre application doivent être actualisés."
        : "La version " + required.manifest.optString("version_name") + " est disponible.";
    explanation.setText(complementary + "\n\n" + (message.isEmpty()
        ? (required.candidate
            ? "Version privée réservée au propriétaire. Vos profils, accès et progressions sont conservés. Les autres appareils restent sur leur version habituelle."
            : "Installez la mise à jour pour continuer. Vos profils, accès et progressions sont conservés.")
        : message));
    // ready installs, error retries, and any other phase starts an update.
    action.setText(phase.equals("ready") ? "Fermer et mettre à jour" : phase.equals("error") ? "Réessayer" : "Mettre à jour");
    action.setEnabled(!busy);
    cancel.setEnabled(!busy);
    progress.setVisible(busy);
    // The bar is determinate only during download, when percentage callbacks arrive.
    progress.setIndeterminate(busy && !phase.equals("download"));
  }

  /**
   * The release is checked again on the server before anything is installed. A prepared download
   * with the same identity is reused after its staged files are re-verified; otherwise a new
   * download starts.
   */
  private void proceed() {
    if (busy || !required() || active()) return;
    Prepared reusable = prepared;
    boolean reusePrepared = reusable != null && reusable.identity.equals(required.identity);
    String tokenAtStart = app.connection.token;
    Release requested = required;
    busy = true;
    phase = "check";
    message = requested.candidate ? "Vérification de votre accès et du candidat privé…"
        : "Vérification de la version stable disponible…";
    showGate();
    long requestOperation = ++operation;
    worker.execute(() -> {
      try {
        // Requesting the release again means a withdrawn or replaced release is never installed
        // from stale metadata.
        Release release = requested.candidate
            ? privateLatest(tokenAtStart, requested.profile) : latest(tokenAtStart);
        // Only bundle preparations are re-verified here; a mismatch throws and ends in the error
        // phase.
        if (reusePrepared && release != null && release.identity.equals(requested.identity)
            && reusable.full) verifyPrepared(reusable, release);
        // For candidates the server must confirm the revision, platform and bundle hash, or an
        // exception aborts.
        if (release != null && requested.candidate) {
          JSONObject full = BundleUpdate.available(release.manifest);
          transport.verifyCandidate(tokenAtStart, release.profile, release.revision, BundleUpdate.platform(), full.getString("sha256"));
        }
        SwingUtilities.invokeLater(() -> {
          if (!live(requestOperation, tokenAtStart)) return;
          busy = false;
          if (release == null) {
            // The release was withdrawn: a candidate falls back to the stable release if possible,
            // and a stable gate is removed.
            if (requested.candidate) cancelCandidate();
            else {
              clear();
              app.restoreAfterAccessGate();
            }
            app.status("Cette mise à jour n’est plus proposée à cet appareil.");
            return;
          }
          // Computed before accept, which replaces required and may discard prepared.
          boolean sameRelease = required != null && required.identity.equals(release.identity);
          accept(release, tokenAtStart);
          if (reusePrepared && sameRelease && prepared != null) {
            installPrepared();
            return;
          }
          // A changed candidate is shown to the user again instead of being downloaded
          // automatically.
          if (requested.candidate && !sameRelease) {
            message = "Le candidat a changé. Vérifiez cette nouvelle proposition avant de continuer.";
            activityChanged();
            return;
          }
          download(release);
        });
      } catch (Exception exception) {
        failed(requestOperation, tokenAtStart, exception,
            "Vérification impossible. Vérifiez votre connexion puis réessayez.");
      }
    });
  }

  /**
   * Downloads and verifies the release into a temporary location, then moves the gate to the ready
   * phase.
   */
  private void download(Release release) {
    if (!required() || active()) return;
    busy = true;
    phase = "download";
    message = "Téléchargement et vérification de la mise à jour…";
    showGate();
    long requestOperation = ++operation;
    // Uses the token the release was accepted under; required() above has already checked that it
    // equals the live token.
    String tokenAtStart = token;
    worker.execute(() -> {
      Prepared pending = null;
      try {
        pending = release.full ? prepareBundle(release, tokenAtStart, requestOperation)
            : prepareJar(release, tokenAtStart, requestOperation);
        Prepared readyPrepared = pending;
        SwingUtilities.invokeLater(() -> {
          // If the release changed or the context was lost while downloading, the prepared files
          // are deleted instead of kept.
          if (!live(requestOperation, tokenAtStart) || !required()
              || !required.identity.equals(release.identity)) {
            discard(readyPrepared);
            return;
          }
          busy = false;
          prepared = readyPrepared;
          phase = "ready";
          message = "La mise à jour est vérifiée. Fermez et redémarrez RALLELIN pour l’installer.";
          activityChanged();
        });
      } catch (Exception exception) {
        // pending is non-null only if preparation completed and a later step failed, so those
        // files are removed here.
        if (pending != null) discard(pending);
        failed(requestOperation, tokenAtStart, exception,
            "La mise à jour n’a pas pu être préparée. Vérifiez la connexion, l’espace libre et les droits du dossier, puis réessayez.");
      }
    });
  }

  /**
   * Progress updates go to the event thread and are applied only while the request is still live.
   * Candidates are fetched with the family grant through the candidate URL rules; stable releases
   * use the jar or bundle URL rules.
   */
  private void transfer(Release release, String tokenAtStart, Path destination, long requestOperation) throws Exception {
    JSONObject descriptor = release.full ? BundleUpdate.available(release.manifest) : release.manifest.getJSONObject("jar");
    IntConsumer observer = percentage -> SwingUtilities.invokeLater(() -> {
      if (live(requestOperation, tokenAtStart) && progress != null) {
        progress.setValue(percentage);
        app.status("Mise à jour : " + percentage + " %");
      }
    });
    if (release.candidate) {
      transport.downloadCandidate(candidateArtifact(descriptor, release.revision, release.profile), tokenAtStart, app.connection.family.grant(), destination, descriptor.getLong("size_bytes"), observer);
    } else {
      transport.download(release.full ? BundleUpdate.artifact(descriptor) : artifact(release.manifest),
          tokenAtStart, destination, descriptor.getLong("size_bytes"), observer);
    }
  }

  /**
   * Fails early when the jar or its folder is not writable. The download goes into a fresh
   * temporary folder beside the connection file, and the folder is removed on any failure.
   */
  private Prepared prepareJar(Release release, String tokenAtStart, long requestOperation) throws Exception {
    if (!Files.isWritable(current.getParent()) || !Files.isWritable(current)) {
      throw new IOException("Installation folder unavailable");
    }
    Path folder = Files.createTempDirectory(app.connection.file.getParent(), "update-");
    try {
      Connection.secure(folder, true);
      Path downloaded = folder.resolve("application.jar");
      transfer(release, tokenAtStart, downloaded, requestOperation);
      verify(downloaded, release.manifest);
      return new Prepared(folder, downloaded, null, false, release.identity, "");
    } catch (Exception exception) {
      cleanup(folder);
      throw exception;
    }
  }

  /**
   * Stages a full bundle beside the install: the archive is downloaded, unpacked into a stage
   * directory and deleted, then a runtime copy, installer jar and transaction file are written for
   * the helper process.
   */
  private Prepared prepareBundle(Release release, String tokenAtStart, long requestOperation) throws Exception {
    JSONObject descriptor = BundleUpdate.available(release.manifest);
    long size = descriptor.getLong("size_bytes");
    Path bundle = BundleUpdate.root(current);
    // Refused when the connection data folder lies inside the bundle root, because the bundle is
    // what gets replaced.
    if (!Files.isWritable(bundle.getParent())
        || app.connection.file.getParent().toAbsolutePath().startsWith(bundle)) {
      throw new IOException("Installation folder unavailable");
    }
    // Requires room for the largest expanded bundle plus the archive: with size 100 MB,
    // MAX_EXPANDED + 100 MB must be free on the bundle's file store.
    if (Files.getFileStore(bundle).getUsableSpace() < BundleUpdate.MAX_EXPANDED + size) {
      throw new IOException("Espace insuffisant");
    }
    Path folder = Files.createTempDirectory(app.connection.file.getParent(), "update-full-");
    // The random suffix gives each attempt its own stage directory beside the bundle.
    Path stage = bundle.resolveSibling(".rallelin-stage-" + UUID.randomUUID());
    try {
      Connection.secure(folder, true);
      Path archive = folder.resolve("bundle.zip");
      transfer(release, tokenAtStart, archive, requestOperation);
      BundleUpdate.unpack(archive, stage, release.manifest, descriptor);
      Files.delete(archive);
      Path java = folder.resolve("java");
      // installPrepared starts the installer from this copied runtime, not from java.home.
      BundleUpdate.copyTree(Path.of(System.getProperty("java.home")), java);
      Files.copy(current, folder.resolve("installer.jar"));
      // Records the bundle revision and jar hash that the installer receives as its transaction
      // file.
      Files.writeString(folder.resolve("transaction.json"), new JSONObject()
          .put("revision", descriptor.getString("revision"))
          .put("jar_sha256", release.manifest.getJSONObject("jar").getString("sha256")).toString());
      // The tree hash lets verifyPrepared detect any change to the stage before installation.
      return new Prepared(folder, null, stage, true, release.identity, BundleUpdate.treeHash(stage));
    } catch (Exception exception) {
      discardBundle(folder, stage);
      throw exception;
    }
  }

  /**
   * Checks that the stage still has the recorded tree hash, matches the release's jar hash and
   * revision, and contains an application jar that passes verify().
   */
  private static void verifyPrepared(Prepared prepared, Release release) throws Exception {
    JSONObject descriptor = BundleUpdate.available(release.manifest);
    if (!prepared.stageHash.equals(BundleUpdate.treeHash(prepared.stage)))
      throw new IOException("Prepared package changed");
    // The staged installation must still match the release.
    if (!BundleRecovery.matches(prepared.stage, release.manifest.getJSONObject("jar").getString("sha256"), descriptor.getString("revision")))
      throw new IOException("Prepared installation changed");
    verify(BundleUpdate.application(prepared.stage), release.manifest);
  }

  /**
   * Runs on the event thread. If the helper starts, the main window is closed; if starting fails,
   * the gate shows an error and the current install is kept.
   */
  private void installPrepared() {
    if (prepared == null || !required() || active()) {
      activityChanged();
      return;
    }
    Prepared ready = prepared;
    busy = true;
    phase = "install";
    message = "Fermeture de RALLELIN et installation…";
    showGate();
    try {
      ProcessBuilder builder;
      if (ready.full) {
        // Bundle install: the copied runtime runs the bundle installer with this process id, the
        // bundle root, the stage, the data folder and the transaction file.
        Path binary = ready.folder.resolve("java/bin").resolve(System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java");
        builder = new ProcessBuilder(binary.toString(), "-cp", ready.folder.resolve("installer.jar").toString(),
            "fr.brariren.desktop.BundleInstaller", Long.toString(ProcessHandle.current().pid()), BundleUpdate.root(current).toString(),
            ready.stage.toString(), app.connection.file.getParent().toString(), ready.folder.resolve("transaction.json").toString());
      } else {
        Path helper = ready.folder.resolve("installer.jar");
        // Jar install: the helper runs from a copy of the current jar, because the current jar is
        // the file being replaced.
        Files.copy(current, helper, StandardCopyOption.REPLACE_EXISTING);
        String java = Path.of(System.getProperty("java.home"), "bin", System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java").toString();
        builder = new ProcessBuilder(java, "-cp", helper.toString(), "fr.brariren.desktop.UpdateInstaller",
            Long.toString(ProcessHandle.current().pid()), current.toString(), ready.target.toString(),
            required.manifest.getJSONObject("jar").getString("sha256"), app.connection.file.getParent().toString());
      }
      // The helper runs in the update folder, and its combined output goes to installation.log
      // there.
      builder.directory(ready.folder.toFile()).redirectErrorStream(true)
          .redirectOutput(ready.folder.resolve("installation.log").toFile()).start();
      // Cleared so that clear(), which runs on close, does not delete the folder the helper is
      // using.
      prepared = null;
      app.frame.dispatchEvent(new WindowEvent(app.frame, WindowEvent.WINDOW_CLOSING));
    } catch (Exception exception) {
      Diagnostics.failure("update_error", exception);
      busy = false;
      phase = "error";
      message = "L’installation n’a pas démarré. Le dossier actuel est conservé. Réessayez ou envoyez un diagnostic.";
      showGate();
    }
  }

  /**
   * Logs the failure and, if the request is still live, shows the given message in the error
   * phase.
   */
  private void failed(long requestOperation, String tokenAtStart, Exception exception, String publicMessage) {
    Diagnostics.failure("update_error", exception);
    SwingUtilities.invokeLater(() -> {
      if (!live(requestOperation, tokenAtStart)) return;
      busy = false;
      phase = "error";
      message = publicMessage;
      activityChanged();
    });
  }

  private void discardPrepared() {
    Prepared old = prepared;
    prepared = null;
    // The field is cleared before deletion, so a failure while deleting cannot leave a dangling
    // reference.
    if (old != null) discard(old);
  }

  private static void discard(Prepared old) {
    if (old.full) discardBundle(old.folder, old.stage);
    else cleanup(old.folder);
  }

  /**
   * Deletes the stage, then the folder; each failure is ignored, and null paths are skipped.
   */
  static void discardBundle(Path folder, Path stage) {
      for (Path path : new Path[] { stage, folder })
          if (path != null) try { BundleUpdate.deleteTree(path); } catch (IOException ignored) {}
  }

  /**
   * Removes only direct children and then the folder, which suits the flat jar update folder.
   */
  static void cleanup(Path folder) {
    try (var stream = Files.list(folder)) {
      for (Path child : stream.toList()) Files.deleteIfExists(child);
      Files.deleteIfExists(folder);
    } catch (IOException ignored) {
      // Cleanup failures are ignored.
    }
  }

  @Override
  public void close() {
    // Repeated calls do nothing. Incrementing operation invalidates pending callbacks, and
    // shutdownNow interrupts the worker, which the download loop checks.
    if (closed) return;
    closed = true;
    operation++;
    timer.stop();
    idleTimer.stop();
    worker.shutdownNow();
    clear();
  }

  /**
   * Network access used by the updater. The private-release methods have defaults, so a transport
   * with only manifest and download grants no candidate access.
   */
  interface Transport {
    JSONObject manifest(String token) throws Exception;
    void download(URI artifact, String token, Path destination, long declaredSize, IntConsumer progress) throws Exception;

    // Private release operations are unavailable unless a transport provides them.
    default boolean candidateAccess(String token, String profileId) throws Exception { return false; }
    default JSONObject candidate(String token, String profileId) throws Exception { throw new IOException("Private updates unavailable"); }
    default void verifyCandidate(String token, String profileId, String candidateRevision, String artifact, String sha256) throws Exception { throw new IOException("Private updates unavailable"); }
    /**
     * By default the parent grant is ignored and the ordinary download is used.
     */
    default void downloadCandidate(URI artifact, String token, String parentToken, Path destination, long declaredSize, IntConsumer progress) throws Exception { download(artifact, token, destination, declaredSize, progress); }
  }

  static final class HttpTransport implements Transport {
    private final Connection connection;

    HttpTransport(Connection connection) {
      this.connection = connection;
    }

    @Override
    public boolean candidateAccess(String tokenAtStart, String profileId) throws Exception {
      HttpURLConnection request = open(URI.create("https://app.example/api/sync/test-releases/access?profile_id="
          + Connection.encode(profileId) + "&kind=desktop"), tokenAtStart);
      String parentToken = connection.family.grant();
      if (!parentToken.isEmpty()) request.setRequestProperty("X-Rallelin-Parent", parentToken);
      try {
        int status = request.getResponseCode();
        if (status != 200 && status != 423) { refused(request, status, tokenAtStart); return false; }
        try (InputStream input = status == 423 ? request.getErrorStream() : request.getInputStream()) {
          // Reads at most 8,193 bytes, so a body over the 8,192-byte limit can be detected and
          // refused.
          byte[] bytes = input.readNBytes(8193);
          // Oversized bodies are refused.
          if (bytes.length > 8192) return false;
          return candidateAllowed(new JSONObject(new String(bytes, StandardCharsets.UTF_8)), status, profileId);
        }
      } finally {
        request.disconnect();
      }
    }

    @Override
    public JSONObject candidate(String tokenAtStart, String profileId) throws Exception {
      return connection.api("GET", "test-releases/desktop?profile_id=" + Connection.encode(profileId), null);
    }

    @Override
    public void verifyCandidate(String tokenAtStart, String profileId, String candidateRevision, String artifact, String sha256) throws Exception {
      if (!connection.api("POST", "test-releases/desktop/verify", new JSONObject()
          .put("profile_id", profileId).put("candidate_revision", candidateRevision)
          .put("artifact", artifact).put("sha256", sha256)).optBoolean("verified"))
        throw new IOException("Private update authorization expired");
    }

    @Override
    public JSONObject manifest(String token) throws Exception {
      // The manifest is public: the token is unused, and the response is capped at 16,384 bytes.
      return (JSONObject) Connection.fetch("https://app.example/desktop-version.json", "GET", null, null, 16_384);
    }

    private HttpURLConnection open(URI uri, String tokenAtStart) throws Exception {
      HttpURLConnection request = (HttpURLConnection) uri.toURL().openConnection();
      request.setRequestProperty("Authorization", "Bearer " + tokenAtStart);
      request.setRequestProperty("User-Agent", "RALLELIN-Desktop/" + AppVersion.NAME);
      request.setUseCaches(false);
      request.setRequestProperty("Cache-Control", "no-cache, no-store");
      // Redirects are not followed, so the response comes from the URI that was validated. The
      // timeouts are 10 s to connect and 30 s to read.
      request.setInstanceFollowRedirects(false);
      request.setConnectTimeout(10_000);
      request.setReadTimeout(30_000);
      VersionAccess.headers(request);
      return request;
    }

    private void refused(HttpURLConnection request, int status, String tokenAtStart) throws Exception {
      // Throws only when the server declares a version refusal; otherwise the caller decides the
      // outcome.
      Connection.VersionRejected declared = Connection.versionRefusal(status, Connection.errorBody(request));
      if (declared != null) throw declared;
    }

    @Override
    public void download(URI uri, String tokenAtStart, Path destination, long declaredSize, IntConsumer progress) throws Exception {
      download(uri, tokenAtStart, "", destination, declaredSize, progress);
    }

    @Override
    public void downloadCandidate(URI uri, String tokenAtStart, String parentToken, Path destination, long declaredSize, IntConsumer progress) throws Exception {
      download(uri, tokenAtStart, parentToken, destination, declaredSize, progress);
    }

    /**
     * The body is streamed in 64 KiB chunks and must total exactly declaredSize. Progress is
     * reported only when the whole percentage changes: 250 of 1,000 bytes reports 25, so there are
     * at most 101 calls.
     */
    private void download(URI uri, String tokenAtStart, String parentToken, Path destination, long declaredSize, IntConsumer progress) throws Exception {
      HttpURLConnection request = open(uri, tokenAtStart);
      if (!parentToken.isEmpty()) request.setRequestProperty("X-Rallelin-Parent", parentToken);
      request.setRequestProperty("X-Rallelin-Family", "2");
      try {
        int status = request.getResponseCode();
        if (status != 200) {
          refused(request, status, tokenAtStart);
          throw new IOException("Update download refused");
        }
        try (InputStream input = request.getInputStream();
             OutputStream output = Files.newOutputStream(destination)) {
          byte[] buffer = new byte[65_536];
          long received = 0;
          int lastPercentage = -1;
          int read;
          while ((read = input.read(buffer)) != -1) {
            // Lets worker.shutdownNow() in close() stop a download between chunks.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            received += read;
            // Checked before writing, so no bytes beyond the declared size ever reach the file.
            if (received > declaredSize) throw new IOException("Update exceeds declared size");
            output.write(buffer, 0, read);
            int percentage = (int) (received * 100 / declaredSize);
            if (percentage != lastPercentage) {
              lastPercentage = percentage;
              progress.accept(percentage);
            }
          }
          if (received != declaredSize) throw new IOException("Incomplete update");
        }
      } finally {
        request.disconnect();
      }
    }
  }

  /**
   * Snapshot of one offered release; identity is what accept and proceed compare.
   */
  private static final class Release {
    final JSONObject manifest;
    final boolean full;
    final String identity;
    final boolean candidate;
    final String profile;
    final String revision;

    Release(JSONObject manifest, boolean full, String identity, boolean candidate, String profile, String revision) {
      this.manifest = manifest;
      this.full = full;
      this.identity = identity;
      this.candidate = candidate;
      this.profile = profile;
      this.revision = revision;
    }
  }

  /**
   * For a jar update, target is the downloaded jar and stage is null; for a bundle, target is null
   * and stageHash holds the staged tree hash.
   */
  private static final class Prepared {
    final Path folder;
    final Path target;
    final Path stage;
    final boolean full;
    final String identity;
    final String stageHash;

    Prepared(Path folder, Path target, Path stage, boolean full, String identity, String stageHash) {
      this.folder = folder;
      this.target = target;
      this.stage = stage;
      this.full = full;
      this.identity = identity;
      this.stageHash = stageHash;
    }
  }
}
