/*
 * Keeps the system from idling while active(true) is in effect, and on Windows and Linux may also
 * keep the display awake. It works through a backend chosen by operating-system name. active() and
 * close() are synchronized and only record the requested state. Acquire and release run in
 * submission order on one daemon worker, so slow native calls or child processes do not stall the
 * caller. After close(), requests are ignored, a final release is queued and the worker shuts
 * down; awaitClosed() waits for those tasks.
 */
package fr.brariren.desktop;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Window;
import java.lang.ProcessBuilder.Redirect;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class SleepInhibitor implements AutoCloseable {
    interface Backend { void acquire() throws Exception; void release() throws Exception; }
    interface Windows extends StdCallLibrary { int SetThreadExecutionState(int state); }

    private final Backend backend;
    /**
     * A single thread keeps acquire and release strictly ordered; the daemon flag keeps a pending
     * task from holding the JVM open.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "RALLELIN-idle-inhibition");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Last state asked for, used to drop repeats; it may differ from the backend's real state
     * after a failed acquire.
     */
    private boolean requested;
    private boolean closed;

    SleepInhibitor(Window window) {
        // The window id is read lazily through the supplier, only when the Linux backend acquires.
        this(platform(System.getProperty("os.name", ""), () -> Native.getWindowID(window)));
    }

    SleepInhibitor(Backend backend) { this.backend = backend; }

    synchronized void active(boolean active) {
        // Repeated identical requests are dropped, so two active(true) calls queue one acquire.
        if (closed || active == requested) return;
        requested = active;
        worker.execute(() -> {
            try { if (active) backend.acquire(); else backend.release(); }
            catch (Exception | LinkageError ignored) {
                // Inhibition unavailable: undo any partial acquisition and only record it.
                try { backend.release(); } catch (Exception | LinkageError ignored2) { }
                Diagnostics.record("player", "idle_inhibition_unavailable");
            }
        });
    }

    @Override public synchronized void close() {
        if (closed) return;
        closed = true;
        requested = false;
        // Queued behind any pending requests before shutdown, so this release runs last.
        worker.execute(() -> { try { backend.release(); } catch (Exception | LinkageError ignored) { } });
        worker.shutdown();
    }

    /** Waits until every request submitted before close() has run. */
    boolean awaitClosed(long timeoutMs) throws InterruptedException {
        return worker.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Selects by os.name prefix: Windows uses a kernel32 call, Mac and Linux hold the inhibition
     * with a child process, and any other name throws on acquire, which active() turns into a
     * diagnostic record.
     */
    static Backend platform(String os, LongSupplier window) {
        if (os.startsWith("Windows")) return new Backend() {
            private Windows api;
            private boolean held;
            @Override public void acquire() {
                // held makes acquire and release idempotent; the native library is loaded on the
                // first acquire only.
                if (held) return;
                if (api == null) api = Native.load("kernel32", Windows.class);
                int previous = api.SetThreadExecutionState(0x80000003);
                // A zero return means the call failed; throwing lets the worker undo and record
                // it.
                if (previous == 0) throw new IllegalStateException();
                held = true;
            }
            @Override public void release() {
                if (held) { api.SetThreadExecutionState(0x80000000); held = false; }
            }
        };

        return new Backend() {
            // The guard child lives while its stdin stays open, since cat waits for input until
            // end of stream.
            private Process guard;
            private long xid;
            private boolean screen;

            @Override public void acquire() throws Exception {
                // A live guard means the inhibition is already held.
                if (guard != null && guard.isAlive()) return;
                if (os.startsWith("Mac")) {
                    guard = start("/usr/bin/caffeinate", "-di", "/bin/cat");
                } else if (os.startsWith("Linux")) {
                    guard = start("systemd-inhibit", "--what=idle", "--mode=block",
                            "--who=RALLELIN", "--why=Lecture vidéo", "cat");
                    xid = window.getAsLong();
                    // Screen-saver suspension needs a non-zero window id; screen records success
                    // so release resumes only in that case.
                    if (xid != 0) {
                        screen = command("xdg-screensaver", "suspend", Long.toUnsignedString(xid));
                    }
                } else throw new UnsupportedOperationException();
            }

            @Override public void release() throws Exception {
                if (guard != null) {
                    // Closing stdin lets cat end on its own; destroy and a forced kill after two
                    // seconds cover a guard that keeps running.
                    try { guard.getOutputStream().close(); }
                    finally {
                        guard.destroy();
                        if (!guard.waitFor(2, TimeUnit.SECONDS)) guard.destroyForcibly();
                        guard = null;
                    }
                }
                if (screen) {
                    screen = false;
                    command("xdg-screensaver", "resume", Long.toUnsignedString(xid));
                }
            }
        };
    }

    /**
     * Output and errors are discarded so the child never blocks on a full pipe.
     */
    private static Process start(String... command) throws Exception {
        return new ProcessBuilder(command)
                .redirectOutput(Redirect.DISCARD)
                .redirectError(Redirect.DISCARD)
                .start();
    }

    /**
     * Runs a short command with no input and reports success only for exit code 0 within four
     * seconds; a timeout kills it and counts as failure.
     */
    private static boolean command(String... command) throws Exception {
        Process process = start(command);
        process.getOutputStream().close();
        if (!process.waitFor(4, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return false;
        }
        return process.exitValue() == 0;
    }
}
