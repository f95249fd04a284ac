/*
 * Keeps per-profile offline copies of videos, stored encrypted in a "downloads" folder next to the
 * connection's file. Records live in the connection's local store under keys built by key(). add()
 * checks access, saves a queued record and hands transfer() to a single daemon worker, so the
 * startup migration and every transfer run one at a time, in submission order. The active map ties
 * each queued or running key to a cancel flag that remove, cancelAll, cancelOtherProfiles and
 * close can set; transfer() clears that entry when it ends. The read paths recheck family
 * permission, and premium where they call it, before handing out a file.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted offline downloads, checked against the profile and premium access. */
final class Downloads {
    /**
     * Every download record key starts with this, followed by profile, provider, kind and id, so a
     * lookup by "download:<profile>:" selects one profile's records.
     */
    private static final String PREFIX = "download:";

    final Desktop app;
    final Path directory;
    /**
     * One thread means a second download waits until the first finishes. The daemon flag stops the
     * worker from keeping the JVM alive.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RALLELIN-downloads"); thread.setDaemon(true); return thread;
    });
    /**
     * A key is present from the moment add() queues it until transfer() finishes. The UI thread
     * and the worker both touch this map, hence the concurrent map.
     */
    final Map<String, AtomicBoolean> active = new ConcurrentHashMap<>();

    Downloads(Desktop app) throws Exception {
        this.app = app;
        directory = app.connection.file.getParent().resolve("downloads");
        Files.createDirectories(directory);
        Connection.secure(directory, true);
        // Migration is queued before any download can be added, so on the single worker it always
        // runs first.
        worker.execute(this::migrate);
    }

    /**
     * Converts plaintext legacy files into encrypted .ipfx copies in two saved steps. The first
     * save switches the record to the new encrypted name and keeps the old name in legacy_file.
     * The second save happens after the old files are deleted and drops legacy_file. If the
     * process stops between the two, the next run sees encrypted=true with legacy_file still set,
     * and only repeats the deletion.
     */
    private void migrate() {
        for (var entry : app.connection.records(PREFIX).entrySet()) {
            JSONObject row = entry.getValue();
            try {
                // Takes legacy_file when present, otherwise the plain "file" of an unencrypted
                // record. An already migrated record yields an empty name, which fails the pattern
                // below and is skipped.
                String legacy = row.optString("legacy_file",
                        row.optBoolean("encrypted") ? "" : row.optString("file"));
                if (!legacy.matches("[a-f0-9-]{36}\\.(mp4|mkv|webm|m4v|ts)")) {
                    continue;
                }
                Path legacyPath = directory.resolve(legacy);
                if (!row.optBoolean("encrypted")) {
                    String encrypted = UUID.randomUUID() + ".ipfx";
                    Path target = directory.resolve(encrypted);
                    // A record that was not ready, or whose old file is gone, gets a fresh
                    // encrypted name but is marked interrupted with 0 bytes, so a retry downloads
                    // from the start.
                    if (!row.optString("status").equals("ready")
                            || !Files.isRegularFile(legacyPath, LinkOption.NOFOLLOW_LINKS)) {
                        row.put("status", "interrupted").put("bytes", 0);
                    } else {
                        SecretKey key = OfflineKey.get(directory.getParent());
                        try (var input = Files.newInputStream(legacyPath);
                                var output = new EncryptedMedia.Writer(target.toFile(), key, false)) {
                            Connection.secure(target, false);
                            byte[] buffer = new byte[65536];
                            for (int count; (count = input.read(buffer)) >= 0;) {
                                output.write(buffer, 0, count);
                            }
                            output.finish();
                            Arrays.fill(buffer, (byte) 0);
                        }
                        // Reopens the new copy and compares its decrypted length with the source
                        // size. On a mismatch the exception skips the record update, so the old
                        // file stays and the record remains unencrypted.
                        try (var reader = new EncryptedMedia.Reader(target.toFile(), key)) {
                            if (reader.length() != Files.size(legacyPath)) {
                                throw new IOException();
                            }
                        }
                    }
                    row.put("file", encrypted).put("encrypted", true).put("legacy_file", legacy);
                    app.connection.local(entry.getKey(), row);
                }
                Files.deleteIfExists(legacyPath);
                Files.deleteIfExists(directory.resolve(legacy + ".part"));
                row.remove("legacy_file");
                app.connection.local(entry.getKey(), row);
            } catch (Exception ignored) {
                app.status("La protection des anciens téléchargements n’a pas pu être terminée. "
                        + "Vérifiez le coffre de clés et l’espace disque.");
            }
        }
    }

