/*
 * Caches a remote media resource on disk as AES-GCM encrypted fixed-size blocks, so playback can
 * continue from local data when the network drops. A background worker thread picks the first
 * missing block at or after the reader's current block, asks the Source for it, checks it, seals
 * it and commits it to its own file, then wakes any waiting readers. Readers block on the same
 * monitor until their block appears, a deadline passes, or the cache is offline, full, closed or
 * failed. A watchdog cuts an in-flight fetch when either authorization is withdrawn, and
 * closeAndDrain stops every thread before deleting the files.
 */
package com.rallelin.android.offline;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class ContinuityCache implements AutoCloseable, DiskContinuity {
    /**
     * Plaintext block size; a byte position maps to block index position / BLOCK, and each block
     * file holds at most BLOCK + 28 bytes.
     */
    public static final int BLOCK = 256 * 1024;
    private final File root;
    private final SecretKey key;
    private final String scope;
    private final long quota;
    private final boolean retainRead;
    private final Source source;
    private final Rights rights;
    private final Thread worker;
    private final ScheduledExecutorService watchdog =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Maps block index to plaintext length; kept sorted so snapshot can merge neighbours in order
     * and eviction can take the lowest index first.
     */
    private final SortedMap<Long,Integer> blocks = new TreeMap<>();
    /**
     * Stays -1 until the first accepted chunk reports the resource size; length() and the prefetch
     * end checks depend on it.
     */
    private long total = -1;
    /**
     * Sum of plaintext lengths of the committed blocks; it equals total once every block is
     * stored.
     */
    private long available;
    /**
     * Block index of the latest read; prefetch starts from here, and eviction only removes blocks
     * below requested - 1.
     */
    private long requested;
    private String validator;
    private boolean closed;
    private boolean fetching;
    /**
     * Set by transient network errors; readers then fail fast with Empty, and prefetch pauses
     * until resume() or a later successful fetch clears it.
     */
    private boolean offline;
    /**
     * Set when quota or disk space leaves no room for the next block; cleared when a read moves to
     * another block.
     */
    private boolean exhausted;
    private boolean waiting;
    /**
     * Sticky error: once set, check() rethrows it on every read and prefetch stops fetching.
     */
    private IOException fatal;

    public ContinuityCache(File directory, SecretKey key, String scope,
                           long quota, Source source, Rights rights)
            throws IOException { this(directory, key, scope, quota, source, rights, false); }

    public ContinuityCache(File directory, SecretKey key, String scope,
                           long quota, Source source, Rights rights, boolean retainRead)
            throws IOException {
        this.retainRead = retainRead;
        // Each stored block carries a 12-byte IV and a 16-byte GCM tag.
        if (key == null || scope == null || scope.isEmpty() ||
                quota < BLOCK + 28L || source == null || rights == null)
            throw new IllegalArgumentException();
        root = directory.getCanonicalFile();
        this.key = key;
        this.scope = scope;
        this.quota = quota;
        this.source = source;
        this.rights = rights;
        // The directory must not exist yet, so the cache always starts from an empty directory it
        // created itself.
        if (root.exists() || !root.mkdirs()) throw new IOException("Private cache unavailable");
        // Permissions are first removed for everyone, then granted back to the owner only.
        root.setReadable(false, false);
        root.setWritable(false, false);
        root.setExecutable(false, false);
        root.setReadable(true, true);
        root.setWritable(true, true);
        root.setExecutable(true, true);
        worker = new Thread(this::prefetch, "rallelin-continuity");
        worker.setDaemon(true);
        worker.start();
        // Abort an in-flight transfer as soon as either authorization is withdrawn.
        watchdog.scheduleAtFixedRate(() -> {
            boolean distantFetch;
            synchronized (this) {
                distantFetch = fetching && (!rights.network() || !rights.local());
            }
            // The flag is read under the lock, but interrupt() is called outside it, so the
            // watchdog never holds the monitor while a connection is being torn down.
            if (distantFetch) source.interrupt();
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized Snapshot snapshot() {
        if (closed) return new Snapshot(-1, 0, false, Collections.emptyList());
        // Adjacent blocks merge into byte ranges, e.g. blocks {0:262144, 1:262144, 3:1000} give
        // [0,524288] and [786432,787432].
        List<long[]> ranges = new ArrayList<>();
        for (Map.Entry<Long,Integer> entry : blocks.entrySet()) {
            long start = entry.getKey() * BLOCK;
            long end = start + entry.getValue();
            if (!ranges.isEmpty() && ranges.get(ranges.size() - 1)[1] == start)
                ranges.get(ranges.size() - 1)[1] = end;
            else ranges.add(new long[]{start, end});
        }
        return new Snapshot(total, available, fetching, ranges);
    }

    @Override
    public synchronized void resume() {
        offline = false;
        notifyAll();
    }

    @Override
    public synchronized boolean healthy() { return !closed && fatal == null; }

    @Override
    public synchronized boolean networkFallbackAllowed() { return fatal instanceof Unsupported; }

    @Override
    public synchronized IOException failure() { return fatal; }

    @Override
    public synchronized boolean waiting() { return waiting; }

    @Override
    public synchronized boolean limited() { return exhausted; }

    public synchronized long length() throws IOException {
        // Waits up to 15 s for the first chunk to set total, failing early with Empty when offline
        // or out of space.
        long deadline = System.nanoTime() + 15_000_000_000L;
        while (total < 0) {
            check();
            if (offline || exhausted || System.nanoTime() > deadline) throw new Empty();
            await();
        }
        return total;
    }

    public synchronized int read(long position, byte[] target, int offset, int length)
            throws IOException { return read(position, target, offset, length, false); }

    public synchronized int readBlocking(long position, byte[] target, int offset, int length)
            throws IOException { return read(position, target, offset, length, true); }

    private int read(long position, byte[] target, int offset, int length, boolean unboundedWait)
            throws IOException {
        // Comparing offset with target.length - length avoids the int overflow that offset +
        // length could cause.
        if (position < 0 || offset < 0 || length < 0 || offset > target.length - length)
            throw new IllegalArgumentException();
        check();
        if (length == 0) return 0;
        // Positions at or past the known end report end of stream with -1, as InputStream does.
        if (total >= 0 && position >= total) return -1;
        long index = position / BLOCK;
        // Moving to another block clears exhausted so the worker tries again; notifyAll wakes it
        // to fetch from the new index.
        if (requested != index) { requested = index; exhausted = false; }
        notifyAll();
        long deadline = System.nanoTime() + 15_000_000_000L;
        try {
            while (!blocks.containsKey(index)) {
                check();
                waiting = true;
                // A blocking read ignores offline, exhausted and the deadline, but check() still
                // ends it when the cache closes, fails or loses local rights.
                if (!unboundedWait && (offline || exhausted || System.nanoTime() > deadline)) throw new Empty();
                await();
            }
        } finally { waiting = false; }
        check();
        byte[] plain = null;
        try {
            // The file holds the 12-byte IV followed by the ciphertext and its 16-byte tag.
            byte[] payload = readFile(file(index));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(128, Arrays.copyOf(payload, 12)));
            // The AAD uses the stored plaintext length, so a block file moved to another index or
            // scope fails tag verification.
            cipher.updateAAD(aad(index, blocks.get(index)));
            plain = cipher.doFinal(payload, 12, payload.length - 12);
            // Example: position 600000 lies in block 2, so delta = 600000 - 524288 = 75712.
            int delta = (int) (position % BLOCK);
            int count = Math.min(length, plain.length - delta);
            // A position past the block's stored plaintext, possible only in the last short block,
            // leaves nothing to copy.
            if (count <= 0) throw new IOException("Invalid cached range");
            System.arraycopy(plain, delta, target, offset, count);
            return count;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            fatal = new IOException("Le cache vidéo est endommagé.");
            throw fatal;
        } finally {
            // The decrypted copy is zeroed on every path, including failure.
            if (plain != null) Arrays.fill(plain, (byte) 0);
        }
    }

    private void check() throws IOException {
        // Closing the cache or withdrawing local rights always yields Denied, which takes
        // precedence over any stored fatal error.
        if (!closed && rights.local()) { if (fatal != null) throw fatal; return; }
        throw new Denied();
    }

    private void await() throws IOException {
        // The 200 ms timeout makes waiting loops recheck rights, deadlines and state even when no
        // notifyAll arrives.
        try { wait(200); } catch (InterruptedException e) {
            Thread.currentThread().interrupt(); throw new InterruptedIOException();
        }
    }

    private File file(long index) { return new File(root, Long.toHexString(index) + ".bin"); }

    // Binds each encrypted block to its scope, index and plaintext length.
    private byte[] aad(long index, int length) {
        return (scope + ":" + index + ":" + length).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readFile(File file) throws IOException {
        // A valid file holds at least the IV and tag (28 bytes) and at most a full block plus
        // those 28 bytes.
        long length = file.length();
        if (length < 28 || length > BLOCK + 28L) throw new IOException("Invalid cached block");
        byte[] result = new byte[(int) length];
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) {
            input.readFully(result);
        }
        return result;
    }

    private void prefetch() {
        while (true) {
            long index;
            Chunk chunk = null;
            synchronized (this) {
                // The worker sleeps while closed is false and it is failed, offline, unauthorized,
                // complete or out of space; notifyAll from read, resume and close wakes it early.
                while (!closed && (fatal != null || offline || !rights.network() ||
                        !rights.local() || (total > 0 && available == total) || exhausted)) {
                    try { wait(250); } catch (InterruptedException e) { return; }
                }
                if (closed) return;
                index = requested;
                while (blocks.containsKey(index)) index++;
                // When retaining, a scan that runs past the end wraps to fill the earliest gap,
                // eventually caching the whole resource.
                if (retainRead && total > 0 && index * BLOCK >= total) {
                    index = 0;
                    while (blocks.containsKey(index)) index++;
                }
                // Nothing left to fetch ahead of the reader, so the worker idles until the read
                // position moves.
                if (total > 0 && index * BLOCK >= total) {
                    try { wait(250); } catch (InterruptedException e) { return; }
                    continue;
                }
                // Expected file size; e.g. total 600000 at index 2 gives min(262144, 75712) + 28 =
                // 75740, and before total is known a full block is assumed.
                long size = Math.min(BLOCK, total < 0 ? BLOCK : total - index * BLOCK) + 28L;
                // Evict blocks behind the read position while over quota or low on disk.
                while (!retainRead && !blocks.isEmpty() &&
                        blocks.firstKey() < requested - 1 &&
                        (available + blocks.size() * 28L + size > quota ||
                                root.getUsableSpace() < size + 64L * 1024L * 1024L)) {
                    // Only blocks below requested - 1 are evicted, so the block just before the
                    // reader and everything after it stay; retainRead disables eviction.
                    long oldest = blocks.firstKey();
                    if (!file(oldest).delete()) {
                        // A block that cannot be deleted makes the cache fatal instead of leaving
                        // an untracked file on disk.
                        fatal = new IOException("Private cache purge failed");
                        notifyAll();
                        break;
                    }
                    available -= blocks.remove(oldest);
                }
                if (fatal != null) continue;
                // Quota counts plaintext plus 28 bytes per block; if eviction cannot make room,
                // readers of missing blocks get Empty until a read moves elsewhere.
                if (available + blocks.size() * 28L + size > quota ||
                        root.getUsableSpace() < size + 64L * 1024L * 1024L) {
                    exhausted = true;
                    notifyAll();
                    continue;
                }
                fetching = true;
            }
            try {
                // Rights are rechecked outside the lock just before network I/O.
                if (!rights.network()) throw new SocketException("Network authorization unavailable");
                chunk = source.fetch(index * BLOCK, BLOCK);
                synchronized (this) {
                    if (closed) return;
                    // A chunk is accepted only with a total from 1 byte to 32 GiB, a non-empty
                    // validator and exactly the bytes that block should hold.
                    if (chunk.total <= 0 || chunk.total > 32L * 1024L * 1024L * 1024L ||
                            chunk.bytes.length != Math.min(BLOCK, chunk.total - index * BLOCK) ||
                            chunk.validator == null || chunk.validator.isEmpty())
                        throw new IOException("Source progressive non vérifiable");
                    // Once total is set, a different size or validator means the remote resource
                    // changed, which becomes a fatal error.
                    if (total >= 0 && (total != chunk.total || !validator.equals(chunk.validator)))
                        throw new IOException("La source vidéo a changé. Relancez le programme.");
                    // Rights are checked again because they may have been withdrawn during the
                    // fetch.
                    if (!rights.local()) throw new Denied();
                    if (!rights.network()) throw new SocketException("Network authorization unavailable");
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // Initializing without parameters lets the cipher generate a fresh IV, stored
                    // in front of the ciphertext.
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    cipher.updateAAD(aad(index, chunk.bytes.length));
                    byte[] sealed = cipher.doFinal(chunk.bytes);
                    // The block is written to one scratch file, synced, then renamed, so a block
                    // name only ever refers to a fully written file.
                    File temp = new File(root, "pending");
                    try (FileOutputStream output = new FileOutputStream(temp)) {
                        output.write(cipher.getIV());
                        output.write(sealed);
                        output.getFD().sync();
                    }
                    if (!temp.renameTo(file(index))) throw new IOException("Private cache commit failed");
                    // The first accepted chunk fixes total and validator; later chunks are checked
                    // against them.
                    total = chunk.total;
                    validator = chunk.validator;
                    blocks.put(index, chunk.bytes.length);
                    available += chunk.bytes.length;
                    offline = false;
                }
            } catch (SocketException | SocketTimeoutException | UnknownHostException |
                     EOFException e) {
                synchronized (this) { offline = true; }
            } catch (Exception e) {
                synchronized (this) {
                    // Denied, or any other error while network rights still hold, becomes fatal;
                    // otherwise the error came from rights being withdrawn and only marks the
                    // cache offline.
                    if (e instanceof Denied || rights.network())
                        fatal = e instanceof IOException ? (IOException) e : new IOException("Private cache unavailable");
                    else offline = true;
                }
            } finally {
                // Downloaded plaintext is zeroed whether it was committed or rejected.
                if (chunk != null) Arrays.fill(chunk.bytes, (byte) 0);
                synchronized (this) {
                    fetching = false;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Marks the cache closed first so the worker and readers stop, then shuts down the watchdog,
     * cancels the source and interrupts the worker.
     */
    @Override public boolean closeAndDrain(long timeoutMilliseconds) {
        synchronized (this) { closed = true; notifyAll(); }
        watchdog.shutdownNow();
        source.cancel();
        worker.interrupt();
        try { worker.join(timeoutMilliseconds); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the worker outlives the timeout, files are left in place and false is returned, since
        // the worker may still write.
        if (worker.isAlive()) return false;
        File[] files = root.listFiles();
        if (files != null) for (File file : files) file.delete();
        root.delete();
        return true;
    }

    @Override public void close() { closeAndDrain(15_000); }

    /**
     * Immutable view of cache progress; ranges hold [start, end) byte pairs of stored data.
     */
    public static final class Snapshot {
        public final long durationUs; public final List<long[]> timeRanges;
        public final long total; public final long available;
        public final boolean downloading; public final boolean complete;
        public final List<long[]> ranges;
        Snapshot(long total, long available, boolean downloading, List<long[]> ranges) {
            this(total, available, downloading, ranges, 0, Collections.emptyList());
        }
        Snapshot(long total, long available, boolean downloading,
                 List<long[]> ranges, long durationUs, List<long[]> timeRanges) {
            this.durationUs = durationUs;
            this.timeRanges = Collections.unmodifiableList(timeRanges);
            this.total = total; this.available = available;
            // Complete only once the size is known and every byte is stored.
            this.downloading = downloading; complete = total > 0 && available == total;
            this.ranges = Collections.unmodifiableList(ranges);
        }
    }

    /**
     * local() governs reading cached data and network() governs fetching; both are polled
     * repeatedly, not cached.
     */
    public interface Rights { boolean local(); boolean network(); }
    /**
     * fetch returns the bytes at offset; interrupt aborts the current transfer and cancel aborts
     * it permanently.
     */
    public interface Source { Chunk fetch(long offset, int wanted) throws IOException; void interrupt(); void cancel(); }
    public static final class Chunk {
        public final byte[] bytes; public final long total; public final String validator;
        public Chunk(byte[] bytes, long total, String validator) {
            this.bytes = bytes; this.total = total; this.validator = validator;
        }
    }
    /**
     * Thrown when the needed data is not cached and cannot be awaited further.
     */
    public static final class Empty extends IOException {
        public Empty() { super("Les portions disponibles ont été lues. Reconnectez-vous pour poursuivre."); }
    }
    /**
     * Signals a source that cannot serve verifiable ranges; only this failure makes
     * networkFallbackAllowed true.
     */
    public static final class Unsupported extends IOException {
        public Unsupported() { super("Source sans cache vérifiable"); }
    }
    /**
     * Thrown when local reading rights are gone or the server refuses access.
     */
    public static final class Denied extends IOException {
        public Denied() { super("L’autorisation de lecture locale n’est plus valide."); }
    }
}
