/*
 * Plays real media through the desktop player for the owner profile and checks both what the
 * viewer sees and what is saved. The tests cover the account lease, saved progress, resume, the
 * startup timeout, transport controls, volume and framing, seek bar previews, track and speed
 * menus, full screen and window priority, screensaver inhibition, and episode chaining. Helpers
 * open a player with play, read its position with time, and send synthetic key and mouse events on
 * the event thread, then poll with until. closeWindow revokes the grants that tests turn on and
 * closes any open player before the desktop, so the next test starts on the free plan.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.click;
import static fr.brariren.desktop.StandIn.edt;
import static fr.brariren.desktop.StandIn.showing;
import static fr.brariren.desktop.StandIn.until;
import static org.junit.jupiter.api.Assertions.*;

import fr.brariren.desktop.media.VideoScale;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JSlider;
import javax.swing.MenuSelectionManager;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.SwingUtilities;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.Household;

class PlayerTest {
  @TempDir Path temp;
  Desktop desktop;

  @AfterEach void closeWindow() throws Exception {
    for (var feature : new String[] {"local_history", "auto_next"}) Household.shared().grant(feature, false);
    // Grants are reset even when no desktop was created, because they live on the shared
    // household.
    if (desktop == null) return;
    // The player is closed before the desktop itself.
    edt(() -> { if (desktop.player != null) desktop.player.close(); return null; });
    StandIn.close(desktop);
  }

  /**
   * Episodes are fetched from the catalogue API at the episodes/201 path and normalized; other
   * kinds come from the desktop's catalogue cache under catalogKey for the owner and the current
   * playlist. Throws if the id is absent.
   */
  Catalog.Item item(String kind, String id) throws Exception {
    var items = kind.equals("episode") ? Catalog.normalized(desktop.connection.api("GET",
      "catalog/alex/" + desktop.playlist.id + "/episodes/201", null)) : desktop.catalogCache.get(Desktop.catalogKey("alex", desktop.playlist, kind));
    return items.stream().filter(item -> item.id().equals(id)).findFirst().orElseThrow();
  }

  /** Plays an item from the owner's library, as "Lire" does, and waits until VLC plays it. */
  Desktop.Player play(String kind, String id) throws Exception {
    // The desktop is created lazily, so a test can create it first and prepare records before
    // playing.
    if (desktop == null) desktop = StandIn.owner(temp);
    var item = item(kind, id);
    edt(() -> { desktop.playItem(item, desktop.playlist); return null; });
    var player = edt(() -> desktop.player);
    // ready is read on the event thread at each poll, for up to 20 s.
    until(() -> edt(() -> player.ready), 20_000);
    return player;
  }

  /**
   * Current playback time in milliseconds, as reported by the VLC media player status.
   */
  static long time(Desktop.Player player) throws Exception { return edt(() -> player.video.mediaPlayer().status().time()); }

  /**
   * Sends only a KEY_PRESSED event with no modifiers to the window's root pane; no typed or
   * released event follows.
   */
  static void key(Desktop.Player player, int code) throws Exception {
    edt(() -> { var root = player.window.getRootPane();
      root.dispatchEvent(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)); return null; });
  }

  /** Moves the mouse over the video (the controls show), opens a player menu, picks an entry, closes the menu. */
  static void choose(Desktop.Player player, String menu, String entry) throws Exception {
    // Clearing the menu path first closes any menu left open by an earlier choice, which could
    // otherwise hide or catch the next click.
    SwingUtilities.invokeLater(MenuSelectionManager.defaultManager()::clearSelectedPath);
    edt(() -> { player.video.dispatchEvent(new MouseEvent(player.video, MouseEvent.MOUSE_MOVED, 0, 0, 5, 5, 0, false)); return null; });
    click(menu);
    // The entry is clicked only once a matching menu item is showing, within 5 s.
    until(() -> showing(JMenuItem.class, item -> entry.equals(item.getText())) != null, 5_000);
    click(entry);
    SwingUtilities.invokeLater(MenuSelectionManager.defaultManager()::clearSelectedPath);
  }

  /**
   * Finds the first pixel of the seek bar whose time is at least ms by converting each x through
   * the slider UI value, the last known duration and the slider maximum, then dispatches the event
   * there at mid-height. For example, with a maximum of 1000 and a duration of 30000, a slider
   * value of 500 maps to 15000 ms. Press and release carry the left button mask, while a move
   * carries none; if no pixel reaches ms, x ends at the slider width.
   */
  static void mouse(Desktop.Player player, int id, long ms) throws Exception {
    edt(() -> { var seek = player.seek; var ui = (BasicSliderUI) seek.getUI(); int x = 0;
      while (x < seek.getWidth() && ui.valueForXPosition(x) * player.lastDuration / seek.getMaximum() < ms) x++;
      seek.dispatchEvent(new MouseEvent(seek, id, 0, id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
        x, seek.getHeight() / 2, 1, false, MouseEvent.BUTTON1)); return null; });
  }

  /**
   * Looks for a showing label whose text starts with start; callers treat null as not showing.
   */
  static JLabel label(String start) throws Exception {
    return showing(JLabel.class, label -> label.getText() != null && label.getText().startsWith(start));
  }

  /** Another device asks for the playlist's account: refused while the player holds it. */
  boolean accountFree() throws Exception {
    var path = "stream/alex/" + desktop.playlist.id;
    var probe = new JSONObject().put("operation", "probe").put("purpose", "play").put("protocol", 2).put("device", "Autre");
    var granted = desktop.connection.api("POST", path, probe.put("action", "acquire")).getBoolean("granted");
    if (granted) desktop.connection.api("POST", path, probe.put("action", "release"));
    return granted;
  }

  @Test void ownerPlaysAFilmSavesProgressAndReleasesTheLease() throws Exception {
    var player = play("movie", "101");
    long first = time(player);
    // Waiting for the time to move one second past its first reading shows that playback is
    // running before the lease is checked.
    until(() -> time(player) > first + 1_000, 10_000);
    assertFalse(accountFree());
    // Progress is saved locally and on the server, then again 5 s later.
    var key = "history:alex:movie:" + Catalog.internal(desktop.playlist, player.item);
    until(() -> desktop.connection.local(key).has("position_ms"), 10_000);
    // date_ms must advance by at least 4 s, which shows a second save; the server's history must
    // then contain a record with exactly that date.
    long saved = desktop.connection.local(key).getLong("date_ms");
    until(() -> desktop.connection.local(key).getLong("date_ms") >= saved + 4_000, 10_000);
    var record = desktop.connection.local(key);
    // The saved position must be past zero and the saved duration at least 29 s.
    assertTrue(record.getLong("position_ms") > 0 && record.getLong("duration_ms") >= 29_000, record.toString());
    until(() -> desktop.connection.api("GET", "history/alex", null).getJSONArray("history").toString()
      .contains("\"date_ms\":" + record.getLong("date_ms")), 10_000);
    // desktop.player is already null when close returns, but the lease is polled because its
    // release may come a little later.
    edt(() -> { player.close(); return null; });
    assertNull(desktop.player);
    until(this::accountFree, 10_000);
  }

  @Test void resumeIsOfferedOnlyWithLocalHistory() throws Exception {
    desktop = StandIn.owner(temp);
    var film = item("movie", "101");
    var key = "history:alex:movie:" + Catalog.internal(desktop.playlist, film);
    // A record at 15 s of 30 s is stored before playing; without local_history the player still
    // starts at 0.
    var record = new JSONObject().put("kind", "movie").put("internal_id", Catalog.internal(desktop.playlist, film))
      .put("position_ms", 15_000).put("duration_ms", 30_000).put("deleted", false);
    desktop.connection.local(key, record.put("date_ms", System.currentTimeMillis()));
    var free = play("movie", "101");
    assertEquals(0, free.resume);
    edt(() -> { free.close(); return null; });
    Household.shared().grant("local_history", true);
    desktop.connection.premium.refresh(true);
    desktop.connection.local(key, record.put("date_ms", System.currentTimeMillis()));
    // Queued so that the test thread is free to click the resume button labelled with the saved
    // 0:00:15; playback must then reach 15 s.
    SwingUtilities.invokeLater(() -> desktop.playItem(film, desktop.playlist));
    click("Reprendre à 0:00:15");
    until(() -> edt(() -> desktop.player != null && desktop.player.ready), 20_000);
    until(() -> time(desktop.player) >= 15_000, 10_000);
  }

  @Test void startTimeoutInterruptsThenSpaceRetries() throws Exception {
    desktop = StandIn.owner(temp);
    var film = item("movie", "101");
    // Everything runs in one event-thread task, so the timeout listener fires before VLC can
    // report ready. The startup timer must have a 45 s delay, and its first action listener is
    // called with a null event to act as if it had expired.
    var player = edt(() -> {
      desktop.playItem(film, desktop.playlist);
      assertEquals(45_000, desktop.player.startupTimeout.getDelay());
      // The 45 s have run out before VLC played.
      desktop.player.startupTimeout.getActionListeners()[0].actionPerformed(null);
      return desktop.player;
    });
    // The interruption shows its message in the time label and leaves the player interrupted and
    // not ready; space then restarts playback until it is ready again.
    assertEquals("Le flux ne répond pas. Lecture pour réessayer ; position conservée.", edt(player.time::getText));
    assertTrue(player.interrupted && !player.ready);
    key(player, KeyEvent.VK_SPACE);
    until(() -> edt(() -> player.ready), 20_000);
    assertFalse(player.interrupted);
  }

  @Test void controlsVolumeAndFraming() throws Exception {
    var player = play("movie", "101");
    until(() -> time(player) > 1_000, 10_000);
    // Space pauses; once playback has stopped, the time may move by less than 300 ms over a
    // second, and a second space resumes it.
    key(player, KeyEvent.VK_SPACE);
    until(() -> !edt(() -> player.video.mediaPlayer().status().isPlaying()), 5_000);
    long paused = time(player);
    Thread.sleep(1_000);
    assertTrue(time(player) - paused < 300);
    key(player, KeyEvent.VK_SPACE);
    until(() -> time(player) > paused + 300, 5_000);
    // The ten-second buttons are checked with margins: forward must reach the paused time plus 10
    // s, and back must fall more than 5 s below the forward position.
    click("Avancer de 10 secondes");
    until(() -> time(player) >= paused + 10_000, 5_000);
    long ahead = time(player);
    click("Reculer de 10 secondes");
    until(() -> time(player) < ahead - 5_000, 5_000);
    click("Volume");
    // A one-element array lets the lambda given to until store the component it finds.
    var volume = new JSlider[1];
    until(() -> (volume[0] = showing(JSlider.class, s -> "Volume".equals(s.getToolTipText()))) != null, 5_000);
    edt(() -> { volume[0].setValue(35); return null; });
    // The volume is already saved when the slider value is set, read back through a new
    // PlaybackSettings.
    assertEquals(35, new PlaybackSettings(desktop.connection, "alex").volume());
    choose(player, "Cadrage vidéo", "Remplir");
    until(() -> edt(() -> player.video.scale()) == VideoScale.FILL, 5_000);
    assertEquals(VideoScale.FILL, new PlaybackSettings(desktop.connection, "alex").scale());
    // A 16:9 picture in a square: bands, cropped, or distorted.
    assertEquals(new Rectangle(0, 87, 400, 225), VideoScale.FIT.bounds(400, 400, 320, 180));
    assertEquals(new Rectangle(-155, 0, 711, 400), VideoScale.FILL.bounds(400, 400, 320, 180));
    assertEquals(new Rectangle(0, 0, 400, 400), VideoScale.STRETCH.bounds(400, 400, 320, 180));
  }

  @Test void seekBarPreviewsOnlyFramesAlreadyShown() throws Exception {
    var player = play("movie", "101");
    until(() -> time(player) > 6_000, 15_000);
    // The media generation is read first, so previews are requested for the media now playing: at
    // 1 s a 160×90 frame already shown exists, while 25 s has not been shown yet and gives
    // nothing.
    long generation = edt(() -> player.mediaGeneration);
    var shown = edt(() -> player.video.preview(generation, 1_000));
    assertTrue(shown != null && shown.image().getWidth() == 160 && shown.image().getHeight() == 90);
    assertNull(edt(() -> player.video.preview(generation, 25_000)));
    // Hovering at 1 s shows the already-shown label; hovering at 25 s shows only the time, with no
    // preview text.
    mouse(player, MouseEvent.MOUSE_MOVED, 1_000);
    assertNotNull(label("Déjà affiché ≈ 0:0"));
    mouse(player, MouseEvent.MOUSE_MOVED, 25_000);
    assertTrue(label("0:25") != null && label("Déjà affiché") == null);
    // Pressing then releasing on the bar seeks there.
    mouse(player, MouseEvent.MOUSE_PRESSED, 20_000);
    mouse(player, MouseEvent.MOUSE_RELEASED, 20_000);
    // The check accepts a position one second below the target.
    until(() -> time(player) >= 19_000, 5_000);
  }

  @Test void audioTrackSubtitlesSubtitleFileAndSpeed() throws Exception {
    var player = play("movie", "101");
    var tracks = player.tracks;
    // The media must expose two audio tracks and two subtitle entries.
    until(() -> edt(() -> tracks.audio.getItemCount() == 2 && tracks.subtitles.getItemCount() == 2), 10_000);
    // Picks whichever audio track is not selected, so that the change can be observed.
    var other = edt(() -> tracks.audio.getItemAt(tracks.audio.getSelectedIndex() == 0 ? 1 : 0));
    choose(player, "Langue audio", other.label());
    until(() -> edt(() -> player.video.mediaPlayer().audio().track()) == other.id(), 5_000);
    var settings = new PlaybackSettings(desktop.connection, "alex");
    // track(false) gives the saved audio label; track(true) gives the subtitle choice, saved as
    // off once subtitles are disabled and VLC reports track -1.
    assertEquals(other.label(), settings.track(false));
    var subtitle = edt(() -> tracks.subtitles.getItemAt(1));
    choose(player, "Sous-titres", subtitle.label());
    until(() -> edt(() -> player.video.mediaPlayer().subpictures().track()) == subtitle.id(), 5_000);
    choose(player, "Sous-titres", "Désactivés");
    until(() -> edt(() -> player.video.mediaPlayer().subpictures().track()) == -1, 5_000);
    assertEquals("off", settings.track(true));
    // A one-cue SRT file covering the first 30 s is written to the temporary folder and opened
    // through the file chooser; adding it makes three subtitle entries.
    var file = Files.writeString(temp.resolve("extra.srt"), "1\n00:00:00,000 --> 00:00:30,000\nBonjour\n");
    choose(player, "Sous-titres", "Ouvrir un fichier de sous-titres…");
    var chooser = new JFileChooser[1];
    until(() -> (chooser[0] = showing(JFileChooser.class, c -> true)) != null, 5_000);
    edt(() -> { chooser[0].setSelectedFile(file.toFile()); chooser[0].approveSelection(); return null; });
    until(() -> edt(() -> tracks.subtitles.getItemCount()) == 3, 10_000);
    choose(player, "Vitesse de lecture", "1,5×");
    until(() -> settings.speed() == 4, 5_000);
  }

  @Test void fullScreenByKeysAndDoubleClickThenWindowMode() throws Exception {
    var player = play("movie", "101");
    // The windowed bounds are kept so that the check after Escape can require exactly the same
    // bounds.
    var windowed = edt(player.window::getBounds);
    // F11 must make the window undecorated and as large as its screen's bounds.
    key(player, KeyEvent.VK_F11);
    assertTrue(edt(() -> player.fullScreen.active() && player.window.isUndecorated()
      && player.window.getBounds().equals(player.window.getGraphicsConfiguration().getBounds())));
    key(player, KeyEvent.VK_ESCAPE);
    assertTrue(edt(() -> !player.fullScreen.active() && player.window.getBounds().equals(windowed)));
    // A double click, with click count 2, on the video also enters full screen.
    edt(() -> { player.video.dispatchEvent(new MouseEvent(player.video, MouseEvent.MOUSE_CLICKED, 0, 0, 10, 10, 2, false,
      MouseEvent.BUTTON1)); return null; });
    assertTrue(edt(player.fullScreen::active));
    // Closed in full screen, the profile's next player opens in full screen.
    edt(() -> { player.close(); return null; });
    var next = play("movie", "102");
    assertTrue(edt(next.fullScreen::active));
    var settings = new PlaybackSettings(desktop.connection, "alex");
    // PLAYING keeps the window on top only when onTop gets true, while ALWAYS keeps it on top even
    // with false.
    settings.windowMode(PlayerWindowMode.PLAYING);
    assertTrue(PlayerWindowMode.PLAYING.onTop(true) && !PlayerWindowMode.PLAYING.onTop(false) && PlayerWindowMode.ALWAYS.onTop(false));
    // Without a window manager (this X display) the window can't stay on top: it is recorded, playback goes on.
    if (!edt(next.window::isAlwaysOnTopSupported)) { until(() -> edt(() -> next.windowPriorityUnavailable), 5_000); return; }
    // With always-on-top supported, PLAYING puts the window on top during playback, a pause lowers
    // it, and switching the saved mode to ALWAYS raises it again while playback is still paused.
    until(() -> edt(next.window::isAlwaysOnTop), 5_000);
    key(next, KeyEvent.VK_SPACE);
    until(() -> !edt(next.window::isAlwaysOnTop), 5_000);
    settings.windowMode(PlayerWindowMode.ALWAYS);
    until(() -> edt(next.window::isAlwaysOnTop), 5_000);
  }

  @Test void keepsTheComputerAwakeWhilePlaying() throws Exception {
    // On this Linux machine systemd-inhibit has no system bus; xdg-screensaver works on the X display.
    Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/xdg-screensaver")));
    var player = play("movie", "101");
    // The screensaver must be reported disabled during playback, and enabled again after a pause
    // and after close.
    until(() -> screensaver().equals("disabled"), 10_000);
    key(player, KeyEvent.VK_SPACE);
    until(() -> screensaver().equals("enabled"), 10_000);
    key(player, KeyEvent.VK_SPACE);
    until(() -> screensaver().equals("disabled"), 10_000);
    edt(() -> { player.close(); return null; });
    until(() -> screensaver().equals("enabled"), 10_000);
  }

  /**
   * Returns the trimmed output of xdg-screensaver status.
   */
  static String screensaver() throws Exception {
    var process = new ProcessBuilder("xdg-screensaver", "status").start();
    return new String(process.getInputStream().readAllBytes()).trim();
  }

  @Test void episodesChainOnlyWithAutoNext() throws Exception {
    var player = play("episode", "2011");
    // Without auto_next the next button becomes enabled but stays hidden along with previous and
    // skip-credits, and clicking it leaves the same episode playing.
    until(() -> edt(player.nextButton::isEnabled), 10_000);
    assertFalse(edt(() -> player.nextButton.isVisible() || player.previousButton.isVisible() || player.skipCreditsButton.isVisible()));
    edt(() -> { player.nextButton.doClick(); return null; });
    assertEquals("2011", edt(() -> player.item.id()));
    // After the grant the buttons show and the next episode plays, after which the previous button
    // is enabled.
    Household.shared().grant("auto_next", true);
    desktop.connection.premium.refresh(true);
    until(() -> edt(() -> player.nextButton.isVisible() && player.skipCreditsButton.isVisible()), 5_000);
    click("Épisode suivant");
    until(() -> edt(() -> player.item.id().equals("2012") && player.ready), 20_000);
    assertTrue(edt(player.previousButton::isEnabled));
    // A 5 s next-episode delay is written to the owner's local settings before the end-of-episode
    // button is pressed; the countdown label must then show and episode 2021 must become ready.
    desktop.connection.local("settings:alex", new JSONObject().put("next_episode_delay", 5));
    click("Fin de l’épisode");
    until(() -> label("Lecture dans ") != null, 10_000);
    until(() -> edt(() -> player.item.id().equals("2021") && player.ready), 30_000);
    // A stream that ends well before its duration is an interruption, not the end.
    assertTrue(PlaybackEnd.completed(true, 21_000, 22_000));
    assertFalse(PlaybackEnd.completed(true, 12_000, 22_000) || PlaybackEnd.completed(false, 22_000, 22_000));
  }
}
