/*
 * Drives a desktop paired as the owner through its catalogue tabs, genre filter, display limit,
 * playlist choice, search and title page, then calls Metadata directly to check where a title's
 * facts come from. Each window test builds a Desktop on the temporary data folder, reads Swing
 * state through edt and waits with until for background loads before asserting, and closes the
 * desktop in finally. The helpers tab, search and episodes wrap steps used several times. The
 * multiple_playlists grant lives on the shared Household, so tests that set it reset it in finally
 * to leave later tests unaffected.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Household;

class BrowseTest {
  @TempDir Path data;

  @Test
  void tabsGenreFilterAndShowMore() throws Exception {
    var desktop = owner(data);
    try {
      var view = desktop.browserView;
      // The genre combo lists the catch-all entry first, then the films' genres; a hidden combo
      // yields an empty list, so this assertion also fails when the filter is not shown.
      assertEquals(List.of("Tous les genres", "Aventure", "Documentaire", "Science-fiction"), edt(() -> view.categories.isVisible()
        ? IntStream.range(0, view.categories.getItemCount()).mapToObj(view.categories::getItemAt).toList() : List.of()));
      // No wait follows: the filtered list is asserted straight after the selection.
      on(() -> view.categories.setSelectedItem("Documentaire"));
      assertEquals(List.of("Les Jardins suspendus"), shown(desktop));
      tab(desktop, "series");
      // The series load in the background, so the wait checks both the model size and the heading
      // before the list is read.
      until("the series", () -> desktop.model.size() == 1 && view.heading.getText().equals("Séries"));
      assertEquals(List.of("La Brigade des marées"), shown(desktop));
      tab(desktop, "live");
      until("the channels", () -> desktop.model.size() == 2);
      assertEquals(List.of("Foyer Info", "Foyer Découverte"), shown(desktop));
      tab(desktop, "movie");
      // With three films and a limit of two, two titles are listed and the more button appears;
      // one click lists the third, and the button hides because nothing is left to show.
      on(() -> { desktop.displayLimit = 2; desktop.filter(); }); // as if over 240 titles
      assertTrue(edt(view.more::isVisible));
      assertEquals(2, shown(desktop).size());
      on(view.more::doClick);
      assertEquals(3, shown(desktop).size());
      assertFalse(edt(view.more::isVisible));
    } finally { close(desktop); }
  }

  @Test
  void anotherPlaylistNeedsMultiplePlaylists() throws Exception {
    var household = Household.shared();
    var desktop = owner(data);
    try {
      var choice = desktop.browserView.choice;
      assertEquals(2, edt(choice::getItemCount));
      assertFalse(edt(choice::isVisible));
      household.grant("multiple_playlists", true);
      desktop.connection.premium.refresh(true);
      until("the playlist choice", choice::isVisible);
      on(() -> choice.setSelectedIndex(1));
      until("Maison's films", () -> desktop.playlist.name.equals("Maison") && desktop.model.size() == 2);
      assertEquals(List.of("Le Phare des brumes", "Mécanique céleste"), shown(desktop));
      household.grant("multiple_playlists", false);
      desktop.connection.premium.refresh(true);
      until("back to the first playlist", () -> !choice.isVisible() && desktop.playlist.name.equals("Cinéma")
        && desktop.model.size() == 3);
    } finally { household.grant("multiple_playlists", false); close(desktop); }
  }

  @Test
  void searchFindsTitlesOfEveryKindAndClearingReturnsToTheTab() throws Exception {
    var household = Household.shared();
    var desktop = owner(data);
    try {
      assertEquals(List.of("Foyer Info", "Foyer Découverte"), search(desktop, "foyer", 2));
      assertEquals("Résultats de recherche", edt(desktop.browserView.heading::getText));
      assertEquals(List.of("La Brigade des marées"), search(desktop, "BRIGADE", 1));
      on(() -> desktop.search.setText(""));
      until("the films again", () -> desktop.browserView.kind.equals("movie") && desktop.model.size() == 3);
      assertEquals(List.of("Le Phare des brumes"), search(desktop, "phare", 1));
      // Every playlist is searched only with multiple_playlists.
      household.grant("multiple_playlists", true);
      desktop.connection.premium.refresh(true);
      // Once both playlists are searched, "phare" matches one title in each, and source() reports
      // the playlist each result came from, in list order.
      until("both playlists searched", () -> desktop.model.size() == 2 && !desktop.browserView.searching.loading);
      assertEquals(List.of("Cinéma", "Maison"), edt(() -> List.of(desktop.browserView.searching.source(desktop.model.get(0)).name,
        desktop.browserView.searching.source(desktop.model.get(1)).name)));
    } finally { household.grant("multiple_playlists", false); close(desktop); }
  }

  @Test
  void titlePageShowsTmdbMetadataAndTheSeasonsEpisodes() throws Exception {
    var desktop = owner(data);
    try {
      var view = desktop.browserView;
      on(() -> { desktop.list.setSelectedIndex(0); view.openDetail(); });
      until("the film's TMDB facts", () -> view.detail != null && view.detail.facts.getText().contains("★"));
      assertEquals("2019  ·  ★ 7,4 / 10  ·  102 min  ·  Aventure  ·  Drame", edt(view.detail.facts::getText));
      assertTrue(edt(view.detail.synopsis::getText).endsWith("Avec Léa Marin, Hugo Sorel, Anne Kerbrat"));
      assertEquals("Lire", edt(view.detail.play::getText));
      on(view::backToCatalogue);
      tab(desktop, "series");
      until("the series", () -> desktop.model.size() == 1);
      on(() -> { desktop.list.setSelectedIndex(0); view.openDetail(); });
      // Kept in a local so every wait and episode read below refers to the page just opened.
      var detail = view.detail;
      // The first season's episodes are listed by default; clicking the second season button
      // replaces them with that season's.
      until("the seasons", () -> !detail.rows.isEmpty() && detail.facts.getText().contains("2 saison(s)"));
      var seasons = edt(() -> all(detail.seasons, JButton.class));
      assertEquals(List.of("Saison 1", "Saison 2"), seasons.stream().map(JButton::getText).toList());
      assertEquals(List.of("La Brigade des marées · S1 E1 — Grande marée", "La Brigade des marées · S1 E2 — Le Chenal"), episodes(detail));
      on(seasons.get(1)::doClick);
      assertEquals(List.of("La Brigade des marées · S2 E1 — Coefficient 118", "La Brigade des marées · S2 E2 — Étale"), episodes(detail));
    } finally { close(desktop); }
  }

  @Test
  void metadataFallsBackFromTmdbToThePlaylistInformation() throws Exception {
    var connection = paired(data);
    // Index 1 of the playlists response is the playlist every lookup below uses.
    var playlist = new Connection.Playlist(connection.api("GET", "playlists/alex", null).getJSONArray("playlists").getJSONObject(1));
    var films = Catalog.normalized(connection.api("GET", "catalog/alex/cinema/movie", null));
    var found = Metadata.load(connection, "alex", playlist, films.get(1)); // no TMDB id in the catalogue: movie-info gives one
    assertEquals("Fiche TMDB · données en français", found.source());
    assertEquals("2021  ·  ★ 6,8 / 10  ·  95 min  ·  Science-fiction", found.facts());
    var playlistOnly = Metadata.load(connection, "alex", playlist, films.get(2)); // no TMDB id anywhere
    assertEquals("Informations de la playlist", playlistOnly.source());
    assertEquals("Documentaire", playlistOnly.facts());
    assertEquals("Narration : Claire Dumas", playlistOnly.cast());
    // The family is refreshed first so the connection knows the profiles before the child's
    // lookup.
    connection.family.refresh();
    assertEquals(Metadata.base(films.get(0)), Metadata.load(connection, "lou", playlist, films.get(0))); // a child: no lookup
  }

  /**
   * Clicks the tab button registered under the kind; callers wait for the reload themselves.
   */
  static void tab(Desktop desktop, String kind) throws Exception {
    on(desktop.browserView.tabs.get(kind)::doClick);
  }

  /**
   * The wait also compares the view's query with the text typed, so results still on screen from
   * the previous search cannot satisfy a matching count.
   */
  static List<String> search(Desktop desktop, String text, int count) throws Exception {
    on(() -> desktop.search.setText(text));
    until("results for " + text, () -> desktop.browserView.kind.equals("search") && !desktop.browserView.searching.loading
      && desktop.browserView.searching.query().equals(text) && desktop.model.size() == count);
    return shown(desktop);
  }

  /**
   * Reads each episode name from the page's model inside edt, in list order.
   */
  static List<String> episodes(ContentDetails detail) throws Exception {
    return edt(() -> { var names = new ArrayList<String>();
      for (var index = 0; index < detail.episodeModel.size(); index++) names.add(detail.episodeModel.get(index).name());
      return names; });
  }
}
