/*
 * Feeds a media callback source by reading a cache at a tracked byte offset. onOpen reads the
 * length and rewinds to 0; onRead reads from the offset and advances it; onSeek moves it within 0
 * to length. Once retire() has run through close() or onClose(), later opens fail, reads throw and
 * seeks are refused.
 */
package fr.brariren.desktop;

import com.rallelin.android.offline.ContinuityCache;

import fr.brariren.desktop.media.CallbackSource;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Media input that reads directly from a Continuity cache. */
final class ContinuityInput extends CallbackSource {
    private final ContinuityCache cache;
    private final AtomicBoolean retired = new AtomicBoolean();
    private long position;
    /**
     * Stays -1 until a successful open, so before that every seek is refused.
     */
    private long length = -1;

    ContinuityInput(ContinuityCache cache) {
        this.cache = cache;
    }

    @Override
    protected long onGetSize() {
        return length;
    }

    @Override
    protected synchronized boolean onOpen() {
        if (retired.get()) {
            return false;
        }
        try {
            length = cache.length();
            position = 0;
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    @Override
    protected synchronized int onRead(byte[] buffer, int count) throws IOException {
        if (retired.get()) {
            throw new IOException("Cache fermé");
        }
        // The offset advances only by positive counts, and a negative result is reported as 0
        // bytes read.
        int read = cache.readBlocking(position, buffer, 0, count);
        if (read > 0) {
            position += read;
        }
        return read < 0 ? 0 : read;
    }

    @Override
    protected synchronized boolean onSeek(long requested) {
        if (retired.get() || requested < 0 || requested > length) {
            return false;
        }
        position = requested;
        return true;
    }

    @Override
    protected void onClose() {
        retire();
    }

    /**
     * Not synchronized, so it sets the flag without waiting for the monitor held by a blocked
     * read. close() and onClose() ignore the drain result.
     */
    boolean retire() {
        retired.set(true);
        return cache.closeAndDrain(15_000);
    }

    @Override
    public void close() {
        retire();
    }
}
