/*
 * JNA bindings for the libVLC calls the player uses. An instance from libvlc_new creates a player
 * and media (from a path, a location or stream callbacks); the media is attached with set_media
 * and started with play. Video reaches Java through the format callbacks and the lock/display
 * callbacks, and events arrive through callbacks attached to the player's event manager. The
 * structures mirror libVLC's C layouts and read their fields from native memory when constructed.
 */
package fr.brariren.desktop.media;

import com.sun.jna.Callback;
import com.sun.jna.IntegerType;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

/** Focused libVLC callback bindings. */
public interface LibVlc extends Library {
    Pointer libvlc_media_player_get_media(Pointer mediaPlayer);
    /**
     * Fills the given Stats structure in place from the media's counters.
     */
    int libvlc_media_get_stats(Pointer media, Stats stats);

    /**
     * JNA callback objects must stay strongly referenced while attached, or native code may call a
     * collected object.
     */
    int libvlc_event_attach(Pointer eventManager, int type, EventCallback callback, Pointer user);
    void libvlc_event_detach(Pointer eventManager, int type, EventCallback callback, Pointer user);

    /**
     * event points to a libVLC event structure that BufferEvent can read.
     */
    interface EventCallback extends Callback { void invoke(Pointer event, Pointer user); }

    /**
     * argc must equal the number of strings in argv.
     */
    Pointer libvlc_new(int argc, String[] argv);
    void libvlc_release(Pointer instance);
    String libvlc_get_version();

    Pointer libvlc_media_player_new(Pointer instance);
    void libvlc_media_player_release(Pointer mediaPlayer);

    /**
     * location takes an MRL such as a URL; new_path takes a local file path.
     */
    Pointer libvlc_media_new_location(Pointer instance, String mrl);
    Pointer libvlc_media_new_path(Pointer instance, String path);
    void libvlc_media_release(Pointer media);
    void libvlc_media_add_option(Pointer media, String option);

    void libvlc_media_player_set_media(Pointer mediaPlayer, Pointer media);
    int libvlc_media_player_play(Pointer mediaPlayer);
    void libvlc_media_player_stop(Pointer mediaPlayer);
    /**
     * Nonzero pauses and 0 resumes.
     */
    void libvlc_media_player_set_pause(Pointer mediaPlayer, int pause);
    /**
     * Times and lengths are in milliseconds.
     */
    long libvlc_media_player_get_time(Pointer mediaPlayer);
    long libvlc_media_player_get_length(Pointer mediaPlayer);
    void libvlc_media_player_set_time(Pointer mediaPlayer, long time);
    int libvlc_media_player_get_state(Pointer mediaPlayer);
    int libvlc_media_player_is_seekable(Pointer mediaPlayer);
    int libvlc_media_player_set_rate(Pointer mediaPlayer, float rate);

    int libvlc_audio_set_volume(Pointer mediaPlayer, int volume);
    int libvlc_audio_set_track(Pointer mediaPlayer, int id);
    int libvlc_audio_get_track(Pointer mediaPlayer);
    /**
     * Returns a linked list readable with Track that must be freed with
     * libvlc_track_description_list_release.
     */
    Pointer libvlc_audio_get_track_description(Pointer mediaPlayer);

    int libvlc_video_set_spu(Pointer mediaPlayer, int id);
    int libvlc_video_get_spu(Pointer mediaPlayer);
    Pointer libvlc_video_get_spu_description(Pointer mediaPlayer);
    void libvlc_track_description_list_release(Pointer list);
    int libvlc_media_player_add_slave(Pointer mediaPlayer, int type, String uri, int select);

    /**
     * lock writes plane pointers into planes and returns a picture identifier, which display later
     * receives.
     */
    interface VideoLock extends Callback { Pointer invoke(Pointer opaque, Pointer planes); }
    interface VideoUnlock extends Callback { void invoke(Pointer opaque, Pointer picture, Pointer planes); }
    interface VideoDisplay extends Callback { void invoke(Pointer opaque, Pointer picture); }

