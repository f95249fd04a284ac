/*
 * Supplies a single 32-byte AES key for offline media, creating it on first use and keeping it in
 * the operating system's secret store. On Windows the key is a DPAPI-protected file, on macOS a
 * generic password handled through /usr/bin/security, and elsewhere an entry handled through
 * secret-tool. get is synchronized and caches the key after its first success, so later calls in
 * the process return the same object. Any failure, including a decoded key that is not 32 bytes,
 * becomes one IOException asking the user to unlock the key store.
 */
package fr.brariren.desktop;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;

final class OfflineKey {
  private static javax.crypto.SecretKey cached;

  static synchronized javax.crypto.SecretKey get(Path directory) throws java.io.IOException {
    if (cached != null) return cached;
    String os = System.getProperty("os.name").toLowerCase(java.util.Locale.ROOT);
    try {
      byte[] key;
      if (os.contains("win")) {
        Path path = directory.resolve("offline-key.dpapi");
        // An existing file is unprotected. Otherwise a new key is protected and written with
        // CREATE_NEW, so if a file appears in the meantime the write fails instead of replacing a
        // key.
        if (Files.exists(path)) key = Crypt32Util.cryptUnprotectData(Files.readAllBytes(path));
        else {
          key = random();
          Files.write(
              path, Crypt32Util.cryptProtectData(key), java.nio.file.StandardOpenOption.CREATE_NEW);
          Connection.secure(path, false);
        }
      } else if (os.contains("mac")) {
        String value =
            run(
                null,
                "/usr/bin/security",
                "find-generic-password",
                "-a",
                "offline",
                "-s",
                "fr.brariren.desktop.media",
                "-w");
        // run returns an empty string on a non-zero exit, which is treated as no stored key. A new
        // key is added through the tool's interactive mode on stdin, then read back, so the key
        // that is used is the stored one.
        if (value.isEmpty()) {
          run(
              "add-generic-password -a offline -s fr.brariren.desktop.media -w "
                  + Base64.getEncoder().encodeToString(random())
                  + "\nquit\n",
              "/usr/bin/security",
              "-i");
          value =
              run(
                  null,
                  "/usr/bin/security",
                  "find-generic-password",
                  "-a",
                  "offline",
                  "-s",
                  "fr.brariren.desktop.media",
                  "-w");
        }
        key = Base64.getDecoder().decode(value);
      } else {
        String value =
            run(
                null,
                "secret-tool",
                "lookup",
                "application",
                "fr.brariren.desktop",
                "purpose",
                "offline-media");
        // secret-tool store takes the secret from stdin; the lookup is repeated so the key that is
        // returned is the one actually stored.
        if (value.isEmpty()) {
          run(
              Base64.getEncoder().encodeToString(random()) + "\n",
              "secret-tool",
              "store",
              "--label=RALLELIN — vidéos hors connexion",
              "application",
              "fr.brariren.desktop",
              "purpose",
              "offline-media");
          value =
              run(
                  null,
                  "secret-tool",
                  "lookup",
                  "application",
                  "fr.brariren.desktop",
                  "purpose",
                  "offline-media");
        }
        key = Base64.getDecoder().decode(value);
      }
      if (key.length != 32) throw new java.io.IOException();
      // SecretKeySpec keeps its own copy of the bytes, so the raw array can be zeroed afterwards.
      cached = new javax.crypto.spec.SecretKeySpec(key, "AES");
      java.util.Arrays.fill(key, (byte) 0);
      return cached;
    } catch (Exception e) {
      throw new java.io.IOException(
          "Coffre de clés du système indisponible. Déverrouillez-le pour télécharger ou lire hors connexion.");
    }
  }

  private static byte[] random() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return key;
  }

  /**
   * Starts the command with stderr discarded, writes any UTF-8 input and closes stdin so the tool
   * sees end of input, then waits up to 45 seconds. It returns trimmed stdout, or an empty string
   * on a non-zero exit; a timeout throws, and the process is destroyed in every case.
   */
  private static String run(String input, String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    try {
      try (java.io.OutputStream out = process.getOutputStream()) {
        if (input != null) out.write(input.getBytes(StandardCharsets.UTF_8));
      }
      if (!process.waitFor(45, java.util.concurrent.TimeUnit.SECONDS)) throw new java.io.IOException();
      String result =
          new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      return process.exitValue() == 0 ? result : "";
    } finally {
      process.destroy();
    }
  }
}
