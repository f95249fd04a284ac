/*
 * Checks the launch journal behind Diagnostics.report and the receipt list kept for sent reports.
 * The first test writes a corrupt journal, records four launches, then installs Diagnostics for
 * the current launch and expects the report to keep the last four sessions. The second sends
 * reports through a paired connection and checks how DiagnosticReceipts orders, deduplicates and
 * caps its entries.
 */
package fr.brariren.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;


class DiagnosticsTest {
  @TempDir Path data;

  @Test
  void reportCarriesTheLastFourLaunches() throws Exception {
    System.setProperty("brariren.data", data.toString());
    var connection = new Connection();
    var file = connection.file.getParent().resolve("diagnostic-launches.json");
    // The journal starts over from this unreadable file instead of failing.
    Files.writeString(file, "{corrupt");
    for (var launch = 1; launch <= 4; launch++) new DiagnosticJournal(file.toFile(), "v" + launch).record("startup", "n" + launch);
    // Diagnostics installs once per JVM: forget a journal another test may have installed.
    var installed = Diagnostics.class.getDeclaredField("journal");
    installed.setAccessible(true);
    installed.set(null, null);
    Diagnostics.install(connection);
    Diagnostics.record("lifecycle", "fifth");
    // Five launches were recorded, so the report drops v1 and keeps v2, v3, v4 and the current
    // version with its event fifth.
    var sessions = Diagnostics.report().getJSONArray("sessions");
    assertEquals(4, sessions.length());
    assertEquals("v2", sessions.getJSONObject(0).getString("version"));
    assertEquals("n2", sessions.getJSONObject(0).getJSONArray("events").getJSONObject(0).getString("detail"));
    assertEquals("v4", sessions.getJSONObject(2).getString("version"));
    var last = sessions.getJSONObject(3);
    assertEquals(String.valueOf(AppUpdates.VERSION), last.getString("version"));
    assertEquals("fifth", last.getJSONArray("events").getJSONObject(0).getString("detail"));
  }

  @Test
  void receiptsListNewestFirstOnceEachAtMostFifty() throws Exception {
    var connection = StandIn.paired(data);
    var first = Diagnostics.report().put("profile_id", "alex").put("client_report_id", UUID.randomUUID().toString());
    var kept = Diagnostics.send(connection, first);
    // Sending the same client_report_id again returns the receipt already kept.
    assertEquals(kept, Diagnostics.send(connection, first));
    var newest = Diagnostics.send(connection, Diagnostics.report().put("profile_id", "alex")
        .put("client_report_id", UUID.randomUUID().toString()));
    var receipts = new DiagnosticReceipts(connection);
    assertEquals(2, receipts.list().length());
    assertEquals(newest, receipts.list().getJSONObject(0).getString("id"));
    assertEquals(kept, receipts.list().getJSONObject(1).getString("id"));
    // 55 receipts with received_at 1000 to 1054 join the two real ones; the cap of 50 drops the
    // seven oldest, 1000 to 1006, leaving newest first the two reports, then 1054 down to 1007.
    for (var index = 0; index < 55; index++)
      receipts.add(new JSONObject().put("id", String.format("%024x", index)).put("received_at", 1_000 + index));
    var list = receipts.list();
    assertEquals(50, list.length());
    assertEquals(newest, list.getJSONObject(0).getString("id"));
    assertEquals(1_054, list.getJSONObject(2).getLong("received_at"));
    assertEquals(1_007, list.getJSONObject(49).getLong("received_at"));
  }
}
