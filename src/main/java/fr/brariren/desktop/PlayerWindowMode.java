/*
 * User-selectable window levels, shown by their labels; onTop keeps the player above other windows
 * always, or only while playing.
 */
package fr.brariren.desktop;

/** User-selected window level. */
enum PlayerWindowMode {
  NORMAL("Normal"),
  PLAYING("Au premier plan pendant lecture"),
  ALWAYS("Toujours au premier plan");
  private final String label;

  PlayerWindowMode(String label) {
    this.label = label;
  }

  boolean onTop(boolean playing) {
    return this == ALWAYS || this == PLAYING && playing;
  }

  static PlayerWindowMode from(String value) {
    // valueOf throws on an unknown name or null, and either case falls back to NORMAL.
    try {
      return PlayerWindowMode.valueOf(value);
    } catch (RuntimeException ignored) {
      return NORMAL;
    }
  }

  @Override
  public String toString() {
    return label;
  }
}
