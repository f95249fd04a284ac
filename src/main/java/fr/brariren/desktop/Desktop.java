/*
 * Builds and drives the desktop client's main Swing window: device pairing, profile choice, a
 * per-profile catalogue browser with a resume list, offline downloads, and a nested VLC-backed
 * player window. Interface state is changed on the event dispatch thread, while network calls,
 * history sync, resume building and native player lifecycle each run on their own single-thread
 * daemon executor and hand results back through SwingUtilities.invokeLater. Navigation steps bump
 * the shared generation counter, and each background task captures the value it started with so
 * that late results for an abandoned view are dropped instead of overwriting the newer one.
 * Selecting a profile fills catalogCache from the server or the local store; library and load then
 * publish filtered items into the shared list model. A ten-second timer polls entitlements, server
 * playlists and watch history, and access gates (version, maintenance, update) are checked before
 * user actions and again during playback.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.CallbackMediaPlayerComponent;
import fr.brariren.desktop.media.MediaPlayer;
import fr.brariren.desktop.media.MediaPlayerEventAdapter;
import fr.brariren.desktop.media.NativeDiscovery;
import fr.brariren.desktop.media.VideoScale;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicScrollBarUI;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Window controller holding the browser's state in package-private fields; it passes itself to
 * every panel and view it creates, and Player, as an inner class, reaches the same fields
 * directly.
 */
public final class Desktop {
  /**
   * Palette aliases of the Design colours, plus one locally defined accent, shared by this class
   * and the player chrome.
   */
  static final Color PAPER = Design.BACKGROUND, INK = Design.TEXT, LIME = Design.GREEN,
    ORANGE = new Color(0xF34C56), SURFACE = Design.SURFACE;

  final JFrame frame = new JFrame("RALLELIN · Ordinateur");
  final JPanel content = new JPanel(new BorderLayout(20, 20));
  final JLabel status = new JLabel("Bienvenue à la maison.");
  /**
   * Network executor: a single daemon thread, so profile, catalogue and episode requests run one
   * at a time in submission order and never keep the JVM alive. On window close it is shut down
   * gracefully and given up to 25 seconds.
   */
  final ExecutorService work = Executors.newSingleThreadExecutor(runnable -> {
    var thread = new Thread(runnable, "RALLELIN-network");
    thread.setDaemon(true);
    return thread;
  }), mediaWork = Executors.newSingleThreadExecutor(
    runnable -> {
      // Native player lifecycle thread: open, stop and release calls on the VLC component are
      // queued here so they stay off the EDT and run in the order they were requested.
      var thread = new Thread(runnable, "RALLELIN-player-lifecycle");
      thread.setDaemon(true);
      return thread;
    }), resumeWork = Executors.newSingleThreadExecutor(
    runnable -> {
      // Dedicated to rebuilding the resume list so that a build can be interrupted with
      // cancel(true) or shutdownNow without disturbing queued network work.
      var thread = new Thread(runnable, "RALLELIN-resume-catalogue");
      thread.setDaemon(true);
      return thread;
    });
  /**
   * Bumped by cancelResumeLoad; volatile because the resume worker compares its captured value
   * against it from another thread.
   */
  volatile long resumeGeneration;
  /**
   * The running resume build plus the view token, profile and provider it was started for;
   * loadHistory compares them to coalesce a repeated request into resumeRefreshPending instead of
   * restarting the build.
   */
  Future<?> resumeLoad;
  long resumeView;
  String resumeOwner;
  Connection.Playlist resumeProvider;
  boolean resumeRefreshPending;
  /**
   * History executor for progress flushes, cloud history and playlist polling, kept apart from the
   * network queue so a long catalogue download does not delay progress uploads.
   */
  final ExecutorService syncWork = Executors.newSingleThreadExecutor(runnable -> {
    var thread = new Thread(runnable, "RALLELIN-history");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Fires every ten seconds on the EDT; pollHistory sets historyBusy while a poll runs so ticks
   * never overlap.
   */
  final Timer historyTimer = new Timer(10_000, event -> pollHistory());
  boolean historyBusy;
  /**
   * Set when polling finds changed server playlists; applyPlaylistMetadata applies it only once no
   * player, loading panel or missing browser stands in the way.
   */
  boolean playlistMetadataPending;
  /**
   * Filtered catalogue lists keyed by catalogKey; a concurrent map because the profile loader, the
   * network thread and the two resume fetchers write it while the EDT reads it.
   */
  final Map<String, List<Catalog.Item>> catalogCache = new ConcurrentHashMap<>();
  /**
   * Last window placement of the player per profile, stored by Player.close and handed to the next
   * Player opened for that profile.
   */
  final Map<String, FullScreen.Placement> playerPlacements = new HashMap<>();
  SettingsPanel settingsView;
  ProfileLoadingPanel profileLoading;
  Future<?> profileLoad;
  Timer profileTimeout;
  /**
   * profileRights value at the last picker render; refreshEntitlements re-renders the picker when
   * the current value differs.
   */
  String renderedProfileRights = "";
  /**
   * Compared with each Player's admissionEpoch; a player admitted under another value fails
   * admitPlayback(long) and stops opening media.
   */
  volatile long playbackEpoch;
  Maintenance maintenance;
  AppUpdates updates;
  VersionAccess versionAccess;
  final Downloads downloads;
  DownloadsPanel downloadsView;
  final Connection connection;

  String profile, profileName;
  Connection.Playlist playlist;
  List<Catalog.Item> items = new ArrayList<>();
  /**
   * Watch records keyed "kind:internal_id", each holding date_ms, position_ms, duration_ms and
   * deleted; the newest date_ms wins when sources are merged.
   */
  Map<String, JSONObject> history = new ConcurrentHashMap<>();
  /**
   * Maps a resume row's own key to the history key it came from, so a series row can point at its
   * episode's record when removing it from the list.
   */
  Map<String, String> resumeSources = Map.of();

  final JMenuItem downloadsButton = menuItem("Téléchargements hors connexion", "download", this::showDownloads);
  final JButton profileButton = button("Profils", this::profiles);
  final JButton moreButton = MediaIcon.button("more", "Plus d’actions", this::moreActions);
  // Vrai pendant les modifications du champ de recherche faites par le programme.
  boolean searchProgrammatic;

  final DefaultListModel<Catalog.Item> model = new DefaultListModel<>();
  final JList<Catalog.Item> list = new JList<>(model);
  /**
   * Draws a placeholder only while the field is empty and unfocused. The baseline centres the
   * text: with height 40, font height 18 and ascent 14, y = (40 - 18) / 2 + 14 = 25.
   */
  final JTextField search = new JTextField() {
    @Override protected void paintComponent(Graphics graphics) {
      super.paintComponent(graphics);
      if (getText().isEmpty() && !hasFocus()) {
        var canvas = (Graphics2D) graphics.create(); canvas.setColor(Design.MUTED);
        canvas.setFont(getFont());  canvas.drawString("Rechercher dans votre catalogue",
          getInsets().left, (getHeight() - canvas.getFontMetrics().getHeight()) / 2 + canvas.getFontMetrics().getAscent());
        canvas.dispose();
      }
    }
  };
  /**
   * Volatile because worker threads compare their captured tokens with it; every increment
   * invalidates all tasks started before it.
   */
  volatile long generation;
  Player player;
  CinemaView browserView;
  /**
   * Caps the rows placed in the list model; filter still counts every match so the status line can
   * report the full total.
   */
  int displayLimit = 240;
  Catalog.Item currentSeries;
  /**
   * seriesEpisodes holds every episode of the open series; seriesReturn keeps the list shown
   * before the series was opened so backFromSeries can restore it.
   */
  List<Catalog.Item> seriesEpisodes = List.of(), seriesReturn = List.of();
  int selectedSeason;

  /**
   * The no-argument form runs in managed mode, with version access and maintenance checks started.
   */
  Desktop() throws Exception {
    this(true);
  }

  /**
   * When managed is false, no VersionAccess is created and maintenance is never started, leaving
   * those gates inactive.
   */
  Desktop(boolean managed) throws Exception {
    AppIcon.apply(frame);
    StartupDiagnostics.stage("state_begin");
    connection = new Connection();
    StartupDiagnostics.stage("state_ready");
    Diagnostics.install(connection);
    // The revocation callback may arrive on any thread, so the teardown is posted to the EDT.
    connection.onRevoked = () -> SwingUtilities.invokeLater(() ->
      finishLeaving("Cet appareil a été déconnecté du foyer. Rouvrez RALLELIN pour en rejoindre un."));
    StartupDiagnostics.stage("downloads_begin");
    downloads = new Downloads(this);
    StartupDiagnostics.stage("downloads_ready");
    // Entitlement changes are likewise funnelled onto the EDT before any interface update.
    connection.onEntitlementsChanged = () -> SwingUtilities.invokeLater(this::refreshEntitlements);
    // Closing is handled entirely by the listener below so shutdown happens in a fixed order.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
      // Gates, loading work, player, browser and frame are closed first; downloads and the poll
      // timer stop next; then the network and history executors drain gracefully while the resume
      // executor is interrupted outright.
      @Override public void windowClosing(WindowEvent event) {
        Diagnostics.record("lifecycle", "window_closed");
        if (updates != null) updates.close();
        if (maintenance != null) maintenance.close();
        if (versionAccess != null) versionAccess.close();
        closeProfileLoading();
        if (player != null) player.close();
        if (browserView != null) browserView.close();
        frame.dispose();
        downloads.close();
        if (downloadsView != null) downloadsView.close();
        historyTimer.stop();
        work.shutdown();
        syncWork.shutdown();
        resumeWork.shutdownNow();
        // Waits off the EDT, up to 25 seconds for each drained executor (50 seconds at worst), so
        // queued history uploads can finish before System.exit.
        new Thread(() -> {
          try {
            work.awaitTermination(25, TimeUnit.SECONDS);
            syncWork.awaitTermination(25, TimeUnit.SECONDS);
          } catch (InterruptedException ignored) {}
          System.exit(0);
        }).start();
      }
    });
    var root = new JPanel(new BorderLayout(0, 10)); root.setBackground(PAPER);
    root.setBorder(BorderFactory.createEmptyBorder(16, 28, 10, 28));
    var top = new JPanel(new BorderLayout()); top.setOpaque(false);
    // Barre du haut : marque à gauche, actions à droite.
    var logo = new JLabel("RALLELIN"); logo.setFont(Design.font(24, true));
    logo.setForeground(new Color(0xFF3851));
    top.add(logo, BorderLayout.WEST);
    var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.setOpaque(false);
    actions.add(profileButton);
    actions.add(MediaIcon.button("settings", "Réglages", this::settings));
    actions.add(moreButton);
    // Initial visibility of the downloads menu entry; moreActions and refreshEntitlements update
    // it later.
    downloadsButton.setVisible(connection.premium.allowed("downloads"));
    top.add(actions, BorderLayout.EAST);
    root.add(top, BorderLayout.NORTH);
    content.setOpaque(false); root.add(content);
    status.setForeground(Design.MUTED); status.setFont(Design.font(12, false));
    status.setBorder(BorderFactory.createEmptyBorder(8, 0, 0, 0)); root.add(status, BorderLayout.SOUTH);
    frame.setContentPane(root);
    frame.setSize(1280, 900); frame.setMinimumSize(new Dimension(800, 640));
    frame.setLocationRelativeTo(null);
    maintenance = new Maintenance(this);
    if (managed) versionAccess = new VersionAccess(this);
    // A missing token means the device was never paired, so the pairing panel replaces the profile
    // picker.
    if (connection.token.isEmpty()) pairing(); else profiles();
    frame.setVisible(true);
    // Update checks start only after the main window is visible.
    updates = new AppUpdates(this);
    if (managed) {
      maintenance.start();
      versionAccess.start();
    }
    Changelog.show(this, false);
    historyTimer.start();
    // VLC discovery runs on the network thread; Throwable is caught because native loading can
    // fail with errors, not only exceptions, and any failure counts as not found.
    work.execute(() -> {
      var found = false;
      try { found = new NativeDiscovery().discover(); } catch (Throwable ignored) {}
      if (!found) {
        SwingUtilities.invokeLater(this::offerVlc);
      }
    });
  }

  static JButton button(String text, Runnable action) {
    return Design.button(text, action);
  }

  /**
   * Menu items run their action with no access to the event, matching the Runnable-based actions
   * used across this class.
   */
  static JMenuItem menuItem(String text, String iconName, Runnable action) {
    var item = new JMenuItem(text, new MediaIcon(iconName));
    item.addActionListener(event -> action.run());
    return item;
  }

  /**
   * Downloads visibility is refreshed each time the menu opens so it reflects the latest
   * entitlement.
   */
  void moreActions() {
    var menu = new JPopupMenu();
    menu.add(menuItem("Actualiser les playlists", "refresh", this::refreshPlaylists));
    menu.add(menuItem("Vérifier les mises à jour", "update", () -> { if (updates != null) updates.check(true); }));
    downloadsButton.setVisible(connection.premium.allowed("downloads"));
    menu.add(downloadsButton);
    menu.addSeparator();
    menu.add(menuItem("Mon foyer sur le site", "home", this::openSite));
    menu.add(menuItem("Mes diagnostics", "diagnostic", () -> Diagnostics.history(this)));
    // x = min(0, buttonWidth - menuWidth) aligns the menu's right edge with the button's when the
    // menu is wider: button 40, menu 220 gives x = -180.
    menu.show(moreButton, Math.min(0, moreButton.getWidth() - menu.getPreferredSize().width), moreButton.getHeight());
  }

  /**
   * Hides the profile button on the picker; otherwise shows the profile name and its avatar from
   * the cached profile list.
   */
  void profileHeader() {
    profileButton.setVisible(profile != null);
    if (profile == null) return;
    var profileName = this.profileName != null ? this.profileName : "Profil";
    // Names longer than 22 characters are cut to 21 plus an ellipsis, so the label never exceeds
    // 22 characters.
    profileButton.setText(profileName.length() > 22 ? profileName.substring(0, 21) + "…" : profileName);
    profileButton.setToolTipText("Changer de profil · " + profileName);
    // Defaults used when the profile is absent from the cache: the "initial" avatar at position 0.
    var icon = "initial"; var index = 0;
    var picker = connection.local("profile_cache").optJSONArray("profiles");
    if (picker != null) for (var pickerIndex = 0; pickerIndex < picker.length(); pickerIndex++)
      if (profile.equals(picker.getJSONObject(pickerIndex).optString("id"))) {
        icon = picker.getJSONObject(pickerIndex).optString("avatar"); index = pickerIndex; break;
      }
    profileButton.setIcon(new ProfileAvatar(icon, profileName, index, 28));
    profileButton.setIconTextGap(10);
  }

