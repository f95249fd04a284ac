/*
 * Builds translucent player chrome: gradient edge panels, two styles of 48-pixel icon buttons, and
 * a helper that opens a popup under a button. Each paintComponent override draws its background
 * before calling the normal painting, so icons and child components appear on top. A focus ring is
 * drawn only when the button holds focus and Design.keyboard is set.
 */
package fr.brariren.desktop;

import javax.swing.BorderFactory;

/** Shared painting for player chrome edges and buttons. */
final class PlayerChrome {
  private PlayerChrome() {}

  /**
   * The gradient runs vertically from black at alpha 195 at the top edge down to clear, or the
   * other way when top is false, so a header fades downward and a footer fades upward. The height
   * is floored at 1 so the two gradient points never coincide.
   */
  static javax.swing.JPanel edge(java.awt.LayoutManager layout, boolean top) {
    javax.swing.JPanel panel =
        new javax.swing.JPanel(layout) {
          @Override
          protected void paintComponent(java.awt.Graphics graphics) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics.create();
            java.awt.Color opaque = new java.awt.Color(0, 0, 0, 195);
            java.awt.Color clear = new java.awt.Color(0, 0, 0, 0);
            g2.setPaint(
                new java.awt.GradientPaint(
                    0,
                    0,
                    top ? opaque : clear,
                    0,
                    Math.max(1, getHeight()),
                    top ? clear : opaque));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
            super.paintComponent(graphics);
          }
        };
    // Non-opaque, so whatever lies beneath is painted first and shows through the translucent
    // fill.
    panel.setOpaque(false);
    return panel;
  }

  /**
   * A rounded-rectangle button with a NativePlaybackIcon. Its fill is GREEN while pressed, RAISED
   * on keyboard focus or hover, and SURFACE otherwise, with a green outline added for keyboard
   * focus.
   */
  static javax.swing.JButton action(String name, String label, Runnable click) {
    javax.swing.JButton button =
        new javax.swing.JButton(new NativePlaybackIcon(name)) {
          @Override
          protected void paintComponent(java.awt.Graphics graphics) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics.create();
            g2.setRenderingHint(
                java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            boolean focused = hasFocus() && Design.keyboard;
            boolean active = getModel().isPressed();
            g2.setColor(
                active
                    ? Design.GREEN
                    : focused || getModel().isRollover()
                        ? Design.RAISED
                        : Design.SURFACE);
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), 24, 24);
            if (focused) {
              g2.setColor(Design.GREEN);
              g2.setStroke(new java.awt.BasicStroke(2f));
              g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 24, 24);
            }
            g2.dispose();
            super.paintComponent(graphics);
          }
        };
    // The default fill, border and focus painting are turned off so only the custom shape shows.
    // The label becomes the tooltip and the accessible name, since the button has no text.
    button.setContentAreaFilled(false);
    button.setOpaque(false);
    button.setBorder(BorderFactory.createEmptyBorder());
    button.setFocusPainted(false);
    button.setForeground(Design.TEXT);
    button.setPreferredSize(new java.awt.Dimension(48, 48));
    button.setToolTipText(label);
    button.getAccessibleContext().setAccessibleName(label);
    button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    button.addActionListener(event -> click.run());
    return button;
  }

  /**
   * x = min(0, anchor width - menu width) right-aligns a menu that is wider than its anchor: a
   * 200-wide menu on a 48-wide button opens at x = -152, while a narrower menu stays at x = 0. The
   * menu opens 4 pixels below the button.
   */
  static void open(javax.swing.JPopupMenu menu, javax.swing.JButton anchor) {
    menu.show(
        anchor,
        Math.min(0, anchor.getWidth() - menu.getPreferredSize().width),
        anchor.getHeight() + 4);
  }

  /**
   * A round button with a MediaIcon on translucent black, inset 3 pixels, whose fill darkens on
   * hover from alpha 65 to alpha 125.
   */
  static javax.swing.JButton button(String name, String label, Runnable click) {
    javax.swing.JButton button =
        new javax.swing.JButton(new MediaIcon(name)) {
          @Override
          protected void paintComponent(java.awt.Graphics graphics) {
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics.create();
            g2.setRenderingHint(
                java.awt.RenderingHints.KEY_ANTIALIASING,
                java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(new java.awt.Color(0, 0, 0, getModel().isRollover() ? 125 : 65));
            g2.fillOval(3, 3, getWidth() - 6, getHeight() - 6);
            if (hasFocus() && Design.keyboard) {
              g2.setColor(Design.GREEN);
              g2.setStroke(new java.awt.BasicStroke(2f));
              g2.drawOval(3, 3, getWidth() - 7, getHeight() - 7);
            }
            g2.dispose();
            super.paintComponent(graphics);
          }
        };
    button.setContentAreaFilled(false);
    button.setOpaque(false);
    button.setBorder(BorderFactory.createEmptyBorder());
    button.setFocusPainted(false);
    button.setForeground(java.awt.Color.WHITE);
    button.setPreferredSize(new java.awt.Dimension(48, 48));
    button.setToolTipText(label);
    button.getAccessibleContext().setAccessibleName(label);
    button.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
    button.addActionListener(event -> click.run());
    return button;
  }
}
