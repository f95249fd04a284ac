/*
 * Drives the update paths of the window against the local Household server, which serves releases
 * from the folder named by the standin.releases property. The changelog note must show once per
 * version and again on demand from settings. A newer stable jar must be offered behind a blocking
 * gate and staged only after it is downloaded and verified, while older or unverifiable releases
 * are never staged. The private test bundle must be offered only to the owner, and only when the
 * installed jar sits in a full bundle. Each test keeps its window in app, and the after-each step
 * restores the changed properties and disposes that window.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 36 (changelog), 37 (app update) and 38 (private test version). */
class UpdatesTest {
  /**
   * The trailing number of AppVersion.NAME is replaced by the last three digits of CODE plus one.
   * For example, a name of 1.0.0 with CODE 1000000 gives 1.0. plus 1000000 % 1000 + 1, which is
   * 1.0.1.
   */
  static final String NEXT = AppVersion.NAME.replaceFirst("[0-9]+$", "") + (AppVersion.CODE % 1000 + 1);
  /**
   * Saved so that the private-bundle test can override os.arch and close can restore it.
   */
  static final String ARCH = System.getProperty("os.arch");
  @TempDir Path temp;
  Desktop app;

  /**
   * standin.releases is cleared so a later test does not see this test's release folder. dispose
   * closes updates, maintenance, version access and downloads, then the window and its worker
   * pools.
   */
  @AfterEach void close() throws Exception {
    System.clearProperty("standin.releases");
    System.setProperty("os.arch", ARCH);
    if (app != null) dispose(app);
  }

  @Test void changelogShowsOncePerVersionAndOnDemand() throws Exception {
    paired(temp);
    // Built directly rather than through desktop(), which marks the changelog as seen, so the note
    // appears on this first start.
    app = edt(() -> new Desktop(false));
    var note = dialog("Nouveautés de RALLELIN 1.0.0", 20_000);
    assertTrue(edt(() -> texts(note)).contains("Première version de RALLELIN pour ordinateur"));
    press(note, "OK");
    // Pressing OK must record seen under the changelog key for this version in the connection's
    // local store. After that, Changelog.show with false must open nothing within 2 s.
    until("seen", () -> app.connection.local("changelog:" + AppUpdates.VERSION).optBoolean("seen"));
    edt(() -> { Changelog.show(app, false); return null; });
    assertNull(dialog("Nouveautés de RALLELIN 1.0.0", 2_000));
    // The settings entry must show the same note on demand, even after it has been seen.
    press(edt(() -> new SettingsPanel(app, 2)), "Nouveautés de cette version");
    press(dialog("Nouveautés de RALLELIN 1.0.0", 20_000), "OK");
  }

