/*
 * Builds the detail panel for one catalogue item and keeps it in step with background loading. The
 * constructor lays out the action buttons and a painted header. Below them it adds either an
 * episode grid with season buttons (series) or a single status line. It shows cached or base
 * metadata at once and fetches fuller metadata on the browser's metadata executor when none is
 * cached. For series it also loads every episode, offers one button per season and lists one
 * season at a time. Each background result comes back through SwingUtilities.invokeLater and is
 * dropped unless current() still holds. play() and close() record the season, selection and scroll
 * offset, so a reopened series restores them.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Detail surface for movies and series.
 * Series stay on one page, with a horizontal season selector above the episodes.
 */
final class ContentDetails extends JPanel implements AutoCloseable {
    final CinemaView browser;
    final Desktop app;
    final Catalog.Item item;
    final Connection.Playlist provider;
    final String profile;
    final JLabel title = Design.label("", 23, true, Design.TEXT);
    final JLabel facts = Design.label("", 12, false, Design.MUTED);
    final JLabel state = Design.label("", 12, false, Design.MUTED);
    final JTextArea synopsis = TitleInformation.text("", 14, false, Design.TEXT);
    final JPanel seasons = Design.clear(new FlowLayout(FlowLayout.LEFT, 8, 4));
    /**
     * Holds only the episodes of the selected season; selectSeason refills it from rows.
     */
    final DefaultListModel<Catalog.Item> episodeModel = new DefaultListModel<>();
    final JList<Catalog.Item> episodes = new JList<>(episodeModel);
    final JButton play;
    final JButton download;
    final JScrollPane episodeScroll;
    final Header header = new Header();
    /**
     * Latest metadata passed to showDetails; Header reads it on every repaint.
     */
    Metadata.Details details;
    /**
     * Every loaded episode of every season, empty until the episode load succeeds.
     */
    List<Catalog.Item> rows = List.of();
    /**
     * Stays -1 until renderSeasons finds at least one season.
     */
    int season = -1;
    /**
     * Set only by close(); current() then returns false, so late background results are ignored.
     */
    boolean closed;

