/*
 * Paints 24×24 icons for the audio, volume, subtitle, speed and scale buttons, drawing around the
 * icon's center. An unknown action throws when the icon is painted, not when it is constructed.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;

import javax.swing.AbstractButton;
import javax.swing.Icon;

final class NativePlaybackIcon implements Icon {
    private final String action; NativePlaybackIcon(String action) { this.action = action; }
    @Override public int getIconWidth() { return 24; } @Override public int getIconHeight() { return 24; }
    @Override public void paintIcon(Component component, Graphics g, int x, int y) {
        // The copy is translated to the icon's center, so the shapes use coordinates from -12 to
        // 12.
        Graphics2D vector = (Graphics2D) g.create(); vector.translate(x + 12, y + 12);
        vector.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // A pressed button switches the ink to the background color; a disabled component uses a
        // fixed color instead.
        Color active = component instanceof AbstractButton button && button.getModel().isPressed()
                ? Design.BACKGROUND : Design.TEXT;
        vector.setColor(component.isEnabled() ? active : new Color(0xA8B3C7));
        vector.setStroke(new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        switch (action) {
            // Volume is the audio speaker with one wider arc added outside the inner arc.
            case "audio", "volume" -> { Path2D wave = new Path2D.Float(); wave.moveTo(-10,-4); wave.lineTo(-5,-4); wave.lineTo(0,-9); wave.lineTo(0,9); wave.lineTo(-5,4); wave.lineTo(-10,4); wave.closePath(); vector.draw(wave); vector.draw(new Arc2D.Float(-1,-6,11,12,65,-130,Arc2D.OPEN)); if (action.equals("volume")) vector.draw(new Arc2D.Float(-3,-10,20,20,60,-120,Arc2D.OPEN)); }
            case "subs" -> { vector.drawRoundRect(-11,-8,22,16,4,4); vector.drawLine(-7,2,-2,2); vector.drawLine(2,2,7,2); vector.drawLine(-7,-2,7,-2); }
            case "speed" -> { vector.drawOval(-10,-10,20,20); vector.drawLine(0,0,5,-5); vector.drawLine(-5,6,5,6); }
            case "scale" -> { vector.drawRect(-11,-7,22,14); vector.drawLine(-5,0,5,0); vector.drawLine(0,-3,0,3); }
            default -> throw new IllegalArgumentException("Unknown native playback action");
        }
        vector.dispose();
    }
}
