/*
 * Holds a server-side stream reservation for one service and content pair, from acquisition
 * through renewal to release. acquire asks the server, optionally confirms a transfer from another
 * session, and polls while the answer is pending; it then starts two per-lease executors: one
 * checks playability every second, the other runs heartbeat every five seconds. Every server call
 * from every lease runs on one shared single-thread queue, so requests go out in submission order
 * and close's release waits behind earlier ones. A reservation is treated as stale after 45
 * seconds on either the monotonic or the wall clock. An optional local permit and policy can
 * replace network renewal as the proof that playback may go on.
 */
package fr.brariren.desktop;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Stream reservation: calls are serialized in request order, reservation age is
 * checked locally, and the release only runs after every earlier request settles.
 */
final class StreamLease implements AutoCloseable {
  interface Transport {
    JSONObject call(Connection connection, String path, JSONObject body) throws Exception;
  }

  /**
   * Daemon thread shared by all leases, so it never keeps the JVM alive; because it is
   * single-threaded, one slow request delays every lease's later requests.
   */
  private static final ExecutorService ORDER = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "RALLELIN-stream-order");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Volatile and static, so replacing it affects every lease; it is read on the ORDER thread each
   * time a request is sent.
   */
  static volatile Transport transport = (connection, path, body) -> connection.api("POST", path, body);

  private final Connection connection;
  private final String path;
  /**
   * Random hex identifier sent in every request body, which ties this lease's acquire, renew,
   * transfer and release calls together.
   */
  private final String operation = UUID.randomUUID().toString().replace("-", "");
  private final String purpose;
  /**
   * Runs heartbeat; it is separate from expiry so a heartbeat blocked for up to 35 seconds in
   * ordered does not delay the one-second playability check.
   */
  private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "RALLELIN-stream-reservation");
    thread.setDaemon(true);
    return thread;
  });
  private final ScheduledExecutorService expiry = Executors
      .newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "RALLELIN-stream-expiry");
        thread.setDaemon(true);
        return thread;
      });
  private final AtomicBoolean retired = new AtomicBoolean();
  private final AtomicBoolean closed = new AtomicBoolean();
  /**
   * Set on the ORDER thread only when a request is actually sent; close sends release only if this
   * is true.
   */
  private volatile boolean touched;
  private volatile boolean granted;
  /**
   * Taken at the start of the last accepted request, not at its response, so network delay counts
   * against the 45-second limit.
   */
  private volatile long renewedAt;
  private volatile long renewedWallAt;
  private volatile LocalPermit permit;
  private volatile LocalPolicy localPolicy;
  /**
   * Cleared before each renewal that involves a local policy and on any heartbeat failure; only
   * networkUsable reads it.
   */
  private volatile boolean networkConfirmed = true;
  /**
   * Set by authorizeLocal and merged into every later authorize_local body, including the ones
   * heartbeat sends.
   */
  private JSONObject localRequest;

  interface Confirmation {
    boolean confirm(JSONObject account, BooleanSupplier cancelled) throws Exception;
  }

  interface LocalPolicy {
    void validate() throws Exception;

    boolean valid();

    void resumed();
  }

  StreamLease(Connection connection, String serviceId, String contentId, String purpose) {
    this.connection = connection;
    this.path = "stream/" + Connection.encode(serviceId) + "/" + Connection.encode(contentId);
    this.purpose = purpose;
  }

  private JSONObject call(String action, String session) throws Exception {
    JSONObject body = new JSONObject()
        .put("operation", operation)
        .put("action", action)
        .put("purpose", purpose)
        .put("protocol", 2)
        .put("device", "Ordinateur");
    if (session != null)
      body.put("expected_session", session).put("confirmed", true);
    // Keys from localRequest (kind, id, position_seconds) are added after the fixed fields and
    // overwrite any of them with the same name.
    if (action.equals("authorize_local") && localRequest != null) {
      for (String key : localRequest.keySet())
        body.put(key, localRequest.get(key));
    }
    return transport.call(connection, path, body);
  }

  /**
   * Waits at most 35 seconds; a TimeoutException leaves the task queued, so it may still run
   * later. The retired test runs when the task starts, so requests queued before retirement fail
   * with Cancelled and do not set touched.
   */
  private JSONObject ordered(String action, String session) throws Exception {
    try {
      return ORDER.submit(() -> {
        if (retired.get())
          throw new Cancelled();
        touched = true;
        return call(action, session);
      }).get(35, TimeUnit.SECONDS);
    } catch (ExecutionException error) {
      Throwable cause = error.getCause();
      // Checked exceptions from call are rethrown unchanged; any other Throwable, such as an
      // Error, becomes a generic IOException.
      if (cause instanceof Exception exception)
        throw exception;
      throw new IOException("Réservation indisponible.");
    }
  }

  /**
   * Without a confirmation callback, an account_busy answer is always declined and ends in
   * Cancelled.
   */
  void acquire(Runnable onLost) throws Exception {
    acquire(onLost, (account, cancelled) -> false, () -> {
    });
  }

  void acquire(Runnable onLost, Confirmation confirmation, Runnable onPending) throws Exception {
    try {
      long started = System.nanoTime();
      long wall = System.currentTimeMillis();
      JSONObject response = ordered("acquire", null);
      if (retired.get())
        throw new Cancelled();
      // A transfer is offered only for the play purpose; for other purposes an account_busy answer
      // falls through to the granted test and fails.
      if (response.optString("error").equals("account_busy") && purpose.equals("play")) {
        // Receives retired::get so a pending confirmation prompt can notice that the lease was
        // retired meanwhile.
        boolean confirmed = confirmation.confirm(response, retired::get);
        if (retired.get())
          throw new Cancelled();
        if (!confirmed)
          throw new Cancelled();
        String session = response.optString("session_id");
        if (!response.optBoolean("transfer_available") || session.isEmpty())
          throw new IOException("Cette réservation ne peut pas être transférée.");
        started = System.nanoTime();
        wall = System.currentTimeMillis();
        response = ordered("transfer", session);
      }
      // Pending answers are polled for up to 95 seconds, about once per second plus each request's
      // own duration.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(95);
      if (response.optBoolean("pending"))
        onPending.run();
      while (response.optBoolean("pending") && !retired.get() && System.nanoTime() < deadline) {
        Thread.sleep(1_000);
        // Clocks are reset before each poll, so the final granted answer is aged from its own
        // request.
        started = System.nanoTime();
        wall = System.currentTimeMillis();
        response = ordered("acquire", null);
      }
      if (retired.get())
        throw new Cancelled();
      if (!response.optBoolean("granted")) {
        throw new IOException(response.optString("error").equals("transfer_changed")
            ? "La lecture a changé d’appareil. Réessayez pour confirmer la nouvelle réservation."
            : "Abonnement déjà utilisé ou transfert indisponible. Réessayez après l’arrêt de la lecture ou du téléchargement.");
      }
      if (elapsed(started, wall))
        throw new IOException("Réponse de réservation trop tardive.");
      renewedAt = started;
      renewedWallAt = wall;
      granted = true;
      // Re-checks playability after granted is set, because a policy set by connectedPolicy may
      // already be invalid.
      check();
      expiry.scheduleWithFixedDelay(() -> {
        if (granted && !playable())
          lost(onLost);
      }, 1, 1, TimeUnit.SECONDS);
      timer.scheduleWithFixedDelay(() -> heartbeat(onLost), 5, 5, TimeUnit.SECONDS);
    } catch (Exception error) {
      close();
      throw error;
    }
  }

  /**
   * Synchronized with authorizeLocal and connectedPolicy. Renewal starts only once 10 seconds have
   * passed since renewedAt: with a grant at t=0, the tick at t=5 returns early and the tick at
   * t=10 renews.
   */
  synchronized void heartbeat(Runnable onLost) {
    if (retired.get() || !granted)
      return;
    if (!playable()) {
      lost(onLost);
      return;
    }
    if (System.nanoTime() - renewedAt < TimeUnit.SECONDS.toNanos(10))
      return;
    try {
      if (!playable()) {
        lost(onLost);
        return;
      }
      // With a valid permit, the network renewal must be granted and the local authorization must
      // be issued again, or the lease is lost.
      boolean hadPermit = permit != null && permit.valid();
      if (localPolicy != null) {
        // Cleared before validate so networkUsable reports false while checking; an exception from
        // validate goes to the catch block.
        networkConfirmed = false;
        localPolicy.validate();
      }
      long started = System.nanoTime();
      long wall = System.currentTimeMillis();
      JSONObject renewal = ordered("renew", null);
      if (retired.get())
        return;
      if (hadPermit) {
        if (!renewal.optBoolean("granted"))
          throw new IOException("Réservation refusée.");
        JSONObject local = ordered("authorize_local", null);
        // localPolicy is non-null here because authorizeLocal stores it together with permit, and
        // connectedPolicy refuses once a permit exists.
        if (!local.optBoolean("granted") || !permit.matches(local.optJSONObject("local"))
            || !localPolicy.valid() || !permit.valid() || elapsed(started, wall))
          throw new IOException("Autorisation locale refusée.");
        renewedAt = started;
        renewedWallAt = wall;
        networkConfirmed = true;
        localPolicy.resumed();
        return;
      }
      // Without a permit, a refused or stale renewal loses the lease at once.
      if (expired() || !renewal.optBoolean("granted")) {
        lost(onLost);
      } else {
        renewedAt = started;
        renewedWallAt = wall;
        networkConfirmed = true;
        if (localPolicy != null)
          localPolicy.resumed();
      }
    } catch (Exception error) {
      networkConfirmed = false;
      // Network errors are tolerated only while the last renewal or permit is still valid, for at
      // most 45 seconds after the last renewal when there is no permit.
      if (temporaryNetwork(error) && playable())
        return;
      lost(onLost);
    }
  }

  /**
   * TimeoutException covers ordered's 35-second wait.
   */
  private static boolean temporaryNetwork(Exception error) {
    return error instanceof SocketException || error instanceof SocketTimeoutException
        || error instanceof UnknownHostException || error instanceof EOFException
        || error instanceof TimeoutException;
  }

  synchronized boolean authorizeLocal(String account, String kind, String slug, long position, LocalPolicy signedDescriptor)
      throws Exception {
    // localRequest is stored before the call, so later heartbeat authorize_local requests repeat
    // the same kind, id and position.
    check();
    localRequest = new JSONObject().put("kind", kind).put("id", slug)
        .put("position_seconds", Math.max(0, position));
    long started = System.nanoTime();
    long wall = System.currentTimeMillis();
    JSONObject response = ordered("authorize_local", null);
    // Checked again because the lease can be lost while waiting for the answer.
    check();
    if (response.optBoolean("local_unavailable"))
      return false;
    if (!response.optBoolean("granted"))
      throw new IOException("Autorisation locale refusée.");
    LocalPermit authorization = new LocalPermit(response.optJSONObject("local"),
        account + ':' + kind + ':' + slug, started, wall);
    // The descriptor is validated before anything is stored, so a failure leaves the previous
    // permit and policy in place.
    if (!signedDescriptor.valid())
      throw new IOException("Droits locaux indisponibles.");
    localPolicy = signedDescriptor;
    permit = authorization;
    return true;
  }

  synchronized void connectedPolicy(LocalPolicy policy) throws IOException {
    check();
    if (permit != null)
      throw new IOException("Autorisation déjà présente.");
    localPolicy = policy;
  }

  /**
   * Stricter than playable: it needs a confirmed, non-stale network renewal even when a permit is
   * valid.
   */
  boolean networkUsable() {
    return !retired.get() && !closed.get() && granted && networkConfirmed && !expired()
        && (localPolicy == null || localPolicy.valid()) && (permit == null || permit.valid());
  }

  /**
   * With a permit, permit validity takes the place of network staleness.
   */
  boolean playable() {
    return !retired.get() && !closed.get() && granted && (localPolicy == null || localPolicy.valid())
        && (permit == null ? !expired() : permit.valid());
  }

  boolean localExpired() {
    return permit == null ? expired() : !permit.valid();
  }

  /**
   * True at 45 seconds on either clock, or when the wall clock went backwards; for example
   * wallStart 1000 and now 46000 gives 45000, which counts as elapsed.
   */
  private static boolean elapsed(long start, long wallStart) {
    long wall = System.currentTimeMillis();
    return System.nanoTime() - start >= TimeUnit.SECONDS.toNanos(45)
        || wall < wallStart || wall - wallStart >= 45_000;
  }

  private boolean expired() {
    return elapsed(renewedAt, renewedWallAt);
  }

  private void lost(Runnable onLost) {
    // compareAndSet makes onLost run at most once and never after retire or close.
    if (retired.compareAndSet(false, true)) {
      timer.shutdownNow();
      expiry.shutdownNow();
      onLost.run();
    }
  }

  void check() throws IOException {
    if (!playable())
      throw new IOException("Réservation de l’abonnement perdue. Connexion arrêtée.");
  }

  /**
   * Stops both executors but never runs onLost.
   */
  void retire() {
    retired.set(true);
    timer.shutdownNow();
    expiry.shutdownNow();
  }

  /** Runs the callback on the serial request queue, after every earlier request. */
  static void afterPending(Runnable callback) {
    // Runs on the shared ORDER thread, so a long callback delays every lease's requests.
    ORDER.execute(callback);
  }

  @Override
  public void close() {
    // Only the first close queues a release.
    if (!closed.compareAndSet(false, true))
      return;
    retire();
    // touched is read when the task runs, after every earlier request has either been sent or
    // failed with Cancelled; errors from release are ignored.
    ORDER.execute(() -> {
      if (!touched)
        return;
      try {
        call("release", null);
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * An IOException subclass, so callers can tell a cancellation or retirement apart from other
   * failures.
   */
  static final class Cancelled extends IOException {
    Cancelled() {
      super("Lecture annulée.");
    }
  }
}
