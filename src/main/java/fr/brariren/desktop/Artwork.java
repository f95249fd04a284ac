/*
 * Downloads poster and wide images from http(s) URLs on a small daemon pool and keeps the decoded
 * results in memory. get is meant to be called while painting. It returns a cached image or null
 * at once, and on a miss it queues a download. When the download finishes, the owner repaints, so
 * its next get finds the image. The cache, pending and failed collections are shared with the
 * workers and guarded by this object's monitor. Failed URLs are not retried for two minutes.
 */
package fr.brariren.desktop;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class Artwork {

    /**
     * The access-ordered map drops the least recently used image once more than 160 are held.
     */
    private final Map<String, BufferedImage> cache = new LinkedHashMap<>(128, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, BufferedImage> eldest) {
            return size() > 160;
        }
    };
    private final Set<String> pending = new HashSet<>();
    /**
     * Maps a key to the epoch-millisecond time before which it is not fetched again.
     */
    private final Map<String, Long> failed = new HashMap<>();
    /**
     * Four fixed threads with a queue of 80. Further tasks are rejected, and get handles that.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(80), task -> {
                var thread = new Thread(task, "RALLELIN-images");
                thread.setDaemon(true);
                return thread;
            });

    synchronized BufferedImage get(String url, boolean wide, JComponent owner) {
        if (url == null || url.isBlank()) {
            return null;
        }
        // The same URL is decoded at different sizes, so each size gets its own entry.
        var key = (wide ? "wide:" : "poster:") + url;
        // Only non-null images are stored. The get call also refreshes the entry's place in the
        // eviction order.
        if (cache.containsKey(key)) {
            return cache.get(key);
        }
        // A key already downloading, or still in its failure back-off, is not queued again.
        if (pending.contains(key) || failed.getOrDefault(key, 0L) > System.currentTimeMillis()) {
            return null;
        }
        pending.add(key);
        try {
            pool.execute(() -> {
                BufferedImage image = null;
                try {
                    image = read(url, wide ? 1280 : 300);
                } catch (Exception ignored) {
                }
                // Worker results go back into the shared maps under the same monitor that get
                // holds.
                synchronized (Artwork.this) {
                    pending.remove(key);
                    if (image != null) {
                        cache.put(key, image);
                    } else {
                        // The whole failure map is cleared once it passes 500 entries, which
                        // bounds its growth at the cost of forgetting back-offs.
                        if (failed.size() > 500) {
                            failed.clear();
                        }
                        failed.put(key, System.currentTimeMillis() + 120_000L);
                    }
                }
                // Repaints on the event thread, so the owner calls get again and picks up the
                // image or another null.
                SwingUtilities.invokeLater(owner::repaint);
            });
        } catch (RejectedExecutionException ignored) {
            // With the queue full, the key is released so a later paint can try again.
            pending.remove(key);
        }
        return null;
    }

    /**
     * Follows at most three redirects itself and refuses any redirect from https to http. A fourth
     * redirect status falls through to the non-200 check and fails. The loop stops, and the method
     * throws, when the scheme is not http or https, the host is missing or user info is present.
     */
    static BufferedImage read(String url, int maximumDimension) throws Exception {
        var uri = URI.create(url);
        HttpURLConnection connection = null;
        try {
            for (var redirects = 0; Set.of("https", "http").contains(uri.getScheme())
                    && uri.getHost() != null && uri.getUserInfo() == null; redirects++) {
                connection = (HttpURLConnection) uri.toURL().openConnection();
                connection.setConnectTimeout(5_000);
                connection.setReadTimeout(7_000);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("User-Agent", "RALLELIN-Desktop/" + AppVersion.NAME);
                var status = connection.getResponseCode();
                if (status >= 300 && status < 400 && redirects < 3) {
                    var location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException();
                    }
                    var redirected = uri.resolve(location);
                    if (uri.getScheme().equals("https") && !redirected.getScheme().equals("https")) {
                        throw new IOException();
                    }
                    connection.disconnect();
                    uri = redirected;
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK
                        || connection.getContentLengthLong() > 8_388_608) {
                    throw new IOException();
                }
                // Reading one byte past the 8 MiB limit detects oversized bodies whose length was
                // not announced in advance.
                byte[] data;
                try (var input = connection.getInputStream()) {
                    data = input.readNBytes(8_388_609);
                }
                if (data.length > 8_388_608) {
                    throw new IOException();
                }
                try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
                    var readers = ImageIO.getImageReaders(input);
                    if (!readers.hasNext()) {
                        throw new IOException();
                    }
                    var reader = readers.next();
                    try {
                        reader.setInput(input);
                        // The size comes from the image header before any pixels are decoded, so
                        // very large images are refused cheaply.
                        var width = reader.getWidth(0);
                        var height = reader.getHeight(0);
                        if (width < 1 || height < 1 || width > 10_000 || height > 10_000
                                || (long) width * height > 30_000_000L) {
                            throw new IOException();
                        }
                        var parameters = reader.getDefaultReadParam();
                        // Integer division gives the subsampling step. A 4000x3000 poster with
                        // maximum 300 uses step 13 and decodes about 308x231, so the result can
                        // slightly exceed the maximum.
                        var step = Math.max(1, Math.max(width, height) / maximumDimension);
                        parameters.setSourceSubsampling(step, step, 0, 0);
                        return reader.read(0, parameters);
                    } finally {
                        reader.dispose();
                    }
                }
            }
            throw new IOException("Unsupported image");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    void close() {
        // Interrupts running downloads and drops queued ones.
        pool.shutdownNow();
    }
}
