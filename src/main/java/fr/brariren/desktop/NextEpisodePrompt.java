/*
 * Shows an undecorated, non-modal dialog over the owner window that announces the next episode,
 * counts down with a label and a progress bar, then runs the play callback unless the user
 * cancels. A 16 ms Swing timer drives tick, which updates the text and the bar and calls start at
 * the deadline. Start, the "Lire maintenant" button and Enter close the dialog and queue play on
 * the event thread, while "Rester ici", Escape and window closing only close it. The closed flag
 * turns later ticks, details updates and starts into no-ops, and details may be called again after
 * construction to swap in fetched metadata.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** Next-episode countdown with cancellation and immediate playback. */
final class NextEpisodePrompt implements AutoCloseable {
  /**
   * Allowed countdown lengths in seconds, paired by index with LABELS; 0 means play at once.
   */
  static final int[] DELAYS = {0, 5, 10, 30, 60, 120, 300};
  static final String[] LABELS = {
    "Immédiat", "5 secondes", "10 secondes", "30 secondes", "1 minute", "2 minutes", "5 minutes"
  };
  private final JDialog dialog;
  private final Timer timer;
  private final Runnable play;
  /**
   * duration is in nanoseconds, or -1 when no countdown runs; deadline is fixed once, at
   * construction, from System.nanoTime.
   */
  private final long deadline, duration;
  private boolean closed;
  private final Artwork artwork = new Artwork();
  private String backdrop = "";
  private final JTextArea overview = new JTextArea();
  private final CountdownProgress progress = new CountdownProgress();
  private final JPanel panel;
  private final JLabel name = new JLabel(), heading = new JLabel("PROCHAIN ÉPISODE");
  final JButton now, cancel;
  final JLabel remaining = new JLabel();

  /**
   * Returns seconds when it is one of DELAYS and 10 otherwise, so 7 becomes 10 and 30 stays 30.
   */
  static int valid(int seconds) {
    for (int delay : DELAYS) {
      if (delay == seconds) {
        return seconds;
      }
    }
    return 10;
  }

  NextEpisodePrompt(JFrame owner, String title, int seconds, Runnable play) {
    this(owner, title, null, seconds, play);
  }

  NextEpisodePrompt(
      JFrame owner, Catalog.Item item, Metadata.Details details, int seconds, Runnable play) {
    this(owner, Metadata.episodeTitle(item), details, seconds, play);
    heading.setText("PROCHAIN ÉPISODE · SAISON " + item.season() + " · ÉPISODE " + item.episode());
  }

  NextEpisodePrompt(
      JFrame owner, String title, Metadata.Details details, int seconds, Runnable play) {
    this.play = play;
    // Negative seconds disable the countdown with duration -1; any other value is snapped by valid
    // and converted to nanoseconds, so 5 gives 5_000_000_000.
    duration = seconds < 0 ? -1L : valid(seconds) * 1_000_000_000L;
    deadline = System.nanoTime() + duration;
    dialog = new JDialog(owner, "Épisode suivant", false);
    dialog.setUndecorated(true);
    // Closing from the window system goes through close, so the timer and the artwork are released
    // as well.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    dialog.addWindowListener(
        new java.awt.event.WindowAdapter() {
          @Override
          public void windowClosing(java.awt.event.WindowEvent event) {
            close();
          }
        });
    panel =
        new JPanel(new BorderLayout(0, 28)) {
          @Override
          protected void paintComponent(java.awt.Graphics graphics) {
            super.paintComponent(graphics);
            java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics.create();
            // The backdrop is drawn to cover the panel: it is scaled by the larger of the two
            // ratios and centred, with the overflow cropped. A 1920x1080 image in a 1000x800 panel
            // scales by about 0.741 to 1422x800 and is drawn at x = -211. A null image skips this
            // step.
            BufferedImage image = artwork.get(backdrop, true, this);
            if (image != null) {
              double scale =
                  Math.max(
                      getWidth() / (double) image.getWidth(), getHeight() / (double) image.getHeight());
              int w = (int) (image.getWidth() * scale), h = (int) (image.getHeight() * scale);
              g2.drawImage(image, (getWidth() - w) / 2, (getHeight() - h) / 2, w, h, null);
            }
            // A dark gradient over the art runs from mostly transparent at the top to nearly
            // opaque at the bottom, so the text stays legible.
            g2.setPaint(
                new java.awt.GradientPaint(
                    0,
                    0,
                    new java.awt.Color(11, 14, 22, 125),
                    0,
                    getHeight(),
                    new java.awt.Color(11, 14, 22, 252)));
            g2.fillRect(0, 0, getWidth(), getHeight());
            g2.dispose();
          }
        };
    panel.setBackground(Desktop.SURFACE);
    panel.setBorder(BorderFactory.createEmptyBorder(52, 56, 42, 56));

