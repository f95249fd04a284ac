/*
 * Finds the version string of the running application and turns any major.minor.patch version into
 * one int code that can be compared. The name comes from the manifest's Implementation-Version
 * when packaged, otherwise from version.properties. Each source passes through code, so a
 * malformed value fails class initialization. jarName applies the same check to another jar's
 * manifest.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.JarFile;

final class AppVersion {

    static final String NAME = runningName();
    static final int CODE = code(NAME);

    private AppVersion() {
    }

    /**
     * Computes major*1,000,000 + minor*1,000 + patch, so 1.2.3 becomes 1,002,003 and codes order
     * like versions. The regex rejects signs, leading zeros and extra parts. The caps keep each
     * part out of its neighbour's digits, and the final check rejects 2147.483.648, which would
     * exceed Integer.MAX_VALUE.
     */
    static int code(String version) {
        if (version == null
                || !version.matches("(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)\\.(?:0|[1-9][0-9]*)")) {
            throw new IllegalArgumentException("Invalid application version");
        }
        // A part with more digits than a long can hold passes the regex but fails parseLong, and
        // is reported as the same invalid version.
        try {
            var parts = version.split("\\.");
            var major = Long.parseLong(parts[0]);
            var minor = Long.parseLong(parts[1]);
            var patch = Long.parseLong(parts[2]);
            if (major > 2147 || minor > 999 || patch > 999) {
                throw new IllegalArgumentException("Version component out of range");
            }
            var code = major * 1_000_000L + minor * 1_000L + patch;
            if (code > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("Version out of range");
            }
            return (int) code;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Invalid application version", error);
        }
    }

    static String jarName(Path file) throws IOException {
        try (var jar = new JarFile(file.toFile())) {
            if (jar.getManifest() == null) {
                throw new IOException("Missing application manifest");
            }
            var version = jar.getManifest().getMainAttributes()
                    .getValue("Implementation-Version");
            try {
                code(version);
            } catch (IllegalArgumentException error) {
                throw new IOException("Invalid application manifest version", error);
            }
            return version;
        }
    }

    private static String runningName() {
        var packaged = AppVersion.class.getPackage().getImplementationVersion();
        if (packaged != null) {
            code(packaged);
            return packaged;
        }

        try (var resource = AppVersion.class
                .getResourceAsStream("/fr/brariren/desktop/version.properties")) {
            if (resource == null) {
                // With neither a manifest version nor the properties resource, the version
                // defaults to 0.0.0.
                return "0.0.0";
            }
            var properties = new Properties();
            properties.load(resource);
            var name = properties.getProperty("name");
            // A missing name property gives null, which code rejects like any malformed version.
            code(name);
            return name;
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read application version", error);
        }
    }
}
