package fr.brariren.desktop.media;

/**
 * Écouteur des événements du lecteur ; chaque méthode est sans effet par défaut.
 */
public class MediaPlayerEventAdapter {
    /**
     * Most callbacks run on the polling thread. Start failures call error on the thread that
     * called play.
     */
    public void opening(MediaPlayer mediaPlayer) {}
    public void diagnostic(MediaPlayer mediaPlayer, String category) {}
    public void playing(MediaPlayer mediaPlayer) {}
    public void buffering(MediaPlayer mediaPlayer, float percentage) {}
    public void error(MediaPlayer mediaPlayer) {}
    public void finished(MediaPlayer mediaPlayer) {}
}
