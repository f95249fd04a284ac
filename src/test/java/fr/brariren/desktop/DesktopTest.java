package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.List;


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
}
