/*
 * Keeps a JSON array of the last four launches in a file, each with a version, a start time in
 * seconds and an events list. The constructor appends this launch and drops the oldest entries
 * past four. Each record call adds to this launch's events and rewrites the whole file through a
 * temporary file moved into place.
 */
package fr.brariren.desktop;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticJournal {
  private final File file;
  private final JSONArray launches;
  private final JSONArray events = new JSONArray();

  DiagnosticJournal(File file, String version) throws IOException {
    this.file = file;
    JSONArray stored;
    // A missing or unreadable file starts a fresh history.
    try { stored = new JSONArray(Files.readString(file.toPath())); } catch (Exception ignored) { stored = new JSONArray(); }
    launches = stored;
    // events is the same array placed in this launch's entry, so record fills it in place.
    launches.put(new JSONObject().put("version", version).put("started_at", System.currentTimeMillis() / 1000).put("events", events));
    while (launches.length() > 4) launches.remove(0);
    write();
  }

  void record(String stage, String detail) {
    // Failures are swallowed, so recording never breaks the caller.
    try {
      events.put(new JSONObject().put("stage", stage).put("detail", detail).put("time", System.currentTimeMillis() / 1000));
      write();
    } catch (Exception ignored) {}
  }

  JSONArray snapshot() throws Exception {
    // A copy made through text, so later records do not change it.
    return new JSONArray(launches.toString());
  }

  private void write() throws IOException {
    var temporary = Files.createTempFile(file.toPath().getParent(), "diagnostic-", ".tmp");
    try {
      Connection.secure(temporary, false);
      Files.writeString(temporary, launches.toString());
      Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally { Files.deleteIfExists(temporary); }
  }
}
