/*
 * Checks profile access, catalogue caching and history sync. On the free plan only the owner
 * profile can be opened, and a protected profile asks for a six-digit code that locks after five
 * wrong entries. A revised family policy drops an unlock, and a cancelled catalogue refresh keeps
 * the saved catalogue. The remaining tests check the conditions of reuseCatalogue and what the
 * periodic history sync uploads and brings back. Household grants turned on are reset in finally
 * blocks, and liftPinLock surrounds the tests that enter codes.
 */
package fr.brariren.desktop;

import static fr.brariren.desktop.StandIn.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;


import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.Household;

class ProfilesTest {
  @TempDir Path data;

  @Test
  void othersThanTheOwnerNeedMultipleProfilesAndAProtectedProfileAsksItsPin() throws Exception {
    var household = Household.shared();
    liftPinLock();
    // desktop rather than owner starts on the profile picker with no profile chosen.
    var desktop = desktop(data);
    try {
      until("the owner", () -> portrait(desktop, "Alex") != null);
      // The other profile has no portrait on the free plan, and selecting it directly is refused
      // with the plan message while no profile is set.
      assertNull(edt(() -> portrait(desktop, "Sam")));
      on(() -> desktop.select(new JSONObject().put("id", "sam").put("name", "Sam")));
      until("the refusal", () -> desktop.status.getText().startsWith("Votre formule permet le profil propriétaire."));
      assertNull(desktop.profile);
      household.grant("multiple_profiles", true);
      desktop.connection.premium.refresh(true);
      choose(desktop, "Nina");
      // A wrong code is refused with the lockout rule in the status and leaves no profile; the
      // right code then opens the protected profile's catalogue.
      pin("000000");
      until("the wrong code", () -> desktop.status.getText().contains("Après cinq erreurs, attendez quinze minutes."));
      assertNull(desktop.profile);
      choose(desktop, "Nina");
      pin("123456");
      until("Nina's catalogue", () -> "nina".equals(desktop.profile) && desktop.browserView != null);
      // The 10 s sync sends an expired unlock back to "Qui regarde ?".
      on(() -> { desktop.connection.family.lock(); desktop.pollHistory(); });
      until("the picker", () -> desktop.showingProfilePicker()
        && desktop.status.getText().equals("Le déverrouillage parental a expiré."));
    } finally { household.grant("multiple_profiles", false); close(desktop); }
  }

  @Test
  void fiveWrongPinsLockTheCodeAndARevisedPolicyDropsTheUnlock() throws Exception {
    liftPinLock();
    // Works on the paired connection's family state alone, without a window; refresh is called
    // before any unlock.
    var family = paired(data).family;
    family.refresh();
    try {
      // A four-digit code and an unlock of the owner profile are each refused with their own
      // message.
      assertEquals("Saisissez les six chiffres du code de ce profil.",
        assertThrows(IOException.class, () -> family.unlock("nina", "1234")).getMessage());
      assertEquals("Sélectionnez le profil à déverrouiller.",
        assertThrows(IOException.class, () -> family.unlock("alex", "123456")).getMessage());
      // Five wrong codes lock the profile, so even the right code fails on the next try.
      for (var attempt = 0; attempt < 5; attempt++) assertThrows(IOException.class, () -> family.unlock("nina", "000000"));
      assertThrows(IOException.class, () -> family.unlock("nina", "123456"));
      assertFalse(family.unlocked("nina"));
      liftPinLock(); // instead of waiting fifteen minutes
      family.unlock("nina", "123456");
      assertTrue(family.unlocked("nina") && family.parent());
      // A copy of the policy with revision 2 is cached, leaving the current policy object
      // unchanged; after that the unlock no longer holds.
      family.cache(new JSONObject(family.policy().toString()).put("revision", 2));
      assertFalse(family.unlocked("nina"));
    } finally { liftPinLock(); }
  }