    ContentDetails(CinemaView browser, Catalog.Item item, Connection.Playlist provider) {
        super(new BorderLayout(0, 12));
        this.browser = browser;
        this.app = browser.app;
        this.item = item;
        this.provider = provider;
        this.profile = app.profile;
        setOpaque(false);

        JPanel top = Design.clear(new BorderLayout(10, 8));
        JPanel actions = Design.clear(new FlowLayout(FlowLayout.LEFT, 8, 0));
        actions.add(Desktop.button("← Catalogue", browser::backToCatalogue));
        play = Desktop.button("Lire", this::play);
        actions.add(play);
        // The permission and current() are checked again at click time, so a click after the view
        // stops being current or downloads become disallowed does nothing.
        download = MediaIcon.button("download", "Télécharger", () -> {
            Catalog.Item target = selected();
            if (current() && target != null
                    && app.connection.premium.allowed("downloads")) {
                app.downloads.add(target, provider, profile);
            }
        });
        actions.add(download);
        // The button that removes an entry from the resume list is added only when the browser is
        // showing history.
        if (browser.kind.equals("history")) {
            actions.add(Desktop.button("Retirer de Reprendre", app::removeSelectedHistory));
        }
        if (Discovery.supported(item)) {
            actions.add(Desktop.button("Favoris", () -> browser.discovery.favorite(item, provider)));
        }
        if (item.kind().equals("live")) {
            actions.add(Desktop.button("Programme TV",
                    () -> browser.discovery.guide(item, provider)));
        }
        top.add(actions, BorderLayout.NORTH);
        top.add(header);
        add(top, BorderLayout.NORTH);

        JPanel headerText = Design.clear(new BorderLayout(0, 6));
        title.setVerticalAlignment(SwingConstants.TOP);
        headerText.add(title, BorderLayout.NORTH);
        JPanel summary = Design.clear(new BorderLayout(0, 5));
        summary.add(facts, BorderLayout.NORTH);
        // Series get two synopsis rows and a 112-pixel header instead of five rows and 230 pixels,
        // which leaves the height to the season selector and episode grid.
        synopsis.setRows(item.kind().equals("series") ? 2 : 5);
        JScrollPane synopsisPane = new JScrollPane(synopsis);
        synopsisPane.setBorder(null);
        synopsisPane.setOpaque(false);
        synopsisPane.getViewport().setOpaque(false);
        synopsisPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        Desktop.quietScroll(synopsisPane);
        summary.add(synopsisPane);
        headerText.add(summary);
        header.setLayout(new BorderLayout());
        // The 126-pixel left inset keeps the text clear of the poster that Header paints at x=12
        // with width 98, which ends at 110.
        header.setBorder(BorderFactory.createEmptyBorder(12, 126, 12, 18));
        header.add(headerText);
        header.setPreferredSize(new Dimension(320, item.kind().equals("series") ? 112 : 230));

        // With HORIZONTAL_WRAP and a visible row count of -1, Swing fills the viewport width with
        // cells and wraps into as many rows as needed.
        episodes.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        episodes.setVisibleRowCount(-1);
        episodes.setBackground(Design.BACKGROUND);
        episodes.setForeground(Design.TEXT);
        episodes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        episodes.setCellRenderer(browser.new Poster(provider));
        episodeScroll = new JScrollPane(episodes);
        episodeScroll.setBorder(null);
        episodeScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        Desktop.quietScroll(episodeScroll);
        episodeScroll.getVerticalScrollBar().setUnitIncrement(32);

        if (item.kind().equals("series")) {
            JPanel episodeArea = Design.clear(new BorderLayout(0, 6));
            JScrollPane seasonPane = new JScrollPane(seasons);
            seasonPane.setBorder(null);
            seasonPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            seasonPane.setPreferredSize(new Dimension(300, 54));
            Desktop.quietScroll(seasonPane);
            episodeArea.add(seasonPane, BorderLayout.NORTH);
            episodeArea.add(episodeScroll);
            episodeArea.add(state, BorderLayout.SOUTH);
            add(episodeArea);
            episodeScroll.getViewport().addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent event) {
                    int width = episodeScroll.getViewport().getWidth();
                    if (width <= 0) {
                        return;
                    }
                    // Size 16:9 episode cards from the viewport height, then spread them over the width.
                    int largest = Math.min(280, Math.max(160,
                            (episodeScroll.getViewport().getHeight() - 60) * 16 / 9 + 20));
                    int columns = Math.max(1, (int) Math.ceil(width / (double) largest));
                    episodes.setFixedCellWidth(width / columns);
                    episodes.setFixedCellHeight((width / columns - 20) * 9 / 16 + 60);
                }
            });
            // Adjusting events are skipped, so the buttons are refreshed once per settled
            // selection.
            episodes.addListSelectionListener(event -> {
                if (!event.getValueIsAdjusting()) {
                    updateActions();
                }
            });
            episodes.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent event) {
                    // locationToIndex is -1 only when the list has no cells, so a double-click on
                    // an empty list does not start playback.
                    if (event.getClickCount() == 2 && episodes.locationToIndex(event.getPoint()) >= 0) {
                        play();
                    }
                }
            });
            episodes.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "play");
            episodes.getActionMap().put("play", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent event) {
                    play();
                }
            });
            state.setText("Chargement des saisons…");
            // Loading begins on a later event-loop turn, after construction, and current is passed
            // to the loader as a check.
            SwingUtilities.invokeLater(() -> {
                browser.metadata.execute(() -> {
                    try {
                        List<Catalog.Item> loaded = app.episodes(provider, item, profile,
                                this::current);
                        SwingUtilities.invokeLater(() -> {
                            // A result that arrives after the view is closed, replaced or its
                            // profile changed is discarded.
                            if (!current()) {
                                return;
                            }
                            rows = loaded;
                            renderSeasons();
                        });
                    } catch (Exception error) {
                        // A failed load only replaces the loading message; rows stays empty and no
                        // season buttons appear.
                        SwingUtilities.invokeLater(() -> {
                            if (current()) {
                                state.setText("Épisodes indisponibles. "
                                        + "Revenez au catalogue puis réessayez.");
                            }
                        });
                    }
                });
            });
        } else {
            JPanel detailArea = Design.clear(new BorderLayout());
            detailArea.add(state, BorderLayout.NORTH);
            add(detailArea);
        }

        // Escape returns to the catalogue whenever focus is anywhere inside this panel.
        getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "back");
        getActionMap().put("back", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                browser.backToCatalogue();
            }
        });

        // Cached details appear at once; otherwise base details built from the item are shown
        // while the full set loads.
        String cacheKey = key();
        details = browser.cache.getOrDefault(cacheKey, Metadata.base(item));
        showDetails(details);
        updateActions();
        // The fetch runs only on a cache miss. The result is cached only if the view is still
        // current, so a stale load never fills the cache.
        if (!browser.cache.containsKey(cacheKey)) {
            browser.metadata.execute(() -> {
                Metadata.Details loaded =
                        Metadata.load(app.connection, profile, provider, item);
                SwingUtilities.invokeLater(() -> {
                    if (!current()) {
                        return;
                    }
                    browser.cache.put(cacheKey, loaded);
                    showDetails(loaded);
                });
            });
        }
    }

    /**
     * Identifies the item per provider, kind, id and season. The same string keys the metadata
     * cache and, prefixed with the profile, the remembered positions.
     */
    String key() {
        return provider.id + ":" + item.kind() + ":" + item.id() + ":" + item.season();
    }

    /**
     * Every background callback and each user action goes through this check. It fails once this
     * panel is closed or is no longer the browser's detail, or when the profile changed, the
     * connection is detached, the profile is locked or the playlist snapshot is no longer current.
     */
    boolean current() {
        return !closed && !browser.closed && browser.detail == this
                && Objects.equals(profile, app.profile)
                && !app.connection.detached
                && app.connection.family.unlocked(profile)
                && PlaylistSnapshot.current(app.connection, profile, provider);
    }

    /**
     * A blank overview is replaced by a fixed message, and non-blank cast text is appended after
     * an empty line. The caret is reset to 0 so the synopsis scrolls back to its top.
     */
    void showDetails(Metadata.Details details) {
        this.details = details;
        title.setText(details.name());
        title.setToolTipText(details.name());
        facts.setText(details.facts());
        synopsis.setText((details.overview().isBlank() ? "Résumé indisponible pour ce titre."
                : details.overview())
                + (details.cast().isBlank() ? "" : "\n\nAvec " + details.cast()));
        facts.setToolTipText(details.source());
        synopsis.setCaretPosition(0);
        header.repaint();
    }

    /**
     * The TreeSet removes duplicate season numbers and sorts them. A remembered season is used
     * only if it still exists; otherwise the lowest one is chosen. With no rows, season keeps its
     * value, so the model stays empty.
     */
    void renderSeasons() {
        seasons.removeAll();
        TreeSet<Integer> available = new TreeSet<>();
        for (Catalog.Item episode : rows) {
            available.add(episode.season());
        }
        CinemaView.DetailPosition remembered = browser.detailPositions.get(profile + ":" + key());
        if (remembered != null && available.contains(remembered.season())) {
            season = remembered.season();
        } else if (!available.isEmpty()) {
            season = available.first();
        }
        for (int value : available) {
            JButton button = Desktop.button(Catalog.seasonName(value),
                    () -> selectSeason(value));
            button.putClientProperty("season", value);
            seasons.add(button);
        }
        selectSeason(season);
        if (remembered != null) {
            // Clamps the remembered selection to the last episode when the season now holds fewer.
            episodes.setSelectedIndex(Math.min(remembered.selection(),
                    episodeModel.size() - 1));
            // The scroll offset is restored on a later event-loop turn, and only if the view is
            // still current.
            SwingUtilities.invokeLater(() -> {
                if (current()) {
                    episodeScroll.getViewport().setViewPosition(remembered.position());
                }
            });
        }
        seasons.revalidate();
        seasons.repaint();
        state.setText(rows.isEmpty() ? "Aucun épisode disponible." : "");
    }

    /**
     * Rebuilds the list with the episodes of one season, highlights its button, selects the first
     * episode if any and refreshes the actions.
     */
    void selectSeason(int value) {
        season = value;
        episodeModel.clear();
        for (Catalog.Item episode : rows) {
            if (episode.season() == value) {
                episodeModel.addElement(episode);
            }
        }
        for (Component componentToStyle : seasons.getComponents())
            if (componentToStyle instanceof JButton b) {
                // Each button carries its season as a boxed client property, and Objects.equals
                // compares it with the boxed value.
                Design.active(b, Objects.equals(b.getClientProperty("season"), value));
            }
        if (!episodeModel.isEmpty()) {
            episodes.setSelectedIndex(0);
        }
        updateActions();
    }

    /**
     * For a series this is the selected episode, or null when none is selected; for anything else
     * it is the item itself.
     */
    Catalog.Item selected() {
        return item.kind().equals("series") ? episodes.getSelectedValue() : item;
    }

    void updateActions() {
        Catalog.Item selected = selected();
        play.setEnabled(selected != null);
        // Download is shown only for a selected item that Downloads supports while the premium
        // flag allows downloads.
        download.setVisible(selected != null && Downloads.supported(selected)
                && app.connection.premium.allowed("downloads"));
        // Progress is looked up by kind plus the provider-internal id. The label becomes
        // "Reprendre" only when that entry is resumable and local history is allowed.
        JSONObject progress = selected == null
                ? null : app.history.get(selected.kind() + ":" + Catalog.internal(provider, selected));
        boolean canResume = progress != null && Desktop.resumable(progress)
                && app.connection.premium.allowed("local_history");
        play.setText(canResume ? "Reprendre" : "Lire");
    }

    /**
     * The position is remembered before playback starts, so returning to this series restores the
     * same season and episode.
     */
    void play() {
        Catalog.Item selected = selected();
        if (current() && selected != null) {
            remember();
            app.playItem(selected, provider);
        }
    }

    /**
     * Only series record a position. The shared map is cleared entirely once it holds more than
     * 100 entries, so it never exceeds 101.
     */
    void remember() {
        if (item.kind().equals("series")) {
            if (browser.detailPositions.size() > 100) {
                browser.detailPositions.clear();
            }
            browser.detailPositions.put(profile + ":" + key(), new CinemaView.DetailPosition(
                    season, Math.max(0, episodes.getSelectedIndex()),
                    episodeScroll.getViewport().getViewPosition()));
        }
    }

    /**
     * remember() does not check current(), so the position is still saved when the view is closed
     * after it stopped being current.
     */
    @Override
    public void close() {
        remember();
        closed = true;
    }

    /**
     * Paints the header background: a surface fill, then the cover-scaled backdrop, a translucent
     * horizontal gradient over it, and the poster in a 98-pixel column on the left.
     */
    final class Header extends JPanel {
        Header() {
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Drawing uses a copy of the Graphics that is disposed at the end, so the paint and
            // colour changes do not leak to other painting.
            Graphics2D g = (Graphics2D) graphics.create();
            g.setColor(Design.SURFACE);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (details != null) {
                // A null image leaves only the surface fill and gradient; the poster check below
                // works the same way.
                BufferedImage backdrop = browser.artwork.get(details.backdrop(), true, this);
                if (backdrop != null) {
                    CinemaView.cover(g, backdrop, 0, 0, getWidth(), getHeight(), false);
                }
                g.setPaint(new GradientPaint(0, 0, new Color(11, 14, 22, 225), getWidth(), 0,
                        new Color(11, 14, 22, 190)));
                g.fillRect(0, 0, getWidth(), getHeight());
                BufferedImage poster = browser.artwork.get(details.poster(), false, this);
                if (poster != null) {
                    CinemaView.cover(g, poster, 12, 10, 98, getHeight() - 20, true);
                }
            }
            g.dispose();
        }
    }
}
