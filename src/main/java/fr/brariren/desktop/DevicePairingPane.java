/*
 * Pairs this computer by QR code. A single daemon worker asks the API for a pairing session, draws
 * its URL as a 240×240 QR image on the event thread and polls the session every 2 seconds. Once
 * the session is approved, the token is stored through associate and onConnected runs on the event
 * thread. A failed request shows a retry button, and a failed poll starts a new session; until
 * close is called, polling goes on.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

final class DevicePairingPane extends JPanel {
  private final Connection connection;
  private final Runnable onConnected;
  private final JPanel view = Design.clear(new BorderLayout(0, 12));
  /**
   * A single thread, so request and poll never run at the same time.
   */
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
    var thread = new Thread(task, "RALLELIN-pairing");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Id of the newest session; polls for an older id stop.
   */
  volatile String session;
  private volatile boolean closed;

  DevicePairingPane(Connection connection, Runnable onConnected, Runnable onManualCode) {
    super(new BorderLayout(0, 12));
    setOpaque(false);
    this.connection = connection;
    this.onConnected = onConnected;
    view.add(Design.label("Préparation du code…", 15, false, Design.MUTED));
    add(view);
    add(Desktop.button("Saisir un code", onManualCode), BorderLayout.SOUTH);
    worker.execute(this::request);
  }

  private void request() {
    if (closed) return;
    try {
      var pairing = connection.api("POST", "devices/pairing", new JSONObject().put("device", "Ordinateur"));
      var matrix = new QRCodeWriter().encode(pairing.getString("url"), BarcodeFormat.QR_CODE, 240, 240);
      var image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
      for (var y = 0; y < matrix.getHeight(); y++)
        for (var x = 0; x < matrix.getWidth(); x++) image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
      var id = pairing.getString("session");
      session = id;
      SwingUtilities.invokeLater(() -> display("Scannez ce code avec le téléphone du foyer.",
        new JLabel(new ImageIcon(image), JLabel.CENTER)));
      worker.schedule(() -> poll(id), 2, TimeUnit.SECONDS);
    } catch (Exception error) {
      Diagnostics.failure("pairing_error", error);
      SwingUtilities.invokeLater(() -> display("Impossible de joindre votre foyer. Vérifiez la connexion puis réessayez.",
        Desktop.button("Réessayer", () -> worker.execute(this::request))));
    }
  }

  private void poll(String id) {
    if (closed || !id.equals(session)) return;
    try {
      var state = connection.api("GET", "devices/pairing/" + Connection.encode(id), null);
      if (!Boolean.TRUE.equals(state.opt("approved"))) { worker.schedule(() -> poll(id), 2, TimeUnit.SECONDS); return; }
      // Checked again because close may happen while the status request is in flight.
      if (closed) return;
      connection.associate(state.getString("token"));
      SwingUtilities.invokeLater(onConnected);
    } catch (Exception expired) {
      // Any failure, an expired session included, replaces the session through a fresh request on
      // the worker thread.
      request();
    }
  }

  private void display(String text, JComponent content) {
    var instructions = Design.copy(text, 16);
    instructions.setRows(2);
    view.removeAll();
    view.add(instructions, BorderLayout.NORTH);
    view.add(content);
    view.revalidate(); view.repaint();
  }

  void close() {
    // The flag stops tasks already queued; shutdownNow drops scheduled polls and interrupts a
    // running one.
    closed = true;
    worker.shutdownNow();
  }
}
