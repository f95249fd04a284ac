/*
 * Keeps a journal of technical stage events across launches, builds it into a JSON report, and
 * uploads that report only after a parent confirms. install opens the journal next to the
 * connection's file and chains a default uncaught-exception handler that records failures. record
 * and failure add entries to the journal, and report snapshots it along with cleaned system
 * properties. offerParent saves the payload locally as pending before sending it and removes it
 * only after receipt accepts the server's answer, so an unconfirmed report is sent again with the
 * same client identifier. history lists stored receipts, lets the user copy a reference, or starts
 * a new send.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
	/**
	 * Stays null until a journal is created; when the constructor throws, record does nothing and
	 * snapshot returns an empty array.
	 */
	private static DiagnosticJournal journal;
	/**
	 * Deadline in System.nanoTime units before which offerPlayback shows no new offer; it is only
	 * compared with nanoTime readings.
	 */
	private static long nextPlaybackOffer;

	static synchronized void install(Connection connection) {
		// A second call after a successful install returns here, so the previous handler is not
		// wrapped twice.
		if (journal != null) return;
		try {
			journal = new DiagnosticJournal(
					connection.file.getParent().resolve("diagnostic-launches.json").toFile(),
					String.valueOf(AppUpdates.VERSION));
		} catch (Exception ignored) {}
		// The earlier handler is captured so that its behaviour still runs after the failure has
		// been journaled.
		var previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			// Every uncaught throwable on any thread is recorded under the "startup" stage,
			// whenever it happens.
			failure("startup", error);
			if (previous != null) previous.uncaughtException(thread, error);
		});
	}

	static synchronized void record(String stage, String detail) {
		if (journal != null) journal.record(stage, detail == null ? "" : detail);
	}

	static void failure(String stage, Throwable error) {
		// The identity set ends the walk at the first throwable already visited, so a cause chain
		// that loops back on itself cannot repeat.
		var seen = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
		// At most four throwables in the cause chain are recorded, each as its class name plus up
		// to six frames, so one failure adds at most 4 × 7 = 28 entries.
		for (var count = 0; error != null && count < 4 && seen.add(error); count++, error = error.getCause()) {
			record(stage, error.getClass().getName());
			var trace = error.getStackTrace();
			for (var index = 0; index < Math.min(6, trace.length); index++) record(stage,
					trace[index].getClassName() + "." + trace[index].getMethodName() + "_L" + trace[index].getLineNumber());
		}
	}

	private static String clean(String value) {
		// Removes every character except letters, digits, space, dot, underscore, parentheses,
		// plus and minus, then keeps at most 64 characters.
		var safe = value.replaceAll("[^a-zA-Z0-9 ._()+-]", "");
		return safe.substring(0, Math.min(64, safe.length()));
	}

	/**
	 * "events" is always an empty array, and all session data comes from the journal snapshot.
	 * device_model joins the OS name and architecture with a space before cleaning, so it is also
	 * capped at 64 characters.
	 */
	static synchronized JSONObject report() {
		return new JSONObject()
				.put("platform", "desktop").put("version", String.valueOf(AppUpdates.VERSION))
				.put("os", clean(System.getProperty("os.name", "")))
				.put("arch", clean(System.getProperty("os.arch", "")))
				.put("runtime", clean(System.getProperty("java.version", "")))
				.put("device_model", clean(System.getProperty("os.name", "") + " " + System.getProperty("os.arch", "")))
				.put("sessions", snapshot()).put("events", new JSONArray());
	}

	private static JSONArray snapshot() {
		// Any failure while reading the journal produces empty sessions instead of failing the
		// whole report.
		try { return journal == null ? new JSONArray() : journal.snapshot(); } catch (Exception ignored) { return new JSONArray(); }
	}

	static boolean playbackReportable(String stage) {
		// Only these three stage names can lead to a diagnostic offer.
		return Set.of("local_media_error", "unexpected_local_end", "decoder_initialization").contains(stage);
	}

	static void offerPlayback(Desktop desktop, String stage) {
		// No offer is made without a pairing token or for a child profile.
		if (!playbackReportable(stage) || desktop.connection.token.isEmpty() || desktop.connection.family.child(desktop.profile)) return;
		var now = System.nanoTime();
		synchronized (Diagnostics.class) {
			// The deadline is checked and reserved under the class lock before any network call,
			// so two simultaneous errors cannot both pass.
			if (now < nextPlaybackOffer) return;
			// 300,000,000,000 ns is 300 s, which allows at most one offer every five minutes.
			nextPlaybackOffer = now + 300_000_000_000L;
		}
		record("player_error", stage);
		// The offer is only shown once the server has answered a profiles request.
		desktop.work.execute(() -> {
			try {
				// The response is discarded; any failure of this request drops the offer without
				// any message.
				desktop.connection.api("GET", "profiles", null);
				SwingUtilities.invokeLater(() -> {
					// Skips the offer if the main window was disposed while the request was
					// running.
					if (!desktop.frame.isDisplayable()) return;
					offer(desktop);
				});
			} catch (Exception ignored) {}
		});
	}

	static String receipt(JSONObject response) throws IOException {
		var id = response.optString("id");
		// Confirmation requires "stored" to be exactly Boolean true, an id of 24 lowercase hex
		// characters and a positive received_at. Otherwise the IOException lets callers keep the
		// report pending.
		if (!Boolean.TRUE.equals(response.opt("stored")) || !id.matches("[a-f0-9]{24}") || response.optLong("received_at") <= 0) {
			throw new IOException("Le serveur n’a pas confirmé l’enregistrement du diagnostic.");
		}
		return id;
	}

	static String send(Connection connection, JSONObject payload) throws Exception {
		var response = connection.api("POST", "diagnostics", payload);
		var id = receipt(response);
		// A failure to store the receipt is only journaled; the send has already been confirmed,
		// so the id is still returned.
		try { new DiagnosticReceipts(connection).add(response); }
		catch (Exception ignored) { record("checkpoint_error", "diagnostic_receipt_storage"); }
		return id;
	}

	static void history(Desktop desktop)
	{
		var receipts = new DiagnosticReceipts(desktop.connection).list();
		var model = new DefaultListModel<String>();
		for (var index = 0; index < receipts.length(); index++) {
			var receipt = receipts.getJSONObject(index);
			// received_at is in epoch seconds and is shown in the local zone as day/month/year
			// hour:minute, followed by the reference id.
			model.addElement(Instant.ofEpochSecond(receipt.getLong("received_at"))
					.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
					+ "  ·  " + receipt.getString("id"));
		}
		var list = new JList<>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The first receipt is pre-selected so that Copy works without an extra click.
		if (!model.isEmpty()) list.setSelectedIndex(0);
		var content = new JPanel(new BorderLayout(0, 12)); content.add(new JLabel(receipts.length() == 0
				? "Aucun diagnostic confirmé depuis cet ordinateur."
				: "Vos 50 derniers envois confirmés · sélectionnez une référence à copier."), BorderLayout.NORTH);
		var scroll = new JScrollPane(list); scroll.setPreferredSize(new Dimension(560, 260)); content.add(scroll);
		var copy = Desktop.button("Copier la référence", () -> {
			var selected = list.getSelectedIndex();
			// The index is -1 when nothing is selected, and then nothing is copied.
			if (selected >= 0) {
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						new StringSelection(receipts.getJSONObject(selected).getString("id")), null);
				desktop.status("Référence copiée.");
			}
		});
		copy.setEnabled(receipts.length() > 0);
		var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(copy);
		buttons.add(Desktop.button(desktop.connection.token.isEmpty()
				? "Associer mon foyer pour envoyer" : "Envoyer un diagnostic", () -> {
			// The history dialog is closed before the send flow starts, so the two dialogs do not
			// stack.
			var window = SwingUtilities.getWindowAncestor(content);
			if (window != null) window.dispose();
			offer(desktop);
		}));
		content.add(buttons, BorderLayout.SOUTH);
		JOptionPane.showMessageDialog(desktop.frame, content, "Mes diagnostics envoyés", JOptionPane.PLAIN_MESSAGE);
	}

	static void offer(Desktop desktop) {
		// offerParent runs only through the callback that requireParent receives.
		desktop.connection.family.requireParent(desktop, () -> offerParent(desktop));
	}

	static void offerParent(Desktop desktop) {
		// Without a token there is nowhere to send, so the user is sent to pairing instead.
		if (desktop.connection.token.isEmpty()) {
			desktop.pairing();
			desktop.status("Créez ou rejoignez votre foyer pour envoyer les diagnostics conservés sur cet ordinateur.");
			return;
		}
		if (JOptionPane.showConfirmDialog(desktop.frame,
				"Envoyer les événements techniques des quatre derniers lancements à RALLELIN ?\n"
						+ "Foyer, profil, appareil, version et étapes techniques.\n"
						+ "Aucun accès fournisseur, URL vidéo ou mot de passe.\n"
						+ "Conservation sur le serveur : 30 jours.", "Envoyer un diagnostic",
				JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) return;
		record("report_requested", "");
		// A pending report is resent as saved, keeping its original client identifier.
		var saved = desktop.connection.local("diagnostic_pending");
		// A pending payload that has a client_report_id is reused unchanged, including its earlier
		// session snapshot and profile. Otherwise a fresh report gets a new random id.
		var payload = saved.has("client_report_id") ? saved : report()
				.put("profile_id", desktop.profile == null ? desktop.connection.family.grantedProfile() : desktop.profile)
				.put("client_report_id", UUID.randomUUID().toString());
		desktop.status("Envoi du diagnostic…");
		desktop.work.execute(() -> {
			try {
				// Written before sending, so a failure or crash during the send leaves the payload
				// pending. It is removed only after receipt has accepted the answer.
				desktop.connection.local("diagnostic_pending", payload);
				var reference = send(desktop.connection, payload);
				desktop.connection.removeLocal("diagnostic_pending");
				desktop.status("Diagnostic reçu et enregistré. Référence : " + reference);
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(desktop.frame,
						"Le diagnostic a été enregistré sur RALLELIN.\nRéférence : " + reference,
						"Diagnostic reçu", JOptionPane.INFORMATION_MESSAGE));
			} catch (Exception ignored) {
				// The pending payload is still saved locally, so the next attempt resends it with
				// the same identifier.
				desktop.status("Enregistrement du diagnostic non confirmé. Il est conservé sur cet ordinateur ; réessayez dans les réglages.");
			}
		});
	}
}
