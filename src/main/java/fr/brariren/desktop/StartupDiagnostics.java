package fr.brariren.desktop;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/** The stages reached by Desktop.main, kept until the diagnostic journal exists, then handed to Diagnostics. */
final class StartupDiagnostics {
  private static StartupDiagnostics current = new StartupDiagnostics();
  final List<String> stages = new ArrayList<>();
  /**
   * Count of stages already handed to Diagnostics; forward() resumes from it, so no stage is
   * recorded twice.
   */
  private int forwarded;

  static synchronized void start() { current = new StartupDiagnostics(); }

  static synchronized void stage(String name) {
    current.stages.add(name);
    // Diagnostics.install crée le journal au cours de cette même tâche de démarrage : les étapes lui sont confiées à sa fin.
    if (current.stages.size() == 1) SwingUtilities.invokeLater(current::forward);
  }

  static synchronized StartupDiagnostics current() { return current; }

  void failure(Throwable error) {
    // Pending stages are forwarded before the failure, keeping them in order. Any Throwable from
    // Diagnostics is ignored, so this path cannot itself throw.
    forward();
    try { Diagnostics.failure("startup", error); } catch (Throwable ignored) {}
  }

  private void forward() {
    // Same lock as the static methods, so stage() cannot add to the list while it is being
    // forwarded.
    synchronized (StartupDiagnostics.class) {
      try { for (; forwarded < stages.size(); forwarded++) Diagnostics.record("startup", stages.get(forwarded)); }
      catch (Throwable ignored) {}
    }
  }
}
