package fr.brariren.desktop;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.json.JSONObject;

import stub.Household;

/** Shared test setup: the in-process stand-in, paired data directories, a Desktop and EDT helpers. */
final class StandIn {
  private StandIn() {}

  /** A Connection on its own data directory, paired with the stand-in. */
  static Connection paired(Path data) throws Exception {
    // The property is JVM-wide, so it is set before the Connection is built to give that
    // Connection this directory; later calls repoint it for everything built afterwards.
    System.setProperty("brariren.data", data.toString());
    var connection = new Connection();
    connection.pair(Household.shared().pairingCode());
    return connection;
  }

  /** The program's window on a paired data directory (changelog already seen; the VLC offer dismissed). */
  static Desktop desktop(Path data) throws Exception { return desktop(data, true); }

  static Desktop desktop(Path data, boolean pair) throws Exception { return desktop(data, pair, false); }

  private static Desktop desktop(Path data, boolean pair, boolean managed) throws Exception {
    System.setProperty("brariren.data", data.toString());
    (pair ? paired(data) : new Connection()).local("changelog:" + AppUpdates.VERSION, new JSONObject().put("seen", true));
    // Swing components are built on the EDT.
    var desktop = edt(() -> new Desktop(managed));
    desktop.work.submit(() -> {}).get(); // after the VLC discovery
    // Runs the EDT events queued by that task, so a VLC dialog, if one was opened, is showing
    // before the single lookup below.
    SwingUtilities.invokeAndWait(() -> {});
    // A wait of 0 scans the windows once. The result is null when VLC was found and no dialog
    // opened.
    var vlc = dialog("VLC est nécessaire", 0);
    if (vlc != null) SwingUtilities.invokeAndWait(vlc::dispose);
    return desktop;
  }

  /** Clicks the portrait of this profile on "Qui regarde ?" once it is shown. */
  static void choose(Desktop desktop, String name) throws Exception {
    // A holder the lambda can write to; each check runs on the EDT through until().
    var portrait = new AtomicReference<ProfilePicker.PortraitChoice>();
    until("portrait " + name, () -> { portrait.set(portrait(desktop, name)); return portrait.get() != null; });
    SwingUtilities.invokeAndWait(portrait.get()::doClick);
  }

  static ProfilePicker.PortraitChoice portrait(Desktop desktop, String name) {
    // The content's first child is the picker only while the picker shows. Otherwise this returns
    // null, so callers keep polling.
    var picker = desktop.showingProfilePicker() ? (ProfilePicker) desktop.content.getComponent(0) : null;
    return picker == null ? null : all(picker, ProfilePicker.PortraitChoice.class).stream()
      .filter(choice -> choice.label.equals(name)).findFirst().orElse(null);
  }

  /** The owner's catalogue, open on its first playlist. */
  static Desktop owner(Path data) throws Exception {
    var desktop = desktop(data);
    choose(desktop, "Alex");
    // Waits for titles in the model, not only for the view to exist.
    until("the catalogue", () -> desktop.browserView != null && !desktop.model.isEmpty());
    return desktop;
  }

  /** Names of the titles the catalogue shows. */
  static List<String> shown(Desktop desktop) throws Exception {
    // The model is read on the EDT, where it is filled.
    return edt(() -> { var names = new ArrayList<String>();
      for (var index = 0; index < desktop.model.size(); index++) names.add(desktop.model.get(index).name());
      return names; });
  }

