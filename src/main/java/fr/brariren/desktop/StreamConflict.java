/*
 * Asks on the event thread whether playback running on another device should move here, and waits
 * for the answer. It must be called off the event thread, since invokeAndWait cannot be called
 * from it.
 */
package fr.brariren.desktop;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONObject;

final class StreamConflict {
  static boolean confirm(JFrame owner, JSONObject account, BooleanSupplier cancelled) throws Exception {
    var transfer = new AtomicBoolean();
    SwingUtilities.invokeAndWait(() -> {
      // Already cancelled: no dialog is shown and the answer is no.
      if (cancelled.getAsBoolean()) return;
      Object[] options = {"Transférer ici", "Annuler"};
      var pane = new JOptionPane("Ce compte lit déjà une vidéo sur un autre appareil.\nTransférer la lecture sur cet ordinateur ?",
        JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, options, options[0]);
      var dialog = pane.createDialog(owner, "Lecture en cours ailleurs");
      // The lease may be retired while the question is open: the dialog then closes as "Annuler".
      var poll = new Timer(250, event -> { if (cancelled.getAsBoolean()) dialog.dispose(); });
      poll.start();
      // The dialog is modal, so this blocks while Swing keeps delivering events, the timer's
      // included.
      dialog.setVisible(true);
      poll.stop();
      dialog.dispose();
      // True only when "Transférer ici" was chosen and no cancellation happened meanwhile; closing
      // the window or cancelling gives false.
      transfer.set(options[0].equals(pane.getValue()) && !cancelled.getAsBoolean());
    });
    return transfer.get();
  }
}
