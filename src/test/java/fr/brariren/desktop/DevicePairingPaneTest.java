/*
 * Opens a DevicePairingPane, waits up to ten seconds for its session, then opens the approval link
 * for that session as a second device would. The connected callback counts only calls made on the
 * event dispatch thread; after it fires, the extra 2.5 s wait shows it fires once. The connection
 * then holds a token, and closing the pane twice raises nothing.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DevicePairingPaneTest {
  @Test
  void pairsOnceTheLinkIsApproved() throws Exception {
    stub.Household.shared();
    System.setProperty("brariren.data", Files.createTempDirectory("pairing").toString());
    var connection = new Connection();
    var connected = new AtomicInteger();
    var pane = new DevicePairingPane[1];
    SwingUtilities.invokeAndWait(() -> pane[0] = new DevicePairingPane(connection,
      () -> { if (SwingUtilities.isEventDispatchThread()) connected.incrementAndGet(); }, () -> fail("manual code")));
    for (var i = 0; i < 100 && pane[0].session == null; i++) Thread.sleep(100);
    try (var approval = URI.create("https://foyer.example/associer/" + pane[0].session).toURL().openStream()) { approval.readAllBytes(); }
    for (var i = 0; i < 100 && connected.get() == 0; i++) Thread.sleep(100);
    Thread.sleep(2500);
    assertEquals(1, connected.get());
    assertFalse(connection.token.isEmpty());
    assertFalse(connection.detached);
    pane[0].close();
    pane[0].close();
  }
}
