/*
 * Enforces household parental controls for desktop profiles, using a policy cached locally under
 * "family" and refreshed from the "parental" endpoint. Entering a PIN yields a time-limited grant,
 * held in synchronized fields. lock drops that grant, and so does any refreshed policy whose
 * revision differs from the cached one. unlocked and parent combine the grant with the policy to
 * decide access. For child profiles, permitted and filter consult a per-profile allowed list, and
 * check fetches that list again before use. requireParent, unlockFor and choose show Swing
 * dialogs, run network calls on desktop.work, and return through invokeLater before running the
 * caller's action.
 */
package fr.brariren.desktop;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

final class FamilyControls {
  final Connection connection;
  /**
   * grant is the server's ticket, grantProfile is the profile it was requested for ("" if none),
   * and expires is its end in epoch seconds.
   */
  private String grant = "", grantProfile = ""; private long expires;
  /**
   * Read and written both on the event thread and in a worker's failure path, hence volatile.
   */
  volatile boolean choosing;

  FamilyControls(Connection connection) { this.connection = connection; }
  JSONObject policy() { return connection.local("family"); }
  /**
   * The policy counts as known only once it has an "enabled" key; until then unlocked and both
   * parent checks return false.
   */
  boolean known() { return policy().has("enabled"); }
  boolean enabled() { return policy().optBoolean("enabled"); }
  private static boolean contains(JSONArray values, String id) {
    if (id == null || values == null) return false;
    for (int index = 0; index < values.length(); index++) if (id.equals(values.optString(index))) return true;
    return false;
  }
  boolean child(String id) { return contains(policy().optJSONArray("children"), id); }
  /**
   * In scoped mode only the profiles listed under "protected" need a PIN, and grants are per
   * profile. Otherwise, when protection is enabled, every profile except a child is protected.
   */
  boolean scoped() {
    return policy().optBoolean("profile_scoped") && policy().has("protected");
  }
  boolean protectedProfile(String id) {
    if (scoped()) return contains(policy().optJSONArray("protected"), id);
    return enabled() && !child(id);
  }
  /**
   * A grant counts only while the current epoch second is below expires; after that this returns
   * "" and every grant-based check fails.
   */
  synchronized String grant() { return System.currentTimeMillis() / 1000 < expires ? grant : ""; }
  synchronized void lock() { grant = ""; grantProfile = ""; expires = 0; }
  /**
   * An unprotected profile is unlocked without a grant. A protected one needs a live grant, and in
   * scoped mode that grant must have been issued for this id.
   */
  synchronized boolean unlocked(String id) {
    return known() && (!protectedProfile(id)
        || !grant().isEmpty() && (!scoped() || Objects.equals(id, grantProfile)));
  }
  synchronized String grantedProfile() { return grant().isEmpty() ? "" : grantProfile; }
  /**
   * Holds when protection is off, or when there is a live grant that, in scoped mode, was not
   * issued for a child profile.
   */
  synchronized boolean parent() { return known() && (!enabled() || !grant().isEmpty()
      && (!scoped() || !child(grantProfile))); }
  boolean parent(String id) { return known() && !child(id) && unlocked(id); }

  void cache(JSONObject policy) throws Exception {
    // optInt treats a missing revision as 0. A changed revision drops the grant, so a policy
    // edited elsewhere asks for the PIN again.
    if (policy.optInt("revision") != policy().optInt("revision")) lock();
    connection.local("family", policy);
  }

