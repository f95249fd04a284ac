/*
 * Maps a libVLC log or error message to a short category code: an HTTP status, a content type, or
 * a missing decoder or demuxer. classifyAll splits a message starting with "incoming response:"
 * into lines and collects the distinct codes in order.
 */
package fr.brariren.desktop.media;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaEvidence {
    private MediaEvidence() { }

    public static Set<String> classifyAll(String message) {
        // Null input or input over 4096 characters yields nothing.
        if (message == null || message.length() > 4096) return Set.of();
        Set<String> classes = new LinkedHashSet<>();
        // 19 is the length of the "incoming response:\n" prefix.
        String[] lines = message.startsWith("incoming response:\n")
            ? message.substring(19).split("\\r?\\n") : new String[]{message};
        for (String line : lines) {
            String classification = classify(line);
            if (!classification.isEmpty()) classes.add(classification);
        }
        return classes;
    }

    public static String classify(String message) {
        if (message == null || message.length() > 4096) return "";
        // "HTTP/1.1 404 Not Found" gives media_http_404, and "HTTP error: 503" gives
        // media_http_503.
        Matcher status = Pattern.compile(
            "(?i)^\\s*(?:HTTP/[12](?:\\.[01])?\\s+|HTTP (?:error|response|answer)(?: code)?[: ]+)"
                + "([1-5][0-9]{2})(?:\\s.*)?$").matcher(message);
        if (status.matches()) {
            return "media_http_" + status.group(1);
        }
        // Parameters after ';' are ignored: "Content-Type: video/mp4; codecs=x" gives
        // media_type_mp4.
        Matcher type = Pattern.compile(
            "(?i)^\\s*(?:Content-Type:|content type[: ]+)\\s*"
                + "([a-z0-9.+-]+/[a-z0-9.+-]+)(?:;.*)?$").matcher(message);
        if (type.matches()) {
            return switch (type.group(1).toLowerCase(Locale.ROOT)) {
                case "application/vnd.apple.mpegurl", "application/x-mpegurl" -> "media_type_hls";
                case "application/dash+xml" -> "media_type_dash";
                case "video/mp4" -> "media_type_mp4";
                case "video/mp2t" -> "media_type_mpegts";
                case "application/json" -> "media_type_json";
                case "text/html" -> "media_type_html";
                default -> "media_type_other";
            };
        }
        // Only exact, whole-message matches count here.
        if (message.equals("no suitable decoder module")) {
            return "media_decoder_unavailable";
        }
        if (message.equals("no suitable demux module")) {
            return "media_demux_unavailable";
        }
        return "";
    }
}
