// STAND-IN, not the real service: the household ("foyer") server and its neighbour hosts as RALLELIN calls them,
// for the tests (in-process, Household.shared()) and for stubs/run. It serves them from stubs/data/household.json and
// its own state: TLS on 127.0.0.1:443 by Host header, the video provider on localhost:8089. The state is kept in memory,
// or with -Dstandin.state=FILE (stubs/run) what the household keeps (paired computers, favourites, history) in FILE.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Household {
  private static final char[] PASSWORD = "standin".toCharArray();
  private static final List<String> FEATURES = List.of("multiple_profiles", "multiple_playlists", "downloads",
      "local_history", "auto_next", "cloud_history");
  private static Household shared;

  private final JSONObject seed;
  private final Map<String, JSONObject> items = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  private final Set<String> codes = new HashSet<>(), features = new HashSet<>();
  private final Map<String, String> tokens = new HashMap<>(), reports = new HashMap<>();
  private final Map<String, JSONObject> sessions = new HashMap<>(), grants = new HashMap<>(), leases = new HashMap<>();
  private final Map<String, Map<String, JSONObject>> favorites = new HashMap<>(), history = new HashMap<>();
  private final Map<Path, String> etags = new ConcurrentHashMap<>();
  private final Path state = System.getProperty("standin.state") == null ? null : Path.of(System.getProperty("standin.state"));
  private int wrongPins, revision;
  private long lockedUntil;

  private Household() throws IOException {
    seed = new JSONObject(Files.readString(Path.of("stubs/data/household.json")));
    for (Object item : seed.getJSONArray("items")) items.put(((JSONObject) item).getString("id"), (JSONObject) item);
    if (state == null || !Files.exists(state)) return;
    JSONObject kept = new JSONObject(Files.readString(state));
    kept.getJSONObject("devices").toMap().forEach((token, name) -> tokens.put(token, (String) name));
    for (var table : Map.of("favorites", favorites, "history", history).entrySet()) {
      JSONObject groups = kept.getJSONObject(table.getKey());
      for (String group : groups.keySet()) {
        Map<String, JSONObject> rows = table.getValue().computeIfAbsent(group, key -> new LinkedHashMap<>());
        for (String key : groups.getJSONObject(group).keySet()) rows.put(key, groups.getJSONObject(group).getJSONObject(key));
      }
    }
    revision = kept.getInt("revision");
  }

  /** Writes what the household keeps to the state file, when there is one. */
  private synchronized void save() throws IOException {
    if (state == null) return;
    Path temporary = state.resolveSibling(state.getFileName() + ".tmp");
    Files.writeString(temporary, new JSONObject().put("devices", tokens).put("favorites", favorites)
        .put("history", history).put("revision", revision).toString());
    Files.move(temporary, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /** Starts the stand-in once per JVM: TLS on 127.0.0.1:443 for every host, the provider on http://localhost:8089. */
  public static synchronized Household shared() throws Exception {
    if (shared != null) return shared;
    Household household = new Household();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(Path.of("stubs/tls/server.p12"))) { keys.load(in, PASSWORD); }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, PASSWORD);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
    secure.setHttpsConfigurator(new HttpsConfigurator(tls));
    secure.createContext("/", household::secure);
    HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 64);
    provider.createContext("/", household::provider);
    for (HttpServer server : List.of(secure, provider)) {
      server.setExecutor(Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "stand-in");
        thread.setDaemon(true); return thread; }));
      server.start();
    }
    return shared = household;
  }

  /** Issues a fresh single-use six-digit code for POST devices/pair. */
  public synchronized String pairingCode() {
    String code;
    do code = String.format("%06d", random.nextInt(1_000_000)); while (!codes.add(code));
    return code;
  }

  /** Test-only Premium grant: the routes always answer the free plan otherwise. */
  public synchronized void grant(String feature, boolean on) {
    if (on) features.add(feature); else features.remove(feature);
  }

  public static void main(String[] args) throws Exception {
    System.out.println("Code d’association : " + shared().pairingCode());
    Thread.currentThread().join();
  }

  // ---------------------------------------------------------------- HTTP plumbing

  private static final class Refusal extends RuntimeException {
    final int status; final JSONObject body;
    Refusal(int status, JSONObject body) { super(null, null, false, false); this.status = status; this.body = body; }
  }

  private static Refusal fail(int status, String error) { return new Refusal(status, new JSONObject().put("error", error)); }

  private static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, status == 204 ? -1 : body.length);
    if (status != 204) try (OutputStream out = x.getResponseBody()) { out.write(body); }
  }

  private static Map<String, String> query(HttpExchange x) {
    Map<String, String> values = new HashMap<>();
    String raw = x.getRequestURI().getRawQuery();
    if (raw != null) for (String pair : raw.split("&")) {
      int at = pair.indexOf('=');
      if (at > 0) values.put(URLDecoder.decode(pair.substring(0, at), UTF_8), URLDecoder.decode(pair.substring(at + 1), UTF_8));
    }
    return values;
  }

  private static long now() { return System.currentTimeMillis() / 1000; }

  private String hex(int bytes) { byte[] value = new byte[bytes]; random.nextBytes(value); return HexFormat.of().formatHex(value); }

  private static String sha256(Path file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = Files.newInputStream(file)) { digest.update(in.readAllBytes()); }
    return HexFormat.of().formatHex(digest.digest());
  }

  private void secure(HttpExchange x) {
    try (x) {
      try {
        String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":[0-9]+$", "");
        String path = x.getRequestURI().getPath();
        byte[] input = x.getRequestBody().readAllBytes();
        JSONObject body = input.length == 0 ? new JSONObject() : new JSONObject(new String(input, UTF_8));
        Object reply = switch (host) {
          case "streaming-app.example" -> path.startsWith("/api/sync/") ? api(x, path.substring(10), body) : null;
          case "app.example" -> app(x, path);
          case "downloads.example" -> path.matches("/downloads/[A-Za-z0-9._-]+\\.zip") ? release(path.substring(11)) : null;
          case "status.example" -> path.equals("/app-status.json") ? status() : null;
          case "updates.example" -> path.matches("/api/changelog/desktop/[0-9]+") ? changelog(path.substring(23)) : null;
          case "tmdb-proxy.example" -> path.matches("/3/(movie|tv)/[0-9]+") ? seed.getJSONObject("tmdb").optJSONObject(path.substring(3)) : null;
          case "foyer.example" -> path.startsWith("/associer/") ? approve(path.substring(10)) : null;
          default -> null;
        };
        if (reply == null) throw fail(404, "not_found");
        if (!x.getRequestMethod().equals("GET") || host.equals("foyer.example")) save();
        if (reply instanceof Integer status) send(x, status, new byte[0], "application/json");
        else if (reply instanceof Path file) send(x, 200, Files.readAllBytes(file), "application/octet-stream");
        else if (reply instanceof String page) send(x, 200, page.getBytes(UTF_8), "text/html; charset=utf-8");
        else send(x, 200, reply.toString().getBytes(UTF_8), "application/json");
      } catch (Refusal refusal) {
        send(x, refusal.status, refusal.body.toString().getBytes(UTF_8), "application/json");
      } catch (Exception error) {
        error.printStackTrace();
        send(x, 500, new JSONObject().put("error", String.valueOf(error)).toString().getBytes(UTF_8), "application/json");
      }
    } catch (IOException ignored) {
      // The client closed the connection.
    }
  }

  // ---------------------------------------------------------------- sync API (streaming-app.example/api/sync/)

  private synchronized Object api(HttpExchange x, String route, JSONObject in) throws Exception {
    String method = x.getRequestMethod();
    String[] s = route.split("/");
    for (int i = 0; i < s.length; i++) s[i] = URLDecoder.decode(s[i], UTF_8);
    Map<String, String> q = query(x);
    String call = method + " " + s[0] + (s.length > 1 ? "/" + s[1] : "");
    if (call.equals("POST devices/pair")) {
      if (!codes.remove(in.optString("code"))) throw fail(403, "invalid_code");
      return new JSONObject().put("token", device(in.optString("device", "Ordinateur")));
    }
    if (call.equals("POST devices/pairing") && s.length == 2) {
      String session = hex(16);
      sessions.put(session, new JSONObject().put("device", in.optString("device", "Ordinateur")).put("expires_at", now() + 600));
      return new JSONObject().put("session", session).put("url", "https://foyer.example/associer/" + session)
          .put("expires_at", now() + 600);
    }
    if (call.equals("GET devices/pairing") && s.length == 3) {
      JSONObject session = sessions.get(s[2]);
      if (session == null || session.getLong("expires_at") <= now()) throw fail(404, "unknown_session");
      if (!session.has("token")) return new JSONObject().put("approved", false);
      sessions.remove(s[2]);
      return new JSONObject().put("approved", true).put("token", session.getString("token"));
    }
    String token = token(x);
    String version = x.getRequestHeaders().getFirst("X-Rallelin-Version");
    if (version != null && !version.matches("[0-9]{1,9}")) throw fail(400, "invalid_version");
    if (version != null && Integer.parseInt(version) < lowest() && !route.equals("test-releases/desktop/launch"))
      throw new Refusal(426, launch(Integer.parseInt(version)));
    switch (call) {
      case "POST devices/leave": tokens.remove(token); return 204;
      case "GET profiles": {
        JSONArray profiles = new JSONArray();
        for (Object profile : seed.getJSONArray("profiles")) profiles.put(new JSONObject(((JSONObject) profile).toMap()));
        return new JSONObject().put("profiles", profiles).put("owner_profile", seed.getString("owner_profile"));
      }
      case "GET entitlements": {
        JSONObject flags = new JSONObject();
        for (String feature : FEATURES) flags.put(feature, features.contains(feature));
        return new JSONObject().put("schema_version", 1).put("issued_at", now()).put("valid_until", now() + 7 * 86_400)
            .put("features", flags).put("device_allowed", true).put("premium", false).put("pilot", false);
      }
      case "GET parental": {
        JSONObject policy = new JSONObject(parental().toMap());
        String profile = q.get("profile");
        if (profile != null && child(profile(profile)))
          policy.put("allowed", seed.getJSONObject("allowed").optJSONArray(profile, new JSONArray()));
        return policy;
      }
      case "POST parental": {
        if (now() < lockedUntil) throw fail(429, "locked");
        if (!seed.getString("pin").equals(in.optString("pin"))) {
          if (++wrongPins >= 5) { wrongPins = 0; lockedUntil = now() + 15 * 60; }
          throw fail(403, "wrong_pin");
        }
        wrongPins = 0;
        String profile = in.optString("profile");
        if (!profile.isEmpty()) profile(profile);
        String grant = hex(24);
        grants.put(grant, new JSONObject().put("profile", profile).put("expires_at", now() + 600));
        return new JSONObject().put("grant", grant).put("expires_at", now() + 600).put("profile", profile);
      }
      case "POST diagnostics": {
        String client = in.optString("client_report_id", hex(12));
        String id = reports.computeIfAbsent(client, key -> hex(12) + ":" + now());
        return new JSONObject().put("id", id.substring(0, 24)).put("stored", true).put("received_at", Long.parseLong(id.substring(25)));
      }
      case "POST test-releases/desktop": if (s.length == 3 && s[2].equals("launch")) return launch(in.getInt("version_code"));
        if (s.length == 3 && s[2].equals("verify")) return verify(in);
        break;
      case "GET test-releases/desktop": return candidate(profile(q.getOrDefault("profile_id", "")), false);
      default:
    }
    if (s.length < 2) throw fail(404, "not_found");
    String profile = profile(s[1]);
    if (call.startsWith("GET playlists/") && s.length == 2)
      return new JSONObject().put("playlists", new JSONArray(seed.getJSONArray("playlists").toList())).put("deleted_playlists", new JSONArray());
    if (call.startsWith("GET history/") && s.length == 2)
      return new JSONObject().put("history", new JSONArray(history.getOrDefault(profile, Map.of()).values()));
    if (call.startsWith("PUT history/") && s.length == 2) {
      if (!Set.of("movie", "episode").contains(in.optString("kind")) || in.optString("internal_id").isEmpty()
          || in.optLong("date_ms", -1) < 0) throw fail(400, "invalid_record");
      Map<String, JSONObject> records = history.computeIfAbsent(profile, key -> new LinkedHashMap<>());
      String key = in.getString("kind") + ":" + in.getString("internal_id");
      JSONObject kept = records.get(key);
      if (kept == null || kept.getLong("date_ms") < in.getLong("date_ms")) records.put(key, kept = in);
      return new JSONObject().put("accepted", true).put("record", kept);
    }
    if (s.length < 3) throw fail(404, "not_found");
    String playlist = playlist(s[2]);
    if (call.startsWith("GET favorites/") && s.length == 3)
      return new JSONObject().put("schema_version", 1)
          .put("favorites", new JSONArray(favorites.getOrDefault(profile + "/" + playlist, Map.of()).values()));
    if (call.startsWith("PUT favorites/") && s.length == 3) {
      JSONObject item = item(playlist, in.optString("id"));
      if (!item.getString("kind").equals(in.optString("kind")) || item.getString("kind").equals("episode")
          || !(in.opt("selected") instanceof Boolean)) throw fail(400, "invalid_favorite");
      Map<String, JSONObject> rows = favorites.computeIfAbsent(profile + "/" + playlist, key -> new LinkedHashMap<>());
      JSONObject current = rows.get(in.getString("kind") + ":" + in.getString("id"));
      if (in.optLong("base_revision", -1) != (current == null ? 0 : current.getLong("revision")))
        return new JSONObject().put("conflict", true);
      JSONObject saved = new JSONObject().put("kind", in.getString("kind")).put("id", in.getString("id"))
          .put("selected", in.getBoolean("selected")).put("revision", ++revision);
      rows.put(in.getString("kind") + ":" + in.getString("id"), saved);
      return new JSONObject().put("favorite", saved);
    }
    if (call.startsWith("POST stream/") && s.length == 3) return stream(playlist, in);
    if (call.startsWith("GET catalog/") && s.length == 4) {
      if (s[3].equals("live") && child(profile)) throw fail(403, "child_profile");
      if (!Set.of("movie", "series", "live").contains(s[3])) throw fail(404, "not_found");
      return catalog(profile, playlist, item -> item.getString("kind").equals(s[3]));
    }
    if (call.startsWith("GET catalog/") && s.length == 5) {
      JSONObject item = item(playlist, s[4]);
      switch (s[3]) {
        case "episodes":
          if (!item.getString("kind").equals("series")) throw fail(404, "not_found");
          JSONObject episodes = catalog(profile, playlist, e -> e.getString("kind").equals("episode") && e.optString("series").equals(s[4]));
          List<Object> rows = episodes.getJSONArray("items").toList();
          rows.sort(Comparator.comparingInt((Object e) -> (Integer) ((Map<?, ?>) e).get("season"))
              .thenComparingInt(e -> (Integer) ((Map<?, ?>) e).get("episode")));
          return episodes.put("items", new JSONArray(rows));
        case "epg": {
          if (!item.getString("kind").equals("live") || child(profile)) throw fail(404, "not_found");
          JSONArray titles = seed.getJSONObject("epg").optJSONArray(s[4], new JSONArray()), programs = new JSONArray();
          long start = now() - now() % 1800 - 3600;
          for (int slot = 0; slot < 12 && !titles.isEmpty(); slot++) {
            JSONObject title = titles.getJSONObject(slot % titles.length());
            programs.put(new JSONObject().put("start", start + slot * 1800L).put("end", start + slot * 1800L + 1800)
                .put("title", title.getString("title")).put("description", title.optString("description")));
          }
          return new JSONObject().put("schema_version", 1).put("programs", programs);
        }
        case "movie-info": case "series-info":
          if (!item.getString("kind").equals(s[3].equals("movie-info") ? "movie" : "series")) throw fail(404, "not_found");
          return new JSONObject().put("info", new JSONObject(item.optJSONObject("info", new JSONObject()).toMap())
              .put(s[3].equals("movie-info") ? "movie_image" : "cover", item.optString("poster")));
        default:
      }
    }
    throw fail(404, "not_found");
  }

  private String device(String name) {
    String token = hex(32);
    tokens.put(token, name);
    return token;
  }

  private String token(HttpExchange x) {
    String header = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
    String token = header.startsWith("Bearer ") ? header.substring(7) : "";
    if (!tokens.containsKey(token)) throw fail(401, "unknown_device");
    return token;
  }

  private JSONObject parental() { return seed.getJSONObject("parental"); }

  private boolean child(String profile) { return parental().getJSONArray("children").toList().contains(profile); }

  private String profile(String id) {
    for (Object profile : seed.getJSONArray("profiles")) if (((JSONObject) profile).getString("id").equals(id)) return id;
    throw fail(404, "unknown_profile");
  }

  private String playlist(String id) {
    for (Object playlist : seed.getJSONArray("playlists")) if (((JSONObject) playlist).getString("id").equals(id)) return id;
    throw fail(404, "unknown_playlist");
  }

  private JSONObject item(String playlist, String id) {
    if (!seed.getJSONObject("catalog").getJSONArray(playlist).toList().contains(id)) throw fail(404, "unknown_item");
    return items.get(id);
  }

  /** Catalogue items of a playlist, as the client reads them; a child only gets its allowed titles. */
  private JSONObject catalog(String profile, String playlist, java.util.function.Predicate<JSONObject> wanted) {
    JSONArray allowed = seed.getJSONObject("allowed").optJSONArray(profile, new JSONArray()), result = new JSONArray();
    for (Object id : seed.getJSONObject("catalog").getJSONArray(playlist)) {
      JSONObject item = items.get((String) id);
      if (!wanted.test(item)) continue;
      if (child(profile)) {
        boolean permitted = false;
        for (Object entry : allowed) {
          JSONObject allow = (JSONObject) entry;
          permitted |= allow.getString("kind").equals(item.getString("kind")) && allow.getString("id").equals(item.getString("id"))
              || item.getString("kind").equals("series") && allow.optString("series").equals(item.getString("id"));
        }
        if (!permitted) continue;
      }
      JSONObject row = new JSONObject(item.toMap());
      row.remove("file"); row.remove("info");
      result.put(row);
    }
    return new JSONObject().put("schema_version", 1).put("items", result);
  }

  /** One lease per playlist account; a holder that has not renewed for 45 s loses it. */
  private JSONObject stream(String account, JSONObject in) {
    String operation = in.optString("operation"), action = in.optString("action");
    JSONObject lease = leases.get(account);
    if (lease != null && System.currentTimeMillis() - lease.getLong("renewed") > 45_000) { leases.remove(account); lease = null; }
    boolean held = lease != null && lease.getString("operation").equals(operation);
    JSONObject granted = new JSONObject().put("granted", true);
    switch (action) {
      case "acquire":
        if (lease != null && !held) return new JSONObject().put("granted", false).put("error", "account_busy")
            .put("session_id", lease.getString("session_id")).put("transfer_available", true).put("device", lease.getString("device"));
        if (!held) leases.put(account, lease = new JSONObject().put("operation", operation).put("session_id", hex(12))
            .put("device", in.optString("device", "Ordinateur")).put("purpose", in.optString("purpose")));
        lease.put("renewed", System.currentTimeMillis());
        return granted.put("session_id", lease.getString("session_id"));
      case "transfer":
        if (lease != null && !lease.getString("session_id").equals(in.optString("expected_session")))
          return new JSONObject().put("granted", false).put("error", "transfer_changed");
        leases.put(account, lease = new JSONObject().put("operation", operation).put("session_id", hex(12))
            .put("device", in.optString("device", "Ordinateur")).put("purpose", in.optString("purpose"))
            .put("renewed", System.currentTimeMillis()));
        return granted.put("session_id", lease.getString("session_id"));
      case "renew":
        if (!held) return new JSONObject().put("granted", false);
        lease.put("renewed", System.currentTimeMillis());
        return granted.put("session_id", lease.getString("session_id"));
      case "authorize_local": {
        if (!held) return new JSONObject().put("granted", false);
        String content = account + ":" + in.optString("kind") + ":" + in.optString("id");
        JSONObject permit = lease.optJSONObject("permit");
        if (permit == null || !permit.getString("content").equals(content) || permit.getLong("expires_at") <= now() + 60)
          lease.put("permit", permit = new JSONObject().put("schema_version", 1).put("mode", "exclusive")
              .put("format", "progressive").put("content", content).put("issued_at", now()).put("expires_at", now() + 2 * 3600));
        return granted.put("local", permit);
      }
      case "release":
        if (held) leases.remove(account);
        return new JSONObject().put("released", held);
      default:
        throw fail(400, "unknown_action");
    }
  }

  private int lowest() { return Integer.getInteger("standin.lowest", seed.getInt("lowest_version_code")); }

  private JSONObject launch(int version) {
    return version >= lowest()
        ? new JSONObject().put("allowed", true).put("mode", "public").put("valid_until", now() + 7 * 86_400)
        : new JSONObject().put("allowed", false).put("mode", "public_update_required");
  }

  // ---------------------------------------------------------------- other hosts

  private synchronized Object approve(String session) {
    JSONObject pending = sessions.get(session);
    if (pending == null || pending.getLong("expires_at") <= now()) throw fail(404, "unknown_session");
    if (!pending.has("token")) pending.put("token", device(pending.getString("device")));
    return "<!doctype html><meta charset=utf-8><title>Foyer</title><p>Cet ordinateur est associé à votre foyer.</p>";
  }

  private static JSONObject status() throws IOException {
    Path file = Path.of(System.getProperty("standin.status", "stubs/data/app-status.json"));
    return Files.exists(file) ? new JSONObject(Files.readString(file))
        : new JSONObject().put("schema_version", 1).put("maintenance",
            new JSONObject().put("desktop", new JSONObject().put("enabled", false).put("message", "")));
  }

  private JSONObject changelog(String code) {
    JSONObject entry = seed.getJSONObject("changelog").optJSONObject(code);
    return entry == null ? null : new JSONObject(entry.toMap()).put("version_code", Integer.parseInt(code)).put("platform", "desktop");
  }

  private static Path releases() { return Path.of(System.getProperty("standin.releases", "target")); }

  private static Path release(String name) {
    Path file = releases().resolve(name);
    return Files.isRegularFile(file) ? file : null;
  }

  private static int code(String name) {
    String[] parts = name.split("[.-]");
    return Integer.parseInt(parts[0]) * 1_000_000 + Integer.parseInt(parts[1]) * 1_000 + Integer.parseInt(parts[2]);
  }

  private static List<Path> files(Path folder, String suffix) throws IOException {
    if (!Files.isDirectory(folder)) return List.of();
    try (var list = Files.list(folder)) {
      return new ArrayList<>(list.filter(file -> file.getFileName().toString().endsWith(suffix)
          && !file.getFileName().toString().startsWith("original-")).sorted(Comparator.comparingLong(
              (Path file) -> file.toFile().lastModified()).reversed()).toList());
    }
  }

  /** A bundle zip as the client checks it: its bundle.json, its size and hash, the hash of the jar inside. */
  private static JSONObject bundle(Path zip) throws Exception {
    JSONObject result = new JSONObject().put("size_bytes", Files.size(zip)).put("sha256", sha256(zip));
    try (ZipFile file = new ZipFile(zip.toFile())) {
      for (var entry : file.stream().toList()) {
        String name = entry.getName();
        if (name.endsWith("/bundle.json") && !result.has("bundle"))
          try (InputStream in = file.getInputStream(entry)) { result.put("bundle", new JSONObject(new String(in.readAllBytes(), UTF_8))); }
        if (name.endsWith("/Rallelin.jar") || name.endsWith("/brariren-desktop.jar"))
          try (InputStream in = file.getInputStream(entry)) {
            result.put("jar_sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(in.readAllBytes())));
          }
      }
    }
    return result;
  }

  private Object app(HttpExchange x, String path) throws Exception {
    if (path.equals("/desktop-version.json")) {
      List<Path> jars = files(releases(), ".jar");
      if (jars.isEmpty()) return null;
      Path jar = jars.get(0);
      String name;
      try (JarFile file = new JarFile(jar.toFile())) { name = file.getManifest().getMainAttributes().getValue("Implementation-Version"); }
      JSONObject manifest = new JSONObject().put("version_code", code(name)).put("version_name", name).put("channel", "stable")
          .put("jar", new JSONObject().put("url", "/downloads/" + jar.getFileName()).put("size_bytes", Files.size(jar)).put("sha256", sha256(jar)));
      JSONObject bundles = new JSONObject();
      for (Path zip : files(releases(), ".zip")) {
        JSONObject bundle = bundle(zip), described = bundle.optJSONObject("bundle", new JSONObject());
        if (described.optInt("version_code") == code(name) && !bundles.has(described.optString("platform")))
          bundles.put(described.optString("platform"), new JSONObject().put("url", "/downloads/" + zip.getFileName())
              .put("size_bytes", bundle.getLong("size_bytes")).put("sha256", bundle.getString("sha256"))
              .put("revision", described.optString("revision")));
      }
      return bundles.isEmpty() ? manifest : manifest.put("bundles", bundles);
    }
    if (path.matches("/downloads/[A-Za-z0-9._-]+\\.jar")) return release(path.substring(11));
    if (path.equals("/api/sync/test-releases/access")) {
      synchronized (this) {
        token(x);
        String profile = query(x).getOrDefault("profile_id", "");
        JSONObject grant = grants.get(String.valueOf(x.getRequestHeaders().getFirst("X-Rallelin-Parent")));
        boolean owner = profile.equals(seed.getString("owner_profile"));
        if (owner && (grant == null || grant.getLong("expires_at") <= now() || !Set.of("", profile).contains(grant.getString("profile"))))
          throw fail(423, "parent_required");
        return new JSONObject().put("allowed", owner).put("profile_id", profile).put("applications", new JSONObject().put("desktop", owner));
      }
    }
    Matcher download = Pattern.compile("/api/sync/test-releases/desktop/download/([a-f0-9]{64})/([a-z0-9-]+)").matcher(path);
    if (download.matches()) {
      synchronized (this) { token(x); }
      JSONObject candidate = candidate(query(x).getOrDefault("profile_id", ""), true);
      if (!download.group(1).equals(candidate.optString("candidate_revision"))) throw fail(404, "unknown_candidate");
      return files(releases().resolve("candidate"), ".zip").get(0);
    }
    return null;
  }

  /** The private test version: the newest zip in <releases>/candidate/, for the owner profile only. */
  private JSONObject candidate(String profile, boolean any) throws Exception {
    List<Path> zips = files(releases().resolve("candidate"), ".zip");
    if (zips.isEmpty() || !any && !profile.equals(seed.getString("owner_profile"))) return new JSONObject().put("available", false);
    JSONObject bundle = bundle(zips.get(0)), described = bundle.getJSONObject("bundle");
    int code = described.getInt("version_code");
    String platform = described.getString("platform"), revision = bundle.getString("sha256");
    return new JSONObject().put("available", true).put("channel", "candidate").put("version_code", code)
        .put("version_name", code / 1_000_000 + "." + code / 1_000 % 1_000 + "." + code % 1_000).put("candidate_revision", revision)
        .put("jar", new JSONObject().put("sha256", bundle.optString("jar_sha256")))
        .put("bundles", new JSONObject().put(platform, new JSONObject().put("url", "https://app.example/api/sync/test-releases/desktop/download/"
            + revision + "/" + platform + "?profile_id=" + URLEncoder.encode(profile, UTF_8).replace("+", "%20"))
            .put("size_bytes", bundle.getLong("size_bytes")).put("sha256", bundle.getString("sha256"))
            .put("revision", described.getString("revision"))));
  }

  private JSONObject verify(JSONObject in) throws Exception {
    JSONObject candidate = candidate(in.optString("profile_id"), false);
    JSONObject bundle = candidate.optJSONObject("bundles", new JSONObject()).optJSONObject(in.optString("artifact"));
    return new JSONObject().put("verified", bundle != null && candidate.getString("candidate_revision").equals(in.optString("candidate_revision"))
        && bundle.getString("sha256").equals(in.optString("sha256")));
  }

  // ---------------------------------------------------------------- video provider (http://localhost:8089)

  private JSONObject account(String user, String password) {
    for (Object row : seed.getJSONArray("playlists")) {
      String url = ((JSONObject) row).getString("url");
      if (url.endsWith("?username=" + user + "&password=" + password)) return (JSONObject) row;
    }
    return null;
  }

  private void provider(HttpExchange x) {
    try (x) {
      String path = x.getRequestURI().getPath();
      Map<String, String> q = query(x);
      Matcher m = Pattern.compile("/(movie|series|live)/([^/]+)/([^/]+)/([0-9]+)\\.([a-z0-9]+)").matcher(path);
      JSONObject playlist = path.equals("/player_api.php") ? account(q.get("username"), q.get("password"))
          : m.matches() ? account(m.group(2), m.group(3)) : null;
      if (playlist == null) { send(x, path.equals("/player_api.php") || m.matches() ? 401 : 404, new byte[0], "text/plain"); return; }
      if (!m.matches()) {
        send(x, 200, new JSONObject().put("user_info", new JSONObject().put("auth", 1).put("status", "Active")
            .put("username", q.get("username")).put("max_connections", "1")).put("server_info", new JSONObject()
            .put("url", "localhost").put("port", "8089").put("server_protocol", "http")).toString().getBytes(UTF_8), "application/json");
        return;
      }
      JSONObject item = seed.getJSONObject("catalog").getJSONArray(playlist.getString("id")).toList().contains(m.group(4)) ? items.get(m.group(4)) : null;
      if (item == null || !item.has("file") || !item.getString("ext").equals(m.group(5))
          || !item.getString("kind").equals(m.group(1).equals("series") ? "episode" : m.group(1))) {
        send(x, 404, new byte[0], "text/plain");
        return;
      }
      Path file = Path.of("stubs/media", item.getString("file"));
      long size = Files.size(file), start = 0, end = size - 1;
      var headers = x.getResponseHeaders();
      headers.set("Accept-Ranges", "bytes");
      headers.set("ETag", etags.computeIfAbsent(file, key -> { try { return "\"" + sha256(key).substring(0, 32) + "\""; }
          catch (Exception error) { throw new IllegalStateException(error); } }));
      headers.set("Content-Type", m.group(5).equals("ts") ? "video/mp2t" : "video/mp4");
      String range = x.getRequestHeaders().getFirst("Range");
      int status = 200;
      if (range != null) {
        Matcher r = Pattern.compile("bytes=([0-9]*)-([0-9]*)").matcher(range.trim());
        boolean valid = r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty());
        if (valid && r.group(1).isEmpty()) start = Math.max(0, size - Long.parseLong(r.group(2)));
        else if (valid) { start = Long.parseLong(r.group(1)); if (!r.group(2).isEmpty()) end = Math.min(end, Long.parseLong(r.group(2))); }
        if (!valid || start > end) {
          headers.set("Content-Range", "bytes */" + size);
          send(x, 416, new byte[0], "text/plain");
          return;
        }
        status = 206;
        headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
      }
      if (x.getRequestMethod().equals("HEAD")) { x.sendResponseHeaders(status, -1); return; }
      x.sendResponseHeaders(status, end - start + 1);
      try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = x.getResponseBody()) {
        in.seek(start);
        byte[] buffer = new byte[65_536];
        for (long left = end - start + 1; left > 0; ) {
          int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
          if (read < 0) break;
          out.write(buffer, 0, read);
          left -= read;
        }
      }
    } catch (IOException ignored) {
      // The player closed the connection.
    }
  }
}