  void refresh() throws Exception { cache(connection.api("GET", "parental", null)); }
  /**
   * Also refreshes the policy, then stores the child's allowed items, or an empty array when the
   * response has none.
   */
  void refreshAllowed(String profile) throws Exception {
    JSONObject response = connection.api("GET", "parental?profile=" + Connection.encode(profile), null);
    cache(response);
    connection.local("family_allowed:" + profile,
        new JSONObject().put("items", response.optJSONArray("allowed") == null
            ? new JSONArray() : response.getJSONArray("allowed")));
  }
  void unlock(String pin) throws Exception { unlock(null, pin); }
  void unlock(String profile, String pin) throws Exception {
    // Checks locally before sending anything: six ASCII digits, and in scoped mode a protected
    // profile.
    if (!pin.matches("[0-9]{6}")) throw new IOException("Saisissez les six chiffres du code de ce profil.");
    if (scoped() && (profile == null || !protectedProfile(profile)))
      throw new IOException("Sélectionnez le profil à déverrouiller.");
    JSONObject body = new JSONObject().put("pin", pin);
    if (profile != null) body.put("profile", profile);
    JSONObject response = connection.api("POST", "parental", body);
    // In scoped mode the server must echo the same profile. A missing "grant" or "expires_at"
    // makes org.json throw, and the three fields are set together only once every check has
    // passed.
    if (scoped() && !Objects.equals(profile, response.optString("profile")))
      throw new IOException("Le déverrouillage ne correspond pas au profil sélectionné.");
    String ticket = response.getString("grant");
    long deadline = response.getLong("expires_at");
    if (ticket.isEmpty() || deadline <= System.currentTimeMillis() / 1000)
      throw new IOException("Déverrouillage expiré.");
    synchronized (this) { grant = ticket; grantProfile = profile == null ? "" : profile; expires = deadline; }
  }
  /**
   * A child may see only what the cached allowed list names. A series also passes when any allowed
   * episode belongs to it, so kind "series" with id S matches an item of kind "episode" whose
   * series is S.
   */
  boolean permitted(String profile, String kind, String id) {
    if (!unlocked(profile)) return false;
    if (!child(profile)) return true;
    JSONArray values = connection.local("family_allowed:" + profile).optJSONArray("items");
    if (values != null) for (int index = 0; index < values.length(); index++) {
      JSONObject item = values.optJSONObject(index); if (item == null) continue;
      if (kind.equals("series") && item.optString("kind").equals("episode")
          && id.equals(item.optString("series"))) return true;
      if (kind.equals(item.optString("kind")) && id.equals(item.optString("id"))) return true;
    }
    return false;
  }
  /**
   * A null list gives an empty one; otherwise the permitted items are kept in their order.
   */
  List<Catalog.Item> filter(String profile, List<Catalog.Item> values) {
    return values == null ? List.of() : values.stream()
        .filter(value -> permitted(profile, value.kind(), value.id())).toList();
  }
  /**
   * A child's allowed list is fetched again before use. A lost association always propagates;
   * other fetch failures are tolerated only when offline, and then the cached list decides.
   */
  void check(String profile, Catalog.Item item, boolean offline) throws Exception {
    if (!unlocked(profile)) throw new IOException("Déverrouillez ce profil avec son code.");
    if (!child(profile)) return;
    try { refreshAllowed(profile); } catch (Connection.AssociationLost cause) { throw cause;
    } catch (Exception cause) { if (!offline)
      throw new IOException("Impossible de vérifier les programmes autorisés. Réessayez."); }
    if (!permitted(profile, item.kind(), item.id()))
      throw new IOException("Ce programme n’est plus autorisé pour ce profil.");
  }

