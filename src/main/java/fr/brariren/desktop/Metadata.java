/*
 * Builds the name, text, images and facts shown for a catalog item in up to three steps: from the
 * playlist entry alone, then from the playlist's info endpoint, then from TMDB. load goes as deep
 * as it can and falls back to the last result whenever a step finds no id or throws. fromTmdb and
 * episode read a TMDB payload, and image turns TMDB relative paths into full image URLs.
 */
package fr.brariren.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Metadata {
    /**
     * facts holds a summary line split by dots and cast a comma-separated list of names; source is
     * a French label naming where the data came from.
     */
    record Details(String name, String overview, String poster, String backdrop, String facts, String cast, String source) {}
    static String episodeTitle(Catalog.Item e) {
        // The marker uses the item's own numbers: season 1, episode 3 gives " · S1 E3 — ", so
        // "Show · S1 E3 — Pilot" yields "Pilot". Without the marker the full name is kept, and a
        // blank result becomes "Épisode 3".
        String n = e.name(); String marker = " · S" + e.season() + " E" + e.episode()+" — ";
        int i = n.indexOf(marker); if (i >= 0) n = n.substring(i + marker.length()).strip();
        return n.isBlank() ? "Épisode " + e.episode() : n;
    }
    static Details base(Catalog.Item item) {
        return new Details(item.kind().equals("episode") ? episodeTitle(item) : item.name(), item.overview(), item.poster(),
                "", item.year(), "", item.kind().equals("live") ? "Télévision en direct" : "Informations de la playlist");
    }
    static String image(String path, String size) {
        // Only one segment that starts with a slash and holds letters, digits, dots, underscores
        // and hyphens is accepted; "/abc.jpg" with size w342 gives the TMDB image URL ending in
        // w342/abc.jpg, and anything else, an empty path included, gives "".
        return path.matches("/[A-Za-z0-9._-]+") ? "https://image.tmdb.org/t/p/" + size + path : "";
    }
    /** Parses the TMDB payload into the app's metadata model. */
    static Details fromTmdb(JSONObject payload, Catalog.Item item) {
        List<String> facts = new ArrayList<>();
        String date = Catalog.text(payload, "release_date", "first_air_date"); String year = Catalog.year(date); if (!year.isEmpty()) facts.add(year);
        // The French locale puts a comma in the number, so 7.46 shows as "★ 7,5 / 10"; a missing
        // or zero rating adds nothing.
        if (payload.optDouble("vote_average", 0) > 0) facts.add(String.format(Locale.FRANCE, "★ %.1f / 10", payload.optDouble("vote_average")));
        int runtime = payload.optInt("runtime", 0); if (runtime > 0) facts.add(runtime + " min");
        if (payload.optInt("number_of_seasons", 0) > 0) facts.add(payload.optInt("number_of_seasons") + " saison(s)");
        // Only the first three genres are kept, and below, the first four cast entries.
        JSONArray genres = payload.optJSONArray("genres"); if (genres != null) for (int i=0;i<Math.min(3, genres.length());i++) facts.add(genres.getJSONObject(i).optString("name"));
        List<String> cast = new ArrayList<>(); JSONObject credits = payload.optJSONObject("credits"); JSONArray castArray = credits == null ? null : credits.optJSONArray("cast");
        if (castArray != null) for (int i=0;i<Math.min(4, castArray.length());i++) cast.add(castArray.getJSONObject(i).optString("name"));
        String name = Catalog.text(payload, "title", "name"); String poster = image(payload.optString("poster_path"), "w342");
        // Episodes drop the series facts and cast. Each field prefers the matching season entry
        // and falls back to the playlist item, and the image falls back from the episode still to
        // the series backdrop.
        if (item.kind().equals("episode")) {
            JSONObject ep = episode(payload, item); String episodeName = ep == null ? "" : Catalog.text(ep, "name"); String episodeOverview = ep == null ? "" : Catalog.text(ep, "overview");
            String still = ep == null ? "" : image(ep.optString("still_path"), "w1280");
            return new Details(episodeName.isEmpty() ? episodeTitle(item) : episodeName, episodeOverview.isEmpty() ? item.overview() : episodeOverview,
                    poster.isEmpty() ? item.poster() : poster, still.isEmpty() ? image(payload.optString("backdrop_path"), "w1280") : still,
                    item.year(), "", ep == null ? "Informations de l’épisode dans la playlist" : "Fiche de l’épisode TMDB · données en français");
        }
        return new Details(name.isEmpty() ? item.name() : name, Catalog.text(payload, "overview").isEmpty() ? item.overview() : payload.optString("overview"),
                poster.isEmpty() ? item.poster() : poster, image(payload.optString("backdrop_path"), "w1280"), String.join("  ·  ", facts),
                String.join(", ", cast), "Fiche TMDB · données en français");
    }
    private static JSONObject episode(JSONObject series, Catalog.Item item) {
        // The appended season sits under the key "season/N", which load requests; if its
        // season_number differs from the item's, null is returned.
        JSONObject season = series.optJSONObject("season/" + item.season()); if (season == null || season.optInt("season_number", -1) != item.season()) return null;
        JSONArray episodes = season.optJSONArray("episodes"); if (episodes == null) return null;
        for (int i=0;i<episodes.length();i++) { JSONObject e=episodes.optJSONObject(i); if (e != null && e.optInt("episode_number", -1) == item.episode() && e.optInt("season_number", -1) == item.season()) return e; }
        return null;
    }
    /** Uses TMDB when an id is known; otherwise falls back to the playlist information. */
    static Details load(Connection connection, String profileId, Connection.Playlist playlist, Catalog.Item item) {
        // Child profiles, live channels and seasons get playlist details only, with no network
        // call.
        if (connection.family.child(profileId) || item.kind().equals("live") || item.kind().equals("season")) return base(item);
        long tmdb = item.tmdb(); Details result = base(item);
        // With no TMDB id known, the playlist's movie-info or series-info endpoint is asked, using
        // the series id for episodes. Its plot, poster, genre and cast replace the base fields,
        // but episodes keep their own overview. Any failure leaves the base details.
        if (tmdb <= 0) try {
            String action = item.kind().equals("movie") ? "movie-info" : "series-info";
            String id = item.kind().equals("episode") ? item.seriesId() : item.id();
            JSONObject info = connection.api("GET","catalog/"+Connection.encode(profileId)+"/"+Connection.encode(playlist.id)+"/"+action+"/"+Connection.encode(id), null).optJSONObject("info");
            if (info != null) {
                tmdb = info.optLong("tmdb_id", info.optLong("tmdb", 0));
                String xtreamPoster = Catalog.text(info, "movie_image", "cover_big", "cover"); String plot = Catalog.text(info, "plot", "description");
                result = new Details(result.name(), item.kind().equals("episode") || plot.isEmpty() ? item.overview() : plot, xtreamPoster.isEmpty() ? item.poster() : xtreamPoster,
                        "", Catalog.text(info, "genre"), Catalog.text(info, "cast"), "Informations de la playlist");
            }
        } catch (Exception ignored) {}
        // The TMDB request asks for French text with credits, plus the item's season for episodes;
        // any fetch or parse failure returns the playlist-level result.
        if (tmdb<=0) return result; String type = item.kind().equals("movie") ? "movie" : "tv";
        try { return fromTmdb((JSONObject) Connection.fetch("https://tmdb-proxy.example/3/"+type+"/"+tmdb+"?language=fr-FR&append_to_response=credits"+(item.kind().equals("episode") ? ",season/"+item.season() : ""), "GET", null, null, 4*1024*1024), item); }
        catch (Exception ignored) { return result; }
    }
}
