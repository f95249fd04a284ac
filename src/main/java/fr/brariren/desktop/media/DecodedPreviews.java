/*
 * A bounded store of preview thumbnails for one generation, holding at most one per 5-second
 * bucket and capping the pixel bytes at 10 MiB. Calls with another generation are ignored, and
 * every method is synchronized, so capture and lookup can run on different threads.
 */
package fr.brariren.desktop.media;

import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DecodedPreviews {
    public static final long MAX_BYTES = 10L * 1024 * 1024;
    public static final long INTERVAL_MS = 5_000;
    public record Sample(long generation, long positionMs, BufferedImage image) {}

    /**
     * Keyed by positionMs / INTERVAL_MS, so 12,300 ms falls in bucket 2; insertion order puts the
     * oldest entries first for eviction.
     */
    private final LinkedHashMap<Long, Sample> samples = new LinkedHashMap<>();
    private long generation;
    private long bytes;

    public synchronized void reset(long generation) {
        samples.clear();
        bytes = 0;
        this.generation = generation;
    }

    public synchronized boolean needs(long generation, long positionMs) {
        return generation == this.generation && positionMs >= 0 && !samples.containsKey(positionMs / INTERVAL_MS);
    }

    public synchronized void add(long generation, long positionMs, BufferedImage image) {
        if (!needs(generation, positionMs) || image == null || image.getWidth() > 160 || image.getHeight() > 90) return;
        long cost = cost(image);
        // A full 160x90 thumbnail costs 57,600 bytes, so about 182 of them fit under MAX_BYTES.
        if (cost <= 0 || cost > MAX_BYTES) return;
        // Evicts in insertion order until the new image fits.
        while (bytes + cost > MAX_BYTES && !samples.isEmpty()) {
            Iterator<Map.Entry<Long, Sample>> iterator = samples.entrySet().iterator();
            Sample oldest = iterator.next().getValue();
            bytes -= cost(oldest.image());
            iterator.remove();
        }
        samples.put(positionMs / INTERVAL_MS, new Sample(generation, positionMs, image));
        bytes += cost;
    }

    public synchronized Sample near(long generation, long targetMs) {
        if (generation != this.generation || targetMs < 0) return null;
        Sample best = null;
        // Starts at half an interval and uses <=, so an equally close sample inserted later
        // replaces an earlier one.
        long distance = INTERVAL_MS / 2;
        for (Sample candidate : samples.values()) {
            long candidateDistance = Math.abs(candidate.positionMs() - targetMs);
            if (candidateDistance <= distance) {
                best = candidate;
                distance = candidateDistance;
            }
        }
        return best;
    }

    public synchronized long bytes() { return bytes; }
    public synchronized int size() { return samples.size(); }
    private static long cost(BufferedImage image) { return (long) image.getWidth() * image.getHeight() * Integer.BYTES; }
}
