/*
 * Keeps the account's entitlements in the connection's local store and answers feature checks from
 * that stored copy. `refresh` fetches them from the API under a throttle and stores only
 * well-formed replies. It fires the connection's change callback when the allowed feature set, as
 * rendered by `visibleFeatures`, differs. `allowed`, `status` and `require` only read the stored
 * copy, so they never wait on the network.
 */
package fr.brariren.desktop;

import org.json.JSONObject;

final class Premium {
    private final Connection connection;
    private long nextRefresh;

    Premium(Connection connection) { this.connection = connection; }

    /** Refreshes the stored entitlements; throttled unless forced. */
    synchronized void refresh(boolean force) {
        if (connection.detached || connection.token.isEmpty()) return;
        long now = System.nanoTime();
        if (!force && now < nextRefresh) return;
        // The next allowed time is set before the request, so a failed call also waits 30 s before
        // retrying.
        nextRefresh = now + 30_000_000_000L;
        try {
            JSONObject result = connection.api("GET", "entitlements", null);
            // A malformed reply returns early and leaves the previous entitlements stored.
            if (result.optInt("schema_version") != 1 || result.optJSONObject("features") == null
                    || result.optLong("issued_at") <= 0
                    || result.optLong("valid_until") < result.optLong("issued_at")) return;
            JSONObject previous = connection.local("entitlements");
            String before = visibleFeatures(previous);
            connection.local("entitlements", result);
            if (!before.equals(visibleFeatures(result))) connection.onEntitlementsChanged.run();
            // Accounts with cloud history are rechecked every 5 minutes, others every 30 s.
            nextRefresh = now + (result.optJSONObject("features").optBoolean("cloud_history")
                    ? 300_000_000_000L : 30_000_000_000L);
        } catch (Exception error) {
            // The last stored entitlements are kept.
            Diagnostics.record("network_error", "entitlements_unavailable");
        }
    }

    static boolean allowed(JSONObject result, String feature, long now) {
        long issuedAt = result.optLong("issued_at"), validUntil = result.optLong("valid_until");
        JSONObject features = result.optJSONObject("features");
        // Times are in seconds: issued_at 1000 and valid_until 2 000 000 allow 700 to 605 799,
        // capped at seven days after issue. Absent `local_history` follows `cloud_history`.
        return result.optBoolean("device_allowed", true) && issuedAt > 0 && now >= issuedAt - 300
                && now < Math.min(validUntil, issuedAt + 604_800) && features != null
                && features.optBoolean(feature, feature.equals("local_history")
                        && features.optBoolean("cloud_history", false));
    }

    boolean allowed(String feature) {
        return !connection.detached && !connection.token.isEmpty()
                && allowed(connection.local("entitlements"), feature, System.currentTimeMillis() / 1000);
    }

    static String visibleFeatures(JSONObject result) {
        long now = System.currentTimeMillis() / 1000;
        StringBuilder value = new StringBuilder();
        for (String feature : new String[] { "multiple_profiles", "multiple_playlists", "downloads",
                "local_history", "auto_next", "cloud_history" }) value.append(feature).append(allowed(result, feature, now));
        // Comparing these strings detects any change in a permission's result at this moment, not
        // just raw field changes.
        return value.append(result.optBoolean("device_allowed", true)).toString();
    }

    String status() {
        JSONObject value = connection.local("entitlements");
        // An empty store means entitlements were never fetched.
        if (value.length() == 0) return "Abonnement · connexion nécessaire";
        return value.optBoolean("premium") ? "Premium" : value.optBoolean("pilot") ? "Pilote ouvert" : "Formule gratuite";
    }

    /** Checks a feature against the stored entitlements and reports when it is unavailable. */
    boolean require(Desktop desktop, String feature) {
        if (allowed(feature)) return true;
        desktop.status("Cette fonction nécessite un accès Premium actif. Actualisez votre abonnement dans les réglages. Vos données sont conservées.");
        return false;
    }
}
