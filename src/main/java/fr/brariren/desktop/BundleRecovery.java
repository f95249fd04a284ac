/*
 * Recovers from an interrupted full-bundle replacement using a JSON transaction marker that sits
 * beside the install root, under an exclusive lock on a sibling lock file. afterStartup takes the
 * lock and reads the marker. It does nothing while the recorded helper process is still running.
 * Otherwise it validates every recorded path and checks, by jar hash and revision, whether the new
 * or the previous build is actually installed. It persists a commit or abort decision through
 * writeState before deleting leftover backup or stage trees, the ok marker and the marker itself,
 * so an interrupted run resumes with the same choice. committed uses the same record-then-delete
 * order, and Lock is the handle that releases the file lock and closes its channel.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Detects and safely reverses an incomplete full-version replacement after an unexpected failure, without trusting symlinks.
 */
final class BundleRecovery {
    private BundleRecovery() {
    }

    /**
     * For a root such as /opt/App the lock file is /opt/.App-update.lock. Returns null instead of
     * waiting when the lock is busy. The channel is closed on every path that does not hand it to
     * a Lock, so a busy or failed attempt leaves no open handle.
     */
    static Lock lock(Path root) throws IOException {
        Path lockPath = root.resolveSibling("." + root.getFileName() + "-update.lock");
        if (Files.isSymbolicLink(lockPath)) throw new IOException("Unsafe update lock");
        FileChannel channel = FileChannel.open(lockPath, StandardOpenOption.CREATE,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
        try {
            // Non-blocking; a null result means another process holds the lock.
            FileLock held = channel.tryLock();
            if (held == null) {
                channel.close();
                return null;
            }
            return new Lock(channel, held);
        } catch (OverlappingFileLockException alreadyHeld) {
            // Reached when this JVM already holds an overlapping lock on the same file; treated
            // like a busy lock.
            channel.close();
            return null;
        } catch (IOException | RuntimeException failure) {
            channel.close();
            throw failure;
        }
    }

    /**
     * Returns null when the marker is absent, is not a regular file (a symlink counts as not
     * regular here) or exceeds 8192 bytes. Malformed JSON becomes an IOException, so callers stop
     * rather than act on a half-read state.
     */
    static org.json.JSONObject read(Path root) throws IOException {
        Path marker = BundleUpdate.transaction(root);
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || Files.size(marker) > 8192) return null;
        try {
            return new org.json.JSONObject(Files.readString(marker));
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid update transaction", invalid);
        }
    }

    /**
     * A live process with the recorded pid counts as the helper only if its start time in epoch
     * milliseconds equals helper_started_at, which guards against a reused pid. When no start time
     * was recorded (0), or the OS reports none, any live process with that pid is accepted.
     */
    static boolean helperAlive(org.json.JSONObject transaction) {
        var helper = ProcessHandle.of(transaction.optLong("helper_pid", -1));
        if (helper.isEmpty() || !helper.get().isAlive()) return false;
        long expected = transaction.optLong("helper_started_at", 0);
        return expected == 0 || helper.get().info().startInstant()
                .map(start -> start.toEpochMilli() == expected).orElse(true);
    }

