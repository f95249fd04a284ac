/*
 * Shared helpers for replacing a complete desktop bundle. They cover platform naming, locating the
 * install root, resources and jar for each platform layout, deciding whether a release offers a
 * different bundle, and validating a downloaded archive. unpack checks size and SHA-256 before
 * extracting, enforces path, count, duplicate and size limits, then checks bundle.json, the jar,
 * the runtime and executable bits. treeHash, copyTree and deleteTree walk directory trees, and
 * hashing and copying refuse symlinks. confirmStarted runs when a build launches: it writes the ok
 * marker when the running jar is the transaction's new build and native discovery succeeds, waits
 * for the helper, then hands off to BundleRecovery.afterStartup.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.NativeDiscovery;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared layout, extraction, validation and copy helpers for complete desktop bundles. */
final class BundleUpdate {
    static final long MAX_ZIP = 800L * 1024 * 1024;
    /**
     * Cap on total decompressed bytes across all entries in unpack (2,500 MiB). It is checked
     * after every read, so extraction stops as soon as it is crossed.
     */
    static final long MAX_EXPANDED = 2_500L * 1024 * 1024;

    /**
     * Examples: Linux with amd64 gives "linux-x64", and Mac OS X on aarch64 gives "mac-arm64". Any
     * OS name not starting with Windows or Mac is treated as linux, and any other architecture
     * yields the suffix "unsupported".
     */
    static String platform() {
        String os = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String arch = osArch.equals("aarch64") || osArch.equals("arm64") ? "arm64"
            : osArch.equals("amd64") || osArch.equals("x86_64") ? "x64" : "unsupported";
        return (os.startsWith("Windows") ? "windows" : os.startsWith("Mac") ? "mac" : "linux") + "-" + arch;
    }

    /**
     * On macOS the jar lives in X.app/Contents/Resources, so three parents up reaches the .app
     * folder; elsewhere the jar's own directory is the root.
     */
    static Path root(Path jar) { return platform().startsWith("mac-") ? jar.getParent().getParent().getParent() : jar.getParent(); }
    /**
     * If the first jar name is not a regular file, the second name is returned without checking
     * that it exists; callers such as matches check it themselves.
     */
    static Path application(Path root) {
        Path resources = resources(root);
        Path app = resources.resolve("Rallelin.jar");
        return Files.isRegularFile(app) ? app : resources.resolve("brariren-desktop.jar");
    }
    static Path resources(Path root) { return platform().startsWith("mac-") ? root.resolve("Contents/Resources") : root; }

    /**
     * A missing or unreadable bundle.json yields an empty object, so revision lookups see an empty
     * string.
     */
    static JSONObject installed(Path jar) {
        try { return new JSONObject(Files.readString(jar.getParent().resolve("bundle.json"))); }
        catch (Exception legacyFullInstall) { return new JSONObject(); }
    }

    /**
     * Null when the release has no bundles object or no entry for this platform's key.
     */
    static JSONObject available(JSONObject release) {
        return release.optJSONObject("bundles") == null ? null : release.getJSONObject("bundles").optJSONObject(platform());
    }

    static boolean managed(Path jar) {
        Path parent = jar.getParent();
        return Files.isRegularFile(parent.resolve("bundle.json")) || Files.isRegularFile(parent.resolve("runtime-versions.json"));
    }

    /**
     * Requires a bundle for this platform, a release version_code at least the current VERSION, a
     * managed install and a different revision. Equal version codes still qualify when only the
     * revision changed.
     */
    static boolean needed(Path jar, JSONObject release) {
        JSONObject entry = available(release);
        return entry != null && release.optInt("version_code", 0) >= AppUpdates.VERSION && managed(jar)
            && !entry.getString("revision").equals(installed(jar).optString("revision"));
    }

    /** Rejects remote URLs that can redirect a trusted manifest to another origin. */
    static URI artifact(JSONObject entry) {
        // A relative url is resolved against the fixed origin; an absolute one is kept and must
        // then match its scheme, host and port. For example "/downloads/app-1.zip" passes, while
        // the same path with "?x=1" or on another host is rejected.
        URI origin = URI.create("https://downloads.example");
        URI url = origin.resolve(entry.getString("url"));
        if (!"https".equals(url.getScheme()) || !origin.getHost().equals(url.getHost())
            || url.getPort() != origin.getPort() || url.getUserInfo() != null
            || url.getQuery() != null || url.getFragment() != null
            || !url.getPath().matches("/downloads/[a-zA-Z0-9._-]+\\.zip")) {
            throw new IllegalArgumentException("Invalid bundle origin");
        }
        return url;
    }

