/*
 * Builds a one-line French cache status label from a `DesktopContinuity` and keeps the cache
 * snapshot it read; `update` must run before `snapshot()` returns anything but null.
 */
package fr.brariren.desktop;

import com.rallelin.android.offline.ContinuityCache;

import java.util.Locale;

final class PreloadBar {
    private ContinuityCache.Snapshot snapshot;
    private String label = "";

    void update(DesktopContinuity continuity) {
        if (continuity == null) { snapshot = null; label = "Lecture réseau · cache disque indisponible"; return; }
        snapshot = continuity.cache.snapshot();
        String size = String.format(Locale.FRANCE, "%.1f / %.1f Mio",
            snapshot.available / 1_048_576.0, Math.max(0L, snapshot.total) / 1_048_576.0);
        // The first matching state wins: waiting, then quota, then downloading, complete, pending.
        String state = continuity.cache.waiting() ? "Attente de connexion" : continuity.cache.limited() ? "Quota atteint"
            : snapshot.downloading ? "chargement…" : snapshot.complete ? "complet" : "en attente";
        // Local playback is reported only when allowed, the lease is playable and some bytes are
        // cached.
        String authority = continuity.localAuthorized && continuity.lease.playable() && snapshot.available > 0
            ? " · lecture locale autorisée" : " · réservation réseau requise";
        label = "Cache " + size + " · " + state
            + (!snapshot.complete && snapshot.durationUs <= 0 ? " · durée non mesurable" : "") + authority;
    }

    ContinuityCache.Snapshot snapshot() { return snapshot; }
    String text() { return label; }
}
