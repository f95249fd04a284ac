/*
 * Talks to the household sync API and keeps this computer's state in state.json, which holds the
 * bearer token and a "local" object of keyed records. Every sync call goes through api, which
 * sends the token and family.grant(), drops the token on a 401 and reports a refusing 426 to
 * onVersionRejected. Token and store change under this object's lock, and each change is saved to
 * disk at once. Pairing, leaving and history upload are built on api and the local record methods.
 */
package fr.brariren.desktop;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Client of the household ("foyer") sync API and the local store of this computer. */
final class Connection {
  static final class Playlist {
    final String id, name, cacheIdentity;
    private final URI url;
    private final String user, password;

    Playlist(JSONObject json) {
      id = json.getString("id"); name = json.getString("name");
      cacheIdentity = PlaylistSnapshot.fingerprint(json);
      url = URI.create(json.getString("url"));
      Map<String, String> query = new HashMap<>();
      // Values stay percent-encoded. A part without '=', or one that starts with it, is skipped,
      // and a repeated name keeps its last value.
      if (url.getRawQuery() != null) for (String part : url.getRawQuery().split("&")) {
        int equals = part.indexOf('=');
        if (equals > 0) query.put(part.substring(0, equals), part.substring(equals + 1));
      }
      user = query.getOrDefault("username", ""); password = query.getOrDefault("password", "");
      if (!"http".equals(url.getScheme()) && !"https".equals(url.getScheme()) || url.getHost() == null
          || !url.getPath().endsWith("/player_api.php") || user.isEmpty() || password.isEmpty())
        throw new IllegalArgumentException("Playlist Xtream invalide.");
    }

    String stream(String type, String id, String ext) {
      return url.getScheme() + "://" + url.getHost() + (url.getPort() < 0 ? "" : ":" + url.getPort())
        + "/" + type + "/" + user + "/" + password + "/" + id + "." + ext;
    }

    public String toString() { return name; }
  }

  static final class AssociationLost extends IOException {
    AssociationLost() { super("Cet appareil n’est plus associé au foyer."); }
  }

  static final class VersionRejected extends IOException {
    final JSONObject decision;
    VersionRejected(JSONObject decision) { super("Version refusée"); this.decision = decision; }
  }

  final Path file; final FamilyControls family; final Premium premium;
  /**
   * An empty token means not associated. api reads it without the lock, and detached turns true
   * when a 401 or leave ends the association.
   */
  volatile String token; volatile boolean detached;
  volatile Runnable onRevoked = () -> {}, onEntitlementsChanged = () -> {};
  volatile Consumer<JSONObject> onVersionRejected = decision -> {};
  /**
   * The "local" object of state.json, guarded by this object's lock and handed out only as copies.
   */
  private final JSONObject store;

  Connection() throws IOException {
    Path directory = Path.of(System.getProperty("brariren.data", System.getProperty("user.home") + "/.brariren"))
      .toAbsolutePath().normalize();
    Files.createDirectories(directory);
    secure(directory, true);
    file = directory.resolve("state.json");
    // With no file, the token is "" and the store starts empty; a malformed file makes the
    // constructor throw.
    JSONObject state = Files.isRegularFile(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    token = state.optString("token");
    store = state.optJSONObject("local", new JSONObject());
    if (!Files.isRegularFile(file)) save();
    family = new FamilyControls(this);
    premium = new Premium(this);
  }

  private synchronized void save() throws IOException {
    // The temporary file is restricted before the token is written to it, so a failed write or
    // move leaves the previous state.json in place. After a successful move, deleteIfExists finds
    // nothing to delete.
    Path temporary = Files.createTempFile(file.getParent(), "state-", ".tmp");
    try {
      secure(temporary, false);
      Files.writeString(temporary, new JSONObject().put("token", token).put("local", store).toString());
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temporary); }
  }

  /** Stores a new token: the computer joins the household. */
  synchronized void associate(String token) throws IOException {
    this.token = token; detached = false; save();
  }

  JSONObject api(String method, String path, JSONObject body) throws Exception {
    String sent = token;
    try {
      // The answer is capped at 64 MiB and is expected to be a JSON object.
      return (JSONObject) request("https://streaming-app.example/api/sync/" + path, method, body, sent,
        family.grant(), 64 * 1024 * 1024);
    } catch (AssociationLost lost) {
      synchronized (this) {
        // A late answer to a former association leaves the current one alone.
        if (sent.isEmpty() || !sent.equals(token)) throw lost;
        token = ""; detached = true; save();
      }
      // Runs after the lock is released; the 401 is then still thrown to the caller.
      onRevoked.run();
      throw lost;
    } catch (VersionRejected rejected) {
      onVersionRejected.accept(rejected.decision);
      throw rejected;
    }
  }

  /**
   * For URLs outside the sync API: the same request checks and size limit, but no parent header
   * and none of api's token handling or callbacks.
   */
  static Object fetch(String url, String method, JSONObject body, String token, int maxBytes) throws Exception {
    return request(url, method, body, token, "", maxBytes);
  }