  @Test
  void refreshShowsTheLoadingScreenAndCancellingKeepsTheSavedCatalogue() throws Exception {
    var desktop = owner(data);
    try {
      // The last successful refresh time is kept to prove that the first refresh really ran.
      var before = desktop.connection.local("catalog_refresh").getLong("success");
      var loading = new ArrayList<ProfileLoadingPanel>();
      var release = new CountDownLatch(1);
      // Records every loading panel added to the content area.
      on(() -> desktop.content.addContainerListener(new ContainerAdapter() {
        @Override public void componentAdded(ContainerEvent event) {
          if (!(event.getChild() instanceof ProfileLoadingPanel panel)) return;
          // Holds the second refresh on the network thread until it is cancelled.
          if (loading.add(panel) && loading.size() == 2) desktop.work.execute(() -> {
            try { release.await(); } catch (InterruptedException ignored) {}
          });
        }
      }));
      on(desktop::refreshPlaylists);
      // The first refresh shows one loading panel and ends with three titles and a later success
      // time.
      until("the refreshed catalogue", () -> loading.size() == 1 && desktop.profileLoading == null
        && desktop.browserView != null && desktop.model.size() == 3);
      assertTrue(desktop.connection.local("catalog_refresh").getLong("success") > before);
      on(desktop::refreshPlaylists);
      until("the loading screen", () -> loading.size() == 2);
      // Cancel is clicked while the blocking task still holds the work thread; the latch is
      // released afterwards so that the task ends.
      on(() -> click(loading.get(1), "Annuler l’actualisation"));
      release.countDown();
      until("the saved catalogue", () -> desktop.profileLoading == null && desktop.browserView != null
        && desktop.status.getText().equals("Actualisation annulée · catalogue enregistré conservé."));
      // The three saved titles remain after the cancellation.
      assertEquals(3, shown(desktop).size());
    } finally { close(desktop); }
  }

  @Test
  void theSavedCatalogueIsReusedOnlyForTheSameAdultAndPlaylistsWithinSixHours() {
    // A state saved one minute ago for the same profile and signature is reused, and each later
    // check changes one input: either boolean set to true, another profile, another signature, or
    // a success seven hours old prevents reuse.
    var now = System.currentTimeMillis();
    var state = new JSONObject().put("category_schema", 1).put("last_profile", "alex")
      .put("success_profile", "alex").put("success", now - 60_000).put("signature", "S");
    assertTrue(Desktop.reuseCatalogue(state, "alex", false, false, "S"));
    assertFalse(Desktop.reuseCatalogue(state, "alex", true, false, "S"));
    assertFalse(Desktop.reuseCatalogue(state, "alex", false, true, "S"));
    assertFalse(Desktop.reuseCatalogue(state, "sam", false, false, "S"));
    assertFalse(Desktop.reuseCatalogue(state, "alex", false, false, "T"));
    assertFalse(Desktop.reuseCatalogue(state.put("success", now - 7 * 3_600_000), "alex", false, false, "S"));
  }

  @Test
  void theTenSecondSyncSendsLocalProgressAndBringsCloudHistoryOnlyWithCloudHistory() throws Exception {
    var household = Household.shared();
    var desktop = owner(data);
    var connection = desktop.connection;
    try {
      // One record is put on the server as if from another device, and another is kept only
      // locally.
      connection.api("PUT", "history/alex", ConnectionTest.record("cinema#102", System.currentTimeMillis())); // another device
      connection.local("history:alex:movie:cinema#103", ConnectionTest.record("cinema#103", System.currentTimeMillis()));
      // Without the cloud grant the sync still uploads the local record, but it does not bring the
      // server's record into desktop.history.
      poll(desktop);
      assertTrue(connection.api("GET", "history/alex", null).getJSONArray("history").toString().contains("cinema#103"));
      assertFalse(edt(() -> desktop.history.containsKey("movie:cinema#102")));
      // With both grants the next sync brings the other device's record in.
      household.grant("local_history", true);
      household.grant("cloud_history", true);
      connection.premium.refresh(true);
      poll(desktop);
      until("the cloud record", () -> desktop.history.containsKey("movie:cinema#102"));
    } finally {
      household.grant("local_history", false);
      household.grant("cloud_history", false);
      close(desktop);
    }
  }

  /**
   * Runs one history sync and waits until historyBusy clears.
   */
  private static void poll(Desktop desktop) throws Exception {
    on(desktop::pollHistory);
    until("the sync", () -> !desktop.historyBusy);
  }
}
