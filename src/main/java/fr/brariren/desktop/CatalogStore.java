/*
 * Caches catalogue item lists as JSON files in a "catalogues" directory beside the connection
 * file, one file per profile, source and kind. Each file records a source identity, either the
 * playlist's cacheIdentity or a fingerprint of the stored playlist row. Loading returns null,
 * meaning "fetch again", when the identity differs or the file is missing, oversized or
 * unreadable. Writes go to a temporary file that is moved over the target under the connection
 * lock.
 */
package fr.brariren.desktop;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CatalogStore {
    /**
     * The file name is the SHA-256 hex of "profile:sourceId:kind", so its length is fixed and no
     * id characters reach the path. The directory is created and secured on each call.
     */
    static Path path(Connection connection, String profile, String sourceId, String kind) throws Exception {
        Path directory = connection.file.getParent().resolve("catalogues");
        Files.createDirectories(directory);
        Connection.secure(directory, true);
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest((profile + ":" + sourceId + ":" + kind).getBytes(StandardCharsets.UTF_8));
        return directory.resolve(HexFormat.of().formatHex(key) + ".json");
    }

    /**
     * Nothing is saved if the playlist no longer matches its snapshot. The file is bound to
     * source.cacheIdentity.
     */
    static void save(Connection connection, String profile, Connection.Playlist source, String kind,
                     List<Catalog.Item> items) throws Exception {
        if (!PlaylistSnapshot.current(connection, profile, source)) return;
        saveBound(connection, profile, source.id, kind, items, source.cacheIdentity, source);
    }

    /**
     * Identity comes from the fingerprint of the locally stored playlist row, or is empty when no
     * row exists. No playlist re-check is made before the move.
     */
    static void save(Connection connection, String profile, String sourceId, String kind, List<Catalog.Item> items) throws Exception {
        JSONObject row = PlaylistSnapshot.rows(connection.local("playlists:" + profile)).get(sourceId);
        saveBound(connection, profile, sourceId, kind, items, row == null ? "" : PlaylistSnapshot.fingerprint(row), null);
    }

    private static void saveBound(Connection connection, String profile, String sourceId, String kind,
                                  List<Catalog.Item> items, String identity, Connection.Playlist source) throws Exception {
        JSONArray values = new JSONArray();
        for (Catalog.Item item : items) values.put(Downloads.itemJson(item));
        Path path = path(connection, profile, sourceId, kind);
        // The temporary file sits in the target directory, so the move stays on one filesystem.
        Path temporary = Files.createTempFile(path.getParent(), "catalogue-", ".tmp");
        try {
            Connection.secure(temporary, false);
            Files.writeString(temporary, new JSONObject().put("source", identity).put("items", values).toString());
            // Re-check the playlist under the connection lock before replacing the cached file.
            synchronized (connection) {
                // Returning here skips the move, and the finally block then removes the temporary
                // file.
                if (source != null && !PlaylistSnapshot.current(connection, profile, source)) return;
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally { Files.deleteIfExists(temporary); }
    }

    /**
     * The snapshot is checked before and after reading, so a playlist change during the read
     * yields null rather than stale items.
     */
    static List<Catalog.Item> load(Connection connection, String profile, Connection.Playlist source, String kind) {
        if (!PlaylistSnapshot.current(connection, profile, source)) return null;
        List<Catalog.Item> result = loadBound(connection, profile, source.id, kind, source.cacheIdentity);
        return PlaylistSnapshot.current(connection, profile, source) ? result : null;
    }

    static List<Catalog.Item> load(Connection connection, String profile, String sourceId, String kind) {
        JSONObject row = PlaylistSnapshot.rows(connection.local("playlists:" + profile)).get(sourceId);
        // An empty identity when the row is missing matches only files stored with an empty
        // source.
        return loadBound(connection, profile, sourceId, kind, row == null ? "" : PlaylistSnapshot.fingerprint(row));
    }

    private static List<Catalog.Item> loadBound(Connection connection, String profile, String sourceId, String kind,
                                                String identity) {
        try {
            Path path = path(connection, profile, sourceId, kind);
            // Files larger than 64 MiB (67,108,864 bytes) are refused.
            if (!Files.isRegularFile(path) || Files.size(path) > 64L * 1024L * 1024L) return null;
            Object stored = new JSONTokener(Files.readString(path)).nextValue();
            JSONArray values;
            // An object is the bound format and its identity must match. A bare array is an older
            // format, used only when legacyCacheAllowed permits it.
            if (stored instanceof JSONObject object) {
                if (!identity.equals(object.optString("source"))) return null;
                values = object.getJSONArray("items");
            } else {
                if (!PlaylistSnapshot.legacyCacheAllowed(connection, profile, sourceId)) return null;
                values = (JSONArray)stored;
            }
            List<Catalog.Item> result = new ArrayList<>();
            // Each element is wrapped as {"item": …} to fit what Downloads.item reads.
            for (int index = 0; index < values.length(); ++index) result.add(Downloads.item(new JSONObject().put("item", values.getJSONObject(index))));
            return result;
        } catch (Exception ignored) { return null; }
    }
}
