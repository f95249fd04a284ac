/*
 * Draws a rotating 270° arc beside a loading label. A 16 ms Swing timer repaints it at about 60
 * frames per second, and the timer runs only while the panel is visible. The angle comes from
 * elapsed time, not frame count, so late repaints do not slow the rotation.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import javax.swing.JPanel;
import javax.swing.Timer;

final class LoadingSpinner extends JPanel {
    private final long started = System.nanoTime();
    private final Timer timer = new Timer(16, event -> repaint());

    LoadingSpinner() {
        setBackground(Desktop.SURFACE);
        setForeground(Desktop.LIME);
        setPreferredSize(new Dimension(200, 34));
        getAccessibleContext().setAccessibleName("Chargement de la vidéo");
        timer.start();
    }

    @Override public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Guards against calls made while the superclass constructor runs, when the timer field is
        // not yet assigned.
        if (timer != null) {
            if (visible) timer.start(); else timer.stop();
        }
    }

    /**
     * Stops the animation for good when the panel is discarded. A later setVisible(true) would
     * restart it.
     */
    void close() { timer.stop(); }

    @Override protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g2 = (Graphics2D) graphics.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getForeground());
        g2.setStroke(new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int width = 220;
        // The arc and text form a 220 px block centred in the panel, with at least 12 px of left
        // margin. For example, a width of 600 gives x = 300 − 110 = 190, and a width of 100 gives
        // 12.
        int x = Math.max(12, getWidth() / 2 - width / 2);
        // One full turn per second: 250 ms of elapsed time gives 250,000,000 % 1e9 × 360 / 1e9 =
        // 90°.
        double angle = (System.nanoTime() - started) % 1_000_000_000L * 360.0 / 1_000_000_000.0;
        g2.draw(new Arc2D.Double(x, 8, 18, 18, angle, 270, Arc2D.OPEN));
        g2.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));
        // The text sits 30 px right of the 18 px arc. Its baseline at 23 roughly centres it beside
        // the arc in the 34 px preferred height.
        g2.drawString("Chargement de la vidéo…", x + 30, 23);
        g2.dispose();
    }
}
