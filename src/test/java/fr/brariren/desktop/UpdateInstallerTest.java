/*
 * Compiles a real executable jar with the system Java compiler and passes UpdateInstaller.main
 * five arguments: a process id, the installed jar, the staged jar, the expected SHA-256 and the
 * data directory. A wrong hash must throw IOException and leave both files as they were. The right
 * hash must replace the installed jar, keep the old one as a .previous.jar beside it and delete
 * the staged file. It must also start the new jar, which proves it ran by writing "new" into the
 * data directory named by the brariren.data property.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateInstallerTest {
  @TempDir Path dir;

  /** Compiles one class into an executable jar whose Class-Path names the given entries. */
  static void jar(Path jar, String main, String source, List<Path> classPath) throws Exception {
    // Compiles into a fresh temporary folder beside the jar, so class files from separate calls do
    // not mix.
    Path work = Files.createTempDirectory(jar.getParent(), "javac-");
    Path file = Files.writeString(work.resolve(main.substring(main.lastIndexOf('.') + 1) + ".java"), source);
    String cp = classPath.stream().map(Path::toString).collect(Collectors.joining(File.pathSeparator));
    // A non-zero compiler result fails the test. The same entries serve as the javac class path
    // and, written as URIs separated by spaces, as the manifest Class-Path.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", work.toString(), file.toString()));
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, main);
    manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
        classPath.stream().map(p -> p.toUri().toString()).collect(Collectors.joining(" ")));
    // Only the main class file is packed, so the source must compile to that single class.
    String entry = main.replace('.', '/') + ".class";
    try (var out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
      out.putNextEntry(new JarEntry(entry));
      out.write(Files.readAllBytes(work.resolve(entry)));
    }
  }

  /**
   * Returns the id of a process that has already exited, so the installer is given a process that
   * is no longer running. It needs a "true" command on the PATH.
   */
  static String exitedPid() throws Exception {
    Process done = new ProcessBuilder("true").start();
    done.waitFor();
    return Long.toString(done.pid());
  }

  @Test
  void swapsTheJarAndRelaunchesItWithTheDataDirectoryOrKeepsTheOldJar() throws Exception {
    Path current = Files.writeString(dir.resolve("Rallelin.jar"), "old"), staged = dir.resolve("staged.jar"), data = dir.resolve("data");
    Files.createDirectory(data);
    jar(staged, "Main", "public class Main { public static void main(String[] a) throws Exception {"
        + " java.nio.file.Files.writeString(java.nio.file.Path.of(System.getProperty(\"brariren.data\"), \"started\"), \"new\"); } }", List.of());
    byte[] update = Files.readAllBytes(staged);
    String sha256 = UpdateInstaller.hash(staged);

    // Sixty-four zeros form a hash of the right length that does not match the built jar.
    assertThrows(java.io.IOException.class, () -> UpdateInstaller.main(new String[] {exitedPid(), current.toString(), staged.toString(), "0".repeat(64), data.toString()}));
    assertEquals("old", Files.readString(current));
    assertTrue(Files.exists(staged));

    UpdateInstaller.main(new String[] {exitedPid(), current.toString(), staged.toString(), sha256, data.toString()});
    assertArrayEquals(update, Files.readAllBytes(current));
    assertEquals("old", Files.readString(dir.resolve("Rallelin.previous.jar")));
    assertFalse(Files.exists(staged));
    Path started = data.resolve("started");
    // Polls up to 100 times at 100 ms, about 10 s, until the relaunched jar has written a
    // non-empty file.
    for (int i = 0; i < 100 && (!Files.exists(started) || Files.size(started) == 0); i++) Thread.sleep(100);
    assertEquals("new", Files.readString(started));
  }
}
