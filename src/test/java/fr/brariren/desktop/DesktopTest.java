/*
 * Drives the whole Desktop window from pairing to catalogue and through the two ways a session
 * ends. An unpaired folder opens on the AssociationPanel; entering the Household code and choosing
 * the owner profile lands on the three films. The second test ends one session by revocation
 * noticed on the next history poll and another by leaving from the settings panel, checking the
 * message shown and the cleared token each time.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Household;

class DesktopTest {
  @TempDir Path data;

  @Test
  void pairChooseTheOwnerProfileAndOpenTheCatalogue() throws Exception {
    var desktop = desktop(data, false);
    try {
      var pairing = edt(() -> find(desktop.content, AssociationPanel.class));
      assertNotNull(pairing, "an unpaired computer starts on the pairing screen");
      var code = Household.shared().pairingCode();
      on(() -> { pairing.code.setText(code); pairing.connect.doClick(); });
      choose(desktop, "Alex");
      until("the films", () -> desktop.browserView != null && desktop.model.size() == 3);
      assertEquals("Films", edt(() -> desktop.browserView.heading.getText()));
      assertEquals(List.of("Le Phare des brumes", "Mécanique céleste", "Les Jardins suspendus"), shown(desktop));
    } finally { close(desktop); }
  }

  @Test
  void leavingTheHouseholdAndBeingRevokedEndTheSession(@TempDir Path other) throws Exception {
    var desktop = owner(data);
    // The program exits once the session ends: keep this JVM alive.
    for (var listener : desktop.frame.getWindowListeners()) desktop.frame.removeWindowListener(listener);
    try {
      // Another copy of this computer's state leaves: the server revokes the token, the next sync notices.
      new Connection().leave();
      on(desktop::pollHistory);
      var revoked = dialog("Message", 20_000);
      assertTrue(edt(() -> texts(revoked)).contains("Cet appareil a été déconnecté du foyer."));
      on(revoked::dispose);
      assertTrue(desktop.connection.token.isEmpty() && desktop.connection.detached);
    } finally { close(desktop); }
    var leaving = owner(other);
    for (var listener : leaving.frame.getWindowListeners()) leaving.frame.removeWindowListener(listener);
    try {
      // The leave button asks for confirmation, answered with yes before the final message
      // appears.
      press(edt(() -> new SettingsPanel(leaving, 2)), "Quitter le foyer");
      LibraryTest.answer("Quitter le foyer", JOptionPane.YES_OPTION);
      var done = dialog("Message", 20_000);
      assertTrue(edt(() -> texts(done)).contains("Cet ordinateur est déconnecté."));
      on(done::dispose);
      assertTrue(leaving.connection.token.isEmpty());
      // A new Connection on the same folder reads an empty token, so leaving also cleared the
      // stored one.
      assertEquals("", new Connection().token);
    } finally { close(leaving); }
  }
}
