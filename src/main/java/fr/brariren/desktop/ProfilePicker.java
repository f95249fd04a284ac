/*
 * Builds the "who is watching" screen: a heading, then one card per profile object in a scrolling
 * grid, and a footer note. Each card has a round portrait button and a status line for restricted
 * or code-protected profiles. Choosing a card passes its JSON object to `desktop.select`. On every
 * resize, `layoutCards` recomputes compact sizing, column count and the grid's preferred size, so
 * the scroll pane knows how tall the grid is.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;

/** Responsive portraits with names on up to two lines; the full name remains available to assistive technology. */
final class ProfilePicker extends JPanel {
    private final JPanel cards = new JPanel();
    private final JLabel title, subtitle;
    private final JPanel heading;
    /**
     * Number of profiles. `layoutCards` relies on `cards` holding exactly this many wrappers, each
     * with its `PortraitChoice` as the first child.
     */
    private final int count;
    /**
     * Current column count. It starts at zero so the first layout always installs a GridLayout.
     */
    private int columns;

    ProfilePicker(Desktop desktop, JSONArray data) {
        super(new BorderLayout(0, 26));
        setOpaque(false);
        count = data.length();
        heading = new JPanel();
        heading.setOpaque(false);
        heading.setLayout(new BoxLayout(heading, BoxLayout.Y_AXIS));
        heading.setBorder(BorderFactory.createEmptyBorder(26, 0, 0, 0));
        title = Desktop.title("Qui regarde ?");
        title.setFont(Design.font(42, true));
        title.setAlignmentX(0.5f);
        heading.add(title);
        heading.add(Box.createVerticalStrut(12));
        subtitle = new JLabel("Choisissez votre profil pour retrouver vos programmes.");
        subtitle.setForeground(Design.MUTED);
        subtitle.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 16));
        subtitle.setAlignmentX(0.5f);
        heading.add(subtitle);
        add(heading, BorderLayout.NORTH);
        cards.setOpaque(false);
        cards.setBorder(BorderFactory.createEmptyBorder(14, 12, 22, 12));
        for (int index = 0; index < data.length(); index++) {
            JSONObject profile = data.getJSONObject(index);
            String identifier = profile.optString("id"), name = profile.optString("name");
            JPanel wrap = new JPanel(new BorderLayout(0, 8));
            wrap.setOpaque(false);
            JButton button = new PortraitChoice(name, profile.optString("avatar"), index, () -> desktop.select(profile));
            button.setToolTipText(name);
            // The accessible name adds the same restriction and protection flags that the status
            // line shows visually.
            button.getAccessibleContext().setAccessibleName(name
                    + (desktop.connection.family.child(identifier) ? ", profil restreint" : "")
                    + (desktop.connection.family.protectedProfile(identifier) ? ", protégé par un code" : ""));
            wrap.add(button);
            String caption = desktop.connection.family.child(identifier) ? "Profil restreint" : "";
            // Flags are joined with a separator and then turned into an HTML line break, so a
            // profile with both flags shows them on two centred lines.
            if (desktop.connection.family.protectedProfile(identifier))
                caption += (caption.isEmpty() ? "" : "  ·  ") + "Protégé par un code";
            JLabel status = new JLabel("<html><div style='text-align:center'>"
                    + caption.replace("  ·  ", "<br>") + "</div></html>", SwingConstants.CENTER);
            status.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
            status.setForeground(Design.MUTED);
            // A fixed 32 px height leaves room for two lines of 10-point text, so cards with and
            // without flags keep the same height.
            status.setPreferredSize(new Dimension(180, 32));
            wrap.add(status, BorderLayout.SOUTH);
            cards.add(wrap);
        }
        JPanel center = new JPanel(new BorderLayout());
        center.setOpaque(false);
        center.add(cards, BorderLayout.NORTH);
        // With no profiles, the grid stays empty and a hint to create the owner profile is shown
        // below it.
        if (count == 0) {
            JLabel empty = new JLabel("Créez votre profil propriétaire dans Mon foyer.", SwingConstants.CENTER);
            empty.setBorder(BorderFactory.createEmptyBorder(36, 0, 36, 0));
            center.add(empty);
        }
        JScrollPane scroll = new JScrollPane(center);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(null);
        Desktop.quietScroll(scroll);
        // Horizontal scrolling is off because `layoutCards` fits the column count to the width.
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        add(scroll, BorderLayout.CENTER);
        JLabel note = new JLabel("Vos profils et leur protection se gèrent dans Mon foyer.", SwingConstants.CENTER);
        note.setForeground(Design.MUTED);
        note.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));
        add(note, BorderLayout.SOUTH);
        addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent event) { layoutCards(); }
        });
        layoutCards();
    }

    /**
     * Called from the constructor and on each resize, so it must work when the panel still has
     * zero size.
     */
    void layoutCards() {
        // A zero height, before the first layout, counts as not compact, so the first pass uses
        // full sizes.
        boolean compact = getHeight() > 0 && getHeight() < 650;
        ((BorderLayout) getLayout()).setVgap(compact ? 12 : 26);
        heading.setBorder(BorderFactory.createEmptyBorder(compact ? 12 : 26, 0, 0, 0));
        title.setFont(Design.font(compact ? 34 : 42, true));
        subtitle.setFont(Design.font(compact ? 14 : 16, false));
        for (int index = 0; index < count; index++) {
            JPanel wrap = (JPanel) cards.getComponent(index);
            PortraitChoice button = (PortraitChoice) wrap.getComponent(0);
            // Rebuilds each portrait icon at the new diameter. This also changes each card's
            // preferred height, which is measured below.
            button.resize(compact ? 140 : 168);
        }
        int available = Math.max(260, getWidth() - 48);
        // Each column needs about 214 px (a card plus the 24 px gap), clamped to 1..4 columns; a
        // width of 900 gives 852 / 214 = 3 columns, and a zero width gives 260 / 214 = 1.
        int next = Math.max(1, Math.min(4, available / 214));
        // The layout is replaced only when the column count changes, so resizes that keep the same
        // count do not rebuild it.
        if (next != columns) {
            columns = next;
            cards.setLayout(new GridLayout(0, columns, 24, 24));
        }
        // Row height is a fixed minimum, raised to the tallest card's preferred height if any card
        // is taller.
        int cell = compact ? 248 : 286;
        for (Component component : cards.getComponents()) cell = Math.max(cell, component.getPreferredSize().height);
        int rows = Math.max(1, (count + columns - 1) / columns);
        // Five profiles in three columns give two rows: 2 × 286 + 24 + 36 = 632 px. The 36 is the
        // grid's 14 px top and 22 px bottom borders.
        cards.setPreferredSize(new Dimension(available, rows * cell + (rows - 1) * 24 + 36));
        cards.revalidate();
    }

    static final class PortraitChoice extends JButton {
        final String label;
        final String avatar;
        final int index;
        int size = 168;
        ProfileAvatar portrait;

        PortraitChoice(String name, String avatar, int index, Runnable action) {
            label = name;
            this.avatar = avatar;
            this.index = index;
            setText(name);
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(Design.TEXT);
            setFont(Design.font(18, true));
            addActionListener(event -> action.run());
            // Repainting on focus changes is what shows or hides the focus ring drawn in
            // paintComponent.
            addFocusListener(new FocusAdapter() {
                @Override public void focusGained(FocusEvent event) { repaint(); }
                @Override public void focusLost(FocusEvent event) { repaint(); }
            });
            resize(size);
        }

        /**
         * Builds a new avatar icon at each size change. The button is sized 24 px wider and 64 px
         * taller than the portrait, leaving room for the name.
         */
        void resize(int diameter) {
            size = diameter;
            portrait = new ProfileAvatar(avatar, label, index, size);
            setIcon(portrait);
            setPreferredSize(new Dimension(size + 24, size + 64));
            repaint();
        }

        /**
         * Replaces the button's own painting without calling super. It draws the portrait centred
         * at the top, a 3 px green rounded ring 4 px outside it when focused, then the name below.
         */
        @Override protected void paintComponent(Graphics source) {
            Graphics2D g = (Graphics2D) source.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            int x = (getWidth() - size) / 2, y = 5;
            portrait.paintIcon(this, g, x, y);
            if (hasFocus()) {
                g.setColor(Design.GREEN);
                g.setStroke(new BasicStroke(3));
                g.drawRoundRect(x - 4, y - 4, size + 8, size + 8, 20, 20);
            }
            g.setFont(getFont());
            g.setColor(isEnabled() ? Design.TEXT : Design.MUTED);
            FontMetrics metrics = g.getFontMetrics();
            int baseline = y + size + 25;
            // The name is wrapped to at most two lines, each at least 80 px wide, with the first
            // baseline 25 px below the portrait.
            for (String text : Design.lines(label, metrics, Math.max(80, getWidth() - 8), 2)) {
                g.drawString(text, (getWidth() - metrics.stringWidth(text)) / 2, baseline);
                baseline += metrics.getHeight();
            }
            g.dispose();
        }
    }
}