  /**
   * The flag is reset in finally so it cannot stay set if setting the text throws.
   */
  void setSearchText(String text) {
    searchProgrammatic = true;
    try {
      search.setText(text);
      // Arrête la recherche différée en attente.
      if (browserView != null) browserView.searchTimer.stop();
    } finally { searchProgrammatic = false; }
  }

  // Fournisseur de l’élément affiché, selon la recherche en cours.
  Connection.Playlist selectedProvider(Catalog.Item item) {
    // Without a browser view the current playlist is the source; with one, search results can span
    // providers, so the searching helper resolves the item's own provider.
    return browserView == null ? playlist : browserView.searching.source(item);
  }

  // Remplace les ascenseurs Swing (gouttières blanches, boutons de flèches) par une piste
  // assombrie et un curseur discret, dans la palette de l’interface.
  static void quietScroll(JScrollPane scroll) {
    // Only the vertical bar is restyled; the horizontal bar keeps the default look.
    scroll.getVerticalScrollBar().setUI(new BasicScrollBarUI() {
      @Override protected void configureScrollBarColors() {
        thumbColor = new Color(0x455065);
        trackColor = PAPER;
      }
      // Zero-sized buttons remove the arrow buttons while keeping the UI delegate's expected
      // components.
      @Override protected JButton createDecreaseButton(int orientation) { return small(); }
      @Override protected JButton createIncreaseButton(int orientation) { return small(); }
      private JButton small() {
        var button = new JButton(); button.setPreferredSize(new Dimension(0, 0));
        button.setMinimumSize(new Dimension(0, 0)); button.setMaximumSize(new Dimension(0, 0));
        return button;
      }
      @Override protected void paintTrack(Graphics graphics, JComponent component, Rectangle rect) {
        graphics.setColor(PAPER); graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
      }
      @Override protected void paintThumb(Graphics graphics, JComponent component, Rectangle rect) {
        // An empty thumb rectangle means nothing to scroll, so nothing is drawn.
        if (rect.isEmpty()) return;
        var canvas = (Graphics2D) graphics.create();
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        canvas.setColor(isThumbRollover() ? new Color(0x64738B) : new Color(0x3B485D));
        // Inset by two pixels on each side and never smaller than 3 × 5 pixels, so a very long
        // list still shows a grabbable thumb.
        canvas.fillRoundRect(rect.x + 2, rect.y + 2, Math.max(3, rect.width - 4), Math.max(5, rect.height - 4), 7, 7);
        canvas.dispose();
      }
    });
    // Ten pixels makes the vertical bar narrower than the default.
    scroll.getVerticalScrollBar().setPreferredSize(new Dimension(10, 10));
  }

  static JLabel title(String text) {
    var label = new JLabel(text); label.setFont(new Font("SansSerif", Font.BOLD, 38)); return label;
  }

  /**
   * Posts the text to the EDT, so worker threads can call it directly.
   */
  void status(String message) { SwingUtilities.invokeLater(() -> status.setText(message)); }

  void error() {
    Diagnostics.record("network_error", "request_failed");
    status("Connexion indisponible ou données refusées. Vérifiez votre connexion et vos accès dans Mon foyer.");
  }

  /**
   * Opening the household site requires a parental unlock first; requireParent runs the callback
   * once unlocked.
   */
  void openSite() { connection.family.requireParent(this, this::openParentSite); }

  /**
   * Falls back to showing the address in a dialog when the system browser cannot be launched.
   */
  void openParentSite() {
    try { java.awt.Desktop.getDesktop().browse(URI.create("https://foyer.example/compte")); }
    catch (Exception error) { JOptionPane.showMessageDialog(frame, "https://foyer.example/compte"); }
  }

