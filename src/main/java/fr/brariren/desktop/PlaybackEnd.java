/*
 * Playback counts as complete only on a finish event at a positive position within 2000 of a
 * positive duration's end.
 */
package fr.brariren.desktop;

final class PlaybackEnd {
  static boolean completed(boolean finishedEvent, long position, long duration) {
    return finishedEvent
        && duration > 0
        && position >= Math.max(0, duration - 2_000)
        && position > 0;
  }
}
