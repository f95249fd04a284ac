/*
 * Runs a search across the catalogues of every playlist the profile may use and lets the user
 * return to the view they left. The first start of a session saves that view as an Origin. start
 * then loads the movie and series catalogues, plus live ones for non-child profiles, on one
 * background thread, trying the in-memory cache first, then the disk store, then the API. Results
 * reach the Swing thread as Hits, which apply filters against the current playlists and family
 * rules into app.items. The scope string binds the loaded results to profile, token, family policy
 * and playlist identities, so any change in these forces a reload.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

final class CatalogSearch implements AutoCloseable {
    /**
     * Snapshot of the browser taken at the first search of a session. restoreOrigin replays it
     * only if its playlist is still searchable and the family policy is unchanged.
     */
    record Origin(String kind, List<Catalog.Item> items, Connection.Playlist provider, String category,
                  Catalog.Item selected, Catalog.Item series, List<Catalog.Item> episodes,
                  List<Catalog.Item> seriesReturn, int season) {}

    private final Desktop app;
    private final CinemaView view;
    /**
     * A single daemon thread runs loads one at a time and does not keep the JVM alive on exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "RALLELIN-search");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Built in apply, mapping each shown item to the playlist it came from. Because the map
     * compares by identity, equal items from two playlists each keep their own provider.
     */
    private final Map<Catalog.Item, Connection.Playlist> sources = new IdentityHashMap<>();
    /**
     * Every hit loaded for the current scope, before provider and family filtering.
     */
    private List<Hit> catalogue = List.of();
    private Future<?> load;
    private Origin origin;
    private String scope = "";
    private String query = "";
    private String originPolicy = "";
    /**
     * Raised by each load, each scope change and close. A worker callback applies only if the id
     * it captured still equals this value.
     */
    private long request;
    boolean active;
    /**
     * Set while a series opened from the results is shown, so backToResults can return to them.
     */
    boolean drilling;
    boolean loading;
    boolean partial;
    boolean closed;

    CatalogSearch(Desktop app, CinemaView view) {
        this.app = app;
        this.view = view;
    }

    /**
     * Without the "multiple_playlists" right only the first entry of the combo is searched: with 3
     * playlists the limit is 1, and with none it is 0, giving an empty list.
     */
    List<Connection.Playlist> providers() {
        List<Connection.Playlist> providers = new ArrayList<>();
        int limit = app.connection.premium.allowed("multiple_playlists") ? view.choice.getItemCount()
                : Math.min(1, view.choice.getItemCount());
        for (int i = 0; i < limit; i++) providers.add(view.choice.getItemAt(i));
        return providers;
    }

    /**
     * Family policy plus the profile's local allowance. It is compared at restore time to decide
     * whether the Origin may be replayed.
     */
    private String policy() { return app.connection.family.policy().toString() + app.connection.local("family_allowed:" + app.profile); }

    /**
     * Joins profile, token, the same family inputs, and one "id:cacheIdentity" line per searchable
     * playlist. Any difference from the stored scope discards the loaded catalogue.
     */
    private String scope() {
        var builder = new StringBuilder().append(app.profile).append('\n').append(app.connection.token)
                .append('\n').append(app.connection.family.policy()).append(app.connection.local("family_allowed:" + app.profile));
        for (Connection.Playlist provider : providers()) builder.append('\n').append(provider.id).append(':').append(provider.cacheIdentity);
        return builder.toString();
    }

    /**
     * Items not found in the results fall back to the current playlist.
     */
    Connection.Playlist source(Catalog.Item item) { return sources.getOrDefault(item, app.playlist); }
    String query() { return query; }

    void input() {
        String search = app.search.getText().strip();
        // Clearing the box ends a search and restores the earlier view. Blank input with no search
        // open does nothing.
        if (search.isEmpty()) { if (active || drilling) restoreOrigin(); return; }
        start(search);
    }

    void start(String search) {
        // Does nothing once closed, with no profile, or while an update is required.
        if (closed || app.profile == null || app.updateRequired()) return;
        app.cancelResumeLoad();
        // Only the first search of a session captures the origin, so refining the query keeps the
        // pre-search view to return to.
        if (origin == null) {
            originPolicy = policy();
            origin = new Origin(view.kind, List.copyOf(app.items), app.playlist,
                    (String)view.categories.getSelectedItem(), app.list.getSelectedValue(), app.currentSeries,
                    app.seriesEpisodes, app.seriesReturn, app.selectedSeason);
        }
        query = search;
        active = true;
        drilling = false;
        app.generation++;
        app.displayLimit = 240;
        if (!view.kind.equals("search")) view.active("search");
        String currentScope = scope();
        // On a scope change the running load is cancelled and results are dropped. The request
        // bump makes that load's callback ignore itself.
        if (!currentScope.equals(scope)) {
            request++;
            if (load != null) load.cancel(true);
            scope = currentScope;
            catalogue = List.of();
            sources.clear();
            loading = false;
            partial = false;
            load = null;
        }
        // Same scope with a load already running or finished: reuse it instead of fetching again.
        // apply shows the loading state if it is still running.
        if (load != null) { apply(); return; }
        loading = true;
        app.items = List.of();
        app.filter();
        app.status("Recherche dans les films, séries et chaînes…");
        // Values captured on the Swing thread, so the callback can tell whether profile or token
        // changed meanwhile.
        long requestId = ++request;
        String profile = app.profile;
        String token = app.connection.token;
        List<Connection.Playlist> providers = providers();
        boolean child = app.connection.family.child(profile);
        // The worker reads a copy of the cache rather than the live map.
        Map<String, List<Catalog.Item>> catalogues = new HashMap<>(app.catalogCache);
        load = worker.submit(() -> {
            List<Hit> loaded = new ArrayList<>();
            boolean incomplete = false;
            for (Connection.Playlist provider : providers) {
                // Child profiles never load live channels.
                List<String> kinds = child ? List.of("movie", "series") : List.of("movie", "series", "live");
                for (String kind : kinds) {
                    // cancel(true) interrupts the worker, which then stops without posting any
                    // result.
                    if (Thread.currentThread().isInterrupted()) return;
                    try {
                        List<Catalog.Item> items = catalogues.get(Desktop.catalogKey(profile, provider, kind));
                        // A null from the store means there is no valid local copy, so the
                        // catalogue is fetched and saved.
                        if (items == null) items = CatalogStore.load(app.connection, profile, provider, kind);
                        if (items == null) {
                            items = Catalog.normalized(app.connection.api("GET", "catalog/" + Connection.encode(profile)
                                    + "/" + Connection.encode(provider.id) + "/" + kind, null));
                            try { CatalogStore.save(app.connection, profile, provider, kind, items); }
                            catch (Exception ignored) { } // Sans copie locale, le catalogue reçu reste utilisable.
                        }
                        // A playlist changed mid-load is treated as a failure for this kind, which
                        // marks the search partial.
                        if (!PlaylistSnapshot.current(app.connection, profile, provider)) throw new IOException("Playlist changed");
                        for (Catalog.Item item : items) loaded.add(new Hit(item, provider));
                    } catch (Exception error) {
                        // An interruption ends quietly. Any other failure skips just this kind and
                        // keeps what the others loaded.
                        if (Thread.currentThread().isInterrupted()) return;
                        incomplete = true;
                    }
                }
            }
            List<Hit> result = List.copyOf(loaded);
            final boolean partialResult = incomplete;
            SwingUtilities.invokeLater(() -> {
                // A stale callback is dropped: search closed, a newer request, another view, or a
                // changed profile or token.
                if (closed || requestId != request || view != app.browserView
                        || !Objects.equals(profile, app.profile) || !token.equals(app.connection.token)) return;
                loading = false;
                // If scope changed while loading, the result is discarded and the search restarts
                // with the current query if still active.
                if (!scope.equals(scope())) { load = null; catalogue = List.of(); if (active) start(query); return; }
                catalogue = result;
                partial = partialResult;
                if (active) apply();
            });
        });
    }

    private void apply() {
        if (!active || closed || view != app.browserView) return;
        if (loading) {
            app.items = List.of();
            app.filter();
            app.status("Recherche dans les films, séries et chaînes…");
            return;
        }
        List<Connection.Playlist> allowed = providers();
        List<Catalog.Item> filtered = new ArrayList<>();
        sources.clear();
        // A hit is kept only if its playlist is still searchable, the family rules permit the
        // item, and it is not a live channel for a child profile. These are rechecked on each
        // apply, so rights changes take effect without reloading.
        for (Hit hit : catalogue) {
            if (!allowed.contains(hit.provider()) || !app.connection.family.permitted(app.profile, hit.item().kind(), hit.item().id())
                    || hit.item().kind().equals("live") && app.connection.family.child(app.profile)) continue;
            filtered.add(hit.item());
            sources.put(hit.item(), hit.provider());
        }
        app.items = filtered;
        app.filter();
        if (partial) app.status("Recherche partielle · certains catalogues sont indisponibles. Les résultats chargés restent accessibles.");
    }

    /**
     * Restarts only when the scope really changed. Clearing drilling makes start show the results
     * again.
     */
    void rightsChanged() { if ((active || drilling) && !scope.equals(scope())) { drilling = false; start(query); } }

    /**
     * Stops showing results while a series is opened, but remembers it so backToResults works.
     */
    void suspendForSeries() { if (active) { active = false; drilling = true; } }

    /**
     * Returns false and changes nothing unless a series was opened from the results. Otherwise it
     * restores the search's starting playlist and reruns the query, reusing the loaded catalogue
     * if the scope is unchanged.
     */
    boolean backToResults() {
        if (!drilling) return false;
        app.currentSeries = null; app.seriesEpisodes = List.of(); app.seriesReturn = List.of();
        if (origin != null) app.playlist = origin.provider();
        app.setSearchText(query);
        start(query);
        return true;
    }

    /**
     * Leaves search entirely, forgets the origin, and resets the playlist to the combo's
     * selection.
     */
    void navigation() { active = false; drilling = false; origin = null; query = ""; sources.clear(); app.playlist = (Connection.Playlist)view.choice.getSelectedItem(); }

    private void restoreOrigin() {
        // Kept because navigation() clears the field.
        Origin value = origin;
        navigation();
        app.generation++;
        app.setSearchText("");
        if (value == null) return;
        // If the snapshot cannot be trusted, a fresh catalogue kind is loaded instead.
        if (providers().contains(value.provider()) && originPolicy.equals(policy())) {
            app.playlist = value.provider();
            app.currentSeries = value.series();
            app.seriesEpisodes = value.episodes();
            app.seriesReturn = value.seriesReturn();
            app.selectedSeason = value.season();
            app.items = value.items();
            view.active(value.kind());
            view.categories(app.items);
            // The flag is raised only around the programmatic category selection.
            view.updatingCategories = true;
            view.categories.setSelectedItem(value.category());
            view.updatingCategories = false;
            app.filter();
            if (value.selected() != null) app.list.setSelectedValue(value.selected(), true);
            if (value.kind().equals("history")) app.refreshHistoryView();
            return;
        }
        // Kinds outside the set, such as "search", fall back to series. Live becomes movie for a
        // child profile.
        String kind = Set.of("movie", "series", "live", "history").contains(value.kind()) ? value.kind() : "series";
        if (kind.equals("live") && app.connection.family.child(app.profile)) kind = "movie";
        app.load(kind);
    }

    @Override public void close() {
        closed = true;
        // The bump invalidates any callback already queued on the Swing thread, and shutdownNow
        // interrupts the worker.
        request++;
        if (load != null) load.cancel(true);
        worker.shutdownNow();
        sources.clear();
        catalogue = List.of();
    }

    record Hit(Catalog.Item item, Connection.Playlist provider) {}
}