  /** Closes a window built by desktop() without the exit its window listener does. */
  static void close(Desktop desktop) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      desktop.historyTimer.stop();
      desktop.closeProfileLoading();
      if (desktop.browserView != null) desktop.browserView.close();
      // Owned windows such as dialogs go before their frame, which is disposed rather than closed.
      for (var window : Window.getWindows()) if (window != desktop.frame && window.getOwner() == desktop.frame) window.dispose();
      desktop.frame.dispose();
    });
    // Lets the network threads finish writing into the data directory before it is deleted.
    for (var work : List.of(desktop.work, desktop.syncWork, desktop.resumeWork)) { work.shutdownNow(); work.awaitTermination(10, TimeUnit.SECONDS); }
  }

  static void on(Runnable task) throws Exception { SwingUtilities.invokeAndWait(task); }

  /**
   * Must not be called on the EDT, since invokeAndWait refuses that. Any Exception from the task
   * is rethrown as-is on the calling thread.
   */
  static <T> T edt(Callable<T> task) throws Exception {
    var result = new AtomicReference<T>();
    var failure = new AtomicReference<Exception>();
    SwingUtilities.invokeAndWait(() -> { try { result.set(task.call()); } catch (Exception e) { failure.set(e); } });
    if (failure.get() != null) throw failure.get();
    return result.get();
  }

  /** Waits (up to 20 s) until the condition, checked on the EDT, holds. */
  static void until(String what, BooleanSupplier condition) throws Exception {
    // The condition is checked before the deadline, so it always gets at least one check, and
    // about 400 checks over 20 s at 50 ms each.
    for (var end = System.currentTimeMillis() + 20_000; !edt(condition::getAsBoolean); Thread.sleep(50))
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for: " + what);
  }

  /** The showing dialog with this title, waiting up to the given milliseconds; null if none. */
  static JDialog dialog(String title, long wait) throws Exception {
    // The windows are scanned before the deadline is checked, so a wait of 0 still makes one full
    // pass.
    for (var end = System.currentTimeMillis() + wait; ; Thread.sleep(50)) {
      for (var window : Window.getWindows())
        if (window instanceof JDialog dialog && dialog.isShowing() && title.equals(dialog.getTitle())) return dialog;
      if (System.currentTimeMillis() > end) return null;
    }
  }

  /** Answers the "Profil protégé" PIN question with this code. */
  static void pin(String code) throws Exception {
    var dialog = dialog("Profil protégé", 20_000);
    if (dialog == null) throw new AssertionError("No PIN question");
    SwingUtilities.invokeAndWait(() -> {
      find(dialog, JPasswordField.class).setText(code);
      // Setting the pane's value is what its dialog reacts to, so this answers OK as if the button
      // were clicked.
      find(dialog, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
    });
  }

  /** Clicks the button with this text inside root (call on the EDT). */
  static void click(Container root, String text) {
    // Throws NoSuchElementException when no JButton has this text.
    all(root, JButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().orElseThrow().doClick();
  }

  /**
   * Depth-first from root, with root included, and hidden components as well.
   */
  static <T extends Component> List<T> all(Component root, Class<T> type) {
    var found = new ArrayList<T>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof Container container) for (var child : container.getComponents()) found.addAll(all(child, type));
    return found;
  }

  /**
   * The first match in depth-first order, root included; null when there is none.
   */
  static <T extends Component> T find(Component root, Class<T> type) {
    if (type.isInstance(root)) return type.cast(root);
    if (root instanceof Container container) for (var child : container.getComponents()) {
      var found = find(child, type);
      if (found != null) return found;
    }
    return null;
  }

  /** Lifts the stand-in's PIN lock-out so later tests of this JVM can unlock again. */
  static void liftPinLock() throws Exception {
    var household = Household.shared();
    synchronized (household) {
      for (var name : new String[] { "lockedUntil", "wrongPins" }) {
        var field = Household.class.getDeclaredField(name);
        field.setAccessible(true);
        // Field.set does not narrow a boxed value, so the long field needs 0L and the int field
        // needs an Integer 0.
        field.set(household, field.getType() == long.class ? (Object) 0L : (Object) 0);
      }
    }
  }

  /** The first showing component of that type, in any window (popups included), that passes the test. */
  static <T extends Component> T showing(Class<T> type, Predicate<T> wanted) throws Exception {
    return edt(() -> {
      for (var window : Window.getWindows()) if (window.isShowing())
        for (var found : all(window, type)) if (found.isShowing() && wanted.test(found)) return found;
      return null;
    });
  }

  /** Waits for a showing button with that text or accessible name and clicks it later on the EDT (it may open a modal dialog). */
  static void click(String name) throws Exception {
    var button = new AtomicReference<AbstractButton>();
    // Uses the polling until() on the test thread; showing() does its own hop to the EDT.
    until(() -> { button.set(showing(AbstractButton.class, b -> name.equals(b.getText())
      || name.equals(b.getAccessibleContext().getAccessibleName()))); return button.get() != null; }, 20_000);
    // invokeLater lets the test thread go on while a modal dialog opened by the click blocks the
    // EDT.
    SwingUtilities.invokeLater(button.get()::doClick);
  }

  interface Check { boolean ok() throws Exception; }

  /** Waits until the condition (checked on the calling thread) holds. */
  static void until(Check check, long millis) throws Exception {
    // Polls every 100 ms on the calling thread, and checks at least once before the deadline.
    for (long end = System.currentTimeMillis() + millis; !check.ok(); Thread.sleep(100))
      if (System.currentTimeMillis() > end) throw new AssertionError("Condition non atteinte en " + millis + " ms");
  }

  /** The window as Desktop.main builds it: maintenance polling and version access started. */
  static Desktop managed(Path data) throws Exception { return desktop(data, true, true); }

  /** The texts of the visible labels, buttons and text components under a component (call on the EDT). */
  static String texts(Component component) {
    var out = new StringBuilder();
    texts(component, out);
    return out.toString();
  }

  private static void texts(Component component, StringBuilder out) {
    // A hidden component hides its whole subtree from the text.
    if (!component.isVisible()) return;
    // A null text is appended as "null".
    if (component instanceof JLabel label) out.append(label.getText()).append('\n');
    if (component instanceof AbstractButton button) out.append(button.getText()).append('\n');
    if (component instanceof JTextComponent text) out.append(text.getText()).append('\n');
    if (component instanceof Container container) for (var child : container.getComponents()) texts(child, out);
  }

  /** The button with this text under a component, shown or not. */
  static AbstractButton button(Component root, String text) {
    // Unlike click(Container, String), this matches any AbstractButton and gives null instead of
    // throwing.
    return all(root, AbstractButton.class).stream().filter(button -> text.equals(button.getText())).findFirst().orElse(null);
  }

  /** Clicks that button, shown or not, later on the EDT (it may open a modal dialog). */
  static void press(Component root, String text) throws Exception {
    var button = edt(() -> button(root, text));
    if (button == null) throw new AssertionError("No button " + text);
    SwingUtilities.invokeLater(button::doClick);
  }

  /** close() for a window whose gates (updates, maintenance, version access) and downloads were started. */
  static void dispose(Desktop desktop) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Each gate exists only when it was started, hence the null checks. Downloads are closed
      // here, before close() shuts down the other executors.
      if (desktop.updates != null) desktop.updates.close();
      if (desktop.maintenance != null) desktop.maintenance.close();
      if (desktop.versionAccess != null) desktop.versionAccess.close();
      desktop.downloads.close();
    });
    close(desktop);
    // Waits up to 10 s for the download worker to finish.
    desktop.downloads.worker.awaitTermination(10, TimeUnit.SECONDS);
  }
}
