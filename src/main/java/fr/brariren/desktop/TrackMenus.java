/*
 * Builds a row of three buttons for audio track, subtitle track and playback speed, each backed by
 * a combo box that holds the current choices and applies them to the player. The buttons open
 * radio-button popups that only set the combo's selection, so the combo listeners are the one
 * place where a track or rate is sent to the player and, on success, saved to the preferences.
 * refresh re-reads the player's track lists, first trying to reapply the remembered tracks until
 * that succeeds for the current video. reset empties the lists and clears those flags for a new
 * video, and the refreshing flag keeps the listeners quiet while lists are rebuilt.
 */
package fr.brariren.desktop;

import fr.brariren.desktop.media.MediaPlayer;
import fr.brariren.desktop.media.TrackDescription;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.filechooser.FileNameExtensionFilter;

/** Menus de langue, sous-titre et vitesse, remplis depuis la vidéo en cours. */
@SuppressWarnings({"unchecked", "rawtypes"})
final class TrackMenus extends JPanel {
    // A track as listed, with the player's track id and the label shown; being a record, two
    // choices are equal when both id and label match, which update relies on to detect an
    // unchanged list.
    record Choice(int id, String label) {
        @Override public String toString() { return label; }
    }

    final JComboBox<Choice> audio = new JComboBox<>(), subtitles = new JComboBox<>();
    // Entries line up index for index with the rate arrays in the speed listener and in restore,
    // so index 3 means a rate of 1.25.
    final JComboBox<String> speed = new JComboBox<>(new String[] {"0,5×", "0,75×", "1×", "1,25×", "1,5×", "2×"});
    JButton audioButton, subtitleButton, speedButton;
    private final MediaPlayer player;
    private final java.util.function.Consumer<String> message;
    // True while this code itself rewrites the combo boxes, so their action listeners do not push
    // those changes back to the player or the preferences.
    private boolean refreshing;
    private final PlaybackSettings preferences;
    // Set once a remembered track has been applied, or none was remembered, so refresh stops
    // retrying for the current video.
    private boolean audioRestored;
    private boolean subtitlesRestored;

    TrackMenus(MediaPlayer player, java.util.function.Consumer<String> message, PlaybackSettings preferences) {
        super(new FlowLayout(FlowLayout.LEFT, 8, 6));
        this.player = player;
        this.message = message;
        this.preferences = preferences;
        setOpaque(false);
        audio.setPreferredSize(new Dimension(180, 32));
        subtitles.setPreferredSize(new Dimension(200, 32));
        audio.getAccessibleContext().setAccessibleName("Langue audio");
        subtitles.getAccessibleContext().setAccessibleName("Sous-titres");
        speed.getAccessibleContext().setAccessibleName("Vitesse de lecture");
        // The saved speed is an index into the list above, not a rate.
        speed.setSelectedIndex(preferences.speed());
        audioButton = PlayerChrome.action("audio", "Langue audio", () -> trackMenu(audio, audioButton, false));
        subtitleButton = PlayerChrome.action("subs", "Sous-titres", () -> trackMenu(subtitles, subtitleButton, true));
        speedButton = PlayerChrome.action("speed", "Vitesse de lecture", this::speedMenu);
        add(audioButton); add(subtitleButton); add(speedButton);
        audio.addActionListener(event -> {
            // A setTrack result other than 0 counts as failure, and the label is saved only after
            // success.
            if (!refreshing && audio.getSelectedItem() instanceof Choice c) {
                if (player.audio().setTrack(c.id()) != 0) {
                    message.accept("Cette piste audio n’est pas disponible.");
                } else preferences.set("audio", c.label());
            }
        });
        subtitles.addActionListener(event -> {
            // Turning subtitles off uses id -1 and is saved as "off" rather than its label, which
            // is the value restoreTrack looks for.
            if (!refreshing && subtitles.getSelectedItem() instanceof Choice c) {
                if (player.subpictures().setTrack(c.id()) != 0) {
                    message.accept("Ces sous-titres ne sont pas disponibles.");
                } else preferences.set("subtitles", c.id() < 0 ? "off" : c.label());
            }
        });
        speed.addActionListener(event -> {
            float[] rates = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
            // setRate reports failure as false, and the index is saved only when the player
            // accepts the rate.
            if (!player.controls().setRate(rates[speed.getSelectedIndex()])) {
                message.accept("Ce flux ne permet pas de modifier la vitesse.");
            } else preferences.set("speed", speed.getSelectedIndex());
        });
        refresh();
    }

