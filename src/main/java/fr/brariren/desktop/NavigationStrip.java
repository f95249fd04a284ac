/*
 * Places buttons in a left-aligned row inside a scroll pane whose scrollbars never show. The side
 * arrows are visible only while the row is wider than the strip. The arrows move the view 180 px,
 * the wheel moves it 70 px per notch, and both clamp to the row's ends. A button that gains focus
 * is scrolled into view.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/** Horizontal strip of buttons that shows edge arrows when its items overflow and scrolls a focused item into view. */
final class NavigationStrip extends JPanel {
    final JPanel items = Design.clear(new FlowLayout(FlowLayout.LEFT, 8, 0));
    private final JScrollPane scroll; private final JButton previous; private final JButton next;
    NavigationStrip() { super(new BorderLayout(6,0)); setOpaque(false); scroll = new JScrollPane(items); scroll.setBorder(null); scroll.setOpaque(false); scroll.getViewport().setOpaque(false); scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER); scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        previous = Desktop.button("‹", () -> move(-180)); next = Desktop.button("›", () -> move(180)); previous.setToolTipText("Onglets précédents"); next.setToolTipText("Onglets suivants"); previous.setPreferredSize(new Dimension(32,44)); next.setPreferredSize(new Dimension(32,44)); add(previous, BorderLayout.WEST); add(scroll, BorderLayout.CENTER); add(next, BorderLayout.EAST); setPreferredSize(new Dimension(300,46));
        addComponentListener(new ComponentAdapter(){ @Override public void componentResized(ComponentEvent event){overflow();}});
        // The wheel only scrolls while the arrows are visible, and the event is consumed only in
        // that case.
        scroll.addMouseWheelListener(event -> { if(next.isVisible()){move(event.getWheelRotation()*70);event.consume();}}); }
    /**
     * The rectangle is in the button's own coordinates; scrollRectToVisible passes it up to the
     * viewport.
     */
    void addItem(JButton button){items.add(button);button.addFocusListener(new FocusAdapter(){@Override public void focusGained(FocusEvent event){button.scrollRectToVisible(new Rectangle(0,0,button.getWidth(),button.getHeight()));}});overflow();}
    /**
     * Call this after items change; overflow runs later so it reads widths after the new layout.
     */
    void changed(){items.revalidate();SwingUtilities.invokeLater(this::overflow);}
    /**
     * A strip 300 px wide overflows once the items want more than 292 px; both arrows show or hide
     * together.
     */
    private void overflow(){boolean overflowing=items.getPreferredSize().width>Math.max(0,getWidth()-8);previous.setVisible(overflowing);next.setVisible(overflowing);revalidate();}
    /**
     * The view's x is clamped to 0..max: items 900 px wide in a 400 px viewport give a max of 500,
     * so x at 450 moved by 180 stops at 500.
     */
    private void move(int delta){JViewport viewport=scroll.getViewport();java.awt.Point point=viewport.getViewPosition();int max=Math.max(0,items.getWidth()-viewport.getWidth());point.x=Math.max(0,Math.min(max,point.x+delta));viewport.setViewPosition(point);}
}
