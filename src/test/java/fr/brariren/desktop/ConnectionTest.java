/*
 * Tests Connection against the shared Household: its local store across instances, playlist rows
 * and PlaylistSnapshot revisions, pairing, leaving and revocation, version refusal, and history
 * flushing. Every connection() call points brariren.data at the same temporary folder, so a second
 * Connection reads what the first stored, as after a restart.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Household;

class ConnectionTest {
  @TempDir Path data;

  /**
   * The property is set before construction so each instance uses this test's folder.
   */
  Connection connection() throws Exception {
    System.setProperty("brariren.data", data.toString());
    return new Connection();
  }

  @Test
  void storeSurvivesANewConnection() throws Exception {
    var first = connection();
    new PlaybackSettings(first, "alex").volume(35);
    // Two profiles each get a history record; records with the profile's prefix later returns only
    // that profile's key.
    first.local("history:alex:movie:maison#101", new JSONObject().put("date_ms", 1));
    first.local("history:sam:movie:maison#101", new JSONObject().put("date_ms", 2));
    first.local("diagnostic_pending", new JSONObject().put("a", 1));
    // A removed key reads back empty from a new instance.
    first.removeLocal("diagnostic_pending");
    // Writing into the object that local() returns is not stored: both the new and the original
    // connection still read the volume of 35.
    first.local("playback:alex").put("volume", 99);
    var second = connection();
    assertEquals(35, new PlaybackSettings(second, "alex").volume());
    assertEquals(List.of("history:alex:movie:maison#101"), List.copyOf(second.records("history:alex:").keySet()));
    assertTrue(second.local("diagnostic_pending").isEmpty());
    assertEquals(35, new PlaybackSettings(first, "alex").volume());
  }

  @Test
  void playlistBuildsProviderUrlsAndRejectsBadRows() throws Exception {
    var connection = connection();
    connection.pair(Household.shared().pairingCode());
    var remote = connection.api("GET", "playlists/alex", null);
    PlaylistSnapshot.apply(connection, "alex", remote, connection.token);
    var row = remote.getJSONArray("playlists").getJSONObject(0);
    var playlist = new Connection.Playlist(row);
    assertEquals("Maison", playlist.toString());
    var stream = playlist.stream("movie", "101", "mp4");
    assertEquals("http://localhost:8089/movie/maison/m41son/101.mp4", stream);
    assertEquals(200, ((HttpURLConnection) URI.create(stream).toURL().openConnection()).getResponseCode());
    assertTrue(PlaylistSnapshot.current(connection, "alex", playlist));
    // Bumping the row's revision and applying it again makes the snapshot newer than the Playlist
    // built earlier, so current() turns false.
    row.put("revision", row.optLong("revision") + 1);
    PlaylistSnapshot.apply(connection, "alex", remote, connection.token);
    assertFalse(PlaylistSnapshot.current(connection, "alex", playlist));
    // After the playlist is deleted at its revision, a row with a higher revision is accepted
    // again and is current for a Playlist built from it.
    var removal = new JSONObject().put("playlists", new JSONArray()).put("deleted_playlists",
        new JSONArray().put(new JSONObject().put("id", row.getString("id")).put("revision", row.optLong("revision"))));
    PlaylistSnapshot.apply(connection, "alex", removal, connection.token);
    row.put("revision", row.optLong("revision") + 1);
    PlaylistSnapshot.apply(connection, "alex", remote, connection.token);
    assertTrue(PlaylistSnapshot.current(connection, "alex", new Connection.Playlist(row)));
    // A row whose url takes this get.php form makes rows() throw IllegalArgumentException.
    row.put("url", "http://localhost:8089/get.php?username=maison&password=m41son");
    assertThrows(IllegalArgumentException.class, () -> PlaylistSnapshot.rows(remote));
  }

  @Test
  void pairingLeavingAndRevocation() throws Exception {
    var household = Household.shared();
    var first = connection();
    var code = household.pairingCode();
    first.pair(code);
    assertThrows(IOException.class, () -> connection().pair(code));
    var second = connection();
    assertEquals(first.token, second.token);
    var revoked = new AtomicInteger();
    first.onRevoked = second.onRevoked = revoked::incrementAndGet;
    // The one that leaves is cleared at once; the other learns of it on its next family refresh,
    // which throws AssociationLost and clears it, and onRevoked fires once in all.
    first.leave();
    assertTrue(first.token.isEmpty() && first.detached);
    assertThrows(Connection.AssociationLost.class, second.family::refresh);
    assertTrue(second.token.isEmpty() && second.detached);
    assertEquals(1, revoked.get());
    assertTrue(connection().token.isEmpty());
    // pair() also accepts a full link carrying the code as a parameter, and the new pairing makes
    // the family known again.
    second.pair("https://foyer.example/associer?code=" + household.pairingCode() + "&from=mail");
    assertFalse(second.token.isEmpty() || second.detached);
    second.family.refresh();
    assertTrue(second.family.known());
  }

  @Test
  void refusedVersionReachesOnVersionRejected() throws Exception {
    var connection = connection();
    connection.pair(Household.shared().pairingCode());
    var decision = new AtomicReference<JSONObject>();
    connection.onVersionRejected = decision::set;
    // Raising the lowest accepted version one above AppVersion.CODE makes the refresh throw
    // VersionRejected; the property is cleared in finally so later tests see the normal version.
    System.setProperty("standin.lowest", String.valueOf(AppVersion.CODE + 1));
    try {
      assertThrows(Connection.VersionRejected.class, connection.family::refresh);
    } finally { System.clearProperty("standin.lowest"); }
    assertEquals("public_update_required", decision.get().getString("mode"));
    // A refused version keeps the pairing: the token stays set and the connection is not detached.
    assertFalse(connection.token.isEmpty() || connection.detached);
  }

  @Test
  void flushHistorySendsOnlyWhatTheServerLacks() throws Exception {
    var connection = connection();
    connection.pair(Household.shared().pairingCode());
    // On the server, accepted has the same date as locally and stale an older one (1000 against
    // 2000 here); missing is only local.
    JSONObject accepted = record("maison#101", 1_000), stale = record("maison#102", 1_000), missing = record("maison#103", 3_000);
    for (var sent : List.of(accepted, stale)) connection.api("PUT", "history/sam", sent);
    stale.put("date_ms", 2_000);
    for (var local : List.of(accepted, stale, missing))
      connection.local("history:sam:movie:" + local.getString("internal_id"), local);
    var requests = new ArrayList<URI>();
    var cookies = CookieHandler.getDefault();
    // The default CookieHandler is consulted on each HTTP request, so counting its get calls
    // counts the requests flushHistory makes; the previous handler is restored in finally.
    CookieHandler.setDefault(new CookieHandler() {
      public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) { requests.add(uri); return Map.of(); }
      public void put(URI uri, Map<String, List<String>> headers) {}
    });
    try { connection.flushHistory("sam"); } finally { CookieHandler.setDefault(cookies); }
    assertEquals(3, requests.size()); // GET history/sam, then two PUT
    var server = new ArrayList<String>();
    for (var kept : connection.api("GET", "history/sam", null).getJSONArray("history"))
      server.add(((JSONObject) kept).getString("internal_id") + "@" + ((JSONObject) kept).getLong("date_ms"));
    // Three requests were made: the history GET and PUTs for the stale and the missing record
    // only, as the accepted record is already current on the server.
    assertEquals(List.of("maison#101@1000", "maison#102@2000", "maison#103@3000"), server);
  }

  /**
   * Builds a film history row with a one-minute position in a ten-minute duration, not deleted.
   */
  static JSONObject record(String id, long date) {
    return new JSONObject().put("kind", "movie").put("internal_id", id).put("date_ms", date)
      .put("position_ms", 60_000).put("duration_ms", 600_000).put("deleted", false);
  }
}
