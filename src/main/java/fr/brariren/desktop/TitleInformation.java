/*
 * Builds a document-modal dialog that shows a title, facts line, synopsis and source as read-only
 * word-wrapped text, stacked vertically in a scrolling sheet, with a Fermer button that Enter,
 * Escape or a click closes. The sheet paints a darkened backdrop image behind its top band, taken
 * from an Artwork that is closed once the dialog closes. Each time the viewport resizes,
 * layoutText computes each text area's wrapped height for the new width so the vertical BoxLayout
 * stacks them without clipping. The dialog size comes from the owner window, limited to the usable
 * screen area.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.WindowConstants;

final class TitleInformation {
  final JDialog dialog;
  final JTextArea title;
  final JTextArea facts;
  final JTextArea synopsis;
  final JTextArea source;
  final JButton close;
  final JScrollPane scroll;
  final Sheet sheet;
  /**
   * Belongs to this dialog only; windowClosed closes it after dispose.
   */
  private final Artwork artwork = new Artwork();
  private final String backdrop;

  TitleInformation(JFrame owner, String heading, String metadata, String plot, String contentSource,
      String backdropUrl) {
    backdrop = backdropUrl;
    // While shown it blocks input to the owner's window hierarchy, and open does not return until
    // the dialog closes.
    dialog = new JDialog(owner, "Résumé et informations", Dialog.ModalityType.DOCUMENT_MODAL);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    sheet = new Sheet();
    sheet.setLayout(new BoxLayout(sheet, BoxLayout.Y_AXIS));
    sheet.setBorder(BorderFactory.createEmptyBorder(30, 32, 24, 32));
    title = text(heading, 30, true, Design.TEXT);
    facts = text(metadata, 13, false, Design.MUTED);
    synopsis = text(plot, 16, false, Design.TEXT);
    source = text(contentSource, 11, false, Design.MUTED);
    // BoxLayout offsets components whose X alignments differ, so all four areas share
    // LEFT_ALIGNMENT.
    for (JTextArea area : new JTextArea[] { title, facts, synopsis, source })
      area.setAlignmentX(Component.LEFT_ALIGNMENT);
    sheet.add(title);
    sheet.add(Box.createVerticalStrut(12));
    sheet.add(facts);
    sheet.add(Box.createVerticalStrut(26));
    sheet.add(synopsis);
    sheet.add(Box.createVerticalStrut(24));
    sheet.add(source);
    scroll = new JScrollPane(sheet);
    scroll.setBorder(null);
    scroll.setViewportBorder(null);
    scroll.getViewport().setBackground(Design.BACKGROUND);
    // No horizontal bar is needed because Sheet tracks the viewport width and the text wraps.
    scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    Desktop.quietScroll(scroll);
    scroll.getVerticalScrollBar().setUnitIncrement(30);
    JPanel root = new JPanel(new BorderLayout());
    root.setBackground(Design.BACKGROUND);
    root.add(scroll);
    JPanel bottom = Design.clear(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    bottom.setBorder(BorderFactory.createEmptyBorder(12, 32, 22, 32));
    close = Desktop.button("Fermer", dialog::dispose);
    bottom.add(close);
    root.add(bottom, BorderLayout.SOUTH);
    dialog.setContentPane(root);
    // Enter activates Fermer through the default button, and Escape disposes the dialog from
    // anywhere in the window.
    dialog.getRootPane().setDefaultButton(close);
    dialog.getRootPane().registerKeyboardAction(
        event -> dialog.dispose(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    dialog.addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent event) {
        // The text areas are not focusable, so focus goes to the button at open.
        close.requestFocusInWindow();
      }

      @Override
      public void windowClosed(WindowEvent event) {
        artwork.close();
      }
    });
    scroll.getViewport().addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent event) {
        layoutText();
      }
    });
    // Usable area is the screen bounds minus insets such as a taskbar.
    Rectangle screen = owner.getGraphicsConfiguration().getBounds();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(owner.getGraphicsConfiguration());
    Rectangle usable = new Rectangle(
        screen.x + insets.left,
        screen.y + insets.top,
        screen.width - insets.left - insets.right,
        screen.height - insets.top - insets.bottom);
    // Owner width minus 48, kept between 360 and 780: a 1000-pixel owner gives 780, and a usable
    // width of 700 then lowers it to 676. Height works the same way with 300 and 580.
    int width = Math.min(780, Math.max(360, owner.getWidth() - 48));
    int height = Math.min(580, Math.max(300, owner.getHeight() - 48));
    width = Math.min(width, usable.width - 24);
    height = Math.min(height, usable.height - 24);
    dialog.setSize(width, height);
    // The minimum never exceeds the chosen size, so small screens do not force a minimum larger
    // than the dialog.
    dialog.setMinimumSize(new Dimension(Math.min(380, width), Math.min(280, height)));
    dialog.setLocationRelativeTo(owner);
  }

  /**
   * Non-focusable and non-opaque, so keyboard focus stays on the button and the painted backdrop
   * shows behind the text.
   */
  static JTextArea text(String value, int size, boolean bold, Color color) {
    JTextArea area = new JTextArea(value);
    area.setEditable(false);
    area.setFocusable(false);
    area.setLineWrap(true);
    area.setWrapStyleWord(true);
    area.setOpaque(false);
    area.setBorder(null);
    area.setFont(Design.font(size, bold));
    area.setForeground(color);
    return area;
  }

  void layoutText() {
    // Wrap width is the viewport width minus the sheet's 64 pixels of side border, at least 80; a
    // 716-pixel viewport gives 652.
    int wrap = Math.max(80, scroll.getViewport().getWidth()
        - sheet.getInsets().left - sheet.getInsets().right);
    for (JTextArea area :
        new JTextArea[] { title, facts, synopsis, source }) {
      // Clearing the stored size and setting a fixed width with a very large height makes the area
      // report the height its wrapped lines need at that width.
      area.setPreferredSize(null);
      area.setSize(wrap, Short.MAX_VALUE);
      int height = area.getPreferredSize().height;
      // Minimum, maximum and preferred heights are fixed so BoxLayout neither stretches nor
      // squeezes the area.
      area.setMinimumSize(new Dimension(0, height));
      area.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
      area.setPreferredSize(new Dimension(wrap, height));
    }
    // Lays the sheet out again so the scroll extent matches the new heights.
    sheet.revalidate();
  }

  void open() {
    dialog.setVisible(true);
  }

  /**
   * Tracks the viewport width so text wraps to it, but not its height, so taller content scrolls.
   */
  final class Sheet extends JPanel implements Scrollable {
    Sheet() {
      setBackground(Design.BACKGROUND);
    }

    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      // Works on a copy that is disposed afterwards, so the paint changes do not reach the
      // caller's Graphics.
      Graphics2D graphics = (Graphics2D) g.create();
      int height = Math.min(260, getHeight());
      // When null, only the plain background from super.paintComponent stays.
      BufferedImage art = artwork.get(backdrop, true, this);
      if (art != null) {
        CinemaView.cover(graphics, art, 0, 0, getWidth(), height, false);
        // A translucent dark layer, then a gradient from transparent to the page background, makes
        // the band of at most 260 pixels fade into the page.
        graphics.setColor(new Color(11, 14, 22, 185));
        graphics.fillRect(0, 0, getWidth(), height);
        graphics.setPaint(new GradientPaint(0, 0, new Color(11, 14, 22, 0), 0, height,
            Design.BACKGROUND));
        graphics.fillRect(0, 0, getWidth(), height);
      }
      graphics.dispose();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      return 30;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      // A page scroll keeps 40 pixels of overlap, with at least 30 pixels per step.
      return Math.max(30, visibleRect.height - 40);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
      return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
      return false;
    }
  }
}
