/*
 * Builds an encrypted disk cache for one movie or episode that reads ahead from the provider's
 * stream URL and acts as the lease's local policy. open reports live items and unsupported formats
 * through unavailable with a reason code and returns null. Otherwise it makes a fresh AES-256 key
 * and a directory named by a random UUID under continuity, capped at 512L << 20 bytes (512 MiB).
 * The cache may read locally while lease.playable() holds and over the network while
 * lease.networkUsable() holds.
 */
package fr.brariren.desktop;

import com.rallelin.android.offline.ContinuityCache;
import com.rallelin.android.offline.ProgressiveSource;

import java.io.IOException;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;

/** The player's encrypted disk read-ahead cache, bound to the stream lease. */
final class DesktopContinuity implements StreamLease.LocalPolicy {
  final ContinuityCache cache;
  final StreamLease lease;
  final boolean localAuthorized;
  final ContinuityInput input;

  private DesktopContinuity(ContinuityCache cache, StreamLease lease, String account, Catalog.Item media, long resumeMs)
      throws Exception {
    this.cache = cache;
    this.lease = lease;
    input = new ContinuityInput(cache);
    // Offers the resume point in whole seconds, so 90,500 ms gives 90. When local play is refused,
    // this object is registered as the connected policy instead.
    localAuthorized = lease.authorizeLocal(account, media.kind(), media.id(), resumeMs / 1000, this);
    if (!localAuthorized) lease.connectedPolicy(this);
  }

  static DesktopContinuity open(Connection connection, StreamLease lease, String profileId, Connection.Playlist provider,
      Catalog.Item media, long resumeMs, Consumer<String> unavailable) throws Exception {
    if (media.kind().equals("live")) { unavailable.accept("cache_live_unsupported"); return null; }
    if (!Downloads.supported(media)) { unavailable.accept("cache_format_unsupported"); return null; }
    // Episodes are fetched under the "series" path type; other kinds use their own kind as the
    // type.
    var source = new ProgressiveSource(provider.stream(media.kind().equals("episode") ? "series" : media.kind(),
      media.id(), media.ext()), detail -> { Diagnostics.record("player", detail); unavailable.accept(detail); });
    var generator = KeyGenerator.getInstance("AES");
    generator.init(256);
    var cache = new ContinuityCache(connection.file.getParent().resolve("continuity").resolve(UUID.randomUUID().toString()).toFile(),
      generator.generateKey(), profileId + ":" + provider.id + ":" + media.kind() + ":" + media.id(), 512L << 20, source,
      new ContinuityCache.Rights() {
        @Override public boolean local() { return lease.playable(); }
        @Override public boolean network() { return lease.networkUsable(); }
      }, false);
    try {
      // Une source sans portions ni version vérifiable repasse en lecture réseau.
      cache.length();
      return new DesktopContinuity(cache, lease, provider.id, media, resumeMs);
    } catch (Exception error) {
      // Any failure, including one in the constructor, closes the cache. null is returned only
      // when the cache allows falling back to the network; otherwise the error propagates.
      cache.close();
      if (cache.networkFallbackAllowed()) return null;
      throw error;
    }
  }

  @Override public void validate() throws IOException {
    if (!cache.healthy()) throw new IOException("Cache vidéo indisponible.");
  }

  @Override public boolean valid() { return cache.healthy(); }

  @Override public void resumed() { cache.resume(); }

  boolean retire() {
    // A runtime failure while retiring counts as not retired.
    try { return input.retire(); } catch (RuntimeException error) { return false; }
  }
}
