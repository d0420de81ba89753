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
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

// Tracks in-flight requests and the asynchronous work they hand off.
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
     * Short-lived strong key for get and containsKey; it is never registered with a reference
     * queue, so it never shows up in a drain loop.
     */
    private static final class LookupKey {
        private final Object target;
        private final int hash;
        private LookupKey(Object target) {
            this.target = target;
            this.hash = System.identityHashCode(target);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object obj) {
            if (this == obj) return true;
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
     * Weak reference to a pending {@link Hand}, together with the set that holds
     * it and the window it belongs to.
     */
    private static final class HandRef extends WeakReference<Hand> {
        private final Set<HandRef> set;
        private final Window window;
        private volatile boolean released;
        private HandRef(Hand referent, ReferenceQueue<Hand> queue, Set<HandRef> set, Window window) {
            super(referent, queue);
            this.set = set;
            this.window = window;
        }
    }

    /**
     * Read without locking on every enter() and sink callback; only arm() and disarm() write it.
     */
    private static volatile boolean armed = false;

    private static volatile boolean unarmedEntered = false;  // a request was entered while unarmed
    private static volatile boolean pendingArmedMidFlight = false;  // set by arm() when unarmed activity was seen before it
    /**
     * disarm() resets this to false so each arm cycle starts unconsumed.
     */
    private static final AtomicBoolean ARMED_MID_FLIGHT_CONSUMED = new AtomicBoolean(false);
    // Returned by enter() while unarmed instead of a window.
    private static final Object UNARMED_TOKEN = new Object();
    // Number of unarmed requests entered and not yet exited.
    private static final LongAdder UNARMED_IN_FLIGHT = new LongAdder();
    /**
     * Thread parked until unarmed requests drain; exitUnarmed() unparks it once the in-flight sum
     * reaches zero, and disarm() clears it.
     */
    private static volatile Thread unarmedWaiter;
    private static volatile boolean unarmedDrainAttempted = false;
    private static final Set<String> INTERNAL_CONTAINER_SESSION_LISTENERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "io.undertow.servlet.core.SessionListenerBridge",
            "org.eclipse.jetty.ee11.servlet.SessionHandler", "org.eclipse.jetty.ee10.servlet.SessionHandler",
            "org.eclipse.jetty.ee9.nested.SessionHandler", "org.eclipse.jetty.ee8.nested.SessionHandler",
            "org.apache.catalina.authenticator.SingleSignOnListener")));
    private static final Set<String> INTERNAL_SERVLET_SESSION_LISTENERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "org.apache.tomcat.websocket.server.WsSessionListener",
            "io.undertow.websockets.jsr.JsrWebSocketFilter$LogoutListener")));

    /**
     * Zero means no unarmed handoff has been noted; arm() treats any nonzero value as earlier
     * unarmed activity, and disarm() zeroes it again.
     */
    private static volatile long lastUnarmedHandOffNanos;
    /**
     * Base length of an external untracked tail, added to the current time in
     * noteExternalUntrackedTail; with the default of 2000 ms and no extra time, the deadline is
     * now plus 2 s.
     */
    static volatile long untrackedTailWindowNanos = TimeUnit.MILLISECONDS.toNanos(2000L);
    /**
     * Cap on the extra tail time: an extraTailNanos of 45 s is clamped to 30 s, and a negative one
     * to 0.
     */
    static volatile long maxLingeringNanos = TimeUnit.SECONDS.toNanos(30L);
    private static volatile boolean externalUntrackedTailPending;
    /**
     * Deadline in System.nanoTime() terms; 0 means no deadline is set.
     */
    private static volatile long externalUntrackedTailExpiresAtNanos;
    private static volatile String externalUntrackedTailReason;
    private static final ConcurrentLinkedQueue<UntrackedHandle> EXTERNAL_UNTRACKED_HANDLES = new ConcurrentLinkedQueue<>();
    private static final int MAX_UNTRACKED_HANDLES = 64;
    private static final long UNARMED_HANDOFF_THROTTLE_NANOS = TimeUnit.MILLISECONDS.toNanos(1L);
    private static final long HANDLE_START_GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    private static final long TIMER_CANCEL_MARGIN_NANOS = TimeUnit.MILLISECONDS.toNanos(20L);
    /**
     * Each of these maps is paired with a reference queue that receives its keys once the timer or
     * task is collected; disarm() clears both maps.
     */
    private static final ConcurrentHashMap<WeakIdentityKey, TimerCancelInfo> CANCELLED_TIMER_TASKS = new ConcurrentHashMap<>();
    private static final ReferenceQueue<Object> DEAD_TIMER_TASK_KEYS = new ReferenceQueue<>();
    private static final ConcurrentHashMap<WeakIdentityKey, Long> CANCELLED_TIMERS = new ConcurrentHashMap<>();
    private static final ReferenceQueue<Object> DEAD_TIMER_KEYS = new ReferenceQueue<>();

    /**
     * Immutable record of whether a timer task was cancelled before it ran and when the
     * cancellation happened.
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
     * Window that enter() binds to; it is volatile so a replacement, such as the one disarm()
     * installs, is seen by the next enter() on any thread.
     */
    private static volatile Window current = new Window(null);
    /**
     * Concurrent set of windows kept after being replaced; enter() adds to it through
     * retainLingering, and disarm() empties it.
     */
    private static final Set<Window> LINGERING = ConcurrentHashMap.newKeySet();

    // Upper bound on the number of lingering windows.
    private static final int MAX_LINGERING = 64;

    private static final Set<HandRef> PENDING_STAGES = ConcurrentHashMap.newKeySet();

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
            java.lang.reflect.Method m = type.getDeclaredMethod(name, params);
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
     * Window bound to this thread by enter(); null when the thread is outside any armed request.
     */
    private static final ThreadLocal<Window> INSIDE = new ThreadLocal<>();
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

    /**
     * Submits tasks to {@link ForkJoinPool#commonPool()} while a tracked-dispatch
     * context is active on the submitting thread.
     */
    private static final Executor TRACKED_COMMON_POOL = new Executor() {
        @Override
        public void execute(Runnable command) {
            // Raising the depth around the submission makes onServerExecutorSink return early for
            // anything it observes during this execute call; the finally restores the depth even
            // if the pool rejects the task.
            enterTrackedDispatch();
            try {
                ForkJoinPool.commonPool().execute(command);
            } finally {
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

    /** Pending Hands keyed weakly by their Future. */
    private static final ConcurrentHashMap<WeakIdentityKey, WeakReference<Hand>> PENDING_BY_FUTURE = new ConcurrentHashMap<>();
    private static final java.lang.ref.ReferenceQueue<Object> DEAD_FUTURE_KEYS = new java.lang.ref.ReferenceQueue<>();
    /** Executor -> the pending Hands submitted to it. */
    private static final ConcurrentHashMap<WeakIdentityKey, Set<HandRef>> PENDING_BY_EXECUTOR = new ConcurrentHashMap<>();
    private static final java.lang.ref.ReferenceQueue<Object> DEAD_EXECUTOR_KEYS = new java.lang.ref.ReferenceQueue<>();
    /**
     * Receives the HandRef of each Hand once it is collected; pendingByExecutorSize drains it
     * before counting.
     */
    private static final ReferenceQueue<Hand> DEAD_HANDS = new ReferenceQueue<>();
    private static final long FUTURE_SWEEP_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(10);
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
    private static final Method CF_EXCEPTIONALLY_ASYNC_1 =
            findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class);
    private static final Method CF_EXCEPTIONALLY_ASYNC_2 =
            findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class, Executor.class);
    private static final Method CF_EXCEPTIONALLY_COMPOSE_ASYNC_1 =
            findMethod(CompletableFuture.class, "exceptionallyComposeAsync", Function.class);
    private static final Method CF_EXCEPTIONALLY_COMPOSE_ASYNC_2 =
            findMethod(CompletableFuture.class, "exceptionallyComposeAsync", Function.class, Executor.class);

    private static final Method CS_EXCEPTIONALLY_COMPOSE =
            findMethod(CompletionStage.class, "exceptionallyCompose", Function.class);
    private static final Method CS_EXCEPTIONALLY_ASYNC_1 =
            findMethod(CompletionStage.class, "exceptionallyAsync", Function.class);
    private static final Method CS_EXCEPTIONALLY_ASYNC_2 =
            findMethod(CompletionStage.class, "exceptionallyAsync", Function.class, Executor.class);
    private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_1 =
            findMethod(CompletionStage.class, "exceptionallyComposeAsync", Function.class);
    private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_2 =
            findMethod(CompletionStage.class, "exceptionallyComposeAsync", Function.class, Executor.class);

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
}