  /**
   * A "runtime" folder beside the running code location indicates a bundled engine that failed,
   * which gets a reinstall message instead of the VLC download offer.
   */
  void offerVlc() {
    try {
      // Any failure resolving the code location is ignored and falls through to the VLC offer.
      if (Files.isDirectory(Path.of(Desktop.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("runtime"))) {
        JOptionPane.showMessageDialog(frame,
          "Le moteur vidéo inclus ne peut pas démarrer.\nExtrayez de nouveau le ZIP complet adapté à cet ordinateur dans un dossier personnel.", "RALLELIN — moteur vidéo", JOptionPane.ERROR_MESSAGE);
        return;
      }
    } catch (Exception ignored) {}
    // Index 0 of the options is the download choice, which is why answer == 0 opens the browser.
    Object[] options = { "Télécharger VLC", "Plus tard" };
    var answer = JOptionPane.showOptionDialog(frame,
      "RALLELIN utilise VLC 3 pour lire les vidéos.\nInstallez VLC avec la même architecture que Java, puis relancez RALLELIN.",
      "VLC est nécessaire", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
    if (answer == 0) {
      try { java.awt.Desktop.getDesktop().browse(URI.create("https://www.videolan.org/vlc/")); }
      catch (Exception error) { JOptionPane.showMessageDialog(frame, "Téléchargez VLC sur https://www.videolan.org/vlc/"); }
    }
  }

  /**
   * Bumping generation discards results of any task started for a previous view.
   */
  void pairing() {
    generation++; content.removeAll(); content.add(new AssociationPanel(this)); refresh();
  }

  /**
   * Resets to the picker: closes every view and the player, forgets the profile, playlist, items
   * and history, and relocks parental access.
   */
  void profiles() {
    if (updateRequired()) return;
    if (connection.token.isEmpty()) { pairing(); return; }
    Diagnostics.record("navigation", "profiles");
    closeProfileLoading();
    if (downloadsView != null) { downloadsView.close(); downloadsView = null; }
    if (browserView != null) { browserView.close(); browserView = null; }
    if (player != null) player.close();
    // Clearing the profile and playlist here makes later guards that test profile == null treat
    // the app as being on the picker.
    profile = null; profileName = null; playlist = null; items = List.of(); model.clear();
    history.clear(); connection.family.lock(); var token = ++generation;
    content.removeAll(); content.add(title("Qui regarde ?"), BorderLayout.NORTH);
    status("Chargement des profils…"); refresh();
    // Cached profiles are shown immediately so the picker works offline; the network result
    // replaces them when it arrives.
    var cached = connection.local("profile_cache").optJSONArray("profiles");
    if (cached != null) renderProfiles(cached, token);
    // Premium status and the profile list are refreshed on the network thread, and the new list is
    // cached before rendering.
    work.execute(() -> {
      try {
        connection.premium.refresh(true);
        var profiles = connection.api("GET", "profiles", null);
        connection.local("profile_cache", profiles);
        SwingUtilities.invokeLater(() -> renderProfiles(profiles.getJSONArray("profiles"), token));
      } catch (Exception error) {
        // The failure message is shown only if the picker is still current and differs depending
        // on whether a cached list existed.
        if (token == generation) status(cached == null
          ? "Connexion nécessaire pour récupérer vos profils une première fois."
          : "Profils enregistrés · vos téléchargements restent accessibles sans connexion.");
      }
    });
  }

  /**
   * Ignores renders for a stale token so a late network answer cannot replace a newer screen.
   */
  void renderProfiles(JSONArray source, long token) {
    if (token != generation) return;
    var profiles = source;
    // Without the multiple-profiles entitlement only the owner's entry is kept; with an empty
    // owner id only entries lacking an id would match.
    if (!connection.premium.allowed("multiple_profiles")) {
      var owner = ownerProfile();
      profiles = new JSONArray();
      for (var index = 0; index < source.length(); index++)
        if (owner.equals(source.getJSONObject(index).optString("id")))
          profiles.put(source.getJSONObject(index));
    }
    // Remembers the rights this render used so refreshEntitlements can tell when a re-render is
    // needed.
    renderedProfileRights = profileRights();
    content.removeAll(); content.add(new ProfilePicker(this, profiles));
    status.setText(connection.premium.allowed("downloads")
      ? "Choisissez votre profil. Les téléchargements sont disponibles hors connexion."
      : "Choisissez votre profil.");
    refresh();
  }

  /**
   * True only while the picker alone fills the content area and no profile is selected;
   * pollHistory and refreshEntitlements use it.
   */
  boolean showingProfilePicker() {
    return profile == null && content.getComponentCount() == 1
      && content.getComponent(0) instanceof ProfilePicker;
  }

  /**
   * Prefers the server-supplied owner_profile, then the first cached profile's id, and returns ""
   * when neither exists.
   */
  String ownerProfile() {
    var cache = connection.local("profile_cache");
    var remoteOwner = cache.optString("owner_profile");
    var profiles = cache.optJSONArray("profiles");
    return !remoteOwner.isEmpty() ? remoteOwner
      : profiles != null && profiles.length() > 0 ? profiles.getJSONObject(0).optString("id") : "";
  }

  /**
   * Joins both entitlements and the owner id, for example "false:true:p1"; any change in those
   * three changes the string.
   */
  String profileRights() {
    return connection.premium.allowed("multiple_profiles") + ":" + connection.premium.allowed("downloads")
      + ":" + ownerProfile();
  }

  /**
   * Parsed as multiple || (ownerKnown && ownerMatches); otherwise entitlements are refreshed,
   * which may re-render the picker, and the choice is refused.
   */
  boolean profileSelectionAllowed(JSONObject selected) {
    if (connection.premium.allowed("multiple_profiles") || !ownerProfile().isEmpty()
      && ownerProfile().equals(selected.optString("id"))) return true;
    refreshEntitlements();
    status("Votre formule permet le profil propriétaire. Vos autres profils et données sont conservés.");
    return false;
  }

  /**
   * Returns an empty list for null input and skips entries whose Playlist construction throws, so
   * one bad entry never hides the others.
   */
  List<Connection.Playlist> playlists(JSONArray source) {
    var result = new ArrayList<Connection.Playlist>();
    if (source != null) for (var index = 0; index < source.length(); index++) try {
      result.add(new Connection.Playlist(source.getJSONObject(index)));
    } catch (Exception ignored) {}
    return result;
  }

  /**
   * Does nothing without the local_history entitlement, so history stays empty for accounts
   * lacking it.
   */
  void mergeHistory(JSONArray records) {
    if (!connection.premium.allowed("local_history")) return;
    if (records == null) return;
    for (var index = 0; index < records.length(); index++) {
      var record = records.getJSONObject(index);
      var key = record.getString("kind") + ":" + record.getString("internal_id");
      var current = history.get(key);
      // Newest date_ms wins; on equal dates the incoming record replaces the current one because
      // of >=.
      if (current == null || record.optLong("date_ms") >= current.optLong("date_ms"))
        history.put(key, record);
    }
  }

  void settings() { connection.family.requireParent(this, this::parentSettings); }

  /**
   * Settings need a parental unlock; the delay and window mode are written for the profile
   * captured before the panel opens.
   */
  void parentSettings() {
    var savedProfile = profile;
    // Without a profile the delay shown is 10 seconds; otherwise the stored value is passed
    // through NextEpisodePrompt.valid.
    var currentDelay = savedProfile == null ? 10
      : NextEpisodePrompt.valid(connection.local("settings:" + savedProfile).optInt("next_episode_delay", 10));
    // Index 2 is the fallback selection when the current delay matches none of the DELAYS entries.
    var delayIndex = 2;
    for (var index = 0; index < NextEpisodePrompt.DELAYS.length; index++)
      if (NextEpisodePrompt.DELAYS[index] == currentDelay) delayIndex = index;
    // Registered in settingsView while open so refreshEntitlements can update it; the finally
    // block clears it however open() ends.
    var settings = new SettingsPanel(this, delayIndex);
    settingsView = settings;
    try {
      // Window mode is saved whenever the panel is confirmed, and an open player re-evaluates its
      // always-on-top state at once.
      if (settings.open()) {
        new PlaybackSettings(connection, savedProfile).windowMode(
          (PlayerWindowMode) settings.windowMode.getSelectedItem());
        if (player != null) player.updateWindowPriority();
        // The next-episode delay is stored only for a selected profile that has the auto_next
        // entitlement; a storage failure only shows a status message.
        if (savedProfile != null && connection.premium.allowed("auto_next")) try {
          var newSettings = connection.local("settings:" + savedProfile)
            .put("next_episode_delay", NextEpisodePrompt.DELAYS[settings.delay.getSelectedIndex()]);
          connection.local("settings:" + savedProfile, newSettings);
        } catch (Exception error) {
          status("Impossible de conserver le réglage.");
        }
      }
    } finally {
      settingsView = null;
    }
  }

  void offerLeave() { connection.family.requireParent(this, this::parentLeave); }

  /**
   * After confirmation, leaving is refused while a player is open or any download is active.
   */
  void parentLeave() {
    if (JOptionPane.showConfirmDialog(frame,
      "Déconnecter cet ordinateur du foyer ?\nLes accès et téléchargements locaux ne seront plus disponibles.\nLes profils et playlists du foyer sont conservés. RALLELIN va se fermer.",
      "Quitter le foyer", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return;
    if (player != null || !downloads.active.isEmpty()) {
      status("Arrêtez la lecture et les téléchargements avant de quitter le foyer.");
      return;
    }
    // The leave request runs on the network thread; only success tears the window down.
    work.execute(() -> {
      try {
        connection.leave();
        SwingUtilities.invokeLater(() ->
          finishLeaving("Cet ordinateur est déconnecté. Rouvrez RALLELIN pour rejoindre un foyer."));
      } catch (Exception error) {
        status("Déconnexion impossible. Vérifiez votre connexion puis réessayez.");
      }
    });
  }

  /**
   * Shared end of leaving and of remote revocation: invalidates pending work, stops playback and
   * downloads, then closes through the normal window-closing path.
   */
  void finishLeaving(String message) {
    // A disposed frame means shutdown already began, so a second call does nothing.
    if (!frame.isDisplayable()) return;
    generation++;
    closeProfileLoading(); historyTimer.stop();
    if (player != null) player.close(); downloads.close();
    if (browserView != null) browserView.close();
    content.removeAll(); refresh();
    JOptionPane.showMessageDialog(frame, message);
    // Dispatching WINDOW_CLOSING reuses the frame listener's shutdown order, ending in
    // System.exit.
    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
  }

  // Annule la fenêtre Reprendre précédente avant toute relecture éventuelle du catalogue. Les
  // thread interrupts stoppent les prochains travaux ; la vérification de génération empêche aussi
  // une publication déjà acceptée par l’EDT.
  void cancelResumeLoad() {
    resumeGeneration++;
    resumeRefreshPending = false;
    if (resumeLoad != null) {
      resumeLoad.cancel(true);
      resumeLoad = null;
    }
  }

  void closeProfileLoading() {
    // The resume build is cancelled first, then the timeout timer, panel and catalogue loader are
    // stopped and cleared.
    cancelResumeLoad();
    if (profileTimeout != null) { profileTimeout.stop(); profileTimeout = null; }
    if (profileLoading != null) { profileLoading.close(); profileLoading = null; }
    if (profileLoad != null) { profileLoad.cancel(true); profileLoad = null; }
  }

  void select(JSONObject profile) { select(profile, false); }

  /**
   * Gates and selection rules are checked before family.choose, which may ask for a parental
   * unlock before calling selectAuthorized.
   */
  void select(JSONObject profile, boolean refresh) {
    if (updateRequired()) return;
    if (!profileSelectionAllowed(profile)) return;
    connection.family.choose(this, profile, refresh, () -> selectAuthorized(profile, refresh));
  }

  // Annule la récupération en cours et revient au catalogue enregistré.
  void cancelProfileRefresh() {
    // Bumping generation makes the running profile loader stop at its next token check.
    generation++;
    closeProfileLoading();
    restoreLibrary();
    status("Actualisation annulée · catalogue enregistré conservé.");
  }

  /**
   * Reuse needs schema 1, no forced refresh, no child profile, this profile as both last and last
   * successful one, and an unchanged playlist signature.
   */
  static boolean reuseCatalogue(JSONObject state, String profile, boolean refresh, boolean child,
      String signature) {
    // 21_600_000 ms is six hours; a negative age after a backward clock change also forces a
    // refetch. Success two hours ago gives age 7_200_000, which allows reuse.
    var age = System.currentTimeMillis() - state.optLong("success");
    return !child && state.optInt("category_schema") == 1 && !refresh
      && profile.equals(state.optString("last_profile")) && profile.equals(state.optString("success_profile"))
      && age >= 0 && age < 21_600_000 && signature.equals(state.optString("signature"));
  }

  /**
   * Full profile load: resets views, rebuilds history, shows the loading panel, then fetches
   * playlists and catalogues on the network thread while history syncs in parallel.
   */
  void selectAuthorized(JSONObject profile, boolean refresh) {
    if (updateRequired()) return;
    if (!profileSelectionAllowed(profile)) return;
    // A missing device_allowed flag counts as allowed.
    if (!connection.local("entitlements").optBoolean("device_allowed", true)) {
      status("La formule gratuite autorise un appareil. Gérez les appareils dans Mon foyer.");
      return;
    }
    Diagnostics.record("navigation", "profile_selected_" + profile.optString("id"));
    closeProfileLoading();
    if (player != null) player.close();
    if (browserView != null) { browserView.close(); browserView = null; }
    if (downloadsView != null) { downloadsView.close(); downloadsView = null; }
    // The previous refresh state and catalogue cache are kept so cancel and timeout can put the
    // old catalogue back.
    var previousRefresh = connection.local("catalog_refresh");
    var previousCatalogs = new HashMap<>(catalogCache);
    playlistMetadataPending = false; catalogCache.clear();
    // getString throws when id or name is missing, before any state below is replaced.
    this.profile = profile.getString("id"); profileName = profile.getString("name");
    var profileId = this.profile;
    var token = ++generation;
    // Fresh map, filled from the cached cloud history and then from per-item local records;
    // mergeHistory keeps the newest of each key.
    history = new ConcurrentHashMap<>();
    mergeHistory(connection.local("history_cache:" + profileId).optJSONArray("history"));
    for (var entry : connection.records("history:" + profileId + ":").entrySet())
      mergeHistory(new JSONArray().put(entry.getValue()));
    content.removeAll();
    // Cancel restores the previous catalogues before returning to the saved library.
    profileLoading = new ProfileLoadingPanel(() -> {
      catalogCache.putAll(previousCatalogs);
      cancelProfileRefresh();
    });
    content.add(profileLoading); status("Préparation de votre profil…"); refresh();
    // After 90 seconds a still-current load is abandoned and the saved library is shown; the
    // generation bump stops the worker.
    profileTimeout = new Timer(90_000, event -> {
      if (token == generation) {
        catalogCache.putAll(previousCatalogs);
        generation++;
        closeProfileLoading();
        restoreLibrary();
        status("Actualisation incomplète · le catalogue enregistré reste accessible.");
      }
    });
    profileTimeout.setRepeats(false); profileTimeout.start();
    // Each step of the worker rechecks interruption and the token so a replaced load stops writing
    // shared state.
    profileLoad = work.submit(() -> {
      var totalStarted = System.nanoTime();
      var child = connection.family.child(profileId);
      // With the signature from before any network call, the intro animation can start early when
      // the catalogue will clearly be refetched.
      var signatureBefore = PlaylistSnapshot.signature(connection.local("playlists:" + profileId));
      var afterSuccess = reuseCatalogue(previousRefresh, profileId, refresh, child, signatureBefore);
      if (!afterSuccess) SwingUtilities.invokeLater(() -> {
        if (token == generation && profileLoading != null) profileLoading.intro();
      });
      // Mémorise le dernier profil tenté, en conservant l’état de réussite précédent.
      try {
        // Copies the previous state by reparsing it and adds last_profile, so a success recorded
        // for this profile survives an interrupted attempt.
        connection.local("catalog_refresh",
          new JSONObject(previousRefresh.toString()).put("last_profile", profileId));
      } catch (Exception ignored) {}
      var playlistStarted = System.nanoTime();
      // The token in use when the request starts is passed to PlaylistSnapshot.apply along with
      // the response.
      var playlistToken = connection.token; var catalogComplete = true;
      // Locally stored playlists serve as fallback; if the server fetch fails, catalogComplete
      // turns false and no catalogue is fetched from the network.
      var latestPlaylists = playlists(connection.local("playlists:" + profileId).optJSONArray("playlists"));
      try {
        var snapshot = connection.api("GET", "playlists/" + profileId, null);
        // Un chargement remplacé peut terminer son appel HTTP pendant son interruption. Sans cette
        // barrière, ce résultat périmé pourrait écraser les playlists du nouveau profil.
        if (Thread.currentThread().isInterrupted() || token != generation
          || !java.util.Objects.equals(profileId, this.profile)) return;
        // Applies the server snapshot locally, then rereads the stored list so providers reflect
        // it.
        PlaylistSnapshot.apply(connection, profileId, snapshot, playlistToken);
        latestPlaylists = playlists(connection.local("playlists:" + profileId).getJSONArray("playlists"));
      } catch (Exception ignored) { catalogComplete = false; }
      ProfileLoadingPanel.timing("playlists", playlistStarted);
      var signatureAfter = PlaylistSnapshot.signature(connection.local("playlists:" + profileId));
      var providers = latestPlaylists;
      var playlistsLoaded = catalogComplete;
      var complete = catalogComplete;
      // Reuse is decided again with the post-sync signature, so a playlist change on the server
      // forces a full refetch.
      var reuseCatalog = reuseCatalogue(previousRefresh, profileId, refresh, child, signatureAfter);
      // Intro si le catalogue doit être récupéré.
      if (catalogComplete && !reuseCatalog) SwingUtilities.invokeLater(() -> {
        if (token == generation && profileLoading != null) profileLoading.intro();
      });
      var done = 0;
      // One progress step per provider and kind: two kinds for child profiles, three otherwise, so
      // three providers on an adult profile give 9 steps.
      var total = providers.size() * (connection.family.child(profileId) ? 2 : 3);
      for (var provider : providers) for (var kind : connection.family.child(profileId)
        ? List.of("movie", "series") : List.of("movie", "series", "live")) {
        if (Thread.currentThread().isInterrupted() || token != generation) return;
        // Stored catalogues are used when reuse is allowed; an empty stored list counts as
        // missing.
        var fetched = reuseCatalog ? CatalogStore.load(connection, profileId, provider, kind) : null;
        if (fetched != null && fetched.isEmpty()) fetched = null;
        // Network fetches happen only when playlists loaded, which keeps an offline start from
        // waiting on failing requests.
        if (catalogComplete && fetched == null) try {
          var fetchStarted = System.nanoTime();
          var response = connection.api("GET", "catalog/" + Connection.encode(profileId) + "/" + Connection.encode(provider.id) + "/" + kind, null);
          ProfileLoadingPanel.timing("fetch_" + kind, fetchStarted);
          var parseStarted = System.nanoTime();
          fetched = Catalog.normalized(response); ProfileLoadingPanel.timing("parse_" + kind, parseStarted);
          if (Thread.currentThread().isInterrupted() || token != generation) return;
          // Une réponse vide ne remplace jamais un catalogue local déjà enregistré.
          if (fetched.isEmpty() && !connection.family.child(profileId)) {
            complete = false;
            Diagnostics.record("network_error", "empty_catalog_" + kind);
            var cached = CatalogStore.load(connection, profileId, provider, kind);
            if (cached != null && !cached.isEmpty()) fetched = cached;
          } else {
            var storeStarted = System.nanoTime();
            CatalogStore.save(connection, profileId, provider, kind, fetched);
            ProfileLoadingPanel.timing("store_" + kind, storeStarted);
          }
        } catch (Exception ignored) {
          complete = false;
        }
        // Any step that left fetched null falls back to the stored catalogue, which may itself be
        // absent.
        if (fetched == null) fetched = CatalogStore.load(connection, profileId, provider, kind);
        if (fetched != null) {
          var filterStarted = System.nanoTime();
          // The cache holds the list after the profile's family filter, keyed for this profile,
          // provider and kind.
          var visible = connection.family.filter(profileId, fetched);
          if (Thread.currentThread().isInterrupted() || token != generation) return;
          catalogCache.put(catalogKey(profileId, provider, kind), visible);
          ProfileLoadingPanel.timing("filter_" + kind, filterStarted);
        }
        var fetchedProgress = ++done;
        // Progress is marked partial when the stored catalogue is reused or the network was
        // unavailable.
        var partial = reuseCatalog || !catalogComplete;
        SwingUtilities.invokeLater(() -> {
          if (token == generation && profileLoading != null)
            profileLoading.progress(fetchedProgress, total, partial);
        });
      }
      if (Thread.currentThread().isInterrupted() || token != generation) return;
      // A success timestamp is written only when every fetch succeeded from the network; it opens
      // the six-hour reuse window for the next selection.
      if (complete && !reuseCatalog) try {
        connection.local("catalog_refresh", new JSONObject().put("last_profile", profileId)
          .put("success_profile", profileId).put("success", System.currentTimeMillis())
          .put("signature", signatureAfter).put("category_schema", 1));
      } catch (Exception ignored) {}
      ProfileLoadingPanel.timing("complete", totalStarted);
      // The publish step is handed to the loading panel when one exists, otherwise run at once;
      // both paths recheck the token.
      SwingUtilities.invokeLater(() -> {
        if (token != generation) return;
        Runnable publish = () -> {
          if (token != generation) return;
          closeProfileLoading(); library(providers);
          if (!playlistsLoaded) status("Hors connexion · catalogue enregistré et téléchargements disponibles.");
        };
        if (profileLoading != null) profileLoading.ready(publish); else publish.run();
      });
    });
    // History sync runs on its own thread: pending local progress is flushed, then cloud history
    // is fetched, cached and merged if entitled.
    syncWork.execute(() -> {
      try {
        connection.flushHistory(profileId);
        if (!connection.premium.allowed("cloud_history")) return;
        var cloud = connection.api("GET", "history/" + profileId, null);
        connection.local("history_cache:" + profileId, cloud);
        SwingUtilities.invokeLater(() -> {
          // Merging is skipped if another profile was selected meanwhile.
          if (!profileId.equals(this.profile)) return;
          mergeHistory(cloud.getJSONArray("history")); refreshHistoryView();
        });
      } catch (Exception ignored) {}
    });
  }

  /**
   * Rebuilds the browser from the stored playlists, dropping caches, series state and items that
   * may reference removed providers.
   */
  void applyPlaylistMetadata() {
    // Deferred while a player or loading panel is open, or when there is no browser to rebuild;
    // the flag stays set until then.
    if (!playlistMetadataPending || player != null || profileLoading != null || browserView == null) return;
    playlistMetadataPending = false;
    cancelResumeLoad();
    generation++;
    catalogCache.clear(); currentSeries = null; seriesEpisodes = List.of();
    seriesReturn = List.of(); items = List.of(); model.clear(); setSearchText("");
    // The active tab is kept when it is movie, series, live or history; any other view falls back
    // to movies.
    var kind = browserView.kind;
    browserView.close();
    content.removeAll();
    browserView = new CinemaView(this, playlists(connection.local("playlists:" + profile).optJSONArray("playlists")));
    content.add(browserView);
    browserView.active(java.util.Set.of("movie", "series", "live", "history").contains(kind) ? kind : "movie");
    filter(); status("Vos playlists ont changé sur le site. Choisissez une rubrique ou actualisez le catalogue.");
    refresh();
  }

  // Actualisation manuelle : le profil sélectionné relit ses playlists serveur puis réécrit ses
  // catalogues locaux, même dans la courte fenêtre automatique de six heures.
  void refreshPlaylists() {
    if (profile == null) return;
    if (player != null) {
      status("Fermez la lecture avant d’actualiser les playlists.");
      return;
    }
    // Reselecting with refresh set to true bypasses the six-hour reuse window and refetches every
    // catalogue.
    select(new JSONObject().put("id", profile).put("name", profileName), true);
  }

  /**
   * Non-interactive check built on required(); it is used by playback admission and the resume
   * currency check.
   */
  boolean accessBlocked() {
    return (versionAccess != null && versionAccess.required())
      || (maintenance != null && maintenance.required())
      || (updates != null && updates.required());
  }

  // Levée quand une porte d’accès (version, maintenance, mise à jour) bloque la lecture.
  static final class AccessGateException extends Exception {}

  /**
   * Throws when any access gate blocks playback; callers treat the exception as a quiet stop.
   */
  void admitPlayback() throws AccessGateException {
    if (accessBlocked()) throw new AccessGateException();
  }

  // Refuse aussi la lecture si l’époque de lecture a changé depuis l’admission.
  void admitPlayback(long admittedEpoch) throws AccessGateException {
    // Also rejects a player admitted under an older playbackEpoch.
    if (admittedEpoch != playbackEpoch || accessBlocked()) throw new AccessGateException();
  }

  /**
   * Built on the guard() variants and checked at the start of user actions; any true result aborts
   * the action.
   */
  boolean updateRequired() {
    return (versionAccess != null && versionAccess.guard())
      || (maintenance != null && maintenance.guard())
      || (updates != null && updates.guard());
  }

  /**
   * Only acts when the loading panel is showing: it is closed and the picker or saved library
   * returns.
   */
  void restoreAfterAccessGate() {
    if (!frame.isDisplayable()) return;
    for (var component : content.getComponents()) if (component instanceof ProfileLoadingPanel) {
      closeProfileLoading();
      if (profile == null) profiles(); else restoreLibrary();
      return;
    }
  }

  /**
   * Rebuilds the browser from the stored playlists of the current profile.
   */
  void restoreLibrary() {
    library(playlists(connection.local("playlists:" + profile).optJSONArray("playlists")));
  }

  /**
   * Needs the downloads entitlement; without a profile the picker is shown first.
   */
  void showDownloads() {
    if (updateRequired()) return;
    if (!connection.premium.allowed("downloads")) return;
    closeProfileLoading();
    // Returning to the picker lets the user choose whose downloads to open.
    if (profile == null) { profiles(); status("Choisissez le profil dont vous souhaitez ouvrir les téléchargements."); return; }
    generation++;
    if (browserView != null) { browserView.close(); browserView = null; }
    if (downloadsView != null) downloadsView.close();
    content.removeAll();
    downloadsView = new DownloadsPanel(this);
    content.add(downloadsView);
    status("Vidéos de " + profileName + " enregistrées sur cet ordinateur.");
    refresh();
  }

  /**
   * Queues the selected item for download from its resolved provider once an item, provider and
   * profile are all present.
   */
  void downloadSelected() {
    if (updateRequired()) return;
    if (!connection.premium.allowed("downloads")) return;
    var item = list.getSelectedValue();
    var source = selectedProvider(item);
    if (item != null && source != null && profile != null) downloads.add(item, source, profile);
  }

  /**
   * Opens the browser on the history tab when local history is allowed, otherwise on movies.
   */
  void library(List<Connection.Playlist> available) {
    if (updateRequired()) return;
    playlistMetadataPending = false;
    Diagnostics.record("navigation", "library");
    if (downloadsView != null) { downloadsView.close(); downloadsView = null; }
    if (browserView != null) browserView.close();
    content.removeAll();
    browserView = new CinemaView(this, available); content.add(browserView);
    // load checks the gates again and resets list and search state for the chosen tab.
    load(connection.premium.allowed("local_history") ? "history" : "movie"); refresh();
  }

  /**
   * Switches the browser to a tab and fills items from the cache, the resume builder, favourites
   * or a network fetch.
   */
  void load(String kind) {
    if (updateRequired()) return;
    cancelResumeLoad();
    // Any pending resume build is cancelled first since it belongs to the old tab.
    if (browserView != null) browserView.searching.navigation();
    // Child profiles have no live tab; the request is dropped before anything is cleared.
    if (connection.family.child(profile) && kind.equals("live")) return;
    // Without local history the tab shows empty with an upsell message; positions are still
    // recorded by the player.
    if (kind.equals("history") && !connection.premium.allowed("local_history")) {
      generation++; currentSeries = null; seriesEpisodes = List.of(); seriesReturn = List.of();
      setSearchText(""); items = List.of(); model.clear();
      if (browserView != null) browserView.active(kind);
      status("Vos positions sont enregistrées. Premium débloque la liste et la reprise de vos lectures."); return;
    }
    currentSeries = null; seriesEpisodes = List.of(); seriesReturn = List.of();
    // The new token is captured before clearing so only this tab's result can fill the list.
    var token = ++generation; displayLimit = 240; items = List.of();
    setSearchText(""); model.clear(); if (browserView != null) browserView.active(kind);
    // Without a playlist there is nothing to load; the tab stays empty with guidance.
    if (playlist == null) { status("Aucune playlist. Ajoutez vos accès à ce profil dans Mon foyer."); return; }
    var source = playlist; var selectedProfile = profile;
    status.setText("Chargement…");
    // Reprendre est reconstruit sur son propre exécuteur.
    if (kind.equals("history")) { loadHistory(source, selectedProfile, token); return; }
    // Favourites are loaded by the browser's discovery part with the same token.
    if (kind.equals("favorites")) {
      if (browserView != null) browserView.discovery.load(source, selectedProfile, token);
      return;
    }
    // A non-empty cached list is shown synchronously without touching the network thread.
    var cached = catalogCache.get(catalogKey(selectedProfile, source, kind));
    if (cached != null && !cached.isEmpty()) {
      items = connection.family.filter(selectedProfile, cached);
      if (browserView != null) browserView.categories(items); filter(); return;
    }
    // Otherwise the catalogue is read from the store or the network on the network thread.
    work.execute(() -> {
      try {
        // Rechecked before work starts, since the queue may have run other tasks after the user
        // moved on.
        if (token != generation || !java.util.Objects.equals(selectedProfile, profile)) return;
        var loaded = catalog(source, kind);
        Diagnostics.record("startup", "catalog_" + kind + "_count_" + loaded.size());
        SwingUtilities.invokeLater(() -> {
          // The result is discarded if the tab or profile changed while it loaded.
          if (token == generation && java.util.Objects.equals(selectedProfile, profile)) {
            items = connection.family.filter(selectedProfile, loaded);
            if (browserView != null) browserView.categories(items); filter();
          }
        });
      } catch (InterruptedException | java.util.concurrent.CancellationException ignored) {
      } catch (Exception error) { if (token == generation) { Diagnostics.record("network_error", "catalog_" + kind + "_" + error.getClass().getSimpleName()); error(); } }
    });
  }

  /**
   * Coalesces a request matching the running build into one follow-up rebuild instead of
   * restarting.
   */
  void loadHistory(Connection.Playlist source, String selectedProfile, long token) {
    if (resumeLoad != null && !resumeLoad.isDone() && resumeView == token
      && java.util.Objects.equals(resumeOwner, selectedProfile) && resumeProvider == source) {
      resumeRefreshPending = true;
      return;
    }
    cancelResumeLoad();
    // Captured after cancelResumeLoad, so the previous build's value no longer matches.
    var resumeToken = resumeGeneration;
    resumeView = token;
    resumeOwner = selectedProfile;
    resumeProvider = source;
    // Rows are built from a snapshot so that history written later by the EDT cannot change the
    // map being iterated.
    var snapshot = new HashMap<>(history);
    // Current only while the resume token, view, profile and playlist are unchanged, no player is
    // open, nothing blocks access and local history is allowed and unlocked.
    BooleanSupplier current = () -> resumeToken == resumeGeneration && token == generation
      && java.util.Objects.equals(selectedProfile, profile) && playlist == source && !connection.detached
      && player == null && !accessBlocked()
      && connection.premium.allowed("local_history") && connection.family.unlocked(selectedProfile);
    // Publishing also needs the history unchanged since the snapshot and the history tab still
    // showing; otherwise the rows are stale.
    BiConsumer<ResumeRows, Boolean> publish = (rows, complete) ->
      SwingUtilities.invokeLater(() -> {
        if (!current.getAsBoolean() || !historyUnchanged(snapshot)
          || (browserView != null && !browserView.kind.equals("history"))) return;
        items = connection.family.filter(selectedProfile, rows.items());
        resumeSources = rows.sources();
        if (browserView != null) browserView.categories(items); filter();
        if (browserView != null) browserView.prefetchResumeArtwork();
        if (!complete) status.setText("Préparation de Reprendre… " + items.size() + " élément(s) déjà disponibles.");
      });
    // Partial rows are published as soon as they exist, and the full list only while still
    // current.
    resumeLoad = resumeWork.submit(() -> {
      try {
        var rows = resumeRows(source, snapshot, selectedProfile, current,
          partial -> publish.accept(partial, false));
        // A failure leaves the partial rows shown and adds a status note only if the build is
        // still current.
        if (current.getAsBoolean()) publish.accept(rows, true);
      } catch (InterruptedException | java.util.concurrent.CancellationException ignored) {
      } catch (Exception error) {
        if (current.getAsBoolean()) {
          Diagnostics.record("network_error", "history_catalog_" + error.getClass().getSimpleName());
          SwingUtilities.invokeLater(() -> {
            if (current.getAsBoolean() && historyUnchanged(snapshot)) status.setText(
              "Reprendre partiel · certains épisodes n’ont pas pu être récupérés. Les films et séries restent accessibles.");
          });
        }
      } finally {
        // Runs on the EDT after success or failure; it reruns the build once if another request
        // arrived or history changed during the build.
        SwingUtilities.invokeLater(() -> {
          if (!current.getAsBoolean()) return;
          resumeLoad = null;
          // Relance si une actualisation a été demandée ou si l’historique a changé entre-temps.
          if (resumeRefreshPending || !historyUnchanged(snapshot)) {
            resumeRefreshPending = false;
            loadHistory(source, selectedProfile, token);
          }
        });
      }
    });
  }

  /**
   * Equal size plus identical JSON text for every snapshot key; any added, removed or changed
   * record returns false.
   */
  boolean historyUnchanged(Map<String, JSONObject> snapshot) {
    if (snapshot.size() != history.size()) return false;
    for (var entry : snapshot.entrySet()) {
      var live = history.get(entry.getKey());
      if (live == null || !entry.getValue().toString().equals(live.toString())) return false;
    }
    return true;
  }

  /**
   * Captures the profile and generation at call time and stops the fetch once either changes or
   * the connection detaches.
   */
  List<Catalog.Item> catalog(Connection.Playlist source, String kind) throws Exception {
    var selectedProfile = profile;
    var token = generation;
    return catalog(source, kind, selectedProfile,
      () -> token == generation && java.util.Objects.equals(selectedProfile, profile) && !connection.detached);
  }

  /**
   * Looks in the memory cache, then the local store, then the server; an empty cached or stored
   * list triggers a server fetch.
   */
  List<Catalog.Item> catalog(Connection.Playlist source, String kind, String selectedProfile,
      BooleanSupplier current) throws Exception {
    // Each stage first checks that the request is current and its playlist still valid, so a stale
    // request never writes the cache.
    checkResumeRequest(() -> current.getAsBoolean() && PlaylistSnapshot.current(connection, selectedProfile, source));
    var key = catalogKey(selectedProfile, source, kind);
    var loaded = catalogCache.get(key);
    if (loaded == null) loaded = CatalogStore.load(connection, selectedProfile, source, kind);
    if (loaded != null && !loaded.isEmpty()) {
      checkResumeRequest(() -> current.getAsBoolean() && PlaylistSnapshot.current(connection, selectedProfile, source));
      catalogCache.put(key, loaded); return connection.family.filter(selectedProfile, loaded);
    }
    // A network result, empty or not, is cached and saved; a failed save is ignored since the
    // cache already holds it.
    loaded = Catalog.normalized(connection.api("GET", "catalog/" + Connection.encode(selectedProfile)
      + "/" + Connection.encode(source.id) + "/" + kind, null));
    checkResumeRequest(() -> current.getAsBoolean() && PlaylistSnapshot.current(connection, selectedProfile, source));
    catalogCache.put(key, loaded);
    try { CatalogStore.save(connection, selectedProfile, source, kind, loaded); } catch (Exception ignored) {}
    return connection.family.filter(selectedProfile, loaded);
  }

  List<Catalog.Item> episodes(Connection.Playlist source, Catalog.Item series) throws Exception {
    var selectedProfile = profile;
    var token = generation;
    return episodes(source, series, selectedProfile,
      () -> token == generation && java.util.Objects.equals(selectedProfile, profile) && !connection.detached);
  }

  /**
   * Episodes are cached in memory under "episodes:<series id>" but never written to the local
   * store.
   */
  List<Catalog.Item> episodes(Connection.Playlist source, Catalog.Item series, String selectedProfile,
      BooleanSupplier current) throws Exception {
    checkResumeRequest(() -> current.getAsBoolean() && PlaylistSnapshot.current(connection, selectedProfile, source));
    var key = catalogKey(selectedProfile, source, "episodes:" + series.id());
    var loaded = catalogCache.get(key);
    // Unlike catalog, a cached empty episode list is accepted as is.
    if (loaded != null) return connection.family.filter(selectedProfile, loaded);
    loaded = Catalog.normalized(connection.api("GET", "catalog/" + Connection.encode(selectedProfile)
      + "/" + Connection.encode(source.id) + "/episodes/" + Connection.encode(series.id()), null));
    checkResumeRequest(() -> current.getAsBoolean() && PlaylistSnapshot.current(connection, selectedProfile, source));
    catalogCache.put(key, loaded);
    return connection.family.filter(selectedProfile, loaded);
  }

  /**
   * Timer tick: refreshes entitlements, enforces parental expiry, then syncs playlists and history
   * in the background.
   */
  void pollHistory() {
    // Rien n’est synchronisé tant que l’accès de version est bloqué.
    if (versionAccess != null && versionAccess.guard()) return;
    // Entitlements are refreshed even when the sync below is skipped.
    refreshEntitlements();
    // Un déverrouillage parental expiré renvoie au choix du profil.
    if (profile != null && !connection.family.unlocked(profile)) {
      profiles();
      status("Le déverrouillage parental a expiré.");
      return;
    }
    // Skips while a poll runs, before pairing, while the window is hidden, or when neither the
    // picker nor a profile view is showing.
    if (historyBusy || connection.token.isEmpty()
      || !frame.isShowing() || (!showingProfilePicker() && (profile == null
      || (browserView == null && downloadsView == null)))) return;
    historyBusy = true;
    // Profile, token and generation are captured so results can be checked against the state when
    // they arrive.
    var selectedProfile = profile; var playlistToken = connection.token; var token = generation;
    syncWork.execute(() -> {
      try {
        // On the picker, selectedProfile is null, so only premium status is refreshed.
        connection.premium.refresh(false);
        // Everything below needs a profile.
        if (selectedProfile == null) return;
        // Les playlists modifiées sur le site sont appliquées à la vue courante.
        try {
          var remote = connection.api("GET", "playlists/" + Connection.encode(selectedProfile), null);
          if (token == generation && java.util.Objects.equals(selectedProfile, profile)
            && playlistToken.equals(connection.token)
            && PlaylistSnapshot.apply(connection, selectedProfile, remote, playlistToken))
            SwingUtilities.invokeLater(() -> {
              if (java.util.Objects.equals(selectedProfile, profile)) {
                playlistMetadataPending = true;
                applyPlaylistMetadata();
              }
            });
        } catch (Exception ignored) {
          // Une panne réseau ne retire aucun accès déjà enregistré.
        }
        // Child profiles refresh their allowed content on each poll.
        if (connection.family.child(selectedProfile)) connection.family.refreshAllowed(selectedProfile);
        connection.flushHistory(selectedProfile);
        // Without cloud history, history is rebuilt from this machine's records only.
        if (!connection.premium.allowed("cloud_history")) {
          SwingUtilities.invokeLater(() -> {
            if (!selectedProfile.equals(profile)) return;
            // Sans historique cloud, seules les positions enregistrées sur cet ordinateur restent.
            history.clear();
            for (var record : connection.records("history:" + selectedProfile + ":").values()) mergeHistory(new JSONArray().put(record));
            refreshHistoryView();
          });
          return;
        }
        // Cloud history is cached locally, then merged on the EDT.
        var remote = connection.api("GET", "history/" + selectedProfile, null);
        connection.local("history_cache:" + selectedProfile, remote);
        var records = remote.getJSONArray("history");
        SwingUtilities.invokeLater(() -> {
          if (!selectedProfile.equals(profile)) return;
          var changed = false;
          for (var index = 0; index < records.length(); index++) {
            var item = records.getJSONObject(index);
            var key = item.getString("kind") + ":" + item.getString("internal_id");
            var current = history.get(key);
            // Strictly newer only: a record with an equal date is not a change, so the view is not
            // reloaded needlessly.
            if (current == null || item.optLong("date_ms") > current.optLong("date_ms")) {
              history.put(key, item); changed = true;
            }
          }
          if (changed) { list.repaint(); refreshHistoryView(); }
        });
      } catch (Exception ignored) {
      } finally { SwingUtilities.invokeLater(() -> { historyBusy = false; refreshEntitlements(); }); }
    });
  }

  /**
   * Reloads resume rows when the history tab is showing; skipped while a player is open, and
   * Player.close calls it again.
   */
  void refreshHistoryView() {
    if (player != null) return;
    if (browserView != null && browserView.kind.equals("history") && playlist != null) {
      loadHistory(playlist, profile, generation);
    }
  }

  /**
   * Includes the provider's cacheIdentity, so "p1:42:abc:movie" becomes a new key when the
   * provider's identity changes.
   */
  static String catalogKey(String profileId, Connection.Playlist source, String kind) {
    return profileId + ":" + source.id + ":" + source.cacheIdentity + ":" + kind;
  }

  // Interrompt le travail dès que la requête n’est plus d’actualité.
  static void checkResumeRequest(BooleanSupplier current) throws InterruptedException {
    // Raises InterruptedException, which the catalogue and resume callers catch and silently drop.
    if (Thread.currentThread().isInterrupted() || !current.getAsBoolean())
      throw new InterruptedException("Catalogue navigation changed");
  }

  /**
   * Convenience form that stays current only while the same profile is selected and reports no
   * progress.
   */
  ResumeRows resumeRows(Connection.Playlist source, Map<String, JSONObject> historyEntries) throws Exception {
    var owner = profile;
    return resumeRows(source, historyEntries, owner, () -> java.util.Objects.equals(owner, profile),
      ignored -> {});
  }

  /**
   * Builds resume rows: resumable movies first, then the best episode per series found in history,
   * publishing progress after each addition.
   */
  ResumeRows resumeRows(Connection.Playlist source, Map<String, JSONObject> historyEntries,
      String selectedProfile, BooleanSupplier current, Consumer<ResumeRows> progress) throws Exception {
    checkResumeRequest(current);
    var picks = new ArrayList<ContinueWatching.Pick>();
    // Le catalogue films n’est téléchargé que lorsqu’au moins un progrès Movie appartient encore
    // à la source sélectionnée.
    var currentMovies = historyEntries.entrySet().stream()
      .anyMatch(entry -> entry.getKey().startsWith("movie:" + source.id + "#")
        && resumable(entry.getValue()));
    // The movie catalogue is loaded only when at least one resumable movie record belongs to this
    // source.
    if (currentMovies) for (var item : catalog(source, "movie", selectedProfile, current)) {
      var sourceKey = "movie:" + Catalog.internal(source, item);
      var record = historyEntries.get(sourceKey);
      if (resumable(record)) picks.add(new ContinueWatching.Pick(item, sourceKey, record.optLong("date_ms")));
    }
    checkResumeRequest(current);
    if (!picks.isEmpty()) progress.accept(resumePicks(source, picks));
    // Séries de cette source ayant un épisode dans l’historique ; deux threads chargent leurs épisodes.
    var seriesIds = new HashSet<String>();
    // A series_id "7#123" from source "7" yields "123" after dropping the source prefix and '#'.
    for (var record : historyEntries.values()) if (record.optString("kind").equals("episode")
      && record.optString("series_id").startsWith(source.id + "#"))
      seriesIds.add(record.getString("series_id").substring(source.id.length() + 1));
    if (!seriesIds.isEmpty()) {
      checkResumeRequest(current);
      var seriesItems = catalog(source, "series", selectedProfile, current).stream()
        .filter(item -> seriesIds.contains(item.id())).toList();
      // Two fetchers per build; shutdownNow in the finally block interrupts whatever is still
      // running when the build ends.
      var fetchers = Executors.newFixedThreadPool(2, runnable -> {
        var thread = new Thread(runnable, "RALLELIN-resume-episodes");
        thread.setDaemon(true);
        return thread;
      });
      // Completion order lets each finished series be published immediately rather than in
      // submission order.
      var completion = new ExecutorCompletionService<ContinueWatching.Pick>(fetchers);
      ExecutionException failure = null;
      try {
        // Each task chooses the series' pick from its episodes and shows it with the series
        // poster; null means nothing to resume.
        for (var series : seriesItems) completion.submit(() -> {
          checkResumeRequest(current);
          var pick = ContinueWatching.series(source.id, episodes(source, series, selectedProfile, current), historyEntries);
          return pick == null ? null : new ContinueWatching.Pick(
            ContinueWatching.poster(pick.item(), series), pick.source(), pick.date());
        });
        // Takes exactly one result per submitted series; a failure is remembered and the loop
        // keeps collecting the others.
        for (var index = 0; index < seriesItems.size(); index++) {
          checkResumeRequest(current);
          try {
            var pick = completion.take().get();
            checkResumeRequest(current);
            if (pick != null) {
              picks.add(pick);
              progress.accept(resumePicks(source, picks));
            }
          } catch (ExecutionException error) {
            // Les résultats réussis sont déjà publiés de façon additive ; la panne est propagée
            // seulement après avoir laissé les autres séries achever leurs requêtes en cours.
            failure = error;
          }
        }
      } finally {
        // Stops the pool on every exit path, including an interruption thrown by
        // checkResumeRequest.
        fetchers.shutdownNow();
      }
      // The first failure is rethrown only after every series has reported.
      if (failure != null) throw failure;
    }
    checkResumeRequest(current);
    return resumePicks(source, picks);
  }

  /**
   * Sorts a copy newest first and records where each row's history lives; the returned lists are
   * immutable.
   */
  ResumeRows resumePicks(Connection.Playlist source, List<ContinueWatching.Pick> picks) {
    picks = new ArrayList<>(picks);
    picks.sort(Comparator.comparingLong(ContinueWatching.Pick::date).reversed());
    var sources = new HashMap<String, String>();
    var items = new ArrayList<Catalog.Item>();
    for (var pick : picks) {
      items.add(pick.item());
      // Key matches the "kind:internal" form used by removeSelectedHistory to look the source up.
      sources.put(pick.item().kind() + ":" + Catalog.internal(source, pick.item()), pick.source());
    }
    return new ResumeRows(List.copyOf(items), Map.copyOf(sources));
  }

  /**
   * Display rows plus their row-to-history key mapping.
   */
  record ResumeRows(List<Catalog.Item> items, Map<String, String> sources) {}

  /**
   * Resumable means not deleted, started, and more than five seconds before the end: duration
   * 3_600_000 with position 3_596_000 fails the 3_595_000 limit; a missing duration never
   * qualifies.
   */
  static boolean resumable(JSONObject record) { return record != null && !record.optBoolean("deleted")
    && record.optLong("position_ms") > 0 && record.optLong("position_ms") < record.optLong("duration_ms") - 5_000L; }

  /**
   * Case-insensitive substring match under Locale.ROOT; an empty search matches every item the
   * browser accepts.
   */
  void filter() {
    // Locale.ROOT keeps lower-casing the same regardless of the system language.
    var needle = search.getText().strip().toLowerCase(Locale.ROOT);
    var previous = list.getSelectedValue(); model.clear(); var count = 0;
    for (var item : items) {
      if (item.name().toLowerCase(Locale.ROOT).contains(needle)
        && (browserView == null || browserView.accepts(item))) {
        count++;
        // Matches beyond displayLimit are counted but not shown: 500 matches report 500 titles and
        // 240 displayed.
        if (model.size() < displayLimit) model.addElement(item);
      }
    }
    // The previous selection is kept when still visible, otherwise the first row is selected.
    if (previous != null && model.contains(previous)) list.setSelectedValue(previous, false);
    else if (!model.isEmpty()) list.setSelectedIndex(0);
    if (browserView != null) browserView.count(count);
    status.setText(count == 0 ? "Aucun titre dans cette sélection."
      : count + " titres · " + model.size() + " affichés · Sélectionnez une affiche pour ouvrir sa fiche.");
  }

  /**
   * Hides an item from the resume list on all devices by writing a deleted record rather than
   * removing the key.
   */
  void removeSelectedHistory() {
    var item = list.getSelectedValue(); if (item == null || playlist == null || profile == null) return;
    var internalKey = item.kind() + ":" + Catalog.internal(playlist, item);
    // Series rows map to their episode's history key; other rows use their own key.
    var key = resumeSources.getOrDefault(internalKey, internalKey);
    var current = history.get(key); if (current == null) return;
    if (JOptionPane.showConfirmDialog(frame, "Retirer « " + item.name() + " » de Reprendre sur les appareils de ce profil ?",
      "Retirer de Reprendre", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
    // The deleted copy gets the current date so it wins newest-date merges on other devices.
    var deleted = new JSONObject(current.toString()).put("deleted", true)
      .put("date_ms", System.currentTimeMillis());
    var targetProfile = profile;
    history.put(key, deleted);
    // The row is removed at once; the local write and cloud upload follow on the history thread.
    items = items.stream().filter(candidate -> !candidate.equals(item)).toList();
    filter();
    // The local write comes first; the cloud upload is attempted only with the cloud_history
    // entitlement.
    syncWork.execute(() -> {
      try {
        connection.local("history:" + targetProfile + ":" + key, deleted);
        if (!connection.premium.allowed("cloud_history")) return;
        connection.api("PUT", "history/" + targetProfile, deleted);
      } catch (Exception error) {
        status("Retrait enregistré sur cet ordinateur. Synchronisation en attente.");
      }
    });
  }

  /**
   * Season rows open their episode list, series rows fetch episodes first, and everything else
   * plays.
   */
  void openSelected() {
    if (updateRequired()) return;
    var selected = list.getSelectedValue();
    if (selected == null || playlist == null) return;
    var source = selectedProvider(selected);
    // Season rows exist only inside an open series, built by Catalog.seasons.
    if (selected.kind().equals("season")) { showSeason(selected.season()); return; }
    if (selected.kind().equals("series")) {
      if (browserView != null) browserView.searching.suspendForSeries();
      // The series' own provider becomes the current playlist so its episodes resolve against it.
      playlist = source;
      // Items and token are captured to restore the list and ignore stale episode results.
      var previous = items;
      var token = ++generation;
      status("Chargement des épisodes…");
      work.execute(() -> {
        try {
          var episodes = episodes(source, selected);
          SwingUtilities.invokeLater(() -> {
            if (token != generation) return;
            currentSeries = selected;
            seriesEpisodes = episodes;
            seriesReturn = previous;
            // Switches the list to the season overview once episodes arrive.
            showSeasons();
          });
        } catch (Exception error) {
          SwingUtilities.invokeLater(() -> {
            if (token != generation) return;
            if (browserView != null) browserView.searching.backToResults();
            error();
          });
        }
      });
      return;
    }
    // Movies, live channels and episodes play from their resolved provider.
    playItem(selected, source);
  }

  /**
   * Replaces any open player; construction failures are sorted into engine problems, gate refusals
   * and other errors.
   */
  void playItem(Catalog.Item selected, Connection.Playlist source) {
    // Les portes d’accès sont vérifiées au moment du geste utilisateur.
    if (updateRequired()) return;
    // The old player is closed before the new one is built, so its window and native resources do
    // not stay alive alongside the new ones.
    try { if (player != null) player.close(); player = new Player(selected, source, profile); }
    catch (Throwable error) {
      // Seul un moteur vidéo absent ou refusé (bibliothèque, instance VLC) fait proposer VLC.
      if (error instanceof LinkageError || error instanceof IllegalStateException) offerVlc();
      else if (!(error instanceof AccessGateException)) status("Impossible de lancer la lecture.");
    }
  }

  /**
   * Shows the season rows built from the cached episode list.
   */
  void showSeasons() {
    if (currentSeries == null) return;
    // Catalog.seasons turns the episodes into one row per season.
    items = Catalog.seasons(currentSeries, seriesEpisodes); displayLimit = 240;
    if (browserView != null) browserView.active("seasons");
    setSearchText(""); filter();
  }

  /**
   * Filters the cached episodes to one season; the season is kept in selectedSeason.
   */
  void showSeason(int season) {
    if (currentSeries == null) return;
    selectedSeason = season;
    items = seriesEpisodes.stream().filter(item -> item.season() == season).toList(); displayLimit = 240;
    if (browserView != null) browserView.active("episodes");
    setSearchText(""); filter();
  }

  /**
   * Back from episodes goes to seasons; from a series opened in search it returns to the results;
   * otherwise the series tab list is restored.
   */
  void backFromSeries() {
    if (browserView != null && browserView.kind.equals("episodes")) { showSeasons(); return; }
    // Depuis une série ouverte par la recherche, le retour restaure les résultats.
    if (browserView != null && browserView.searching.backToResults()) return;
    // Clears series state so a later back press does not reopen the same series.
    items = seriesReturn; currentSeries = null; seriesEpisodes = List.of(); seriesReturn = List.of();
    displayLimit = 240;
    if (browserView != null) { browserView.active("series"); browserView.categories(items); }
    setSearchText(""); filter();
  }

  /**
   * Applies current entitlements across the interface: downloads, history, profile limits, picker,
   * browser and player.
   */
  void refreshEntitlements() {
    // L’interface n’est mise à jour que sur l’EDT.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::refreshEntitlements);
      return;
    }
    // The downloads entry requires both pairing and the entitlement.
    downloadsButton.setVisible(!connection.token.isEmpty()
      && connection.premium.allowed("downloads"));
    if (settingsView != null) settingsView.entitlementsChanged();
    // Losing downloads cancels all transfers and leaves the downloads view for the library.
    if (!connection.premium.allowed("downloads")) {
      downloads.cancelAll();
      if (downloadsView != null && profile != null) restoreLibrary();
    }
    // Losing history clears it, and a history tab falls back to movies.
    if (!connection.premium.allowed("local_history")) {
      history.clear();
      if (browserView != null) {
        // Ne garder affiché qu’un historique réellement autorisé.
        if (browserView.kind.equals("history")) load("movie");
      }
    }
    // On a single-profile plan a non-owner profile is sent back to the picker; the return skips
    // the remaining updates.
    if (profile != null && !connection.premium.allowed("multiple_profiles")) {
      var remoteOwner = connection.local("profile_cache").optString("owner_profile");
      if (!remoteOwner.isEmpty() && !profile.equals(remoteOwner)) {
        profiles();
        status("Votre formule permet un profil. Vos autres profils et données sont conservés.");
        return;
      }
    }
    // The picker is re-rendered with the cached profiles only when its rights string changed.
    if (showingProfilePicker() && !profileRights().equals(renderedProfileRights)) {
      var profiles = connection.local("profile_cache").optJSONArray("profiles");
      if (profiles != null) renderProfiles(profiles, generation);
    }
    // Browser and player adjust their own controls last, followed by a relayout.
    if (browserView != null) browserView.entitlementsChanged();
    if (player != null) player.entitlementsChanged();
    frame.revalidate();
    frame.repaint();
  }

  /**
   * Updates the profile header and lays out the content area again after a view swap.
   */
  void refresh() { profileHeader(); content.revalidate(); content.repaint(); }

  /**
   * Formats milliseconds as h:mm:ss with no hour limit; negatives show 0:00:00.
   */
  static String clock(long milliseconds) {
    var seconds = Math.max(0, milliseconds / 1_000);
    // 3_725_000 ms gives 3725 s: 1 hour, 2 minutes, 5 seconds, so "1:02:05".
    return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3_600, seconds / 60 % 60, seconds % 60);
  }

  static void theme() { Design.install(); }

  /**
   * Builds the whole interface on the EDT and turns any startup failure into a diagnostic dialog.
   */
  public static void main(String[] arguments) {
    StartupDiagnostics.start();
    // Theme and button font are installed before any component is created so every widget picks
    // them up.
    SwingUtilities.invokeLater(() -> {
      try {
        StartupDiagnostics.stage("theme_begin");
        UIManager.put("Button.font", new Font("SansSerif", Font.PLAIN, 14));
        theme();
        StartupDiagnostics.stage("application_begin");
        new Desktop();
        StartupDiagnostics.stage("window_ready");
      }
      catch (Throwable error) {
        StartupDiagnostics.current().failure(error);
        // All windows, including a half-built main frame, are disposed before the failure dialog;
        // closing it exits with status 1.
        for (var window : Window.getWindows()) window.dispose();
        var dialog = new StartupFailureDialog(StartupDiagnostics.current(), error);
        dialog.addWindowListener(new WindowAdapter() {
          @Override public void windowClosed(WindowEvent event) { System.exit(1); }
        });
        dialog.setVisible(true);
      }
    });
  }

  // Fenêtre de lecture VLC d’un élément du catalogue.
  final class Player {
    /**
     * Minimum gap, measured with System.nanoTime, between periodic progress saves: 5 seconds.
     */
    static final long CHECKPOINT_NANOS = 5_000_000_000L;

    final SleepInhibitor sleepInhibitor;
    final PlayerLayers layers;
    boolean windowPriorityUnavailable;
    /**
     * Written on the lifecycle thread and read by the EDT timer, hence volatile.
     */
    volatile DesktopContinuity continuity;
    /**
     * Cache status label; the continuity callback may replace it from another thread.
     */
    volatile String cacheUnavailable =
      "Lecture réseau · cache disque indisponible";
    final PreloadBar preload = new PreloadBar();
    ProtectedMedia protectedMedia;
    final CallbackMediaPlayerComponent video; final JFrame window; Catalog.Item item; final Connection.Playlist provider;
    final String profileId; String localSource; final Timer timer; final SeekSlider seek = new SeekSlider();
    final FullScreen fullScreen; final TrackMenus tracks;
    final PlaybackSettings preferences; final JButton pauseButton, previousButton, nextButton, skipCreditsButton;
    /**
     * moving is true from an episode change until the next playing event, blocking a second
     * change; finished marks the end screen.
     */
    List<Catalog.Item> queue = List.of(); boolean moving, finished; final LoadingSpinner loading = new LoadingSpinner();
    final JLabel time = new JLabel("Chargement…"); volatile boolean closed, ready;
    /**
     * resume is the start position; the last* fields keep the latest known values for when VLC
     * reports none.
     */
    long resume, lastCheckpoint, lastDuration, lastPosition, lastControlsRefresh;
    /**
     * Playback epoch at admission; every later admitPlayback(admissionEpoch) call compares against
     * it.
     */
    final long admissionEpoch;
    StreamLease streamLease; NextEpisodePrompt nextPrompt; boolean transitionShown, suppressCheckpoint;
    boolean interrupted; Timer startupTimeout;
    // Incrémentée à chaque ouverture ou arrêt ; les événements d’une génération périmée sont ignorés.
    volatile long mediaGeneration; MediaPlayerEventAdapter mediaListener;
    final JLabel playingTitle = Design.label("", 20, true, INK);
    final JLabel playingSubtitle = Design.label("", 11, false, Design.MUTED);

    /**
     * Plays from the network with no local file.
     */
    Player(Catalog.Item item, Connection.Playlist provider, String profileId) throws Exception {
      this(item, provider, profileId, null);
    }

    /**
     * Uses the last placement remembered for this profile, or null when there is none.
     */
    Player(Catalog.Item item, Connection.Playlist provider, String profileId, String localSource) throws Exception {
      this(item, provider, profileId, localSource, playerPlacements.get(profileId));
    }

    /**
     * Builds the player window and controls, asks about resuming, then starts media; gates are
     * checked before and after the resume prompt.
     */
    Player(Catalog.Item item, Connection.Playlist provider, String profileId, String localSource,
        FullScreen.Placement placement) throws Exception {
      // Checked before any dialog or native resource is created.
      admitPlayback();
      admissionEpoch = playbackEpoch;
      this.localSource = localSource;
      this.item = item;
      this.provider = provider;
      this.profileId = profileId;
      // The in-memory record and the local record are compared, and the later date_ms wins.
      var saved = history.get(item.kind() + ":" + Catalog.internal(provider, item));
      var local = connection.local("history:" + profileId + ":" + item.kind() + ":" + Catalog.internal(provider, item));
      // L’enregistrement local le plus récent l’emporte.
      if (saved == null || local.optLong("date_ms") > saved.optLong("date_ms")) saved = local;
      // Without local history the stored position is ignored.
      resume = saved != null && connection.premium.allowed("local_history") ? saved.optLong("position_ms") : 0;
      // Deleted records and positions within five seconds of the end start from zero.
      if (saved != null && (saved.optBoolean("deleted") || resume >= saved.optLong("duration_ms") - 5_000L)) resume = 0;
      // Only positions past ten seconds prompt; shorter ones, such as 8 seconds, resume silently.
      if (resume > 10_000) {
        Object[] options = {"Reprendre à " + clock(resume), "Recommencer"};
        if (JOptionPane.showOptionDialog(frame, item.name(), "Reprendre la lecture", JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]) != 0) resume = 0;
      }
      // Checked again because access could change while the modal prompt was open.
      admitPlayback(admissionEpoch);
      // Downloaded files open through ProtectedMedia with the offline key kept beside the
      // downloads folder.
      if (localSource != null) protectedMedia = new ProtectedMedia(
        Path.of(localSource), OfflineKey.get(downloads.directory.getParent()));
      preferences = new PlaybackSettings(connection, profileId);
      // If the VLC component cannot be created, the protected file is closed before the error
      // propagates to playItem.
      try {
        video = new CallbackMediaPlayerComponent(
            "--quiet",
            "--no-video-title-show"
        );
      } catch (RuntimeException | Error failure) {
        if (protectedMedia != null) protectedMedia.close();
        throw failure;
      }
      video.scale(preferences.scale());
      window = new JFrame(item.name() + " — RALLELIN");
      // Sleep is inhibited only while the timer sees active playback.
      sleepInhibitor = new SleepInhibitor(window);
      if (versionAccess != null) versionAccess.observe(window);
      AppIcon.apply(window);
      fullScreen = new FullScreen(window);
      // Full-screen handling owns the video surface, and clicks on it toggle playback.
      fullScreen.attach(video, this::togglePlayback);
      window.setLayout(new BorderLayout());
      window.add(video);
      loading.setForeground(LIME); loading.setBackground(SURFACE);
      window.add(loading, BorderLayout.NORTH);

      var controls = PlayerChrome.edge(new BorderLayout(0, 0), false); controls.setBorder(BorderFactory.createEmptyBorder(20, 22, 12, 22));
      var commands = Design.clear(new FlowLayout(FlowLayout.CENTER, 18, 0));
      pauseButton = PlayerChrome.button("pause", "Lecture / pause (Espace)", this::togglePlayback);
      pauseButton.setPreferredSize(new Dimension(64, 64));
      // Désactivés jusqu’à ce que l’épisode ait un voisin dans la file.
      previousButton = PlayerChrome.button("previous", "Épisode précédent", () -> changeEpisode(-1));
      nextButton = PlayerChrome.button("next", "Épisode suivant", () -> changeEpisode(1));
      // Enabled once loadQueue finds a neighbouring episode.
      previousButton.setEnabled(false); nextButton.setEnabled(false);
      commands.add(previousButton);
      commands.add(PlayerChrome.button("back", "Reculer de 10 secondes", () -> seekTo(video.mediaPlayer().status().time() - 10_000)));
      commands.add(pauseButton);
      commands.add(PlayerChrome.button("forward", "Avancer de 10 secondes", () -> seekTo(video.mediaPlayer().status().time() + 10_000)));
      commands.add(nextButton);
      skipCreditsButton = Desktop.button("Fin de l’épisode", this::skipCredits);
      skipCreditsButton.setToolTipText("Aller à la fin de la vidéo et afficher l’écran de fin d’épisode");
      // The credits button needs a following episode, so it starts disabled.
      skipCreditsButton.setEnabled(false); skipCreditsButton.setVisible(item.kind().equals("episode"));

      var status = PlayerChrome.edge(new BorderLayout(16, 8), true);
      status.setBorder(BorderFactory.createEmptyBorder(18, 22, 28, 22));
      // Titre sur la première ligne, libellé de contexte en petit dessous.
      var identity = Design.clear(new GridLayout(0, 1, 0, 5));
      updateHeading();
      identity.add(playingTitle); identity.add(playingSubtitle);
      status.add(identity, BorderLayout.CENTER);
      var playbackState = Design.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
      loading.setOpaque(false);
      playbackState.add(loading); playbackState.add(skipCreditsButton);
      status.add(playbackState, BorderLayout.SOUTH);
      time.setFont(Design.font(13, false)); time.setForeground(Color.WHITE);
      seek.setPreferredSize(new Dimension(200, 48));
      controls.add(seek, BorderLayout.NORTH);
      var info = Design.clear(new BorderLayout(12, 0));
      info.add(time, BorderLayout.WEST);
      // Track menu messages are shown in the time label.
      tracks = new TrackMenus(video.mediaPlayer(), message -> time.setText(message), preferences);
      var mediaOptions = Design.clear(new FlowLayout(FlowLayout.RIGHT, 8, 0));
      mediaOptions.add(tracks.audioButton); mediaOptions.add(tracks.subtitleButton); mediaOptions.add(tracks.speedButton);
      var volumeButton = PlayerChrome.action("volume", "Volume", () -> {});
      // Volume applies live while dragging and is saved only when the drag ends, avoiding a write
      // per step.
      volumeButton.addActionListener(event -> {
        var popup = new JPopupMenu();
        JSlider volume = new SeekSlider();
        volume.setMaximum(100); volume.setValue(preferences.volume());
        volume.getAccessibleContext().setAccessibleName("Volume");
        volume.setToolTipText("Volume");
        volume.setPreferredSize(new Dimension(180, 38));
        // Each change sets the player's volume directly.
        volume.addChangeListener(changeEvent -> {
          video.mediaPlayer().audio().setVolume(volume.getValue());
          if (!volume.getValueIsAdjusting()) preferences.volume(volume.getValue());
        });
        popup.add(volume);
        PlayerChrome.open(popup, volumeButton);
      });
      var scaleButton = PlayerChrome.action("scale", "Cadrage vidéo", () -> {});
      // Each scale choice applies immediately and is saved as the profile preference.
      scaleButton.addActionListener(event -> {
        var popup = new JPopupMenu();
        var group = new ButtonGroup();
        for (var scale : VideoScale.values()) {
          var scaleItem = new JRadioButtonMenuItem(scale.toString(), scale == preferences.scale());
          scaleItem.addActionListener(ignored -> { video.scale(scale); preferences.scale(scale); });
          group.add(scaleItem); popup.add(scaleItem);
        }
        PlayerChrome.open(popup, scaleButton);
      });
      mediaOptions.add(volumeButton); mediaOptions.add(scaleButton);
      status.add(mediaOptions, BorderLayout.EAST);
      info.add(fullScreen.button(), BorderLayout.EAST);
      controls.add(info, BorderLayout.SOUTH);
      // Space toggles playback anywhere in the focused player window.
      window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke("SPACE"), "pause");
      window.getRootPane().getActionMap().put("pause", new AbstractAction() {
        @Override public void actionPerformed(ActionEvent event) { togglePlayback(); }
      });
      // PlayerLayers stacks the chrome panels over the video.
      layers = new PlayerLayers(video, status, controls, commands); window.setContentPane(layers);
      fullScreen.controls(controls, status, commands); window.setMinimumSize(new Dimension(640, 360));
      window.setSize(1000, 650); window.setLocationRelativeTo(frame);
      window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
      window.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent event) { Diagnostics.record("lifecycle", "window_closed"); close(); }
      });
      // Seeking stays disabled until the media reports a length and is seekable.
      seek.setEnabled(false); seek.completeLocal(protectedMedia != null);
      seek.previews(position -> video.preview(mediaGeneration, position));
      // The slider reports a fraction: 0.25 on a 2_400_000 ms video seeks to 600_000 ms.
      seek.onSeek(fraction -> {
        if (!video.mediaPlayer().status().isSeekable()) return;
        // La position du curseur est une fraction de la durée.
        seekTo(Math.round(fraction * video.mediaPlayer().status().length()));
      });
      // 100 ms tick: sleep, window priority and cache bar update every tick, position every tick
      // while playing, labels once a second, and progress saves every five seconds.
      timer = new Timer(100, event -> {
        sleepInhibitor.active(effectivelyPlaying());
        updateWindowPriority();
        preload.update(continuity);
        // Label order: local file, interrupted, then without continuity either the cache fallback,
        // the end text or preparing; otherwise the preload text.
        seek.cache(preload.snapshot(), protectedMedia != null ? "Fichier local complet"
          : interrupted ? "Lecture interrompue · position conservée"
          : continuity == null ? ready ? cacheUnavailable : finished
          ? "Lecture terminée" : "Préparation de la lecture…" : preload.text(),
          protectedMedia != null);
        // Nothing below runs before playback starts or after it ends.
        if (closed || !ready || finished) return;
        var position = video.mediaPlayer().status().time(); var duration = video.mediaPlayer().status().length();
        var monotonicNanos = System.nanoTime();
        if (duration > 0) lastDuration = duration;
        // Une position nulle n’efface pas la dernière position connue.
        if (position > 0 || lastPosition == 0) lastPosition = Math.max(0, position);
        seek.playback(position, duration);
        // Labels, seekability, preview capture, tracks and pause icon refresh at most once per
        // second.
        if (monotonicNanos - lastControlsRefresh >= 1_000_000_000L) {
          lastControlsRefresh = monotonicNanos;
          time.setText(clock(position) + " / " + clock(duration));
          seek.setEnabled(duration > 0 && video.mediaPlayer().status().isSeekable());
          if (duration > 0) video.capturePreview(mediaGeneration, position);
          tracks.refresh(); pauseButton.setIcon(new MediaIcon(video.mediaPlayer().status().isPlaying() ? "pause" : "play"));
        }
        // A save needs a positive position and five seconds since the last one.
        if (position > 0 && monotonicNanos - lastCheckpoint >= CHECKPOINT_NANOS) {
          lastCheckpoint = monotonicNanos;
          checkpoint(false);
        }
      });
      // Controls and queue are prepared first; media opens last.
      timer.start(); loadQueue(); entitlementsChanged(); fullScreen.show(placement);
      startMedia();
    }

