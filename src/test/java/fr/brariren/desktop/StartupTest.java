/*
 * Runs the real entry point with the data-directory property pointing at an ordinary file, so the
 * data directory cannot be created. It then waits for the startup failure dialog and checks that
 * its texts report both the stage reached and the exception.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {
  @Test
  void aDataDirectoryThatCannotBeCreatedShowsTheStageReachedAndTheError(@TempDir Path temp) throws Exception {
    var plain = Files.createFile(temp.resolve("not-a-directory"));
    System.setProperty("brariren.data", plain.toString());
    Desktop.main(new String[0]);
    StartupFailureDialog dialog = null;
    // Polls up to 400 times at 50 ms, about 20 s, for a showing StartupFailureDialog, since it may
    // only appear after main has returned.
    for (var tries = 0; dialog == null && tries < 400; tries++, Thread.sleep(50))
      for (var window : Window.getWindows()) if (window instanceof StartupFailureDialog shown && shown.isShowing()) dialog = shown;
    assertNotNull(dialog);
    var found = dialog;
    var texts = new StringBuilder();
    SwingUtilities.invokeAndWait(() -> {
      // The texts are read on the event thread before dispose, because StandIn.texts skips
      // components that are not visible.
      texts.append(StandIn.texts(found));
      // Desktop.main exits on close: drop its listener before disposing.
      for (var listener : found.getWindowListeners()) found.removeWindowListener(listener);
      found.dispose();
    });
    assertTrue(texts.toString().contains("Étape atteinte : state_begin"), texts::toString);
    // The path appears because creating a directory where a regular file already exists fails with
    // FileAlreadyExistsException naming that path.
    assertTrue(texts.toString().contains("FileAlreadyExistsException: " + plain), texts::toString);
  }

}
