/*
 * Puts two StreamLease objects on one account and operation of a single paired Connection, so a
 * second acquire must ask StreamConflict.confirm, owned by the given frame. Choosing "Transférer
 * ici" completes that acquire and makes the lease playable. Retiring a lease while its question is
 * open makes its acquire fail with StreamLease.Cancelled and closes the question.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class StreamConflictTest {
  @TempDir Path data;

  @Test
  void busyAccountAsksThenTransfersOrGivesUpWhenCancelled() throws Exception {
    var connection = StandIn.paired(data);
    var window = new JFrame();
    var elsewhere = new StreamLease(connection, "alex", "maison", "play");
    // This lease takes the account first, so each later acquire on it meets a conflict.
    elsewhere.acquire(() -> {});
    var here = new StreamLease(connection, "alex", "maison", "play");
    // Runs off the test thread, because acquire does not return until the question is answered or
    // cancelled.
    var transferred = start(here, window);
    var dialog = question();
    assertSame(window, dialog.getOwner());
    SwingUtilities.invokeAndWait(() -> StandIn.button(dialog, "Transférer ici").doClick());
    transferred.get(30, TimeUnit.SECONDS);
    assertTrue(here.playable());
    var other = new StreamLease(connection, "alex", "maison", "play");
    var cancelled = start(other, window);
    var asked = question();
    // No button is pressed here: retiring the lease alone is expected to end the pending acquire
    // and close its question.
    other.retire();
    var error = assertThrows(ExecutionException.class, () -> cancelled.get(10, TimeUnit.SECONDS));
    assertInstanceOf(StreamLease.Cancelled.class, error.getCause());
    assertFalse(asked.isShowing());
    elsewhere.close();
    here.close();
  }

  /**
   * Checked failures are wrapped in CompletionException, so get rethrows them as the cause of an
   * ExecutionException, which is what the cancel assertion inspects.
   */
  private static CompletableFuture<Void> start(StreamLease lease, JFrame window) {
    return CompletableFuture.runAsync(() -> {
      try { lease.acquire(() -> {}, (account, cancel) -> StreamConflict.confirm(window, account, cancel), () -> {}); }
      catch (Exception error) { throw new CompletionException(error); }
    });
  }

  /**
   * Finds the question by its transfer button, not by a title, polling 200 times at 50 ms, about
   * 10 s.
   */
  private static Window question() throws InterruptedException {
    for (var tries = 0; tries < 200; tries++, Thread.sleep(50))
      for (var open : Window.getWindows()) if (open.isShowing() && StandIn.button(open, "Transférer ici") != null) return open;
    throw new AssertionError("Aucune question de transfert affichée.");
  }

}
