/*
 * Checks offline downloads for the owner profile. The download action does nothing until the
 * downloads feature is granted, and the stored file is encrypted with a key held by the operating
 * system's key store. The downloads list plays a decrypted copy; revoking the grant refuses
 * playback but keeps the file, and deleting from the list removes both the file and its record.
 * Each test builds its own desktop in app, and close revokes the grant and disposes the desktop
 * afterwards.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.Household;

/** Jobs 32 (download for offline viewing) and 33 (manage downloads, play an offline copy). Needs the OS key store:
 * on Linux run inside dbus-run-session with an unlocked gnome-keyring-daemon (secret-tool). */
class OfflineTest {
  @TempDir Path temp;
  Desktop app;

  /**
   * Skips the tests on Linux when no D-Bus session address is set, since the key lives in the
   * Secret Service there.
   */
  @BeforeEach void keyStore() {
    assumeTrue(!System.getProperty("os.name").startsWith("Linux") || System.getenv("DBUS_SESSION_BUS_ADDRESS") != null,
      "no Secret Service session for OfflineKey");
  }

  @AfterEach void close() throws Exception {
    Household.shared().grant("downloads", false);
    if (app != null) dispose(app);
  }

  /**
   * Finds the film in the current list by id and selects it, because opening the detail page works
   * from the selection; fails if the id is not listed.
   */
  private Catalog.Item film(String id) throws Exception {
    return edt(() -> { for (var index = 0; index < app.model.size(); index++)
      if (app.model.get(index).id().equals(id)) { app.list.setSelectedIndex(index); return app.model.get(index); }
      throw new AssertionError("film " + id); });
  }

  /**
   * Builds the download record key for the owner profile, the playlist and the film, then waits
   * until that record is reported ready; calling film here also selects the film again.
   */
  private String downloaded(String id) throws Exception {
    var key = app.downloads.key("alex", app.playlist.id, film(id));
    until("the download", () -> app.downloads.ready(app.connection.local(key)));
    return key;
  }

  @Test void aFilmDownloadsEncryptedOnceDownloadsAreGranted() throws Exception {
    app = owner(temp);
    film("101");
    // Without the grant the detail page keeps its download button hidden; clicking it anyway and
    // opening the downloads list creates no download record and no list.
    var free = edt(() -> { app.browserView.openDetail(); return app.browserView.detail; });
    assertFalse(edt(free.download::isVisible));
    edt(() -> { free.download.doClick(); app.showDownloads(); return null; });
    assertTrue(app.connection.records("download:").isEmpty());
    assertNull(app.downloadsView);

    Household.shared().grant("downloads", true);
    app.connection.premium.refresh(true);
    // The detail page is reopened after the grant, and the test waits for the button to show
    // before clicking it.
    var details = edt(() -> { app.browserView.closeDetail(); app.browserView.openDetail(); return app.browserView.detail; });
    until("the download button", details.download::isVisible);
    edt(() -> { details.download.doClick(); return null; });
    var row = app.connection.local(downloaded("101"));
    var plain = Files.readAllBytes(Path.of("stubs/media/film-101.mp4"));
    var stored = Files.readAllBytes(app.downloads.file(row));
    // The record's total is the plain file size, while the stored file is larger and its bytes
    // after the EncryptedMedia header differ from the plain start, so the content is not written
    // in clear.
    assertEquals(plain.length, row.getLong("total"));
    assertTrue(row.getBoolean("encrypted") && stored.length > plain.length);
    assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 0, 64), Arrays.copyOfRange(stored, EncryptedMedia.HEADER, EncryptedMedia.HEADER + 64)));
    // secret-tool prints the secret stored under these attributes; non-blank output means the key
    // was saved there.
    if (System.getProperty("os.name").startsWith("Linux")) // the key lives in the Secret Service
      assertFalse(new String(new ProcessBuilder("secret-tool", "lookup", "application", "fr.brariren.desktop", "purpose", "offline-media")
        .start().getInputStream().readAllBytes()).isBlank());
  }

  @Test void theDownloadsListPlaysTheDecryptedCopyAndDeletesIt() throws Exception {
    Household.shared().grant("downloads", true);
    app = owner(temp);
    var film = film("102");
    // Starts the download directly on the event thread instead of through the detail page.
    edt(() -> { app.downloads.add(film, app.playlist, "alex"); return null; });
    var key = downloaded("102");
    edt(() -> { app.showDownloads(); return null; });
    var panel = app.downloadsView;
    until("the row", () -> texts(panel).contains(film.name()) && texts(panel).contains("Disponible hors connexion"));

    var plain = Files.readAllBytes(Path.of("stubs/media/film-102.mp4"));
    var file = app.downloads.file(app.connection.local(key));
    // The key is fetched from the parent of the downloads directory, and the copy is read back
    // through open, size and repeated reads.
    try (var copy = new ProtectedMedia(file, OfflineKey.get(app.downloads.directory.getParent()))) {
      assertTrue(copy.onOpen());
      assertEquals(plain.length, copy.onGetSize());
      var out = new java.io.ByteArrayOutputStream();
      var buffer = new byte[65_536];
      // Reads in 64 KiB blocks until the plain length is reached or a read returns zero or less,
      // so a short stream ends the loop instead of spinning.
      for (int count; out.size() < plain.length && (count = copy.onRead(buffer, buffer.length)) > 0; ) out.write(buffer, 0, count);
      assertArrayEquals(plain, out.toByteArray());
    }

    // Without the grant the list closes and the copy no longer plays, but it is kept.
    Household.shared().grant("downloads", false);
    app.connection.premium.refresh(true);
    until("the catalogue", () -> app.downloadsView == null && app.browserView != null);
    // Calling play directly, with the list already closed, is still refused with the Premium
    // status; no player opens and the encrypted file stays on disk.
    edt(() -> { app.downloads.play(app.connection.local(key)); return null; });
    until("the refusal", () -> app.status.getText().startsWith("Cette fonction nécessite un accès Premium actif."));
    assertNull(app.player);
    assertTrue(Files.exists(file));

    Household.shared().grant("downloads", true);
    app.connection.premium.refresh(true);
    var list = edt(() -> { app.showDownloads(); return app.downloadsView; });
    // Deletion asks for confirmation in the downloads dialog, answered with OK; afterwards the
    // list shows its empty message and both the file and the local record are gone.
    press(list, "Supprimer");
    var confirm = dialog("Téléchargements", 20_000);
    SwingUtilities.invokeAndWait(() -> find(confirm, JOptionPane.class).setValue(JOptionPane.OK_OPTION));
    until("the empty list", () -> texts(list).contains("Aucune vidéo téléchargée pour ce profil."));
    assertFalse(Files.exists(file));
    assertTrue(app.connection.local(key).isEmpty());
  }
}
