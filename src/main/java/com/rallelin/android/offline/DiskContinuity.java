/*
 * Lets callers observe and control a disk cache's progress, health and shutdown; the defaults
 * report no fallback and no failure, and ignore playback position.
 */
package com.rallelin.android.offline;

import java.io.IOException;

public interface DiskContinuity {
    ContinuityCache.Snapshot snapshot();
    void resume();
    boolean healthy();
    default boolean networkFallbackAllowed() { return false; }
    default IOException failure() { return null; }
    boolean waiting();
    boolean limited();
    boolean closeAndDrain(long timeoutMilliseconds);

    default void playbackPosition(long milliseconds) {}
}
