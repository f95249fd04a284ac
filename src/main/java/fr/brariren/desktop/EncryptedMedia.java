/*
 * Stores a byte stream on disk as separately authenticated AES-GCM chunks of 1 MiB, so that a
 * download can be resumed after an interruption and read back at any position. Writer buffers
 * incoming bytes and seals each full chunk at the end of the file. Its finish method seals the
 * short last chunk and writes the encrypted total length into the header. Reader opens a file only
 * when that length record decrypts and matches the file size exactly. Both find a chunk at HEADER
 * + index × (CHUNK + OVERHEAD), and resumable gives the plaintext a Writer opened for append will
 * keep.
 */
package fr.brariren.desktop;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// File layout: magic, salt, encrypted total length record, then chunks stored as IV + ciphertext + tag.
final class EncryptedMedia {
  /**
   * CHUNK is the plaintext size of every chunk but the last. OVERHEAD is the 12-byte IV plus the
   * 16-byte GCM tag that each sealed block adds. HEADER is 60 = 8 magic + 16 salt + 8-byte length
   * record + that record's own 28 bytes of overhead.
   */
  static final int CHUNK = 1 << 20, OVERHEAD = 12 + 16, HEADER = 60;
  private static final byte[] MAGIC = { 'I','P','F','L','I','X',2,0 };
  /**
   * The associated data binds a block to this file's magic and salt, its chunk index and its
   * plaintext size, so a block moved to another file or position fails the tag check. The length
   * record uses index -1, which no chunk has.
   */
  private static byte[] aad(byte[] salt, long index, int size) {
    return ByteBuffer.allocate(MAGIC.length + 16 + 8 + 4).put(MAGIC).put(salt)
        .putLong(index).putInt(size).array();
  }
  private static byte[] encrypt(SecretKey key, byte[] salt, long index, byte[] data, int size)
      throws IOException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // With no parameters given, the provider generates a fresh random 12-byte IV for each call.
      // It is prefixed to the output so that decrypt can recover it; a full chunk becomes 12 +
      // 1,048,576 + 16 = 1,048,604 bytes.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      cipher.updateAAD(aad(salt, index, size));
      byte[] encrypted = cipher.doFinal(data, 0, size);
      return ByteBuffer.allocate(12 + encrypted.length).put(cipher.getIV()).put(encrypted).array();
    } catch (GeneralSecurityException cause) {
      throw new IOException("Protection du fichier indisponible.", cause);
    }
  }
  private static byte[] decrypt(SecretKey key, byte[] salt, long index, byte[] blob, int size)
      throws IOException {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Takes the IV from the first 12 bytes and expects a 128-bit tag. A mismatch of key,
      // associated data or bytes makes doFinal throw, and that is reported as an IOException.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, 12));
      cipher.updateAAD(aad(salt, index, size));
      return cipher.doFinal(blob, 12, blob.length - 12);
    } catch (GeneralSecurityException cause) {
      throw new IOException("Fichier protégé invalide ou provenant d’un autre appareil.", cause);
    }
  }
  /**
   * Leaves the file pointer at offset 24, where the length record starts, and Reader's constructor
   * relies on this. A file shorter than 24 bytes fails in readFully.
   */
  private static byte[] salt(RandomAccessFile file) throws IOException {
    byte[] magic = new byte[MAGIC.length], salt = new byte[16];
    file.seek(0); file.readFully(magic); file.readFully(salt);
    if (!Arrays.equals(magic, MAGIC)) throw new IOException("Format de téléchargement incompatible.");
    return salt;
  }
  /**
   * Counts only complete sealed chunks. For example, a file of 60 + 2 × 1,048,604 + 500 bytes
   * gives 2,097,152, and the trailing 500 bytes are not counted.
   */
  static long resumable(File file) throws IOException {
    if (!file.exists()) return 0;
    try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
      salt(source);
      if (source.length() < HEADER) throw new IOException("Fichier incomplet.");
      return ((source.length() - HEADER) / (CHUNK + OVERHEAD)) * CHUNK;
    }
  }
  /**
   * committed stays a multiple of CHUNK until finish seals a short tail, so committed / CHUNK is
   * always the next chunk index. Closing without finish leaves the length record zeroed, and
   * Reader then rejects the file.
   */
  static final class Writer extends OutputStream {
    private final RandomAccessFile file;
    private final SecretKey key;
    private final byte[] salt, buffer = new byte[CHUNK];
    private long committed;
    private int count;
    private boolean closed, finished;
    Writer(File target, SecretKey encryptionKey, boolean append) throws IOException {
      key = encryptionKey;
      file = new RandomAccessFile(target, "rw");
      try {
        // Append reuses the stored salt because the associated data of the existing chunks
        // contains it, then truncates away any partial chunk. A file shorter than HEADER is
        // started over with a new salt.
        if (append && file.length() >= HEADER) {
          salt = salt(file);
          committed = ((file.length() - HEADER) / (CHUNK + OVERHEAD)) * CHUNK;
          file.setLength(HEADER + committed / CHUNK * (CHUNK + OVERHEAD));
        } else {
          salt = new byte[16];
          new SecureRandom().nextBytes(salt);
          file.setLength(0); file.write(MAGIC); file.write(salt);
        }
        // The length record is zeroed on every open, so a resumed file can't be read until finish
        // writes a new record. The pointer then moves to where the next chunk belongs.
        file.seek(MAGIC.length + 16); file.write(new byte[8 + OVERHEAD]);
        file.seek(HEADER + committed / CHUNK * (CHUNK + OVERHEAD));
      } catch (IOException cause) { file.close(); throw cause; }
    }
    long length() { return committed + count; }
    @Override public void write(int value) throws IOException { write(new byte[] { (byte) value }, 0, 1); }
    @Override public void write(byte[] data, int offset, int length) throws IOException {
      if (closed || finished) throw new IOException("Téléchargement fermé.");
      if (offset < 0 || length < 0 || offset > data.length - length) throw new IndexOutOfBoundsException();
      while (length > 0) {
        // Takes at most what still fits in the buffer. With count 1,048,000 and a 1,000-byte
        // write, 576 bytes fill the chunk and commit it, and the next pass starts a fresh buffer
        // with the other 424.
        int used = Math.min(length, CHUNK - count);
        System.arraycopy(data, offset, buffer, count, used);
        count += used; offset += used; length -= used;
        if (count == CHUNK) commit();
      }
    }
    /**
     * Writes at the current file position, which the constructor set after the last whole chunk
     * and each commit advances. The plaintext buffer is wiped once it is sealed.
     */
    private void commit() throws IOException {
      byte[] encrypted = encrypt(key, salt, committed / CHUNK, buffer, count);
      file.write(encrypted); committed += count; Arrays.fill(buffer, (byte) 0); count = 0;
    }
    /**
     * Call it once after all writes. It seals any buffered tail, seeks back to offset 24, stores
     * the encrypted total under index -1 and syncs to disk. After that, write and finish both
     * throw.
     */
    void finish() throws IOException {
      if (closed || finished) throw new IOException("Téléchargement fermé.");
      if (count > 0) commit();
      file.seek(MAGIC.length + 16);
      byte[] size = encrypt(key, salt, -1, ByteBuffer.allocate(8).putLong(committed).array(), 8);
      file.write(size); file.getFD().sync(); finished = true;
    }
    /**
     * Can be called again safely. It wipes the buffer and closes the file whether or not finish
     * has run.
     */
    @Override public void close() throws IOException {
      if (closed) return; closed = true; Arrays.fill(buffer, (byte) 0); file.close();
    }
  }
  static final class Reader implements Closeable {
    private final RandomAccessFile file;
    private final SecretKey key;
    private final byte[] salt;
    private final long length;
    /**
     * cached holds the index of the chunk now in cache; -1 means none.
     */
    private long cached = -1;
    private byte[] cache = new byte[0];
    private boolean closed;
    Reader(File source, SecretKey encryptionKey) throws IOException {
      key = encryptionKey;
      file = new RandomAccessFile(source, "r");
      try {
        salt = salt(file);
        byte[] sized = new byte[8 + OVERHEAD];
        file.readFully(sized);
        // Decrypting fails for a file that was never finished, because its 36 record bytes are all
        // zero.
        byte[] size = decrypt(key, salt, -1, sized, 8);
        length = ByteBuffer.wrap(size).getLong(); Arrays.fill(size, (byte) 0);
        long chunks = (length + CHUNK - 1) / CHUNK;
        // The file must match the recorded length exactly. For 1,500,000 bytes, chunks is 2 and
        // the expected size is 60 + 1,500,000 + 56 = 1,500,116; an empty stream needs exactly 60
        // bytes.
        if (length < 0 || length > (1L << 41) || file.length() != HEADER + length + chunks * OVERHEAD)
          throw new IOException("Téléchargement incomplet.");
      } catch (IOException cause) { file.close(); throw cause; }
    }
    long length() { return length; }
    /**
     * Synchronized because seek, readFully and the cache are shared. It returns 0 for a
     * zero-length request and -1 at or past the end. Otherwise it crosses chunk boundaries as
     * needed and returns fewer bytes than asked only at the end of the data.
     */
    synchronized int read(long position, byte[] destination, int offset, int length) throws IOException {
      if (closed) throw new IOException("Lecture fermée.");
      if (position < 0 || offset < 0 || length < 0 || offset > destination.length - length)
        throw new IndexOutOfBoundsException();
      if (length == 0) return 0;
      if (position >= this.length) return -1;
      int copied = 0;
      while (copied < length && position < this.length) {
        long index = position / CHUNK;
        if (index != cached) {
          // With length 1,500,000 and position 1,200,000, index is 1 and the last chunk's
          // plainSize is 451,424.
          int plainSize = (int) Math.min(CHUNK, this.length - index * CHUNK);
          byte[] encrypted = new byte[plainSize + OVERHEAD];
          file.seek(HEADER + index * (CHUNK + OVERHEAD));
          // cached is reset before decrypting, so that if decrypt throws, the wiped cache is never
          // mistaken for a valid chunk.
          file.readFully(encrypted); cached = -1; Arrays.fill(cache, (byte) 0);
          cache = decrypt(key, salt, index, encrypted, plainSize); cached = index;
        }
        // In that example the offset within chunk 1 is 151,424. cache.length limits the copy to
        // the end of the chunk.
        int offsetWithin = (int) (position % CHUNK);
        int used = Math.min(length - copied, cache.length - offsetWithin);
        System.arraycopy(cache, offsetWithin, destination, offset + copied, used);
        copied += used; position += used;
      }
      return copied;
    }
    /**
     * Can be called again safely, and wipes the cached plaintext before closing the file.
     */
    @Override public synchronized void close() throws IOException {
      if (closed) return; closed = true; Arrays.fill(cache, (byte) 0); file.close();
    }
  }
}