    /**
     * Setting lastPosition first means a checkpoint before VLC reports the new time still saves
     * the target.
     */
    void seekTo(long target) {
      // Mémorise la position visée et écarte l’aperçu affiché.
      lastPosition = Math.max(0, target); video.mediaPlayer().controls().setTime(lastPosition);
      video.discardPreviewFrame();
    }

    void updateHeading() {
      window.setTitle(item.name() + " — RALLELIN");
      playingTitle.setText(item.name());
      playingTitle.setToolTipText(item.name());
      playingSubtitle.setText(item.kind().equals("episode")
        ? "Saison " + item.season() + " · Épisode " + item.episode()
        : item.kind().equals("live") ? "TÉLÉVISION EN DIRECT" : "LECTURE EN COURS");
    }

    /**
     * False once the player closes or a newer media generation starts.
     */
    boolean currentMedia(long generation) {
      return !closed && generation == mediaGeneration;
    }

    /**
     * Native callbacks arrive on VLC threads; each is moved to the EDT and dropped if its
     * generation is no longer current.
     */
    MediaPlayerEventAdapter mediaEvents(long generation) {
      return new MediaPlayerEventAdapter() {
        // Per-listener state so buffering logs restart with each new media.
        int lastBufferBucket = -1;

        @Override public void opening(MediaPlayer player) { SwingUtilities.invokeLater(() -> { if (currentMedia(generation)) {
          Diagnostics.record("player", "vlc_opening");
          Diagnostics.record("player", "decoder_software_callback_surface");
          time.setText("Ouverture du flux…");
        }}); }
        @Override public void diagnostic(MediaPlayer player, String message) {
          SwingUtilities.invokeLater(() -> { if (currentMedia(generation)) Diagnostics.record("player", message); });
        }
        // The first playing event of a generation applies volume, tracks and the resume seek;
        // later ones only hide the spinner.
        @Override public void playing(MediaPlayer player) { SwingUtilities.invokeLater(() -> {
          if (!currentMedia(generation)) return;
          Diagnostics.record("player", "playing");
          // ready marks that the media has started; it gates timer updates and checkpoints.
          if (!ready) {
            ready = true;
            moving = false;
            video.mediaPlayer().audio().setVolume(preferences.volume());
            tracks.restore();
            // Seeking waits for playback because the position cannot be set before the stream
            // plays.
            if (resume > 0) seekTo(resume);
          }
          if (startupTimeout != null) startupTimeout.stop();
          loading.setVisible(false);
        }); }
        // The spinner shows while the cache is below 100 percent.
        @Override public void buffering(MediaPlayer player, float cache) {
          SwingUtilities.invokeLater(() -> { if (currentMedia(generation)) {
            loading.setVisible(cache < 100);
            // Buckets of 25 percent: 0 to 24 is bucket 0, 100 is bucket 4; 10, 20, 30 log 10 and
            // 30 only.
            var bucket = (int) cache / 25;
            if (bucket != lastBufferBucket) {
              lastBufferBucket = bucket;
              Diagnostics.record("player", "vlc_buffer_percent_" + Math.round(cache));
            }
          } });
        }
        // Errors interrupt playback with a message that depends on whether it ever started.
        @Override public void error(MediaPlayer player) {
          SwingUtilities.invokeLater(() -> {
            if (!currentMedia(generation)) return;
            Diagnostics.record("player_error", ready
              ? "vlc_error_after_playing"
              : "vlc_error_before_playing");
            // The local playback recovery offer applies only to downloaded files.
            var shouldOfferRecovery = localSource != null;
            interruptPlayback(ready
              ? "Flux interrompu ou accès refusé. Lecture pour réessayer."
              : "Impossible d’ouvrir ce flux. Lecture pour réessayer, ou choisissez une autre chaîne.");
            if (shouldOfferRecovery) Diagnostics.offerPlayback(Desktop.this, "local_media_error");
          });
        }
        // Length and time are read on the native thread, before the EDT hop, while the player
        // still reports them.
        @Override public void finished(MediaPlayer player) {
          // Durée et position sont lues dans le callback natif.
          var nativeDuration = player.status().length();
          var nativePosition = player.status().time();
          // Skipped when already finished, so a late duplicate event changes nothing.
          SwingUtilities.invokeLater(() -> { if (currentMedia(generation) && !finished) {
            Diagnostics.record("player", ready
              ? "vlc_end_after_playing"
              : "vlc_end_before_playing");
            // À défaut de valeurs natives, le dernier état connu sert.
            var duration = nativeDuration > 0 ? nativeDuration : lastDuration;
            // Negative native values fall back to the last known position and duration.
            var position = nativePosition >= 0 ? nativePosition : lastPosition;
            // Une fin prématurée est traitée comme une interruption.
            if (!PlaybackEnd.completed(ready, position, duration)) {
              Diagnostics.record("player_error", "unexpected_end_p_" + position + "_d_" + duration);
              interruptPlayback(ready
                ? "Flux interrompu avant sa fin. Lecture pour reprendre."
                : "Le flux s’est fermé avant de démarrer. Lecture pour réessayer, ou choisissez une autre chaîne.");
              if (ready && localSource != null) Diagnostics.offerPlayback(
                Desktop.this, "unexpected_local_end");
              return;
            }
            finishEpisode();
          } });
        }
      };
    }

