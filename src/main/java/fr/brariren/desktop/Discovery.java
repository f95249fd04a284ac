/*
 * Shows and changes per-profile favorites and the live TV guide for a playlist, through server
 * calls made on one daemon worker thread. The static helpers call the API and validate every row,
 * rejecting any malformed response with an IOException. load rebuilds the favorites listing by
 * matching selected favorite ids against the catalog. open shows a modeless dialog that loads
 * either the guide or a favorite's state, and toggles the favorite with a revision-checked PUT.
 * Each asynchronous step calls current() with the profile, token, playlist and generation captured
 * at the start, once on the worker and again on the Swing thread, so results are dropped as soon
 * as any of these changes.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONObject;

final class Discovery implements AutoCloseable {
	/**
	 * revision supports optimistic concurrency: change sends it as base_revision, and the server
	 * answers with a conflict if it no longer matches.
	 */
	record Favorite(String kind, String id, boolean selected, long revision) {}
	record Program(String title, String description, long start, long end) {}

	final Desktop app;
	final CinemaView view;
	/**
	 * A single thread runs every request one at a time, in the order submitted. Daemon status
	 * keeps it from holding the JVM open.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
		var thread = new Thread(runnable, "RALLELIN-favorites-guide");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Dialogs are added in open and removed by their windowClosed listener; close uses this set to
	 * dispose any that remain.
	 */
	final Set<JDialog> dialogs = new HashSet<>();
	/**
	 * Set by close; from then on current() returns false, so pending callbacks discard their
	 * results.
	 */
	boolean closed;

	static boolean supported(Catalog.Item item) {
		return item != null && Set.of("movie", "series", "live").contains(item.kind());
	}

	static String path(String profile, Connection.Playlist playlist) {
		// Profile and playlist id are each encoded as one path segment.
		return "favorites/" + Connection.encode(profile) + "/" + Connection.encode(playlist.id);
	}

	static Favorite row(JSONObject value) throws IOException {
		var kind = value.getString("kind");
		var id = value.getString("id");
		var revision = value.getLong("revision");
		// The id must be 1 to 20 digits, "selected" must be a real JSON boolean rather than a
		// string, and revision must not be negative.
		if (!Set.of("movie", "series", "live").contains(kind) || !id.matches("[0-9]{1,20}")
				|| !(value.get("selected") instanceof Boolean) || revision < 0) {
			throw new IOException("Favori invalide.");
		}
		return new Favorite(kind, id, value.getBoolean("selected"), revision);
	}

	static List<Favorite> favorites(Connection connection, String profile, Connection.Playlist playlist) throws Exception {
		var response = connection.api("GET", path(profile, playlist), null);
		// A missing schema_version reads as 0 and is rejected like any value other than 1.
		if (response.optInt("schema_version") != 1) throw new IOException("Favoris indisponibles.");
		var rows = response.getJSONArray("favorites");
		// More than 5000 rows rejects the whole list. One invalid row also rejects everything,
		// because row throws.
		if (rows.length() > 5000) throw new IOException("Trop de favoris.");
		var result = new ArrayList<Favorite>();
		for (var index = 0; index < rows.length(); index++) result.add(row(rows.getJSONObject(index)));
		return result;
	}

	static Favorite change(Connection connection, String profile, Connection.Playlist playlist, Favorite current)
			throws Exception {
		// Sends the inverted state together with the revision the client last saw.
		var response = connection.api("PUT", path(profile, playlist), new JSONObject()
				.put("kind", current.kind()).put("id", current.id())
				.put("selected", !current.selected()).put("base_revision", current.revision()));
		if (response.optBoolean("conflict")) {
			throw new IOException("Les favoris ont changé sur un autre appareil. Fermez puis rouvrez ce favori avant de réessayer.");
		}
		var saved = row(response.getJSONObject("favorite"));
		// The answer must name the same kind and id, carry the flipped state and have a strictly
		// higher revision. For example, sending revision 3 unselected requires back selected with
		// a revision of at least 4.
		if (!saved.kind().equals(current.kind()) || !saved.id().equals(current.id())
				|| saved.selected() == current.selected() || saved.revision() <= current.revision()) {
			throw new IOException("Confirmation du favori invalide.");
		}
		return saved;
	}

	static List<Program> guide(Connection connection, String profile, Connection.Playlist playlist, Catalog.Item item)
			throws Exception {
		// The id is checked to be 1 to 20 digits because it is appended to the path without
		// encoding.
		if (!item.kind().equals("live") || !item.id().matches("[0-9]{1,20}")) throw new IOException("Chaîne invalide.");
		var response = connection.api("GET", "catalog/" + Connection.encode(profile) + "/" + Connection.encode(playlist.id)
				+ "/epg/" + item.id(), null);
		if (response.optInt("schema_version") != 1) throw new IOException("Guide indisponible.");
		var rows = response.getJSONArray("programs");
		if (rows.length() > 200) throw new IOException("Guide trop volumineux.");
		var result = new ArrayList<Program>();
		for (var index = 0; index < rows.length(); index++) {
			var row = rows.getJSONObject(index);
			var start = row.getLong("start");
			var end = row.getLong("end");
			var title = row.getString("title");
			var description = row.optString("description");
			// Times are epoch seconds within fixed bounds. end must be strictly after start, and
			// no program may last more than 86,400 s, which is one day. For example, start 5000
			// and end 5000 is rejected.
			if (start < 946_684_800L || end <= start || end > 4_102_444_800L || end - start > 86_400
					|| title.length() > 400 || description.length() > 4_000) throw new IOException("Programme invalide.");
			result.add(new Program(title, description, start, end));
		}
		return result;
	}

	Discovery(Desktop app, CinemaView view) {
		this.app = app;
		this.view = view;
	}

	boolean current(String profile, String token, Connection.Playlist playlist, long generation) {
		// Every condition must still hold: not closed, same generation, profile and token,
		// connection attached, access not blocked, profile unlocked and playlist snapshot current.
		return !closed && app.generation == generation && Objects.equals(profile, app.profile)
				&& token.equals(app.connection.token) && !app.connection.detached && !app.accessBlocked()
				&& app.connection.family.unlocked(profile) && PlaylistSnapshot.current(app.connection, profile, playlist);
	}

	void load(Connection.Playlist playlist, String profile, long generation) {
		// The token is captured on the calling thread, so pairing again before the worker runs
		// makes the task stale.
		var token = app.connection.token;
		worker.execute(() -> {
			try {
				if (!current(profile, token, playlist, generation)) return;
				var favorites = favorites(app.connection, profile, playlist);
				var result = new ArrayList<Catalog.Item>();
				for (var kind : List.of("movie", "series", "live")) {
					// Live channels are left out of favorites for child profiles.
					if (kind.equals("live") && app.connection.family.child(profile)) continue;
					var ids = new HashSet<String>();
					for (var favorite : favorites) if (favorite.selected() && favorite.kind().equals(kind)) ids.add(favorite.id());
					if (ids.isEmpty()) continue;
					// The catalog receives the same currency check as a supplier, together with
					// the captured profile.
					for (var item : app.catalog(playlist, kind, profile,
							() -> current(profile, token, playlist, generation))) {
						if (ids.contains(item.id())) result.add(item);
					}
				}
				SwingUtilities.invokeLater(() -> {
					// Also discards the result if the user has left the favorites view in the
					// meantime.
					if (!current(profile, token, playlist, generation) || !view.kind.equals("favorites")) return;
					// The matched items go through the family filter for the profile before they
					// replace the displayed items.
					app.items = app.connection.family.filter(profile, result);
					app.filter();
					if (result.isEmpty()) app.status("Aucun favori disponible dans cette playlist. "
							+ "Sélectionnez un titre puis « Favori… ».");
				});
			} catch (InterruptedException | CancellationException ignored) {
			} catch (Exception ignored) {
				SwingUtilities.invokeLater(() -> {
					if (current(profile, token, playlist, generation)) app.status(
							"Favoris indisponibles · réessayez en ouvrant la rubrique. Vos favoris sont conservés.");
				});
			}
		});
	}

	void favorite() {
		var item = app.list.getSelectedValue();
		if (supported(item)) open(item, false);
	}

	void guide() {
		var item = app.list.getSelectedValue();
		if (item != null && item.kind().equals("live") && !app.connection.family.child(app.profile)) open(item, true);
	}

	void favorite(Catalog.Item item, Connection.Playlist playlist) {
		if (supported(item)) open(item, playlist, false);
	}

	void guide(Catalog.Item item, Connection.Playlist playlist) {
		if (item != null && item.kind().equals("live") && !app.connection.family.child(app.profile)) {
			open(item, playlist, true);
		}
	}

	void open(Catalog.Item item, boolean liveGuide) {
		// The playlist comes from the item's search source; if it is null, open returns without
		// showing anything.
		open(item, view.searching.source(item), liveGuide);
	}

	void open(Catalog.Item item, Connection.Playlist playlist, boolean liveGuide) {
		var profile = app.profile;
		var token = app.connection.token;
		var generation = app.generation;
		// Profile, token and generation are captured once, and every later check compares against
		// these values.
		if (playlist == null || !current(profile, token, playlist, generation)) return;
		var dialog = new JDialog(app.frame, liveGuide ? "Programme TV" : "Favori", Dialog.ModalityType.MODELESS);
		dialogs.add(dialog);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		var content = new JPanel(new BorderLayout(12, 16));
		content.setBackground(Design.BACKGROUND);
		content.setBorder(BorderFactory.createEmptyBorder(22, 24, 20, 24));
		var text = TitleInformation.text(item.name() + "\n\nChargement…", 16, false, Design.TEXT);
		var scroll = new JScrollPane(text);
		scroll.setBorder(null);
		scroll.getViewport().setBackground(Design.BACKGROUND);
		Desktop.quietScroll(scroll);
		content.add(scroll, BorderLayout.CENTER);
		var actions = Design.clear(new FlowLayout(FlowLayout.RIGHT, 8, 0));
		var favorite = Desktop.button("Chargement…", () -> {});
		// The favorite button is hidden in guide mode and disabled until the current state has
		// loaded.
		favorite.setVisible(!liveGuide);
		favorite.setEnabled(false);
		actions.add(favorite);
		actions.add(Desktop.button("Fermer", dialog::dispose));
		content.add(actions, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Width is the frame width minus 48, clamped to 360–640: a 1000-pixel frame gives 640 and
		// a 300-pixel frame gives 360. Height is clamped to 280–480 the same way.
		dialog.setSize(Math.min(640, Math.max(360, app.frame.getWidth() - 48)),
				Math.min(480, Math.max(280, app.frame.getHeight() - 48)));
		dialog.setLocationRelativeTo(app.frame);
		dialog.getRootPane().registerKeyboardAction(event -> dialog.dispose(),
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Combines "dialog still open" with the session check, so late results never touch a
		// closed or stale dialog.
		BooleanSupplier currentDialog = () -> dialog.isDisplayable()
				&& current(profile, token, playlist, generation);
		// Closes the dialog as soon as the profile, session or playlist is no longer current.
		var closeGuard = new Timer(250, event -> {
			if (!current(profile, token, playlist, generation)) dialog.dispose();
		});
		// Whatever disposes the dialog (Close, Escape, the guard timer or close()), this listener
		// stops the timer and removes the dialog from tracking.
		dialog.addWindowListener(new WindowAdapter() {
			@Override public void windowClosed(WindowEvent event) {
				closeGuard.stop();
				dialogs.remove(dialog);
			}
		});
		dialog.setVisible(true);
		closeGuard.start();
		// A one-element array lets the lambdas share and replace the loaded state. It is set and
		// read only on the Swing thread, and stays null until loading finishes, so earlier clicks
		// do nothing.
		var current = new Favorite[]{null};
		favorite.addActionListener(event -> {
			var pending = current[0];
			if (pending == null || !currentDialog.getAsBoolean()) return;
			// Disabled to prevent a double submit. It is re-enabled only after success; after a
			// failure it stays disabled and the user is told to reopen.
			favorite.setEnabled(false);
			worker.execute(() -> {
				try {
					if (!currentDialog.getAsBoolean()) return;
					var updated = change(app.connection, profile, playlist, pending);
					SwingUtilities.invokeLater(() -> {
						if (!currentDialog.getAsBoolean()) return;
						current[0] = updated;
						favorite.setText(updated.selected() ? "Retirer des favoris" : "Ajouter aux favoris");
						favorite.setEnabled(true);
						text.setText(item.name() + "\n\nFavori synchronisé avec votre profil.");
						// Refreshes the favorites listing if it is the view on screen, so the
						// toggle is reflected there.
						if (view.kind.equals("favorites")) load(playlist, profile, generation);
					});
				} catch (Exception ignored) {
					SwingUtilities.invokeLater(() -> {
						if (currentDialog.getAsBoolean()) text.setText(item.name() + "\n\n"
								+ "Modification non confirmée. Vos favoris sont conservés. "
								+ "Fermez puis rouvrez cette fenêtre pour recharger l’état du serveur.");
					});
				}
			});
		});
		worker.execute(() -> {
			try {
				if (!currentDialog.getAsBoolean()) return;
				if (liveGuide) {
					var programs = guide(app.connection, profile, playlist, item);
					var output = new StringBuilder(item.name()).append("\n\n");
					var formatter = DateTimeFormatter.ofPattern("EEE d MMM · HH:mm", Locale.FRENCH)
							.withZone(ZoneId.systemDefault());
					// An empty guide gets a message instead of leaving "Chargement…" in place.
					if (programs.isEmpty()) output.append("Aucun programme communiqué par le fournisseur.");
					for (var program : programs) {
						output.append(formatter.format(Instant.ofEpochSecond(program.start()))).append(" – ")
								.append(formatter.format(Instant.ofEpochSecond(program.end()))).append("\n")
								.append(program.title()).append("\n").append(program.description()).append("\n\n");
					}
					SwingUtilities.invokeLater(() -> {
						if (!currentDialog.getAsBoolean()) return;
						text.setText(output.toString());
						text.setCaretPosition(0);
					});
				} else {
					var selected = favorites(app.connection, profile, playlist).stream()
							.filter(value -> value.kind().equals(item.kind()) && value.id().equals(item.id()))
							.findFirst().orElse(new Favorite(item.kind(), item.id(), false, 0));
					SwingUtilities.invokeLater(() -> {
						if (!currentDialog.getAsBoolean()) return;
						current[0] = selected;
						text.setText(item.name() + "\n\n" + (selected.selected()
								? "Présent dans les favoris de ce profil." : "Ajoutez ce titre aux favoris de ce profil."));
						favorite.setText(selected.selected() ? "Retirer des favoris" : "Ajouter aux favoris");
						favorite.setEnabled(true);
					});
				}
			} catch (Exception ignored) {
				SwingUtilities.invokeLater(() -> {
					if (currentDialog.getAsBoolean()) text.setText(item.name() + "\n\n"
							+ (liveGuide
							? "Programme indisponible. La lecture de la chaîne reste accessible."
							: "Favoris indisponibles. Aucune modification n’a été effectuée.")
							+ "\nFermez puis réessayez.");
				});
			}
		});
	}

	@Override public void close() {
		// Set first so that callbacks already in flight see the session as no longer current.
		closed = true;
		// Iterates over a copy because dispose triggers windowClosed, which removes the dialog
		// from the set.
		for (var dialog : new ArrayList<>(dialogs)) dialog.dispose();
		// Interrupts the running request and drops any queued tasks; the interrupted load ends
		// without a message.
		worker.shutdownNow();
	}
}