    JPanel content = Design.clear(new BorderLayout(0, 28));
    JPanel text = new JPanel(new BorderLayout(0, 20));
    text.setOpaque(false);
    heading.setForeground(Desktop.LIME);
    heading.setFont(Design.font(12, true));
    text.add(heading, BorderLayout.NORTH);
    // With HTML rendering disabled, a title that starts with <html> is shown as plain text.
    name.putClientProperty("html.disable", true);
    name.setText(title);
    name.setToolTipText(title);
    name.setMinimumSize(new Dimension(0, 44));
    name.setFont(Design.font(36, true));
    name.setForeground(Desktop.INK);
    text.add(name);
    content.add(text, BorderLayout.NORTH);
    overview.setEditable(false);
    overview.setFocusable(false);
    overview.setOpaque(false);
    overview.setLineWrap(true);
    overview.setWrapStyleWord(true);
    overview.setForeground(Design.MUTED);
    overview.setFont(Design.font(17, false));
    JScrollPane descriptionScroll = new JScrollPane(overview);
    descriptionScroll.setOpaque(false);
    descriptionScroll.getViewport().setOpaque(false);
    descriptionScroll.setBorder(null);
    content.add(descriptionScroll);
    JPanel artworkSlot = Design.clear(new BorderLayout());
    artworkSlot.setPreferredSize(new Dimension(100, 100));
    panel.add(artworkSlot, BorderLayout.NORTH);
    panel.add(content);

    JPanel footer = new JPanel(new BorderLayout(0, 14));
    footer.setOpaque(false);
    remaining.setFont(Design.font(17, false));
    remaining.setForeground(Desktop.INK);
    footer.add(remaining, BorderLayout.NORTH);
    progress.setForeground(Desktop.LIME);
    progress.setBackground(Design.RAISED);
    progress.setBorderPainted(false);
    progress.setPreferredSize(new Dimension(100, 5));
    footer.add(progress);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
    buttons.setOpaque(false);
    cancel = Desktop.button("Rester ici", this::close);
    now = Desktop.button("Lire maintenant", this::start);
    now.setIcon(new MediaIcon("play"));
    now.setIconTextGap(10);
    buttons.add(cancel);
    buttons.add(now);
    footer.add(buttons, BorderLayout.SOUTH);
    panel.add(footer, BorderLayout.SOUTH);
    dialog.setContentPane(panel);
    dialog.getRootPane().setDefaultButton(now);
    dialog
        .getRootPane()
        .registerKeyboardAction(
            event -> close(),
            KeyStroke.getKeyStroke("ESCAPE"),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
    // The dialog takes the owner's bounds; if those are smaller than 700x400, it uses a fixed
    // 800x480 centred on the owner.
    dialog.setBounds(owner.getBounds());
    if (dialog.getWidth() < 700 || dialog.getHeight() < 400) {
      dialog.setSize(800, 480);
      dialog.setLocationRelativeTo(owner);
    }
    // Below 650 pixels of height, the padding shrinks, the artwork spacer collapses to zero height
    // and the title drops from 36 to 28 points. This runs on every resize and once right away.
    Runnable layout =
        () -> {
          boolean compact = dialog.getHeight() < 650;
          panel.setBorder(
              BorderFactory.createEmptyBorder(
                  compact ? 24 : 52, compact ? 32 : 56, compact ? 24 : 42, compact ? 32 : 56));
          artworkSlot.setPreferredSize(new Dimension(100, compact ? 0 : 100));
          name.setFont(Design.font(compact ? 28 : 36, true));
          panel.revalidate();
        };
    dialog.addComponentListener(
        new java.awt.event.ComponentAdapter() {
          @Override
          public void componentResized(java.awt.event.ComponentEvent event) {
            layout.run();
          }
        });
    layout.run();
    details(details);
    // The timer is created before the dialog can be shown, because close stops it.
    timer = new Timer(16, event -> tick());
    // With seconds 0 the dialog stays hidden; the tick call below then finds no time left and
    // starts playback at once.
    if (seconds != 0) {
      dialog.setVisible(true);
    }
    // With negative seconds the dialog is shown without a timer, so tick runs only once and shows
    // the manual-play hint.
    if (seconds >= 0) {
      timer.start();
    }
    tick();
  }

