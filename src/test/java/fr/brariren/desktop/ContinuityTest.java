/*
 * Checks DesktopContinuity.open, which for an item being played either returns a local cache the
 * player reads from or returns null and reports a reason. Each test holds a StreamLease on the
 * playlist in try-with-resources around the calls. The first opens a provider film, compares the
 * first bytes read with a direct download, checks the preload bar text and expects retire to empty
 * the continuity folder. The second serves three kinds of response from a local HttpServer and
 * expects each to fall back with its own message and leave no cache files.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContinuityTest {
  @TempDir Path temp;

  /**
   * Looks a playlist up by id in the profile's playlists and fails with the missing id as the
   * message.
   */
  private static JSONObject row(Connection connection, String id) throws Exception {
    var rows = connection.api("GET", "playlists/alex", null).getJSONArray("playlists");
    for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i);
    throw new AssertionError(id);
  }

  /**
   * Acquires with a no-op callback and returns the lease so the caller's try-with-resources closes
   * it.
   */
  private static StreamLease lease(Connection connection, String playlist) throws Exception {
    var lease = new StreamLease(connection, "alex", playlist, "play");
    lease.acquire(() -> {});
    return lease;
  }

  @Test void cacheOpensOnAProviderFilmAndFeedsThePlayer() throws Exception {
    var connection = StandIn.paired(temp.resolve("cache"));
    var provider = new Connection.Playlist(row(connection, "maison"));
    var film = Catalog.normalized(connection.api("GET", "catalog/alex/maison/movie", null)).stream()
      .filter(item -> item.id().equals("101")).findFirst().orElseThrow();
    byte[] expected;
    // The expected bytes come straight from the provider, to compare with what the cache serves.
    try (var stream = new URL(provider.stream("movie", "101", film.ext())).openStream()) { expected = stream.readAllBytes(); }
    try (var lease = lease(connection, "maison")) {
      var continuity = DesktopContinuity.open(connection, lease, "alex", provider, film, 0, reason -> {});
      assertNotNull(continuity);
      assertTrue(continuity.localAuthorized);
      assertTrue(continuity.input.onOpen());
      assertEquals(expected.length, continuity.input.onGetSize());
      var buffer = new byte[4096];
      // onRead may return fewer bytes than the buffer, so only the bytes read are compared.
      int read = continuity.input.onRead(buffer, buffer.length);
      assertArrayEquals(Arrays.copyOf(expected, read), Arrays.copyOf(buffer, read));
      var preload = new PreloadBar();
      preload.update(continuity);
      assertTrue(preload.snapshot().available > 0);
      assertTrue(preload.text().startsWith("Cache ") && preload.text().endsWith(" · lecture locale autorisée"), preload.text());
      assertTrue(continuity.retire());
      assertArrayEquals(new String[0], temp.resolve("cache/continuity").toFile().list());
    }
  }

  @Test void uncacheableSourcesFallBackToTheNetwork() throws Exception {
    var body = new byte[1000];
    var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Paths ending in /2.mp4 get a 206 with a weak ETag; every other path gets a plain 200 that
    // ignores the requested range.
    server.createContext("/", exchange -> {
      if (exchange.getRequestURI().getPath().endsWith("/2.mp4")) {
        exchange.getResponseHeaders().add("ETag", "W/\"v1\"");
        exchange.getResponseHeaders().add("Content-Range", "bytes 0-999/1000");
        exchange.sendResponseHeaders(206, body.length);
      } else exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    var connection = StandIn.paired(temp.resolve("fallback"));
    // Pointing the playlist url at the local server, on a port the system chose, sends the stream
    // requests there.
    var provider = new Connection.Playlist(row(connection, "maison")
      .put("url", "http://localhost:" + server.getAddress().getPort() + "/player_api.php?username=u&password=p"));
    try (var lease = lease(connection, "maison")) {
      var label = new AtomicReference<String>();
      for (var id : new String[] {"1", "2", "301"}) {
        // Reset for each id, and only reasons with a message are kept, so each assertion sees its
        // own item's outcome: id 1 gets the ignored range, id 2 the weak validator, and live item
        // 301 the unsupported live case.
        label.set(null);
        var item = new Catalog.Item("t", id, id.equals("301") ? "live" : "movie", id.equals("301") ? "ts" : "mp4", "", 0, 0, 0);
        assertNull(DesktopContinuity.open(connection, lease, "alex", provider, item, 0,
          reason -> { if (CacheAvailability.message(reason) != null) label.set(CacheAvailability.message(reason)); }));
        assertEquals(CacheAvailability.message(switch (id) {
          case "1" -> "cache_range_ignored"; case "2" -> "cache_validator_weak"; default -> "cache_live_unsupported"; }), label.get());
      }
      assertArrayEquals(new String[0], temp.resolve("fallback/continuity").toFile().list());
    } finally { server.stop(0); }
  }
}