    /**
     * The timer's sleep inhibitor and window priority both rely on this test.
     */
    boolean effectivelyPlaying() {
      return !closed && ready && !finished && video.mediaPlayer().status().isPlaying();
    }

    /**
     * Applies the window mode's always-on-top choice, and stops trying for good once the platform
     * refuses.
     */
    void updateWindowPriority() {
      if (closed || windowPriorityUnavailable) return;
      // The window mode decides on-top from whether playback is active.
      var desired = preferences.windowMode().onTop(effectivelyPlaying());
      if (window.isAlwaysOnTop() == desired) return;
      // Unsupported always-on-top is recorded once and never retried for this player.
      if (!window.isAlwaysOnTopSupported()) {
        windowPriorityUnavailable = true;
        Diagnostics.record("player", "window_priority_unavailable");
        return;
      }
      // Certains environnements refusent la priorité de fenêtre.
      try { window.setAlwaysOnTop(desired); }
      catch (SecurityException | UnsupportedOperationException error) {
        windowPriorityUnavailable = true;
        Diagnostics.record("player", "window_priority_unavailable");
      }
    }

    /**
     * Resumes an interrupted player by reopening media; otherwise pauses or resumes a started one.
     */
    void togglePlayback() {
      if (closed) return;
      // Reopening restarts from the position interruptPlayback stored in resume.
      if (interrupted) {
        interrupted = false;
        time.setText("Reconnexion…");
        startMedia();
      }
      else if (ready) try {
        // Une réservation expirée interrompt la lecture au lieu de basculer la pause.
        if (streamLease != null) streamLease.check();
        video.mediaPlayer().controls().pause();
      } catch (IOException error) {
        interruptPlayback("Réservation expirée. Lecture pour réserver à nouveau.");
      }
    }

