/*
 * Shows the release notes of the running version. The notes are fetched on the background
 * executor, then a Swing callback displays them in a dialog and stores a "seen" flag locally.
 * Automatic calls stop once notes were seen. A revisit fetches regardless and reports in the
 * status bar when there is nothing to show.
 */
package fr.brariren.desktop;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

final class Changelog {
    /**
     * Set before the fetch and cleared in the Swing callback, so calls made in between return at
     * once.
     */
    private static boolean pending;

    static void show(Desktop app, boolean revisit) {
        if (pending) return;
        int current = AppUpdates.VERSION;
        String key = "changelog:" + current;
        if (!revisit && app.connection.local(key).optBoolean("seen")) return;
        pending = true;
        app.work.execute(() -> {
            JSONObject fetched = null;
            try {
                JSONObject value = (JSONObject)Connection.fetch("https://updates.example/api/changelog/desktop/" + current,
                        "GET", null, null, 20_000);
                // The response is kept only if its version and platform match. Any error leaves it
                // null.
                if (value.optInt("version_code") == current && value.optString("platform").equals("desktop")) fetched = value;
            } catch (Exception ignored) {}
            JSONObject changelog = fetched;
            SwingUtilities.invokeLater(() -> {
                pending = false;
                // Automatic display also needs the window to be focused. Otherwise nothing is
                // marked seen and a later call tries again.
                if (!app.frame.isShowing() || !revisit && !app.frame.isActive()) return;
                if (changelog == null || changelog.optString("body").isBlank()) {
                    if (revisit) app.status("Aucune note disponible pour cette version pour le moment.");
                    return;
                }
                String title = changelog.optString("title", "Nouveautés RALLELIN");
                // The title is capped at 120 characters and the body at 8000.
                if (title.length() > 120) title = title.substring(0, 120);
                String body = changelog.optString("body");
                if (body.length() > 8000) body = body.substring(0, 8000);
                var area = new JTextArea(body);
                area.setEditable(false);
                area.setLineWrap(true);
                area.setWrapStyleWord(true);
                area.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
                area.setMargin(new Insets(16, 16, 16, 16));
                area.setCaretPosition(0);
                var scroll = new JScrollPane(area);
                scroll.setPreferredSize(new Dimension(600, 340));
                JOptionPane.showMessageDialog(app.frame, scroll, title, JOptionPane.PLAIN_MESSAGE);
                // This runs after the modal dialog is dismissed. If saving fails, the notes may
                // show again.
                try { app.connection.local(key, new JSONObject().put("seen", true)); } catch (Exception ignored) {}
            });
        });
    }
}
