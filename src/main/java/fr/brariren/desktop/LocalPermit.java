/*
 * Checks a local authorization object for exclusive progressive playback of one content item and
 * tracks its expiry. The constructor rejects a wrong schema, mode, format or content, and any
 * lifetime that is not positive or exceeds six hours. The countdown starts from the caller's
 * System.nanoTime and currentTimeMillis readings, and the permit must still be valid at
 * construction. matches tells whether another authorization object carries the same fields.
 */
package fr.brariren.desktop;

import java.io.IOException;

import org.json.JSONObject;

final class LocalPermit {
    private final long sent;
    private final long wall;
    private final long duration;
    private final String identity;
    private volatile boolean expired;

    LocalPermit(JSONObject auth, String content, long sent, long wall) throws IOException {
        if (auth == null || auth.optInt("schema_version") != 1
                || !"exclusive".equals(auth.optString("mode"))
                || !"progressive".equals(auth.optString("format"))
                || !content.equals(auth.optString("content"))) throw new IOException("Autorisation locale incompatible.");
        long issued = auth.optLong("issued_at", -1);
        long expires = auth.optLong("expires_at", -1);
        // The times are in seconds, so the cap is 21,600 s. For example, issued 1000 and expires
        // 4600 give a duration of 3,600,000 ms.
        if (issued < 0 || expires <= issued || expires - issued > 6 * 60 * 60) throw new IOException("Durée locale invalide.");
        this.sent = sent;
        this.wall = wall;
        this.duration = (expires - issued) * 1000L;
        this.identity = identity(auth);
        if (!valid()) throw new IOException("Autorisation locale expirée.");
    }

    boolean valid() {
        // Expires on either the monotonic or the wall clock; once expired it stays expired.
        long monotonic = (System.nanoTime() - sent) / 1_000_000;
        long elapsed = System.currentTimeMillis() - wall;
        // A negative reading on either clock, from a clock moving backwards or a start in the
        // future, also counts as expiry.
        if (monotonic < 0 || elapsed < 0 || monotonic >= duration || elapsed >= duration) expired = true;
        return !expired;
    }

    /**
     * Missing fields read as 0 or the empty string, so the key still compares field by field.
     */
    private static String identity(JSONObject auth) {
        return auth.optInt("schema_version") + ":" + auth.optString("mode") + ":" + auth.optString("format")
                + ":" + auth.optString("content") + ":" + auth.optLong("issued_at")
                + ":" + auth.optLong("expires_at");
    }

    /**
     * A null authorization never matches.
     */
    boolean matches(JSONObject auth) { return auth != null && identity.equals(identity(auth)); }
}
