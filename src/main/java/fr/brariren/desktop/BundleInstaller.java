/*
 * Takes five arguments: the running application's process id, the install root, the staged bundle,
 * the data directory and a transaction JSON file. main holds a lock on the root for the whole run.
 * install checks the locations and waits for the old process. It copies extra files into the stage
 * and records the transaction on disk before moving anything. Then it swaps the directories and
 * polls for an acknowledgement file holding the expected revision. movedOld and movedNew track how
 * far the swap got, so a failure undoes exactly those moves and restarts the old bundle.
 */
package fr.brariren.desktop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * External updater. It waits for the running application to exit, swaps the
 * staged bundle into place and rolls back if the new version does not
 * acknowledge its startup.
 */
public final class BundleInstaller {

    /**
     * Copies into the new bundle's resources every old top-level entry that is neither a known
     * bundle file nor already present. When the old bundle had the BRARIREN launchers, copies of
     * the new Rallelin launchers are made under those older names. A symbolic link aborts the
     * install, which happens before the transaction file exists or any directory moves.
     */
    static void preserveExtras(Path source, Path target) throws Exception {
        var known = Set.of("runtime", "media", "licenses", "runtime-versions.json", "bundle.json",
                "brariren-desktop.jar", "BRARIREN.exe", "BRARIREN", "Rallelin.jar", "Rallelin.exe",
                "Rallelin", "launch.sh", "icon.png", "LICENSE", "THIRD-PARTY.md", "README.md");
        var oldResources = BundleUpdate.resources(source);
        var newResources = BundleUpdate.resources(target);
        for (var aliases : new String[][] {{"BRARIREN.exe", "Rallelin.exe"}, {"BRARIREN", "Rallelin"}}) {
            if (Files.isRegularFile(oldResources.resolve(aliases[0]))
                    && Files.isRegularFile(newResources.resolve(aliases[1]))) {
                Files.copy(newResources.resolve(aliases[1]), newResources.resolve(aliases[0]),
                        StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
        try (var children = Files.list(oldResources)) {
            for (var child : children.toList()) {
                if (known.contains(child.getFileName().toString())
                        || Files.exists(newResources.resolve(child.getFileName()))) {
                    continue;
                }
                if (Files.isDirectory(child)) {
                    BundleUpdate.copyTree(child, newResources.resolve(child.getFileName()));
                } else if (!Files.isSymbolicLink(child)) {
                    Files.copy(child, newResources.resolve(child.getFileName()),
                            StandardCopyOption.COPY_ATTRIBUTES);
                } else {
                    throw new IllegalStateException("Unmanaged symbolic link");
                }
            }
        }
    }

    /**
     * Retries an atomic move up to 30 times, 500 ms apart (about 15 seconds), and then rethrows
     * the last failure.
     */
    static void move(Path source, Path destination) throws Exception {
        Exception last = null;
        for (var attempt = 0; attempt < 30; attempt++) {
            try {
                Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE);
                return;
            } catch (Exception exception) {
                last = exception;
                Thread.sleep(500);
            }
        }
        throw last;
    }

    public static void main(String[] argument) throws Exception {
        if (argument.length != 5) {
            throw new IllegalArgumentException();
        }
        var root = Path.of(argument[1]).toAbsolutePath().normalize();
        // A null lock means another update holds the root. The lock is released when install
        // returns or throws.
        try (var lock = BundleRecovery.lock(root)) {
            if (lock == null) {
                throw new IllegalStateException("An update is already running");
            }
            install(argument);
        }
    }

    private static void install(String[] argument) throws Exception {
        var root = Path.of(argument[1]).toAbsolutePath();
        var stage = Path.of(argument[2]).toAbsolutePath();
        var data = Path.of(argument[3]).toAbsolutePath();
        var transaction = new JSONObject(Files.readString(Path.of(argument[4])));
        // The stage must share the root's parent, so the moves stay within one directory. The data
        // directory must lie outside the root, because the root is moved away.
        if (!stage.getParent().equals(root.getParent()) || data.startsWith(root)
                || Files.isSymbolicLink(root)) {
            throw new IllegalArgumentException("Unsafe installation location");
        }
        var parent = ProcessHandle.of(Long.parseLong(argument[0]));
        if (parent.isPresent()) {
            // If the old process has not exited within 90 seconds, the timeout aborts the install
            // before anything has changed.
            parent.get().onExit().get(90, TimeUnit.SECONDS);
        }
        var backup = root.resolveSibling("." + root.getFileName()
                + "-previous-" + UUID.randomUUID());
        var pendingFile = BundleUpdate.transaction(root);
        var acknowledgement = root.resolveSibling("." + root.getFileName() + "-update.ok");
        // A leftover transaction file marks an earlier run that never finished, and this run will
        // not proceed over it.
        if (Files.exists(pendingFile)) {
            throw new IllegalStateException("Previous update requires recovery");
        }
        preserveExtras(root, stage);
        // The record keeps the root, stage, backup and data paths, the previous jar's hash and
        // revision, and this helper's pid and start time.
        transaction.put("schema", 2).put("root", root.toString())
                .put("data", data.toString()).put("stage", stage.toString())
                .put("previous_jar_sha256", UpdateInstaller.hash(BundleUpdate.application(root)))
                .put("previous_revision",
                        BundleUpdate.installed(BundleUpdate.application(root)).optString("revision"))
                .put("helper_started_at", ProcessHandle.current().info()
                        .startInstant().orElseThrow().toEpochMilli())
                .put("backup", backup.toString()).put("helper_pid", ProcessHandle.current().pid())
                .put("helper_directory", Path.of(argument[4]).toAbsolutePath().getParent().toString());
        // CREATE_NEW fails if another transaction file appeared meanwhile.
        Files.writeString(pendingFile, transaction.toString(), StandardOpenOption.CREATE_NEW);
        // A stale acknowledgement is removed, so only one written by the newly started application
        // counts.
        Files.deleteIfExists(acknowledgement);

        var movedOld = false;
        var movedNew = false;
        Process runtime = null;
        try {
            move(root, backup);
            movedOld = true;
            move(stage, root);
            movedNew = true;
            runtime = start(root, data);
            var acknowledged = false;
            // Polls for up to 60 seconds (120 x 500 ms) and stops early if the new process exits.
            // The file must contain exactly the transaction's revision.
            for (var attempt = 0; attempt < 120; attempt++) {
                if (Files.isRegularFile(acknowledgement)
                        && Files.readString(acknowledgement).equals(transaction.getString("revision"))) {
                    acknowledged = true;
                    break;
                }
                if (!runtime.isAlive()) {
                    break;
                }
                Thread.sleep(500);
            }
            if (!acknowledged) {
                throw new IllegalStateException("New application did not acknowledge startup");
            }
        } catch (Exception exception) {
            // The new process gets five seconds to stop before it is killed.
            if (runtime != null && runtime.isAlive()) {
                runtime.destroy();
                if (!runtime.waitFor(5, TimeUnit.SECONDS)) {
                    runtime.destroyForcibly().waitFor();
                }
            }
            // The new bundle is moved aside before the backup returns to the root, and only then
            // deleted. movedNew implies movedOld.
            if (movedNew) {
                var failed = root.resolveSibling("." + root.getFileName()
                        + "-failed-" + UUID.randomUUID());
                move(root, failed);
                if (movedOld) {
                    move(backup, root);
                }
                BundleUpdate.deleteTree(failed);
            } else if (movedOld) {
                move(backup, root);
            }
            // With the transaction cleared, the restored bundle is started again and the original
            // failure is rethrown.
            Files.deleteIfExists(pendingFile);
            Files.deleteIfExists(acknowledgement);
            start(root, data);
            throw exception;
        }
        try {
            // The new version is already running and acknowledged, so a cleanup failure is only
            // reported and the previous installation stays on disk.
            BundleRecovery.committed(root, transaction);
        } catch (Exception cleanupFailure) {
            System.err.println("Previous installation retained for safe startup cleanup");
        }
    }

    /**
     * Launches the bundled runtime: javaw on Windows, java elsewhere. It passes the data directory
     * as a system property, discards all output and points VLC_PLUGIN_PATH at the bundled media
     * plugins.
     */
    static Process start(Path root, Path data) throws Exception {
        var resources = BundleUpdate.resources(root);
        var platform = BundleUpdate.platform();
        var executable = resources.resolve(platform.startsWith("windows-")
                ? "runtime/bin/javaw.exe" : "runtime/bin/java");
        var process = new ProcessBuilder(executable.toString(), "--enable-native-access=ALL-UNNAMED",
                "-Dbrariren.data=" + data, "-jar", BundleUpdate.application(root).toString())
                .directory(resources.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        process.environment().put("VLC_PLUGIN_PATH", resources.resolve("media/plugins").toString());
        return process.start();
    }
}
