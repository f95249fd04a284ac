/*
 * Builds the pairing screen. It opens on a QR pairing pane and can switch to manual entry of a
 * six-digit code or personal link, then back. Either path ends in connected, which asks for an
 * update check and moves the app on to profile selection. manualBusy blocks a second manual
 * submission and the return to the QR view while a pairing request runs. closed, set once the
 * panel leaves its window, turns late callbacks into no-ops and shuts the QR pane.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

final class AssociationPanel extends JPanel {

    final JTextField code = new JTextField();
    final JButton connect;
    private final Desktop app;
    private final JPanel body = Design.clear(new BorderLayout());
    /**
     * The QR pane currently shown. It is closed before it is replaced or discarded.
     */
    private DevicePairingPane qr;
    private boolean closed;
    /**
     * Changed only on the event thread, both when set in submit and when reset in the worker's
     * posted callbacks.
     */
    private boolean manualBusy;

    AssociationPanel(Desktop app) {
        super(new BorderLayout());
        this.app = app;
        setOpaque(true);
        setBackground(Design.BACKGROUND);
        var card = Design.surface(new BorderLayout(0, 20));
        card.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        var header = Design.clear(new GridLayout(0, 1, 0, 8));
        header.add(Design.label("Associer cet ordinateur", 27, true, Design.TEXT));
        header.add(Design.label("Votre foyer, sans ressaisir vos accès.", 15, false, Design.MUTED));
        card.add(header, BorderLayout.NORTH);
        card.add(body, BorderLayout.CENTER);
        var actions = Design.clear(new GridLayout(1, 2, 12, 0));
        actions.add(Desktop.button("Créer ou retrouver mon foyer ↗", app::openParentSite));
        actions.add(Desktop.button("Mes diagnostics envoyés", () -> Diagnostics.history(app)));
        card.add(actions, BorderLayout.SOUTH);
        Design.field(code);
        code.setPreferredSize(new Dimension(300, 54));
        code.getAccessibleContext().setAccessibleName("Code à six chiffres ou lien personnel");
        connect = Desktop.button("Associer cet ordinateur", this::submit);
        // Enter submits only while the button is enabled, so it cannot start a second request
        // during pairing.
        code.addActionListener(event -> { if (connect.isEnabled()) submit(); });
        // Everything that showQr needs, including connect, is built before this first call.
        showQr();
        var centered = Design.clear(new GridBagLayout());
        var constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        centered.add(card, constraints);
        centered.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        var scroll = new JScrollPane(centered);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        Desktop.quietScroll(scroll);
        add(scroll);
    }

    private void connected() {
        // Pairing can succeed after the panel was removed, and then nothing further happens.
        if (closed) return;
        app.status("Ordinateur associé. Choisissez votre profil.");
        // The update checker may be absent, and then no check runs.
        if (app.updates != null) app.updates.check(false);
        app.profiles();
    }

    private void showQr() {
        if (closed || manualBusy) return;
        // The previous pane is closed before a new one is built, so only one is ever open.
        if (qr != null) qr.close();
        body.removeAll();
        qr = new DevicePairingPane(app.connection, this::connected, this::showCode);
        body.add(qr);
        body.revalidate(); body.repaint();
    }

    private void showCode() {
        if (closed) return;
        if (qr != null) { qr.close(); qr = null; }
        body.removeAll();
        var form = Design.clear(new GridLayout(0, 1, 0, 12));
        var instructions = Design.copy("Saisissez le code à 6 chiffres disponible dans Mon foyer, ou collez votre lien personnel.", 16);
        instructions.setRows(3);
        form.add(instructions); form.add(code); form.add(connect);
        form.add(Desktop.button("Revenir au QR", this::showQr));
        body.add(form, BorderLayout.NORTH);
        body.revalidate(); body.repaint();
        code.requestFocusInWindow();
    }

    private void submit() {
        if (closed || manualBusy) return;
        // The text is read on the event thread before the work moves to a background thread.
        var value = code.getText().trim();
        manualBusy = true;
        connect.setEnabled(false);
        app.status("Association en cours…");
        app.work.execute(() -> {
            try {
                // Pairing runs on app.work, off the event thread. Both outcomes reset manualBusy
                // back on the event thread.
                app.connection.pair(value);
                SwingUtilities.invokeLater(() -> { manualBusy = false; connected(); });
            } catch (Exception error) {
                app.error();
                // After a failure the button is enabled again so the user can correct the code and
                // retry.
                SwingUtilities.invokeLater(() -> { manualBusy = false; connect.setEnabled(true); });
            }
        });
    }

    @Override
    public void removeNotify() {
        // Marks the panel closed before the pane shuts, so any callback that follows is ignored.
        closed = true;
        if (qr != null) qr.close();
        super.removeNotify();
    }
}
