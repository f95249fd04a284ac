/*
 * Fetches byte ranges of one HTTP(S) resource for ContinuityCache, following redirects by hand and
 * checking that each reply is a strongly validated partial response covering exactly the requested
 * range. Each fetch records its open connection so interrupt() can disconnect it from another
 * thread, and cancel() also sets a flag that fails every later fetch. Diagnostics are reported as
 * short event strings through the supplied consumer.
 */
package com.rallelin.android.offline;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ProgressiveSource implements ContinuityCache.Source {
    private final URL url;
    private final Consumer<String> diagnostics;
    /**
     * Connection of the fetch in progress, or null; shared with interrupt() on other threads.
     */
    private volatile HttpURLConnection active;
    private volatile boolean cancelled;
    /**
     * Diagnostics are reported only when the status code changes from the previous response.
     */
    private int lastStatus = -1;

    public ProgressiveSource(String address) throws IOException {
        this(address, value -> {});
    }

    public ProgressiveSource(String address,
                             Consumer<String> diagnostics) throws IOException {
        this.url = safe(address);
        this.diagnostics = diagnostics;
    }

    /**
     * Accepts only http or https addresses with a host, no user info and no fragment; any parse
     * error becomes the same generic IOException.
     */
    private static URL safe(String value) throws IOException {
        try {
            URI uri = new URI(value);
            if (!Arrays.asList("http", "https").contains(uri.getScheme()) ||
                    uri.getHost() == null || uri.getUserInfo() != null ||
                    uri.getFragment() != null) throw new IOException();
            return uri.toURL();
        } catch (Exception error) { throw new IOException("Invalid media address"); }
    }

    @Override public ContinuityCache.Chunk fetch(long offset, int wanted) throws IOException {
        URL current = url;
        // One initial request plus up to five redirects; each hop is re-validated through safe().
        for (int redirect = 0; redirect < 6; redirect++) {
            if (cancelled) throw new InterruptedIOException();
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            active = connection;
            byte[] result = null;
            try {
                // Redirects are followed by hand so each target can be validated.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(5_000);
                connection.setRequestProperty("User-Agent", "RALLELIN-NativePreview/0.1");
                // Identity encoding keeps range offsets aligned with the raw resource bytes.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Example: offset 524288 and wanted 262144 request bytes=524288-786431.
                connection.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + wanted - 1));
                long opened = System.nanoTime();
                int code = connection.getResponseCode();
                if (code != lastStatus) {
                    lastStatus = code;
                    diagnostics.accept("media_http_" + code);
                    diagnostics.accept("media_open_ms_" + (System.nanoTime() - opened) /
                            1_000_000L);
                }
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("Missing media redirect");
                    URL target = safe(new URL(current, location).toExternalForm());
                    // Never downgrade from https to http.
                    if (current.getProtocol().equals("https") && !target.getProtocol().equals("https"))
                        throw new IOException("Unsafe media redirect");
                    current = target;
                    continue;
                }
                // Authorization refusals become Denied, which the cache treats as fatal.
                if (code == 401 || code == 403 || code == 409) throw new ContinuityCache.Denied();
                // A full 200 reply means the server ignored Range, so ranged caching is impossible
                // and the error allows network fallback.
                if (code == 200) {
                    diagnostics.accept("cache_range_ignored");
                    throw new ContinuityCache.Unsupported();
                }
                if (code != 206) throw new IOException("Media range refused");
                Matcher range = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                        .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!range.matches()) throw new IOException("Invalid media range");
                long start = Long.parseLong(range.group(1));
                long end = Long.parseLong(range.group(2));
                long size = Long.parseLong(range.group(3));
                String eTag = connection.getHeaderField("ETag");
                String encoding = connection.getHeaderField("Content-Encoding");
                // A missing or weak ETag cannot prove that blocks come from one version, so this
                // also allows fallback.
                if (eTag == null || eTag.startsWith("W/")) {
                    diagnostics.accept(eTag == null ? "cache_validator_absent" : "cache_validator_weak");
                    throw new ContinuityCache.Unsupported();
                }
                // Example: offset 524288, wanted 262144 and size 600000 require start 524288 and
                // end 599999, i.e. 75712 bytes.
                if (start != offset || end < start || end >= size ||
                        end - start + 1 != Math.min(wanted, size - start) ||
                        eTag == null || !eTag.matches("\"[\\x20-\\x21\\x23-\\x7e]{1,480}\"") ||
                        (encoding != null && !encoding.equalsIgnoreCase("identity")))
                    throw new IOException("Unverifiable media range");
                result = new byte[(int) (end - start + 1)];
                try (DataInputStream input =
                             new DataInputStream(connection.getInputStream())) {
                    try {
                        // Failures mid-body are rethrown as EOFException so the cache marks itself
                        // offline instead of failed.
                        input.readFully(result);
                    } catch (IOException transferInterrupted) {
                        EOFException unavailable =
                                new EOFException("Media transport interrupted");
                        unavailable.initCause(transferInterrupted);
                        throw unavailable;
                    }
                    // Any byte after the declared range means the body is larger than promised.
                    if (input.read() != -1) throw new IOException("Oversized media range");
                }
                if (cancelled) throw new InterruptedIOException();
                ContinuityCache.Chunk completed = new ContinuityCache.Chunk(result, size, eTag);
                // Clearing the local reference stops the finally block from zeroing the returned
                // bytes.
                result = null;
                return completed;
            } catch (NumberFormatException wrongRange) {
                throw new IOException("Invalid media range");
            } finally {
                // On any failure, partially read data is zeroed before the connection is released.
                if (result != null) Arrays.fill(result, (byte) 0);
                connection.disconnect();
                active = null;
            }
        }
        throw new IOException("Too many media redirects");
    }

    @Override public void interrupt() {
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect();
    }

    /**
     * The flag stops later attempts, while interrupt() breaks the current one.
     */
    @Override public void cancel() { cancelled = true; interrupt(); }
}