  /**
   * Applies metadata. A non-blank name replaces the title, a blank backdrop falls back to the
   * poster, and a null or blank overview shows a default line. It does nothing once the prompt is
   * closed.
   */
  void details(Metadata.Details details) {
    if (closed) return;
    if (details != null && !details.name().isBlank()) {
      name.setText(details.name());
      name.setToolTipText(details.name());
    }
    backdrop =
        details == null ? "" : details.backdrop().isBlank() ? details.poster() : details.backdrop();
    overview.setText(
        details == null || details.overview().isBlank()
            ? "L’épisode suivant vous attend."
            : details.overview());
    // Moving the caret to the start keeps the scroll pane at the top after new text.
    overview.setCaretPosition(0);
    panel.repaint();
  }

  private void tick() {
    if (closed) return;
    if (duration < 0) {
      remaining.setText("Choisissez Lire maintenant pour continuer.");
      progress.setVisible(false);
      return;
    }
    long left = Math.max(0, deadline - System.nanoTime());
    // Rounds the remaining time up to whole seconds, so 4.2 s left reads 5 s and the label only
    // reaches 0 at the deadline. The label is reset only when this text changes, not on every 16
    // ms tick.
    String text = "Lecture dans " + ((left + 999_999_999L) / 1_000_000_000L) + " s";
    if (!text.equals(remaining.getText())) {
      remaining.setText(text);
    }
    // The bar shows the elapsed fraction; a zero duration shows it full.
    progress.fraction(duration == 0 ? 1.0 : (duration - left) / (double) duration);
    if (left == 0) {
      start();
    }
  }

  /**
   * Closes before queueing play, so the dialog is gone and repeated triggers are ignored;
   * invokeLater runs play after the current event has finished.
   */
  private void start() {
    if (closed) return;
    close();
    SwingUtilities.invokeLater(play);
  }

  @Override
  public void close() {
    // The guard lets the window listener, the buttons, Escape and start each call close without
    // stopping or disposing anything twice.
    if (closed) return;
    closed = true;
    timer.stop();
    artwork.close();
    dialog.dispose();
  }

  /**
   * Paints a flat bar itself: a background fill, then a foreground rectangle of width times
   * fraction. The painted width uses the double directly, while the model value over 0..1_000_000
   * is kept in step.
   */
  private static final class CountdownProgress extends JProgressBar {
    private double fraction;

    CountdownProgress() {
      super(0, 1_000_000);
      setOpaque(true);
    }

    void fraction(double value) {
      // Clamps to 0..1, so a fraction outside that range can never draw past either end of the
      // bar.
      fraction = Math.max(0, Math.min(1, value));
      setValue((int) (fraction * getMaximum()));
      repaint();
    }

    @Override
    protected void paintComponent(java.awt.Graphics graphics) {
      java.awt.Graphics2D g2 = (java.awt.Graphics2D) graphics.create();
      g2.setColor(getBackground());
      g2.fillRect(0, 0, getWidth(), getHeight());
      g2.setRenderingHint(
          java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(getForeground());
      g2.fill(new Rectangle2D.Double(0, 0, getWidth() * fraction, getHeight()));
      g2.dispose();
    }
  }
}
