/*
 * Runs as a separate program that waits for the running application to exit, swaps its jar for a
 * verified download and starts it again. replace checks the staged jar's SHA-256, copies it beside
 * the target, keeps a backup and writes a marker holding the expected hash before moving the copy
 * over the target. confirmStarted deletes the backup and marker only when the marker matches the
 * jar's current hash. If the restart fails, main restores the backup and removes the marker.
 */
package fr.brariren.desktop;

import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

/** Remplace l'application une fois l'ancien processus terminé, puis la relance. */
public final class UpdateInstaller {
    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters,
     * the form compared with the expected hash and stored in the marker.
     */
    static String hash(Path file) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        try (var input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) != -1;) sha256.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(sha256.digest());
    }

    static void move(Path source, Path target) throws IOException {
        try {
            // Falls back to a plain replacing move where the file system cannot move atomically.
            Files.move(source, target, REPLACE_EXISTING, ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source, target, REPLACE_EXISTING);
        }
    }

    static Path replace(Path current, Path staged, String expectedHash) throws Exception {
        if (!hash(staged).equals(expectedHash)) throw new IOException("Update integrity check failed");
        // The working copy is created in the target's own directory, so the final move stays
        // within that directory.
        Path work = Files.createTempFile(current.getParent(), ".brariren-update-", ".jar");
        Path previous = backup(current);
        try {
            Files.copy(staged, work, REPLACE_EXISTING);
            // The copy is hashed again so a faulty copy never reaches the target.
            if (!hash(work).equals(expectedHash)) throw new IOException("Copy integrity check failed");
            Files.copy(current, previous, REPLACE_EXISTING);
            // The marker is written before the move, so a jar started after a successful move
            // finds it.
            Files.writeString(pending(current), expectedHash);
            IOException last = null;
            // The target may still be locked after the old process exits, so the move is retried
            // up to 20 times, 500 ms apart (about ten seconds), before the last error is thrown.
            for (int attempt = 0; attempt < 20; attempt++) {
                try { move(work, current); return previous; }
                catch (IOException locked) { last = locked; Thread.sleep(500); }
            }
            throw last;
        } finally { Files.deleteIfExists(work); }
    }

    static Path backup(Path current) {
        String name = current.getFileName().toString();
        // Assumes a four-character extension: "app.jar" gives "app.previous.jar", and a name
        // shorter than four characters makes substring throw.
        return current.resolveSibling(name.substring(0, name.length() - 4) + ".previous.jar");
    }

    static Path pending(Path current) {
        return current.resolveSibling(current.getFileName() + ".update-pending");
    }

    static void confirmStarted(Path current) throws Exception {
        Path task = pending(current), legacy = current.resolveSibling(current.getFileName() + ".previous");
        if (Files.exists(task, LinkOption.NOFOLLOW_LINKS)) {
            // A link, a size other than 64 bytes or a hash that differs from the current jar
            // leaves the backup and marker in place.
            if (Files.isSymbolicLink(task) || Files.size(task) != 64 || !hash(current).equals(Files.readString(task))) return;
            Files.deleteIfExists(backup(current));
            deleteLegacy(legacy);
            Files.delete(task);
        } else deleteLegacy(legacy);
    }

    private static void deleteLegacy(Path legacy) throws IOException {
        if (!Files.isRegularFile(legacy, LinkOption.NOFOLLOW_LINKS)) return;
        try (var archive = new JarFile(legacy.toFile())) {
            var manifest = archive.getManifest();
            // The file is deleted only if it is a jar whose manifest names this application's main
            // class; a file that is not a zip is kept.
            if (manifest == null || !"fr.brariren.desktop.Desktop".equals(manifest.getMainAttributes().getValue("Main-Class"))) return;
        } catch (ZipException notJar) {
            return;
        }
        Files.deleteIfExists(legacy);
    }

    public static void main(String[] args) throws Exception {
        // Arguments are the old process id, target jar, staged jar, expected hash, and data
        // directory passed to the relaunched application.
        if (args.length != 5) throw new IllegalArgumentException();
        long pid = Long.parseLong(args[0]);
        Path current = Path.of(args[1]), staged = Path.of(args[2]);
        var process = ProcessHandle.of(pid);
        // Waits at most 90 seconds; a process still running then makes get throw before anything
        // is replaced.
        if (process.isPresent()) process.get().onExit().get(90, TimeUnit.SECONDS);
        Path previous = replace(current, staged, args[3]);
        Path java = Path.of(System.getProperty("java.home"), "bin",
                System.getProperty("os.name").startsWith("Windows") ? "javaw.exe" : "java");
        try {
            new ProcessBuilder(java.toString(), "-Dbrariren.data=" + args[4], "-jar", current.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException failed) {
            // A failed launch puts the backup back, drops the marker and tries once more with the
            // old jar before rethrowing.
            Files.copy(previous, current, REPLACE_EXISTING);
            Files.deleteIfExists(pending(current));
            new ProcessBuilder(java.toString(), "-Dbrariren.data=" + args[4], "-jar", current.toString()).start();
            throw failed;
        }
        // The staged download is removed only after the new version has launched.
        Files.deleteIfExists(staged);
    }
}
