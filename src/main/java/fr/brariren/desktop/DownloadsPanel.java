/*
 * Swing view of the current profile's download records, polled every 700 ms. Cards are rebuilt
 * only when the set of record keys changes; otherwise the existing labels and buttons are just
 * relabelled from fresh records. The profile is fixed when the panel is built. Its buttons call
 * back into Downloads, which owns the records and the active transfers.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;

import org.json.JSONObject;

/** Lists encrypted offline media and exposes resume, play and delete actions. */
final class DownloadsPanel extends JPanel {
    final Desktop app;
    final String profile;
    final JPanel rows = new JPanel();
    /**
     * These per-key widget maps are refilled on each rebuild and read by the update loop, so they
     * must cover exactly the keys in "keys".
     */
    final Map<String, JLabel> labels = new HashMap<>();
    final Map<String, JButton> play = new HashMap<>();
    final Map<String, JButton> remove = new HashMap<>();
    final Timer timer;
    /**
     * Starts empty; together with the empty rows panel, this forces a full build on the first
     * refresh.
     */
    Set<String> keys = Set.of();

    DownloadsPanel(Desktop app) {
        super(new BorderLayout(0, 18)); this.app = app; profile = app.profile; setOpaque(false);
        JPanel head = new JPanel(new BorderLayout()); head.setOpaque(false);
        head.add(Desktop.title("Téléchargements"));
        JPanel actions = new JPanel(); actions.setOpaque(false);
        actions.add(Desktop.button("Catalogue", () -> app.restoreLibrary()));
        actions.add(Desktop.button("Profils", app::profiles));
        head.add(actions, BorderLayout.EAST); add(head, BorderLayout.NORTH);
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS)); rows.setBackground(Desktop.PAPER);
        JScrollPane scroll = new JScrollPane(rows); scroll.setBorder(null);
        Desktop.quietScroll(scroll); scroll.getViewport().setBackground(Desktop.PAPER); add(scroll);
        // The Swing timer fires on the event thread, so refresh() never races the UI. close() must
        // stop it, or it keeps polling.
        timer = new Timer(700, event -> refresh()); timer.start(); refresh();
    }

    void refresh() {
        Map<String, JSONObject> records = app.downloads.records(profile);
        // Rebuilds when keys were added or removed, or when nothing has been built yet.
        if (!keys.equals(records.keySet()) || rows.getComponentCount() == 0) {
            keys = new HashSet<>(records.keySet()); rows.removeAll();
            labels.clear(); play.clear(); remove.clear();
            if (records.isEmpty()) {
                JLabel empty = new JLabel("Aucune vidéo téléchargée pour ce profil. Utilisez Télécharger sur un film ou un épisode.");
                empty.setForeground(Desktop.INK); rows.add(empty);
            }
            for (String key : records.keySet()) {
                JSONObject row = records.get(key); JPanel card = Design.surface(new BorderLayout(12, 10));
                card.setBackground(Desktop.SURFACE); card.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
                card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 118));
                JLabel title = new JLabel(Downloads.item(row).name());
                title.setForeground(Desktop.INK); title.setFont(Design.font(18, true));
                title.setToolTipText(title.getText()); card.add(title, BorderLayout.NORTH);
                JLabel status = Design.label("", 13, false, Design.MUTED);
                labels.put(key, status); card.add(status);
                JPanel buttons = new JPanel(); buttons.setOpaque(false);
                // Reloads the record at click time instead of using the snapshot, since a transfer
                // may have changed it. A copy that is not ready is retried, not played.
                JButton playButton = Desktop.button("Lire", () -> {
                    JSONObject current = app.connection.local(key);
                    if (app.downloads.ready(current)) app.downloads.play(current);
                    else app.downloads.retry(current);
                });
                play.put(key, playButton);
                buttons.add(playButton);
                JButton removeButton = Desktop.button("Supprimer", () -> {
                    JSONObject current = app.connection.local(key);
                    // Confirmation is asked only for an idle copy. For a running one the click
                    // just stops the transfer.
                    if (!app.downloads.active.containsKey(key)
                            && JOptionPane.showConfirmDialog(this,
                                    "Supprimer cette copie sur cet ordinateur ?",
                                    "Téléchargements", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
                        return;
                    }
                    app.downloads.remove(key, current);
                });
                remove.put(key, removeButton);
                buttons.add(removeButton);
                card.add(buttons, BorderLayout.EAST); rows.add(card); rows.add(Box.createVerticalStrut(12));
            }
            rows.revalidate(); rows.repaint();
        }
        for (String key : records.keySet()) {
            JSONObject row = records.get(key); boolean ready = app.downloads.ready(row);
            boolean running = app.downloads.active.containsKey(key);
            // Sizes use integer division by 1048576. Example: 52428800 of 104857600 bytes shows
            // "50 %", and a ready copy of 52428800 bytes shows "50 Mo".
            long done = row.optLong("bytes"), total = row.optLong("total");
            labels.get(key).setText(ready ? "Disponible hors connexion · " + (done / 1048576) + " Mo"
                    : running ? (total > 0 ? "Téléchargement · " + (100 * done / total) + " %"
                    : "Téléchargement · " + (done / 1048576) + " Mo")
                    : "Interrompu · " + (done / 1048576) + " Mo enregistrés");
            play.get(key).setText(ready ? "Lire" : "Reprendre");
            // Play is disabled while running, and the delete button becomes a stop button until
            // the transfer ends.
            play.get(key).setEnabled(!running); remove.get(key).setText(running ? "Arrêter" : "Supprimer");
        }
    }

    void close() { timer.stop(); }
}
