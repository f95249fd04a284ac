/*
 * Catalogue model and helpers. Item records hold entries; normalized validates an imported
 * document and builds items through Downloads.item. seasons groups loaded episodes into synthetic
 * season items, and internal builds a playlist-scoped key.
 */
package fr.brariren.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Catalog {
  /**
   * The shorter constructors fill poster, overview, year and category with empty strings. toString
   * returns only the name.
   */
  record Item(
      String name,
      String id,
      String kind,
      String ext,
      String seriesId,
      int season,
      int episode,
      long tmdb,
      String poster,
      String overview,
      String year,
      String category) {
    Item(
        String name,
        String id,
        String kind,
        String ext,
        String seriesId,
        int season,
        int episode,
        long tmdb) {
      this(name, id, kind, ext, seriesId, season, episode, tmdb, "", "", "");
    }

    Item(
        String name,
        String id,
        String kind,
        String ext,
        String seriesId,
        int season,
        int episode,
        long tmdb,
        String poster,
        String overview,
        String year) {
      this(name, id, kind, ext, seriesId, season, episode, tmdb, poster, overview, year, "");
    }

    @Override
    public String toString() {
      return name;
    }
  }

  /**
   * Returns the first key's value that is neither blank nor the literal "null". For example, with
   * keys ("title", "name") and title set to "null", the name is returned.
   */
  static String text(JSONObject value, String... keys) {
    for (String key : keys) {
      String candidate = value.optString(key, "");
      if (!candidate.isBlank() && !candidate.equals("null")) return candidate;
    }
    return "";
  }

  /**
   * For example "2019-05-01" gives "2019", while "0999" or "" gives "".
   */
  static String year(String value) {
    return value.matches("[12][0-9]{3}.*") ? value.substring(0, 4) : "";
  }

  /** Validates an imported catalogue document and converts its entries to items. */
  static List<Item> normalized(JSONObject document) {
    if (document.optInt("schema_version") != 1)
      throw new IllegalArgumentException("Catalogue incompatible.");
    JSONArray source = document.getJSONArray("items");
    List<Item> result = new ArrayList<>();
    for (int i = 0; i < source.length(); i++) {
      // Each raw entry is wrapped under "item", the shape Downloads.item reads. One entry with a
      // non-numeric id of more than 20 digits or an unknown kind rejects the whole document.
      JSONObject element = new JSONObject().put("item", source.getJSONObject(i));
      Item item = Downloads.item(element);
      if (!item.id().matches("[0-9]{1,20}")
          || !Set.of("movie", "live", "series", "episode").contains(item.kind()))
        throw new IllegalArgumentException("Catalogue invalide.");
      result.add(item);
    }
    return result;
  }

  static String seasonName(int season) {
    return season == 0 ? "Épisodes spéciaux" : "Saison " + season;
  }

  /** One item per season of the given episodes, in season order, with its episode count. */
  static List<Item> seasons(Item series, List<Item> loadedEpisodes) {
    // The TreeMap orders seasons ascending. For example, episodes in seasons 2, 0 and 2 give
    // "Épisodes spéciaux" with 1 episode, then "Saison 2" with 2. Each season item reuses the
    // series id as both id and seriesId, with episode 0.
    Map<Integer, Long> counts = new TreeMap<>();
    for (Item episode : loadedEpisodes)
      counts.merge(episode.season(), 1L, Long::sum);
    List<Item> items = new ArrayList<>();
    counts.forEach(
        (season, count) ->
            items.add(
                new Item(
                    seasonName(season),
                    series.id(),
                    "season",
                    "",
                    series.id(),
                    season,
                    0,
                    series.tmdb(),
                    series.poster(),
                    series.name() + " · " + count + " épisode(s)",
                    series.year())));
    return items;
  }

  /** Préfixe l'id natif par celui de la playlist : deux sources peuvent avoir le même id natif. */
  static String internal(Connection.Playlist playlist, Item item) {
    // For example, playlist id "p1" and item id "42" give "p1#42".
    return playlist.id + "#" + item.id();
  }
}