    /**
     * Rejects empty names, backslashes, colons, leading slashes and any ".." segment, then
     * requires the normalized target to lie strictly inside root. For example "a/./b" becomes
     * root/a/b and passes, while "." normalizes to root itself and fails.
     */
    static Path safe(Path root, String relative) throws IOException {
        if (relative.isEmpty() || relative.contains("\\") || relative.contains(":") || relative.startsWith("/")
            || Arrays.asList(relative.split("/", -1)).contains("..")) throw new IOException("Invalid package path");
        Path target = root.resolve(relative).normalize();
        if (!target.startsWith(root) || target.equals(root)) throw new IOException("Invalid package path");
        return target;
    }

    /**
     * Size and SHA-256 are checked before anything is written. createDirectory fails if the
     * destination already exists, so extraction always starts from an empty directory.
     */
    static Path unpack(Path zip, Path destination, JSONObject release, JSONObject entry) throws Exception {
        if (Files.size(zip) != entry.getLong("size_bytes") || !UpdateInstaller.hash(zip).equals(entry.getString("sha256")))
            throw new IOException("Invalid bundle checksum");
        Files.createDirectory(destination);
        String prefix = platform().startsWith("mac-") ? "Rallelin.app/" : "Rallelin/";
        java.util.Set<String> paths = new java.util.HashSet<>();
        long expanded = 0;
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry item;
            byte[] buffer = new byte[65536];
            while ((item = in.getNextEntry()) != null) {
                // Archives may still use the previous bundle name.
                if (entries == 0 && !item.getName().startsWith(prefix)) {
                    String old = platform().startsWith("mac-") ? "BRARIREN.app/" : "BRARIREN/";
                    if (item.getName().startsWith(old)) prefix = old;
                }
                // At most 30,000 entries. Every entry must start with the prefix fixed when the
                // first entry was read.
                if (++entries > 30_000 || !item.getName().startsWith(prefix)) throw new IOException("Invalid archive root");
                String relative = item.getName().substring(prefix.length());
                // The top-level folder entry itself maps to an empty relative path and is skipped.
                if (relative.isEmpty() && item.isDirectory()) continue;
                Path output = safe(destination, relative);
                // Names are compared lower-cased, so "Lib/a" and "lib/A" count as duplicates, as
                // they would collide on case-insensitive file systems.
                if (!paths.add(relative.toLowerCase(Locale.ROOT))) throw new IOException("Duplicate archive entry");
                if (item.isDirectory()) { Files.createDirectories(output); continue; }
                Files.createDirectories(output.getParent());
                // CREATE_NEW also fails if the file somehow already exists, so no entry can
                // overwrite an earlier one.
                try (OutputStream out = Files.newOutputStream(output, StandardOpenOption.CREATE_NEW)) {
                    int size; while ((size = in.read(buffer)) != -1) {
                        expanded += size; if (expanded > MAX_EXPANDED) throw new IOException("Archive too large");
                        out.write(buffer, 0, size);
                    }
                }
            }
        }
        // The extracted bundle.json must match this platform, the manifest entry's revision and
        // the release's version_code. After that the jar is verified against the release, and a
        // java launcher and a media directory must be present.
        Path resources = resources(destination);
        JSONObject bundle = new JSONObject(Files.readString(resources.resolve("bundle.json")));
        if (!platform().equals(bundle.getString("platform"))
            || !entry.getString("revision").equals(bundle.getString("revision"))
            || release.getInt("version_code") != bundle.getInt("version_code"))
            throw new IOException("Wrong bundle version/platform");
        AppUpdates.verify(application(destination), release);
        String java = platform().startsWith("windows-") ? "runtime/bin/javaw.exe" : "runtime/bin/java";
        if (!Files.isRegularFile(resources.resolve(java)) || !Files.isDirectory(resources.resolve("media")))
            throw new IOException("Incomplete runtime");
        JSONArray executable = bundle.getJSONArray("executables");
        // Each listed executable is resolved through safe, so it cannot point outside the
        // destination. Execute permission is granted to all users, and a missing file or failed
        // permission change aborts the unpack.
        for (int i = 0; i < executable.length(); i++) {
            Path item = safe(destination, executable.getString(i));
            if (!Files.isRegularFile(item) || !item.toFile().setExecutable(true, false)) throw new IOException("Executable permission failed");
        }
        return destination;
    }

    /** Content hash of a directory tree, covering names, entry types, executable bits, sizes and bytes. */
    static String treeHash(Path root) throws Exception {
        // Paths are hashed in sorted order, so the digest does not depend on walk order. Each name
        // is prefixed by its 4-byte big-endian length, which keeps adjacent names unambiguous, and
        // separators become '/'. A directory adds 'd'; a file adds 'f', an executable flag byte,
        // its 8-byte size and its content.
        var digest = java.security.MessageDigest.getInstance("SHA-256");
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.sorted().toList()) {
                if (Files.isSymbolicLink(path)) throw new IOException("Symbolic link in prepared package");
                byte[] name = root.relativize(path).toString().replace('\\', '/').getBytes(StandardCharsets.UTF_8);
                digest.update(java.nio.ByteBuffer.allocate(4).putInt(name.length).array());
                digest.update(name);
                if (Files.isDirectory(path)) { digest.update((byte) 'd'); continue; }
                if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid prepared package entry");
                digest.update((byte) 'f');
                digest.update((byte) (Files.isExecutable(path) ? 1 : 0));
                digest.update(java.nio.ByteBuffer.allocate(8).putLong(Files.size(path)).array());
                try (InputStream input = Files.newInputStream(path)) {
                    byte[] buffer = new byte[1 << 16];
                    for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
                }
            }
        }
        return java.util.HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Files.walk yields parents before children, so directories exist before their files are
     * copied. Without REPLACE_EXISTING an existing target file makes the copy throw. A symlink
     * aborts the copy, possibly after part of the tree was written.
     */
    static void copyTree(Path source, Path target) throws IOException {
        try (java.util.stream.Stream<Path> walk = Files.walk(source)) {
            for (Path path : walk.toList()) {
                if (Files.isSymbolicLink(path)) throw new IOException("Symbolic link in installation");
                Path output = target.resolve(source.relativize(path));
                if (Files.isDirectory(path)) Files.createDirectories(output);
                else { Files.createDirectories(output.getParent());
                    Files.copy(path, output, StandardCopyOption.COPY_ATTRIBUTES); }
            }
        }
    }

    /**
     * Reverse sorted order deletes children before their parent directories. A root that does not
     * exist is a no-op.
     */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return;
        try (java.util.stream.Stream<Path> walk = Files.walk(root)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
        }
    }

    /**
     * For example, root /opt/App gives /opt/.App-update.json.
     */
    static Path transaction(Path root) { return root.resolveSibling("." + root.getFileName() + "-update.json"); }

    /**
     * The data directory comes from a system property, falling back to a hidden folder in the
     * user's home. The running jar counts as the transaction's build only when both revision and
     * hash match.
     */
    static void confirmStarted(Path appJar) throws Exception {
        Path root = root(appJar);
        Path marker = transaction(root);
        Path data = Path.of(System.getProperty("brariren.data", System.getProperty("user.home") + "/.brariren")).toAbsolutePath();
        JSONObject transaction = BundleRecovery.read(root);
        if (transaction == null) return;
        boolean currentJarIsTransaction = transaction.optString("revision").equals(installed(appJar).optString("revision"))
            && transaction.optString("jar_sha256").equals(UpdateInstaller.hash(appJar));
        if (!currentJarIsTransaction) {
            // The running build is not the transaction's new build: leave the outcome to recovery.
            BundleRecovery.afterStartup(appJar, data);
            return;
        }
        // If native discovery fails, no ok marker is written and the transaction is left for a
        // later start.
        if (!new NativeDiscovery().discover()) return;
        // The ok marker holds the accepted revision. A symlinked marker is refused, and
        // NOFOLLOW_LINKS applies to the write as well.
        Path accepted = root.resolveSibling("." + root.getFileName() + "-update.ok");
        if (Files.isSymbolicLink(accepted)) return;
        Files.writeString(accepted, transaction.getString("revision"),
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING,
            LinkOption.NOFOLLOW_LINKS);
        try {
            // Waits up to 90 seconds for the helper to exit. A timeout throws and is swallowed
            // below, leaving the remaining cleanup to a later start.
            if (BundleRecovery.helperAlive(transaction)) {
                var helper = ProcessHandle.of(transaction.getLong("helper_pid"));
                if (helper.isPresent()) helper.get().onExit().get(90, java.util.concurrent.TimeUnit.SECONDS);
            }
            // If the marker still exists after the helper exits, recovery finishes the
            // transaction. Otherwise only the work directory may remain.
            if (Files.exists(marker)) { BundleRecovery.afterStartup(appJar, data); return; }
            // The same placement checks as in recovery guard this deletion.
            Path work = Path.of(transaction.getString("helper_directory")).toAbsolutePath().normalize();
            if (work.getParent().equals(data) && work.getFileName().toString().startsWith("update-full-")
                && !Files.isSymbolicLink(work)) {
                deleteTree(work);
            }
        } catch (Exception ignored) {
            // Cleanup after a confirmed start is best effort.
        }
    }

}
