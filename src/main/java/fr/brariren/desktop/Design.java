/*
 * Holds the dark palette and the factory methods that style Swing components. install puts
 * matching defaults into UIManager and registers one application-wide AWT listener. That listener
 * sets keyboard on Tab or arrow presses, clears it on mouse presses and repaints the focus owner;
 * buttons made by button read the flag so they draw a focus ring only after keyboard navigation.
 * install should run before components are created, since Swing components read UIManager defaults
 * when their UI is installed.
 */
package fr.brariren.desktop;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/** The dark palette of the desktop client and the Swing helpers shared by its views. */
final class Design {
  static final Color BACKGROUND = new Color(0x0B0E16), TEXT = new Color(0xF7F8FC), GREEN = new Color(0x75EA9C),
    MUTED = new Color(0x929DB0), RAISED = new Color(0x1D2635), SURFACE = new Color(0x151B27);
  // Vrai après une navigation au clavier : les anneaux de focus ne s’affichent qu’alors.
  static volatile boolean keyboard;

  private Design() {}

  static Font font(int size, boolean bold) { return new Font(Font.SANS_SERIF, bold ? Font.BOLD : Font.PLAIN, size); }

  /**
   * Not opaque, so the parent's background shows through.
   */
  static JPanel clear(LayoutManager layout) {
    var panel = new JPanel(layout); panel.setOpaque(false); return panel;
  }

  static JPanel surface(LayoutManager layout) {
    var panel = new JPanel(layout); panel.setBackground(SURFACE); return panel;
  }

  static void combo(JComboBox<?> box) {
    box.setFont(font(14, false)); box.setBackground(SURFACE); box.setForeground(TEXT);
    box.setBorder(BorderFactory.createLineBorder(RAISED));
  }