    /**
     * Only movies and episodes in these containers qualify. The extension check ignores case, so
     * "MKV" passes.
     */
    static boolean supported(Catalog.Item item) {
        return Set.of("movie", "episode").contains(item.kind())
                && Set.of("mp4", "mkv", "webm", "m4v", "ts").contains(item.ext().toLowerCase(Locale.ROOT));
    }

    /**
     * Example: profile "p1", provider "x", movie id "42" gives "download:p1:x:movie:42".
     */
    String key(String profile, String provider, Catalog.Item item) {
        return PREFIX + profile + ":" + provider + ":" + item.kind() + ":" + item.id();
    }

    /**
     * Accepts only a 36-character hex-and-hyphen name ending in .ipfx, so a stored name cannot
     * hold a path separator. A missing or odd name throws instead of resolving.
     */
    Path file(JSONObject row) {
        String name = row.optString("file");
        if (!name.matches("[a-f0-9-]{36}\\.ipfx")) throw new IllegalArgumentException();
        return directory.resolve(name);
    }

    /**
     * Stores the fields that item() reads back when the catalog is unavailable.
     */
    static JSONObject itemJson(Catalog.Item item) {
        return new JSONObject().put("name", item.name()).put("id", item.id()).put("kind", item.kind())
                .put("ext", item.ext()).put("series", item.seriesId()).put("season", item.season())
                .put("episode", item.episode()).put("tmdb", item.tmdb()).put("poster", item.poster())
                .put("overview", item.overview()).put("year", item.year()).put("category", item.category());
    }

    /**
     * name, id, kind and ext are required and throw if absent. The other fields fall back to empty
     * or 0.
     */
    static Catalog.Item item(JSONObject row) {
        JSONObject value = row.getJSONObject("item");
        return new Catalog.Item(value.getString("name"), value.getString("id"), value.getString("kind"),
                value.getString("ext"), value.optString("series"), value.optInt("season"),
                value.optInt("episode"), value.optLong("tmdb"), value.optString("poster"),
                value.optString("overview"), value.optString("year"), value.optString("category"));
    }

    Map<String, JSONObject> records(String profile) {
        Map<String, JSONObject> records = app.connection.records(PREFIX + profile + ":");
        // Hide downloads that the family settings no longer allow for this profile.
        records.entrySet().removeIf(entry -> {
            try {
                return !app.connection.family.permitted(profile, item(entry.getValue()).kind(),
                        item(entry.getValue()).id());
            } catch (Exception ignored) {
                return true;
            }
        });
        return records;
    }

    /**
     * All three conditions must hold. A record marked ready but still unencrypted, or one whose
     * "file" name is rejected by file(), reports false instead of throwing.
     */
    boolean ready(JSONObject row) {
        try {
            return row.optBoolean("encrypted") && row.optString("status").equals("ready")
                    && Files.isRegularFile(file(row));
        } catch (Exception ignored) {
            return false;
        }
    }

    void cancelAll() {
        for (AtomicBoolean cancelled : active.values()) cancelled.set(true);
    }

    /**
     * Sets the cancel flag on every active key outside the current profile's prefix. Those
     * transfers stop at their next check.
     */
    void cancelOtherProfiles(String currentProfile) {
        for (var entry : active.entrySet()) {
            if (!entry.getKey().startsWith(PREFIX + currentProfile + ":")) {
                entry.getValue().set(true);
            }
        }
    }

