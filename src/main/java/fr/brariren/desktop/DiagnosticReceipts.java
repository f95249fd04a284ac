/*
 * Keeps the ids and received_at times of sent diagnostics in the connection's local store under
 * diagnostic_receipts, newest first and at most 50.
 */
package fr.brariren.desktop;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticReceipts {
  private final Connection connection;

  DiagnosticReceipts(Connection connection) {
    this.connection = connection;
  }

  void add(JSONObject response) throws Exception {
    var id = response.getString("id");
    // The connection lock keeps a concurrent add from losing this receipt.
    synchronized (connection) {
      var receipts = new ArrayList<JSONObject>();
      receipts.add(new JSONObject().put("id", id).put("received_at", response.getLong("received_at")));
      // The new receipt replaces any stored one with the same id.
      for (var stored : list()) if (!id.equals(((JSONObject) stored).optString("id"))) receipts.add((JSONObject) stored);
      // Sorted newest first, then cut to 50; with 51 receipts, the oldest is dropped.
      receipts.sort(Comparator.comparingLong((JSONObject receipt) -> receipt.getLong("received_at")).reversed());
      connection.local("diagnostic_receipts", new JSONObject().put("receipts", receipts.subList(0, Math.min(50, receipts.size()))));
    }
  }

  JSONArray list() {
    var receipts = connection.local("diagnostic_receipts").optJSONArray("receipts");
    // local returns a copy, so edits to this array never reach the store.
    return receipts == null ? new JSONArray() : receipts;
  }
}
