/*
 * Merges a server's playlist list into a per-profile local store held by `Connection`, keeping
 * deletions as revision-stamped tombstones and flagging playlists whose cached content must be
 * dropped. `rows` indexes a JSON `playlists` array by id in sorted order. `fingerprint` hashes one
 * playlist's id, revision and URL, and `signature` hashes the whole sorted list so `apply` can
 * report whether anything visible changed. `current` and `apply` both lock the `Connection`
 * object, so a check never sees a half-written merge.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaylistSnapshot {
    static String fingerprint(JSONObject playlist) {
        // Newlines keep the three fields apart in the hashed text; a missing revision counts as 0,
        // while a missing id or url throws.
        return hash(playlist.getString("id") + "\n" + playlist.optLong("revision") + "\n" + playlist.getString("url"));
    }

    static String hash(String value) {
        // Yields 64 lowercase hex characters; any failure from the digest lookup is rethrown
        // unchecked.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Map<String, JSONObject> rows(JSONObject local) {
        Map<String, JSONObject> result = new TreeMap<>();
        JSONArray entries = local.optJSONArray("playlists");
        if (entries == null) return result;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject value = entries.getJSONObject(i);
            // The object is discarded; only its constructor running on each row matters here.
            new Connection.Playlist(value);
            // A repeated id rejects the whole list; the TreeMap makes iteration follow id order,
            // not array order.
            if (result.put(value.getString("id"), value) != null) throw new IllegalArgumentException("Duplicate playlist");
        }
        return result;
    }

    static String signature(JSONObject local) {
        StringBuilder value = new StringBuilder();
        // The name is included, so a rename changes the signature even though the fingerprint
        // stays the same.
        for (var entry : rows(local).entrySet()) value.append(entry.getKey()).append(':')
                .append(fingerprint(entry.getValue())).append(':').append(entry.getValue().optString("name")).append('\n');
        return hash(value.toString());
    }

    static boolean current(Connection connection, String profileId, Connection.Playlist playlist) {
        synchronized (connection) {
            if (connection.detached) return false;
            JSONObject local = connection.local("playlists:" + profileId);
            // With no stored list yet, every playlist is treated as current.
            if (!local.has("playlists")) return true;
            JSONObject row = rows(local).get(playlist.id);
            // A playlist missing from the store, or whose id, revision or url differs from its
            // cache identity, is stale.
            return row != null && fingerprint(row).equals(playlist.cacheIdentity);
        }
    }

    static boolean legacyCacheAllowed(Connection connection, String profileId, String catalogue) {
        // True unless `apply` has flagged this catalogue id as invalidated for the profile.
        return !connection.local("playlists:" + profileId).optJSONObject("_invalidated_catalogues", new JSONObject()).optBoolean(catalogue);
    }

    static boolean apply(Connection connection, String profileId, JSONObject payload, String initialToken) throws Exception {
        // An absent array is rejected before the lock is taken, so nothing is stored.
        if (payload.optJSONArray("playlists") == null) throw new IOException("Réponse de playlists incomplète.");
        Map<String, JSONObject> incoming = rows(payload); boolean changed;
        // Merge, diff and commit under one monitor.
        synchronized (connection) {
            // A token change since the request began means the reply belongs to another
            // association, so it is refused before any write.
            if (connection.detached || !Objects.equals(initialToken, connection.token)) throw new Connection.AssociationLost();
            JSONObject local = connection.local("playlists:" + profileId); Map<String, JSONObject> previous = rows(local);
            // Round-tripping through a string copies the flags, so edits below do not touch the
            // stored object.
            JSONObject invalidated = new JSONObject(local.optJSONObject("_invalidated_catalogues", new JSONObject()).toString());
            Map<String, Long> tombstones = new TreeMap<>();
            for (JSONObject source : List.of(local, payload)) {
                JSONArray items = source.optJSONArray("deleted_playlists");
                if (items == null) continue;
                // Tombstones from both the store and the payload are combined, keeping the highest
                // revision: stored a@3 and incoming a@5 give a@5.
                for (int i = 0; i < items.length(); i++) { JSONObject row = items.getJSONObject(i); tombstones.merge(row.getString("id"), row.optLong("revision"), Math::max); }
            }

            for (var old : previous.entrySet()) {
                JSONObject fresh = incoming.get(old.getKey());
                // An older incoming row never replaces a newer stored one: stored rev 7 and
                // incoming rev 6 keep the stored row.
                if (fresh != null && fresh.optLong("revision") < old.getValue().optLong("revision")) incoming.put(old.getKey(), old.getValue());
            }
            JSONArray deleted = new JSONArray();
            for (var tombstone : tombstones.entrySet()) {
                // A playlist sent again with a newer revision was restored: its deletion record is dropped.
                JSONObject restored = incoming.get(tombstone.getKey());
                // Tombstone rev 4 with incoming rev 5 keeps the playlist; incoming rev 4 or lower
                // removes it.
                if (restored != null && restored.optLong("revision") > tombstone.getValue()) continue;
                incoming.remove(tombstone.getKey()); deleted.put(new JSONObject().put("id", tombstone.getKey()).put("revision", tombstone.getValue()));
            }
            for (var old : previous.entrySet()) {
                JSONObject fresh = incoming.get(old.getKey());
                // A removed playlist, or one whose id, revision or url changed, is flagged; a
                // name-only change is not.
                if (fresh == null || !fingerprint(old.getValue()).equals(fingerprint(fresh))) invalidated.put(old.getKey(), true);
            }
            for (int i = 0; i < deleted.length(); i++) invalidated.put(deleted.getJSONObject(i).getString("id"), true);
            // Starting from a payload copy carries its other fields over; playlists are written in
            // id order.
            JSONObject merged = new JSONObject(payload.toString()); JSONArray playlists = new JSONArray();
            for (JSONObject playlist : incoming.values()) playlists.put(playlist);
            merged.put("playlists", playlists).put("deleted_playlists", deleted).put("_invalidated_catalogues", invalidated);
            // Only the id, fingerprint and name of each row decide `changed`; the merge is stored
            // either way.
            changed = !signature(local).equals(signature(merged)); connection.local("playlists:" + profileId, merged);
        }
        return changed;
    }

}