    /**
     * Stops the stream while keeping the window, so the play button can reopen it from the last
     * position.
     */
    void interruptPlayback(String message) {
      if (closed || interrupted) return;
      sleepInhibitor.active(false);
      checkpoint(false);
      // La reprise repart de la dernière position connue.
      resume = lastPosition;
      interrupted = true;
      ready = false;
      // Bumping the generation makes every pending event of this media stale.
      mediaGeneration++;
      seek.setEnabled(false); seek.hidePreview();
      if (startupTimeout != null) startupTimeout.stop();
      loading.setVisible(false);
      pauseButton.setIcon(new MediaIcon("play"));
      time.setText(message);
      time.setToolTipText(message);
      fullScreen.reveal();
      // The listener is detached so the stopped media cannot report into the new state.
      if (mediaListener != null) video.mediaPlayer().events().removeMediaPlayerEventListener(mediaListener);
      // The lease is retired now and closed on the lifecycle thread only when retiring the
      // continuity returns true.
      var lease = streamLease;
      streamLease = null;
      if (lease != null) lease.retire();
      var previousContinuity = continuity;
      continuity = null;
      // Native stop runs off the EDT; a failure there closes the whole player.
      mediaWork.execute(() -> {
        try {
          // A missing continuity counts as true, so the lease is still closed.
          var quiet = previousContinuity == null || previousContinuity.retire();
          video.mediaPlayer().controls().stop();
          if (quiet && lease != null) lease.close();
        } catch (RuntimeException error) {
          // Un arrêt natif en échec ferme le lecteur.
          Diagnostics.record("player_error", "native_stop_failed");
          SwingUtilities.invokeLater(() -> { if (!closed) close(); });
        }
      });
    }

