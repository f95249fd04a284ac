/*
 * Builds minimal bundle folders and a transaction file, then runs BundleInstaller to swap a staged
 * bundle into the installed one. Each bundle holds runtime/bin/java linked to the running JDK, a
 * bundle.json with its revision and platform, and the application jar. In the first test a
 * separate JVM swaps in a stage whose jar confirms its own start, and the test checks the root now
 * reports r2, the stage and transaction are gone and the update work folder is removed. In the
 * second the staged jar cannot start, main throws IllegalStateException and the root keeps r1.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.jna.Native;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundleInstallerTest {
  @TempDir Path dir;

  /**
   * createDirectories returns <name>/runtime/bin, so two getParent calls walk back up to <name>,
   * the bundle root.
   */
  Path bundle(String name, String revision, byte[] application) throws Exception {
    Path root = Files.createDirectories(dir.resolve(name).resolve("runtime/bin")).getParent().getParent();
    Files.createSymbolicLink(root.resolve("runtime/bin/java"), Path.of(System.getProperty("java.home"), "bin/java"));
    Files.writeString(root.resolve("bundle.json"), new JSONObject().put("revision", revision).put("platform", BundleUpdate.platform()).toString());
    Files.write(root.resolve("brariren-desktop.jar"), application);
    return root;
  }

  /**
   * The transaction names the target revision and the staged jar's hash, and lives in the
   * update-full-1 work folder that the relaunched version later removes.
   */
  Path transaction(Path stage) throws Exception {
    Path work = Files.createDirectories(dir.resolve("data/update-full-1"));
    return Files.writeString(work.resolve("transaction.json"), new JSONObject().put("revision", "r2")
        .put("jar_sha256", UpdateInstaller.hash(BundleUpdate.application(stage))).toString());
  }

  @Test
  void swapsTheBundleWhenTheNewVersionConfirmsItsStart() throws Exception {
    // The code sources of the application classes, org.json and JNA form the class path for both
    // compiling Started and running the helper JVM.
    List<Path> classPath = List.of(BundleUpdate.class, JSONObject.class, Native.class).stream()
        .map(type -> Path.of(type.getProtectionDomain().getCodeSource().getLocation().getPath())).toList();
    Path application = dir.resolve("new.jar");
    // Started passes its own jar location to confirmStarted, which is the signal the installer
    // waits for before committing the swap.
    UpdateInstallerTest.jar(application, "fr.brariren.desktop.Started", "package fr.brariren.desktop; public class Started {"
        + " public static void main(String[] a) throws Exception { BundleUpdate.confirmStarted(java.nio.file.Path.of("
        + "Started.class.getProtectionDomain().getCodeSource().getLocation().toURI())); } }", classPath);
    Path root = bundle("Rallelin", "r1", "old".getBytes());
    Path stage = bundle(".rallelin-stage-" + UUID.randomUUID(), "r2", Files.readAllBytes(application));
    Path transaction = transaction(stage);

    // Run as the program does: a separate JVM that exits once the swap is committed.
    Process helper = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin/java").toString(), "-cp",
        classPath.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator)), "fr.brariren.desktop.BundleInstaller",
        UpdateInstallerTest.exitedPid(), root.toString(), stage.toString(), dir.resolve("data").toString(), transaction.toString())
        .inheritIO().start();
    assertTrue(helper.waitFor(90, TimeUnit.SECONDS));
    assertEquals(0, helper.exitValue());
    assertEquals("r2", BundleUpdate.installed(BundleUpdate.application(root)).getString("revision"));
    assertFalse(Files.exists(stage) || Files.exists(BundleUpdate.transaction(root)));
    // The relaunched version, told its data directory, removes the update work folder.
    for (int i = 0; i < 100 && Files.exists(transaction.getParent()); i++) Thread.sleep(100);
    assertFalse(Files.exists(transaction.getParent()));
  }

  @Test
  void rollsBackWhenTheNewVersionDoesNotStart() throws Exception {
    Path root = bundle("Rallelin", "r1", "old".getBytes());
    Path stage = bundle(".rallelin-stage-" + UUID.randomUUID(), "r2", "not a jar".getBytes());
    Path transaction = transaction(stage);

    // Called in this JVM: the failed start surfaces as an exception, and the checks below show the
    // rollback restored r1 and cleared both stage and transaction.
    assertThrows(IllegalStateException.class, () -> BundleInstaller.main(new String[] {UpdateInstallerTest.exitedPid(),
        root.toString(), stage.toString(), dir.resolve("data").toString(), transaction.toString()}));
    assertEquals("r1", BundleUpdate.installed(BundleUpdate.application(root)).getString("revision"));
    assertFalse(Files.exists(stage) || Files.exists(BundleUpdate.transaction(root)));
  }
}