    /**
     * Guards run in order: update lock, same profile and family permission, supported format, then
     * no duplicate. An existing unfinished record keeps its file name, so transfer() can resume
     * from its .part file. Only a brand-new record gets a fresh UUID name.
     */
    void add(Catalog.Item item, Connection.Playlist playlist, String profile) {
        if (app.updateRequired()) return;
        if (!profile.equals(app.profile)
                || !app.connection.family.permitted(profile, item.kind(), item.id())) {
            app.status("Ce programme n’est pas accessible dans ce profil."); return;
        }
        if (!supported(item)) {
            app.status("Téléchargement disponible pour les fichiers MP4, MKV, WebM, M4V et TS.");
            return;
        }
        String key = key(profile, playlist.id, item);
        JSONObject stored = app.connection.local(key);
        if (ready(stored) || active.containsKey(key)) {
            app.status("Cette vidéo figure déjà dans Téléchargements."); return;
        }
        if (stored.isEmpty()) {
            stored = new JSONObject().put("profile", profile).put("provider", playlist.id)
                    .put("item", itemJson(item)).put("encrypted", true)
                    .put("file", UUID.randomUUID() + ".ipfx");
        }
        JSONObject row = stored;
        List<Catalog.Item> season = app.catalogCache.get(
                Desktop.catalogKey(profile, playlist, "episodes:" + item.seriesId()));
        if (season != null) {
            // Stops before the last element, so the final episode gets no next_id. Example: season
            // [a, b, c] with item b stores next_id "c".
            for (int index = 0; index + 1 < season.size(); index++) {
                if (season.get(index).id().equals(item.id())) {
                    row.put("next_id", season.get(index + 1).id());
                }
            }
        }
        // The flag is registered before saving, so a second click already sees the key as active.
        // If the save fails, the key is removed so it does not stay stuck as active.
        row.put("status", "queued"); AtomicBoolean cancelled = new AtomicBoolean();
        active.put(key, cancelled);
        try {
            app.connection.local(key, row);
        } catch (Exception ignored) {
            active.remove(key);
            app.status("Impossible de créer le téléchargement sur cet ordinateur.");
            return;
        }
        app.status("Téléchargement ajouté. Retrouvez-le dans l’onglet Téléchargements.");
        worker.execute(() -> transfer(key, row, playlist, cancelled));
    }

