/*
 * Base class for a byte stream supplied by callback: subclasses report the size, open, fill a
 * buffer, seek to an offset and close.
 */
package fr.brariren.desktop.media;

import java.io.IOException;

public abstract class CallbackSource implements AutoCloseable {
    protected abstract long onGetSize();
    protected abstract boolean onOpen();
    protected abstract int onRead(byte[] buffer, int length) throws IOException;
    protected abstract boolean onSeek(long offset);
    protected abstract void onClose();
}