  /** A jar as the release pipeline makes it: its manifest names the main class and the version. */
  static Path jar(Path file, String main, String version) throws Exception {
    var manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main);
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    Files.createDirectories(file.getParent());
    try (var out = new JarOutputStream(Files.newOutputStream(file), manifest)) {
      out.putNextEntry(new ZipEntry("release.txt"));
      out.write(version.getBytes(StandardCharsets.UTF_8));
    }
    return file;
  }

  /**
   * Stores the new AppUpdates in app.updates, so dispose also closes it. The installed path is the
   * file the updater treats as the current install.
   */
  private AppUpdates updates(Path installed) throws Exception {
    return edt(() -> app.updates = new AppUpdates(app, installed, new AppUpdates.HttpTransport(app.connection), false));
  }

  @Test void aNewerJarIsOfferedDownloadedAndVerifiedBeforeTheInstallerTakesOver() throws Exception {
    // The server reads the version name from the manifest's Implementation-Version and derives the
    // code from it, so the jar must carry NEXT there.
    var release = jar(temp.resolve("releases/rallelin-" + NEXT + ".jar"), "fr.brariren.desktop.Desktop", NEXT);
    System.setProperty("standin.releases", temp.resolve("releases").toString());
    app = desktop(temp.resolve("data"));
    var updates = updates(Files.writeString(Files.createDirectories(temp.resolve("app")).resolve("Rallelin.jar"), "installed"));
    edt(() -> { updates.check(true); return null; });
    var gate = dialog("Mise à jour requise", 20_000);
    assertTrue(edt(() -> texts(gate)).contains("La version " + NEXT + " est disponible."));
    // While the gate is open, access to the rest of the window is expected to be blocked.
    assertTrue(app.accessBlocked());
    press(gate, "Mettre à jour");
    until("the verified download", () -> texts(gate).contains("Fermer et mettre à jour"));
    Path staged;
    try (var folders = Files.list(temp.resolve("data"))) {
      // The verified download is expected as application.jar inside a data sub-folder whose name
      // starts with update-.
      staged = folders.filter(path -> path.getFileName().toString().startsWith("update-")).findFirst().orElseThrow().resolve("application.jar");
    }
    assertArrayEquals(Files.readAllBytes(release), Files.readAllBytes(staged));
  }

  @Test void releasesThatAreNotNewerOrFailVerificationAreNotStaged() throws Exception {
    var releases = temp.resolve("releases");
    // A jar of the current version, dated one second after the epoch. The server lists the most
    // recently modified jar first, so the later jar built below takes precedence.
    jar(releases.resolve("rallelin-" + AppVersion.NAME + ".jar"), "fr.brariren.desktop.Desktop", AppVersion.NAME).toFile().setLastModified(1_000);
    System.setProperty("standin.releases", releases.toString());
    app = desktop(temp.resolve("data"));
    var updates = updates(Files.writeString(Files.createDirectories(temp.resolve("app")).resolve("Rallelin.jar"), "installed"));
    edt(() -> { updates.check(true); return null; });
    // The current version alone must produce no offer, only this status text.
    until("no update", () -> app.status.getText().equals("Aucune mise à jour stable accessible pour cet appareil."));
    // A newer version whose main class is not the application's. The test expects its download to
    // be refused and nothing to be staged.
    var foreign = jar(releases.resolve("other-" + NEXT + ".jar"), "other.Main", NEXT);
    edt(() -> { updates.check(true); return null; });
    var gate = dialog("Mise à jour requise", 20_000);
    press(gate, "Mettre à jour");
    until("the refusal", () -> texts(gate).contains("La mise à jour n’a pas pu être préparée.") && texts(gate).contains("Réessayer"));
    try (var folders = Files.list(temp.resolve("data"))) {
      assertFalse(folders.anyMatch(path -> path.getFileName().toString().startsWith("update-")));
    }
    // Offline checks on a hand-made manifest: a hash of all zeros must make verify throw
    // IOException, and a download URL on another host must make artifact throw
    // IllegalArgumentException.
    var manifest = new JSONObject().put("version_name", NEXT).put("version_code", AppVersion.CODE + 1).put("jar", new JSONObject()
      .put("url", "/downloads/x.jar").put("size_bytes", Files.size(foreign)).put("sha256", "0".repeat(64)));
    assertThrows(java.io.IOException.class, () -> AppUpdates.verify(foreign, manifest));
    assertThrows(IllegalArgumentException.class, () -> AppUpdates.artifact(manifest.put("jar", manifest.getJSONObject("jar")
      .put("url", "https://elsewhere.example/downloads/x.jar"))));
  }

  @Test void thePrivateTestVersionIsOfferedToTheOwnerOfAFullBundleOnly() throws Exception {
    if (!BundleUpdate.platform().endsWith("-x64")) System.setProperty("os.arch", "amd64"); // private bundles: x64 (and mac-arm64) only
    // A 64-character hex revision written into the candidate's bundle.json.
    var revision = "ab".repeat(32);
    // The candidate zip holds bundle.json (next version code, this platform, the revision) and the
    // jar, both under one top folder. The server serves the newest zip from releases/candidate.
    var candidate = Files.createDirectories(temp.resolve("releases/candidate")).resolve("candidate.zip");
    try (var zip = new ZipOutputStream(Files.newOutputStream(candidate))) {
      zip.putNextEntry(new ZipEntry("Rallelin/bundle.json"));
      zip.write(new JSONObject().put("version_code", AppVersion.CODE + 1).put("platform", BundleUpdate.platform())
        .put("revision", revision).toString().getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("Rallelin/Rallelin.jar"));
      zip.write(Files.readAllBytes(jar(temp.resolve("next.jar"), "fr.brariren.desktop.Desktop", NEXT)));
    }
    System.setProperty("standin.releases", temp.resolve("releases").toString());
    // Opens the catalogue as the owner, whose profile id is used as "alex" below.
    app = owner(temp.resolve("data"));
    var transport = new AppUpdates.HttpTransport(app.connection);
    // No parental grant: the owner is answered 423 parent_required, which still reveals the entry; other profiles are refused.
    assertTrue(transport.candidateAccess(app.connection.token, "alex"));
    assertFalse(transport.candidateAccess(app.connection.token, "sam"));

    // A jar installed on its own, with no bundle.json beside it. Its entry must answer that the
    // full package is needed.
    var plain = jar(temp.resolve("plain/Rallelin.jar"), "fr.brariren.desktop.Desktop", AppVersion.NAME);
    var jarOnly = updates(plain);
    var hidden = edt(() -> new SettingsPanel(app, 2));
    press(hidden, "Installer la version de test privée");
    until("jar only", () -> app.status.getText().equals("Installez le paquet complet RALLELIN pour tester une version privée."));
    edt(() -> { jarOnly.close(); return null; });

    // The same jar copied into a folder with a bundle.json whose revision differs from the
    // candidate's, so the updater sees a full bundle.
    var bundled = Files.copy(plain, Files.createDirectories(temp.resolve("Rallelin")).resolve("Rallelin.jar"));
    Files.writeString(bundled.resolveSibling("bundle.json"), new JSONObject().put("revision", "cd".repeat(32)).toString());
    updates(bundled);
    var settings = edt(() -> new SettingsPanel(app, 2));
    // The entry only becomes visible once the updater has learnt of the candidate, so the test
    // waits for it.
    until("the entry", () -> button(settings, "Installer la version de test privée").isVisible());
    press(settings, "Installer la version de test privée");
    var gate = dialog("Version de test privée", 20_000);
    assertNotNull(gate, () -> app.status.getText());
    var shown = edt(() -> texts(gate));
    assertTrue(shown.contains("Essayer la prochaine version") && shown.contains("La version " + NEXT + " est disponible."), shown);
    press(gate, "Annuler");
    // Cancelling must close the gate and lift the access block.
    until("the cancel", () -> !gate.isDisplayable() && !app.accessBlocked());
  }
}