  /**
   * Without a token the action runs with no checks. A child's current profile is sent to the
   * profile picker. An unknown policy is fetched off the event thread, and then the whole check
   * runs again on the event thread.
   */
  void requireParent(Desktop desktop, Runnable action) {
    if (connection.token.isEmpty()) { action.run(); return; }
    if (child(desktop.profile)) { desktop.profiles();
      desktop.status("Choisissez un profil adulte pour accéder aux réglages."); return; }
    if (!known()) {
      desktop.work.execute(() -> { try { refresh();
        SwingUtilities.invokeLater(() -> requireParent(desktop, action));
      } catch (Exception cause) {
        desktop.status("Connexion nécessaire pour vérifier la protection du foyer."); } });
      return;
    }
    // With no current profile and protection on, the user picks an adult from the cached profile
    // list. Adults are kept in cache order, so the combo index maps straight back to the list.
    if (desktop.profile == null && enabled()) {
      JSONArray profiles = connection.local("profile_cache").optJSONArray("profiles");
      List<JSONObject> adults = new ArrayList<>();
      if (profiles != null) for (int index = 0; index < profiles.length(); index++) {
        JSONObject profile = profiles.getJSONObject(index);
        if (!child(profile.optString("id"))) adults.add(profile);
      }
      if (adults.isEmpty()) { desktop.status("Récupérez vos profils avant d’ouvrir les réglages protégés."); return; }
      JComboBox<String> selector = new JComboBox<>(adults.stream()
          .map(profile -> profile.optString("name", "Profil adulte")).toArray(String[]::new));
      if (JOptionPane.showConfirmDialog(desktop.frame, selector,
          "Choisissez le profil adulte qui autorise cette action",
          JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
      unlockFor(desktop, adults.get(selector.getSelectedIndex()).getString("id"), action);
      return;
    }
    // Also reached with a null profile when protection is off; there unlocked(null) holds and the
    // action runs at once.
    unlockFor(desktop, desktop.profile, action);
  }

  /**
   * When the profile is already unlocked the action runs directly. Otherwise the PIN is copied out
   * and the field's characters are wiped. The worker refreshes the policy and unlocks only if the
   * profile is still protected, so a policy switched off meanwhile lets the action run. Any
   * failure just shows a status.
   */
  private void unlockFor(Desktop desktop, String profile, Runnable action) {
    if (unlocked(profile)) { action.run(); return; }
    JPasswordField pin = new JPasswordField(6); pin.setEchoChar('•');
    JPanel panel = new JPanel(new BorderLayout(0, 12));
    panel.add(new JLabel("Code de ce profil à six chiffres · une connexion est nécessaire."), BorderLayout.NORTH);
    panel.add(pin);
    if (JOptionPane.showConfirmDialog(desktop.frame, panel, "Profil protégé",
        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) return;
    char[] characters = pin.getPassword(); String value = new String(characters);
    Arrays.fill(characters, '\0'); pin.setText("");
    desktop.work.execute(() -> { try { refresh();
      if (protectedProfile(profile)) unlock(profile, value);
      SwingUtilities.invokeLater(action);
    } catch (Exception cause) { desktop.status("Code incorrect ou vérification indisponible. Après cinq erreurs, attendez quinze minutes."); } });
  }

  /**
   * Calls are ignored while one is in progress. Ordinary refresh failures fall back to a cached
   * policy, but a lost association does not. lock() then clears any grant so the chosen profile
   * starts locked, and choosing is cleared before the PIN prompt appears.
   */
  void choose(Desktop desktop, JSONObject profile, boolean referent, Runnable open) {
    if (choosing) return; choosing = true;
    desktop.status("Vérification du profil…");
    desktop.work.execute(() -> { try { try { refresh();
    } catch (Connection.AssociationLost cause) { throw cause;
    } catch (Exception cause) { if (!known()) throw cause; }
      String id = profile.getString("id"); lock();
      SwingUtilities.invokeLater(() -> { choosing = false; unlockFor(desktop, id, () -> {
        if (!child(id)) { open.run(); return; }
        // For a child, the allowed list is refreshed, ignoring failures other than a lost
        // association. Downloads of other profiles are then cancelled before the profile opens.
        desktop.work.execute(() -> { try { try { refreshAllowed(id);
        } catch (Connection.AssociationLost cause) { throw cause;
        } catch (Exception ignored) {}
          SwingUtilities.invokeLater(() -> {
            desktop.downloads.cancelOtherProfiles(id); open.run(); });
        } catch (Exception cause) { desktop.status("Connexion nécessaire pour vérifier ce profil."); } });
      }); });
    } catch (Exception cause) { choosing = false;
      desktop.status("Connexion nécessaire pour vérifier la protection du foyer."); } });
  }
}
