/*
 * Reads and writes playback preferences stored as one local JSON object under "playback:" plus the
 * id. Each getter reads that object fresh and guards its value: volume is clamped to 0..100 with a
 * default of 80, speed to 0..5 with a default of 2, and scale and window mode are parsed from
 * stored names with defaults of FIT and NORMAL. The setters go through set, which puts one field
 * into the object read from storage and writes it back, silently dropping any failure.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.VideoScale;

import org.json.JSONObject;

/** User-local playback preferences. */
final class PlaybackSettings {
  private final Connection connection;
  private final String key;

  PlaybackSettings(Connection connection, String id) {
    this.connection = connection;
    key = "playback:" + id;
  }

  int volume() {
    return Math.max(0, Math.min(100, connection.local(key).optInt("volume", 80)));
  }

  void volume(int value) {
    set("volume", Math.max(0, Math.min(100, value)));
  }

  VideoScale scale() {
    return VideoScale.from(connection.local(key).optString("scale", "FIT"));
  }

  void scale(VideoScale value) {
    set("scale", value.name());
  }

  PlayerWindowMode windowMode() {
    return PlayerWindowMode.from(connection.local(key).optString("window_mode", "NORMAL"));
  }

  void windowMode(PlayerWindowMode value) {
    set("window_mode", value.name());
  }

  int speed() {
    return Math.max(0, Math.min(5, connection.local(key).optInt("speed", 2)));
  }

  String track(boolean subtitle) {
    return connection.local(key).optString(subtitle ? "subtitles" : "audio", "");
  }

  void set(String name, Object value) {
    try {
      JSONObject data = connection.local(key).put(name, value);
      connection.local(key, data);
    } catch (Exception ignored) {
      // Failures to store a preference are ignored.
    }
  }
}