    void reset() {
        // The lists are emptied under refreshing so the cleared selection is not applied, and the
        // restored flags drop so the next refresh reapplies remembered tracks.
        audioRestored = false; subtitlesRestored = false; refreshing = true;
        try { audio.removeAllItems(); subtitles.removeAllItems(); }
        finally { refreshing = false; }
    }
    void restore() {
        float[] rates = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f};
        // Reapplies the saved speed by index, for example index 4 gives 1.5.
        player.controls().setRate(rates[preferences.speed()]);
    }
    // Returns true when nothing is remembered or the remembered track was applied, and false when
    // applying fails or the player lists no tracks yet, so refresh tries again later. Matching is
    // by label, so a remembered "Piste 2" selects the untitled track with id 2.
    private boolean restoreTrack(boolean subtitles) {
        String remembered = preferences.track(subtitles);
        if (remembered.isEmpty()) return true;
        List<TrackDescription> descriptions = subtitles ? player.subpictures().trackDescriptions() : player.audio().trackDescriptions();
        if (descriptions.isEmpty()) return false;
        // Even "off" waits until the player lists subtitle tracks, because the empty check above
        // runs first.
        if (subtitles && remembered.equals("off")) return player.subpictures().setTrack(-1) == 0;
        for (TrackDescription d : descriptions) if (remembered.equals(label(d)))
            return (subtitles ? player.subpictures().setTrack(d.id()) : player.audio().setTrack(d.id())) == 0;
        return false;
    }
    void refresh() {
        if (!audioRestored) audioRestored = restoreTrack(false);
        if (!subtitlesRestored) subtitlesRestored = restoreTrack(true);
        refreshing = true;
        try {
            // A combo whose list is open is left alone so its items do not change under the user.
            if (!audio.isPopupVisible()) update(audio, player.audio().trackDescriptions(), player.audio().track(), false);
            if (!subtitles.isPopupVisible())
                update(subtitles, player.subpictures().trackDescriptions(), player.subpictures().track(), true);
        } finally { refreshing = false; }
        // Only the audio button is disabled when empty; the subtitle menu always offers opening a
        // file.
        audioButton.setEnabled(audio.getItemCount() > 0);
        audioButton.setToolTipText("Audio : " + (audio.getSelectedItem() == null ? "aucune piste" : audio.getSelectedItem()));
        subtitleButton.setToolTipText("Sous-titres : " + (subtitles.getSelectedItem() == null ? "aucune piste" : subtitles.getSelectedItem()));
    }
    /** The label shown, and remembered, for a track. */
    private static String label(TrackDescription d) {
        // A missing or blank description falls back to the id, so id 3 gives "Piste 3".
        return d.description() == null || d.description().isBlank() ? "Piste " + d.id() : d.description();
    }
    private void update(JComboBox<Choice> box, List<TrackDescription> descriptions, int selected, boolean includeOff) {
        List<Choice> choices = new ArrayList<>();
        if (includeOff) choices.add(new Choice(-1, "Désactivés"));
        // Negative ids are skipped, so only the "Désactivés" entry carries -1.
        if (descriptions != null) for (TrackDescription d : descriptions) if (d.id() >= 0)
            choices.add(new Choice(d.id(), label(d)));
        // The model is replaced only when the list differs in size, id or label, so routine
        // refreshes keep the same model.
        boolean same = box.getItemCount() == choices.size();
        if (same) for (int i = 0; i < choices.size(); i++) if (!choices.get(i).equals(box.getItemAt(i))) { same = false; break; }
        if (!same) box.setModel(new DefaultComboBoxModel<>(choices.toArray(Choice[]::new)));
        // If no choice has the player's current id, the previous selection stays.
        for (Choice c : choices) if (c.id() == selected) { box.setSelectedItem(c); break; }
        // For subtitles the off entry alone leaves nothing to pick, so the box needs at least two
        // entries to be enabled.
        box.setEnabled(includeOff ? choices.size() > 1 : !choices.isEmpty());
        box.setToolTipText(choices.isEmpty() ? "Aucune piste disponible dans ce flux"
                : includeOff && choices.size() == 1 ? "Aucun sous-titre intégré à ce flux"
                : "Choisir une piste disponible dans la vidéo");
    }
    private void trackMenu(JComboBox<Choice> box, JButton owner, boolean includeSubtitleFile) {
        // Refreshing first makes the menu match the player's current tracks and selection.
        refresh();
        JPopupMenu menu = new JPopupMenu();
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < box.getItemCount(); i++) {
            Choice item = box.getItemAt(i);
            JRadioButtonMenuItem rb = new JRadioButtonMenuItem(item.label(), item.equals(box.getSelectedItem()));
            // Selecting only updates the combo; its listener applies and saves the track.
            rb.addActionListener(event -> box.setSelectedItem(item));
            group.add(rb); menu.add(rb);
        }
        if (includeSubtitleFile) {
            menu.addSeparator();
            JMenuItem open = new JMenuItem("Ouvrir un fichier de sous-titres…");
            open.addActionListener(event -> chooseSubtitle());
            menu.add(open);
        }
        PlayerChrome.open(menu, owner);
    }
    private void speedMenu() {
        JPopupMenu menu = new JPopupMenu(); ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < speed.getItemCount(); i++) {
            int index = i;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(speed.getItemAt(i), i == speed.getSelectedIndex());
            // Goes through the speed combo so its listener sets the rate and saves the index.
            item.addActionListener(event -> speed.setSelectedIndex(index));
            group.add(item); menu.add(item);
        }
        PlayerChrome.open(menu, speedButton);
    }
    private void chooseSubtitle() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Ouvrir des sous-titres");
        chooser.setFileFilter(new FileNameExtensionFilter("Sous-titres (SRT, ASS, SSA, VTT)", "srt", "ass", "ssa", "vtt"));
        if (chooser.showOpenDialog(subtitleButton) == JFileChooser.APPROVE_OPTION) {
            // Refreshes even after a failure so the list shows whatever tracks the player now has.
            if (!player.subpictures().setSubTitleFile(chooser.getSelectedFile())) message.accept("Impossible d’ouvrir ce fichier de sous-titres.");
            refresh();
        }
    }
}
