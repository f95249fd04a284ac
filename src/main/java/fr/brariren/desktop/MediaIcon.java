/*
 * Paints 24×24 line icons for media controls and navigation, choosing the drawing from the kind
 * string given at construction. Each paint works on a copy of the Graphics moved to the icon's
 * corner. It draws in the component's foreground when enabled and in a fixed color when disabled.
 * The static button helper puts such an icon on an app button and gives it a tooltip and an
 * accessible name.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.Icon;

/**
 * Painted icon identified by its semantic kind.
 */
final class MediaIcon implements Icon {
    final String kind;
    MediaIcon(String kind){this.kind=kind;}
    @Override public int getIconWidth(){return 24;} @Override public int getIconHeight(){return 24;}
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // Painting on a copy keeps the translation, the hint and the stroke out of the caller's
        // Graphics; the copy is disposed after the switch.
        Graphics2D g=(Graphics2D) graphics.create(); g.translate(x,y); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(component.isEnabled()?component.getForeground():new Color(0x687185)); g.setStroke(new BasicStroke(1.8f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
        // Coordinates sit in a 24×24 box centred on (12,12); outlines use the round 1.8 stroke,
        // while play, pause, previous, next and more are filled shapes.
        switch(kind){case "home"->{Path2D.Float roof=new Path2D.Float();roof.moveTo(2,11);roof.lineTo(12,3);roof.lineTo(22,11);g.draw(roof);g.drawLine(5,10,5,21);g.drawLine(5,21,19,21);g.drawLine(19,21,19,10);g.drawRect(10,14,4,7);}
        // Settings draws eight short ticks, each on a fresh copy rotated by i×45° about the
        // center, so the rotations never add up; i=2 turns the top tick to the right-hand side.
        case "search"->{g.drawOval(3,3,13,13);g.drawLine(14,14,21,21);} case "settings"->{g.drawOval(5,5,14,14);g.drawOval(9,9,6,6);for(int i=0;i<8;i++){Graphics2D r=(Graphics2D)g.create();r.rotate(i*Math.PI/4,12,12);r.drawLine(12,2,12,5);r.dispose();}}
        case "play"->{Path2D p=new Path2D.Float();p.moveTo(7,4);p.lineTo(20,12);p.lineTo(7,20);p.closePath();g.fill(p);}
        case "pause"->{g.fillRoundRect(6,4,4,16,2,2);g.fillRoundRect(14,4,4,16,2,2);} case "previous"->{g.fillPolygon(new int[]{17,7,17},new int[]{5,12,19},3);g.fillRect(5,5,2,14);}
        case "next"->{g.fillPolygon(new int[]{7,17,7},new int[]{5,12,19},3);g.fillRect(17,5,2,14);} case "volume"->{Path2D v=new Path2D.Float();v.moveTo(3,9);v.lineTo(7,9);v.lineTo(12,5);v.lineTo(12,19);v.lineTo(7,15);v.lineTo(3,15);v.closePath();g.draw(v);g.drawArc(11,7,8,10,-70,140);g.drawArc(10,3,14,18,-60,120);}
        // One corner bracket is drawn, then turned by 90° four times about the center: fullscreen
        // bends at the outer point (4,4) and shrink bends at the inner point (10,10).
        case "fullscreen","shrink"->{for(int i=0;i<4;i++){Graphics2D r=(Graphics2D)g.create();r.rotate(i*Math.PI/2,12,12);if(kind.equals("fullscreen")){r.drawLine(4,10,4,4);r.drawLine(4,4,10,4);}else{r.drawLine(4,10,10,10);r.drawLine(10,10,10,4);}r.dispose();}}
        case "audio"->{Path2D s=new Path2D.Float();s.moveTo(3,9);s.lineTo(7,9);s.lineTo(12,5);s.lineTo(12,19);s.lineTo(7,15);s.lineTo(3,15);s.closePath();g.draw(s);g.drawArc(11,7,8,10,-70,140);g.drawArc(10,3,14,18,-60,120);}
        case "subs"->{g.drawRoundRect(2,5,20,14,3,3);g.setFont(new Font("SansSerif",Font.BOLD,10));g.drawString("CC",5,16);} case "speed"->{g.drawArc(3,4,18,18,0,180);g.drawLine(3,13,3,19);g.drawLine(21,13,21,19);g.drawLine(12,15,17,8);g.fillOval(10,13,4,4);}
        case "folder"->{g.drawRoundRect(3,7,18,14,2,2);g.drawLine(3,7,3,4);g.drawLine(3,4,10,4);g.drawLine(10,4,13,7);} case "download"->{g.drawLine(12,3,12,16);g.drawLine(6,10,12,16);g.drawLine(18,10,12,16);g.drawLine(4,17,4,21);g.drawLine(4,21,20,21);g.drawLine(20,21,20,17);}
        case "profile"->{g.drawOval(8,3,8,8);g.drawArc(4,13,16,16,0,180);g.drawLine(4,21,20,21);} case "info"->{g.drawOval(3,3,18,18);g.fillOval(11,6,2,2);g.drawLine(12,10,12,17);}
        case "diagnostic"->{g.drawRoundRect(4,3,16,18,3,3);g.drawLine(7,12,10,12);g.drawLine(10,12,12,8);g.drawLine(12,8,14,16);g.drawLine(14,16,17,12);} case "update"->{g.drawRoundRect(3,4,18,16,3,3);g.drawLine(12,16,12,7);g.drawLine(8,11,12,7);g.drawLine(16,11,12,7);}
        // Back sweeps 280° counterclockwise from 20°, forward sweeps 280° clockwise from 160°, so
        // the two arcs mirror each other; the arrowhead corner goes top-left or top-right, and
        // both draw the label "10".
        case "refresh"->{g.drawArc(3,3,18,18,40,275);g.drawLine(21,3,21,9);g.drawLine(21,9,15,9);} case "more"->{g.fillOval(3,10,4,4);g.fillOval(10,10,4,4);g.fillOval(17,10,4,4);} case "back","forward"->{boolean back=kind.equals("back");g.drawArc(3,4,18,18,back?20:160,back?280:-280);Path2D a=new Path2D.Float();if(back){a.moveTo(3,2);a.lineTo(3,9);a.lineTo(10,9);}else{a.moveTo(21,2);a.lineTo(21,9);a.lineTo(14,9);}g.draw(a);g.setFont(new Font("SansSerif",Font.BOLD,9));g.drawString("10",6,17);}
        // Unknown kinds reach the empty default and paint nothing, leaving a blank 24×24 area.
        default->{} } g.dispose(); }
    /**
     * No text label is set, so the tooltip also serves as the accessible name; the preferred size
     * of 46×44 frames the 24×24 icon.
     */
    static javax.swing.JButton button(String kind,String tip,Runnable action){javax.swing.JButton b=Desktop.button("",action);b.setIcon(new MediaIcon(kind));b.setBackground(Desktop.SURFACE);b.setForeground(Desktop.INK);b.setToolTipText(tip);b.getAccessibleContext().setAccessibleName(tip);b.setPreferredSize(new Dimension(46,44));return b;}}