    /**
     * Opens the current item under a new media generation: checks playlist and rights, acquires a
     * lease for network streams, and starts VLC on the lifecycle thread.
     */
    void startMedia() {
      cacheUnavailable = "Lecture réseau · cache disque indisponible";
      // Every value used off the EDT is captured here, since the fields may change before the task
      // runs.
      var generation = ++mediaGeneration;
      var media = item;
      var protectedCopy = protectedMedia;
      var localFile = localSource;
      // Only network playback takes a lease; local files play without one.
      var activeLease = localFile == null
        ? new StreamLease(connection, profileId, provider.id, "play") : null;
      streamLease = activeLease;
      var listener = mediaEvents(generation);
      mediaListener = listener;
      loading.setVisible(true);
      video.mediaPlayer().audio().setVolume(preferences.volume());
      // 45 seconds without a playing event interrupts the attempt; the position is kept.
      startupTimeout = new Timer(45_000, event -> { if (currentMedia(generation) && !ready) {
        interruptPlayback("Le flux ne répond pas. Lecture pour réessayer ; position conservée.");
      } });
      startupTimeout.setRepeats(false);
      // Each blocking step is followed by a currency check so a closed or replaced attempt
      // releases its lease.
      mediaWork.execute(() -> {
        try {
          if (!currentMedia(generation)) return;
          // Network playback needs the provider still present in the stored playlists.
          if (localFile == null && !PlaylistSnapshot.current(connection, profileId, provider))
            throw new IOException("Cette playlist a été modifiée ou supprimée. Actualisez le catalogue.");
          // Family rules are checked for this item; the last argument is true for local files.
          connection.family.check(profileId, media, localFile != null);
          admitPlayback(admissionEpoch);
          // Acquiring may ask to take over another device's stream; its callbacks interrupt on
          // loss and report waiting.
          if (activeLease != null) activeLease.acquire(
            () -> SwingUtilities.invokeLater(() -> { if (currentMedia(generation))
              interruptPlayback(activeLease.localExpired()
                ? "Réservation expirée. Lecture pour réserver à nouveau."
                : "Réservation transférée ou accès refusé. Lecture pour vérifier l’accès."); }),
            (owner, cancel) -> StreamConflict.confirm(window, owner, cancel),
            () -> SwingUtilities.invokeLater(() -> { if (currentMedia(generation))
              status("Transfert en cours : attente de l’arrêt de l’autre appareil…"); }));
          admitPlayback(admissionEpoch);
          // A stale attempt gives its new lease back before returning.
          if (!currentMedia(generation)) {
            if (activeLease != null) activeLease.close();
            return;
          }
          // The startup timer starts only now, so time spent on a stream conflict does not count
          // toward 45 seconds.
          SwingUtilities.invokeLater(() -> { if (currentMedia(generation) && !ready)
            startupTimeout.start(); });
          if (activeLease != null) activeLease.check();
          // Network streams go through DesktopContinuity from the resume position; its reason
          // callback updates the cache label.
          var activeContinuity = activeLease == null ? null : DesktopContinuity.open(connection,
            activeLease, profileId, provider, media, resume,
            reason -> { if (currentMedia(generation)) {
              var label = CacheAvailability.message(reason);
              if (label != null) cacheUnavailable = label;
            } });
          // Published before the next check so interruptPlayback can retire it.
          continuity = activeContinuity;
          // A stale attempt retires its continuity and closes the lease only when retiring returns
          // true.
          if (!currentMedia(generation)) {
            var quiet = activeContinuity == null || activeContinuity.retire();
            if (quiet && activeLease != null) activeLease.close();
            return;
          }
          // The lease is checked again right before the player is touched.
          if (activeLease != null) activeLease.check();
          // Previews are tied to this generation so frames from older media are ignored.
          video.beginPreviews(generation);
          video.mediaPlayer().events().addMediaPlayerEventListener(listener);
          Diagnostics.record("player", "vlc_open_requested");
          // Plays the continuity input, else the protected local file, else the provider's direct
          // stream, where episodes use the "series" stream kind.
          if (activeContinuity != null
            ? !video.mediaPlayer().media().play(activeContinuity.input)
            : protectedCopy != null ? !video.mediaPlayer().media().play(protectedCopy)
            : !video.mediaPlayer().media().play(provider.stream(media.kind().equals("episode") ? "series" : media.kind(), media.id(), media.ext())))
            throw new IOException("Native media open rejected");
        } catch (Exception error) {
          SwingUtilities.invokeLater(() -> { if (currentMedia(generation)) {
            // A cancelled takeover or a gate refusal closes the player; other failures leave it
            // interrupted and retryable.
            if (error instanceof StreamLease.Cancelled || error instanceof AccessGateException) {
              close();
              return;
            }
            Diagnostics.record("player_error", error instanceof StreamLease.Cancelled
              ? "opening_cancelled" : "opening_failed");
            interruptPlayback(error instanceof StreamLease.Cancelled
              ? "Ouverture annulée. Lecture pour réessayer."
              : "Ouverture impossible ou accès refusé. Lecture pour réessayer ; position conservée.");
          }});
        }
      });
    }

