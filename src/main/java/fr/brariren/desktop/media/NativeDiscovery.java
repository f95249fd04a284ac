/*
 * Loads libvlc through JNA once and caches it in the static API field. It searches in order: a
 * "media" directory beside the jar, then VLC_HOME and the platform install roots, and finally the
 * bare library name "vlc". Every successful load passes through validate, which accepts only VLC 3
 * and stores the result. CORE holds a libvlccore handle that is loaded before libvlc wherever an
 * explicit path is used, except on macOS. discover reports the outcome as a boolean instead of an
 * exception.
 */
package fr.brariren.desktop.media;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds VLC in the "media" directory next to the application jar, in VLC_HOME, in the platform
 * installation directories or on the system library path.
 */
public final class NativeDiscovery {
  private static LibVlc API;
  private static NativeLibrary CORE;

  /**
   * LinkageError covers JNA's UnsatisfiedLinkError, and RuntimeException covers the
   * IllegalStateException from validate, so any load or version failure gives false.
   */
  public boolean discover() {
    try {
      api();
      return true;
    } catch (LinkageError | RuntimeException exception) {
      return false;
    }
  }

  /**
   * Synchronized so that concurrent first calls cannot load twice. A failure leaves API null, so
   * the next call retries the whole search.
   */
  static synchronized LibVlc api() {
    if (API != null) return API;

    Path bundled = bundled();
    // A bundled directory has no fallback: a load or version failure here escapes api() without
    // trying installed copies.
    if (bundled != null) {
      Map<String, String> options = Map.of("string-encoding", "UTF-8");
      NativeLibrary.addSearchPath("libvlccore", bundled.toString());
      NativeLibrary.addSearchPath("libvlc", bundled.toString());
      NativeLibrary.addSearchPath("vlc", bundled.toString());
      if (Platform.isWindows()) {
        CORE = NativeLibrary.getInstance(bundled.resolve("libvlccore.dll").toString(), options);
        return validate(Native.load(bundled.resolve("libvlc.dll").toString(), LibVlc.class, options));
      }
      // Outside Windows, the bundled libraries sit in a "lib" subdirectory, with .dylib on macOS
      // and .so elsewhere.
      Path lib = bundled.resolve("lib");
      String suffix = Platform.isMac() ? ".dylib" : ".so";
      CORE = NativeLibrary.getInstance(lib.resolve("libvlccore" + suffix).toString(), options);
      return validate(Native.load(lib.resolve("libvlc" + suffix).toString(), LibVlc.class, options));
    }

    List<Path> roots = new ArrayList<>();
    String home = System.getenv("VLC_HOME");
    // A blank VLC_HOME is ignored instead of becoming a relative path.
    if (home != null && !home.isBlank()) roots.add(Path.of(home));
    if (Platform.isWindows()) {
      for (String variable : new String[] {"ProgramFiles", "ProgramW6432"}) {
        String program = System.getenv(variable);
        if (program != null) roots.add(Path.of(program, "VideoLAN", "VLC"));
      }
    } else if (Platform.isMac()) {
      roots.add(Path.of("/Applications/VLC.app/Contents/MacOS/lib"));
      roots.add(Path.of(System.getProperty("user.home"), "Applications/VLC.app/Contents/MacOS/lib"));
    }
    // These search paths serve the final name-based load below.
    for (Path root : roots) {
      NativeLibrary.addSearchPath("vlc", root.toString());
      NativeLibrary.addSearchPath("libvlc", root.toString());
      NativeLibrary.addSearchPath("libvlccore", root.toString());
    }

    Map<String, String> options = Map.of("string-encoding", "UTF-8");
    if (Platform.isWindows()) {
      // A root is tried only when libvlccore.dll exists there. A link error moves on to the next
      // root, but a version mismatch throws and ends the search.
      for (Path root : roots) {
        if (Files.isRegularFile(root.resolve("libvlccore.dll"))) {
          try {
            CORE = NativeLibrary.getInstance(root.resolve("libvlccore.dll").toString(), options);
            return validate(Native.load(root.resolve("libvlc.dll").toString(), LibVlc.class, options));
          } catch (UnsatisfiedLinkError ignored) {
            // Search the next installation root.
          }
        }
      }
    }
    // On macOS only libvlc.dylib is loaded by path, so CORE stays null.
    if (Platform.isMac()) {
      for (Path root : roots) {
        if (Files.isRegularFile(root.resolve("libvlc.dylib"))) {
          try {
            return validate(
                Native.load(root.resolve("libvlc.dylib").toString(), LibVlc.class, options));
          } catch (UnsatisfiedLinkError ignored) {
            // Search the next installation root.
          }
        }
      }
    }
    // Linux always ends here, as does any platform whose roots all failed; errors propagate to the
    // caller.
    return validate(Native.load("vlc", LibVlc.class, options));
  }

  /**
   * Returns null when the code source is a class directory rather than a jar file, when there is
   * no "media" directory, or on any exception.
   */
  private static Path bundled() {
    try {
      Path jar = Path.of(NativeDiscovery.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      if (!Files.isRegularFile(jar)) return null;
      Path resources = jar.getParent().resolve("media");
      return Files.isDirectory(resources) ? resources.toAbsolutePath() : null;
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * For example, "3.0.20" passes and "4.0.0" throws; API is set only when the check passes.
   */
  private static LibVlc validate(LibVlc loaded) {
    if (!loaded.libvlc_get_version().startsWith("3.")) {
      throw new IllegalStateException("VLC 3 est nécessaire.");
    }
    API = loaded;
    return API;
  }
}
