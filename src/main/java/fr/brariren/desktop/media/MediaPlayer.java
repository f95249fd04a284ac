/*
 * Wraps a native VLC instance and player behind four groups of synchronized controls (status,
 * controls, audio, subpictures) plus listener registration and media loading. Native event and log
 * callbacks run on threads owned by the library; they only queue tasks, and a single daemon thread
 * drains that queue every 100 ms, delivering events to listeners and sampling statistics. Every
 * control that touches native handles locks the MediaPlayer instance and checks `released` first,
 * so calls made after `release()` return neutral values instead of using freed pointers. Each
 * `play` call goes through `start`, which swaps the media and resets per-media diagnostics.
 */
package fr.brariren.desktop.media;

import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaPlayer {

    /**
     * A single daemon thread runs `poll`, so listener callbacks are delivered one at a time and
     * never keep the JVM alive on their own.
     */
    private final ScheduledExecutorService polling = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "RALLELIN-native-events");
        t.setDaemon(true);
        return t;
    });

    /**
     * Copy-on-write lets listeners be added or removed from any thread without the instance lock;
     * iteration sees a stable copy.
     */
    private final CopyOnWriteArrayList<MediaPlayerEventAdapter> listeners = new CopyOnWriteArrayList<>();
    private final LibVlc lib;
    private Pointer instance;
    private Pointer player;
    private Input input;
    private boolean released;
    /**
     * Tasks queued from native callback threads and run later by `poll` on the polling thread, so
     * listeners never run inside a native callback.
     */
    private final ConcurrentLinkedQueue<Runnable> nativeEvents = new ConcurrentLinkedQueue<>();
    /**
     * Distinct diagnostic categories already reported for the current media; `add` returns false
     * for duplicates, so each category is reported once until `start` clears the set.
     */
    private final Set<String> evidence = ConcurrentHashMap.newKeySet();
    private Pointer eventManager;
    // Ouverture, mise en tampon, lecture, fin atteinte, erreur.
    private final int[] observedEvents = {
        258, 259, 260,
        265, 266
    };
    /**
     * Reads the event type from the first int of the native event and queues a task carrying a
     * listener snapshot taken now, so a listener removed later still receives events queued before
     * its removal.
     */
    private final LibVlc.EventCallback nativeCallback = (event, data) -> {
        int type = event.getInt(0L);
        // The buffering value is read only for type 259 and clamped to 0–100, e.g. a reported 120
        // becomes 100 and -3 becomes 0.
        float buffering = type == 259
            ? Math.max(0f, Math.min(100f, new LibVlc.BufferEvent(event).buffering)) : 0f;
        var snapshot = List.copyOf(listeners);
        nativeEvents.add(() -> {
            for (var listener : snapshot) {
                switch (type) {
                    case 258 -> listener.opening(this);
                    case 259 -> listener.buffering(this, buffering);
                    // A playing event also reports buffering at 100, so a listener's progress
                    // display completes even if no final buffering event arrived.
                    case 260 -> {
                        listener.buffering(this, 100f);
                        listener.playing(this);
                    }
                    case 265 -> listener.finished(this);
                    case 266 -> listener.error(this);
                    default -> {}
                }
            }
        });
    };

    private Function formatter;
    /**
     * Stays inert unless the constructor found `vsnprintf`; it formats each log line into 4096
     * bytes and keeps only results with 1 to 4095 characters, dropping empty or truncated output.
     */
    private final LibVlc.LogCallback logCallback = (data, level, ctx, fmt, args) -> {
        if (formatter == null) return;
        try (var buffer = new Memory(4096)) {
            int written = formatter.invokeInt(new Object[] {buffer, new LibVlc.Size(4096), fmt, args});
            if (written > 0 && written < 4096) {
                for (var category : MediaEvidence.classifyAll(buffer.getString(0, "UTF-8"))) {
                    // Collecte event-thread bornée, puis émission asynchrone hors callback natif.
                    if (evidence.size() < 32 && evidence.add(category)) {
                        var snapshot = List.copyOf(listeners);
                        nativeEvents.add(() -> {
                            for (var listener : snapshot) {
                                listener.diagnostic(this, category);
                            }
                        });
                    }
                }
            }
            // Zeroes the formatted text before the native memory is freed by try-with-resources.
            buffer.clear();
        } catch (RuntimeException ignored) {
            // Diagnostic non critique : lecture et libération de la source priment.
        }
    };
    private final Status status = new Status();
    private final Controls controls = new Controls();
    private final Audio audio = new Audio();
    private final Subpictures subpictures = new Subpictures();
    private final Events events = new Events();
    private final Media media = new Media();
    /**
     * `openedNanos` and `firstFramePending` are set by `start` and read by `displayedFrame`, which
     * may run on another thread.
     */
    private volatile long openedNanos;
    private final AtomicBoolean firstFramePending = new AtomicBoolean();
    /**
     * Baseline for `sampleStatistics`; zeroed by `start` so the first sample after a media change
     * only records values.
     */
    private long lastStatsNanos;
    private long lastProcessCpu = -1L;
    private Statistics lastStats;

    /**
     * Builds the native instance with extra options, installs log and event callbacks, then video
     * callbacks; any failure releases what was already created and throws `IllegalStateException`
     * or rethrows.
     */
    MediaPlayer(CallbackMediaPlayerComponent component, String[] options) {
        lib = NativeDiscovery.api();
        List<String> arguments = new ArrayList<>(Arrays.asList(options));
        if (System.getProperty("os.name", "").startsWith("Linux")) {
            arguments.add("--aout=pulse,alsa,any");
        }
        arguments.add("--no-snapshot-preview");
        // La vidéo reste décodée en logiciel.
        arguments.add("--avcodec-hw=none");
        instance = lib.libvlc_new(arguments.size(), arguments.toArray(String[]::new));
        if (instance == null) {
            throw new IllegalStateException("VLC indisponible.");
        }
        // Log formatting is set up only on Linux; elsewhere `formatter` stays null and the log
        // callback returns immediately.
        if (Platform.isLinux()) try {
            formatter = NativeLibrary.getInstance(Platform.C_LIBRARY_NAME).getFunction("vsnprintf");
        } catch (RuntimeException ignored) {
            formatter = null;
        }
        lib.libvlc_log_set(instance, logCallback, null);
        player = lib.libvlc_media_player_new(instance);
        if (player == null) {
            lib.libvlc_release(instance);
            throw new IllegalStateException("Lecteur indisponible.");
        }

        eventManager = lib.libvlc_media_player_event_manager(player);
        // Counts successful attaches so the rollback below detaches exactly those events, e.g. if
        // the third attach fails only the first two are detached.
        int attached = 0;
        try {
            for (int event : observedEvents) {
                if (lib.libvlc_event_attach(eventManager, event, nativeCallback, null) != 0) {
                    throw new IllegalStateException("Événements VLC indisponibles.");
                }
                attached++;
            }
        } catch (RuntimeException e) {
            for (int index = 0; index < attached; index++) {
                lib.libvlc_event_detach(eventManager, observedEvents[index], nativeCallback, null);
            }
            lib.libvlc_media_player_release(player);
            lib.libvlc_log_unset(instance);
            lib.libvlc_release(instance);
            // Marks the object released and stops polling so nothing scheduled later touches the
            // freed handles.
            released = true;
            polling.shutdownNow();
            throw e;
        }

        // Frames are rendered through the component's lock, unlock and display callbacks rather
        // than a native window.
        lib.libvlc_video_set_callbacks(
            player, component.lock, component.unlock, component.display, null
        );
        lib.libvlc_video_set_format_callbacks(player, component.setup, component.cleanup);
        // Les statistiques exigent une requête native : échantillonnage borné, jamais par image.
        polling.scheduleWithFixedDelay(this::poll, 100, 100, TimeUnit.MILLISECONDS);
    }

    /**
     * Only the first call after each `start` wins the compare-and-set; for a frame shown 350 ms
     * after opening it queues "first_frame_after_open_ms_350". `Math.max` keeps the value at zero
     * or above.
     */
    void displayedFrame() {
        // Signale une seule fois le délai entre l'ouverture et la première image affichée.
        if (firstFramePending.compareAndSet(true, false)) {
            long millis = Math.max(0, (System.nanoTime() - openedNanos) / 1_000_000L);
            var snapshot = List.copyOf(listeners);
            nativeEvents.add(() -> {
                for (var listener : snapshot) {
                    listener.diagnostic(this, "first_frame_after_open_ms_" + millis);
                }
            });
        }
    }

    public Status status() { return status; }
    public Controls controls() { return controls; }
    public Audio audio() { return audio; }
    public Subpictures subpictures() { return subpictures; }
    public Events events() { return events; }
    public Media media() { return media; }

    /**
     * Counters are the native unsigned 32-bit values widened to long, so they are never negative.
     */
    public record Statistics(
        long readBytes, long decodedVideo, long displayed,
        long lostPictures, long corrupted, long discontinuities
    ) {
    }

    /** Valeurs cumulées renvoyées par VLC pour le média courant. */
    public synchronized Statistics statistics() {
        // Returns null when released, when no media is set, or when the native call reports
        // failure with 0.
        if (released) return null;
        // The returned media carries a reference that the `finally` block releases, even if
        // reading stats throws.
        Pointer media = lib.libvlc_media_player_get_media(player);
        if (media == null) return null;
        try {
            var stats = new LibVlc.Stats();
            if (lib.libvlc_media_get_stats(media, stats) == 0) return null;
            return new Statistics(
                Integer.toUnsignedLong(stats.readBytes),
                Integer.toUnsignedLong(stats.decodedVideo),
                Integer.toUnsignedLong(stats.displayed),
                Integer.toUnsignedLong(stats.lostPictures),
                Integer.toUnsignedLong(stats.corrupted),
                Integer.toUnsignedLong(stats.discontinuities)
            );
        } finally {
            lib.libvlc_media_release(media);
        }
    }

    /**
     * Runs at most once every 5 seconds and emits two diagnostic names built from the difference
     * between the current and previous samples; it is reentrant with `statistics()`, which takes
     * the same lock.
     */
    private synchronized void sampleStatistics() {
        long now = System.nanoTime();
        if (now - lastStatsNanos < 5_000_000_000L) return;
        var stats = statistics();
        if (stats == null) return;
        // On the first sample after `start` the elapsed time is 0, so the method stores the
        // baseline and returns at the check below.
        long elapsedMs = lastStatsNanos == 0 ? 0 : (now - lastStatsNanos) / 1_000_000L;
        var previous = lastStats;
        lastStats = stats;
        lastStatsNanos = now;
        long previousCpu = lastProcessCpu;
        lastProcessCpu = ProcessHandle.current().info().totalCpuDuration()
            .map(Duration::toNanos).orElse(-1L);
        if (previous == null || elapsedMs <= 0) return;
        // Masking the byte delta handles counter wraparound: previous 4,294,967,000 and now 200
        // gives 496 bytes.
        long bytes = (stats.readBytes - previous.readBytes) & 0xffff_ffffL;
        // Bytes times 8 per millisecond equals kilobits per second, e.g. 625,000 bytes in 5,000 ms
        // gives 1,000 kbps; other deltas are floored at zero.
        String name = "media_" + elapsedMs + "ms_in_kbps_" + (bytes * 8 / elapsedMs)
            + "_decoded_" + Math.max(0, stats.decodedVideo - previous.decodedVideo)
            + "_lost_" + Math.max(0, stats.lostPictures - previous.lostPictures)
            + "_corrupt_" + Math.max(0, stats.corrupted - previous.corrupted)
            + "_gap_" + Math.max(0, stats.discontinuities - previous.discontinuities);
        for (var listener : listeners) listener.diagnostic(this, name);

        var runtime = Runtime.getRuntime();
        // CPU nanoseconds divided by 10,000 and by elapsed milliseconds gives percent of one core,
        // e.g. 2.5 s of CPU in 5,000 ms gives 50; -1 means the CPU time is unavailable or went
        // backwards.
        long cpu = previousCpu < 0 || lastProcessCpu < previousCpu ? -1
            : (lastProcessCpu - previousCpu) / 10_000L / elapsedMs;
        var cpuName = "process_cpu_core_pct_" + cpu
            + "_cores_" + runtime.availableProcessors()
            + "_heap_mib_" + ((runtime.totalMemory() - runtime.freeMemory()) / 1_048_576L)
            + "_heap_max_mib_" + (runtime.maxMemory() / 1_048_576L);
        for (var listener : listeners) listener.diagnostic(this, cpuName);
    }

    /**
     * Sampling errors are swallowed so they cannot stop event delivery; the loop drains every
     * queued task, and each task's failure is isolated.
     */
    private void poll() {
        try { sampleStatistics(); } catch (RuntimeException ignored) { }

        // Consomme toujours la totalité des événements en attente.
        Runnable task;
        while ((task = nativeEvents.poll()) != null) {
            // Un auditeur défaillant ne doit pas empêcher les événements suivants.
            try { task.run(); } catch (RuntimeException ignored) { }
        }

        // A callback input failure is detected under the lock but reported outside it, and
        // `reported` ensures one error per input.
        List<MediaPlayerEventAdapter> failed = null;
        synchronized (this) {
            if (!released && input != null && input.failed && !input.reported) {
                input.reported = true;
                failed = List.copyOf(listeners);
            }
        }
        if (failed != null) {
            for (var listener : failed) {
                try { listener.error(this); } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Each query holds the player lock and returns -1 or false after release.
     */
    public final class Status {
        public long time() {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_media_player_get_time(player);
            }
        }
        public long length() {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_media_player_get_length(player);
            }
        }
        public boolean isSeekable() {
            synchronized (MediaPlayer.this) {
                return !released && lib.libvlc_media_player_is_seekable(player) != 0;
            }
        }
        public boolean isPlaying() {
            synchronized (MediaPlayer.this) {
                // True only when the native state equals 3.
                return !released && lib.libvlc_media_player_get_state(player) == 3;
            }
        }
    }

    public final class Controls {
        public void setTime(long milliseconds) {
            synchronized (MediaPlayer.this) {
                // Negative times are clamped to 0.
                if (!released) lib.libvlc_media_player_set_time(player, Math.max(0, milliseconds));
            }
        }

        /**
         * Reads the time and seeks under two separate lock acquisitions, e.g. at 10,000 ms with
         * delta -15,000 the call becomes setTime(-5,000), which seeks to 0.
         */
        public void skipTime(long deltaMilliseconds) {
            setTime(status.time() + deltaMilliseconds);
        }

        public void setPause(boolean paused) {
            synchronized (MediaPlayer.this) {
                if (!released) lib.libvlc_media_player_set_pause(player, paused ? 1 : 0);
            }
        }
        /**
         * Acts as a toggle: pauses when playing, otherwise passes false to resume.
         */
        public void pause() { setPause(status.isPlaying()); }

        /**
         * True only when the native call returns 0 and the player is not released.
         */
        public boolean setRate(float rate) {
            synchronized (MediaPlayer.this) {
                return !released && lib.libvlc_media_player_set_rate(player, rate) == 0;
            }
        }

        public void stop() {
            synchronized (MediaPlayer.this) {
                if (!released) lib.libvlc_media_player_stop(player);
            }
        }
    }

    public final class Audio {
        public int setVolume(int percentage) {
            synchronized (MediaPlayer.this) {
                // Volume is clamped to 0–100, so 150 is sent as 100; -1 signals a released player.
                return released ? -1
                    : lib.libvlc_audio_set_volume(player, Math.max(0, Math.min(100, percentage)));
            }
        }
        public int setTrack(int track) {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_audio_set_track(player, track);
            }
        }
        public int track() {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_audio_get_track(player);
            }
        }
        public List<TrackDescription> trackDescriptions() {
            synchronized (MediaPlayer.this) {
                return released ? List.of() : tracks(lib.libvlc_audio_get_track_description(player));
            }
        }
    }

    public final class Subpictures {
        public int setTrack(int track) {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_video_set_spu(player, track);
            }
        }
        public int track() {
            synchronized (MediaPlayer.this) {
                return released ? -1 : lib.libvlc_video_get_spu(player);
            }
        }
        public List<TrackDescription> trackDescriptions() {
            synchronized (MediaPlayer.this) {
                return released ? List.of() : tracks(lib.libvlc_video_get_spu_description(player));
            }
        }
        public boolean setSubTitleFile(File file) {
            synchronized (MediaPlayer.this) {
                // The file is converted to a file URI before being attached; success is a native
                // return of 0.
                return !released && lib.libvlc_media_player_add_slave(
                    player, 0, file.toPath().toUri().toString(), 1
                ) == 0;
            }
        }
    }

    /**
     * Registration needs no lock because `listeners` is copy-on-write.
     */
    public final class Events {
        public void addMediaPlayerEventListener(MediaPlayerEventAdapter listener) {
            listeners.add(listener);
        }

        public void removeMediaPlayerEventListener(MediaPlayerEventAdapter listener) {
            listeners.remove(listener);
        }
    }

    public final class Media {
        public boolean play(String mrl) {
            synchronized (MediaPlayer.this) {
                if (released) return false;
                // A string starting with a scheme followed by "://" is opened as a location;
                // anything else is treated as a path and made absolute.
                Pointer media = mrl.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*")
                    ? lib.libvlc_media_new_location(instance, mrl)
                    : lib.libvlc_media_new_path(
                        instance, Path.of(mrl).toAbsolutePath().toString()
                    );
                // MP4 and M4V sources are forced to the avformat demuxer.
                if (media != null && progressiveMp4(mrl)) {
                    lib.libvlc_media_add_option(media, ":demux=avformat");
                }
                return start(media, null);
            }
        }

        /**
         * Wraps the source in callbacks held by `input` after `start`, keeping the JNA callback
         * objects strongly reachable while native code may call them.
         */
        public boolean play(CallbackSource source) {
            synchronized (MediaPlayer.this) {
                if (released) return false;
                var callbacks = new Input(source);
                Pointer media = lib.libvlc_media_new_callbacks(
                    instance, callbacks.open, callbacks.read, callbacks.seek, callbacks.close, null
                );
                if (media != null) lib.libvlc_media_add_option(media, ":demux=avformat");
                return start(media, callbacks);
            }
        }

    }

    /** Indique si la source désigne un fichier MP4 ou M4V. */
    static boolean progressiveMp4(String mrl) {
        try {
            String path = mrl.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*") ? URI.create(mrl).getPath() : mrl;
            return path != null && path.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|m4v)");
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Called with the player lock held; a null media or a failed play notifies listeners with
     * `error` on the calling thread.
     */
    private boolean start(Pointer media, Input newInput) {
        if (media == null) {
            for (var listener : listeners) listener.error(this);
            return false;
        }
        // Le lecteur garde sa propre référence au média, la nôtre est libérée aussitôt.
        lib.libvlc_media_player_stop(player);
        lib.libvlc_media_player_set_media(player, media);
        // A null `newInput` clears any previous callback source, so its failure flag can no longer
        // be reported.
        input = newInput;
        lib.libvlc_media_release(media);
        // Resets statistics, diagnostics and first-frame timing so every value describes only the
        // new media.
        lastStats = null;
        lastStatsNanos = 0;
        lastProcessCpu = -1;
        evidence.clear();
        openedNanos = System.nanoTime();
        firstFramePending.set(true);
        boolean started = lib.libvlc_media_player_play(player) == 0;
        if (!started) {
            for (var listener : listeners) listener.error(this);
        }
        return started;
    }

    /**
     * Idempotent under the lock; polling stops first so `poll` cannot run against handles being
     * freed.
     */
    public synchronized void release() {
        if (released) return;
        released = true;
        polling.shutdownNow();
        // Arrêter la lecture avant de détacher les événements et la source.
        lib.libvlc_media_player_stop(player);
        for (int event : observedEvents) {
            lib.libvlc_event_detach(eventManager, event, nativeCallback, null);
        }
        // Clearing the media detaches the current source before the player is released.
        lib.libvlc_media_player_set_media(player, null);
        // Drops events queued before release so listeners receive nothing after it.
        nativeEvents.clear();
        lib.libvlc_media_player_release(player);
        lib.libvlc_log_unset(instance);
        lib.libvlc_release(instance);
        player = null;
        instance = null;
        input = null;
        listeners.clear();
    }

    /**
     * Walks the native linked list for at most 512 entries and always frees the list, even if
     * reading an entry throws; a null name becomes an empty string.
     */
    private List<TrackDescription> tracks(Pointer first) {
        var result = new ArrayList<TrackDescription>();
        try {
            Pointer current = first;
            for (int index = 0; current != null && index < 512; index++) {
                var track = new LibVlc.Track(current);
                result.add(new TrackDescription(
                    track.id, track.name == null ? "" : track.name.getString(0, "UTF-8")
                ));
                current = track.next;
            }
        } finally {
            if (first != null) lib.libvlc_track_description_list_release(first);
        }
        return result;
    }

    /**
     * Adapts a CallbackSource to the four native media callbacks; any open or read failure sets
     * `failed`, which `poll` turns into one `error` notification.
     */
    private static final class Input {
        final CallbackSource source;
        final LibVlc.MediaOpen open;
        final LibVlc.MediaRead read;
        final LibVlc.MediaSeek seek;
        final LibVlc.MediaClose close;
        /**
         * Volatile because native reader threads write it and the polling thread reads it.
         */
        volatile boolean failed;
        /**
         * Accessed only while holding the MediaPlayer lock in `poll`.
         */
        boolean reported;

        Input(CallbackSource source) {
            this.source = source;
            open = (data, cookie, size) -> {
                try {
                    if (!source.onOpen()) {
                        failed = true;
                        return -1;
                    }
                    long total = source.onGetSize();
                    // Negative sizes from the source are all reported as -1, and the cookie is set
                    // to null.
                    size.setValue(total < 0 ? -1L : total);
                    cookie.setValue(null);
                    return 0;
                } catch (RuntimeException e) {
                    failed = true;
                    return -1;
                }
            };
            read = (cookie, buffer, length) -> {
                // Each read is capped at 1 MiB, e.g. a 4 MiB request asks the source for 1,048,576
                // bytes.
                int requested = (int) Math.min(length.longValue(), 1024 * 1024L);
                // A zero-length request returns 0 without calling the source; a negative one is
                // treated as failure.
                if (requested == 0) return new LibVlc.SignedSize(0);
                if (requested < 0) {
                    failed = true;
                    return new LibVlc.SignedSize(-1);
                }
                // Le tampon Java est effacé après chaque lecture.
                byte[] data = new byte[requested];
                try {
                    int read = source.onRead(data, requested);
                    // A count outside 0 to the requested length is rejected as a failure rather
                    // than copied.
                    if (read < 0 || read > requested) {
                        failed = true;
                        return new LibVlc.SignedSize(-1);
                    }
                    if (read > 0) buffer.write(0, data, 0, read);
                    return new LibVlc.SignedSize(read);
                } catch (IOException | RuntimeException e) {
                    failed = true;
                    return new LibVlc.SignedSize(-1);
                } finally {
                    Arrays.fill(data, (byte) 0);
                }
            };
            // Seek reports 0 on success and -1 otherwise; close delegates directly to the source.
            seek = (cookie, offset) -> source.onSeek(offset) ? 0 : -1;
            close = cookie -> source.onClose();
        }
    }
}
