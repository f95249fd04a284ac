/*
 * Lays the video across the whole pane and places the header, the control bar and an optional
 * center component above it on the palette layer. All of them are sized from their preferred sizes
 * on each layout pass.
 */
package fr.brariren.desktop;

import javax.swing.JLayeredPane;

/** Stacks the video under the header, the controls and an optional centered overlay. */
final class PlayerLayers extends JLayeredPane {
  final java.awt.Component video, header, controls, center;

  PlayerLayers(java.awt.Component video, java.awt.Component header, java.awt.Component controls) {
    this(video, header, controls, null);
  }

  PlayerLayers(
      java.awt.Component video,
      java.awt.Component header,
      java.awt.Component controls,
      java.awt.Component center) {
    this.video = video;
    this.header = header;
    this.controls = controls;
    this.center = center;
    add(video, JLayeredPane.DEFAULT_LAYER);
    add(header, JLayeredPane.PALETTE_LAYER);
    add(controls, JLayeredPane.PALETTE_LAYER);
    if (center != null) add(center, JLayeredPane.PALETTE_LAYER);
  }

  @Override
  public void doLayout() {
    int width = getWidth(), height = getHeight();
    video.setBounds(0, 0, width, height);
    // Heights are capped at the pane's height, so a tall preferred size cannot push the header or
    // the controls outside it; the controls stay anchored to the bottom edge.
    header.setBounds(0, 0, width, Math.min(height, header.getPreferredSize().height));
    int controlsHeight = Math.min(height, controls.getPreferredSize().height);
    controls.setBounds(0, height - controlsHeight, width, controlsHeight);
    if (center != null) {
      java.awt.Dimension preferred = center.getPreferredSize();
      // The overlay is shrunk to fit and then centred, so a 400x300 overlay in a 1000x500 pane
      // lands at (300, 100).
      int w = Math.min(width, preferred.width), h = Math.min(height, preferred.height);
      center.setBounds((width - w) / 2, (height - h) / 2, w, h);
    }
  }
}
