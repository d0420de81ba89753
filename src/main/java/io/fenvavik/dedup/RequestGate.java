/*
 * Tracks which request window each thread is serving, so that asynchronous work handed off during
 * a request can be attributed to that window. While armed, enter() binds the current window to the
 * calling thread through a thread-local and bumps its counters. It returns a token for the
 * matching exit: the window itself, or a Nested pair when another window was already bound. While
 * unarmed, requests are counted in a LongAdder plus a per-thread depth and share one token, and
 * sink callbacks decide what to record from the armed flag and the thread's window or job
 * attribution. Identity maps with weak keys and reference queues record pools, futures, executors
 * and cancelled timers without keeping them alive, and disarm() resets the shared state and
 * installs a fresh window.
 */
package io.fenvavik.dedup;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Tracks in-flight requests and the asynchronous work they hand off.
 *
 * Holds only static state and static entry points, shared by every thread of the process.
 *
 * All state is static and shared by every caller: the tracked pool wrapper and the four
 * reflectively found Method objects are built once at class initialisation.
 *
 * Tracks the request Window that asynchronous work belongs to; work that outlives its
 * Window contaminates the Window that is current when it runs.
 */
public final class RequestGate {


    /**
     * Token that enter() returns when INSIDE already held a window on this thread; it keeps both
     * the newly entered window and the one bound before it.
     */
    private static final class Nested {
        private final Window window;
        private final Window outer;
        private Nested(Window window, Window outer) {
            this.window = window;
            this.outer = outer;
        }
    }

