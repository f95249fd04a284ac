/*
 * Builds an ownerless, modeless dialog that explains a failed start: a heading with the last stage
 * reached and the error, a scrollable monospaced report, and buttons to copy the report or close.
 * The report joins that stage, every recorded stage, the Java version, the OS name and
 * architecture, and the full stack trace. The constructor packs and centers the dialog but does
 * not show it.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** Shown by Desktop.main when the start fails; uses stock Swing only, since Design or Connection may be what failed. */
final class StartupFailureDialog extends JDialog {
  StartupFailureDialog(StartupDiagnostics diagnostics, Throwable error) {
    super((Window) null, "RALLELIN · Échec du démarrage");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    var stages = diagnostics.stages;
    // With no recorded stage, the report says the start failed before the first one.
    var stage = stages.isEmpty() ? "avant la première étape" : stages.get(stages.size() - 1);
    var trace = new StringWriter();
    error.printStackTrace(new PrintWriter(trace));
    var report = "RALLELIN n’a pas pu démarrer.\nÉtape atteinte : " + stage + "\nÉtapes : " + String.join(", ", stages)
      + "\nJava " + System.getProperty("java.version") + " · " + System.getProperty("os.name") + " " + System.getProperty("os.arch")
      + "\n\n" + trace;
    var heading = new JPanel(new GridLayout(0, 1, 0, 4));
    var title = new JLabel("RALLELIN n’a pas pu démarrer.");
    title.setFont(title.getFont().deriveFont(Font.BOLD, 16f));
    heading.add(title);
    heading.add(new JLabel("Étape atteinte : " + stage));
    heading.add(new JLabel("Erreur : " + error));
    var details = new JTextArea(report, 14, 72);
    details.setEditable(false);
    details.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    details.setCaretPosition(0);
    var copy = new JButton("Copier le rapport");
    // Copies the same report text that is shown, stack trace included.
    copy.addActionListener(event ->
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(report), null));
    var close = new JButton("Fermer");
    close.addActionListener(event -> dispose());
    var actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
    actions.add(copy);
    actions.add(close);
    var content = new JPanel(new BorderLayout(0, 12));
    content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
    content.add(heading, BorderLayout.NORTH);
    content.add(new JScrollPane(details));
    content.add(actions, BorderLayout.SOUTH);
    setContentPane(content);
    // Enter closes the dialog.
    getRootPane().setDefaultButton(close);
    pack();
    // A null reference centers the dialog on the screen.
    setLocationRelativeTo(null);
  }
}
