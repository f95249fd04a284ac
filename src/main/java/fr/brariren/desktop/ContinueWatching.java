/*
 * Chooses what to offer in a resume row from saved playback progress. series() sorts a series'
 * episodes by season, then episode, and finds the one whose progress entry has the newest date_ms.
 * It offers that episode while it is still resumable. If it was watched to within 5000 ms of its
 * end, it offers the first later episode that is unstarted, partly watched or has no entry.
 * poster() copies an episode so it carries the series poster and, when positive, the series tmdb
 * value.
 */
package fr.brariren.desktop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class ContinueWatching {
    /**
     * item is what to play; source is the progress key the choice was based on; date is that
     * entry's date_ms.
     */
    record Pick(Catalog.Item item, String source, long date) {}

    /**
     * When the series has no poster, the episode is returned unchanged.
     */
    static Catalog.Item poster(Catalog.Item episode, Catalog.Item series) {
        if (series.poster().isBlank()) {
            return episode;
        }
        return new Catalog.Item(episode.name(), episode.id(), episode.kind(), episode.ext(),
                episode.seriesId(), episode.season(), episode.episode(),
                series.tmdb() > 0 ? series.tmdb() : episode.tmdb(), series.poster(),
                episode.overview(), episode.year(), episode.category());
    }

    /**
     * With duration 60000, position 30000 is resumable but 56000 is not. A missing duration reads
     * as 0, so no position passes the upper bound.
     */
    static boolean resumable(JSONObject progress) {
        return progress != null && !progress.optBoolean("deleted")
                && progress.optLong("position_ms") > 0
                && progress.optLong("position_ms") < progress.optLong("duration_ms") - 5000;
    }

    static Pick series(String seriesKey, List<Catalog.Item> episodes,
            Map<String, JSONObject> progress) {
        List<Catalog.Item> ordered = new ArrayList<>(episodes);
        ordered.sort(Comparator.comparingInt(Catalog.Item::season)
                .thenComparingInt(Catalog.Item::episode));
        int latestIndex = -1;
        JSONObject latestProgress = null;
        long latestDate = -1;
        for (int index = 0; index < ordered.size(); index++) {
            JSONObject value = progress.get("episode:" + seriesKey
                    + "#" + ordered.get(index).id());
            // The strict comparison keeps the earliest episode in order when dates tie. A missing
            // date_ms reads as 0 and still beats the initial -1.
            if (value != null && value.optLong("date_ms") > latestDate) {
                latestDate = value.optLong("date_ms");
                latestProgress = value;
                latestIndex = index;
            }
        }
        // A deleted newest entry hides the whole series, even when older entries exist.
        if (latestProgress == null || latestProgress.optBoolean("deleted")) {
            return null;
        }
        String source = "episode:" + seriesKey + "#" + ordered.get(latestIndex).id();
        if (resumable(latestProgress)) {
            return new Pick(ordered.get(latestIndex), source, latestDate);
        }
        boolean finished = latestProgress.optLong("duration_ms") > 0
                && latestProgress.optLong("position_ms")
                        >= latestProgress.optLong("duration_ms") - 5000;
        if (!finished) {
            return null;
        }
        // Example: the newest entry is S1E2 at 58000 of 60000 ms, so it counts as finished. S1E3
        // has no entry, so S1E3 is picked, with S1E2's key and date as source and date. Later
        // entries that are finished, or that have a position but no duration, are skipped.
        for (int index = latestIndex + 1; index < ordered.size(); index++) {
            Catalog.Item next = ordered.get(index);
            JSONObject progressValue = progress.get("episode:" + seriesKey + "#" + next.id());
            // A deleted entry on a later episode ends the search with no pick.
            if (progressValue != null && progressValue.optBoolean("deleted")) {
                return null;
            }
            if (progressValue == null || resumable(progressValue)
                    || progressValue.optLong("position_ms") == 0) {
                return new Pick(next, source, latestDate);
            }
        }
        return null;
    }
}