    /**
     * Weak reference with identity-hash equality, used as a map key that does not
     * keep executors, stages or futures alive. Lookups use {@link LookupKey}, which
     * compares equal to a live key for the same referent.
     */
    private static final class WeakIdentityKey extends WeakReference<Object> {
        /**
         * The identity hash is cached at construction because get() returns null once the referent
         * is collected, and the hash must stay stable so the dead key can still be found and
         * removed from its map.
         */
        private final int hash;
        private WeakIdentityKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object obj) {
            // This identity check is what lets remove(ref) in the drain loops match a key whose
            // referent is already cleared.
            if (this == obj) return true;
            Object mine = get();
            // A cleared key equals nothing but itself, so two dead keys that share an identity
            // hash never collapse into one map entry.
            if (mine == null) return false;
            if (obj instanceof WeakIdentityKey) {
                return mine == ((WeakIdentityKey) obj).get();
            }
            // Cross-type equality lets a plain strong LookupKey find a WeakIdentityKey entry
            // without allocating a reference or registering anything with a queue;
            // LookupKey.equals mirrors this so equality stays symmetric.
            if (obj instanceof LookupKey) {
                return mine == ((LookupKey) obj).target;
            }
            return false;
        }
    }

  /**
   * Short-lived, strongly held probe key for map lookups; its hash and equality mirror
   * WeakIdentityKey so the two can match each other.
   */
  private static final class LookupKey {
    private final Object target;
    private final int hash;

    private LookupKey(Object target) {
      this.target = target;
      // identityHashCode rather than hashCode, so a target's own equals and hashCode never affect
      // matching.
      this.hash = System.identityHashCode(target);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      // ConcurrentHashMap may call the probe's equals with a stored WeakIdentityKey; a cleared
      // stored key returns null from get and so never matches.
      if (obj instanceof WeakIdentityKey) {
        return target == ((WeakIdentityKey) obj).get();
      }
      if (obj instanceof LookupKey) {
        return target == ((LookupKey) obj).target;
      }
      return false;
    }
  }

    /**
     * Weak link from PENDING_STAGES to a Hand. It keeps the set and the window itself because
     * get() returns null once the hand is collected, so both stay reachable from the ref when it
     * arrives on DEAD_HANDS.
     */
    private static final class HandRef extends WeakReference<Hand> {
        private final Set<HandRef> set;
        private final Window window;
        /**
         * Set by registerStageHand when the hand turns out to be released during registration;
         * volatile so other threads see it.
         */
        private volatile boolean released;

        private HandRef(Hand referent, ReferenceQueue<Hand> queue,
                        Set<HandRef> set, Window window) {
            // Passing DEAD_HANDS makes the ref get enqueued there after its hand becomes
            // unreachable.
            super(referent, queue);
            this.set = set;
            this.window = window;
        }
    }

    /**
     * Read first by every entry point; false makes each one note the hand-off and return the task
     * unwrapped, or pass it straight to the executor. Volatile so a change is seen by all threads
     * without locking.
     */
    private static volatile boolean armed = false;
    /**
     * Read only by open: together with pendingArmedMidFlight, it contaminates a window only while
     * ARMED_MID_FLIGHT_CONSUMED is still false.
     */
    private static volatile boolean unarmedEntered = false;  // a request was entered while unarmed
    private static volatile boolean pendingArmedMidFlight = false;  // set by arm() when unarmed activity was seen before it
    /**
     * disarm() resets this to false so each arm cycle starts unconsumed.
     */
    private static final AtomicBoolean ARMED_MID_FLIGHT_CONSUMED = new AtomicBoolean(false);

    /**
     * Identity sentinel: exit compares with ==, so only this exact object is routed to
     * exitUnarmed.
     */
    private static final Object UNARMED_TOKEN = new Object();

    /**
     * Count of unarmed requests in flight. Only its sum is read here, and a sum of zero or less
     * makes noteUnarmedHandOffIfInFlight return at once.
     */
    private static final LongAdder UNARMED_IN_FLIGHT =
            new LongAdder();
    /**
     * Thread parked until unarmed requests drain; exitUnarmed() unparks it once the in-flight sum
     * reaches zero, and disarm() clears it.
     */
    private static volatile Thread unarmedWaiter;
    /**
     * Set once an unarmed drain times out with requests still in flight, so later opens do not
     * block on the same requests again.
     */
    private static volatile boolean unarmedDrainAttempted = false;
    private static final Set<String> INTERNAL_CONTAINER_SESSION_LISTENERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "io.undertow.servlet.core.SessionListenerBridge",
            "org.eclipse.jetty.ee11.servlet.SessionHandler", "org.eclipse.jetty.ee10.servlet.SessionHandler",
            "org.eclipse.jetty.ee9.nested.SessionHandler", "org.eclipse.jetty.ee8.nested.SessionHandler",
            "org.apache.catalina.authenticator.SingleSignOnListener")));

    // Container-internal WebSocket listeners registered through the standard Servlet API.
    // Their invocations are container cleanup, not application work.
    private static final Set<String> INTERNAL_SERVLET_SESSION_LISTENERS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    "org.apache.tomcat.websocket.server.WsSessionListener",
                    "io.undertow.websockets.jsr.JsrWebSocketFilter$LogoutListener")));

    // Nano time of the last hand-off an unarmed gate passed on while at least
    // one request was in flight; updated at most once per
    // UNARMED_HANDOFF_THROTTLE_NANOS.
    private static volatile long lastUnarmedHandOffNanos;
    /**
     * Base length of an external untracked tail, added to the current time in
     * noteExternalUntrackedTail; with the default of 2000 ms and no extra time, the deadline is
     * now plus 2 s.
     */
    static volatile long untrackedTailWindowNanos = TimeUnit.MILLISECONDS.toNanos(2000L);
    /**
     * Default 30 s: after this a lingering window's bare running count or handle overflow no
     * longer keeps it alive, though executing work and alive handles still do.
     */
    static volatile long maxLingeringNanos = TimeUnit.SECONDS.toNanos(30L);
    private static volatile boolean externalUntrackedTailPending;
    /**
     * Zero means no expiry. A nonzero value in the future keeps contaminating each open until it
     * passes.
     */
    private static volatile long externalUntrackedTailExpiresAtNanos;
    /**
     * Used as the tail label, with "job" substituted when it is null or empty.
     */
    private static volatile String externalUntrackedTailReason;
    // Bounded queue (at most 64 entries) of untracked handles registered outside any request window.
    private static final ConcurrentLinkedQueue<UntrackedHandle> EXTERNAL_UNTRACKED_HANDLES = new ConcurrentLinkedQueue<>();
    private static final int MAX_UNTRACKED_HANDLES = 64;

    /**
     * One millisecond in nanoseconds, the minimum gap between two stores to
     * lastUnarmedHandOffNanos.
     */
    private static final long UNARMED_HANDOFF_THROTTLE_NANOS =
            TimeUnit.MILLISECONDS.toNanos(1L);
    /**
     * Grace for a registered thread that has not started yet, capped at untrackedTailWindowNanos.
     */
    private static final long HANDLE_START_GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    /**
     * A timer cancellation counts as "before the first fire" only when it lands more than 20 ms
     * ahead of the expected fire time.
     */
    private static final long TIMER_CANCEL_MARGIN_NANOS = TimeUnit.MILLISECONDS.toNanos(20L);

  /**
   * Cancelled TimerTask to its first recorded cancel result, keyed by identity through weak
   * references so a recorded task can still be garbage-collected; stale keys are purged on each
   * record and on each lookup into a non-empty map.
   */
  private static final ConcurrentHashMap<WeakIdentityKey, TimerCancelInfo>
      CANCELLED_TIMER_TASKS = new ConcurrentHashMap<>();
  /**
   * Receives CANCELLED_TIMER_TASKS keys once their task is collected, so drainDeadTimerTaskKeys
   * removes exactly those entries.
   */
  private static final ReferenceQueue<Object> DEAD_TIMER_TASK_KEYS = new ReferenceQueue<>();
  /**
   * Cancelled Timer to the nanoTime of its first noted cancel, using the same weak identity-key
   * scheme as the task map.
   */
  private static final ConcurrentHashMap<WeakIdentityKey, Long> CANCELLED_TIMERS =
      new ConcurrentHashMap<>();
  /**
   * Reference queue for CANCELLED_TIMERS keys, emptied by drainDeadTimerKeys.
   */
  private static final ReferenceQueue<Object> DEAD_TIMER_KEYS = new ReferenceQueue<>();

  /**
   * Immutable record of one TimerTask cancel: whether it was cancelled before it ran, and the
   * System.nanoTime reading taken when the cancel was noted.
   */
  private static final class TimerCancelInfo {
    final boolean cancelledBeforeRun;
    final long cancelledAtNanos;

    TimerCancelInfo(boolean cancelledBeforeRun, long cancelledAtNanos) {
      this.cancelledBeforeRun = cancelledBeforeRun;
      this.cancelledAtNanos = cancelledAtNanos;
    }
  }

    /**
     * Hands compare their own Window to this one by identity. Any mismatch at run time counts as
     * late work. The initial Window has no test id, so its label is "prev" unless a fallback id is
     * set.
     */
    private static volatile Window current = new Window(null);
    /**
     * Concurrent set of windows kept after being replaced; enter() adds to it through
     * retainLingering, and disarm() empties it.
     */
    private static final Set<Window> LINGERING = ConcurrentHashMap.newKeySet();

    // Upper bound on the number of lingering windows.
    private static final int MAX_LINGERING = 64;

    /**
     * HandRefs of stage hands waiting for release, kept in a concurrent set so registration from
     * any thread needs no lock. Because each ref is weak, membership never keeps a Hand reachable.
     */
    private static final Set<HandRef> PENDING_STAGES =
            ConcurrentHashMap.newKeySet();

    // FALSE for CompletableFuture subclasses that override any of the listed stage methods.
    private static final ClassValue<Boolean> CF_SUBCLASS_SAFE_SYNC = new ClassValue<Boolean>() {
        // A plain CompletableFuture is answered without any reflection.
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (type == CompletableFuture.class) return Boolean.TRUE;
            // Walks from the given class up to, but not including, CompletableFuture, so an
            // override in any intermediate subclass counts. For example, with B extends A extends
            // CompletableFuture and A overriding thenApply, B maps to FALSE. ClassValue caches the
            // result, so the walk runs once per class.
            for (Class<?> c = type; c != null && c != CompletableFuture.class; c = c.getSuperclass()) {
                // Parameter types match CompletableFuture's own signatures exactly; a same-named
                // method with other parameters is an overload and is not counted.
                if (declaresCfMethod(c, "thenApply", Function.class)
                        || declaresCfMethod(c, "thenAccept", Consumer.class)
                        || declaresCfMethod(c, "thenRun", Runnable.class)
                        || declaresCfMethod(c, "thenCompose", Function.class)
                        || declaresCfMethod(c, "thenCombine", CompletionStage.class, BiFunction.class)
                        || declaresCfMethod(c, "thenAcceptBoth", CompletionStage.class, BiConsumer.class)
                        || declaresCfMethod(c, "runAfterBoth", CompletionStage.class, Runnable.class)
                        || declaresCfMethod(c, "applyToEither", CompletionStage.class, Function.class)
                        || declaresCfMethod(c, "acceptEither", CompletionStage.class, Consumer.class)
                        || declaresCfMethod(c, "runAfterEither", CompletionStage.class, Runnable.class)
                        || declaresCfMethod(c, "handle", BiFunction.class)
                        || declaresCfMethod(c, "whenComplete", BiConsumer.class)
                        || declaresCfMethod(c, "exceptionally", Function.class)
                        || declaresCfMethod(c, "exceptionallyCompose", Function.class)) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
    };

    private static boolean declaresCfMethod(Class<?> type, String name, Class<?>... params) {
        try {
            // getDeclaredMethod sees only methods declared on this exact class, not inherited
            // ones, which is why computeValue walks the hierarchy itself.
            Method m = type.getDeclaredMethod(name, params);
            // Compiler-emitted bridge/synthetic methods do not count as overrides.
            return !m.isBridge() && !m.isSynthetic();
        } catch (NoSuchMethodException e) {
            return false;
        } catch (Throwable t) {
            // If reflection cannot verify the method, assume it is overridden.
            return true;
        }
    }
    /**
     * Window of the code running on this thread, or null outside any window. It is read by
     * noteTrackedHandle and wrapScheduledContext.
     */
    private static final ThreadLocal<Window> INSIDE = new ThreadLocal<Window>();
    // Depth of nested tracked-dispatch contexts on this thread.
    private static final ThreadLocal<Integer> TRACKED_DISPATCH_DEPTH = new ThreadLocal<>();
    // Depth of nested unarmed request handling on this thread.
    private static final ThreadLocal<Integer> UNARMED_REQUEST_DEPTH = new ThreadLocal<>();

    // Pools created by the agent itself, held by weak identity keys.
    private static final ConcurrentHashMap<WeakIdentityKey, Boolean> AGENT_INTERNAL_POOLS = new ConcurrentHashMap<>();
    private static final ReferenceQueue<Object> DEAD_AGENT_POOLS = new ReferenceQueue<>();

    /** Mark {@code pool} as agent-internal. Null-safe. */
    static void registerAgentInternalPool(Object pool) {
        // Draining before the insert keeps dead keys from piling up. Registering a pool twice
        // leaves a single entry, because the new key equals the live one already in the map.
        if (pool == null) return;
        drainDeadAgentPools();
        AGENT_INTERNAL_POOLS.put(new WeakIdentityKey(pool, DEAD_AGENT_POOLS), Boolean.TRUE);
    }

    /** True if {@code pool} was registered as agent-internal (identity match only). */
    static boolean isAgentInternalPool(Object pool) {
        // The isEmpty check skips allocating a LookupKey in the common case where no pool was
        // registered; a collected pool's key never matches.
        if (pool == null || AGENT_INTERNAL_POOLS.isEmpty()) return false;
        return AGENT_INTERNAL_POOLS.containsKey(new LookupKey(pool));
    }

    private static void drainDeadAgentPools() {
        Reference<?> ref;
        // poll() does not block, so this removes only keys that are already enqueued. remove(ref)
        // finds each one through the identity branch of WeakIdentityKey.equals.
        while ((ref = DEAD_AGENT_POOLS.poll()) != null) {
            AGENT_INTERNAL_POOLS.remove(ref);
        }
    }

    /** True if {@code task} is a {@link Hand} dispatched by this class. */
    static boolean isTrackedTask(Object task) {
        return task instanceof Hand;
    }

    /** Enters a tracked-dispatch context if {@code handed} is a {@link Hand}. */
    public static void enterTrackedDispatch(Object handed) {
        // Objects that are not a Hand leave the depth untouched, so calling enter and exit with
        // the same object always stays balanced.
        if (handed instanceof Hand) {
            enterTrackedDispatch();
        }
    }

    /** Leaves the tracked-dispatch context entered for {@code handed}. */
    public static void exitTrackedDispatch(Object handed) {
        if (handed instanceof Hand) {
            exitTrackedDispatch();
        }
    }

    static void enterTrackedDispatch() {
        // A null value stands for depth zero, so a thread that never dispatched holds no
        // thread-local value.
        Integer cur = TRACKED_DISPATCH_DEPTH.get();
        TRACKED_DISPATCH_DEPTH.set(cur == null ? 1 : cur + 1);
    }

    static void exitTrackedDispatch() {
        Integer cur = TRACKED_DISPATCH_DEPTH.get();
        // At depth 1, or on an exit with no matching enter, the value is removed rather than
        // stored as 0 or a negative number. For example, depth 2 goes to 1, depth 1 is removed,
        // and an unbalanced exit leaves it removed.
        if (cur == null || cur <= 1) {
            TRACKED_DISPATCH_DEPTH.remove();
        } else {
            TRACKED_DISPATCH_DEPTH.set(cur - 1);
        }
    }

    static boolean isTrackedDispatchActive() {
        Integer cur = TRACKED_DISPATCH_DEPTH.get();
        return cur != null && cur > 0;
    }

    static boolean isInsideTrackedWindowOrJob() {
        // True when a request window is bound to the thread or a running or expired job
        // attribution exists.
        return INSIDE.get() != null
            || JobGate.runningAttribution() != null
            || JobGate.expiredRunningName() != null;
    }

    // ── CF-stage dispatch tracking ────────────────────────────────────
    // Common pool whose submissions are marked as tracked dispatches.
    private static final Executor TRACKED_COMMON_POOL = new Executor() {
        @Override public void execute(Runnable command) {
            // Marking happens on the submitting thread and covers only the hand-off to the pool,
            // not the later run of the command on a pool worker.
            enterTrackedDispatch();
            try {
                ForkJoinPool.commonPool().execute(command);
            } finally {
                // The finally keeps enter and exit paired even if the common pool rejects the task
                // or execute throws.
                exitTrackedDispatch();
            }
        }
    };

    private static Executor wrapTrackedExecutor(Executor delegate) {
        // A null delegate falls back to the wrapper around the common pool.
        if (delegate == null) return TRACKED_COMMON_POOL;
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                enterTrackedDispatch();
                try {
                    delegate.execute(command);
                } finally {
                    exitTrackedDispatch();
                }
            }
        };
    }

    /** Reports a handoff to an untracked async sink. */
    static void handleUntrackedSink(String sink, Object receiver, Object task, String caller) {
        // The target prefers the caller, then the receiver's class, then the task's class. For
        // example, sink "x" with no caller and a Thread receiver gives
        // "untracked-sink:x:java.lang.Thread".
        String target = caller != null ? caller
                : receiver != null ? receiver.getClass().getName()
                : task != null ? task.getClass().getName() : "unknown";
        String reason = "untracked-sink:" + sink + ":" + target;
        // While unarmed, the handoff is only noted as unarmed background work and is not
        // attributed to any window.
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow(reason, false);
            return;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        // Only a request window or a job attribution makes the handoff count against it.
        if (window == null && job == null) {
            noteBackgroundWorkerOutsideWindow(reason, true);
            return;
        }
        // A Thread receiver is recorded by the thread object, a Future task by the future, and
        // anything else with zero extra tail time.
        if (receiver instanceof Thread) {
            noteTrackedUntrackedAsync(reason, receiver, false);
        } else if (task instanceof Future) {
            noteTrackedUntrackedAsync(reason, task, false);
            FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary("untracked async pool/scheduler (" + reason + ")", true);
        } else {
            noteUntrackedAsync(reason, 0L);
            FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary("untracked async pool/scheduler (" + reason + ")", true);
        }
    }

    /** Backstop for server executor submissions that are not otherwise tracked. */
    public static void onServerExecutorSink(String sinkName, Object receiver, Object task) {
        // Submissions made under a tracked dispatch, or whose task is a Hand, are already
        // accounted for and are skipped.
        if (isTrackedDispatchActive() || isTrackedTask(task)) return;
        String callerFrame = SinkAllowlist.firstExternalCallerFrameSkipping(sinkName);
        boolean allowed = SinkAllowlist.isAllowedServerExecutorCaller(sinkName, callerFrame, receiver, task);
        SinkAllowlist.audit("server-exec:" + sinkName, allowed, "caller", receiver, task, callerFrame);
        // Allowlisted callers are audited but not recorded as untracked work.
        if (allowed) return;
        String target = callerFrame != null ? callerFrame
                : receiver != null ? receiver.getClass().getName()
                : task != null ? task.getClass().getName() : "unknown";
        String reason = "untracked-sink:server-executor:" + sinkName + ":" + target;
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow(reason, false);
            return;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) {
            noteBackgroundWorkerOutsideWindow(reason, true);
            return;
        }
        if (task instanceof Future) {
            noteTrackedUntrackedAsync(reason, task, false);
        } else {
            noteUntrackedAsync(reason, 0L);
        }
        FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary("untracked async server executor (" + reason + ")", true);
    }
    // Pending hand-offs keyed weakly by the identity of the Future returned from submit().
    private static final ConcurrentHashMap<WeakIdentityKey, WeakReference<Hand>> PENDING_BY_FUTURE =
            new ConcurrentHashMap<WeakIdentityKey, WeakReference<Hand>>();
    /**
     * Receives the WeakIdentityKeys of PENDING_BY_FUTURE once their future is collected;
     * drainDeadFutureKeys empties it.
     */
    private static final ReferenceQueue<Object> DEAD_FUTURE_KEYS = new ReferenceQueue<Object>();
    // Pending hand-offs keyed weakly by the identity of the executor they were handed to.
    private static final ConcurrentHashMap<WeakIdentityKey, Set<HandRef>> PENDING_BY_EXECUTOR =
            new ConcurrentHashMap<WeakIdentityKey, Set<HandRef>>();
    /**
     * Receives the WeakIdentityKeys of PENDING_BY_EXECUTOR once their executor is collected;
     * drainDeadExecutorKeys empties it.
     */
    private static final ReferenceQueue<Object> DEAD_EXECUTOR_KEYS = new ReferenceQueue<Object>();

    /**
     * The JVM enqueues a HandRef here once its Hand has been collected; registerStageHand drains
     * this queue before each registration.
     */
    private static final ReferenceQueue<Hand> DEAD_HANDS = new ReferenceQueue<>();
    /**
     * Parks are shortened to this step while a window has pending futures, so cancelled futures
     * are swept without waiting for a done() call.
     */
    private static final long FUTURE_SWEEP_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(10L);
    private static final int FUTURE_SWEEP_STRIDE = 64;

    /**
     * Holds only static state and methods, so no instances are created.
     */
    private RequestGate() {}

    // Optional CompletableFuture / CompletionStage methods; null where the running JDK lacks them.
    private static final Method CF_COMPLETE_ASYNC_1 =
            findMethod(CompletableFuture.class, "completeAsync", Supplier.class);
    /**
     * Each lookup runs once during class initialisation; a null field means the running JDK does
     * not have that method.
     */
    private static final Method CF_COMPLETE_ASYNC_2 =
            findMethod(CompletableFuture.class, "completeAsync", Supplier.class, Executor.class);
    private static final Method CF_EXCEPTIONALLY_COMPOSE =
            findMethod(CompletableFuture.class, "exceptionallyCompose", Function.class);
    /**
     * Single-argument form, used only when exceptionallyAsync proceeds without a Hand.
     */
    private static final Method CF_EXCEPTIONALLY_ASYNC_1 =
        findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class);
    /**
     * Two-argument form, used with the caller's executor and also with TRACKED_COMMON_POOL
     * whenever a Hand exists.
     */
    private static final Method CF_EXCEPTIONALLY_ASYNC_2 =
        findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class, Executor.class);
    private static final Method CF_EXCEPTIONALLY_COMPOSE_ASYNC_1 =
            findMethod(CompletableFuture.class, "exceptionallyComposeAsync", Function.class);
    private static final Method CF_EXCEPTIONALLY_COMPOSE_ASYNC_2 =
            findMethod(CompletableFuture.class, "exceptionallyComposeAsync", Function.class, Executor.class);

  /** CompletionStage methods looked up reflectively; null where the JDK lacks them. */
  private static final Method CS_EXCEPTIONALLY_COMPOSE =
      findMethod(
          CompletionStage.class,
          "exceptionallyCompose",
          Function.class);
    private static final Method CS_EXCEPTIONALLY_ASYNC_1 =
            findMethod(CompletionStage.class, "exceptionallyAsync", Function.class);

  /**
   * Resolved once during class initialisation through findMethod; when null, the bridge using it
   * fails with NoSuchMethodError from invokeCfReflect.
   */
  private static final Method CS_EXCEPTIONALLY_ASYNC_2 =
      findMethod(
          CompletionStage.class,
          "exceptionallyAsync",
          Function.class,
          Executor.class);

  private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_1 =
      findMethod(
          CompletionStage.class,
          "exceptionallyComposeAsync",
          Function.class);

  private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_2 =
      findMethod(
          CompletionStage.class,
          "exceptionallyComposeAsync",
          Function.class,
          Executor.class);

    private static Method findMethod(Class<?> owner, String name, Class<?>... params) {
        try {
            // getMethod also finds inherited public methods; any failure yields null, so callers
            // have to null-check the field.
            return owner.getMethod(name, params);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** True between arm() and disarm(). */
    static boolean isArmed() {
        return armed;
    }

    static void noteUnarmedActivity() {
        // Checking first avoids a volatile write on every call once the flag is set.
        if (!unarmedEntered) {
            unarmedEntered = true;
        }
    }

    static Object enterUnarmed() {
        noteUnarmedActivity();
        UNARMED_IN_FLIGHT.increment();
        Integer cur = UNARMED_REQUEST_DEPTH.get();
        UNARMED_REQUEST_DEPTH.set(cur == null ? 1 : cur + 1);
        // All unarmed requests share this one token; isUnarmedToken compares by identity.
        return UNARMED_TOKEN;
    }

    static boolean isUnarmedToken(Object token) {
        return token == UNARMED_TOKEN;
    }

    static void exitUnarmed() {
        Integer cur = UNARMED_REQUEST_DEPTH.get();
        // Mirrors exitTrackedDispatch: an unmatched or final exit removes the thread-local value
        // instead of storing 0.
        if (cur != null && cur > 1) {
            UNARMED_REQUEST_DEPTH.set(cur - 1);
        } else {
            UNARMED_REQUEST_DEPTH.remove();
        }
        UNARMED_IN_FLIGHT.decrement();
        // Wake a thread waiting for unarmed requests to drain.
        Thread waiter = unarmedWaiter;
        // The test is <= 0 rather than == 0, so a sum that reads below zero still wakes the
        // waiter.
        if (waiter != null && UNARMED_IN_FLIGHT.sum() <= 0L) {
            LockSupport.unpark(waiter);
        }
    }

    static boolean isInsideUnarmedRequest() {
        Integer cur = UNARMED_REQUEST_DEPTH.get();
        return cur != null && cur > 0;
    }

    static long unarmedInFlight() {
        return UNARMED_IN_FLIGHT.sum();
    }

    static void noteExternalUntrackedTail(String reason) {
        noteExternalUntrackedTail(reason, 0L);
    }

    /**
     * Records untracked tail work reported from outside; the deadline only moves
     * later, and the extra time is capped at {@link #maxLingeringNanos}.
     */
    static void noteExternalUntrackedTail(String reason, long extraTailNanos) {
        // Ignored while unarmed.
        if (!armed) {
            return;
        }
        long now = System.nanoTime();
        // Example: with the default 2 s window and an extra of 5 s, the deadline is now plus 7 s.
        long boundedExtra = Math.max(0L, Math.min(extraTailNanos, maxLingeringNanos));
        long expires = now + untrackedTailWindowNanos + boundedExtra;
        // A null or empty reason is stored as "job"; the reason and the pending flag are updated
        // even when the deadline does not move.
        externalUntrackedTailReason = reason != null && !reason.isEmpty() ? reason : "job";
        long prev = externalUntrackedTailExpiresAtNanos;
        // Comparing by subtraction keeps the order correct across System.nanoTime() wraparound. If
        // prev is now plus 3 s and the new deadline is now plus 2 s, prev is kept.
        if (prev == 0L || expires - prev > 0L) {
            externalUntrackedTailExpiresAtNanos = expires;
        }
        externalUntrackedTailPending = true;
    }

    static void arm() {
        if (!armed) {
            // Unarmed work seen before arming may still be in flight.
            if (unarmedEntered || UNARMED_IN_FLIGHT.sum() > 0L || lastUnarmedHandOffNanos != 0L) {
                pendingArmedMidFlight = true;
            }
            armed = true;
        }
    }

    static void disarm() {
        // UNARMED_REQUEST_DEPTH.remove() clears only the calling thread's depth. UNARMED_IN_FLIGHT
        // is left as it is, so unarmed requests still running keep decrementing it.
        armed = false;
        unarmedEntered = false;
        pendingArmedMidFlight = false;
        lastUnarmedHandOffNanos = 0L;
        unarmedWaiter = null;
        unarmedDrainAttempted = false;
        UNARMED_REQUEST_DEPTH.remove();
        ARMED_MID_FLIGHT_CONSUMED.set(false);
        externalUntrackedTailPending = false;
        externalUntrackedTailExpiresAtNanos = 0L;
        externalUntrackedTailReason = null;
        EXTERNAL_UNTRACKED_HANDLES.clear();
        CANCELLED_TIMER_TASKS.clear();
        CANCELLED_TIMERS.clear();
        LINGERING.clear();
        // A fresh window ensures enter() after the next arm() never reuses a window from the
        // previous cycle.
        current = new Window(null);
    }

    static int pendingByFutureSize() {
        drainDeadFutureKeys();
        return PENDING_BY_FUTURE.size();
    }

    static int pendingByExecutorSize(Executor executor) {
        drainDeadHands();
        drainDeadExecutorKeys();
        if (executor == null) {
            // With a null executor this returns the number of executors that have pending hands,
            // not the number of hands.
            return PENDING_BY_EXECUTOR.size();
        }
        Set<HandRef> set = PENDING_BY_EXECUTOR.get(new LookupKey(executor));
        return set == null ? 0 : set.size();
    }

    /**
     * Enters the current window on this thread and returns the token for the
     * matching exit; while unarmed it returns the unarmed token instead.
     */
    public static Object enter() {
        if (!armed) {
            return enterUnarmed();
        }
        Window window = current;
        Window outer = INSIDE.get();
        // With no outer window the token is the window itself; otherwise a Nested token carries
        // both windows for the matching exit.
        Object token = outer == null ? window : new Nested(window, outer);
        INSIDE.set(window);
        // All three counters are raised before the replacement check, so a window swapped out
        // concurrently already reflects this entry when it is retained.
        window.enteredCount.incrementAndGet();
        window.executing.incrementAndGet();
        window.running.incrementAndGet();
        // The window was replaced while entering: keep it lingering and mark the new one.
        if (window != current) {
            retainLingering(window, System.nanoTime());
            Window cur = current;
            if (cur != null && cur != window) {
                cur.contaminate("tail:" + window.label());
            }
        }
        return token;
    }

    /*
     * Wraps tasks handed to executors, CompletableFuture stages and XNIO worker dispatches so the work
     * stays charged to the request Window current on the submitting thread, or else to a JobGate
     * attribution. While the static armed flag is false, every entry point passes tasks through
     * unchanged and only notes the hand-off. When armed, the hand methods capture INSIDE's window or
     * the job, wrap the task in a Hand subclass and bump window.running; inline executors get the task
     * unwrapped, and ordering executors or Comparable tasks get the raw task and mark the work
     * untracked. Each wrapper calls enter() and then exit(token) in a finally, and the execute,
     * submit, runAsync and supplyAsync methods bracket the real dispatch with enterTrackedDispatch and
     * exitTrackedDispatch.
      */

    /**
     * A Hand with no task of its own, made for CompletableFuture stages; both prepare methods
     * create it with deferRelease true.
     */
    private static final class StageHand extends Hand {
        StageHand(Window window, JobGate.Attribution job, boolean deferRelease) {
            super(window, job, deferRelease);
        }
    }

    /**
     * Runnable wrapper that carries the window and job captured on the submitting thread.
     */
    private static class Handed extends Hand implements Runnable {
        final Runnable task;

        Handed(Window window, JobGate.Attribution job, Runnable task, boolean deferRelease) {
            super(window, job, deferRelease);
            this.task = task;
        }

        @Override
        public final void run() {
            // enter() runs on the worker thread and returns the token exit needs. The finally
            // makes sure the window is left even when the task throws.
            Object outer = enter();
            try {
                task.run();
            } finally {
                exit(outer);
            }
        }

        @Override
        public String toString() {
            // Reports the wrapped task, so executor logs and queue dumps show the real work.
            return String.valueOf(task);
        }
    }

    /**
     * Used when the task is itself a Future, such as a FutureTask built by submit, so code that
     * casts the queued runnable to Future can still cancel, poll or wait on it. Each method
     * delegates to task.
     */
    private static final class HandedFuture extends Handed implements RunnableFuture<Object> {
        HandedFuture(Window window, JobGate.Attribution job, Runnable task, boolean deferRelease) {
            super(window, job, task, deferRelease);
        }

        private Future<Object> future() {
            // Unchecked cast. Every place that builds this class first tests the task with
            // instanceof Future.
            return (Future<Object>) task;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return future().cancel(mayInterruptIfRunning);
        }

        @Override
        public boolean isCancelled() {
            return future().isCancelled();
        }

        @Override
        public boolean isDone() {
            return future().isDone();
        }

        @Override
        public Object get() throws InterruptedException, ExecutionException {
            return future().get();
        }

        @Override
        public Object get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException,
                TimeoutException {
            return future().get(timeout, unit);
        }
    }

    /**
     * Callable counterpart of Handed, always built with deferRelease false.
     */
    private static final class HandedCall<T> extends Hand implements Callable<T> {
        final Callable<T> task;

        HandedCall(Window window, JobGate.Attribution job, Callable<T> task) {
            super(window, job, false);
            this.task = task;
        }

        @Override
        public T call() throws Exception {
            // Same bracket as Handed.run; the value or exception from task.call passes through
            // after exit has run.
            Object outer = enter();
            try {
                return task.call();
            } finally {
                exit(outer);
            }
        }

        @Override
        public String toString() {
            return String.valueOf(task);
        }
    }

    /**
     * Supplier wrapper used by supplyAsync and handSupplier; the caller's deferRelease flag is
     * passed on.
     */
    private static final class HandedSupplier<T> extends Hand implements Supplier<T> {
        final Supplier<T> task;

        HandedSupplier(Window window, JobGate.Attribution job, Supplier<T> task, boolean deferRelease) {
            super(window, job, deferRelease);
            this.task = task;
        }

        @Override
        public T get() {
            Object outer = enter();
            try {
                return task.get();
            } finally {
                exit(outer);
            }
        }

        @Override
        public String toString() {
            return String.valueOf(task);
        }
    }

    /**
     * Undoes the token from enter(). Null does nothing, and UNARMED_TOKEN goes to exitUnarmed. A
     * Window token removes INSIDE entirely because the thread had no window before. A Nested token
     * restores the outer window. In both window cases executing is decremented before done runs.
     * Any other token type is ignored.
     */
    public static void exit(Object token) {
        if (token == null) return;
        if (token == UNARMED_TOKEN) {
            exitUnarmed();
            return;
        }
        if (token instanceof Window) {
            INSIDE.remove();
            Window w = (Window) token;
            w.executing.decrementAndGet();
            done(w);
        } else if (token instanceof Nested) {
            Nested nested = (Nested) token;
            INSIDE.set(nested.outer);
            nested.window.executing.decrementAndGet();
            done(nested.window);
        }
    }

    /**
     * Runnable hand without deferred release; the checks are those of handInternal.
     */
    public static Runnable hand(Object executor, Runnable task) {
        return handInternal(executor, task, false);
    }

    /**
     * Wraps a task for an async-context dispatch. Unlike handInternal it tests no executor kind: a
     * null or already Handed task is returned as is, a task with neither window nor job is noted
     * as untracked with the flag true, and any other task is wrapped.
     */
    public static Runnable handAsyncContext(Runnable task) {
        if (!armed) {
            if (task != null) {
                noteUnarmedHandOffIfInFlight();
                noteBackgroundWorkerOutsideWindow("untracked-async:async-context-outside-window", false);
            }
            return task;
        }
        if (task == null || task instanceof Handed) return task;
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) {
            noteBackgroundWorkerOutsideWindow("untracked-async:async-context-outside-window", true);
            return task;
        }
        // A Future task keeps its Future view through HandedFuture.
        Handed handed = task instanceof Future<?>
                ? new HandedFuture(window, job, task, false)
                : new Handed(window, job, task, false);
        // running counts only wrappers created for a window; a wrapper charged to a job alone
        // changes no counter here.
        if (window != null) window.running.incrementAndGet();
        return handed;
    }

    // Overload without a receiver; same as passing a null receiver.
    public static Runnable handXnioWorker(Runnable task) {
        return handXnioWorker(null, task);
    }

    // An allowlisted Undertow session-expiry dispatch outside any window is wrapped in
    // XnioIdleBackgroundTask; other tasks outside a window are noted as untracked and
    // returned unchanged, and tasks inside a window or job are handed.
    public static Runnable handXnioWorker(Object receiver, Runnable task) {
        if (task == null) return null;
        if (!armed) {
            // Inside an unarmed request only the hand-off time is noted. Outside one, the
            // allowlisted session-expiry dispatch is still marked, so enterXnioWorkerDispatch
            // brackets it.
            if (!isInsideUnarmedRequest()) {
                if (SinkAllowlist.isAllowedUndertowSessionExpiryXnioDispatch(receiver, task)) {
                    return new XnioIdleBackgroundTask(task);
                }
                noteUnarmedHandOffIfInFlight();
                noteBackgroundWorkerOutsideWindow("untracked-async:xnio-worker-outside-window", false);
            } else {
                noteUnarmedHandOffIfInFlight();
            }
            return task;
        }
        // Any Hand is passed through, not just Handed, so a task wrapped by another path is never
        // wrapped twice.
        if (task instanceof Hand) return task;
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) {
            // The allowlisted expiry task is marked as idle background work only when there is
            // neither a window nor a job to charge it to.
            if (SinkAllowlist.isAllowedUndertowSessionExpiryXnioDispatch(receiver, task)) {
                return new XnioIdleBackgroundTask(task);
            }
            noteBackgroundWorkerOutsideWindow("untracked-async:xnio-worker-outside-window", true);
            return task;
        }
        Handed handed = task instanceof Future<?>
                ? new HandedFuture(window, job, task, false)
                : new Handed(window, job, task, false);
        if (window != null) window.running.incrementAndGet();
        return handed;
    }

    // Marks an idle-expiry runnable so its dispatch is bracketed as tracked; not a Hand,
    // so no request window is attributed to it.
    private static final class XnioIdleBackgroundTask implements Runnable {
        final Runnable task;

        XnioIdleBackgroundTask(Runnable task) {
            this.task = task;
        }

        @Override
        public void run() {
            task.run();
        }
    }

    /**
     * Calls enterTrackedDispatch and returns true when handed is a Hand or XnioIdleBackgroundTask,
     * or when the gate is unarmed and the thread is inside an unarmed request; otherwise it
     * returns false. The caller must pass the result to exitXnioWorkerDispatch so enter and exit
     * stay paired.
     */
    public static boolean enterXnioWorkerDispatch(Object handed) {
        if (!(handed instanceof Hand) && !(handed instanceof XnioIdleBackgroundTask)
                && (armed || !isInsideUnarmedRequest())) {
            return false;
        }
        enterTrackedDispatch();
        return true;
    }

    public static void exitXnioWorkerDispatch(boolean entered) {
        // Exits only if the matching enter did, so tracked-dispatch nesting stays balanced.
        if (entered) exitTrackedDispatch();
    }

    /**
     * A window always wins, and no job is looked up while one is present. Otherwise the running
     * job is used, and an expired one is the fallback, so work spawned after a job's deadline is
     * still charged to that job.
     */
    private static JobGate.Attribution currentOrExpiredJob(Window window) {
        if (window != null) return null;
        JobGate.Attribution job = JobGate.runningAttribution();
        if (job != null) return job;
        return JobGate.expiredAttribution();
    }

    private static void markUntrackedExecutor(Window window, JobGate.Attribution job, Object executor, String fallback) {
        // The reason names the executor's class: a ForkJoinPool gives
        // untracked-executor:java.util.concurrent.ForkJoinPool. A null executor uses the fallback,
        // giving for example untracked-executor:comparable.
        String reason = "untracked-executor:" + (executor != null ? executor.getClass().getName() : fallback);
        if (window != null) window.contaminate(reason);
        else if (job != null) {
            // Comparing the nanoTime difference with zero stays correct across wraparound.
            // Example: expiresAtNanos 1000 and now 1500 give 500 >= 0, so the job is expired and
            // marked job-tail:<name> instead of the executor reason.
            boolean expired = job.hasDeadline && System.nanoTime() - job.expiresAtNanos >= 0L;
            JobGate.markUntracked(expired ? "job-tail:" + job.name : reason);
        }
    }

    private static Runnable handInternal(Object executor, Runnable task, boolean deferRelease) {
        // Unarmed: note the hand-off with the flag false and return the task unwrapped; a null
        // task notes nothing.
        if (!armed) {
            if (task != null) {
                noteUnarmedHandOffIfInFlight();
                noteExecutorHandOffOutsideWindow(executor, false);
            }
            return task;
        }
        if (task == null) return null;

        // A task that is already wrapped is never wrapped again. An inline executor or a plain
        // executor keeps the wrapper. An ordering executor gets the original task back, after
        // releaseIfPending is called on the discarded wrapper, and the work is marked untracked.
        if (task instanceof Handed) {
            if (OrderedPools.isInlineExecutor(executor)) {
                return task;
            }

            if (OrderedPools.orders(executor)) {
                Handed existing = (Handed) task;
                existing.releaseIfPending();
                if (executor != null) {
                    markUntrackedExecutor(existing.window, existing.job, executor, "unknown");
                }
                return existing.task;
            }

            return task;
        }

        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);

        if (window == null && job == null) {
            noteExecutorHandOffOutsideWindow(executor, true);
            return task;
        }

        // An inline executor runs the task on this thread, still inside the window, so no wrapper
        // or mark is needed. This test comes before the Comparable and ordering tests, so inline
        // runs are never marked untracked.
        if (OrderedPools.isInlineExecutor(executor)) {
            return task;
        }

        // A wrapper does not implement Comparable, so wrapping would break a priority-ordered
        // queue. The raw task is passed on and the work is marked untracked, with the reason
        // comparable when executor is null.
        if (task instanceof Comparable) {
            markUntrackedExecutor(window, job, executor, "comparable");
            return task;
        }

        // Ordering executors get the raw task. With a null executor there is no class to name, so
        // nothing is marked.
        if (OrderedPools.orders(executor)) {
            if (executor != null) markUntrackedExecutor(window, job, executor, "unknown");
            return task;
        }

        // runAsync and supplyAsync pass deferRelease true and later call attachCompletionRelease
        // on the future they return.
        boolean defer = deferRelease && (window != null || job != null);
        Handed handed = task instanceof Future<?>
                ? new HandedFuture(window, job, task, defer)
                : new Handed(window, job, task, defer);
        if (window != null) window.running.incrementAndGet();
        return handed;
    }

    /**
     * Callable form of handInternal with the same order of checks; HandedCall never defers
     * release.
     */
    public static <T> Callable<T> hand(Object executor, Callable<T> task) {
        if (!armed) {
            if (task != null) {
                noteUnarmedHandOffIfInFlight();
                noteExecutorHandOffOutsideWindow(executor, false);
            }
            return task;
        }
        if (task == null) return null;
        if (task instanceof HandedCall) {
            if (OrderedPools.isInlineExecutor(executor)) {
                return task;
            }

            if (OrderedPools.orders(executor)) {
                HandedCall<T> existing = (HandedCall<T>) task;
                existing.releaseIfPending();
                if (executor != null) {
                    markUntrackedExecutor(existing.window, existing.job, executor, "unknown");
                }
                return existing.task;
            }

            return task;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);

        if (window == null && job == null) {
            noteExecutorHandOffOutsideWindow(executor, true);
            return task;
        }

        if (OrderedPools.isInlineExecutor(executor)) {
            return task;
        }

        if (task instanceof Comparable) {
            markUntrackedExecutor(window, job, executor, "comparable");
            return task;
        }

        if (OrderedPools.orders(executor)) {
            if (executor != null) markUntrackedExecutor(window, job, executor, "unknown");
            return task;
        }

        HandedCall<T> handed = new HandedCall<T>(window, job, task);
        if (window != null) window.running.incrementAndGet();
        return handed;
    }

    /**
     * Public supplier hand, which always asks for deferred release.
     */
    public static <T> Supplier<T> handSupplier(Object executor, Supplier<T> supplier) {
        return handSupplierInternal(executor, supplier, true);
    }

    private static <T> Supplier<T> handSupplierInternal(
            Object executor, Supplier<T> supplier, boolean deferRelease) {
        if (!armed) {
            if (supplier != null) {
                noteUnarmedHandOffIfInFlight();
                noteExecutorHandOffOutsideWindow(executor, false);
            }
            return supplier;
        }
        if (supplier == null) return null;
        // Same handling of an already-wrapped supplier as handInternal gives a Handed task.
        if (supplier instanceof HandedSupplier) {
            if (OrderedPools.isInlineExecutor(executor)) {
                return supplier;
            }

            if (OrderedPools.orders(executor)) {
                HandedSupplier<T> existing = (HandedSupplier<T>) supplier;
                existing.releaseIfPending();
                if (executor != null) {
                    markUntrackedExecutor(existing.window, existing.job, executor, "unknown");
                }
                return existing.task;
            }

            return supplier;
        }

        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);

        if (window == null && job == null) {
            noteExecutorHandOffOutsideWindow(executor, true);
            return supplier;
        }

        if (OrderedPools.isInlineExecutor(executor)) {
            return supplier;
        }

        if (supplier instanceof Comparable) {
            markUntrackedExecutor(window, job, executor, "comparable");
            return supplier;
        }

        if (OrderedPools.orders(executor)) {
            if (executor != null) markUntrackedExecutor(window, job, executor, "unknown");
            return supplier;
        }

        boolean defer = deferRelease && (window != null || job != null);
        HandedSupplier<T> handed = new HandedSupplier<T>(window, job, supplier, defer);
        if (window != null) window.running.incrementAndGet();
        return handed;
    }

    // While unarmed requests are in flight, records the time of the hand-off,
    // at most once per UNARMED_HANDOFF_THROTTLE_NANOS.
    private static void noteUnarmedHandOffIfInFlight() {
        // Nothing is recorded while no unarmed request is in flight.
        if (UNARMED_IN_FLIGHT.sum() <= 0L) return;
        long now = System.nanoTime();
        long prev = lastUnarmedHandOffNanos;
        // A prev of zero means nothing has been recorded yet. Example: prev 5,000,000 and now
        // 5,400,000 give a gap of 400,000 ns, under the 1,000,000 ns throttle, so the store is
        // skipped; at now 6,100,000 the gap is 1,100,000 and the store happens.
        if (prev != 0L && now - prev < UNARMED_HANDOFF_THROTTLE_NANOS) return;
        lastUnarmedHandOffNanos = now;
    }

    public static void execute(Executor executor, Runnable task) {
        if (!armed) {
            // Unarmed: pass the task straight to the executor.
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            executor.execute(task);
            return;
        }
        // Armed order: wrap, register with the executor, then open the tracked dispatch around
        // execute. If execute throws, for example on rejection, dropped gets both the wrapper and
        // the original task before the throwable is rethrown. The finally always closes the
        // dispatch.
        Runnable handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        try {
            executor.execute(handed);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
    }

    public static Future<?> submit(
            ExecutorService executor, Runnable task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task);
        }
        Runnable handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        Future<?> future;
        try {
            future = executor.submit(handed);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        // The future is tracked only after submit returned, and both the wrapper and the original
        // task are passed with it.
        trackSubmitted(future, handed, task);
        return future;
    }

    public static <T> Future<T> submit(
            ExecutorService executor, Runnable task, T result) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task, result);
        }
        Runnable handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        Future<T> future;
        try {
            future = executor.submit(handed, result);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        trackSubmitted(future, handed, task);
        return future;
    }

    public static <T> Future<T> submit(
            ExecutorService executor, Callable<T> task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task);
        }
        Callable<T> handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        Future<T> future;
        try {
            future = executor.submit(handed);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        trackSubmitted(future, handed, task);
        return future;
    }

    public static CompletableFuture<Void> runAsync(Runnable task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(null, false);
            return CompletableFuture.runAsync(task);
        }
        // No executor is given here, so registerForExecutor is not called; release is tied to cf
        // through attachCompletionRelease instead.
        Runnable handed = handInternal(null, task, true);
        enterTrackedDispatch(handed);
        CompletableFuture<Void> cf;
        try {
            cf = CompletableFuture.runAsync(handed);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, task);
        return cf;
    }

    public static CompletableFuture<Void> runAsync(Runnable task, Executor executor) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return CompletableFuture.runAsync(task, executor);
        }
        // With an explicit executor, the wrapper is registered with it as well as released through
        // cf.
        Runnable handed = handInternal(executor, task, true);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        CompletableFuture<Void> cf;
        try {
            cf = CompletableFuture.runAsync(handed, executor);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, task);
        return cf;
    }

    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> supplier) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(null, false);
            return CompletableFuture.supplyAsync(supplier);
        }
        // Supplier counterpart of runAsync without an executor: deferred release, no executor
        // registration.
        Supplier<T> handed = handSupplierInternal(null, supplier, true);
        enterTrackedDispatch(handed);
        CompletableFuture<T> cf;
        try {
            cf = CompletableFuture.supplyAsync(handed);
        } catch (Throwable t) {
            dropped(handed, supplier);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, supplier);
        return cf;
    }

    public static <T> CompletableFuture<T> supplyAsync(
            Supplier<T> supplier, Executor executor) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return CompletableFuture.supplyAsync(supplier, executor);
        }
        Supplier<T> handed = handSupplierInternal(executor, supplier, true);
        registerForExecutor(executor, handed, supplier);
        enterTrackedDispatch(handed);
        CompletableFuture<T> cf;
        try {
            cf = CompletableFuture.supplyAsync(handed, executor);
        } catch (Throwable t) {
            dropped(handed, supplier);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, supplier);
        return cf;
    }

    // Creates the StageHand for a CompletableFuture stage; returns null to decline
    // (disarmed, no window or job to charge, or an untracked executor / receiver subclass).
    private static Hand prepareCfStageHand(
            CompletableFuture<?> receiver, Executor explicitExecutor, boolean hasExecutor) {
        // Unarmed stages are never wrapped; null declines the hand.
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            return null;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) return null;
        // An async stage with a null explicit executor is declined. An ordering executor that does
        // not run inline marks the work untracked. With no executor, only a receiver whose class
        // is exactly CompletableFuture is accepted; a subclass marks the work untracked under its
        // own class name.
        if (hasExecutor) {
            if (explicitExecutor == null) return null;
            if (!OrderedPools.isInlineExecutor(explicitExecutor)
                    && OrderedPools.orders(explicitExecutor)) {
                markUntrackedExecutor(window, job, explicitExecutor, "unknown");
                return null;
            }
        } else if (receiver != null && receiver.getClass() != CompletableFuture.class) {
            markUntrackedExecutor(window, job, receiver, "unknown");
            return null;
        }
        StageHand hand = new StageHand(window, job, true);
        if (window != null) window.running.incrementAndGet();
        // Register with the explicit executor when there is one, otherwise as a pending stage.
        if (hasExecutor && explicitExecutor != null) {
            registerForExecutor(explicitExecutor, hand, null);
        } else {
            // registerStageHand skips a hand with no window, so a stage charged only to a job and
            // run without an executor is not put into PENDING_STAGES.
            registerStageHand(hand);
        }
        return hand;
    }

    // isDone() may be overridden by a subclass; a throwing override only counts as not done.
    private static boolean safeIsDone(Object stage) {
        // True only for a CompletableFuture that reports done; any other CompletionStage, or null,
        // counts as not done.
        if (stage == null) return false;
        // The exact class has no override of isDone, so it is called without a guard.
        if (stage.getClass() == CompletableFuture.class) {
            return ((CompletableFuture<?>) stage).isDone();
        }
        if (stage instanceof CompletableFuture<?>) {
            try {
                return ((CompletableFuture<?>) stage).isDone();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    // Creates the StageHand for a synchronous CompletableFuture stage. Declines when the
    // stage's operands are already done; receiver classes not marked safe in
    // CF_SUBCLASS_SAFE_SYNC mark the window or job untracked instead.
    private static Hand prepareCfSyncHand(
            CompletableFuture<?> receiver, CompletionStage<?> other, boolean either) {
        if (!armed) {
            if (receiver != null) noteUnarmedHandOffIfInFlight();
            return null;
        }
        if (receiver == null) return null;
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) return null;
        // A completed source makes a non-async dependent run on the registering thread, still
        // inside the window, so no hand is needed. With two sources, an either stage declines when
        // either one is done, and a both stage only when both are. Example: receiver done and
        // other pending means either declines, while both gets a hand.
        if (other == null) {
            if (safeIsDone(receiver)) return null;
        } else {
            boolean recvDone = safeIsDone(receiver);
            boolean otherDone = safeIsDone(other);
            if (either ? (recvDone || otherDone) : (recvDone && otherDone)) return null;
        }
        // Only a class mapped to Boolean.TRUE is accepted. A missing entry or FALSE marks the work
        // untracked and declines.
        if (!Boolean.TRUE.equals(CF_SUBCLASS_SAFE_SYNC.get(receiver.getClass()))) {
            markUntrackedExecutor(window, job, receiver, "unknown");
            return null;
        }
        StageHand hand = new StageHand(window, job, true);
        // Sync hands charged only to a job are neither counted in running nor registered.
        if (window != null) {
            window.running.incrementAndGet();
            registerStageHand(hand);
        }
        return hand;
    }

    private static void registerStageHand(Object handed) {
        // Draining runs before the type check, so every call handles queued dead refs, even one
        // that registers nothing.
        drainDeadHands();
        if (!(handed instanceof Hand)) return;
        Hand hand = (Hand) handed;
        // Skips hands with no window, hands already released, and hands that already have an
        // executorRef, so a hand is never registered twice.
        if (hand.window == null || hand.isReleased() || hand.executorRef != null) return;
        try {
            HandRef ref = new HandRef(hand, DEAD_HANDS, PENDING_STAGES, hand.window);
            PENDING_STAGES.add(ref);
            hand.executorRef = ref;
            // Re-check after publishing. A release between the first check and the add would
            // otherwise leave the ref in the set, so the ref is flagged released, unlinked and
            // removed.
            if (hand.isReleased()) {
                ref.released = true;
                hand.executorRef = null;
                PENDING_STAGES.remove(ref);
            }
        } catch (Throwable ignored) {
        }
    }

    /*
     * Provides static counterparts of CompletableFuture's async stage methods, each taking the
     * receiver future as its first argument. When the callback (and the second stage, where there is
     * one) is non-null, a call asks prepareCfStageHand for a Hand. It wraps the callback so it runs
     * between hand.enter and hand.exit, and submits it through an executor that marks each submission
     * as a tracked dispatch. When no Hand comes back, the call falls through unchanged to the plain
     * CompletableFuture method. If building the stage throws, the Hand is released with
     * releaseIfPending before the throwable leaves; otherwise finishCfStage ties release to the
     * returned future.
      */

    /**
     * Runs only after the stage was created without throwing, so a single call never both releases
     * the Hand early and attaches a completion release.
     */
    private static <T> CompletableFuture<T> finishCfStage(
        CompletableFuture<T> out, Hand hand) {
        // With no Hand there is nothing to release, and the future is returned as
        // CompletableFuture produced it.
        if (hand != null) {
            attachCompletionRelease(out, hand, null);
        }
        return out;
    }

    /**
     * Returns null instead of a wrapper when either argument is null; the public methods only call
     * it once a Hand exists, and that requires a non-null supplier.
     */
    private static <T> Supplier<T> wrapSupplier(Hand hand, Supplier<? extends T> supplier) {
        if (hand == null || supplier == null) return null;
        return new Supplier<T>() {
            @Override public T get() {
                // The value returned by enter is kept and given back to exit, and the finally runs
                // exit whether get returns or throws.
                Object outer = hand.enter();
                try { return supplier.get(); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Same enter/exit bracketing as wrapSupplier, for the one-argument functions of thenApply,
     * thenCompose, applyToEither and exceptionally.
     */
    private static <T, U> Function<T, U> wrapFunction(Hand hand,
                                                      Function<? super T, ? extends U> fn) {
        if (hand == null || fn == null) return null;
        return new Function<T, U>() {
            @Override public U apply(T t) {
                Object outer = hand.enter();
                try { return fn.apply(t); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for the single-value consumers of thenAccept and acceptEither.
     */
    private static <T> Consumer<T> wrapConsumer(Hand hand,
                                                Consumer<? super T> action) {
        if (hand == null || action == null) return null;
        return new Consumer<T>() {
            @Override public void accept(T t) {
                Object outer = hand.enter();
                try { action.accept(t); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for the argument-less actions of thenRun, runAfterBoth and
     * runAfterEither.
     */
    private static Runnable wrapStageRunnable(Hand hand, Runnable action) {
        if (hand == null || action == null) return null;
        return new Runnable() {
            @Override public void run() {
                Object outer = hand.enter();
                try { action.run(); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for two-argument functions, covering thenCombine and handle, where the
     * second argument is the other stage's value or the failure.
     */
    private static <T, U, V> BiFunction<T, U, V> wrapBiFunction(
        Hand hand, BiFunction<? super T, ? super U, ? extends V> fn) {
        if (hand == null || fn == null) return null;
        return new BiFunction<T, U, V>() {
            @Override public V apply(T t, U u) {
                Object outer = hand.enter();
                try { return fn.apply(t, u); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for two-argument consumers, covering thenAcceptBoth and whenComplete.
     */
    private static <T, U> BiConsumer<T, U> wrapBiConsumer(
        Hand hand, BiConsumer<? super T, ? super U> action) {
        if (hand == null || action == null) return null;
        return new BiConsumer<T, U>() {
            @Override public void accept(T t, U u) {
                Object outer = hand.enter();
                try { action.accept(t, u); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Calls the JDK method through CF_COMPLETE_ASYNC_1, so it needs a JDK where that method
     * exists.
     */
    public static <T> CompletableFuture<T> completeAsync(CompletableFuture<T> cf,
                                                         Supplier<? extends T> supplier) {
        // Example: a null supplier leaves hand null, so the unwrapped null goes straight to
        // completeAsync and CompletableFuture does its own argument checking.
        Hand hand = supplier == null ? null : prepareCfStageHand(cf, null, false);
        Supplier<? extends T> target = hand == null ? supplier : wrapSupplier(hand, supplier);
        // This overload has no executor argument to replace, so the calling thread is marked as a
        // tracked dispatch for the length of the call, during which CompletableFuture hands the
        // supplier to its default executor.
        if (hand != null) {
            enterTrackedDispatch();
        }
        CompletableFuture<T> out;
        try {
            out = (CompletableFuture<T>) invokeCfReflect(CF_COMPLETE_ASYNC_1, cf, target);
        } catch (Throwable t) {
            // A failed call leaves no stage that could later complete, so the Hand is released
            // here before the throwable goes on through sneakyThrow.
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        } finally {
            if (hand != null) {
                exitTrackedDispatch();
            }
        }
        return finishCfStage(out, hand);
    }

    /**
     * With a Hand, both the supplier and the executor are wrapped; without one, the caller's
     * arguments pass through unchanged.
     */
    public static <T> CompletableFuture<T> completeAsync(CompletableFuture<T> cf,
                                                         Supplier<? extends T> supplier,
                                                         Executor executor) {
        Hand hand = supplier == null ? null : prepareCfStageHand(cf, executor, true);
        Supplier<? extends T> target = hand == null ? supplier : wrapSupplier(hand, supplier);
        CompletableFuture<T> out;
        try {
            // wrapTrackedExecutor sits inside the try, so a throw from it also releases the Hand.
            Executor targetExecutor = hand == null ? executor : wrapTrackedExecutor(executor);
            out = (CompletableFuture<T>) invokeCfReflect(
                CF_COMPLETE_ASYNC_2, cf, target, targetExecutor);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /**
     * The async variants without an executor otherwise use the default executor, so with a Hand
     * the common pool is passed explicitly through TRACKED_COMMON_POOL.
     */
    public static <T, U> CompletableFuture<U> thenApplyAsync(CompletableFuture<T> cf,
                                                             Function<? super T, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        // Example: fn == null gives hand == null, so cf.thenApplyAsync(null) runs and
        // CompletableFuture handles the argument; the same happens if prepareCfStageHand itself
        // returns null.
        if (hand == null) return cf.thenApplyAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenApplyAsync(wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            // Rethrowing t directly compiles because the try block only makes calls with unchecked
            // exceptions, so Java's precise rethrow lets a Throwable catch rethrow without a
            // throws clause.
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Passes true to prepareCfStageHand together with the caller's executor, where the overloads
     * without an executor pass null and false.
     */
    public static <T, U> CompletableFuture<U> thenApplyAsync(CompletableFuture<T> cf,
                                                             Function<? super T, ? extends U> fn,
                                                             Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenApplyAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.thenApplyAsync(wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Follows the thenApplyAsync pattern with a Consumer; the returned stage completes with null
     * once the wrapped action has run.
     */
    public static <T> CompletableFuture<Void> thenAcceptAsync(CompletableFuture<T> cf,
                                                              Consumer<? super T> action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenAcceptAsync(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptAsync(wrapConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenAcceptAsync; the caller's executor is wrapped only when a Hand was
     * produced.
     */
    public static <T> CompletableFuture<Void> thenAcceptAsync(CompletableFuture<T> cf,
                                                              Consumer<? super T> action,
                                                              Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenAcceptAsync(action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptAsync(wrapConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Run-only stage: the wrapped action ignores cf's value and is queued through
     * TRACKED_COMMON_POOL.
     */
    public static <T> CompletableFuture<Void> thenRunAsync(CompletableFuture<T> cf,
                                                           Runnable action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenRunAsync(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenRunAsync(wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenRunAsync; when there is no Hand, the action and the executor go to
     * CompletableFuture unwrapped.
     */
    public static <T> CompletableFuture<Void> thenRunAsync(CompletableFuture<T> cf,
                                                           Runnable action,
                                                           Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenRunAsync(action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenRunAsync(wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Only the function that produces the inner stage is bracketed by the Hand; the stage it
     * returns runs under whatever executor that stage uses.
     */
    public static <T, U> CompletableFuture<U> thenComposeAsync(
        CompletableFuture<T> cf, Function<? super T, ? extends CompletionStage<U>> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenComposeAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenComposeAsync(wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenComposeAsync, with the same limit: enter/exit surround only the
     * call to fn.
     */
    public static <T, U> CompletableFuture<U> thenComposeAsync(
        CompletableFuture<T> cf, Function<? super T, ? extends CompletionStage<U>> fn,
        Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenComposeAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.thenComposeAsync(wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * A Hand is requested only when both other and fn are non-null; if either is null, the plain
     * thenCombineAsync receives them as given.
     */
    public static <T, U, V> CompletableFuture<V> thenCombineAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenCombineAsync(other, fn);
        CompletableFuture<V> out;
        try {
            out = cf.thenCombineAsync(other, wrapBiFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenCombineAsync; other is never wrapped, only the combining function
     * and the executor.
     */
    public static <T, U, V> CompletableFuture<V> thenCombineAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn, Executor executor) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenCombineAsync(other, fn, executor);
        CompletableFuture<V> out;
        try {
            out = cf.thenCombineAsync(other, wrapBiFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Same two-stage null rule as thenCombineAsync, with a BiConsumer in place of the function.
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBothAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenAcceptBothAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptBothAsync(other, wrapBiConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenAcceptBothAsync; a failure from wrapTrackedExecutor or the JDK call
     * releases the Hand.
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBothAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action, Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenAcceptBothAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptBothAsync(other, wrapBiConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Two-stage run-only variant; the wrapped Runnable runs once both cf and other have completed
     * normally.
     */
    public static <T> CompletableFuture<Void> runAfterBothAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.runAfterBothAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterBothAsync(other, wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of runAfterBothAsync, following the same wrap-or-pass-through choice on
     * hand.
     */
    public static <T> CompletableFuture<Void> runAfterBothAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action,
        Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.runAfterBothAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterBothAsync(other, wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The wrapped function receives the value of whichever of cf and other completes first, and
     * runs inside the Hand like every other wrapped callback.
     */
    public static <T, U> CompletableFuture<U> applyToEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Function<? super T, U> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.applyToEitherAsync(other, fn);
        CompletableFuture<U> out;
        try {
            out = cf.applyToEitherAsync(other, wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of applyToEitherAsync; prepareCfStageHand receives the caller's executor
     * and true.
     */
    public static <T, U> CompletableFuture<U> applyToEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Function<? super T, U> fn, Executor executor) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.applyToEitherAsync(other, fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.applyToEitherAsync(other, wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Either-stage consumer variant, with both other and action required to be non-null before a
     * Hand is requested.
     */
    public static <T> CompletableFuture<Void> acceptEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Consumer<? super T> action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.acceptEitherAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.acceptEitherAsync(other, wrapConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of acceptEitherAsync; the wrapped consumer and the wrapped executor are
     * created inside one try.
     */
    public static <T> CompletableFuture<Void> acceptEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Consumer<? super T> action, Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.acceptEitherAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.acceptEitherAsync(other, wrapConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Either-stage run-only variant, queued on TRACKED_COMMON_POOL when a Hand exists.
     */
    public static <T> CompletableFuture<Void> runAfterEitherAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.runAfterEitherAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterEitherAsync(other, wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of runAfterEitherAsync; the Hand is released if creating the stage fails.
     */
    public static <T> CompletableFuture<Void> runAfterEitherAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action,
        Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.runAfterEitherAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterEitherAsync(other, wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The wrapped BiFunction receives either cf's value or its failure, so the Hand is entered on
     * both the success and the failure path.
     */
    public static <T, U> CompletableFuture<U> handleAsync(
        CompletableFuture<T> cf, BiFunction<? super T, Throwable, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.handleAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.handleAsync(wrapBiFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of handleAsync, using the same BiFunction wrapper and the same
     * release-on-failure handling.
     */
    public static <T, U> CompletableFuture<U> handleAsync(
        CompletableFuture<T> cf, BiFunction<? super T, Throwable, ? extends U> fn,
        Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.handleAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.handleAsync(wrapBiFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The returned future carries cf's own outcome, but finishCfStage still attaches the release
     * to that returned future rather than to cf.
     */
    public static <T> CompletableFuture<T> whenCompleteAsync(
        CompletableFuture<T> cf, BiConsumer<? super T, ? super Throwable> action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.whenCompleteAsync(action);
        CompletableFuture<T> out;
        try {
            out = cf.whenCompleteAsync(wrapBiConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of whenCompleteAsync; without a Hand, action and executor pass through
     * unchanged.
     */
    public static <T> CompletableFuture<T> whenCompleteAsync(
        CompletableFuture<T> cf, BiConsumer<? super T, ? super Throwable> action,
        Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.whenCompleteAsync(action, executor);
        CompletableFuture<T> out;
        try {
            out = cf.whenCompleteAsync(wrapBiConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Unlike completeAsync, a tracked call here switches to the two-argument reflective method so
     * that TRACKED_COMMON_POOL can be given as the executor.
     */
    public static <T> CompletableFuture<T> exceptionallyAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends T> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        Function<Throwable, ? extends T> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            // Choice by case: hand == null uses CF_EXCEPTIONALLY_ASYNC_1 with the original fn,
            // while a non-null hand uses CF_EXCEPTIONALLY_ASYNC_2 with the wrapped fn and the
            // tracked pool.
            out = hand == null
                ? (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_ASYNC_1, cf, target)
                : (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_ASYNC_2, cf, target, TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /**
     * Always uses the two-argument reflective method, and only the executor argument changes with
     * hand.
     */
    public static <T> CompletableFuture<T> exceptionallyAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends T> fn, Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        Function<Throwable, ? extends T> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            // The executor is wrapped inside the argument list, so an exception from
            // wrapTrackedExecutor reaches the catch below and releases the Hand.
            out = (CompletableFuture<T>) invokeCfReflect(
                CF_EXCEPTIONALLY_ASYNC_2, cf, target,
                hand == null ? executor : wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /**
     * Sync counterpart of exceptionallyAsync's compose form; like exceptionallyAsync, a tracked
     * call uses the two-argument reflective method so TRACKED_COMMON_POOL is the executor.
     */
    public static <T> CompletableFuture<T> exceptionallyComposeAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends CompletionStage<T>> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        Function<Throwable, ? extends CompletionStage<T>> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            out = hand == null
                ? (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_COMPOSE_ASYNC_1, cf, target)
                : (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_COMPOSE_ASYNC_2, cf, target, TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<T> exceptionallyComposeAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends CompletionStage<T>> fn, Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        Function<Throwable, ? extends CompletionStage<T>> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            out = (CompletableFuture<T>) invokeCfReflect(
                CF_EXCEPTIONALLY_COMPOSE_ASYNC_2, cf, target,
                hand == null ? executor : wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /*
     * Sync counterparts: the callback runs on whichever thread completes the source, so with a
     * Hand from prepareCfSyncHand it is wrapped to run charged to the window that was current when
     * the stage was added. Without a Hand the call goes to the plain CompletableFuture method.
     */

    public static <T, U> CompletableFuture<U> thenApply(CompletableFuture<T> cf,
                                                        Function<? super T, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.thenApply(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenApply(wrapFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<Void> thenAccept(CompletableFuture<T> cf,
                                                         Consumer<? super T> action) {
        Hand hand = action == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.thenAccept(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAccept(wrapConsumer(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<Void> thenRun(CompletableFuture<T> cf, Runnable action) {
        Hand hand = action == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.thenRun(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenRun(wrapStageRunnable(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T, U> CompletableFuture<U> thenCompose(
        CompletableFuture<T> cf, Function<? super T, ? extends CompletionStage<U>> fn) {
        Hand hand = fn == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.thenCompose(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenCompose(wrapFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T, U, V> CompletableFuture<V> thenCombine(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfSyncHand(cf, other, false);
        if (hand == null) return cf.thenCombine(other, fn);
        CompletableFuture<V> out;
        try {
            out = cf.thenCombine(other, wrapBiFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T, U> CompletableFuture<Void> thenAcceptBoth(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action) {
        Hand hand = other == null || action == null ? null : prepareCfSyncHand(cf, other, false);
        if (hand == null) return cf.thenAcceptBoth(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptBoth(other, wrapBiConsumer(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<Void> runAfterBoth(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfSyncHand(cf, other, false);
        if (hand == null) return cf.runAfterBoth(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterBoth(other, wrapStageRunnable(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T, U> CompletableFuture<U> applyToEither(
        CompletableFuture<T> cf, CompletionStage<? extends T> other, Function<? super T, U> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfSyncHand(cf, other, true);
        if (hand == null) return cf.applyToEither(other, fn);
        CompletableFuture<U> out;
        try {
            out = cf.applyToEither(other, wrapFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<Void> acceptEither(
        CompletableFuture<T> cf, CompletionStage<? extends T> other, Consumer<? super T> action) {
        Hand hand = other == null || action == null ? null : prepareCfSyncHand(cf, other, true);
        if (hand == null) return cf.acceptEither(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.acceptEither(other, wrapConsumer(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<Void> runAfterEither(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfSyncHand(cf, other, true);
        if (hand == null) return cf.runAfterEither(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterEither(other, wrapStageRunnable(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T, U> CompletableFuture<U> handle(
        CompletableFuture<T> cf, BiFunction<? super T, Throwable, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.handle(fn);
        CompletableFuture<U> out;
        try {
            out = cf.handle(wrapBiFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<T> whenComplete(
        CompletableFuture<T> cf, BiConsumer<? super T, ? super Throwable> action) {
        Hand hand = action == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.whenComplete(action);
        CompletableFuture<T> out;
        try {
            out = cf.whenComplete(wrapBiConsumer(hand, action));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    public static <T> CompletableFuture<T> exceptionally(
        CompletableFuture<T> cf, Function<Throwable, ? extends T> fn) {
        Hand hand = fn == null ? null : prepareCfSyncHand(cf, null, false);
        if (hand == null) return cf.exceptionally(fn);
        CompletableFuture<T> out;
        try {
            out = cf.exceptionally(wrapFunction(hand, fn));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /** exceptionallyCompose exists from JDK 12, so it is called through CF_EXCEPTIONALLY_COMPOSE. */
    public static <T> CompletableFuture<T> exceptionallyCompose(
        CompletableFuture<T> cf, Function<Throwable, ? extends CompletionStage<T>> fn) {
        Hand hand = fn == null ? null : prepareCfSyncHand(cf, null, false);
        Function<Throwable, ? extends CompletionStage<T>> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            out = (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_COMPOSE, cf, target);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /*
     * Routes signals that application code has handed work to untracked asynchronous machinery
     * (executors, queues, threads, CompletionStage callbacks, method references, Spring event
     * multicasters) into contamination of the request Window the calling thread runs inside, or else
     * of the running or recently expired job known to JobGate. Hooks filter their target, then branch
     * on the volatile armed flag: unarmed they call noteUnarmedHandOffIfInFlight and at most log
     * through FenvavikDedupAgent as unarmed traffic, while armed they log as armed traffic and
     * contaminate through noteUntrackedAsync. CompletionStage bridges send CompletableFuture receivers
     * to same-named overloads and other stages to their own methods, some invoked reflectively. Timer
     * and TimerTask cancellations are recorded in weak, identity-keyed maps purged through reference
     * queues.
      */

  // -------------------------------------------------------------------------
  // CompletionStage bridge
  // -------------------------------------------------------------------------

  /** CompletionStage bridge - async exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends T> fn, Executor executor) {
    // CompletableFuture receivers go to the same-named CompletableFuture overload, so only other
    // CompletionStage implementations are reported as untracked.
    if (cs instanceof CompletableFuture) {
      return exceptionallyAsync((CompletableFuture<T>) cs, fn, executor);
    }
    // Noted before the call, so contamination is recorded even when the method is absent and the
    // call throws.
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_ASYNC_2, cs, fn, executor);
    } catch (Throwable t) {
      // Rethrows the stage's own exception, or NoSuchMethodError, unwrapped and without a throws
      // clause.
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - async compose-exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyComposeAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyComposeAsync((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE_ASYNC_1, cs, fn);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - async compose-exception hook with executor. */
  public static <T> CompletionStage<T> stageExceptionallyComposeAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn, Executor executor) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyComposeAsync((CompletableFuture<T>) cs, fn, executor);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE_ASYNC_2, cs, fn, executor);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T, U> CompletionStage<U> stageThenApply(
      CompletionStage<T> cs, Function<? super T, ? extends U> fn) {
    if (cs instanceof CompletableFuture) {
      return thenApply((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    // thenApply is declared on every CompletionStage, so a direct call suffices; only the
    // exceptionallyAsync and exceptionallyCompose variants go through reflection.
    return cs.thenApply(fn);
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T> CompletionStage<Void> stageThenAccept(
      CompletionStage<T> cs, Consumer<? super T> action) {
    if (cs instanceof CompletableFuture) {
      return thenAccept((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenAccept(action);
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T> CompletionStage<Void> stageThenRun(
      CompletionStage<T> cs, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return thenRun((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenRun(action);
  }

  /** CompletionStage bridge - sync compose hook. */
  public static <T, U> CompletionStage<U> stageThenCompose(
      CompletionStage<T> cs, Function<? super T, ? extends CompletionStage<U>> fn) {
    if (cs instanceof CompletableFuture) {
      return thenCompose((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenCompose(fn);
  }

  /** CompletionStage bridge - sync combine hook. */
  public static <T, U, V> CompletionStage<V> stageThenCombine(
      CompletionStage<T> cs,
      CompletionStage<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {
    if (cs instanceof CompletableFuture) {
      return thenCombine((CompletableFuture<T>) cs, other, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenCombine(other, fn);
  }

  /** CompletionStage bridge - sync both-success hook. */
  public static <T, U> CompletionStage<Void> stageThenAcceptBoth(
      CompletionStage<T> cs,
      CompletionStage<? extends U> other,
      BiConsumer<? super T, ? super U> action) {
    if (cs instanceof CompletableFuture) {
      return thenAcceptBoth((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenAcceptBoth(other, action);
  }

  /** CompletionStage bridge - sync run-after-both hook. */
  public static <T> CompletionStage<Void> stageRunAfterBoth(
      CompletionStage<T> cs, CompletionStage<?> other, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return runAfterBoth((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.runAfterBoth(other, action);
  }

  /** CompletionStage bridge - sync apply-to-either hook. */
  public static <T, U> CompletionStage<U> stageApplyToEither(
      CompletionStage<T> cs,
      CompletionStage<? extends T> other,
      Function<? super T, U> fn) {
    if (cs instanceof CompletableFuture) {
      return applyToEither((CompletableFuture<T>) cs, other, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.applyToEither(other, fn);
  }

  /** CompletionStage bridge - sync accept-either hook. */
  public static <T> CompletionStage<Void> stageAcceptEither(
      CompletionStage<T> cs,
      CompletionStage<? extends T> other,
      Consumer<? super T> action) {
    if (cs instanceof CompletableFuture) {
      return acceptEither((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.acceptEither(other, action);
  }

  /** CompletionStage bridge - sync run-after-either hook. */
  public static <T> CompletionStage<Void> stageRunAfterEither(
      CompletionStage<T> cs, CompletionStage<?> other, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return runAfterEither((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.runAfterEither(other, action);
  }

  /** CompletionStage bridge - sync handle hook. */
  public static <T, U> CompletionStage<U> stageHandle(
      CompletionStage<T> cs, BiFunction<? super T, Throwable, ? extends U> fn) {
    if (cs instanceof CompletableFuture) {
      return handle((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.handle(fn);
  }

  /** CompletionStage bridge - sync whenComplete hook. */
  public static <T> CompletionStage<T> stageWhenComplete(
      CompletionStage<T> cs, BiConsumer<? super T, ? super Throwable> action) {
    if (cs instanceof CompletableFuture) {
      return whenComplete((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.whenComplete(action);
  }

  /** CompletionStage bridge - sync exceptionally hook. */
  public static <T> CompletionStage<T> stageExceptionally(
      CompletionStage<T> cs, Function<Throwable, ? extends T> fn) {
    // exceptionally is likewise called directly, unlike exceptionallyCompose below.
    if (cs instanceof CompletableFuture) {
      return exceptionally((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.exceptionally(fn);
  }

  /** CompletionStage bridge - sync compose-exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyCompose(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyCompose((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      // Same null-method and unwrapping behaviour as the async exception bridges above.
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE, cs, fn);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reflection invoker. Fails with NoSuchMethodError when the method is missing, and unwraps the
   * target's own exception on failure.
   */
  private static Object invokeCfReflect(Method m, Object target, Object... args) throws Throwable {
    // A null Method means findMethod found nothing; NoSuchMethodError matches what a direct call
    // to an absent method would raise.
    if (m == null) {
      throw new NoSuchMethodError("CompletableFuture/CompletionStage method unavailable on this JDK");
    }
    try {
      // IllegalAccessException and IllegalArgumentException from invoke itself are not caught and
      // propagate unchanged.
      return m.invoke(target, args);
    } catch (InvocationTargetException ite) {
      // Throws the target's own exception rather than the reflection wrapper; a wrapper without a
      // cause is thrown as is.
      throw ite.getCause() != null ? ite.getCause() : ite;
    }
  }

  /** Compiler trick to rethrow a checked Throwable as-is without declaring it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
    // E is inferred as RuntimeException at call sites, so checked throwables pass the compiler
    // undeclared; the return type only lets callers write throw sneakyThrow(t), since the method
    // never returns.
    throw (E) t;
  }

  // -------------------------------------------------------------------------
  // Untracked-async helpers
  // -------------------------------------------------------------------------

  /** Untracked async helper. */
  public static void noteUntrackedAsync(String reason) {
    // Public entry with zero extra tail time.
    noteUntrackedAsync(reason, 0L);
  }

  /**
   * extraTailNanos is passed unchanged to the window's contaminate or to JobGate.markUntracked.
   */
  private static void noteUntrackedAsync(String reason, long extraTailNanos) {
    // Unarmed calls return before the reason is checked, so even a null reason still reaches
    // noteUnarmedHandOffIfInFlight.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      return;
    }
    // Null or empty reasons are dropped only while armed.
    if (reason == null || reason.isEmpty()) return;
    Window inside = INSIDE.get();
    // INSIDE is per thread, so contamination lands on the window of this thread's request, which
    // may differ from current.
    if (inside != null) {
      inside.contaminate(reason, extraTailNanos);
      // The thread's window is no longer the current one: keep it lingering.
      if (inside != current) {
        retainLingering(inside, System.nanoTime());
      }
      // Returning here means a window hit never also marks a job.
      return;
    }
    // Outside any request window: route contamination to the running job,
    // or else to the tail of an expired job, if any.
    if (JobGate.runningAttribution() != null) {
      JobGate.markUntracked(reason, extraTailNanos);
      return;
    }
    String expiredJob = JobGate.expiredRunningName();
    // Example: with no running job and an expired job named sync, the job is marked with
    // job-tail:sync and the caller's reason is dropped; with neither, nothing is recorded.
    if (expiredJob != null) {
      JobGate.markUntracked("job-tail:" + expiredJob, extraTailNanos);
    }
  }

  /** Untracked async helper. */
  public static void noteIfUntrackedExecutor(Object executor) {
    // Non-Executor targets, inline executors and hooked Spring or XNIO executors are skipped
    // entirely, even while unarmed.
    if (!(executor instanceof Executor)) return;
    if (OrderedPools.isInlineExecutor(executor)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(executor)) return;
    if (ServerEntries.isHookedXnioWorker(executor)) return;
    // Unarmed: record the hand-off and log it as unarmed traffic, without contamination.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      noteExecutorHandOffOutsideWindow(executor, false);
      return;
    }
    // Inside a request window: contaminate it.
    if (INSIDE.get() != null) {
      // The reason carries the runtime class name, e.g.
      // untracked-executor:java.util.concurrent.ThreadPoolExecutor.
      noteUntrackedAsync("untracked-executor:" + executor.getClass().getName());
      return;
    }
    // Outside any request window with no running or expired job: only log
    // the hand-off. Otherwise contaminate the job attribution.
    if (JobGate.runningAttribution() == null && JobGate.expiredRunningName() == null) {
      // armedTraffic true marks this log entry as seen while armed; nothing is contaminated.
      noteExecutorHandOffOutsideWindow(executor, true);
      return;
    }
    // Reached only when a running or expired job exists; noteUntrackedAsync chooses between them.
    noteUntrackedAsync("untracked-executor:" + executor.getClass().getName());
  }

  /** Untracked async helper. */
  public static void noteIfUntrackedSubmit(Object callTarget) {
    // Accepts ExecutorService, CompletionService, or what OrderedPools judges a Spring
    // AsyncTaskExecutor; a plain Executor returns here.
    if (!(callTarget instanceof ExecutorService)
        && !(callTarget instanceof CompletionService)
        && !OrderedPools.isSpringAsyncTaskExecutor(callTarget)) {
      return;
    }
    if (OrderedPools.isInlineExecutor(callTarget)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(callTarget)) return;
    if (ServerEntries.isHookedXnioWorker(callTarget)) return;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      noteExecutorHandOffOutsideWindow(callTarget, false);
      return;
    }
    if (INSIDE.get() != null) {
      noteUntrackedAsync("untracked-executor:" + callTarget.getClass().getName());
      return;
    }
    // Outside a request window: same handling as noteIfUntrackedExecutor.
    if (JobGate.runningAttribution() == null && JobGate.expiredRunningName() == null) {
      noteExecutorHandOffOutsideWindow(callTarget, true);
      return;
    }
    noteUntrackedAsync("untracked-executor:" + callTarget.getClass().getName());
  }

  /** Untracked async helper. */
  public static void noteIfBlockingQueue(Object callTarget) {
    // Only these three queue families count; noteUntrackedAsync applies the armed check and the
    // window or job routing.
    if (callTarget instanceof BlockingQueue
        || callTarget instanceof ConcurrentLinkedQueue
        || callTarget instanceof ConcurrentLinkedDeque) {
      noteUntrackedAsync("untracked-async:blocking-queue");
    }
  }

  /** Untracked async helper. */
  public static void noteRuntimeUntrackedDispatch(String category) {
    // A null or empty category falls back to library-async, so neither the log label nor the
    // reason is empty.
    String cat = (category == null || category.isEmpty()) ? "library-async" : category;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(cat, false);
      return;
    }
    // Logged whenever armed, even when no window or job exists to receive contamination.
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(cat, true);
    // Contaminate only when a request window or a running / expired job is present.
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync("untracked-async:" + cat);
    }
  }

  private static void noteExecutorHandOffOutsideWindow(Object executor, boolean armedTraffic) {
    // A null executor skips the inline check and is still logged.
    if (executor != null && OrderedPools.isInlineExecutor(executor)) return;
    noteBackgroundWorkerOutsideWindow("untracked-async:executor-outside-window", armedTraffic);
  }

  private static void noteBackgroundWorkerOutsideWindow(String signal, boolean armedTraffic) {
    // A null or empty signal is logged as background-worker.
    String labelSignal =
        signal == null || signal.isEmpty() ? "background-worker" : signal;
    String msg = "app background worker/scheduler started outside request window (" + labelSignal + ")";
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(msg, armedTraffic);
  }

  // -------------------------------------------------------------------------
  // Untracked method-ref helpers
  // -------------------------------------------------------------------------

  private static void recordUntrackedMethodRef(String reason, String targetForLog) {
    // Shared by all method-ref hooks: log the target with the armed flag, then contaminate only
    // when a window or job can receive it.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedMethodRef(targetForLog, false);
      return;
    }
    FenvavikDedupAgent.noteObservedUntrackedMethodRef(targetForLog, true);
    // Armed method-refs with no window and no running or expired job are logged but change no
    // window or job state.
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync(reason, 0L);
    }
  }

  /** Method-ref hook for {@code Executor::execute} on a receiver instance. */
  public static void noteIfUntrackedExecutorMethodRef(Object receiver) {
    if (!(receiver instanceof Executor)) return;
    if (OrderedPools.isInlineExecutor(receiver)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(receiver)) return;
    if (ServerEntries.isHookedXnioWorker(receiver)) return;
    // The runtime class name feeds both strings, e.g. reason untracked-executor:X and log target
    // X::execute.
    String name = receiver.getClass().getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::execute");
  }

  /** Method-ref hook for {@code submit} on an executor service / completion service instance. */
  public static void noteIfUntrackedSubmitMethodRef(Object receiver) {
    if (!(receiver instanceof ExecutorService)
        && !(receiver instanceof CompletionService)
        && !OrderedPools.isSpringAsyncTaskExecutor(receiver)) {
      return;
    }
    if (OrderedPools.isInlineExecutor(receiver)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(receiver)) return;
    if (ServerEntries.isHookedXnioWorker(receiver)) return;
    String name = receiver.getClass().getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::submit");
  }

  /** Method-ref hook for {@code Executor::execute}, classified by the owner class. */
  public static void noteIfUntrackedExecutorClass(Class<?> owner) {
    if (owner == null) return;
    // Only the class-level inline check filters here; the instance checks for hooked Spring or
    // XNIO executors used by noteIfUntrackedExecutorMethodRef are not consulted.
    if (!Executor.class.isAssignableFrom(owner)) return;
    if (OrderedPools.isInlineExecutorClass(owner)) return;
    String name = owner.getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::execute");
  }

  /**
   * Method-ref counterpart of {@code noteIfUntrackedSubmit} — classified by the owner class for
   * `ExecutorService` / `CompletionService` / Spring `AsyncTaskExecutor` types.
   */
  public static void noteIfUntrackedSubmitClass(Class<?> owner) {
    if (owner == null) return;
    // isAssignableFrom also accepts the interface types themselves, e.g. ExecutorService.class
    // passes.
    if (!(ExecutorService.class.isAssignableFrom(owner)
        || CompletionService.class.isAssignableFrom(owner)
        || OrderedPools.isSpringAsyncTaskExecutorClass(owner))) {
      return;
    }
    if (OrderedPools.isInlineExecutorClass(owner)) return;
    String name = owner.getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::submit");
  }

  /** Method-ref hook for a generic untracked async API. */
  public static void noteUntrackedAsyncMethodRef(String reason) {
    if (reason == null || reason.isEmpty()) return;
    // The logged target drops the `untracked-async:method-ref:` prefix;
    // contamination uses the full reason.
    String prefix = "untracked-async:method-ref:";
    // Example: untracked-async:method-ref:Foo.run is logged as Foo.run; a reason without the
    // prefix is logged whole.
    String api = reason.startsWith(prefix) ? reason.substring(prefix.length()) : reason;
    recordUntrackedMethodRef(reason, api);
  }

  /**
   * Notes a Spring `SimpleApplicationEventMulticaster` bound to an executor that is neither inline
   * nor hooked (or pending hook initialisation).
   */
  public static void noteSpringMulticasterTaskExecutor(Object boundExecutor) {
    if (boundExecutor == null) return;
    if (OrderedPools.isInlineExecutor(boundExecutor)) return;
    // Unlike the executor hooks, an executor still pending hook initialisation is also skipped
    // here.
    if (OrderedPools.isHookedSpringExecutorOrPendingInit(boundExecutor)) return;
    String name = boundExecutor.getClass().getName();
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
          "Spring SimpleApplicationEventMulticaster with " + name, false);
      return;
    }
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
        "Spring SimpleApplicationEventMulticaster with " + name, true);
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync("untracked-executor:" + name);
    }
  }

  /** Timer lifecycle helper. */
  public static void noteTimerCancelled(Timer timer) {
    // Cancels noted while unarmed are never stored, so later lookups return null for them.
    if (timer == null || !armed) return;
    drainDeadTimerKeys();
    // putIfAbsent keeps the first cancel time, so a repeated cancel leaves it; the new key
    // registers with DEAD_TIMER_KEYS so the entry is purged once the timer is collected.
    CANCELLED_TIMERS.putIfAbsent(new WeakIdentityKey(timer, DEAD_TIMER_KEYS), System.nanoTime());
  }

  /** Timer lifecycle helper. */
  public static void noteTimerTaskCancelResult(Object task, boolean cancelledBeforeRun) {
    if (!(task instanceof TimerTask) || !armed) return;
    drainDeadTimerTaskKeys();
    // The first reported result wins; later reports for the same task are ignored.
    CANCELLED_TIMER_TASKS.putIfAbsent(
        new WeakIdentityKey(task, DEAD_TIMER_TASK_KEYS),
        new TimerCancelInfo(cancelledBeforeRun, System.nanoTime()));
  }

  private static void drainDeadTimerTaskKeys() {
    Reference<?> ref;
    // poll returns the WeakIdentityKey itself, and remove finds it because equals matches on
    // identity even after the referent is cleared.
    while ((ref = DEAD_TIMER_TASK_KEYS.poll()) != null) {
      CANCELLED_TIMER_TASKS.remove(ref);
    }
  }

  private static void drainDeadTimerKeys() {
    Reference<?> ref;
    while ((ref = DEAD_TIMER_KEYS.poll()) != null) {
      CANCELLED_TIMERS.remove(ref);
    }
  }

  private static TimerCancelInfo timerTaskCancelInfo(TimerTask task) {
    // The empty-map fast path skips both the drain and the LookupKey allocation.
    if (task == null || CANCELLED_TIMER_TASKS.isEmpty()) return null;
    drainDeadTimerTaskKeys();
    // LookupKey holds the task strongly only for this lookup and is never stored; it matches a
    // stored key whose referent is the same object.
    return CANCELLED_TIMER_TASKS.get(new LookupKey(task));
  }

  private static Long timerCancelledAtNanos(Timer timer) {
    if (timer == null || CANCELLED_TIMERS.isEmpty()) return null;
    drainDeadTimerKeys();
    // Null when this timer was never noted while armed or its entry has been purged.
    return CANCELLED_TIMERS.get(new LookupKey(timer));
  }

  private static long safeScheduledExecutionTime(TimerTask task) {
    if (task == null) return 0L;
    try {
      // Any throwable, or a null task, yields 0, so callers get a number instead of an exception.
      return task.scheduledExecutionTime();
    } catch (Throwable ignored) {
      return 0L;
    }
  }

  /** Thread-start helper. */
  public static void noteIfThread(Object startTarget) {
    if (!(startTarget instanceof Thread)) return;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      // Unarmed thread starts are only logged as background workers outside a request window.
      noteBackgroundWorkerOutsideWindow(
          "untracked-async:thread-start", false);
      return;
    }
    // Armed thread starts go to noteTrackedUntrackedAsync with the Thread itself rather than
    // straight to noteUntrackedAsync.
    noteTrackedUntrackedAsync(
        "untracked-async:thread-start",
        startTarget,
        false);
  }

  public static void trackUntrackedThread(Object thread) {
    // Delegates with a null second argument.
    trackUntrackedThread(thread, null);
  }

    /*
     * Wraps thread starts, timer and scheduler calls, and executor hand-offs so that async work begun
     * inside a request window or a job is recorded against it. While disarmed, each wrapper reports
     * the hand-off through helper calls and then delegates unchanged. While armed, scheduled commands
     * are wrapped with the caller's window and job. The returned future, thread or timer task is
     * stored as an untracked handle, either on the thread's window or in a shared queue capped at 64.
     * Submitted carriers (Hand) are indexed weakly by their returned future and by executor, so
     * remove, shutdownNow or garbage collection can settle them; the reference queues are drained
     * lazily at the start of registration and lookup calls.
      */

    /**
     * Disarmed: a non-Thread is ignored and a Thread is reported with a default sentence. Armed: a
     * Thread becomes a tracked handle; anything else is reported only by a non-empty sentence with
     * a zero duration.
     */
    public static void trackUntrackedThread(Object thread, String reportingSentence) {
        if (!armed) {
            if (!(thread instanceof Thread)) {
                return;
            }
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow(
                    reportingSentence != null ? reportingSentence : "untracked-async:thread-start", false);
            return;
        }
        if (thread instanceof Thread) {
            noteTrackedUntrackedAsync(reportingSentence, thread, true);
        } else if (reportingSentence != null && !reportingSentence.isEmpty()) {
            noteUntrackedAsync(reportingSentence, 0L);
        }
    }

    /**
     * Passes a null sentence. On the armed path the window is therefore not contaminated, and
     * outside a window the job reason falls back to "job".
     */
    public static void trackUntrackedFuture(Object future) {
        trackUntrackedFuture(future, null);
    }

    public static void trackUntrackedFuture(Object future, String reportingSentence) {
        if (!armed) {
            if (!(future instanceof Future)) {
                return;
            }
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow(reportingSentence != null ? reportingSentence : "untracked-async:schedule", false);
            return;
        }
        if (future instanceof Future) {
            noteTrackedUntrackedAsync(reportingSentence, future, true);
        } else if (reportingSentence != null && !reportingSentence.isEmpty()) {
            noteUntrackedAsync(reportingSentence, 0L);
        }
    }

    /**
     * A null handle is reduced to its sentence. Otherwise one nanoTime reading is used both as the
     * handle's start and as the sweep time.
     */
    private static void noteTrackedUntrackedAsync(String reportingSentence, Object handle,
            boolean lifecycleOperationStarted) {
        // armed is volatile and read again here, because callers may have checked it before it
        // changed.
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            return;
        }
        if (handle == null) {
            if (reportingSentence != null && !reportingSentence.isEmpty()) {
                noteUntrackedAsync(reportingSentence, 0L);
            }
            return;
        }
        long now = System.nanoTime();
        noteTrackedHandle(reportingSentence, new UntrackedHandle(handle, lifecycleOperationStarted, now), now);
    }

    /**
     * A null task is reported only by sentence. Otherwise delay and period are kept on the handle
     * through UntrackedHandle.forTimerTask.
     */
    private static void noteTrackedTimerTask(Timer timer, TimerTask task, long delayMillis,
            long periodMillis, boolean periodic) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            return;
        }
        if (task == null) {
            noteUntrackedAsync("untracked-async:timer", 0L);
            return;
        }
        long now = System.nanoTime();
        UntrackedHandle handle = UntrackedHandle.forTimerTask(timer, task, delayMillis, periodMillis, periodic, now);
        noteTrackedHandle("untracked-async:timer", handle, now);
    }

    // Inside a window the handle belongs to that window; otherwise it is attributed to the
    // running (or expired) job, or reported as background work.
    private static void noteTrackedHandle(String reportingSentence, UntrackedHandle handle, long now) {
        // The thread's own window takes precedence over any running job.
        Window window = INSIDE.get();
        if (window != null) {
            if (reportingSentence != null && !reportingSentence.isEmpty()) {
                // Only a non-empty sentence contaminates the window; the handle is added either
                // way.
                window.contaminateTracked(reportingSentence);
            }
            window.addUntrackedHandle(handle, now);
            // A window that is no longer current is kept lingering while it holds the handle.
            if (window != current) {
                retainLingering(window, now);
            }
            return;
        }
        String reason = reportingSentence;
        // With no window on this thread, a running job claims the handle and it goes into the
        // shared queue.
        JobGate.Attribution job = JobGate.runningAttribution();
        if (job != null) {
            if (reason != null && !reason.isEmpty()) {
                JobGate.markUntrackedWindowOnly(reason);
            }
            // A shared field where the last writer wins. A null or empty sentence is stored as
            // "job".
            externalUntrackedTailReason = reason != null && !reason.isEmpty() ? reason : "job";
            // A full queue falls back to a time-bounded external tail.
            boolean capped = !addHandleToQueue(EXTERNAL_UNTRACKED_HANDLES, handle, now);
            // A full queue is reported as an overflow. The reason then falls back to a tail
            // bounded by maxLingeringNanos instead of a live handle.
            if (capped) {
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "untracked async handle queue overflow (>64 live handles)", true);
            }
            if (capped) {
                noteExternalUntrackedTail(reason, maxLingeringNanos);
            }
            return;
        }
        // With no running job, a job that has expired still claims the handle. For example, an
        // expired job named "sync" yields the reason "job-tail:sync".
        String expired = JobGate.expiredRunningName();
        if (expired != null) {
            String jobReason = "job-tail:" + expired;
            JobGate.markUntrackedWindowOnly(jobReason);
            externalUntrackedTailReason = jobReason;
            boolean capped = !addHandleToQueue(EXTERNAL_UNTRACKED_HANDLES, handle, now);
            if (capped) {
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "untracked async handle queue overflow (>64 live handles)", true);
                noteExternalUntrackedTail(jobReason, maxLingeringNanos);
            }
            return;
        }
        // Neither a window nor a job owns the handle, so it is reported as background work with
        // the flag true, unlike the disarmed paths.
        noteBackgroundWorkerOutsideWindow(reason, true);
    }

    /**
     * Sweeps only once the size reaches 64. For example, 64 entries with 10 inactive become 54
     * after the sweep, and the new handle makes 55; if all 64 are active the method returns false
     * and nothing is added.
     */
    private static boolean addHandleToQueue(ConcurrentLinkedQueue<UntrackedHandle> queue, UntrackedHandle handle,
            long now) {
        if (queue.size() >= MAX_UNTRACKED_HANDLES) {
            sweepUntrackedHandles(queue, now);
            if (queue.size() >= MAX_UNTRACKED_HANDLES) {
                return false;
            }
        }
        queue.add(handle);
        return true;
    }

    // Drops inactive handles; returns true if any handle is still active.
    private static boolean sweepUntrackedHandles(ConcurrentLinkedQueue<UntrackedHandle> queue, long now) {
        if (queue == null || queue.isEmpty()) {
            return false;
        }
        // Removing during iteration is allowed because ConcurrentLinkedQueue iterators are weakly
        // consistent.
        boolean anyLive = false;
        for (UntrackedHandle h : queue) {
            if (h.isActive(now)) {
                anyLive = true;
            } else {
                queue.remove(h);
            }
        }
        return anyLive;
    }

    // Carries the caller's window and job into the scheduled command, unless the executor
    // already orders its tasks or the command is Comparable or already wrapped.
    private static Runnable wrapScheduledContext(ScheduledExecutorService executor, Runnable command) {
        // Comparable commands and already-wrapped ones are returned as they are, so a command is
        // never wrapped twice.
        if (!armed || command == null || command instanceof Comparable
                || command instanceof ScheduledContextRunnable) {
            return command;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        // There is neither a window nor a job to carry, so wrapping would add nothing.
        if (window == null && job == null) {
            return command;
        }
        if (OrderedPools.orders(executor)) {
            return command;
        }
        return new ScheduledContextRunnable(window, job, command);
    }

    /**
     * Callable twin of the Runnable overload above, with the same skip rules.
     */
    private static <V> Callable<V> wrapScheduledContext(ScheduledExecutorService executor,
            Callable<V> callable) {
        if (!armed || callable == null || callable instanceof Comparable
                || callable instanceof ScheduledContextCallable) {
            return callable;
        }
        Window window = INSIDE.get();
        JobGate.Attribution job = currentOrExpiredJob(window);
        if (window == null && job == null) {
            return callable;
        }
        if (OrderedPools.orders(executor)) {
            return callable;
        }
        return new ScheduledContextCallable<V>(window, job, callable);
    }

    public static ScheduledFuture<?> schedule(ScheduledExecutorService executor,
            Runnable command, long delay, TimeUnit unit) {
        // Disarmed: report the hand-off and schedule without wrapping or tracking.
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.schedule(command, delay, unit);
        }
        // The command is wrapped before scheduling and the future recorded afterwards, so nothing
        // is tracked if schedule throws. The tracked future is the one returned for the wrapped
        // command.
        ScheduledFuture<?> future = executor.schedule(wrapScheduledContext(executor, command), delay, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", future, true);
        return future;
    }

    public static <V> ScheduledFuture<V> schedule(ScheduledExecutorService executor,
            Callable<V> callable, long delay, TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.schedule(callable, delay, unit);
        }
        ScheduledFuture<V> future = executor.schedule(wrapScheduledContext(executor, callable), delay, unit);
        // The ScheduledFuture is recorded as a handle with lifecycle started set, just as in the
        // Runnable overload.
        noteTrackedUntrackedAsync("untracked-async:schedule", future, true);
        return future;
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(ScheduledExecutorService executor,
            Runnable command, long initialDelay, long period, TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
        }
        // Periodic futures are tracked the same way as one-shot ones; the handle's own isActive
        // decides how long they count.
        ScheduledFuture<?> future = executor.scheduleAtFixedRate(wrapScheduledContext(executor, command), initialDelay, period, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", future, true);
        return future;
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(ScheduledExecutorService executor,
            Runnable command, long initialDelay, long delay, TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }
        ScheduledFuture<?> future = executor.scheduleWithFixedDelay(wrapScheduledContext(executor, command), initialDelay, delay, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", future, true);
        return future;
    }

    // Milliseconds from now until the given time, never negative.
    private static long dateDelayMillis(Date time) {
        // A null time counts as due immediately.
        if (time == null) {
            return 0L;
        }
        // For example, a time 1500 ms ahead gives 1500, and a time already past gives 0.
        long delay = time.getTime() - System.currentTimeMillis();
        return delay > 0L ? delay : 0L;
    }

    public static void timerSchedule(Timer timer, TimerTask task, long delay) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.schedule(task, delay);
            return;
        }
        // The task is scheduled first, so one the Timer rejects, for example on a cancelled timer,
        // throws before it is recorded.
        timer.schedule(task, delay);
        noteTrackedTimerTask(timer, task, delay, 0L, false);
    }

    public static void timerSchedule(Timer timer, TimerTask task, Date time) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.schedule(task, time);
            return;
        }
        // The delay is taken from the clock just before scheduling, so the recorded delay matches
        // the requested date.
        long delay = dateDelayMillis(time);
        timer.schedule(task, time);
        noteTrackedTimerTask(timer, task, delay, 0L, false);
    }

    public static void timerSchedule(Timer timer, TimerTask task, long delay, long period) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.schedule(task, delay, period);
            return;
        }
        timer.schedule(task, delay, period);
        // A period with periodic=true lets the handle treat the task as recurring rather than
        // one-shot.
        noteTrackedTimerTask(timer, task, delay, period, true);
    }

    public static void timerSchedule(Timer timer, TimerTask task, Date firstTime, long period) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.schedule(task, firstTime, period);
            return;
        }
        long delay = dateDelayMillis(firstTime);
        timer.schedule(task, firstTime, period);
        noteTrackedTimerTask(timer, task, delay, period, true);
    }

    public static void timerScheduleAtFixedRate(Timer timer, TimerTask task, long delay, long period) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.scheduleAtFixedRate(task, delay, period);
            return;
        }
        timer.scheduleAtFixedRate(task, delay, period);
        // Fixed-rate tasks are recorded the same way as fixed-delay ones; only the Timer call
        // differs.
        noteTrackedTimerTask(timer, task, delay, period, true);
    }

    public static void timerScheduleAtFixedRate(Timer timer, TimerTask task, Date firstTime, long period) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:timer", false);
            timer.scheduleAtFixedRate(task, firstTime, period);
            return;
        }
        long delay = dateDelayMillis(firstTime);
        timer.scheduleAtFixedRate(task, firstTime, period);
        noteTrackedTimerTask(timer, task, delay, period, true);
    }

    /**
     * Reported whether or not the gate is armed, and never wrapped or tracked; the call blocks
     * until one task returns.
     */
    public static <T> T invokeAny(ExecutorService executor,
            Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
        noteUntrackedAsync("untracked-async:invokeAny");
        return executor.invokeAny(tasks);
    }

    public static <T> T invokeAny(ExecutorService executor,
            Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        noteUntrackedAsync("untracked-async:invokeAny");
        return executor.invokeAny(tasks, timeout, unit);
    }

    /**
     * The thread is started before it is recorded, so a thread whose start() throws is never
     * tracked.
     */
    public static void startThread(Thread thread) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:thread-start", false);
            thread.start();
            return;
        }
        thread.start();
        noteTrackedUntrackedAsync("untracked-async:thread-start", thread, true);
    }

    // Removes the task, or the Handed carrier wrapping it, and releases its pending hand-off.
    public static boolean remove(ThreadPoolExecutor executor, Runnable task) {
        // A direct hit means the queued object was the task itself, such as a future returned by
        // submit. Its Hand is then found by identity in PENDING_BY_FUTURE and released.
        if (executor.remove(task)) {
            Hand h = takeFutureHand(task);
            if (h != null) {
                h.releaseIfPending();
            }
            return true;
        }
        // Falls back to scanning only if this executor has pending carriers. It matches a Handed
        // whose wrapped task is the identical object.
        if (task == null || !hasPendingForExecutor(executor)) {
            return false;
        }
        for (Runnable entry : executor.getQueue()) {
            if (entry instanceof Handed) {
                Handed item = (Handed) entry;
                if (item.task == task && executor.remove(item)) {
                    item.releaseIfPending();
                    return true;
                }
            }
        }
        return false;
    }

    // Returns the never-started tasks with Handed carriers unwrapped, releasing every pending hand-off.
    public static List<Runnable> shutdownNow(ExecutorService executor) {
        // Everything still pending for the executor is released first; then each returned task is
        // settled by its carrier or by its future link.
        List<Runnable> tasks = executor.shutdownNow();
        releaseAllPendingForExecutor(executor);
        if (tasks == null || tasks.isEmpty()) {
            return tasks;
        }
        // The copy is made only at the first carrier found, so the original list is returned
        // untouched when none are present.
        List<Runnable> unwrapped = null;
        for (int i = 0; i < tasks.size(); i++) {
            Runnable task = tasks.get(i);
            if (task instanceof Handed) {
                Handed item = (Handed) task;
                item.releaseIfPending();
                if (unwrapped == null) {
                    unwrapped = new ArrayList<Runnable>(tasks);
                }
                // The carrier is replaced by the caller's task, so the returned list holds what
                // was originally submitted.
                unwrapped.set(i, item.task);
            } else {
                Hand future = takeFutureHand(task);
                if (future != null) {
                    future.releaseIfPending();
                }
            }
        }
        return unwrapped != null ? unwrapped : tasks;
    }

    // A collected Hand still registered for an executor settles its window exactly once.
    private static void drainDeadHands() {
        Reference<? extends Hand> hr;
        while ((hr = DEAD_HANDS.poll()) != null) {
            HandRef ref = (HandRef) hr;
            // set.remove succeeds for only one caller. Together with the released flag, this keeps
            // done() from running twice when releaseAllPendingForExecutor races this drain.
            if (ref.set.remove(ref) && !ref.released) {
                ref.released = true;
                done(ref.window);
            }
        }
    }

    private static void drainDeadExecutorKeys() {
        Reference<?> ref;
        while ((ref = DEAD_EXECUTOR_KEYS.poll()) != null) {
            // The cleared key still equals itself by identity, so this removes its entry even
            // though its referent is gone.
            PENDING_BY_EXECUTOR.remove(ref);
        }
    }

    private static void drainDeadFutureKeys() {
        Reference<?> ref;
        while ((ref = DEAD_FUTURE_KEYS.poll()) != null) {
            PENDING_BY_FUTURE.remove(ref);
        }
    }

    private static boolean hasPendingForExecutor(Executor executor) {
        // The empty-map check skips allocating a probe on the common path.
        if (executor == null || PENDING_BY_EXECUTOR.isEmpty()) {
            return false;
        }
        Set<HandRef> pending = PENDING_BY_EXECUTOR.get(new LookupKey(executor));
        return pending != null && !pending.isEmpty();
    }

    private static void registerForExecutor(Executor executor, Object injected, Object target) {
        drainDeadHands();
        drainDeadExecutorKeys();
        // injected == target means no carrier was substituted, so there is nothing to register.
        if (executor == null || injected == target || !(injected instanceof Hand)) {
            return;
        }
        Hand h = (Hand) injected;
        if (h.window == null || h.isReleased()) {
            return;
        }
        try {
            LookupKey probe = new LookupKey(executor);
            Set<HandRef> pending = PENDING_BY_EXECUTOR.get(probe);
            // putIfAbsent settles concurrent first registrations: the loser adopts the winner's
            // set. The weak key does not keep the executor alive.
            if (pending == null) {
                Set<HandRef> fresh = ConcurrentHashMap.<HandRef>newKeySet();
                Set<HandRef> existing = PENDING_BY_EXECUTOR.putIfAbsent(
                        new WeakIdentityKey(executor, DEAD_EXECUTOR_KEYS), fresh);
                pending = existing != null ? existing : fresh;
            }
            // The ref is weak so the pending set does not keep the Hand alive. If the Hand is
            // collected, the ref reaches DEAD_HANDS and its window is settled there.
            HandRef ref = new HandRef(h, DEAD_HANDS, pending, h.window);
            pending.add(ref);
            h.executorRef = ref;
            // The hand may have been released while it was being registered.
            if (h.isReleased()) {
                ref.released = true;
                h.executorRef = null;
                pending.remove(ref);
            }
        } catch (Throwable t) {
            // Registration is best-effort and must not break the submit.
        }
    }

    private static void releaseAllPendingForExecutor(Executor executor) {
        drainDeadHands();
        drainDeadExecutorKeys();
        if (executor == null) {
            return;
        }
        // The whole set is detached first, so later registrations for this executor start a fresh
        // set.
        Set<HandRef> pending = PENDING_BY_EXECUTOR.remove(new LookupKey(executor));
        if (pending == null) {
            return;
        }
        // Live hands go through releaseIfPending; hands already collected settle their window
        // directly, guarded like drainDeadHands.
        for (HandRef ref : pending) {
            Hand h = ref.get();
            if (h != null) {
                h.releaseIfPending();
                continue;
            }
            if (pending.remove(ref) && !ref.released) {
                ref.released = true;
                done(ref.window);
            }
        }
        // Drops any refs left after the loop.
        pending.clear();
    }

    // Links the result of a submit() to the hand-off carrier that was submitted in place of the task.
    public static void submitted(Object result, Object injected, Object target) {
        // CompletableFutures go to attachCompletionRelease and other Futures are indexed; any
        // other result is ignored.
        if (result instanceof CompletableFuture) {
            attachCompletionRelease((CompletableFuture<?>) result, injected, target);
        } else if (result instanceof Future) {
            trackSubmitted((Future<?>) result, injected, target);
        }
    }

    private static boolean isFutureTerminated(Future<?> future) {
        // A null future is treated as finished, so the carrier is released instead of indexed.
        if (future == null) {
            return true;
        }
        try {
            return future.isCancelled() || future.isDone();
        } catch (Throwable ignored) {
            // A future that throws when queried is treated as still running, so tracking goes
            // ahead.
            return false;
        }
    }

    private static void trackSubmitted(Future<?> future, Object injected, Object target) {
        drainDeadFutureKeys();
        if (future == null || injected == target || !(injected instanceof Hand)) {
            return;
        }
        Hand h = (Hand) injected;
        if (h.window == null || h.isStartedOrReleased()) {
            return;
        }
        // The task already finished or was cancelled, so the carrier is released now rather than
        // indexed.
        if (isFutureTerminated(future)) {
            h.releaseIfPending();
            return;
        }
        h.window.track(h, future);
        // Re-checked after each step: the task may start or be released concurrently.
        if (h.isStartedOrReleased()) {
            h.window.untrack(h);
            return;
        }
        // Both the key and the value are weak, so the map keeps neither the future nor the Hand
        // alive.
        WeakIdentityKey key = new WeakIdentityKey(future, DEAD_FUTURE_KEYS);
        PENDING_BY_FUTURE.put(key, new WeakReference<Hand>(h));
        h.futureKey = key;
        // A third check: if the Hand started or was released after being indexed, its map entry is
        // cleared again.
        if (h.isStartedOrReleased()) {
            h.clearFutureKey();
        }
    }

    /**
     * One-shot: the entry is removed as it is read. The result is null when there is no entry or
     * when the Hand was already collected.
     */
    private static Hand takeFutureHand(Object future) {
        drainDeadFutureKeys();
        if (future == null || PENDING_BY_FUTURE.isEmpty()) {
            return null;
        }
        WeakReference<Hand> ref = PENDING_BY_FUTURE.remove(new LookupKey(future));
        return ref == null ? null : ref.get();
    }

    /*
     * Tracks asynchronous work in per-test windows so that each test can learn whether stray work from
     * earlier tests or background jobs may overlap it. open() installs a fresh current window and
     * contaminates it when it finds such earlier work: requests in flight before arming, a recent
     * unarmed hand-off, an external untracked tail, or LINGERING windows still busy. awaitWindow()
     * swaps the current window out and waits up to a timeout for its running count to reach zero,
     * parking the calling thread until done() wakes it. Windows still busy afterwards stay in
     * LINGERING so later opens report them once as tails. All state is static and shared between the
     * worker threads and the thread calling open/await.
      */

    /**
     * Acts only when handed is a Hand substituted for the task. If whenComplete itself throws, the
     * hand is released at once so its count cannot stay raised. whenComplete fires on normal,
     * exceptional and cancelled completion alike.
     */
    private static void attachCompletionRelease(CompletableFuture<?> cf, Object handed, Object task) {
        if (cf != null && handed != task && handed instanceof Hand) {
            Hand hand = (Hand)handed;
            registerStageHand(hand);
            try {
                cf.whenComplete((result, error) -> hand.onFutureCompleted());
            }
            catch (Throwable t) {
                hand.onFutureCompleted();
            }
        }
    }

    /**
     * Releases a substituted Hand whose task will never run. Passing the raw task (handed == task)
     * does nothing.
     */
    public static void dropped(Object handed, Object task) {
        if (handed != task && handed instanceof Hand) {
            ((Hand)handed).releaseIfPending();
        }
    }

    /**
     * Only the transition to zero wakes the waiter. The field is read once into a local because
     * the waiting thread clears it in its finally block. If unpark comes before the waiter parks,
     * the permit makes its next park return at once, so the wakeup is not lost.
     */
    private static void done(Window window) {
        if (window.running.decrementAndGet() == 0) {
            Thread waiter = window.waiter;
            if (waiter != null) {
                LockSupport.unpark(waiter);
            }
        }
    }

    static boolean open() {
        return open(null, null, 0L, null);
    }

    static boolean open(String testId, String prevActiveTestId) {
        return open(testId, prevActiveTestId, 0L, null);
    }

    static boolean open(String testId, String prevActiveTestId, long preWindowDrainNanos) {
        return open(testId, prevActiveTestId, preWindowDrainNanos, null);
    }

    /**
     * waitedOut[0], when given, reports whether either drain actually waited. A negative
     * preWindowDrainNanos is treated as zero.
     */
    static boolean open(String testId, String prevActiveTestId, long preWindowDrainNanos, boolean[] waitedOut) {
        Window prev;
        Window next;
        boolean noPrevTest;
        long now;
        boolean waited;
        arm();
        drainDeadHands();
        // A null or empty previous id means no named test was active before this window.
        noPrevTest = prevActiveTestId == null || prevActiveTestId.isEmpty();
        long remainingDrainNanos = Math.max(0L, preWindowDrainNanos);
        waited = false;
        // The unarmed drain runs at most until one timeout leaves requests behind, and only when
        // no named test preceded this one.
        if (remainingDrainNanos > 0L && noPrevTest && !unarmedDrainAttempted && UNARMED_IN_FLIGHT.sum() > 0L) {
            long drainStart = System.nanoTime();
            boolean drainedUnarmed = drainUnarmed(remainingDrainNanos);
            // drainUnarmed returns true whenever it entered the wait, even if it timed out.
            if (drainedUnarmed) {
                waited = true;
                if (UNARMED_IN_FLIGHT.sum() > 0L) {
                    unarmedDrainAttempted = true;
                }
                // Example: a 500 ms budget with a 120 ms unarmed drain leaves 380 ms for the
                // pre-window drain below.
                long elapsed = Math.max(0L, System.nanoTime() - drainStart);
                remainingDrainNanos = Math.max(0L, remainingDrainNanos - elapsed);
            }
        }
        now = System.nanoTime();
        next = new Window(testId);
        // The first two cases always mark the flag consumed. The third fires only while it is
        // still false, so it fires at most once.
        if (UNARMED_IN_FLIGHT.sum() > 0L) {
            pendingArmedMidFlight = false;
            ARMED_MID_FLIGHT_CONSUMED.set(true);
            next.contaminate("armed-mid-flight");
        } else if (lastUnarmedHandOffNanos != 0L && now - lastUnarmedHandOffNanos < untrackedTailWindowNanos) {
            pendingArmedMidFlight = false;
            ARMED_MID_FLIGHT_CONSUMED.set(true);
            next.contaminate("armed-mid-flight");
        } else if ((pendingArmedMidFlight || unarmedEntered) && ARMED_MID_FLIGHT_CONSUMED.compareAndSet(false, true)) {
            pendingArmedMidFlight = false;
            next.contaminate("armed-mid-flight");
        }
        prev = current;
        // Drains only an anonymous previous window. current is swapped to a fresh anonymous window
        // first, so work entering during the drain is not counted in prev. That fresh window then
        // becomes prev for the inspection below.
        if (remainingDrainNanos > 0L && prev != null && prev.testId == null && noPrevTest) {
            prev.sweepCancelledFutures();
            if (prev.running.get() > 0) {
                current = new Window(null);
                if (drainPreWindow(prev, remainingDrainNanos)) {
                    waited = true;
                }
                now = System.nanoTime();
                inspectAndRetainPrev(prev, null, now);
                prev = current;
            }
        }
        if (waitedOut != null && waitedOut.length > 0) {
            waitedOut[0] = waited;
        }
        // From here on current is next, so prev can be inspected without new entries landing in
        // it.
        current = next;
        inspectAndRetainPrev(prev, prevActiveTestId, now);
        // A named previous test always contaminates, whether or not its work is still running.
        if (prevActiveTestId != null && !prevActiveTestId.isEmpty()) {
            next.contaminate("tail:" + prevActiveTestId);
        }
        // The pending flag is consumed here. The expiry is cleared only once reached, so a future
        // expiry also contaminates later opens.
        if (externalUntrackedTailPending || sweepUntrackedHandles(EXTERNAL_UNTRACKED_HANDLES, now) || externalUntrackedTailExpiresAtNanos != 0L && now - externalUntrackedTailExpiresAtNanos < 0L) {
            String extReason = externalUntrackedTailReason;
            next.contaminate("tail:" + (extReason != null && !extReason.isEmpty() ? extReason : "job"));
            externalUntrackedTailPending = false;
            if (externalUntrackedTailExpiresAtNanos != 0L && now - externalUntrackedTailExpiresAtNanos >= 0L) {
                externalUntrackedTailExpiresAtNanos = 0L;
            }
        }
        // Each busy lingering window is reported as a tail. A window is dropped only when it is
        // idle, its cut has been reported and its blind tail has expired.
        for (Window lingering : LINGERING) {
            boolean untrackedActive;
            lingering.sweepCancelledFutures();
            // Example: lingering since T and now T+31 s gives expired, so a leftover running count
            // alone no longer keeps it running.
            boolean lingeringExpired = lingering.lingeringSinceNanos != 0L && now - lingering.lingeringSinceNanos >= maxLingeringNanos;
            boolean aliveHandles = lingering.hasAliveUntrackedHandles(now);
            boolean stillRunning = lingering.executing.get() > 0 || aliveHandles || !lingeringExpired && (lingering.running.get() > 0 || lingering.untrackedHandlesOverflowed);
            // A cut window is reported exactly once.
            boolean reportCut = lingering.wasCut && !lingering.cutReportedOnce;
            untrackedActive = lingering.hasBlindUntrackedAsync && (!lingering.untrackedTailReportedOnce || now - lingering.untrackedTailExpiresAtNanos < 0L);
            if (stillRunning || reportCut || untrackedActive) {
                next.contaminate("tail:" + lingering.label());
                if (reportCut) {
                    lingering.cutReportedOnce = true;
                }
                if (lingering.hasBlindUntrackedAsync) {
                    lingering.untrackedTailReportedOnce = true;
                }
            }
            boolean cutDone = !lingering.wasCut || lingering.cutReportedOnce;
            boolean untrackedDone = !lingering.hasBlindUntrackedAsync || lingering.untrackedTailReportedOnce && now - lingering.untrackedTailExpiresAtNanos >= 0L;
            if (stillRunning || !cutDone || !untrackedDone) continue;
            LINGERING.remove(lingering);
            // Re-checks after removal and puts the window back if executing work, alive handles or
            // an unexpired blind tail appeared in between.
            if (lingering.executing.get() <= 0 && !lingering.hasAliveUntrackedHandles(now) && (!lingering.hasBlindUntrackedAsync || now - lingering.untrackedTailExpiresAtNanos >= 0L)) continue;
            LINGERING.add(lingering);
        }
        return next.hasOpeningTail();
    }

    /**
     * Returns false only when there was nothing to wait for. Timeout and interrupt both return
     * true and leave the interrupt flag set. The loop re-checks the count after every wakeup,
     * including spurious ones.
     */
    private static boolean drainUnarmed(long timeoutNanos) {
        if (timeoutNanos > 0L && UNARMED_IN_FLIGHT.sum() > 0L) {
            unarmedWaiter = Thread.currentThread();
            try {
                long deadline = System.nanoTime() + timeoutNanos;
                while (UNARMED_IN_FLIGHT.sum() > 0L) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0L || Thread.currentThread().isInterrupted()) {
                        return true;
                    }
                    LockSupport.parkNanos(RequestGate.class, left);
                }
            } finally {
                unarmedWaiter = null;
            }
            return true;
        }
        return false;
    }

    /**
     * Same result rules as drainUnarmed. Dead hands and cancelled futures are swept on each pass
     * because they never call done().
     */
    private static boolean drainPreWindow(Window window, long timeoutNanos) {
        if (timeoutNanos <= 0L) {
            return false;
        }
        window.sweepCancelledFutures();
        if (window.running.get() <= 0) {
            return false;
        }
        window.waiter = Thread.currentThread();
        try {
            long deadline = System.nanoTime() + timeoutNanos;
            while (window.running.get() > 0) {
                drainDeadHands();
                window.sweepCancelledFutures();
                if (window.running.get() <= 0) {
                    return true;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0L || Thread.currentThread().isInterrupted()) {
                    return true;
                }
                // Example: 300 ms left with pending futures gives a 10 ms park. Without pending
                // futures it parks the full 300 ms.
                long waitNanos = window.hasPendingFutures() ? Math.min(left, FUTURE_SWEEP_INTERVAL_NANOS) : left;
                LockSupport.parkNanos(RequestGate.class, waitNanos);
            }
        } finally {
            window.waiter = null;
        }
        return true;
    }

    /**
     * Keeps a replaced window that still has work or untracked async activity. An anonymous window
     * borrows the previous test id as its fallback, and a blind tail gets its expiry started if
     * none is set.
     */
    private static void inspectAndRetainPrev(Window prev, String prevActiveTestId, long now) {
        if (prev == null) {
            return;
        }
        prev.sweepCancelledFutures();
        boolean prevRunning = prev.running.get() > 0;
        boolean prevAliveHandles = prev.hasAliveUntrackedHandles(now);
        boolean prevBlindUntracked = prev.hasBlindUntrackedAsync;
        if (prevRunning || prevAliveHandles || prevBlindUntracked || prev.untrackedHandlesOverflowed) {
            if (prev.testId == null && prevActiveTestId != null && !prevActiveTestId.isEmpty()) {
                prev.fallbackId = prevActiveTestId;
            }
            if (prevBlindUntracked && prev.untrackedTailExpiresAtNanos == 0L) {
                prev.extendUntrackedTail(now, 0L);
            }
            retainLingering(prev, now);
        }
    }

    /**
     * Records the first lingering time only once. When the set is full, finished windows are
     * pruned with the same rules open uses. If it is still at 64, this window is not tracked.
     */
    private static void retainLingering(Window window, long now) {
        if (window.lingeringSinceNanos == 0L) {
            window.lingeringSinceNanos = now;
        }
        if (LINGERING.contains(window)) {
            return;
        }
        if (LINGERING.size() >= MAX_LINGERING) {
            for (Window existing : LINGERING) {
                existing.sweepCancelledFutures();
                boolean lingeringExpired = existing.lingeringSinceNanos != 0L && now - existing.lingeringSinceNanos >= maxLingeringNanos;
                boolean aliveHandles = existing.hasAliveUntrackedHandles(now);
                boolean stillRunning = existing.executing.get() > 0 || aliveHandles || !lingeringExpired && (existing.running.get() > 0 || existing.untrackedHandlesOverflowed);
                boolean cutDone = !existing.wasCut || existing.cutReportedOnce;
                boolean untrackedDone = !existing.hasBlindUntrackedAsync || existing.untrackedTailReportedOnce && now - existing.untrackedTailExpiresAtNanos >= 0L;
                if (stillRunning || !cutDone || !untrackedDone) continue;
                LINGERING.remove(existing);
                if (existing.executing.get() <= 0 && !existing.hasAliveUntrackedHandles(now) && (!existing.hasBlindUntrackedAsync || now - existing.untrackedTailExpiresAtNanos >= 0L)) continue;
                LINGERING.add(existing);
            }
            if (LINGERING.size() >= MAX_LINGERING) {
                return;
            }
        }
        LINGERING.add(window);
    }

    /**
     * Sweeps first so dead hands and cancelled futures do not inflate the count.
     */
    static int running() {
        drainDeadHands();
        Window window = current;
        window.sweepCancelledFutures();
        return window.running.get();
    }

    /**
     * Blocks up to timeoutNanos and returns true when the closed window's running count reached
     * zero.
     */
    static boolean await(long timeoutNanos) {
        return awaitWindow(timeoutNanos, true).drained;
    }

    /**
     * Same tests as open's tail checks, but it neither consumes flags nor removes windows, and
     * ignores unreported cuts.
     */
    private static boolean hasActiveLingering(long now) {
        if (UNARMED_IN_FLIGHT.sum() > 0L) {
            return true;
        }
        if (lastUnarmedHandOffNanos != 0L && now - lastUnarmedHandOffNanos < untrackedTailWindowNanos) {
            return true;
        }
        // If the external tail is pending, has alive handles or has an unexpired expiry, the
        // method returns true without scanning LINGERING.
        if (!externalUntrackedTailPending && !sweepUntrackedHandles(EXTERNAL_UNTRACKED_HANDLES, now) && (externalUntrackedTailExpiresAtNanos == 0L || now - externalUntrackedTailExpiresAtNanos >= 0L)) {
            for (Window lingering : LINGERING) {
                lingering.sweepCancelledFutures();
                boolean lingeringExpired = lingering.lingeringSinceNanos != 0L && now - lingering.lingeringSinceNanos >= maxLingeringNanos;
                boolean aliveHandles = lingering.hasAliveUntrackedHandles(now);
                boolean stillRunning = lingering.executing.get() > 0 || aliveHandles || !lingeringExpired && (lingering.running.get() > 0 || lingering.untrackedHandlesOverflowed);
                boolean untrackedActive = lingering.hasBlindUntrackedAsync && (!lingering.untrackedTailReportedOnce || now - lingering.untrackedTailExpiresAtNanos < 0L);
                if (!stillRunning && !untrackedActive) continue;
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Closes the current window by swapping in a fresh anonymous one, so later entries belong to
     * the new window.
     */
    static WindowOutcome awaitWindow(long timeoutNanos, boolean wait) {
        drainDeadHands();
        Window window = current;
        current = new Window(null);
        window.sweepCancelledFutures();
        int initialRunning = window.running.get();
        // Without waiting, drained is reported true whatever the count. A busy window is only
        // handed to LINGERING.
        if (!wait) {
            long now = System.nanoTime();
            if (window.hasBlindUntrackedAsync) {
                window.extendUntrackedTail(now, 0L);
            }
            if (initialRunning > 0 || window.hasBlindUntrackedAsync || window.hasAliveUntrackedHandles(now) || window.untrackedHandlesOverflowed) {
                retainLingering(window, now);
            }
            return new WindowOutcome(true, false, window.enteredCount.get(), window.contaminations(), hasActiveLingering(now));
        }
        // Nothing is running, so the window is retained only for untracked activity.
        if (initialRunning <= 0) {
            long now = System.nanoTime();
            if (window.hasBlindUntrackedAsync) {
                window.extendUntrackedTail(now, 0L);
            }
            if (window.hasBlindUntrackedAsync || window.hasAliveUntrackedHandles(now) || window.untrackedHandlesOverflowed) {
                retainLingering(window, now);
            }
            return new WindowOutcome(true, false, window.enteredCount.get(), window.contaminations(), hasActiveLingering(now));
        }
        boolean drained = false;
        // The waiter is set before the count is read again, so a done() reaching zero after this
        // can unpark it.
        window.waiter = Thread.currentThread();
        try {
            long deadline = System.nanoTime() + timeoutNanos;
            while (window.running.get() > 0) {
                drainDeadHands();
                window.sweepCancelledFutures();
                if (window.running.get() <= 0) {
                    drained = true;
                    break;
                }
                long left = deadline - System.nanoTime();
                if (left <= 0L || Thread.currentThread().isInterrupted()) {
                    drained = false;
                    break;
                }
                long waitNanos = window.hasPendingFutures() ? Math.min(left, FUTURE_SWEEP_INTERVAL_NANOS) : left;
                LockSupport.parkNanos(RequestGate.class, waitNanos);
            }
            // The count can reach zero between the deadline check and the break, so drained is
            // re-read here.
            if (window.running.get() <= 0) {
                drained = true;
            }
        } finally {
            window.waiter = null;
        }
        long now = System.nanoTime();
        boolean needsRetain = !drained || window.hasBlindUntrackedAsync || window.hasAliveUntrackedHandles(now) || window.untrackedHandlesOverflowed;
        if (needsRetain) {
            if (!drained) {
                // Marks the timed-out window so the next open reports it once as a cut tail.
                window.wasCut = true;
            }
            if (window.hasBlindUntrackedAsync) {
                window.extendUntrackedTail(now, 0L);
            }
            retainLingering(window, now);
        }
        return new WindowOutcome(drained, true, window.enteredCount.get(), window.contaminations(), hasActiveLingering(now));
    }

    /**
     * drained tells whether the count reached zero, waited whether blocking was requested and
     * used, and tailActiveAtEnd whether earlier work was still active when the call returned.
     */
    static final class WindowOutcome {
        final boolean drained;
        final boolean waited;
        final int enteredCount;
        final List<String> contaminations;
        final boolean tailActiveAtEnd;

        WindowOutcome(boolean drained, boolean waited, int enteredCount, List<String> contaminations, boolean tailActiveAtEnd) {
            this.drained = drained;
            this.waited = waited;
            this.enteredCount = enteredCount;
            this.contaminations = contaminations;
            this.tailActiveAtEnd = tailActiveAtEnd;
        }
    }

    /**
     * Weak references keep tracking from holding targets alive. A collected target counts as
     * inactive.
     */
    private static final class UntrackedHandle {
        private final WeakReference<Object> ref;
        private final WeakReference<Timer> timerRef;
        private final boolean alreadyStarted;
        private final long registeredAtNanos;
        private final boolean timerPeriodic;
        private final long timerExpectedFireAtNanos;
        private final long timerPeriodMillis;
        private final long timerInitialScheduledExecMillis;
        /**
         * Once a thread has been seen alive, a later non-alive state ends it without any start
         * grace.
         */
        private volatile boolean observedAlive;

        private UntrackedHandle(Object target, boolean alreadyStarted, long registeredAtNanos) {
            this(target, null, alreadyStarted, registeredAtNanos, false, 0L, 0L, 0L);
        }

        private UntrackedHandle(Object target, Timer timer, boolean alreadyStarted, long registeredAtNanos, boolean timerPeriodic, long timerExpectedFireAtNanos, long timerPeriodMillis, long timerInitialScheduledExecMillis) {
            this.ref = new WeakReference<Object>(target);
            this.timerRef = timer == null ? null : new WeakReference<Timer>(timer);
            this.alreadyStarted = alreadyStarted;
            this.registeredAtNanos = registeredAtNanos;
            this.timerPeriodic = timerPeriodic;
            this.timerExpectedFireAtNanos = timerExpectedFireAtNanos;
            this.timerPeriodMillis = timerPeriodMillis;
            this.timerInitialScheduledExecMillis = timerInitialScheduledExecMillis;
        }

        /**
         * A non-positive delay is treated as zero and a non-positive period as 1 ms. The initial
         * scheduled execution time is kept so isActive can tell whether the task ever ran.
         */
        private static UntrackedHandle forTimerTask(Timer timer, TimerTask task, long delayMillis, long periodMillis, boolean periodic, long now) {
            long safeDelayMs = delayMillis > 0L ? delayMillis : 0L;
            long delayNanos = TimeUnit.MILLISECONDS.toNanos(safeDelayMs);
            if (delayNanos < 0L) {
                delayNanos = maxLingeringNanos;
            }
            long expectedFire = now + delayNanos;
            long safePeriodMs = periodMillis > 0L ? periodMillis : 1L;
            long initialExec = safeScheduledExecutionTime(task);
            return new UntrackedHandle(task, timer, true, now, periodic, expectedFire, safePeriodMs, initialExec);
        }

        /**
         * Decides per target type whether the work still counts. Only threads, futures and timer
         * tasks can be active.
         */
        private boolean isActive(long now) {
            Object target = this.ref.get();
            if (target == null) {
                return false;
            }
            if (target instanceof Thread) {
                Thread t = (Thread)target;
                if (t.isAlive()) {
                    this.observedAlive = true;
                    return true;
                }
                // A thread that was never seen alive gets a short grace period to start
                if (!this.alreadyStarted && !this.observedAlive && t.getState() != Thread.State.TERMINATED) {
                    // Example: grace is min(50 ms, 2000 ms) = 50 ms, so a thread registered 30 ms
                    // ago still counts.
                    long grace = Math.min(HANDLE_START_GRACE_NANOS, untrackedTailWindowNanos);
                    return now - this.registeredAtNanos < grace;
                }
                return false;
            }
            if (target instanceof Future) {
                return !isFutureTerminated((Future<?>) target);
            }
            if (target instanceof TimerTask) {
                TimerTask task = (TimerTask)target;
                TimerCancelInfo cancelInfo = timerTaskCancelInfo(task);
                if (cancelInfo != null) {
                    // A cancelled one-shot task that never ran is inactive. A periodic one is
                    // inactive only if its execution time is unchanged and it was cancelled before
                    // the expected fire.
                    if (cancelInfo.cancelledBeforeRun) {
                        if (!this.timerPeriodic) {
                            return false;
                        }
                        long curExec = safeScheduledExecutionTime(task);
                        if (curExec == this.timerInitialScheduledExecMillis && cancelInfo.cancelledAtNanos - this.timerExpectedFireAtNanos < 0L) {
                            return false;
                        }
                    }
                    // Otherwise the cancellation leaves a tail lasting untrackedTailWindowNanos.
                    return now - cancelInfo.cancelledAtNanos < untrackedTailWindowNanos;
                }
                Timer t = this.timerRef == null ? null : this.timerRef.get();
                Long timerCancelledAt = t == null ? null : timerCancelledAtNanos(t);
                if (timerCancelledAt != null) {
                    // Example: expected fire at T and timer cancelled at T-100 ms is below -20 ms,
                    // so inactive. A cancel at T-10 ms keeps it active for 2 s after cancellation.
                    boolean cancelledBeforeFirstFire = timerCancelledAt - this.timerExpectedFireAtNanos < -TIMER_CANCEL_MARGIN_NANOS && (!this.timerPeriodic || safeScheduledExecutionTime(task) == this.timerInitialScheduledExecMillis);
                    if (cancelledBeforeFirstFire) {
                        return false;
                    }
                    return now - timerCancelledAt < untrackedTailWindowNanos;
                }
                if (!this.timerPeriodic) {
                    // Example: a 1000 ms delay stays active until 3000 ms after registration.
                    return now - this.timerExpectedFireAtNanos < untrackedTailWindowNanos;
                }
                if (now - this.timerExpectedFireAtNanos < 0L) {
                    return true;
                }
                long execMillis = safeScheduledExecutionTime(task);
                if (execMillis <= 0L) {
                    // With no execution time yet, the task counts for at most maxLingeringNanos
                    // after registration.
                    return now - this.registeredAtNanos < maxLingeringNanos;
                }
                long tailWindowMs = TimeUnit.NANOSECONDS.toMillis(untrackedTailWindowNanos);
                long slackMillis = Math.max(this.timerPeriodMillis * 2L, tailWindowMs);
                // Wall-clock millis are used because the scheduled execution time is in that base.
                // Example: a 500 ms period with a 2000 ms tail gives 2000 ms of slack, so the task
                // counts until 2500 ms after its last scheduled run.
                return System.currentTimeMillis() <= execMillis + this.timerPeriodMillis + slackMillis;
            }
            return false;
        }
    }

    /*
     * Binds asynchronous tasks to the request Window that was current when they were submitted, and
     * records which Windows were disturbed by work that runs late. Each task is wrapped in a Hand
     * subclass whose run, call or get first calls enter, which puts the task's Window into the
     * thread-local INSIDE, and then calls exit in a finally block. exit restores the outer Window and
     * releases the Hand. A Hand's lifecycle is a set of bit flags changed only by compare-and-set, so
     * a Hand is released once per transition into the released state. When a task's Window is not the
     * volatile static current Window, the current Window receives a "tail:" contamination reason.
     * Tasks with no Window run under a JobGate attribution instead.
      */

    /**
     * Per-request bookkeeping: execution counters, a bounded ordered list of contamination
     * reasons, and two registries created lazily (tracked futures and observed untracked handles).
     */
    private static final class Window {
        /**
         * The field updater lets the volatile futures field be installed by CAS without an
         * AtomicReference object per Window. The field name string must match the field, otherwise
         * newUpdater throws when the class initialises.
         */
        private static final AtomicReferenceFieldUpdater<Window, ConcurrentHashMap> FUTURES_UPDATER =
                AtomicReferenceFieldUpdater.newUpdater(
                        Window.class, ConcurrentHashMap.class, "futures");
        private static final AtomicReferenceFieldUpdater<Window, ConcurrentLinkedQueue> HANDLES_UPDATER =
                AtomicReferenceFieldUpdater.newUpdater(
                        Window.class, ConcurrentLinkedQueue.class, "untrackedHandles");
        /**
         * May be null, as in the initial current Window. label() then falls back.
         */
        private final String testId;
        // Label used when no test id is set.
        private volatile String fallbackId;
        private final AtomicInteger running = new AtomicInteger();
        /**
         * Incremented on entry to a Hand or a scheduled wrapper, and decremented on the matching
         * exit or finally. It counts tasks running right now under this Window.
         */
        private final AtomicInteger executing = new AtomicInteger();
        private final AtomicInteger enteredCount = new AtomicInteger();
        private volatile Thread waiter;
        private volatile boolean wasCut;
        private volatile boolean cutReportedOnce;
        private volatile boolean hadUntrackedAsync;
        private volatile boolean hasBlindUntrackedAsync;
        // Absolute nanosecond watermark for the blind-tail cooldown. Each untracked-async
        // entry extends it; 0 = not set yet.
        private volatile long untrackedTailExpiresAtNanos;
        private volatile boolean untrackedTailReportedOnce;
        private volatile long lingeringSinceNanos;
        // Lazily created with a CAS on the first tracked future.
        private volatile ConcurrentHashMap futures;
        // Lazily created side-channel for observed untracked async handles.
        private volatile ConcurrentLinkedQueue untrackedHandles;
        /**
         * Set when addHandleToQueue refuses a handle, and never cleared in this code.
         */
        private volatile boolean untrackedHandlesOverflowed;
        // Counts track() calls; every CLAIM_SWEEP_INSERT_INTERVAL inserts trigger a
        // sweepCancelledFutures pass instead of sweeping on every insert.
        private final AtomicInteger
                insertsSinceSweep = new AtomicInteger();
        /**
         * Worked example: the 64th call to track resets the counter to 0 and runs one sweep, so a
         * sweep runs about once per 64 registrations rather than on every one.
         */
        private static final int CLAIM_SWEEP_INSERT_INTERVAL = 64;
        /**
         * Used for duplicate detection only. contamOrder keeps insertion order, and contamCount
         * bounds both collections.
         */
        private final Set<String> contamSet =
                ConcurrentHashMap.newKeySet();
        private final ConcurrentLinkedQueue<String> contamOrder = new ConcurrentLinkedQueue<>();
        private final AtomicInteger contamCount =
                new AtomicInteger();

        private Window(String testId) {
            this.testId = testId;
        }

        // Test id if set, else the fallback id, else "prev".
        private String label() {
            // An empty test id is treated the same as a missing one.
            if (testId != null && !testId.isEmpty()) return testId;
            String fallback = fallbackId;
            return fallback != null && !fallback.isEmpty() ? fallback : "prev";
        }

        // Moves the blind-tail watermark forward (never back) to now plus the tail window plus
        // the extra time, which is capped at maxLingeringNanos.
        private void extendUntrackedTail(long now, long extraTailNanos) {
            // The extra time is clamped into the range from 0 to maxLingeringNanos. With defaults,
            // an extra of 60 s becomes 30 s, so target is now + 2 s + 30 s. A negative extra
            // becomes 0, giving now + 2 s.
            long boundedExtra = Math.max(0L, Math.min(extraTailNanos, maxLingeringNanos));
            long target = now + untrackedTailWindowNanos + boundedExtra;
            long prev = untrackedTailExpiresAtNanos;
            // Comparing the difference rather than the raw values keeps ordering correct even if
            // System.nanoTime values wrap. A prev of 0 means unset, so the first call always
            // writes.
            if (prev == 0L || (target - prev) > 0L) {
                untrackedTailExpiresAtNanos = target;
            }
        }

        private void contaminate(String reason) {
            // Same as the two-argument form with no extra tail time, so the tail is only now plus
            // untrackedTailWindowNanos.
            contaminate(reason, 0L);
        }
        private void contaminate(String reason, long extraTailNanos) {
            // Null or empty reasons are ignored, so they never reach the reason list.
            if (reason == null || reason.isEmpty()) return;
            // Untracked-async reasons mark blind async work and extend the tail watermark.
            if (reason.startsWith("untracked-")) {
                hadUntrackedAsync = true;
                hasBlindUntrackedAsync = true;
                extendUntrackedTail(System.nanoTime(), extraTailNanos);
            }
            addContamReason(reason);
        }

        private void contaminateTracked(String reason) {
            if (reason == null || reason.isEmpty()) return;
            // Tracked work is recorded but does not extend the blind-tail watermark.
            if (reason.startsWith("untracked-")) {
                hadUntrackedAsync = true;
            }
            addContamReason(reason);
        }

        // Keeps at most 1024 distinct reasons, in insertion order.
        private void addContamReason(String reason) {
            // Cheap early exit once full. Concurrent callers can still both pass this check, which
            // the increment below resolves.
            if (contamCount.get() >= 1024) return;
            if (contamSet.add(reason)) {
                // The increment decides the winner. With count 1023 and two distinct new reasons,
                // one thread gets 1024 and keeps its reason. The other gets 1025 and rolls back
                // both the set entry and the count, so the set and the order queue stay in step.
                if (contamCount.incrementAndGet() <= 1024) {
                    contamOrder.add(reason);
                } else {
                    contamSet.remove(reason);
                    contamCount.decrementAndGet();
                }
            }
        }

        // True if any recorded reason is a tail from an earlier window or an armed-mid-flight mark.
        private boolean hasOpeningTail() {
            // Scans in insertion order over a weakly consistent iterator, so reasons added
            // concurrently may or may not be seen.
            for (String reason : contamOrder) {
                if (reason.startsWith("tail:")
                        || reason.startsWith("job-tail:")
                        || "armed-mid-flight".equals(reason)) {
                    return true;
                }
            }
            return false;
        }

        private List<String> contaminations() {
            // Returns the shared immutable empty list when there are no reasons. Otherwise it
            // returns a fresh copy that later additions do not change.
            if (contamOrder.isEmpty()) return Collections.emptyList();
            List<String> out = new ArrayList<>();
            for (String s : contamOrder) out.add(s);
            return out;
        }

        // Lazily-allocated future registry: returns null when nothing was tracked yet
        // and create is false.
        @SuppressWarnings("unchecked")
        private ConcurrentHashMap<Hand, WeakReference<Future<?>>> futuresMap(boolean create) {
            ConcurrentHashMap<Hand, WeakReference<Future<?>>> m = futures;
            if (m == null && create) {
                ConcurrentHashMap<Hand, WeakReference<Future<?>>> fresh = new ConcurrentHashMap<>();
                // If another thread installed a map first, the CAS fails and the winner's map is
                // read back. Every caller therefore shares the same map.
                if (FUTURES_UPDATER.compareAndSet(this, null, fresh)) {
                    return fresh;
                }
                return futures;
            }
            return m;
        }

        private void track(Hand hand, Future<?> future) {
            ConcurrentHashMap<Hand, WeakReference<Future<?>>> m = futuresMap(true);
            // The future is held weakly, so tracking does not keep it reachable. Once it is
            // collected, the sweep reads null for it and passes that to isFutureTerminated.
            m.put(hand, new WeakReference<>(future));
            // The reset is separate from the increment, so the interval is approximate when
            // several threads track at once.
            if (insertsSinceSweep.incrementAndGet() >= CLAIM_SWEEP_INSERT_INTERVAL) {
                insertsSinceSweep.set(0);
                sweepCancelledFutures();
            }
        }

        private void untrack(Hand hand) {
            ConcurrentHashMap<Hand, WeakReference<Future<?>>> m = futuresMap(false);
            // Does not create the map. Untracking before any track is a no-op.
            if (m != null) m.remove(hand);
        }

        private boolean hasPendingFutures() {
            ConcurrentHashMap<Hand, WeakReference<Future<?>>> m = futuresMap(false);
            return m != null && !m.isEmpty();
        }

        // Removes entries whose hand is already released, and releases and removes entries
        // whose future has terminated.
        private void sweepCancelledFutures() {
            ConcurrentHashMap<Hand, WeakReference<Future<?>>> m = futuresMap(false);
            if (m == null || m.isEmpty()) return;
            for (Map.Entry<Hand, WeakReference<Future<?>>> e : m.entrySet()) {
                Hand hand = e.getKey();
                if (hand.isReleased()) {
                    // Already released; only reclaim the stale entry.
                    m.remove(hand, e.getValue());
                    continue;
                }
                Future<?> f = e.getValue().get();
                if (isFutureTerminated(f)) {
                    // releaseIfPending releases only a Hand that never started. A started Hand's
                    // entry is still dropped here and is released later by exit.
                    hand.releaseIfPending();
                    m.remove(hand, e.getValue());
                }
            }
        }

        // Same lazy + CAS pattern as `futuresMap`.
        private ConcurrentLinkedQueue<UntrackedHandle> untrackedHandlesQueue(boolean create) {
            ConcurrentLinkedQueue<UntrackedHandle> q = untrackedHandles;
            if (q == null && create) {
                ConcurrentLinkedQueue<UntrackedHandle> fresh = new ConcurrentLinkedQueue<>();
                if (HANDLES_UPDATER.compareAndSet(this, null, fresh)) return fresh;
                return untrackedHandles;
            }
            return q;
        }

        private void addUntrackedHandle(UntrackedHandle h, long now) {
            hadUntrackedAsync = true;
            // A refused handle sets the overflow flag and is reported as an observed untracked
            // async library, while hadUntrackedAsync is already set.
            if (!addHandleToQueue(untrackedHandlesQueue(true), h, now)) {
                untrackedHandlesOverflowed = true;
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "untracked async handle queue overflow (>64 live handles)", true);
            }
        }

        // True while any side-channel handle is still alive.
        private boolean hasAliveUntrackedHandles(long now) {
            return sweepUntrackedHandles(untrackedHandlesQueue(false), now);
        }

    }

    // One submitted task, bound either to a Window or, when the window is null, to a
    // JobGate attribution.
    private abstract static class Hand {
        /**
         * Bits in state. STARTED is set by enter, EXITED by exit or release, CF_DONE when the
         * future completes, and RELEASED once cleanup is due. Several bits combine, for example
         * STARTED|EXITED|RELEASED after a normal run.
         */
        private static final int FLAG_STARTED = 1;
        private static final int FLAG_EXITED = 2;
        private static final int FLAG_CF_DONE = 4;
        private static final int FLAG_RELEASED = 8;

        private static final AtomicIntegerFieldUpdater<Hand> STATE =
                AtomicIntegerFieldUpdater.newUpdater(Hand.class, "state");

        final Window window;
        final JobGate.Attribution job;
        /**
         * When true, release needs both the task's exit and the future's completion
         * (FLAG_CF_DONE), whichever comes second.
         */
        final boolean deferRelease;
        volatile HandRef executorRef;
        /**
         * The Hand's entry in PENDING_BY_FUTURE. It is cleared when the task starts and when the
         * Hand is released.
         */
        volatile WeakIdentityKey futureKey;
        // JobGate token kept for a deferred release, exited when the hand is released.
        volatile Object deferredJobToken;
        private volatile int state;

        Hand(Window window, JobGate.Attribution job, boolean deferRelease) {
            this.window = window;
            this.job = job;
            this.deferRelease = deferRelease;
        }

        final boolean isReleased() { return (state & FLAG_RELEASED) != 0; }
        final boolean isStartedOrReleased() { return (state & (FLAG_STARTED | FLAG_RELEASED)) != 0; }

        final void clearFutureKey() {
            // Copies the key, nulls the field, then removes the entry. A concurrent second caller
            // only repeats a removal that has no effect.
            WeakIdentityKey key = futureKey;
            if (key != null) {
                futureKey = null;
                PENDING_BY_FUTURE.remove(key);
            }
        }

        /**
         * Callers invoke this only after their own CAS set FLAG_RELEASED, so it runs once per
         * transition into the released state. The Window path drops the future key, untracks the
         * Hand, unlinks executorRef from its set and calls done. The job path exits a stored
         * deferred JobGate token.
         */
        private void finishRelease() {
            if (window != null) {
                clearFutureKey();
                window.untrack(this);
                HandRef ref = executorRef;
                if (ref != null) {
                    ref.released = true;
                    executorRef = null;
                    ref.set.remove(ref);
                }
                done(window);
            } else {
                Object jobToken = deferredJobToken;
                if (jobToken != null) {
                    deferredJobToken = null;
                    JobGate.exit(jobToken);
                }
            }
        }

        final void release() {
            // A Hand with neither a Window nor a job has nothing to clean up.
            if (window == null && job == null) return;
            int s;
            do {
                s = state;
                if ((s & FLAG_RELEASED) != 0) return;
            } while (!STATE.compareAndSet(this, s, s | FLAG_EXITED | FLAG_RELEASED));
            finishRelease();
        }

        /**
         * Called when the wrapped future finishes. Without deferred release, it releases only a
         * Hand that never started, since a started Hand releases in exit.
         */
        final void onFutureCompleted() {
            if (window == null && job == null) return;
            if (!deferRelease) {
                releaseIfPending();
                return;
            }
            int s, next;
            boolean doRelease;
            do {
                s = state;
                if ((s & FLAG_RELEASED) != 0) return;
                next = s | FLAG_CF_DONE;
                // Releases now if the task never started or has already exited. Example: state
                // STARTED only becomes STARTED|CF_DONE with no release, and the later exit sees
                // CF_DONE and releases.
                doRelease = (s & FLAG_STARTED) == 0 || (s & FLAG_EXITED) != 0;
                if (doRelease) next |= FLAG_RELEASED;
            } while (!STATE.compareAndSet(this, s, next));
            if (doRelease) finishRelease();
        }

        /**
         * Releases only a Hand that has neither started nor been released. This is used for
         * futures that complete or are swept before their task runs.
         */
        final void releaseIfPending() {
            if (window == null && job == null) return;
            int s;
            do {
                s = state;
                if ((s & (FLAG_STARTED | FLAG_RELEASED)) != 0) return;
            } while (!STATE.compareAndSet(this, s, s | FLAG_RELEASED));
            finishRelease();
        }

        final Object enter() {
            if (window == null) {
                // JobGate path: mark started (clearing a pending release), then enter with the
                // submission's attribution.
                int s, next;
                // The job path marks the Hand started and clears a RELEASED bit set earlier. It
                // skips the CAS if the Hand is already started.
                do {
                    s = state;
                    if ((s & FLAG_STARTED) != 0) break;
                    next = (s & ~FLAG_RELEASED) | FLAG_STARTED;
                } while (!STATE.compareAndSet(this, s, next));
                Object jobToken = JobGate.enterAs(job);
                // A deferred Hand keeps the token so finishRelease can exit it after both the exit
                // and the future's completion.
                if (deferRelease) deferredJobToken = jobToken;
                return jobToken;
            }
            // Mark started; a hand that was already released is counted as running again.
            while (true) {
                int s = state;
                if ((s & FLAG_STARTED) != 0) break;
                if ((s & FLAG_RELEASED) != 0) {
                    // A Hand released before it started (for example by a sweep) is marked started
                    // again and counted in running. A lost CAS loops and reads the state again.
                    if (!STATE.compareAndSet(this, s, (s & ~FLAG_RELEASED) | FLAG_STARTED)) continue;
                    window.running.incrementAndGet();
                } else if (!STATE.compareAndSet(this, s, s | FLAG_STARTED)) {
                    continue;
                }
                break;
            }
            window.executing.incrementAndGet();
            // Identity comparison with the volatile current. current is read again before
            // contaminating because it may change in between. The "tail:" prefix is what
            // hasOpeningTail looks for.
            if (window != current) {
                // Work from an earlier window: keep it lingering and mark the current window.
                retainLingering(window, System.nanoTime());
                Window cur = current;
                if (cur != null && cur != window) {
                    cur.contaminate("tail:" + window.label());
                }
            }
            // Once the task is running, the Hand is no longer pending, so its future key is
            // dropped.
            clearFutureKey();
            // The previous thread-local value is returned, and exit must receive it back. Nested
            // wrappers on one thread then restore each other in stack order.
            Window outer = INSIDE.get();
            INSIDE.set(window);
            return outer;
        }

        /**
         * outer must be the value returned by enter: a JobGate token on the job path, or the
         * previous INSIDE Window otherwise.
         */
        final void exit(Object outer) {
            if (window == null) {
                if (!deferRelease) {
                    JobGate.exit(outer);
                    return;
                }
                // Deferred release: detach the thread now; release once the future has also completed.
                JobGate.detachThread(outer);
                int s, next;
                boolean doRelease;
                do {
                    s = state;
                    if ((s & FLAG_RELEASED) != 0) return;
                    next = s | FLAG_EXITED;
                    doRelease = (next & FLAG_CF_DONE) != 0;
                    if (doRelease) next |= FLAG_RELEASED;
                } while (!STATE.compareAndSet(this, s, next));
                if (doRelease) finishRelease();
                return;
            }
            window.executing.decrementAndGet();
            // A null outer removes the thread-local rather than storing null, so a pooled thread
            // keeps no Window between tasks.
            if (outer == null) INSIDE.remove();
            else INSIDE.set((Window) outer);
            if (!deferRelease) {
                // Without deferred release, exit releases immediately, which also sets
                // FLAG_EXITED.
                release();
                return;
            }
            int s, next;
            boolean doRelease;
            do {
                s = state;
                if ((s & FLAG_RELEASED) != 0) return;
                next = s | FLAG_EXITED;
                // Deferred: release only if the future already completed. Otherwise
                // onFutureCompleted releases later.
                doRelease = (next & FLAG_CF_DONE) != 0;
                if (doRelease) next |= FLAG_RELEASED;
            } while (!STATE.compareAndSet(this, s, next));
            if (doRelease) finishRelease();
        }
    }

    /**
     * Carries a Window or a job into a scheduled task without Hand state. It counts executing
     * work, contaminates the current Window for late work and restores INSIDE, but it never tracks
     * or releases.
     */
    private static final class ScheduledContextRunnable implements Runnable {
        private final Window window;
        private final JobGate.Attribution job;
        private final Runnable task;
        private ScheduledContextRunnable(Window window, JobGate.Attribution job, Runnable task) {
            this.window = window;
            this.job = job;
            this.task = task;
        }
        @Override public void run() {
            if (window != null) {
                window.executing.incrementAndGet();
                if (window != current) {
                    retainLingering(window, System.nanoTime());
                    Window cur = current;
                    if (cur != null && cur != window) cur.contaminate("tail:" + window.label());
                }
                Window outer = INSIDE.get();
                INSIDE.set(window);
                try {
                    task.run();
                } finally {
                    window.executing.decrementAndGet();
                    if (outer == null) INSIDE.remove();
                    else INSIDE.set(outer);
                }
                return;
            }
            Object jobToken = JobGate.enterAs(job);
            try {
                task.run();
            } finally {
                JobGate.exit(jobToken);
            }
        }
        /**
         * Delegates to the task so the wrapper prints like the task it wraps.
         */
        @Override public String toString() { return task.toString(); }
    }

    /**
     * The Callable counterpart of ScheduledContextRunnable, with the same Window and job handling.
     */
    private static final class ScheduledContextCallable<V> implements Callable<V> {
        private final Window window;
        private final JobGate.Attribution job;
        private final Callable<V> task;
        private ScheduledContextCallable(Window window, JobGate.Attribution job, Callable<V> task) {
            this.window = window;
            this.job = job;
            this.task = task;
        }
        @Override public V call() throws Exception {
            if (window != null) {
                window.executing.incrementAndGet();
                if (window != current) {
                    retainLingering(window, System.nanoTime());
                    Window cur = current;
                    if (cur != null && cur != window) cur.contaminate("tail:" + window.label());
                }
                Window outer = INSIDE.get();
                INSIDE.set(window);
                try {
                    return task.call();
                } finally {
                    window.executing.decrementAndGet();
                    if (outer == null) INSIDE.remove();
                    else INSIDE.set(outer);
                }
            }
            Object jobToken = JobGate.enterAs(job);
            try {
                return task.call();
            } finally {
                JobGate.exit(jobToken);
            }
        }
        @Override public String toString() { return task.toString(); }
    }

    /**
     * Opens a JobGate frame for an application session listener. Container-internal listeners
     * and listeners called inside an unarmed request are skipped. Returns a token for
     * {@link #exitSessionListener(Object)}, or null when nothing was entered.
     */
    public static Object enterSessionListener(Object listener, String eventName, boolean containerNative) {
        // Filters in this order: null listener, container-internal classes, listeners inside an
        // unarmed request, then armed state and active attribution.
        if (listener == null) return null;
        String definingClass = listener.getClass().getName();
        // The containerNative flag chooses which set is checked against the listener's runtime
        // class name.
        if (containerNative && INTERNAL_CONTAINER_SESSION_LISTENERS.contains(definingClass)) {
            return null;
        }
        if (!containerNative && INTERNAL_SERVLET_SESSION_LISTENERS.contains(definingClass)) {
            return null;
        }
        // Already covered by the enclosing unarmed frame.
        if (isInsideUnarmedRequest()) return null;
        // Example: class a.B with event "sessionCreated" gives "a.B#sessionCreated". A null or
        // empty event gives just "a.B".
        String label = eventName == null || eventName.isEmpty()
                ? definingClass
                : definingClass + "#" + eventName;
        // Not armed: report the listener and enter an unarmed frame.
        if (!armed) {
            FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                    "session listener outside request window (" + label + ")", false);
            return enterUnarmed();
        }
        // Only open a frame when no window or job attribution is active on this thread.
        if (INSIDE.get() == null && JobGate.runningAttribution() == null
                && JobGate.expiredRunningName() == null) {
            return JobGate.enter(label, "session-listener");
        }
        return null;
    }

    /**
     * A null token means enterSessionListener entered nothing, so there is nothing to exit.
     */
    public static void exitSessionListener(Object token) {
        if (token == null) return;
        JobGate.exit(token);
    }
}
