/*
 * Exposes an encrypted file as a seekable byte stream for media playback. Every callback is
 * synchronized on the instance, so reads, seeks and close share one reader and one position safely
 * between threads. Closing drops the reader, and a later open creates a new one.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.CallbackSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.crypto.SecretKey;

/** Playback source that reads an encrypted media file through a single synchronized reader. */
final class ProtectedMedia extends CallbackSource implements AutoCloseable {
    private final File file;
    private final SecretKey key;
    private EncryptedMedia.Reader reader;
    private long position;

    ProtectedMedia(Path encrypted, SecretKey key) throws IOException {
        this.file = encrypted.toFile();
        this.key = key;
        this.reader = new EncryptedMedia.Reader(file, key);
    }

    @Override
    protected synchronized long onGetSize() {
        // Reports -1 for the size once the reader has been closed.
        return reader == null ? -1 : reader.length();
    }

    @Override
    protected synchronized boolean onOpen() {
        try {
            // Reopening after close builds a new reader; every open restarts at byte zero.
            if (reader == null) reader = new EncryptedMedia.Reader(file, key);
            position = 0;
            return true;
        } catch (IOException error) {
            return false;
        }
    }

    @Override
    protected synchronized int onRead(byte[] buffer, int requested) throws IOException {
        int read = reader.read(position, buffer, 0, requested);
        if (read > 0) position += read;
        // A negative result from the reader is reported as 0 bytes, and the position moves only on
        // a positive read.
        return read < 0 ? 0 : read;
    }

    @Override
    protected synchronized boolean onSeek(long offset) {
        // An offset equal to the length is allowed, which places the position exactly at the end.
        if (reader == null || offset < 0 || offset > reader.length()) return false;
        position = offset;
        return true;
    }

    @Override
    protected void onClose() {
        close();
    }

    /**
     * Safe to call more than once: a close error is ignored and the reader is cleared, so onOpen
     * can recreate it.
     */
    @Override
    public synchronized void close() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
        }
    }
}
