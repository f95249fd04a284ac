/*
 * Switches a Swing frame between its normal window and a borderless window covering its current
 * screen, and hides registered controls and the cursor after a spell of inactivity. The F11 key,
 * the Escape key and the returned button all drive set, and component listeners keep normalBounds
 * up to date whenever the window is a plain, unmaximized, unminimized window. placement and show
 * save and restore that geometry across sessions, and attach adds the single-click versus
 * double-click handling. controls installs a global AWT listener whose activity calls reveal, and
 * reveal restarts a 3-second hide timer. After close, set and reveal do nothing.
 */
package fr.brariren.desktop;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class FullScreen {
    private final JFrame window;
    private final JButton button;
    /**
     * bounds and state hold the geometry and extended state captured on entering fullscreen. They
     * are restored on leaving, and placement reports them while fullscreen is active.
     */
    private Rectangle bounds;
    private Rectangle normalBounds;
    private int state;
    private boolean undecorated;
    private boolean active;
    /**
     * Set while set() rebuilds the window, so the move and resize events it causes are not
     * recorded as normal bounds.
     */
    private boolean changing;
    /**
     * True between a mouse press inside this window and its release. While it is set, the hide
     * timer keeps postponing.
     */
    private boolean pressed;
    private boolean closed;
    private Timer clickTimer;
    private Timer hideTimer;
    private Component[] controls = new Component[0];
    private AWTEventListener activity;

    FullScreen(JFrame window) {
        this.window = window;
        button = PlayerChrome.button("fullscreen", "Plein écran (F11)", this::toggle);
        button.setToolTipText("F11 ou double-clic sur la vidéo ; Échap pour quitter");
        bind("F11", "fullscreen", this::toggle);
        bind("ESCAPE", "windowed", () -> set(false));
        window.addComponentListener(new ComponentAdapter() {
            @Override public void componentMoved(ComponentEvent event) { rememberBounds(); }
            @Override public void componentResized(ComponentEvent event) { rememberBounds(); }
        });
        window.addWindowFocusListener(new WindowAdapter() {
            @Override public void windowLostFocus(WindowEvent event) {
                // The release may reach another window, so losing focus clears the press and
                // restarts the countdown so the controls can still hide.
                pressed = false;
                if (hideTimer != null && !closed) hideTimer.restart();
            }
        });
    }

    /**
     * Records bounds only for a plain visible-sized window. A maximized or minimized window keeps
     * the bounds it had before, so leaving that state restores a sensible size.
     */
    private void rememberBounds() {
        if (active || changing || (window.getExtendedState() & (JFrame.ICONIFIED | JFrame.MAXIMIZED_BOTH)) != 0
                || window.getWidth() <= 0 || window.getHeight() <= 0) return;
        normalBounds = window.getBounds();
    }

    /**
     * While fullscreen, reports the saved pre-fullscreen bounds and state with the flag set, so a
     * restored session does not reopen at screen size.
     */
    Placement placement() {
        rememberBounds();
        return new Placement(active ? bounds : normalBounds == null ? window.getBounds() : normalBounds,
                active ? state : window.getExtendedState(), active);
    }

    /**
     * A null placement just shows the window where it is. Otherwise the normal bounds are set
     * first so a later exit from fullscreen lands there, and set(true) makes the window visible
     * itself.
     */
    void show(Placement placement) {
        if (placement == null) {
            window.setVisible(true);
            reveal();
            return;
        }
        normalBounds = placement.bounds();
        window.setBounds(normalBounds);
        window.setExtendedState(placement.state());
        if (placement.fullscreen()) {
            set(true);
            return;
        }
        window.setVisible(true);
        reveal();
    }

    JButton button() { return button; }

    boolean active() { return active; }

    private void bind(String key, String name, Runnable action) {
        // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever child holds focus.
        window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
                .put(KeyStroke.getKeyStroke(key), name);
        window.getRootPane().getActionMap().put(name, new AbstractAction() {
            @Override public void actionPerformed(ActionEvent event) { action.run(); }
        });
    }

    /**
     * A single left click runs the runnable only after the platform multi-click interval (450 ms
     * if unavailable) passes without a second click. A double click cancels it and toggles
     * fullscreen. The timer is created once, so only the first call's runnable is ever run. The
     * method recurses into the children present at call time.
     */
    void attach(Component component, Runnable runnable) {
        if (clickTimer == null) {
            Object delay = Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
            clickTimer = new Timer(delay instanceof Integer value ? value : 450,
                    event -> runnable.run());
            clickTimer.setRepeats(false);
        }
        component.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent event) {
                if (!SwingUtilities.isLeftMouseButton(event)) return;
                if (event.getClickCount() == 1) clickTimer.restart();
                else {
                    // Any repeated click cancels the pending single click, but only an exact
                    // double click toggles, so a triple click does neither.
                    clickTimer.stop();
                    if (event.getClickCount() == 2) toggle();
                }
            }
        });
        if (component instanceof Container container)
            for (Component child : container.getComponents()) attach(child, runnable);
    }

    void controls(Component... controls) {
        this.controls = controls;
        hideTimer = new Timer(3000, event -> {
            if (closed) return;
            // While a button is held or a menu is open, hiding is deferred by another 3 seconds
            // instead.
            if (pressed || MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
                hideTimer.restart();
                return;
            }
            for (Component component : this.controls) component.setVisible(false);
            window.validate();
            // A freshly created ARGB image is fully transparent, so this cursor makes the pointer
            // invisible over the window.
            window.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
                    new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(), "hidden"));
        });
        hideTimer.setRepeats(false);
        activity = event -> {
            if (closed) return;
            // This runs before the source filter, so a release delivered outside this window still
            // clears the press.
            if (event instanceof MouseEvent mouse && mouse.getID() == MouseEvent.MOUSE_RELEASED && pressed) {
                pressed = false;
                reveal();
            }
            // Only events from this window or its descendants count as activity.
            if (!(event.getSource() instanceof Component component)
                    || (component != window
                    && SwingUtilities.getWindowAncestor(component) != window)) return;
            if (event instanceof MouseEvent mouse) {
                if (mouse.getID() == MouseEvent.MOUSE_PRESSED) pressed = true;
                if (mouse.getID() == MouseEvent.MOUSE_MOVED || mouse.getID() == MouseEvent.MOUSE_PRESSED
                        || mouse.getID() == MouseEvent.MOUSE_DRAGGED) reveal();
            } else if (event instanceof KeyEvent key && key.getID() == KeyEvent.KEY_PRESSED)
                reveal();
        };
        Toolkit.getDefaultToolkit().addAWTEventListener(activity,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
                        | AWTEvent.KEY_EVENT_MASK);
        reveal();
    }

    /**
     * validate runs only if some control actually became visible, and the countdown always
     * restarts.
     */
    void reveal() {
        if (closed) return;
        boolean changed = false;
        for (Component component : controls) {
            changed |= !component.isVisible();
            component.setVisible(true);
        }
        window.setCursor(Cursor.getDefaultCursor());
        if (changed) window.validate();
        if (hideTimer != null) hideTimer.restart();
    }

    void close() {
        closed = true;
        if (activity != null) Toolkit.getDefaultToolkit().removeAWTEventListener(activity);
        if (hideTimer != null) hideTimer.stop();
        if (clickTimer != null) clickTimer.stop();
    }

    void toggle() { set(!active); }

    /**
     * Swing allows setUndecorated only on a non-displayable frame, hence dispose. On entry the
     * method saves a copy of the normal bounds, the extended state and the decoration, then covers
     * the screen bounds. On exit it restores the decoration and returns to NORMAL before
     * setBounds, so the bounds apply to the unmaximized window. It then reapplies the saved state,
     * such as maximized.
     */
    void set(boolean enabled) {
        if (closed || enabled == active) return;
        rememberBounds();
        changing = true;
        if (enabled) {
            bounds = normalBounds == null ? window.getBounds() : new Rectangle(normalBounds);
            state = window.getExtendedState();
            undecorated = window.isUndecorated();
            // Read before dispose, from the configuration of the screen the window currently
            // occupies.
            Rectangle screen = window.getGraphicsConfiguration().getBounds();
            window.dispose();
            window.setUndecorated(true);
            window.setExtendedState(JFrame.NORMAL);
            window.setBounds(screen);
        } else {
            window.dispose();
            window.setUndecorated(undecorated);
            window.setExtendedState(JFrame.NORMAL);
            window.setBounds(bounds);
            window.setExtendedState(state);
        }
        active = enabled;
        reveal();
        button.setIcon(new MediaIcon(active ? "shrink" : "fullscreen"));
        button.setToolTipText(active ? "Quitter le plein écran (Échap)" : "Plein écran (F11)");
        window.setVisible(true);
        changing = false;
        window.toFront();
        // The frame was rebuilt, so focus goes back to the root pane where the key bindings live.
        window.getRootPane().requestFocusInWindow();
    }

    /**
     * Copies the rectangle in and out so the stored bounds cannot be changed by callers. The state
     * keeps only the maximize bits: ICONIFIED|MAXIMIZED_BOTH (1|6 = 7) & 6 gives 6, so a minimized
     * window restores maximized rather than minimized.
     */
    record Placement(Rectangle bounds, int state, boolean fullscreen) {
        Placement {
            bounds = new Rectangle(bounds);
            state &= JFrame.MAXIMIZED_BOTH;
        }

        @Override public Rectangle bounds() { return new Rectangle(bounds); }
    }
}