    /**
     * True only when root is a real directory, hash is 64 lowercase hex digits, the jar and a
     * bundle.json of at most 64 KiB are regular files, and revision, platform and the jar's hash
     * all agree. Malformed bundle.json propagates as a runtime exception.
     */
    static boolean matches(Path root, String hash, String revision) throws Exception {
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                || !hash.matches("[a-f0-9]{64}")) return false;
        Path jar = BundleUpdate.application(root);
        Path metadata = jar.getParent().resolve("bundle.json");
        if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)
                || !Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)
                || Files.size(metadata) > 65_536) return false;
        var bundle = new org.json.JSONObject(Files.readString(metadata));
        return revision.equals(bundle.optString("revision"))
                && BundleUpdate.platform().equals(bundle.optString("platform"))
                && hash.equals(UpdateInstaller.hash(jar));
    }

    /**
     * Accepts a recorded path only if it sits in the same parent directory as root, is not a
     * symlink, and its name is the literal prefix followed by exactly 36 lowercase hex or hyphen
     * characters, the shape of a UUID string.
     */
    private static Path sibling(Path root, String value, String prefix) throws IOException {
        Path path = Path.of(value).toAbsolutePath().normalize();
        if (!path.getParent().equals(root.getParent())
                || !path.getFileName().toString().matches(java.util.regex.Pattern.quote(prefix) + "[a-f0-9-]{36}")
                || Files.isSymbolicLink(path)) throw new IOException("Unsafe recovery path");
        return path;
    }

    /**
     * The state is written to a temporary file in the same directory, forced to disk, then
     * atomically renamed over the marker, so a crash leaves either the old marker or the complete
     * new one. After a successful move the finally block finds nothing to delete; it only removes
     * the temporary file when a step failed.
     */
    static void writeState(Path root, org.json.JSONObject transaction) throws Exception {
        Path temporary = Files.createTempFile(root.getParent(), ".rallelin-update-state-", ".tmp");
        try {
            byte[] bytes = transaction.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try (FileChannel output = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                java.nio.ByteBuffer source = java.nio.ByteBuffer.wrap(bytes);
                while (source.hasRemaining()) output.write(source);
                output.force(true);
            }
            Files.move(temporary, BundleUpdate.transaction(root),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * The commit mark is persisted before anything is deleted. If deletion is interrupted,
     * afterStartup sees cleanup "commit" and accepts a partly deleted backup instead of requiring
     * it to still match the previous build.
     */
    static void committed(Path root, org.json.JSONObject transaction) throws Exception {
        transaction.put("cleanup", "commit");
        writeState(root, transaction);
        BundleUpdate.deleteTree(Path.of(transaction.getString("backup")));
        Files.deleteIfExists(root.resolveSibling("." + root.getFileName() + "-update.ok"));
        Files.deleteIfExists(BundleUpdate.transaction(root));
    }

    /**
     * Returns true only after cleanup has finished. It returns false when the lock is busy, there
     * is no marker, the helper is alive, the schema is not 2, or the installed state is not one it
     * can resolve. It throws when the recorded root or data directory differs or when a recorded
     * path fails validation. The jar argument is first reduced to the install root.
     */
    static boolean afterStartup(Path jar, Path data) throws Exception {
        jar = BundleUpdate.root(jar).toAbsolutePath().normalize();
        data = data.toAbsolutePath().normalize();
        try (Lock lock = lock(jar)) {
            if (lock == null) return false;
            var transaction = read(jar);
            if (transaction == null || helperAlive(transaction)
                    || transaction.optInt("schema") != 2) return false;
            // Compared as exact normalized strings, so a marker that names another installation or
            // data directory is refused.
            if (!jar.toString().equals(transaction.optString("root"))
                    || !data.toString().equals(transaction.optString("data")))
                throw new IOException("Recovery installation mismatch");
            Path backup = sibling(jar, transaction.getString("backup"),
                    "." + jar.getFileName() + "-previous-");
            Path stage = sibling(jar, transaction.getString("stage"), ".rallelin-stage-");
            // The work directory must be a direct child of the data directory with the
            // update-full- prefix and must not be a symlink. A data directory inside the install
            // root is refused outright.
            Path work = Path.of(transaction.getString("helper_directory")).toAbsolutePath().normalize();
            if (!work.getParent().equals(data) || !work.getFileName().toString().startsWith("update-full-")
                    || Files.isSymbolicLink(work) || data.startsWith(jar)) throw new IOException("Unsafe recovery work directory");
            String newHash = transaction.getString("jar_sha256");
            String newRevision = transaction.getString("revision");
            String oldHash = transaction.getString("previous_jar_sha256");
            String oldRevision = transaction.getString("previous_revision");
            boolean installedNew = matches(jar, newHash, newRevision);
            boolean installedOld = matches(jar, oldHash, oldRevision);
            // Neither build matches, so the installation is in an unknown state and is left
            // untouched.
            if (!installedNew && !installedOld) return false;
            String mark = transaction.optString("cleanup");
            if (!mark.isEmpty() && !mark.equals("commit") && !mark.equals("abort")) return false;
            // An existing decision must agree with what is installed; for example, mark "commit"
            // while only the previous jar is present stops recovery.
            if ((mark.equals("commit") && !installedNew) || (mark.equals("abort") && !installedOld)) return false;
            // A leftover backup may be removed only when the new build is installed. Before a
            // commit has been recorded, it must also still be an intact copy of the previous
            // build.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)
                    && (!installedNew || (!mark.equals("commit") && !matches(backup, oldHash, oldRevision)))) return false;
            // Symmetric rule for the stage: it may be removed only when the previous build is
            // installed and, before an abort is recorded, it must still hold the complete new
            // build.
            if (Files.exists(stage, LinkOption.NOFOLLOW_LINKS)
                    && (!installedOld || (!mark.equals("abort") && !matches(stage, newHash, newRevision)))) return false;
            // When both builds match (identical hash and revision), installedNew wins and the
            // decision is commit.
            transaction.put("cleanup", installedNew ? "commit" : "abort");
            writeState(jar, transaction);
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) BundleUpdate.deleteTree(backup);
            if (Files.exists(stage, LinkOption.NOFOLLOW_LINKS)) BundleUpdate.deleteTree(stage);
            Files.deleteIfExists(jar.resolveSibling("." + jar.getFileName() + "-update.ok"));
            Files.delete(BundleUpdate.transaction(jar));
            // A failure here is swallowed and the method still reports success, because the
            // transaction itself is already resolved.
            try {
                BundleUpdate.deleteTree(work);
            } catch (IOException helperStillHoldsFiles) {
                // Removing the work directory is best effort.
            }
            return true;
        }
    }

    /**
     * close releases the file lock first, and the finally block closes the channel even when
     * release throws.
     */
    static final class Lock implements AutoCloseable {
        private final FileChannel channel;
        private final FileLock held;

        private Lock(FileChannel channel, FileLock held) {
            this.channel = channel;
            this.held = held;
        }

        @Override
        public void close() throws IOException {
            try {
                held.release();
            } finally {
                channel.close();
            }
        }
    }
}
