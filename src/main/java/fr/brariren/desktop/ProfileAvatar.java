/*
 * A Swing `Icon` that paints a rounded square profile avatar. It shows a JPEG from a base64 data
 * URI if that decodes, else a vector drawing for a known preset name, else the first character of
 * the profile name. All drawing uses a 144-unit square scaled to the requested size, which is why
 * the preset coordinates are fixed numbers. Every field is final and set in the constructor, so
 * painting reads no changing state.
 */
package fr.brariren.desktop;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.Icon;

final class ProfileAvatar implements Icon {
    private final BufferedImage photo;
    private final String label, preset;
    private final Color color;
    private final int size;

    ProfileAvatar(String avatar, String profileName, int colorIndex) {
        // 144 pixels means a scale factor of 1 when painting.
        this(avatar, profileName, colorIndex, 144);
    }

    ProfileAvatar(String avatar, String profileName, int colorIndex, int iconSize) {
        size = iconSize;
        preset = avatar;
        BufferedImage loaded = null;
        // Only data URIs under 33 000 characters are tried; the 23-character prefix is cut off,
        // and a decode or read failure leaves no photo.
        if (avatar.startsWith("data:image/jpeg;base64,") && avatar.length() < 33_000) try {
            loaded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(avatar.substring(23))));
        } catch (Exception ignored) { }
        photo = loaded;
        // Outside the preset names, the first code point is upper-cased, so a surrogate-pair
        // character stays whole; a blank name gives "?".
        label = Map.of("fox", "🦊", "cat", "🐱", "panda", "🐼", "bear", "🐻", "rabbit", "🐰", "owl", "🦉",
            "rocket", "🚀", "popcorn", "🍿").getOrDefault(avatar,
            profileName.isBlank() ? "?" : profileName.substring(0, profileName.offsetByCodePoints(0, 1)).toUpperCase(Locale.ROOT));
        int[] palette = { 0x526CAA, 0xB75257, 0x61805D, 0xA57539, 0x7860A1, 0x3F8C91 };
        // floorMod wraps any index into the six colours: -1 gives the last and 7 gives the second.
        color = new Color(palette[Math.floorMod(colorIndex, palette.length)]);
    }

    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }
    @Override public void paintIcon(Component component, Graphics graphics, int x, int y) {
        // A copy is drawn on, so the translate, scale and clip do not leak into the caller's
        // graphics.
        Graphics2D g = (Graphics2D) graphics.create();
        // A 48-pixel icon scales everything by 1/3.
        g.translate(x, y); g.scale(size / 144.0, size / 144.0);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // The clip rounds every later fill, photo included, with 18-unit corners.
        g.clip(new RoundRectangle2D.Double(0, 0, 144, 144, 18, 18)); g.setColor(color); g.fillRect(0, 0, 144, 144);
        if (photo != null) {
            int edge = Math.min(photo.getWidth(), photo.getHeight());
            // Centre-crops to a square: a 200×120 photo gives edge 120, px 40, py 0.
            int px = (photo.getWidth() - edge) / 2, py = (photo.getHeight() - edge) / 2;
            g.drawImage(photo, 0, 0, 144, 144, px, py, px + edge, py + edge, null);
        } else if (!drawPreset(g, preset)) {
            g.setColor(Color.WHITE); g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 76));
            FontMetrics metrics = g.getFontMetrics();
            // The x centres the text width; the y places the baseline so the line height is
            // vertically centred.
            g.drawString(label, (144 - metrics.stringWidth(label)) / 2, (144 - metrics.getHeight()) / 2 + metrics.getAscent());
        }
        g.dispose();
    }

    private static void oval(Graphics2D g, int color, int x, int y, int width, int height) {
        g.setColor(new Color(color)); g.fillOval(x, y, width, height);
    }

    private static void shape(Graphics2D g, int color, int[] xs, int[] ys) {
        g.setColor(new Color(color)); g.fillPolygon(xs, ys, xs.length);
    }

    private static boolean drawPreset(Graphics2D d, String type) {
        // The round stroke affects only the later arcs and lines, not the filled shapes.
        d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        if (type.equals("popcorn")) {
            // Kernels are painted before the tub so its top edge covers them.
            for (int[] b : new int[][] {{39,40},{57,27},{79,28},{97,42},{53,48},{77,46}}) oval(d, 0xFFE5A0, b[0]-14,b[1]-14,28,28);
            shape(d, 0xFFF5E6, new int[]{29,115,102,42}, new int[]{58,58,125,125}); shape(d, 0xEF5549, new int[]{38,50,58,48}, new int[]{60,60,121,121});
            shape(d, 0xEF5549, new int[]{66,78,78,66}, new int[]{60,60,121,121}); shape(d, 0xEF5549, new int[]{94,106,96,86}, new int[]{60,60,121,121}); return true;
        }
        if (type.equals("rocket")) {
            shape(d, 0xFFBA49, new int[]{57,72,87}, new int[]{104,136,104}); shape(d, 0xEF5549, new int[]{52,33,57}, new int[]{71,112,106}); shape(d, 0xEF5549, new int[]{92,111,87}, new int[]{71,112,106});
            d.setColor(new Color(0xFFF5E6)); d.fillOval(49,21,46,94); shape(d, 0xEF5549, new int[]{49,72,95}, new int[]{45,13,45}); oval(d,0x263349,59,51,26,26); oval(d,0x89D7F7,64,56,16,16); return true;
        }
        // An unknown name draws nothing and returns false, letting the caller draw the letter
        // instead.
        if (!Set.of("fox","cat","panda","bear","rabbit","owl").contains(type)) return false;
        // The default branch is the owl, the only name left after the set check.
        int fill = switch (type) { case "fox" -> 0xF99442; case "cat" -> 0xFFCF68; case "panda" -> 0xFFF5E6; case "bear" -> 0xB88050; case "rabbit" -> 0xF1DBED; default -> 0xB887D5; };
        // Ears are painted before the head so the head oval covers their bases.
        if (type.equals("rabbit")) { oval(d,fill,36,9,25,65); oval(d,fill,83,9,25,65); oval(d,0xDA91B0,43,17,11,40); oval(d,0xDA91B0,90,17,11,40); }
        else if (type.equals("fox") || type.equals("cat") || type.equals("owl")) { shape(d,fill,new int[]{26,29,60},new int[]{75,23,50}); shape(d,fill,new int[]{118,115,84},new int[]{75,23,50}); }
        else { oval(d,type.equals("panda")? 0x263349 : fill,24,27,36,36); oval(d,type.equals("panda")? 0x263349 : fill,84,27,36,36); }
        oval(d, fill, 26, 39, 92, 88);
        if (type.equals("fox")) { oval(d,0xFFF5E6,28,78,47,43); oval(d,0xFFF5E6,69,78,47,43); }
        if (type.equals("panda")) { oval(d,0x263349,39,66,28,35); oval(d,0x263349,77,66,28,35); }
        if (type.equals("owl")) { oval(d,0xFFEDCE,33,53,38,44); oval(d,0xFFEDCE,73,53,38,44); shape(d,0xFFBB4C,new int[]{65,79,72},new int[]{94,94,104}); }
        // Eyes and highlights are shared by all six animals.
        oval(d,0x172133,49,76,9,12); oval(d,0x172133,86,76,9,12); oval(d,0xFFFFFF,51,77,3,3); oval(d,0xFFFFFF,88,77,3,3);
        // The owl gets a beak instead of this nose and two-arc mouth.
        if (!type.equals("owl")) { oval(d,0x263349,65,97,14,10); d.setColor(new Color(0x263349)); d.drawArc(62,99,10,15,180,170); d.drawArc(72,99,10,15,190,170); }
        if (type.equals("cat")) { d.setColor(new Color(0x7C5434)); d.drawLine(40,101,23,96); d.drawLine(40,108,23,110); d.drawLine(104,101,121,96); d.drawLine(104,108,121,110); }
        return true;
    }

}