    /**
     * Switches the window to another episode: saves progress, invalidates the old media, stops it
     * off the EDT, asks about resuming and starts the new one.
     */
    void beginEpisode(Catalog.Item selected, String localFile) throws Exception {
      admitPlayback(admissionEpoch);
      // The local copy is opened before any state changes, so a failure leaves the current episode
      // intact.
      var protectedCopy = localFile == null ? null : new ProtectedMedia(
        Path.of(localFile), OfflineKey.get(downloads.directory.getParent()));
      // Progress is saved unless the episode already finished or saving was suppressed.
      if (!finished && !suppressCheckpoint) checkpoint(false);
      // Invalide les événements et miniatures de l’épisode précédent avant sa libération native.
      mediaGeneration++;
      video.clearPreviews();
      if (mediaListener != null) video.mediaPlayer().events().removeMediaPlayerEventListener(mediaListener);
      if (nextPrompt != null) { nextPrompt.close(); nextPrompt = null; }
      if (startupTimeout != null) startupTimeout.stop();
      // The old lease and continuity are captured for release on the lifecycle thread and cleared
      // from the fields.
      var activeLease = streamLease;
      if (activeLease != null) activeLease.retire();
      var previousProtected = protectedMedia;
      var previousContinuity = continuity;
      continuity = null; streamLease = null; protectedMedia = protectedCopy;
      // Every per-media flag and position resets so the next episode starts clean.
      ready = false; finished = false; transitionShown = false; suppressCheckpoint = false; interrupted = false; lastControlsRefresh = lastCheckpoint = lastDuration = lastPosition = resume = 0;
      item = selected; localSource = localFile; seek.completeLocal(protectedCopy != null);
      seek.hidePreview();
      seek.setEnabled(false); seek.playback(0, 0); time.setText("Chargement…");
      pauseButton.setIcon(new MediaIcon("pause")); tracks.reset(); updateHeading(); fullScreen.reveal();
      // Old media is stopped and its file and lease released after the new state is in place.
      mediaWork.execute(() -> {
        try {
          var quiet = previousContinuity == null || previousContinuity.retire();
          video.mediaPlayer().controls().stop();
          video.clearFrame();
          if (previousProtected != null) previousProtected.close();
          if (quiet && activeLease != null) activeLease.close();
        } catch (RuntimeException error) {
          Diagnostics.record("player_error", "native_stop_failed");
        }
      });
      // Same resume rules as the constructor: newest record, zero when not entitled, deleted or
      // near the end, prompt above ten seconds.
      var saved = history.get(item.kind() + ":" + Catalog.internal(provider, item));
      var local = connection.local("history:" + profileId + ":" + item.kind() + ":" + Catalog.internal(provider, item));
      if (saved == null || local.optLong("date_ms") > saved.optLong("date_ms")) saved = local;
      resume = saved != null && connection.premium.allowed("local_history") ? saved.optLong("position_ms") : 0;
      if (saved != null && (saved.optBoolean("deleted") || resume >= saved.optLong("duration_ms") - 5_000L)) resume = 0;
      if (resume > 10_000) {
        Object[] options = {"Reprendre à " + clock(resume), "Recommencer"};
        if (JOptionPane.showOptionDialog(window, item.name(), "Reprendre la lecture", JOptionPane.DEFAULT_OPTION,
            JOptionPane.QUESTION_MESSAGE, null, options, options[0]) != 0) resume = 0;
      }
      // Checked again after the prompt; a closed player stops here without starting media.
      admitPlayback(admissionEpoch);
      if (closed) return;
      // Neighbours come from the queue; buttons without one stay disabled.
      previousButton.setEnabled(neighbor(-1) != null);
      nextButton.setEnabled(neighbor(1) != null);
      skipCreditsButton.setEnabled(neighbor(1) != null);
      entitlementsChanged(); startMedia(); refreshHistoryView();
    }

    /**
     * Episode navigation controls appear only with auto_next; losing it also closes an open
     * next-episode prompt.
     */
    void entitlementsChanged() {
      // Non-episode items never show these controls.
      var autoNext = item.kind().equals("episode") && connection.premium.allowed("auto_next");
      previousButton.setVisible(autoNext);
      nextButton.setVisible(autoNext);
      skipCreditsButton.setVisible(autoNext);
      if (!autoNext && nextPrompt != null) { nextPrompt.close(); nextPrompt = null; }
      window.revalidate();
    }

    /**
     * Builds the episode queue: downloaded siblings for local files, otherwise the series'
     * episodes from the network.
     */
    void loadQueue() {
      previousButton.setVisible(item.kind().equals("episode"));
      nextButton.setVisible(item.kind().equals("episode"));
      if (!item.kind().equals("episode")) return;
      // Offline queues come from the downloads store, so no network is needed.
      if (localSource != null) {
        queue = downloads.episodes(profileId, provider, item.seriesId());
        previousButton.setEnabled(neighbor(-1) != null);
        nextButton.setEnabled(neighbor(1) != null);
        skipCreditsButton.setEnabled(neighbor(1) != null);
        return;
      }
      // Fetched on the network thread; the result applies only if the player and its profile are
      // still current.
      work.execute(() -> {
        try {
          var series = new Catalog.Item("Série", item.seriesId(), "series", "", "", 0, 0, 0);
          // The placeholder series item supplies only the series id for the request.
          var episodes = episodes(provider, series, profileId, () -> !closed
            && this.admissionEpoch == playbackEpoch && java.util.Objects.equals(profileId, profile)
            && !connection.detached);
          SwingUtilities.invokeLater(() -> { if (!closed
              && this.admissionEpoch == playbackEpoch && java.util.Objects.equals(profileId, profile)
              && !connection.detached) {
            queue = episodes;
            previousButton.setEnabled(neighbor(-1) != null);
            nextButton.setEnabled(neighbor(1) != null);
            skipCreditsButton.setEnabled(neighbor(1) != null);
            // If the episode ended before the queue arrived, the next-episode offer is made now.
            if (finished) offerNext();
          } });
        } catch (Exception ignored) {}
      });
    }

    /**
     * Looks up the current item by id: queue [e1, e2, e3] at e2 with offset 1 gives e3; at e1 with
     * offset -1 gives null.
     */
    Catalog.Item neighbor(int offset) {
      for (var index = 0; index < queue.size(); index++) {
        if (queue.get(index).id().equals(item.id())) {
          var target = index + offset;
          return target >= 0 && target < queue.size() ? queue.get(target) : null;
        }
      }
      return null;
    }

    /**
     * Marks the end, saves a completed position, stops the media off the EDT and then offers the
     * next episode.
     */
    void finishEpisode() {
      if (closed || finished) return;
      sleepInhibitor.active(false);
      finished = true;
      // The checkpoint with ended set stores the full duration as position.
      checkpoint(true);
      var activeLease = streamLease;
      streamLease = null;
      if (activeLease != null) activeLease.retire();
      var activeContinuity = continuity;
      continuity = null;
      // The next-episode offer follows the native stop, through the EDT.
      mediaWork.execute(() -> {
        var quiet = activeContinuity == null || activeContinuity.retire();
        video.mediaPlayer().controls().stop();
        if (quiet && activeLease != null) activeLease.close();
        SwingUtilities.invokeLater(this::offerNext);
      });
    }

    /**
     * Jumps to the end and finishes the episode; needs auto_next, a started media with a known
     * length, and a following episode.
     */
    void skipCredits() {
      if (!connection.premium.allowed("auto_next") || closed || !ready || neighbor(1) == null) return;
      var duration = video.mediaPlayer().status().length(); if (duration <= 0) return;
      lastDuration = duration;
      // lastDuration is set first so the finishing checkpoint has a duration even if VLC reports
      // none.
      video.mediaPlayer().controls().setTime(duration);
      finishEpisode();
    }

    void offerNext() {
      // Une porte d’accès active ferme le lecteur terminé au lieu d’enchaîner.
      if (updateRequired()) { if (finished) close(); return; }
      if (!connection.premium.allowed("auto_next")) return;
      // Only one prompt per episode, guarded by transitionShown.
      var selected = neighbor(1); if (closed || transitionShown || selected == null) return;
      if (localSource != null) {
        // Hors connexion, seul l’épisode qui suit réellement le téléchargement courant est proposé.
        var plan = connection.local(downloads.key(profileId, provider.id, item));
        // Offline, a stored next_id must match; without one, the next episode must be number + 1
        // in the same season.
        if (plan.has("next_id")) { if (!plan.optString("next_id").equals(selected.id())) return; }
        else if (selected.season() != item.season() || selected.episode() != item.episode() + 1) return;
      }
      transitionShown = true;
      // Délai choisi dans les réglages du profil.
      var seconds = connection.premium.allowed("auto_next")
        ? NextEpisodePrompt.valid(connection.local("settings:" + profileId).optInt("next_episode_delay", 10)) : -1;
      // Accepting the prompt, or its countdown ending, moves forward one episode unless the player
      // closed.
      nextPrompt = new NextEpisodePrompt(window, selected, Metadata.base(selected), seconds, () -> {
        if (!closed) changeEpisode(1);
      });
      var showingPrompt = nextPrompt;
      // Extra details are loaded only for network playback with a positive countdown, and applied
      // only if the same prompt is still showing.
      if (localSource == null && seconds > 0) work.execute(() -> {
        var details = Metadata.load(connection, profileId, provider, selected);
        SwingUtilities.invokeLater(() -> { if (!closed && nextPrompt == showingPrompt) showingPrompt.details(details); });
      });
    }

    /**
     * Blocks changes while gates are active, without auto_next, or during another change in
     * progress.
     */
    void changeEpisode(int offset) {
      if (updateRequired()) { if (finished) close(); return; }
      if (!connection.premium.allowed("auto_next")) return;
      // moving is cleared by the next playing event, preventing double changes from rapid clicks.
      var selected = neighbor(offset); if (selected == null || closed || moving) return;
      moving = true;
      // Local playback resolves the neighbour's downloaded file; any failure closes the player.
      try { beginEpisode(selected, localSource == null ? null : downloads.source(profileId, provider, selected)); }
      catch (Exception error) {
        close();
        if (!(error instanceof AccessGateException)) status("Impossible de lancer cet épisode.");
      }
    }

    /**
     * Saves the position to memory, the local store and, when paired, the server; live items and
     * unstarted media are skipped.
     */
    void checkpoint(boolean ended) {
      // Before the first playing event VLC values describe no real position.
      if (item.kind().equals("live") || !ready) return;
      var knownDuration = video.mediaPlayer().status().length();
      var knownPosition = video.mediaPlayer().status().time();
      // A zero or negative native length falls back to the last known duration.
      if (knownDuration <= 0) knownDuration = lastDuration;
      // Position native invalide, ou remise à zéro hors lecture : la dernière position connue sert.
      if (knownPosition < 0
        || (knownPosition == 0 && lastPosition > 0 && !video.mediaPlayer().status().isPlaying()))
        knownPosition = lastPosition;
      // Durations over 604_800_000 ms (seven days) or unknown are rejected as invalid.
      if (knownDuration <= 0 || knownDuration > 604_800_000L || !ended && knownPosition < 0) return;
      // An ended checkpoint stores position = duration, which the resumable rule reads as
      // finished.
      if (ended) knownPosition = knownDuration; lastPosition = knownPosition; lastDuration = knownDuration;
      // position_ms is capped at the duration; deleted false restores an item previously removed
      // from the resume list.
      var record = new JSONObject().put("kind", item.kind()).put("internal_id", Catalog.internal(provider, item))
        .put("date_ms", System.currentTimeMillis()).put("position_ms", Math.min(knownPosition, knownDuration))
        .put("duration_ms", knownDuration).put("deleted", false);
      // Episodes carry "<provider id>#<series id>" so resume building can group them by series.
      if (item.kind().equals("episode")) record.put("series_id", provider.id + "#" + item.seriesId());
      // Memory history changes only while this profile is still selected and local history is
      // allowed.
      if (profileId.equals(profile) && connection.premium.allowed("local_history"))
        history.put(item.kind() + ":" + Catalog.internal(provider, item), record);
      // A failed local write stops here, so nothing is uploaded for that save.
      try {
        connection.local("history:" + profileId + ":" + item.kind() + ":" + Catalog.internal(provider, item), record);
      } catch (Exception error) {
        status("Impossible de conserver la progression sur cet ordinateur. Vérifiez l’espace disponible.");
        return;
      }
      // Upload runs on the history thread when paired; failure leaves the local record to be
      // flushed later.
      syncWork.execute(() -> {
        try {
          if (!connection.token.isEmpty()) connection.api("PUT", "history/" + profileId, record);
        } catch (Exception ignored) {
          status("Progression conservée sur cet ordinateur. Synchronisation en attente.");
        }
      });
    }

    /**
     * Idempotent teardown: saves placement and progress, invalidates pending media, disposes the
     * window and releases native resources off the EDT.
     */
    void close() {
      if (closed) return;
      sleepInhibitor.close();
      // Le placement de la fenêtre est mémorisé par profil avant sa fermeture.
      playerPlacements.put(profileId, fullScreen.placement());
      // Progress is saved before closed is set, while VLC still reports the position.
      if (nextPrompt != null) nextPrompt.close(); if (!finished && !suppressCheckpoint) checkpoint(false); closed = true;
      if (streamLease != null) streamLease.retire();
      // Les événements et miniatures en attente deviennent périmés.
      mediaGeneration++; seek.hidePreview(); video.clearPreviews();
      // The listener is removed so late native events cannot reach a disposed window.
      if (mediaListener != null) video.mediaPlayer().events().removeMediaPlayerEventListener(mediaListener);
      timer.stop();
      if (startupTimeout != null) startupTimeout.stop();
      loading.close();
      // The field is cleared only if it still points at this player, so closing an older player
      // leaves a newer one registered.
      fullScreen.close(); window.dispose(); if (player == this) player = null;
      // Stop, release and file and lease closing run in order on the lifecycle thread.
      mediaWork.execute(() -> {
        try {
          var quiet = continuity == null || continuity.retire();
          video.mediaPlayer().controls().stop();
          video.release();
          if (protectedMedia != null) protectedMedia.close();
          if (quiet && streamLease != null) streamLease.close();
        } catch (RuntimeException error) {
          Diagnostics.record("player_error", "native_stop_failed");
        }
      });
      // Read before the call that clears it; when a playlist change was pending,
      // applyPlaylistMetadata takes over reloading the view.
      var metadataPending = playlistMetadataPending;
      applyPlaylistMetadata(); if (!metadataPending) refreshHistoryView();
      // Signale la fin de la lecture aux mises à jour et à la maintenance.
      if (updates != null) SwingUtilities.invokeLater(updates::activityChanged);
      if (maintenance != null) SwingUtilities.invokeLater(maintenance::activityChanged);
    }
  }
}
