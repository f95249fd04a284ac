/*
 * Settings content with a header and four scrollable sections: the next-episode delay, the player
 * window mode, household and subscription actions, and support actions. The constructor loads
 * current values into the two package-visible combo boxes, which hold the user's choices. open()
 * wraps this panel in a modal dialog and only reports whether Save was pressed, applying nothing
 * itself. The delay section's visibility follows the profile and the auto_next entitlement and is
 * recomputed by entitlementsChanged().
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

final class SettingsPanel extends JPanel {
    private final Desktop app;
    /**
     * Kept as a field so entitlementsChanged can show or hide the delay section later.
     */
    private JPanel playback;
    final JComboBox<PlayerWindowMode> windowMode = new JComboBox<>(PlayerWindowMode.values());
    final JComboBox<String> delay = new JComboBox<>(NextEpisodePrompt.LABELS);

    SettingsPanel(Desktop app, int delayIndex) {
        super(new BorderLayout(0, 18));
        this.app = app;
        setOpaque(true);
        setBackground(Design.BACKGROUND);
        var header = Design.clear(new GridLayout(0, 1, 0, 8));
        header.add(Design.label("À votre façon.", 28, true, Design.TEXT));
        // A null profile name switches the subtitle to the household-wide wording.
        header.add(Design.label(app.profileName == null
                ? "Votre foyer et cet ordinateur" : "Réglages de " + app.profileName, 14, false, Design.MUTED));
        add(header, BorderLayout.NORTH);

        var scrollContent = Design.clear(new GridLayout(0, 1, 0, 12));
        // delayIndex must lie within LABELS or be -1; setSelectedIndex rejects other values.
        delay.setSelectedIndex(delayIndex);
        Design.combo(delay);
        playback = section("LECTURE", "Délai avant l’épisode suivant");
        playback.add(delay, BorderLayout.SOUTH);
        scrollContent.add(playback);
        // Must run after playback is assigned, since it dereferences that field.
        entitlementsChanged();

        var windowSection = section("FENÊTRE DU LECTEUR", "Affichage au premier plan");
        // Preselects the window mode stored for this connection and profile.
        windowMode.setSelectedItem(
                new PlaybackSettings(app.connection, app.profile).windowMode());
        windowMode.getAccessibleContext().setAccessibleName("Mode de fenêtre");
        Design.combo(windowMode);
        windowSection.add(windowMode, BorderLayout.SOUTH);
        scrollContent.add(windowSection);

        var device = section("MON FOYER", "Accès, appareils et abonnement");
        var actions = Design.clear(new GridLayout(0, 2, 10, 10));
        // The label is fixed from the status at construction; the refresh runs on app.work and
        // reports the new status through app.status rather than relabeling the button.
        actions.add(Desktop.button(app.connection.premium.status() + " · Actualiser", () ->
                app.work.execute(() -> {
                    app.connection.premium.refresh(true);
                    app.status(app.connection.premium.status());
                })));
        actions.add(Desktop.button("Gérer les appareils ↗", app::openSite));
        actions.add(Desktop.button("Quitter le foyer", app::offerLeave));
        device.add(actions, BorderLayout.SOUTH);
        scrollContent.add(device);

        var support = section("ASSISTANCE", "Comprendre un problème ou retrouver un envoi");
        var supportActions = Design.clear(new GridLayout(0, 2, 10, 10));
        supportActions.add(Desktop.button("Envoyer un diagnostic",
                () -> Diagnostics.offer(app)));
        supportActions.add(Desktop.button("Mes diagnostics envoyés",
                () -> Diagnostics.history(app)));
        supportActions.add(Desktop.button("Nouveautés de cette version",
                () -> Changelog.show(app, true)));
        // Starts hidden and is passed to configureCandidateButton only when app.updates exists;
        // the null check is repeated inside the action because the click comes later.
        JButton testerSettings = Desktop.button("Installer la version de test privée", () -> {
            if (app.updates != null) app.updates.openCandidateFromGate();
        });
        testerSettings.setVisible(false);
        supportActions.add(testerSettings);
        if (app.updates != null) app.updates.configureCandidateButton(testerSettings);
        support.add(supportActions, BorderLayout.SOUTH);
        scrollContent.add(support);

        var scroller = new JScrollPane(scrollContent);
        scroller.setBorder(null);
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);
        Desktop.quietScroll(scroller);
        // Preferred viewport size only; the dialog is sized separately in open().
        scroller.setPreferredSize(new Dimension(620, 390));
        add(scroller);
    }

    boolean open() {
        // Modal, so setVisible(true) below blocks until the dialog is disposed.
        var dialog = new JDialog(app.frame, "Réglages · RALLELIN", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        var content = new JPanel(new BorderLayout(0, 18));
        content.setBackground(Design.BACKGROUND);
        content.setBorder(BorderFactory.createEmptyBorder(24, 24, 20, 24));
        content.add(this, BorderLayout.CENTER);
        var actions = Design.clear(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        // A one-element array lets the Save lambda set a result that the method reads after the
        // dialog closes.
        var saved = new boolean[]{false};
        var cancel = Desktop.button("Annuler", dialog::dispose);
        var save = Desktop.button("Enregistrer", () -> { saved[0] = true; dialog.dispose(); });
        actions.add(cancel);
        actions.add(save);
        content.add(actions, BorderLayout.SOUTH);
        dialog.setContentPane(content);
        dialog.getRootPane().setDefaultButton(save);
        // Escape and the window close button dispose without setting saved, so both count as
        // cancel; Enter triggers Save as the default button.
        dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Caps the dialog at 760 by 720 while keeping a 16-pixel margin per side inside the frame;
        // e.g. a 700-pixel-wide frame gives a 668-pixel dialog.
        dialog.setSize(Math.min(760, app.frame.getWidth() - 32), Math.min(720, app.frame.getHeight() - 32));
        dialog.setLocationRelativeTo(app.frame);
        dialog.setVisible(true);
        return saved[0];
    }

    /**
     * Call again when the profile or premium rights change; revalidate and repaint are needed
     * because a visibility change alters layout.
     */
    void entitlementsChanged() {
        playback.setVisible(app.profile != null && app.connection.premium.allowed("auto_next"));
        revalidate();
        repaint();
    }

    /**
     * Builds a surface with a small caption at the top and a title in the center; callers add
     * their control at SOUTH.
     */
    private JPanel section(String label, String title) {
        var panel = Design.surface(new BorderLayout(0, 12));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 18, 16, 18));
        panel.add(Design.label(label, 11, true, Design.MUTED), BorderLayout.NORTH);
        panel.add(Design.label(title, 16, true, Design.TEXT));
        return panel;
    }
}