    /**
     * Runs on the worker. It checks cancel, the playlist snapshot, family permission, refreshed
     * premium and the offline key. It then takes a stream lease, requests the file following
     * redirects by hand, validates the response and disk space, and streams encrypted bytes to a
     * .part file with periodic progress saves. Last, it checks the length and moves the file to
     * its final name. Any failure marks the record paused if cancelled, otherwise interrupted.
     */
    private void transfer(String key, JSONObject row, Connection.Playlist playlist, AtomicBoolean cancelled) {
        Path temporary = file(row).resolveSibling(row.getString("file") + ".part");
        HttpURLConnection connection = null;
        StreamLease lease = new StreamLease(app.connection, row.getString("profile"),
                playlist.id, "download");
        // Holds the connection currently in use, so the lease callback on another thread can
        // disconnect it.
        AtomicReference<HttpURLConnection> activeConnection = new AtomicReference<>();
        try {
            if (cancelled.get()) {
                throw new InterruptedIOException();
            }
            if (!PlaylistSnapshot.current(app.connection, row.getString("profile"), playlist)) {
                throw new IOException("Playlist modifiée ou supprimée.");
            }
            app.connection.family.check(row.getString("profile"), item(row), false);
            app.connection.premium.refresh(true);
            if (!app.connection.premium.allowed("downloads")) {
                throw new IOException("Premium requis pour télécharger cette vidéo.");
            }
            SecretKey secretKey = OfflineKey.get(directory.getParent());
            if (cancelled.get()) {
                throw new InterruptedIOException();
            }
            // When the lease is revoked, the download is flagged cancelled and its socket is
            // closed, which makes a blocking read fail promptly.
            lease.acquire(() -> {
                cancelled.set(true);
                HttpURLConnection current = activeConnection.get();
                if (current != null) {
                    current.disconnect();
                }
            });
            lease.check();
            if (cancelled.get()) {
                throw new InterruptedIOException();
            }
            // The offset reported for an existing .part file becomes the Range start. 0 means no
            // Range header is sent.
            long start = EncryptedMedia.resumable(temporary.toFile());
            Catalog.Item item = item(row);
            String type = item.kind().equals("episode") ? "series" : item.kind();
            URL url = URI.create(playlist.stream(type, item.id(), item.ext())).toURL();
            // Follows at most six hops by hand, so each hop's protocol is checked against
            // http/https. A relative Location is resolved against the current URL. A non-3xx
            // status ends the loop.
            for (int redirect = 0; redirect < 6; redirect++) {
                if (cancelled.get()) {
                    throw new InterruptedIOException();
                }
                if (!Set.of("http", "https").contains(url.getProtocol())) {
                    throw new IOException();
                }
                connection = (HttpURLConnection) url.openConnection();
                activeConnection.set(connection);
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (start > 0) connection.setRequestProperty("Range", "bytes=" + start + "-");
                int status = connection.getResponseCode();
                if (status < 300 || status >= 400) break;
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null) {
                    throw new IOException();
                }
                url = new URL(url, location);
            }
            int status = connection.getResponseCode();
            if (status != 200 && status != 206) {
                throw new IOException();
            }
            // A 200 means the server ignored Range, so the copy restarts at 0 and the writer
            // truncates rather than appends. A 206 must echo the requested offset: Range
            // "bytes=1000-" needs a Content-Range starting "bytes 1000-".
            if (status == 200) {
                start = 0;
            } else if (!connection.getHeaderField("Content-Range").startsWith("bytes " + start + "-")) {
                throw new IOException();
            }
            String contentType = connection.getContentType();
            // Rejects error pages, JSON replies and HLS playlists served in place of the media
            // file.
            if (contentType != null && (contentType.contains("text/html")
                    || contentType.contains("application/json")
                    || contentType.contains("mpegurl"))) {
                throw new IOException();
            }
            long remaining = connection.getContentLengthLong();
            // Keeps 256 MiB of headroom. Example: 10 GiB usable leaves 9.75 GiB. An unknown length
            // (-1) passes here, and the write loop caps the bytes instead.
            long available = Files.getFileStore(directory).getUsableSpace() - 256 * 1024L * 1024L;
            if (available <= 0 || (remaining > 0 && remaining > available)) {
                throw new IOException();
            }
            // 0 means the size is unknown. For a 206 the length covers only the remainder, so
            // start 1000 plus 9000 remaining gives a total of 10000.
            long total = remaining < 0 ? 0 : start + remaining;
            row.put("status", "downloading").put("bytes", start).put("total", total);
            app.connection.local(key, row); long current = start, lastSaved = 0;
            try (var input = connection.getInputStream();
                    var output = new EncryptedMedia.Writer(temporary.toFile(), secretKey, start > 0)) {
                Connection.secure(temporary, false); byte[] buffer = new byte[65536];
                for (int count; (count = input.read(buffer)) != -1; ) {
                    lease.check();
                    if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException();
                    }
                    // Counts only the bytes written in this session against the free-space budget
                    // measured above.
                    if (current - start + count > available) {
                        throw new IOException();
                    }
                    output.write(buffer, 0, count); current += count;
                    // Progress is saved at most about once per second, to limit writes to the
                    // local store.
                    if (System.nanoTime() - lastSaved > 1_000_000_000L) {
                        lastSaved = System.nanoTime(); row.put("bytes", current); app.connection.local(key, row);
                    }
                }
                // Checked before finish(), so a cancelled, empty or short stream is never
                // finalized. An unknown total skips only the exact-length test.
                if (cancelled.get() || current == 0 || total > 0 && current != total) {
                    throw new IOException();
                }
                output.finish();
            }
            // Checked again after the writer closes, because a cancel can arrive during finish().
            if (cancelled.get()) {
                throw new InterruptedIOException();
            }
            if (current == 0 || total > 0 && current != total) {
                throw new IOException();
            }
            // The final .ipfx name that ready() looks for only appears once the copy is complete.
            Files.move(temporary, file(row), StandardCopyOption.REPLACE_EXISTING);
            row.put("status", "ready").put("bytes", current).put("total", current);
            app.connection.local(key, row);
        } catch (Exception failure) {
            // Only the exception class is recorded, not its message.
            Diagnostics.record("download_error", failure.getClass().getName());
            try {
                row.put("status", cancelled.get() ? "paused" : "interrupted");
                // Only these prefixes reach the status bar. Other failures simply leave the record
                // paused or interrupted for the panel to show.
                if (failure.getMessage() != null && (failure.getMessage().startsWith("Premium requis")
                        || failure.getMessage().startsWith("Abonnement déjà")
                        || failure.getMessage().startsWith("Coffre de clés"))) {
                    app.status(failure.getMessage());
                }
                app.connection.local(key, row);
            } catch (Exception ignored) {
            }
        } finally {
            // Always runs: it releases the lease, clears the active entry so the panel offers
            // resume, and notifies the listeners on the Swing thread.
            if (connection != null) {
                connection.disconnect();
            }
            lease.close();
            active.remove(key);
            SwingUtilities.invokeLater(() -> {
                if (app.updates != null) app.updates.activityChanged();
                if (app.maintenance != null) app.maintenance.activityChanged();
            });
        }
    }

    /**
     * A running download is only flagged to stop, and its record and files stay; a second call
     * after it ends deletes them. If file() rejects the name, nothing is deleted and the error is
     * shown.
     */
    void remove(String key, JSONObject row) {
        if (active.containsKey(key)) { active.get(key).set(true); app.status("Arrêt du téléchargement… Vous pourrez ensuite le reprendre ou le supprimer."); return; }
        try { Files.deleteIfExists(file(row)); Files.deleteIfExists(file(row).resolveSibling(row.getString("file") + ".part")); app.connection.removeLocal(key); }
        catch (Exception exception) { app.status("Impossible de supprimer ce fichier."); }
    }

    /**
     * Finds the playlist in the profile's saved "playlists" record by provider id. It returns null
     * when the list or the entry is missing.
     */
    Connection.Playlist provider(JSONObject row) {
        JSONArray list = app.connection.local("playlists:" + row.getString("profile")).optJSONArray("playlists");
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject value = list.getJSONObject(i);
            if (value.optString("id").equals(row.getString("provider"))) {
                return new Connection.Playlist(value);
            }
        }
        return null;
    }

    /**
     * Goes back through add(), which reuses the stored file name, so an earlier .part file is
     * resumed.
     */
    void retry(JSONObject row) {
        Connection.Playlist playlist = provider(row);
        if (playlist == null) {
            app.status("Reconnectez ce profil pour retrouver la playlist source."); return;
        }
        add(item(row), playlist, row.getString("profile"));
    }

    /**
     * Playback needs the same profile, family permission, premium access and a ready copy. If the
     * source playlist is gone, a placeholder offline playlist lets the player still be built. Any
     * previous player is closed first.
     */
    void play(JSONObject row) {
        if (app.updateRequired()) return;
        if (!row.optString("profile").equals(app.profile)
                || !app.connection.family.permitted(app.profile,
                item(row).kind(), item(row).id())) {
            app.status("Ce programme n’est plus autorisé dans ce profil."); return;
        }
        if (!app.connection.premium.require(app, "downloads") || !ready(row)) return;
        Connection.Playlist playlist = provider(row);
        if (playlist == null) playlist = new Connection.Playlist(new JSONObject()
                .put("id", row.getString("provider")).put("name", "Hors connexion")
                .put("url", "http://127.0.0.1/player_api.php?username=offline&password=offline"));
        try {
            if (app.player != null) app.player.close();
            app.player = app.new Player(item(row), playlist, row.getString("profile"), file(row).toString());
        } catch (Throwable failure) {
            // An access-gate failure shows no extra message here.
            if (!(failure instanceof Desktop.AccessGateException)) {
                app.status("Lecture protégée indisponible : vérifiez VLC et le coffre de clés du système.");
            }
        }
    }

    /**
     * Returns the encrypted file path only when family, premium and ready() all pass, otherwise
     * null.
     */
    String source(String profile, Connection.Playlist playlist, Catalog.Item item) {
        JSONObject row = app.connection.local(key(profile, playlist.id, item));
        return app.connection.family.permitted(profile, item.kind(), item.id())
                && app.connection.premium.allowed("downloads") && ready(row)
                ? file(row).toString() : null;
    }

    /**
     * Lists ready episodes of one series from one provider, ordered by season, then episode
     * number.
     */
    List<Catalog.Item> episodes(String profile, Connection.Playlist playlist, String series) {
        List<Catalog.Item> items = new ArrayList<>();
        for (JSONObject row : records(profile).values()) {
            if (!ready(row) || !playlist.id.equals(row.optString("provider"))) continue;
            Catalog.Item item = item(row);
            if (item.kind().equals("episode") && item.seriesId().equals(series)) items.add(item);
        }
        items.sort(Comparator.comparingInt(Catalog.Item::season).thenComparingInt(Catalog.Item::episode));
        return items;
    }

    /**
     * Flags every transfer, then shutdownNow interrupts the worker. Tasks still in the queue never
     * start.
     */
    void close() { for (AtomicBoolean value : active.values()) value.set(true); worker.shutdownNow(); }
}
