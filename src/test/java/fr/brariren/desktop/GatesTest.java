/*
 * Covers the gates that can hold the window back: subscription entitlements, service maintenance
 * and the lowest accepted version. The window tests start a Desktop on the temporary folder, drive
 * it through buttons and dialogs, and set the status file and lowest version through system
 * properties that finally clears along with the shared Household grant. One test checks
 * Premium.allowed directly on an entitlements object with times in seconds.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stub.Household;

/** Jobs 9 (subscription), 39 (maintenance gate) and 40 (version access gate). */
class GatesTest {
  @TempDir Path temp;

  @Test void subscriptionRefreshBringsAGrantToTheWindow() throws Exception {
    // The settings panel is built only once entitlements are stored; pressing the plan button
    // refreshes them and shows the downloads button for the new grant, while auto_next stays
    // refused.
    var app = desktop(temp);
    try {
      until("entitlements", () -> !app.connection.local("entitlements").isEmpty());
      var settings = edt(() -> new SettingsPanel(app, 2));
      assertFalse(app.downloadsButton.isVisible());
      Household.shared().grant("downloads", true);
      press(settings, "Formule gratuite · Actualiser");
      until("the grant", () -> app.downloadsButton.isVisible() && app.status.getText().equals("Formule gratuite"));
      assertTrue(app.connection.premium.allowed("downloads"));
      assertFalse(app.connection.premium.allowed("auto_next"));
    } finally {
      Household.shared().grant("downloads", false);
      dispose(app);
    }
  }

  @Test void storedEntitlementsLapseAndCloudHistoryImpliesLocalHistory() {
    // Issued now and valid for thirty days (86 400 s a day), cloud_history also grants
    // local_history; yet seven days later (604 800 s) it is refused, as it is 301 s before issue
    // or with device_allowed false.
    long now = 1_000_000;
    var result = new JSONObject().put("issued_at", now).put("valid_until", now + 30 * 86_400)
      .put("features", new JSONObject().put("cloud_history", true).put("downloads", false));
    assertTrue(Premium.allowed(result, "local_history", now));
    assertFalse(Premium.allowed(result, "downloads", now));
    assertFalse(Premium.allowed(result, "cloud_history", now + 604_800)); // a week at most, whatever valid_until says
    assertFalse(Premium.allowed(result, "cloud_history", now - 301));     // issued in the future
    assertFalse(Premium.allowed(result.put("device_allowed", false), "cloud_history", now));
  }

  @Test void maintenanceSwitchedOnWhileRunningBlocksTheWindowUntilItEnds() throws Exception {
    var status = temp.resolve("app-status.json");
    maintenance(status, false, "");
    System.setProperty("standin.status", status.toString());
    Desktop app = null;
    try {
      app = managed(temp.resolve("data"));
      var window = app;
      // The first status check writes app-maintenance.json into the data folder, which the wait
      // uses as a sign it has run.
      until("the status check", () -> Files.exists(temp.resolve("data/app-maintenance.json")));
      assertFalse(app.accessBlocked());
      maintenance(status, true, "Mise à jour du service jusqu’à 15 h.");
      // What its 60 s timer does (a check already running when the file changed is not repeated).
      until("the gate", () -> { window.maintenance.check(); return window.maintenance.required(); });
      var gate = dialog("RALLELIN — maintenance", 20_000);
      var shown = edt(() -> texts(gate));
      assertTrue(shown.contains("Nous revenons bientôt") && shown.contains("Mise à jour du service jusqu’à 15 h."), shown);
      assertTrue(edt(() -> window.accessBlocked() && window.updateRequired()));
      // A restart while offline keeps the gate from the cached status.
      assertTrue(new Maintenance(app, () -> { throw new java.io.IOException("offline"); }).required());
      maintenance(status, false, "");
      // With maintenance off, Réessayer closes the gate and the window moves on to the profile
      // chooser.
      press(gate, "Réessayer");
      until("the end of maintenance", () -> !gate.isDisplayable() && !window.accessBlocked()
        && texts(window.content).contains("Qui regarde ?"));
    } finally {
      System.clearProperty("standin.status");
      if (app != null) dispose(app);
    }
  }

  /**
   * Writes a schema version 1 status file with the desktop section's maintenance switch and
   * message.
   */
  private static void maintenance(Path file, boolean enabled, String message) throws Exception {
    Files.writeString(file, new JSONObject().put("schema_version", 1).put("maintenance", new JSONObject()
      .put("desktop", new JSONObject().put("enabled", enabled).put("message", message))).toString());
  }

  @Test void aVersionBelowTheLowestAllowedIsRefusedAtLaunch() throws Exception {
    System.setProperty("standin.lowest", String.valueOf(AppVersion.CODE + 1));
    Desktop app = null;
    try {
      app = managed(temp);
      var window = app;
      until("the access gate", () -> texts(window.content).contains("Une version publique plus récente est nécessaire pour continuer.")
        && button(window.content, "Réessayer").isEnabled());
      assertTrue(edt(() -> texts(window.content)).contains("Accès à RALLELIN"));
      assertTrue(edt(() -> window.accessBlocked() && window.updateRequired()));
      // Nothing is cached while the version is refused; after the property is cleared and
      // Réessayer is pressed, the profiles open and the cache holds mode public.
      assertTrue(app.connection.local(VersionAccess.CACHE).isEmpty());
      System.clearProperty("standin.lowest");
      press(app.content, "Réessayer");
      until("the profiles", () -> texts(window.content).contains("Qui regarde ?"));
      assertFalse(app.accessBlocked());
      assertEquals("public", app.connection.local(VersionAccess.CACHE).getString("mode"));
    } finally {
      System.clearProperty("standin.lowest");
      if (app != null) dispose(app);
    }
  }
}