  static void field(JTextField field) {
    field.setFont(font(16, false)); field.setBackground(SURFACE); field.setForeground(TEXT); field.setCaretColor(TEXT);
    field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(RAISED),
      BorderFactory.createEmptyBorder(8, 12, 8, 12)));
  }

  /**
   * Delegates to TitleInformation.text in the main text color.
   */
  static JTextArea copy(String text, int size) { return TitleInformation.text(text, size, false, TEXT); }

  static JLabel label(String text, int size, boolean bold, Color color) {
    var label = new JLabel(text); label.setFont(font(size, bold)); label.setForeground(color); return label;
  }

  /** Wraps text on words (a word wider than the line is cut) and ends the last kept line with "…" when text remains. */
  static List<String> lines(String text, FontMetrics metrics, int width, int maxLines) {
    var lines = new ArrayList<String>(); var line = "";
    // Greedy wrap: a word joins the current line while the joined width fits; otherwise the line
    // is closed and the word starts the next one. An empty text yields no lines.
    for (var word : text.trim().split("\\s+")) {
      var joined = line.isEmpty() ? word : line + " " + word;
      if (metrics.stringWidth(joined) <= width) { line = joined; continue; }
      if (!line.isEmpty()) lines.add(line);
      line = word;
      // Cuts a word that is too wide into the longest prefixes that fit, at least one character
      // each, so the loop always advances. A single character wider than width is kept whole.
      while (line.length() > 1 && metrics.stringWidth(line) > width) {
        var cut = line.length() - 1;
        while (cut > 1 && metrics.stringWidth(line.substring(0, cut)) > width) cut--;
        lines.add(line.substring(0, cut)); line = line.substring(cut);
      }
      // Stops once there are more lines than may be shown, since the rest would be dropped anyway.
      if (lines.size() > maxLines) break;
    }
    if (!line.isEmpty()) lines.add(line);
    if (lines.size() <= maxLines) return lines;
    // Shortens the last shown line one character at a time until it fits with "…" appended. With
    // maxLines 2 and lines "a b", "c d", "e", the result is "a b" and "c d…", or "c…" when "c d…"
    // is too wide.
    var last = lines.get(maxLines - 1);
    while (!last.isEmpty() && metrics.stringWidth(last + "…") > width) last = last.substring(0, last.length() - 1);
    var kept = new ArrayList<>(lines.subList(0, maxLines - 1)); kept.add(last.stripTrailing() + "…");
    return kept;
  }

  static JButton button(String text, Runnable action) {
    var button = new JButton(text) {
      // Paints its own rounded fill with 14-pixel arcs: darker while pressed, brighter on rollover
      // when enabled. The label is then painted on top by super.paintComponent.
      @Override protected void paintComponent(Graphics graphics) {
        // Works on a copy of the graphics, so the antialiasing hint and the stroke do not carry
        // over to the label painting.
        var g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        var fill = getBackground();
        g.setColor(getModel().isPressed() ? fill.darker() : isEnabled() && getModel().isRollover() ? fill.brighter() : fill);
        g.fillRoundRect(0, 0, getWidth(), getHeight(), 14, 14);
        if (hasFocus() && keyboard) {
          // On a GREEN fill the ring switches to the text color so it stays distinct from the
          // fill.
          g.setColor(GREEN.equals(fill) ? TEXT : GREEN); g.setStroke(new BasicStroke(2f));
          g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 14, 14);
        }
        g.dispose();
        super.paintComponent(graphics);
      }
    };
    button.setBackground(RAISED); button.setForeground(TEXT);
    // The look-and-feel's own fill and focus painting are turned off, because paintComponent draws
    // both.
    button.setContentAreaFilled(false); button.setOpaque(false); button.setFocusPainted(false); button.setRolloverEnabled(true);
    button.setBorder(BorderFactory.createEmptyBorder(12, 18, 12, 18));
    button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    button.addActionListener(event -> action.run());
    return button;
  }

  static void active(JButton button, boolean active) {
    // Marks the selected button with a GREEN fill and background-colored text; false restores the
    // default look.
    button.setBackground(active ? GREEN : RAISED); button.setForeground(active ? BACKGROUND : TEXT);
  }

  static void install() {
    var font = font(14, false);
    var line = BorderFactory.createLineBorder(RAISED);
    var padded = BorderFactory.createCompoundBorder(line, BorderFactory.createEmptyBorder(6, 8, 6, 8));
    UIManager.put("Label.foreground", TEXT); UIManager.put("Label.font", font);
    UIManager.put("OptionPane.messageForeground", TEXT); UIManager.put("OptionPane.messageFont", font);
    for (var widget : List.of("Panel", "OptionPane", "ScrollPane", "Viewport")) UIManager.put(widget + ".background", BACKGROUND);
    for (var widget : List.of("List", "TextField", "PasswordField", "TextArea", "ComboBox", "PopupMenu", "Menu", "MenuItem",
        "RadioButtonMenuItem", "ToolTip")) {
      // Text-entry widgets get a GREEN selection, the others a RAISED one.
      var text = List.of("List", "TextField", "PasswordField", "TextArea").contains(widget);
      UIManager.put(widget + ".background", widget.equals("ToolTip") ? RAISED : SURFACE);
      UIManager.put(widget + ".foreground", TEXT); UIManager.put(widget + ".font", font);
      UIManager.put(widget + ".selectionBackground", text ? GREEN : RAISED);
      UIManager.put(widget + ".selectionForeground", text ? BACKGROUND : TEXT);
      UIManager.put(widget + ".caretForeground", TEXT); UIManager.put(widget + ".inactiveForeground", MUTED);
    }
    UIManager.put("TextField.border", padded); UIManager.put("PasswordField.border", padded); UIManager.put("ToolTip.border", padded);
    UIManager.put("ScrollPane.border", line); UIManager.put("PopupMenu.border", line); UIManager.put("ComboBox.border", line);
    for (var widget : List.of("Menu", "MenuItem", "RadioButtonMenuItem"))
      UIManager.put(widget + ".border", BorderFactory.createEmptyBorder(6, 4, 6, 8));
    // Les listes déroulantes et barres de défilement de base suivent la palette, celles de Metal non.
    UIManager.put("ComboBoxUI", "javax.swing.plaf.basic.BasicComboBoxUI");
    UIManager.put("ScrollBarUI", "javax.swing.plaf.basic.BasicScrollBarUI");
    UIManager.put("ComboBox.buttonBackground", SURFACE); UIManager.put("ComboBox.buttonHighlight", SURFACE);
    UIManager.put("ComboBox.buttonShadow", RAISED); UIManager.put("ComboBox.buttonDarkShadow", MUTED);
    UIManager.put("ScrollBar.thumb", RAISED); UIManager.put("ScrollBar.thumbHighlight", RAISED);
    UIManager.put("ScrollBar.thumbShadow", RAISED); UIManager.put("ScrollBar.thumbDarkShadow", MUTED);
    UIManager.put("ScrollBar.track", BACKGROUND); UIManager.put("ScrollBar.trackHighlight", BACKGROUND);
    UIManager.put("Separator.foreground", RAISED); UIManager.put("Separator.background", SURFACE);
    UIManager.put("ProgressBar.foreground", GREEN); UIManager.put("ProgressBar.background", RAISED);
    // Boutons des boîtes de dialogue standard ; Button.font est fixé par Desktop.main.
    UIManager.put("Button.background", RAISED); UIManager.put("Button.foreground", TEXT); UIManager.put("Button.select", SURFACE);
    UIManager.put("Button.focus", GREEN); UIManager.put("Button.disabledText", MUTED);
    // All three gradient colors are RAISED, so the button gradient shows as one flat color.
    UIManager.put("Button.gradient", List.of(0f, 0f, RAISED, RAISED, RAISED));
    UIManager.put("Button.border", BorderFactory.createEmptyBorder(8, 16, 8, 16));
    Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
      var navigation = event instanceof KeyEvent key && key.getID() == KeyEvent.KEY_PRESSED && List.of(KeyEvent.VK_TAB,
        KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT).contains(key.getKeyCode());
      // Ignores everything but navigation key presses and mouse presses, and returns when the flag
      // would not change, so repaints happen only on a switch. Any other key press leaves the flag
      // as it is.
      if (!navigation && event.getID() != MouseEvent.MOUSE_PRESSED || keyboard == navigation) return;
      keyboard = navigation;
      var owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Only the focus owner is repainted, since the ring is drawn only on a focused button.
      if (owner != null) owner.repaint();
    }, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  }
}
