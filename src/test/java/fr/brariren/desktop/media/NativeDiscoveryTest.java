/*
 * Checks that NativeDiscovery.discover() succeeds, so the result depends on what the test machine
 * has installed.
 */
package fr.brariren.desktop.media;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class NativeDiscoveryTest {
  @Test
  void findsTheSystemVlc() {
    assertTrue(new NativeDiscovery().discover());
  }
}