  private static Object request(String url, String method, JSONObject body, String token, String parent, int maxBytes)
      throws Exception {
    HttpURLConnection request = (HttpURLConnection) URI.create(url).toURL().openConnection();
    request.setRequestMethod(method);
    if (token != null && !token.isEmpty()) request.setRequestProperty("Authorization", "Bearer " + token);
    if (!parent.isEmpty()) request.setRequestProperty("X-Rallelin-Parent", parent);
    request.setRequestProperty("User-Agent", "RALLELIN-Desktop/" + AppVersion.NAME);
    request.setUseCaches(false);
    // A 3xx answer is not followed, so it lands in the non-2xx branch as an error.
    request.setInstanceFollowRedirects(false);
    request.setConnectTimeout(10_000);
    request.setReadTimeout(30_000);
    VersionAccess.headers(request);
    try {
      if (body != null) {
        request.setDoOutput(true);
        request.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream output = request.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      }
      int status = request.getResponseCode();
      if (status == 401) throw new AssociationLost();
      if (status < 200 || status > 299) {
        VersionRejected rejected = versionRefusal(status, errorBody(request));
        throw rejected != null ? rejected : new IOException("HTTP " + status + " " + url);
      }
      try (InputStream input = request.getInputStream()) {
        // Reading one byte past the limit tells a body of exactly maxBytes apart from a longer
        // one: with maxBytes 10, eleven bytes read means the body is too large.
        byte[] bytes = input.readNBytes(maxBytes + 1);
        if (bytes.length > maxBytes) throw new IOException("Réponse trop volumineuse : " + url);
        String text = new String(bytes, StandardCharsets.UTF_8);
        // A blank body gives an empty object; otherwise the first JSON value is returned, which
        // may be an object, an array or a scalar.
        return text.isBlank() ? new JSONObject() : new JSONTokener(text).nextValue();
      }
    } finally { request.disconnect(); }
  }

  static String encode(String value) {
    // URLEncoder writes a space as '+', and a literal '+' is already %2B, so only spaces change:
    // "a b+c" becomes "a%20b%2Bc".
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  static String errorBody(HttpURLConnection request) {
    try (InputStream input = request.getErrorStream()) {
      // Reads at most 65,536 bytes; a missing error stream or a read failure gives "".
      return input == null ? "" : new String(input.readNBytes(65_536), StandardCharsets.UTF_8);
    } catch (IOException error) { return ""; }
  }

  /** The decision carried by a 426 answer, or null when the answer is no version refusal. */
  static VersionRejected versionRefusal(int status, String body) {
    // A missing or non-boolean allowed, or a body that is not a JSON object, gives null.
    if (status != 426) return null;
    try {
      JSONObject decision = new JSONObject(body);
      return Boolean.FALSE.equals(decision.opt("allowed")) ? new VersionRejected(decision) : null;
    } catch (JSONException notJson) { return null; }
  }

  static void secure(Path path, boolean directory) throws IOException {
    // Non-POSIX file systems are left as they are. Directories keep the execute bit so they can
    // still be entered.
    if (path.getFileSystem().supportedFileAttributeViews().contains("posix"))
      Files.setPosixFilePermissions(path, PosixFilePermissions.fromString(directory ? "rwx------" : "rw-------"));
  }

  synchronized JSONObject local(String key) {
    // Copies through text, so edits made by callers never reach the store; an absent key gives an
    // empty object.
    return new JSONObject(store.optJSONObject(key, new JSONObject()).toString());
  }

  synchronized void local(String key, JSONObject value) throws IOException {
    // If save fails, the in-memory store already holds the new value.
    store.put(key, new JSONObject(value.toString())); save();
  }

  synchronized void removeLocal(String key) throws IOException {
    if (store.remove(key) != null) save();
  }

  synchronized Map<String, JSONObject> records(String keyPrefix) {
    Map<String, JSONObject> result = new TreeMap<>();
    for (String key : store.keySet()) if (key.startsWith(keyPrefix)) result.put(key, local(key));
    return result;
  }

  /** Redeems a six-digit code, or the code of a pasted personal link, for a token. */
  void pair(String codeOrLink) throws Exception {
    // A plain code has no query, so it is sent as typed after trimming; for a link, the last code=
    // parameter is decoded and used. Input that is not a valid URI, such as one containing a
    // space, makes URI.create throw.
    String code = codeOrLink.trim(), query = URI.create(code).getRawQuery();
    if (query != null) for (String part : query.split("&"))
      if (part.startsWith("code=")) code = URLDecoder.decode(part.substring(5), StandardCharsets.UTF_8);
    associate(api("POST", "devices/pair", new JSONObject().put("code", code).put("device", "Ordinateur")).getString("token"));
  }

  void leave() throws Exception {
    // If this call fails, the local token stays, unless api itself dropped it on a 401.
    api("POST", "devices/leave", null);
    synchronized (this) { token = ""; detached = true; save(); }
  }

  /** Sends again the progress records of this profile that the server does not hold yet. */
  void flushHistory(String profile) throws Exception {
    // Maps kind:internal_id to the newest date_ms the server holds, with a missing date counting
    // as 0.
    Map<String, Long> accepted = new HashMap<>();
    JSONArray remote = api("GET", "history/" + encode(profile), null).getJSONArray("history");
    for (int index = 0; index < remote.length(); index++) {
      JSONObject record = remote.getJSONObject(index);
      accepted.merge(record.getString("kind") + ":" + record.getString("internal_id"), record.optLong("date_ms"), Math::max);
    }
    // Sends one PUT per local record that is newer than the server copy; a record the server lacks
    // is compared with -1, so it is always sent. With the server holding movie:42 at 1000, a local
    // record at 1500 is sent and one at 900 is skipped. A failed PUT stops the loop.
    for (JSONObject record : records("history:" + profile + ":").values())
      if (record.optLong("date_ms") > accepted.getOrDefault(record.getString("kind") + ":" + record.getString("internal_id"), -1L))
        api("PUT", "history/" + encode(profile), record);
  }
}