    /**
     * chroma is a four-byte code, width and height are in/out, and pitches and lines are per-plane
     * arrays; the return value is the number of buffers, and 0 refuses the format.
     */
    interface VideoSetup extends Callback {
        int invoke(PointerByReference opaque, Pointer chroma,
                   IntByReference width, IntByReference height,
                   Pointer pitches, Pointer lines);
    }

    interface VideoCleanup extends Callback {
        void invoke(Pointer opaque);
    }

    /**
     * format and args are a printf format and its argument list.
     */
    interface LogCallback extends Callback { void invoke(Pointer data, int level, Pointer context, Pointer format, Pointer args); }

    void libvlc_log_set(Pointer instance, LogCallback callback, Pointer data);
    void libvlc_log_unset(Pointer instance);

    Pointer libvlc_media_player_event_manager(Pointer mediaPlayer);

    void libvlc_video_set_callbacks(Pointer mediaPlayer, VideoLock lock, VideoUnlock unlock,
                                    VideoDisplay display, Pointer opaque);

    void libvlc_video_set_format_callbacks(Pointer mediaPlayer,
                                           VideoSetup setup,
                                           VideoCleanup cleanup);

    // Callbacks feeding a custom input stream to libVLC.
    interface MediaOpen extends Callback {
        /**
         * Receives the opaque from libvlc_media_new_callbacks, writes a per-stream data pointer
         * and the size, and returns 0 on success.
         */
        int invoke(Pointer opaque, PointerByReference dataOut, LongByReference sizeOut);
    }

    interface MediaRead extends Callback {
        /**
         * Returns the number of bytes read, 0 at end of stream, or -1 on error.
         */
        SignedSize invoke(Pointer data, Pointer buffer, Size length);
    }

    interface MediaSeek extends Callback {
        int invoke(Pointer data, long offset);
    }

    interface MediaClose extends Callback {
        void invoke(Pointer data);
    }

    Pointer libvlc_media_new_callbacks(Pointer instance, MediaOpen open,
                                       MediaRead read, MediaSeek seek,
                                       MediaClose close, Pointer opaque);

    /**
     * size_t and ssize_t mapped at the platform's size_t width, unsigned and signed respectively.
     */
    class Size extends IntegerType {
        public Size() { this(0); }
        public Size(long value) { super(Native.SIZE_T_SIZE, value, true); }
    }

    class SignedSize extends IntegerType {
        public SignedSize() { this(0); }
        public SignedSize(long value) { super(Native.SIZE_T_SIZE, value, false); }
    }

    /**
     * next points to the following entry and is null at the end of the list.
     */
    @Structure.FieldOrder({ "id", "name", "next" })
    class Track extends Structure {
        public int id;
        public Pointer name;
        public Pointer next;
        public Track(Pointer pointer) { super(pointer); read(); }
    }

    /**
     * type and sender come first, and buffering is the percentage held in the event's union.
     */
    @Structure.FieldOrder({ "type", "object", "buffering" })
    class BufferEvent extends Structure {
        public int type;
        public Pointer object;
        public float buffering;
        public BufferEvent(Pointer pointer) { super(pointer); read(); }
    }

    /**
     * Field order must match libVLC's statistics structure exactly, since JNA lays fields out in
     * this order.
     */
    @Structure.FieldOrder({
        "readBytes", "inputBitrate", "demuxBytes", "demuxBitrate",
        "corrupted", "discontinuities", "decodedVideo", "decodedAudio",
        "displayed", "lostPictures", "playedAudio", "lostAudio",
        "sentPackets", "sentBytes", "sendBitrate"
    })
    class Stats extends Structure {
        public int readBytes;
        public float inputBitrate;
        public int demuxBytes;
        public float demuxBitrate;
        public int corrupted;
        public int discontinuities;
        public int decodedVideo;
        public int decodedAudio;
        public int displayed;
        public int lostPictures;
        public int playedAudio;
        public int lostAudio;
        public int sentPackets;
        public int sentBytes;
        public float sendBitrate;
    }
}
