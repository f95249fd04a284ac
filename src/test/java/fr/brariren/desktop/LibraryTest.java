/*
 * Drives the desktop window through library features: the history list shown as Reprendre, the
 * favourite toggle on a title page, the TV guide, parental authorisation for settings, and the
 * site address fallback. Each test builds a desktop on a temporary data folder and closes it in a
 * finally block. Some tests change feature grants on the shared stub household, call
 * premium.refresh(true) before expecting the interface to change, and reset those grants in the
 * same finally block. Actions that open modal dialogs are queued with invokeLater, so the test
 * thread stays free to answer them with answer, answerSettings or pin.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Household;

class LibraryTest {
  @TempDir Path data;

  @Test
  void continueWatchingNeedsLocalHistoryAndRemovingATitleMarksItDeleted() throws Exception {
    var household = Household.shared();
    // The history record is seeded before the desktop opens, and the first check below expects the
    // opening view to be the history list holding that one title.
    paired(data).local("history:alex:movie:cinema#101", ConnectionTest.record("cinema#101", System.currentTimeMillis()));
    household.grant("local_history", true);
    var desktop = owner(data);
    try {
      assertEquals("history", edt(() -> desktop.browserView.kind));
      assertEquals(List.of("Le Phare des brumes"), shown(desktop));
      // The 10 s sync without cloud_history keeps the positions saved on this computer.
      on(desktop::pollHistory);
      until("the sync", () -> !desktop.historyBusy);
      // Gives any late update from the sync a second to reach the list before the same single
      // title is expected again.
      Thread.sleep(1_000);
      assertEquals(List.of("Le Phare des brumes"), shown(desktop));
      // Queued rather than run and awaited, because the removal asks for confirmation in a modal
      // dialog that stays open until it is answered.
      SwingUtilities.invokeLater(() -> { desktop.list.setSelectedIndex(0); desktop.removeSelectedHistory(); });
      answer("Retirer de Reprendre", JOptionPane.OK_OPTION);
      // The entry leaves the list, but its local record stays, marked deleted rather than removed.
      until("the removal", () -> desktop.model.isEmpty()
        && desktop.connection.local("history:alex:movie:cinema#101").optBoolean("deleted"));
      // Revoking the grant hides the history tab and moves the browser to the film list; asking
      // for the history afterwards only shows the Premium status message.
      household.grant("local_history", false);
      desktop.connection.premium.refresh(true);
      until("Reprendre hidden", () -> !desktop.browserView.tabs.get("history").isVisible() && desktop.browserView.kind.equals("movie"));
      on(() -> desktop.load("history"));
      assertTrue(edt(desktop.status::getText).startsWith("Vos positions sont enregistrées. Premium débloque"));
    } finally { household.grant("local_history", false); close(desktop); }
  }

  @Test
  void aTitlePageTogglesTheFavouriteShownInFavoris() throws Exception {
    var desktop = owner(data);
    try {
      var view = desktop.browserView;
      // Index 2 is the title whose id is 103, as the favourites checks below confirm.
      on(() -> { desktop.list.setSelectedIndex(2); view.openDetail(); });
      on(() -> click(view.detail, "Favoris"));
      var dialog = dialog("Favori", 20_000);
      // The toggle is taken as the first labelled button other than the close button, because its
      // label changes with the favourite state.
      var toggle = edt(() -> all(dialog, JButton.class).stream()
        .filter(button -> !button.getText().isEmpty() && !button.getText().equals("Fermer")).findFirst().orElseThrow());
      // Waiting for the button to be enabled with the add label means the current state has loaded
      // before the click.
      until("the favourite state", () -> toggle.isEnabled() && toggle.getText().equals("Ajouter aux favoris"));
      on(toggle::doClick);
      until("the saved favourite", () -> toggle.isEnabled() && toggle.getText().equals("Retirer des favoris"));
      on(dialog::dispose);
      BrowseTest.tab(desktop, "favorites");
      until("Favoris", () -> desktop.model.size() == 1);
      assertEquals(List.of("Les Jardins suspendus"), shown(desktop));
      // A change made from a stale revision is refused, not applied.
      var stale = new Discovery.Favorite("movie", "103", false, 0);
      assertTrue(assertThrows(IOException.class, () -> Discovery.change(desktop.connection, "alex", desktop.playlist, stale))
        .getMessage().startsWith("Les favoris ont changé sur un autre appareil."));
      assertTrue(Discovery.favorites(desktop.connection, "alex", desktop.playlist).stream()
        .anyMatch(favorite -> favorite.id().equals("103") && favorite.selected()));
    } finally { close(desktop); }
  }

  @Test
  void theTvGuideListsTheChannelsProgrammesForAdultsOnly() throws Exception {
    var household = Household.shared();
    var desktop = owner(data);
    try {
      BrowseTest.tab(desktop, "live");
      until("the channels", () -> desktop.model.size() == 2);
      on(() -> desktop.list.setSelectedIndex(0));
      // Selecting the first channel makes the guide button in the hero area visible.
      assertTrue(edt(desktop.browserView.hero.guide::isVisible));
      on(desktop.browserView.hero.guide::doClick);
      var guide = find(dialog("Programme TV", 20_000), JTextArea.class);
      until("the programmes", () -> guide.getText().contains("Le Journal") && guide.getText().contains("Météo du foyer"));
      // The second profile needs multiple_profiles; its catalogue has no live tab, and asking
      // Discovery for the guide directly for that profile also fails, so the adult-only rule is
      // checked both in the interface and below it.
      household.grant("multiple_profiles", true);
      desktop.connection.premium.refresh(true);
      on(desktop::profiles);
      choose(desktop, "Lou");
      until("Lou's catalogue", () -> "lou".equals(desktop.profile) && desktop.browserView != null);
      assertFalse(edt(() -> desktop.browserView.tabs.containsKey("live")));
      var channel = new Catalog.Item("Foyer Info", "301", "live", "ts", "", 0, 0, 0);
      assertThrows(IOException.class, () -> Discovery.guide(desktop.connection, "lou", desktop.playlist, channel));
    } finally { household.grant("multiple_profiles", false); close(desktop); }
  }

  @Test
  void settingsOpenBehindTheParentalCodeAndKeepThePlayerWindowMode() throws Exception {
    // Clears any PIN lockout so that wrong codes from earlier tests cannot block the code entered
    // below; it runs again in finally for the next test.
    liftPinLock();
    // desktop rather than owner, so no profile is chosen yet and the profile picker shows first.
    var desktop = desktop(data);
    try {
      until("the picker", desktop::showingProfilePicker);
      // No profile chosen yet: an adult profile authorises with its code.
      SwingUtilities.invokeLater(desktop::settings);
      var adult = dialog("Choisissez le profil adulte qui autorise cette action", 20_000);
      on(() -> {
        // The adult is chosen in the combo box, then the option pane value is set, which closes
        // the dialog as if OK were pressed.
        find(adult, JComboBox.class).setSelectedItem("Nina");
        find(adult, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
      });
      pin("123456");
      // Once the code is accepted the settings dialog opens, and a null mode makes answerSettings
      // cancel it.
      answerSettings(desktop, null);
      choose(desktop, "Alex");
      until("the catalogue", () -> desktop.browserView != null);
      SwingUtilities.invokeLater(desktop::settings); // the owner's profile is not protected
      answerSettings(desktop, PlayerWindowMode.ALWAYS);
      // The mode is read back from a new PlaybackSettings for the owner until the save shows
      // there.
      until("the saved mode", () -> new PlaybackSettings(desktop.connection, "alex").windowMode() == PlayerWindowMode.ALWAYS);
    } finally { liftPinLock(); close(desktop); }
  }

  /**
   * Waits up to 20 s for the settings dialog and checks that it holds a SettingsPanel, then on the
   * event thread either cancels it when mode is null, or selects the mode in the settings view and
   * saves.
   */
  static void answerSettings(Desktop desktop, PlayerWindowMode mode) throws Exception {
    var dialog = dialog("Réglages · RALLELIN", 20_000);
    assertNotNull(dialog, "the settings");
    on(() -> {
      assertNotNull(find(dialog, SettingsPanel.class));
      if (mode != null) desktop.settingsView.windowMode.setSelectedItem(mode);
      click(dialog, mode == null ? "Annuler" : "Enregistrer");
    });
  }

  @Test
  void theHouseholdSiteFallsBackToItsAddressWithoutABrowser() throws Exception {
    var desktop = owner(data);
    try {
      // Queued because the fallback is shown in a modal message dialog.
      SwingUtilities.invokeLater(desktop::openSite);
      var shown = dialog("Message", 20_000); // BROWSE is not supported here
      // The fallback dialog's message is the household site's account address.
      assertEquals("https://foyer.example/compte", edt(() -> find(shown, JOptionPane.class).getMessage()));
      on(shown::dispose);
    } finally { close(desktop); }
  }

  /**
   * Answers a JOptionPane dialog by setting its value, which closes a dialog made by JOptionPane
   * as if the button had been pressed; fails if no dialog with that title shows within 20 s.
   */
  static void answer(String title, int option) throws Exception {
    var dialog = dialog(title, 20_000);
    assertNotNull(dialog, title);
    on(() -> find(dialog, JOptionPane.class).setValue(option));
  }
}
