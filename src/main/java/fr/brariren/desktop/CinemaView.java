/*
 * Shows a media catalogue as a grid of posters, with a header panel above it, tab and tool bars,
 * and a detail page that takes the grid's place when a title is opened. A settled selection on the
 * shared poster list updates the header at once from base metadata. While a detail page is open, a
 * short timer loads full metadata on a small background pool. Loaded results go into a 150-entry
 * cache keyed "playlistId:kind:id:season", which the poster renderer also reads to pick a better
 * poster. A selection counter, plus generation, profile and playlist checks, make late background
 * results be dropped instead of shown. The view drives state held on the app object (list, model,
 * search field, playlist, profile), and close() detaches its listeners and stops its worker pools.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Keeps either the catalogue panel or one ContentDetails page inside `middle`, never both;
 * openDetail, closeDetail and backToCatalogue perform the swap.
 */
final class CinemaView extends JPanel {
  JPanel catalogue;
  JPanel browseTools;
  /**
   * Viewport position saved when a detail page opens, so backToCatalogue can scroll back to it.
   */
  Point cataloguePosition;
  /**
   * Selected index saved with the position; used only when the saved item is no longer in the
   * model.
   */
  int catalogueSelection;
  Catalog.Item catalogueItem;
  ContentDetails detail;
  final Map<String, DetailPosition> detailPositions = new HashMap<>();
  record DetailPosition(int season, int selection, Point position) {}
  final JPanel catalogActions = Design.clear(new FlowLayout(FlowLayout.RIGHT, 8, 0));
  final Desktop app;
  final Discovery discovery;
  final CatalogSearch searching;
  final Artwork artwork = new Artwork();
  final Hero hero;
  final NavigationStrip navigationStrip = new NavigationStrip();
  final JPanel middle = Design.clear(new BorderLayout(24, 12));
  JScrollPane catalogScroll;
  boolean compactLayout;
  boolean layoutInitialized;
  final JComboBox<Connection.Playlist> choice;
  final JComboBox<String> categories = new JComboBox<>();
  /**
   * Set while the category combo is rebuilt, so its action listener does not filter once for each
   * item added.
   */
  boolean updatingCategories;
  final Map<String, JButton> tabs = new LinkedHashMap<>();
  final JLabel heading = new JLabel("Votre sélection");
  final JLabel countLabel = new JLabel();
  final JButton more, back, downloadsTab;
  /**
   * Access-ordered map (third argument true): every get, including those made while painting
   * posters, marks an entry as recent. Once size passes 150, the least recently used entry is
   * evicted.
   */
  final Map<String, Metadata.Details> cache = new LinkedHashMap<>(128, .75F, true) {
    @Override protected boolean removeEldestEntry(Map.Entry<String, Metadata.Details> eldest) { return size() > 150; }
  };
  // Latest selection wins: when the small queue is full, the oldest pending lookup is discarded.
  final ThreadPoolExecutor metadata = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(4), r -> {
        // Daemon threads, so pending lookups never keep the JVM alive on exit.
        Thread thread = new Thread(r, "RALLELIN-details"); thread.setDaemon(true); return thread; },
      new ThreadPoolExecutor.DiscardOldestPolicy());
  final javax.swing.event.ListSelectionListener selectionListener;
  final java.awt.event.MouseAdapter popupListener;
  final java.awt.event.MouseAdapter openListener;
  final javax.swing.Timer selectionTimer;
  final javax.swing.event.DocumentListener searchListener;
  final javax.swing.Timer searchTimer;
  /**
   * Future of the last submitted details lookup; it is cancelled whenever the selection or the
   * kind changes.
   */
  java.util.concurrent.Future<?> current;
  /**
   * Increased on each settled selection change, kind switch and close; details() captures it and
   * shows a result only if it is unchanged.
   */
  long selectionVersion;
  /**
   * Current listing kind. It sets the poster aspect ratio, the text under each poster, the
   * headings, and whether the history popup applies.
   */
  String kind = "history";
  boolean closed;
  /**
   * Keys whose resume prefetch is in flight, used to avoid queueing the same lookup twice; it is
   * only read and changed on the event thread.
   */
  final Set<String> artworkPending = new HashSet<>();
  /**
   * Two daemon threads with an unbounded queue, unlike `metadata`, so no prefetch is dropped.
   */
  final ExecutorService resumeArtwork = Executors.newFixedThreadPool(2, r -> {
    Thread t = new Thread(r, "RALLELIN-resume-artwork"); t.setDaemon(true); return t; });

  CinemaView(Desktop app, List<Connection.Playlist> playlists) {
    super(new BorderLayout(0, 10));
    this.app = app;
    discovery = new Discovery(app, this);
    searching = new CatalogSearch(app, this);
    hero = new Hero();
    setOpaque(false);
    JPanel top = Design.clear(new BorderLayout(0, 8));
    for (String[] item : new String[][]{{ "Reprendre", "history" }, { "Favoris", "favorites" },
        { "Films", "movie" }, { "Séries", "series" }, { "Direct", "live" } })
      if (!item[1].equals("live") || !app.connection.family.child(app.profile)) {
      JButton button = Desktop.button(item[0], () -> app.load(item[1]));
      tabs.put(item[1], button); navigationStrip.addItem(button); }
    downloadsTab = Desktop.button("Téléchargements", app::showDownloads); navigationStrip.addItem(downloadsTab);
    top.add(navigationStrip, BorderLayout.NORTH);

    JPanel tools = Design.clear(new BorderLayout(12, 0));
    choice = new JComboBox<>(playlists.toArray(Connection.Playlist[]::new)); choice.setPreferredSize(new Dimension(185, 44));
    choice.setToolTipText("Choisir une playlist"); Design.combo(choice); tools.add(choice, BorderLayout.WEST);
    // The text is reset before searchListener is attached at the end of the constructor, so this
    // reset cannot start a search.
    app.setSearchText(""); app.search.setToolTipText("Rechercher un film, une série ou une chaîne"); Design.field(app.search);
    app.search.setPreferredSize(new Dimension(260, 44));
    JPanel searchPanel = Design.clear(new BorderLayout(10, 0));
    JLabel searchIcon = new JLabel(new MediaIcon("search")); searchIcon.setForeground(Design.MUTED);
    searchPanel.add(searchIcon, BorderLayout.WEST); searchPanel.add(app.search); tools.add(searchPanel);
    categories.setPreferredSize(new Dimension(230, 44)); categories.setToolTipText("Genre / catégorie de votre playlist");
    // A user's category change resets the display limit to 240 before filtering again.
    Design.combo(categories); categories.addActionListener(e -> { if (!updatingCategories) { app.displayLimit = 240; app.filter(); } });
    browseTools = tools;
    tools.add(categories, BorderLayout.EAST); top.add(tools); add(top, BorderLayout.NORTH);

    catalogue = Design.clear(new BorderLayout(0, 8));
    heading.setFont(Design.font(23, true));
    JPanel head = Design.clear(new BorderLayout(12, 0));
    JPanel headingGroup = Design.clear(new FlowLayout(FlowLayout.LEFT, 12, 2));
    headingGroup.add(heading);
    countLabel.setForeground(Design.MUTED); countLabel.setFont(Design.font(12, false)); headingGroup.add(countLabel);
    head.add(headingGroup);
    back = Desktop.button("← Séries", app::backFromSeries); back.setVisible(false);
    catalogActions.add(back); head.add(catalogActions, BorderLayout.EAST); catalogue.add(head, BorderLayout.NORTH);

    JList<Catalog.Item> posters = app.list;
    posters.setBackground(Design.BACKGROUND); posters.setForeground(Design.TEXT); posters.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    posters.setLayoutOrientation(JList.HORIZONTAL_WRAP); posters.setVisibleRowCount(-1);
    // 200x334 is only a starting size; layoutPosters replaces it once the viewport is at least 100
    // px wide.
    posters.setFixedCellWidth(200); posters.setFixedCellHeight(334); posters.setCellRenderer(this.new Poster());
    catalogScroll = new JScrollPane(posters); catalogScroll.setBorder(null); Desktop.quietScroll(catalogScroll);
    catalogScroll.getViewport().setBackground(Design.BACKGROUND);
    catalogScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    catalogScroll.getVerticalScrollBar().setUnitIncrement(36); catalogue.add(catalogScroll);
    // Every scroll or resize of the viewport fires this, so resume artwork is fetched for
    // whichever posters come into view.
    catalogScroll.getViewport().addChangeListener(e -> prefetchResumeArtwork());
    catalogScroll.getViewport().addComponentListener(new ComponentAdapter() {
      @Override public void componentResized(ComponentEvent event) { layoutPosters(); } });
    // Each click raises the limit by 240; count() hides the button once every match is shown.
    more = Desktop.button("Afficher davantage", () -> { app.displayLimit += 240; app.filter(); });
    catalogue.add(more, BorderLayout.SOUTH);
    middle.add(catalogue); add(middle);
    addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent e) { layoutLibrary(); } });

    // 180 ms one-shot timer: rapid selection changes restart it, so details() runs only for the
    // selection that settles.
    selectionTimer = new javax.swing.Timer(180, e -> details()); selectionTimer.setRepeats(false);
    // Adjusting events are skipped so a drag fires once. Cancelling `current` and bumping the
    // version keep a slower earlier lookup from replacing the header shown here.
    selectionListener = e -> { if (!e.getValueIsAdjusting()) {
      selectionVersion++; if (current != null) current.cancel(true);
      Catalog.Item item = posters.getSelectedValue(); hero.show(item, item == null ? null : Metadata.base(item));
      // While a detail page is open, the full metadata is loaded after a short delay.
      if (detail != null) selectionTimer.restart(); } };
    posters.addListSelectionListener(selectionListener);
    JPopupMenu popup = new JPopupMenu(); JMenuItem forget = new JMenuItem("Retirer de Reprendre");
    forget.addActionListener(e -> app.removeSelectedHistory()); popup.add(forget);
    // Checked on both press and release because the platform decides which of the two is the popup
    // trigger. The bounds test is needed because locationToIndex returns the nearest cell even for
    // empty space. The item is selected first so the menu's action removes that item.
    popupListener = new java.awt.event.MouseAdapter() { void popup(java.awt.event.MouseEvent e) {
      if (e.isPopupTrigger() && kind.equals("history")) {
      int index = posters.locationToIndex(e.getPoint());
      if (index >= 0 && posters.getCellBounds(index, index).contains(e.getPoint())) { posters.setSelectedIndex(index); popup.show(posters, e.getX(), e.getY()); } } }
      @Override public void mousePressed(java.awt.event.MouseEvent e) { popup(e); }
      @Override public void mouseReleased(java.awt.event.MouseEvent e) { popup(e); } };
    posters.addMouseListener(popupListener);
    // A single left click on a cell, or Enter via the action map below, opens the detail page.
    openListener = new java.awt.event.MouseAdapter() { @Override public void mouseClicked(java.awt.event.MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) { int index = posters.locationToIndex(e.getPoint());
        if (index >= 0 && posters.getCellBounds(index, index).contains(e.getPoint())) openDetail(); } } };
    posters.addMouseListener(openListener);
    posters.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "open");
    posters.getActionMap().put("open", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) { openDetail(); } });
    // 120 ms one-shot debounce; edits flagged by app.searchProgrammatic do not restart it.
    searchTimer = new javax.swing.Timer(120, e -> searching.input()); searchTimer.setRepeats(false);
    searchListener = new javax.swing.event.DocumentListener() {
      private void update() { if (!app.searchProgrammatic) searchTimer.restart(); }
      @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { update(); }
      @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { update(); }
      @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { update(); } };
    app.search.getDocument().addDocumentListener(searchListener);
    // A new playlist reloads the resume list when local history is allowed, and films otherwise.
    choice.addActionListener(e -> { app.playlist = (Connection.Playlist) choice.getSelectedItem();
      app.load(app.connection.premium.allowed("local_history") ? "history" : "movie"); });
    // Set before active() and entitlementsChanged() run; null when no playlist was given.
    app.playlist = playlists.isEmpty() ? null : playlists.get(0);
    active(app.connection.premium.allowed("local_history") ? "history" : "movie");
    entitlementsChanged();
  }

  /** Opens the detail page for the selected title in place of the catalogue. */
  void openDetail() {
    Catalog.Item item = app.list.getSelectedValue(); Connection.Playlist playlist = searching.source(item);
    // Nothing opens without a selection, without a source playlist, or while an update is
    // required.
    if (item == null || playlist == null || app.updateRequired()) return;
    // Closes any previous detail page first, so at most one ContentDetails exists and its close()
    // is called.
    closeDetail();
    cataloguePosition = catalogScroll.getViewport().getViewPosition();
    catalogueSelection = app.list.getSelectedIndex(); catalogueItem = item;
    middle.remove(catalogue); browseTools.setVisible(false);
    detail = new ContentDetails(this, item, playlist); middle.add(detail);
    // Focus is moved later, after layout, and only if the page was not closed in the meantime.
    middle.revalidate(); middle.repaint(); SwingUtilities.invokeLater(() -> { if (detail != null) detail.play.requestFocusInWindow(); });
  }

  void closeDetail() {
    // Safe to call when no detail page is open; the parent check keeps the catalogue from being
    // added to `middle` twice.
    if (detail != null) { detail.close(); middle.remove(detail); detail = null; }
    if (catalogue.getParent() != middle) middle.add(catalogue);
    browseTools.setVisible(true);
  }

  /** Returns to the catalogue and restores the previous selection and scroll position. */
  void backToCatalogue() {
    // Restoring waits for the layout pass, and is skipped if the view closed or another detail
    // page opened in between. The saved item is matched by value because the model may have been
    // rebuilt; otherwise the saved index is used if it is still in range.
    closeDetail(); middle.revalidate(); middle.repaint();
    SwingUtilities.invokeLater(() -> { if (closed || detail != null) return;
      if (catalogueItem != null && app.model.contains(catalogueItem)) app.list.setSelectedValue(catalogueItem, false);
      else if (catalogueSelection >= 0 && catalogueSelection < app.model.size()) app.list.setSelectedIndex(catalogueSelection);
      if (cataloguePosition != null) catalogScroll.getViewport().setViewPosition(cataloguePosition);
      app.list.requestFocusInWindow(); });
  }

  /**
   * Switches the header to its compact form in small windows, then resizes the posters.
   */
  void layoutLibrary() {
    // For example 1000x700 is compact (width under 1100), and 1280x600 is compact (height under
    // 640).
    boolean compact = getWidth() < 1100 || getHeight() < 640;
    // The header is rebuilt only on the first call or when the mode flips, not on every resize.
    if (!layoutInitialized || compact != compactLayout) {
      layoutInitialized = true; compactLayout = compact; hero.compact(compact);
      hero.setPreferredSize(new Dimension(320, compact ? 156 : 210)); middle.revalidate();
    }
    layoutPosters();
  }

  /**
   * Sizes poster cells so that whole columns fill the viewport width; in compact
   * mode the cell width is capped so a poster fits the viewport height.
   */
  void layoutPosters() {
    if (catalogScroll == null) return;
    int width = catalogScroll.getViewport().getWidth(), height = catalogScroll.getViewport().getHeight();
    if (width < 100) return;
    // Episodes and live channels use 16:9 landscape cells (height = 0.5625 x width); other kinds
    // use 2:3 portrait cells (1.5 x width).
    boolean vertical = kind.equals("episodes") || kind.equals("live");
    int minimum = vertical ? 280 : 225;
    // In compact mode the width limit comes from the height. With portrait cells and a height of
    // 300: (300 - 60) / 1.5 + 20 = 180, so the limit drops from 225 to 180; it never goes below
    // 92.
    if (compactLayout && height > 100) minimum = Math.min(minimum,
        Math.max(92, (int) ((height - 60) / (vertical ? 0.5625 : 1.5)) + 20));
    // Rounding the column count up keeps each cell at or under `minimum`. Width 1000 with minimum
    // 225 gives ceil(4.44) = 5 columns, a 200 px cell, and a poster of (200 - 20) x 1.5 = 270 px.
    int columns = Math.max(1, (int) Math.ceil(width / (double) minimum));
    int posterWidth = width / columns, posterHeight = (int) Math.round((posterWidth - 20) * (vertical ? 0.5625 : 1.5));
    // The extra 60 px holds the title and meta lines; Poster.paintComponent takes off the same 60
    // px and 20 px side margin.
    app.list.setFixedCellWidth(posterWidth); app.list.setFixedCellHeight(posterHeight + 60);
  }

  /** Shows or hides controls according to the current premium rights. */
  void entitlementsChanged() {
    // The playlist combo shows only when switching is allowed and there is more than one playlist.
    // If switching is not allowed, selection is forced back to the first playlist, and that change
    // fires the combo's listener, which reloads.
    boolean canSwitch = app.connection.premium.allowed("multiple_playlists");
    choice.setVisible(canSwitch && choice.getItemCount() > 1);
    if (!canSwitch && choice.getSelectedIndex() > 0) choice.setSelectedIndex(0);
    JButton history = tabs.get("history"); if (history != null) history.setVisible(app.connection.premium.allowed("local_history"));
    downloadsTab.setVisible(app.connection.premium.allowed("downloads"));
    // The header's download button also depends on the current selection, so it is checked here as
    // well as in Hero.show.
    hero.download.setVisible(app.connection.premium.allowed("downloads") && app.list.getSelectedValue() != null
        && Downloads.supported(app.list.getSelectedValue()));
    navigationStrip.changed(); searching.rightsChanged();
    revalidate(); repaint();
  }

  void active(String nextKind) {
    // Switching kind always closes the detail page and clears the header. It bumps the version and
    // cancels the lookup so results for the old kind are dropped. The category combo stays hidden
    // until categories() rebuilds it.
    closeDetail();
    kind = nextKind; categories.setVisible(false);
    back.setVisible(nextKind.equals("seasons") || nextKind.equals("episodes"));
    back.setText(nextKind.equals("episodes") ? "← Saisons" : "← Séries");
    selectionVersion++; selectionTimer.stop();
    if (current != null) current.cancel(true);
    hero.show(null, null); tabs.forEach((name, button) -> Design.active(button,
        name.equals(nextKind) || name.equals("series") && (nextKind.equals("seasons") || nextKind.equals("episodes"))));
    heading.setText(switch (nextKind) {
      case "favorites" -> "Vos favoris";
      case "search" -> "Résultats de recherche";
      case "movie" -> "Films"; case "series" -> "Séries"; case "live" -> "Télévision en direct";
      // The default heading covers "history" and any other kind.
      case "seasons" -> app.currentSeries == null ? "Saisons" : app.currentSeries.name() + " · Saisons"; case "episodes" -> Catalog.seasonName(app.selectedSeason); default -> "Reprendre la lecture"; });
    // The aspect ratio depends on kind, so cells are resized after every switch.
    layoutPosters();
  }

  /** Rebuilds the playlist's genre/category filter from the items actually loaded. */
  void categories(List<Catalog.Item> loaded) {
    // When the previous choice is still listed it is selected again; otherwise the selection stays
    // on the first entry, "Tous les genres". Blank categories are skipped, duplicates removed, and
    // the rest sorted case-insensitively.
    Object previous = categories.getSelectedItem(); updatingCategories = true; categories.removeAllItems();
    categories.addItem("Tous les genres");
    loaded.stream().map(Catalog.Item::category).filter(value -> !value.isBlank()).distinct()
        .sorted(String.CASE_INSENSITIVE_ORDER).forEach(categories::addItem);
    if (previous != null) for (int index = 0; index < categories.getItemCount(); index++)
      if (previous.equals(categories.getItemAt(index))) categories.setSelectedIndex(index);
    updatingCategories = false;
    // Shown only for films, series and live, and only if at least one real category exists beyond
    // the first entry.
    categories.setVisible((kind.equals("movie") || kind.equals("series") || kind.equals("live"))
        && categories.getItemCount() > 1);
  }

  /**
   * Accepts every item when the filter is hidden or on its first entry; otherwise the category
   * must match exactly.
   */
  boolean accepts(Catalog.Item item) { return !categories.isVisible() || categories.getSelectedIndex() <= 0
      || item.category().equals(categories.getSelectedItem()); }
  /**
   * `count` is the total number of matches. For example 500 matches with 240 in the model shows
   * "500 titres" and keeps the button visible.
   */
  void count(int count) {
    countLabel.setText(count == 0 ? "" : count + " titres");
    more.setVisible(count > app.model.size());
    if (app.model.isEmpty()) hero.show(null, null);
  }

  /** Loads metadata for the visible resume posters so their artwork can be shown. */
  void prefetchResumeArtwork() {
    // Profile, generation and playlist are captured now; a result is applied only if all three
    // still match, the profile is still unlocked, and the view is open.
    if (closed || !kind.equals("history")) return;
    String prefetchProfile = app.profile; long prefetchGeneration = app.generation;
    Connection.Playlist prefetchPlaylist = app.playlist;
    if (prefetchPlaylist == null) return;
    int first = Math.max(0, app.list.getFirstVisibleIndex());
    // Uses app.items when the model is empty. The window covers up to 24 items from the first
    // visible index, clamped so a start past the end gives an empty list.
    List<Catalog.Item> snapshot = app.model.isEmpty() ? app.items : Collections.list(app.model.elements());
    for (Catalog.Item item : snapshot.subList(Math.min(first, snapshot.size()),
        Math.min(first + 24, snapshot.size()))) {
      String key = prefetchPlaylist.id + ":" + item.kind() + ':' + item.id() + ':' + item.season();
      // The key has the same form as in details(), so prefetched results serve both the header and
      // the posters; a false add means this key is already being fetched.
      if (cache.containsKey(key) || !artworkPending.add(key)) continue;
      resumeArtwork.execute(() -> { Metadata.Details details = Metadata.load(
          app.connection, prefetchProfile, prefetchPlaylist, item); SwingUtilities
          .invokeLater(() -> { artworkPending.remove(key); if (closed || prefetchGeneration != app.generation
          || !Objects.equals(prefetchProfile, app.profile) || app.playlist != prefetchPlaylist
          || !app.connection.family.unlocked(prefetchProfile)) return; cache.put(key, details);
            // The pending key is cleared even when the result is dropped, so a later scroll can
            // try again. The repaint lets posters pick up the cached artwork.
            app.list.repaint(); if (item.equals(app.list.getSelectedValue())) hero.show(item, details); }); });
    }
  }

  void details() {
    Catalog.Item item = app.list.getSelectedValue(); Connection.Playlist playlist = searching.source(item);
    if (item == null || playlist == null || closed) return;
    // The version is taken before any background work, and the key matches the one Poster uses for
    // lookups.
    long version = selectionVersion; String key = playlist.id + ":" + item.kind() + ':' + item.id() + ':' + item.season();
    // A cache hit is shown at once with no version check, because it runs on the event thread for
    // the current selection.
    Metadata.Details cached = cache.get(key); if (cached != null) { hero.show(item, cached); return; }
    current = metadata.submit(() -> { Metadata.Details loaded = Metadata.load(app.connection, app.profile, playlist, item);
      SwingUtilities.invokeLater(() -> { if (closed) return; cache.put(key, loaded);
        // A result is cached even when stale, but shown only if no newer selection happened and
        // the same item instance is still selected.
        if (version == selectionVersion && app.list.getSelectedValue() == item) { hero.show(item, loaded); app.list.repaint(); } }); });
  }

  void close() {
    // Listeners are removed before `closed` is set, and the version is bumped. Callbacks already
    // queued on the event thread check `closed` and do nothing. shutdownNow interrupts running
    // lookups and drops queued ones.
    closeDetail(); discovery.close(); searching.close();
    app.list.removeListSelectionListener(selectionListener); app.list.removeMouseListener(popupListener);
    app.list.removeMouseListener(openListener); app.search.getDocument().removeDocumentListener(searchListener);
    searchTimer.stop(); closed = true;
    selectionVersion++;
    selectionTimer.stop(); metadata.shutdownNow(); resumeArtwork.shutdownNow(); artwork.close();
  }

  static String html(String value) {
    // Ampersands are escaped first so the entities added later are not escaped again; "A<B"
    // becomes "A&lt;B".
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * With fit, the image scales to fit inside the box with bars; without it, the image fills the
   * box and is cropped. A 400x200 image in a 200x300 box fills at scale 1.5 (600x300, left edge
   * 200 px outside) or fits at 0.5 (200x100, 100 px down). The caller's clip is restored
   * afterwards.
   */
  static void cover(Graphics2D g, BufferedImage image, int x, int y, int width, int height, boolean fit) {
    double sourceWidth = image.getWidth(), sourceHeight = image.getHeight();
    double scale = fit ? Math.min(width / sourceWidth, height / sourceHeight)
        : Math.max(width / sourceWidth, height / sourceHeight);
    int drawWidth = (int) (sourceWidth * scale), drawHeight = (int) (sourceHeight * scale);
    Shape clip = g.getClip(); g.clipRect(x, y, width, height);
    g.drawImage(image, x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight, null);
    g.setClip(clip);
  }

  static String type(Catalog.Item item) {
    // Any kind not listed, including "season", is labelled "Saison".
    return switch (item.kind()) {
      case "movie" -> "Film"; case "series" -> "Série"; case "live" -> "Direct";
      case "episode" -> "Épisode"; default -> "Saison";
    };
  }

  /**
   * One renderer instance paints every cell: getListCellRendererComponent stores the cell's state
   * on the fields and returns itself, and paintComponent draws from those fields. A null
   * explicitProvider means the source playlist is found for each item.
   */
  final class Poster extends JPanel implements ListCellRenderer<Catalog.Item> {
    Catalog.Item item; boolean selected, focused;
    JList<?> target; final Connection.Playlist explicitProvider;
    Poster() { this(null); }
    Poster(Connection.Playlist provider) { explicitProvider = provider; }
    @Override public Component getListCellRendererComponent(JList<? extends Catalog.Item> list, Catalog.Item value, int index, boolean isSelected, boolean hasFocus) {
      // The focus ring is drawn only while keyboard navigation is flagged in Design.
      target = list; item = value; selected = isSelected; focused = hasFocus && Design.keyboard;
      setToolTipText(value.name()); getAccessibleContext().setAccessibleName(value.name()); return this;
    }
    @Override protected void paintComponent(Graphics raw) {
      Graphics2D g = (Graphics2D) raw.create(); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setColor(Design.BACKGROUND); g.fillRect(0, 0, getWidth(), getHeight());
      // The poster area leaves 10 px on each side and 5 px on top, and ends 60 px above the bottom
      // for the text band.
      int w = getWidth() - 20, x = (getWidth() - w) / 2, y = 5, h = getHeight() - 60;
      g.setColor(Desktop.SURFACE); g.fillRoundRect(x, y, w, h, 12, 12);
      // A non-empty poster from cached full metadata takes priority over the item's own poster
      // URL.
      String source = item.poster(); Connection.Playlist provider = explicitProvider == null
          ? searching.source(item) : explicitProvider;
      if (provider != null) { Metadata.Details live = cache.get(provider.id + ":" + item.kind() + ':' + item.id() + ':' + item.season());
        if (live != null && !live.poster().isEmpty()) source = live.poster(); }
      BufferedImage image = artwork.get(source, false, target);
      if (image != null) { Shape clip = g.getClip(); g.clip(new RoundRectangle2D.Double(x, y, w, h, 12, 12));
        // Live channel logos are fitted whole; other artwork is cropped to fill the rounded
        // rectangle.
        cover(g, image, x, y, w, h, item.kind().equals("live")); g.setClip(clip); }
      else { g.setColor(Design.MUTED); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 42));
        // With no image, a large uppercase initial stands in, or a play symbol when the name is
        // empty.
        g.drawString(item.name().isEmpty() ? "▶" : item.name().substring(0, 1).toUpperCase(Locale.ROOT), x + w / 2 - 15, y + h / 2);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11)); g.drawString(item.kind().equals("live") ? "EN DIRECT" : "RALLELIN", x + 12, y + h - 18); }
      // Watch progress comes from history under "kind:internal id". Deleted entries and zero
      // durations are skipped, which also avoids dividing by zero. The fraction is capped at 1, so
      // 30 of 60 minutes fills half the width.
      if (provider != null) { JSONObject saved = app.history.get(item.kind() + ":" + Catalog.internal(provider, item));
        if (saved != null && !saved.optBoolean("deleted") && saved.optLong("duration_ms") > 0) {
          g.setColor(Design.RAISED); g.fillRect(x, y + h - 5, w, 5); g.setColor(Desktop.LIME); g.fillRect(x, y + h - 5,
              (int) (w * Math.min(1, saved.optLong("position_ms") / (double) saved.optLong("duration_ms"))), 5); } }
      if (selected) { g.setColor(focused ? Design.GREEN : Design.MUTED); g.setStroke(new BasicStroke(focused ? 3 : 1.5F));
        g.drawRoundRect(x - 2, y - 2, w + 4, h + 4, 14, 14); }
      g.setColor(Desktop.INK); g.setFont(Design.font(13, true)); FontMetrics metrics = g.getFontMetrics(); int textY = y + h + 21;
      for (String line : Design.lines(item.name(), metrics, w - 4, 2)) { g.drawString(line, x, textY); textY += 16; }
      g.setColor(Design.MUTED); g.setFont(Design.font(11, false));
      // The meta line depends on kind: search results show type and provider, seasons a prompt,
      // episodes a form like "S2 · Épisode 5", and everything else the year.
      String meta = kind.equals("search") ? type(item) + " · " + (provider == null ? "" : provider.name) : item.kind().equals("season")
          ? "Choisir cette saison" : item.kind().equals("episode")
          ? "S" + item.season() + " · Épisode " + item.episode() : item.year();
      // At most one meta line fits in the 60 px band beneath the two title lines.
      for (String line : Design.lines(meta, g.getFontMetrics(), w, 1)) { g.drawString(line, x, y + h + 53); }
      g.dispose();
    }
  }

  /** Header showing the selected title's backdrop, summary and actions. */
  final class Hero extends JPanel {
    final JPanel buttonRow = Design.clear(new FlowLayout(FlowLayout.LEFT, 8, 0));
    final JLabel name = new JLabel(), facts = new JLabel(), source = new JLabel();
    final JTextArea synopsis = new JTextArea();
    final JPanel texts = Design.clear(new BorderLayout(0, 4)), titles = Design.clear(new BorderLayout(0, 2)),
        actions = Design.clear(new BorderLayout());
    final JScrollPane overview = new JScrollPane(synopsis);
    final JButton play = Desktop.button("Lire", app::openSelected), download = MediaIcon.button("download",
        "Télécharger pour regarder hors connexion", app::downloadSelected), remove = Desktop.button("Retirer de Reprendre", app::removeSelectedHistory),
        info = MediaIcon.button("info", "Résumé et informations", this::information), favorite = Desktop.button("Favori…", discovery::favorite),
        guide = Desktop.button("Programme TV", discovery::guide);
    /**
     * The full, unwrapped texts are kept so titleLines can wrap them again on each resize, and
     * information() shows them whole.
     */
    String backdrop = "", fullTitle = "", fullOverview = ""; boolean compactMode;

    Hero() {
      setLayout(new BorderLayout()); setOpaque(false); name.setForeground(Design.TEXT); name.setVerticalAlignment(SwingConstants.TOP); facts.setForeground(Design.MUTED);
      titles.add(name, BorderLayout.NORTH); titles.add(facts, BorderLayout.SOUTH);
      synopsis.setEditable(false); synopsis.setLineWrap(true); synopsis.setWrapStyleWord(true); synopsis.setOpaque(false);
      synopsis.setForeground(Design.TEXT); synopsis.setFont(Design.font(13, false)); synopsis.setBorder(null); synopsis.setFocusable(false);
      overview.setOpaque(false); overview.getViewport().setOpaque(false); overview.setBorder(null);
      overview.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      overview.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
      play.setIcon(new MediaIcon("play")); play.setIconTextGap(10); buttonRow.add(play);
      buttonRow.add(download); buttonRow.add(info); remove.setText("Retirer"); remove.setToolTipText("Retirer de Reprendre");
      buttonRow.add(remove); buttonRow.add(favorite); buttonRow.add(guide);
      actions.add(buttonRow, BorderLayout.CENTER); source.setForeground(Design.MUTED); source.setFont(Design.font(10, false));
      texts.add(titles, BorderLayout.NORTH); texts.add(overview, BorderLayout.CENTER); texts.add(actions, BorderLayout.SOUTH);
      add(texts, BorderLayout.CENTER);
      addComponentListener(new ComponentAdapter() {
        @Override public void componentResized(ComponentEvent event) { titleLines(); } });
      // Starts in compact mode with placeholder texts; layoutLibrary sets the real mode on the
      // first resize.
      compact(true); show(null, null);
    }

    /** Wraps the title and the summary to at most two lines each. */
    void titleLines() {
      // Wrap width is the header width minus 36, kept between 220 and 720; a 500 px header wraps
      // at 464.
      int width = Math.max(220, Math.min(getWidth() - 36, 720));
      // The preferred size is cleared so the height measured below reflects the new text; the
      // height is then fixed together with the clamped width.
      name.setPreferredSize(null);
      name.setText("<html>" + String.join("<br>", Design.lines(fullTitle,
          name.getFontMetrics(name.getFont()), width, 2).stream().map(CinemaView::html).toList()) + "</html>");
      name.setPreferredSize(new Dimension(width, name.getPreferredSize().height));
      synopsis.setText(String.join("\n", Design.lines(fullOverview,
          synopsis.getFontMetrics(synopsis.getFont()), width, 2))); synopsis.setCaretPosition(0);
    }

    void information() {
      new TitleInformation(app.frame, fullTitle, facts.getText(), fullOverview,
          source.getText(), backdrop).open();
    }

    void compact(boolean value) {
      // Compact mode uses 10/8 px vertical padding and a 22 pt title; the normal mode uses 16/14
      // px and 28 pt.
      compactMode = value; setBorder(BorderFactory.createEmptyBorder(value ? 10 : 16, 18, value ? 8 : 14, 18));
      name.setFont(Design.font(value ? 22 : 28, true)); name.setPreferredSize(null); facts.setFont(Design.font(12, false));
      overview.setVisible(true);
      // Removing and adding back the actions panel, with its size cleared, places it again at the
      // bottom of the text column.
      texts.remove(actions); remove(actions); actions.setPreferredSize(null); texts.add(actions, BorderLayout.SOUTH);
      titleLines(); revalidate();
    }

    void show(Catalog.Item item, Metadata.Details details) {
      // The poster is used as the backdrop when the backdrop is blank; with no details there is no
      // backdrop and placeholder texts are shown.
      backdrop = details == null ? "" : details.backdrop().isBlank() ? details.poster() : details.backdrop();
      fullTitle = details == null ? "Votre prochaine séance." : details.name();
      // The title is wrapped once as soon as it changes, then again after the summary is set.
      name.setPreferredSize(null); titleLines();
      facts.setText(details == null ? "VOTRE CATALOGUE" : (kind.equals("search") ? type(item) + " · " : "")
          + details.facts());
      fullOverview = details == null ? "Sélectionnez une affiche pour découvrir le résumé et lancer la lecture."
          : (details.overview().isBlank() ? "Résumé indisponible pour ce titre." : details.overview())
          + (details.cast().isBlank() ? "" : "\n\nAvec " + details.cast());
      titleLines();
      source.setText(details == null ? "" : details.source());
      source.setToolTipText("This product uses the TMDB API but is not endorsed or certified by TMDB.");
      // Button visibility follows the item: the TV guide only for live channels outside child
      // profiles, remove only in the resume list, and info only when an item is selected.
      favorite.setVisible(Discovery.supported(item));
      guide.setVisible(item != null && item.kind().equals("live") && !app.connection.family.child(app.profile));
      download.setVisible(app.connection.premium.allowed("downloads") && item != null && Downloads.supported(item));
      remove.setVisible(kind.equals("history") && item != null);
      play.setEnabled(item != null);
      info.setVisible(item != null);
      // The main button opens seasons for a series and episodes for a season; for everything else
      // it plays.
      play.setText(item != null && item.kind().equals("series") ? "Voir les saisons"
          : item != null && item.kind().equals("season") ? "Voir les épisodes" : "Lire");
      revalidate(); repaint();
    }
    @Override protected void paintComponent(Graphics raw) {
      Graphics2D g = (Graphics2D) raw.create(); g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
      g.setColor(Design.SURFACE); g.fillRect(0, 0, getWidth(), getHeight());
      BufferedImage image = artwork.get(backdrop, true, this);
      // The backdrop always fills the header and is cropped, never letterboxed.
      if (image != null) cover(g, image, 0, 0, getWidth(), getHeight(), false);
      // Darkens the backdrop more on the left, where the text sits.
      g.setPaint(new GradientPaint(0, 0, new Color(11, 14, 22, 245), getWidth(), 0, new Color(11, 14, 22, 95)));
      g.fillRect(0, 0, getWidth(), getHeight()); g.dispose();
    }
  }

}
