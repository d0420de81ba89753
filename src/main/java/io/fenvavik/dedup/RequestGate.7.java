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
package io.fenvavik.dedup;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

/**
 * Tracks the request Window that asynchronous work belongs to; work that outlives its
 * Window contaminates the Window that is current when it runs.
 */
public final class RequestGate {

    /**
     * When false, enterSessionListener reports the listener and opens an unarmed frame instead of
     * a JobGate frame.
     */
    private static volatile boolean armed = false;

    // Container-internal WebSocket listeners registered through the standard Servlet API.
    // Their invocations are container cleanup, not application work.
    private static final Set<String> INTERNAL_SERVLET_SESSION_LISTENERS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    "org.apache.tomcat.websocket.server.WsSessionListener",
                    "io.undertow.websockets.jsr.JsrWebSocketFilter$LogoutListener")));

    // Untracked-async blind-tail window (read live). Each untracked-async entry pushes the
    // expiry watermark to now plus this much quiet time. Default 2000 ms.
    static volatile long untrackedTailWindowNanos = TimeUnit.MILLISECONDS.toNanos(2000);

    // Cap on lingering time; also bounds the extra time an untracked-async entry may add
    // to the blind-tail watermark.
    static volatile long maxLingeringNanos = TimeUnit.SECONDS.toNanos(30);

    /**
     * Hands compare their own Window to this one by identity. Any mismatch at run time counts as
     * late work. The initial Window has no test id, so its label is "prev" unless a fallback id is
     * set.
     */
    private static volatile Window current = new Window(null);

    // Window whose work is executing on the current thread.
    private static final ThreadLocal<Window> INSIDE = new ThreadLocal<>();

    // Pending hands keyed weakly by the identity of their future.
    private static final ConcurrentHashMap<WeakIdentityKey, WeakReference<Hand>> PENDING_BY_FUTURE = new ConcurrentHashMap<>();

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
        private static final java.util.concurrent.atomic.AtomicReferenceFieldUpdater<Window, ConcurrentHashMap> FUTURES_UPDATER =
                java.util.concurrent.atomic.AtomicReferenceFieldUpdater.newUpdater(
                        Window.class, ConcurrentHashMap.class, "futures");
        private static final java.util.concurrent.atomic.AtomicReferenceFieldUpdater<Window, ConcurrentLinkedQueue> HANDLES_UPDATER =
                java.util.concurrent.atomic.AtomicReferenceFieldUpdater.newUpdater(
                        Window.class, ConcurrentLinkedQueue.class, "untrackedHandles");
        /**
         * May be null, as in the initial current Window. label() then falls back.
         */
        private final String testId;
        // Label used when no test id is set.
        private volatile String fallbackId;
        private final java.util.concurrent.atomic.AtomicInteger running = new java.util.concurrent.atomic.AtomicInteger();
        /**
         * Incremented on entry to a Hand or a scheduled wrapper, and decremented on the matching
         * exit or finally. It counts tasks running right now under this Window.
         */
        private final java.util.concurrent.atomic.AtomicInteger executing = new java.util.concurrent.atomic.AtomicInteger();
        private final java.util.concurrent.atomic.AtomicInteger enteredCount = new java.util.concurrent.atomic.AtomicInteger();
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
        private final java.util.concurrent.atomic.AtomicInteger
                insertsSinceSweep = new java.util.concurrent.atomic.AtomicInteger();
        /**
         * Worked example: the 64th call to track resets the counter to 0 and runs one sweep, so a
         * sweep runs about once per 64 registrations rather than on every one.
         */
        private static final int CLAIM_SWEEP_INSERT_INTERVAL = 64;
        /**
         * Used for duplicate detection only. contamOrder keeps insertion order, and contamCount
         * bounds both collections.
         */
        private final java.util.Set<String> contamSet =
                ConcurrentHashMap.newKeySet();
        private final ConcurrentLinkedQueue<String> contamOrder = new ConcurrentLinkedQueue<>();
        private final java.util.concurrent.atomic.AtomicInteger contamCount =
                new java.util.concurrent.atomic.AtomicInteger();

        private Window(String testId) {
            this.testId = testId;
        }

        // Test id if set, else the fallback id, else "prev".
        private String label() {
            // An empty test id is treated the same as a missing one.
            if (testId != null && !testId.isEmpty()) return testId;
            String fb = fallbackId;
            return fb != null && !fb.isEmpty() ? fb : "prev";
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

        @SuppressWarnings("unused")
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

        @SuppressWarnings("unused")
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
            for (java.util.Map.Entry<Hand, WeakReference<Future<?>>> e : m.entrySet()) {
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

    /**
     * Pairs a Window with the Window that enclosed it.
     */
    private static final class Nested {
        private final Window window;
        private final Window outer;
        private Nested(Window window, Window outer) { this.window = window; this.outer = outer; }
    }

    // Weak identity key. The stored identity hash keeps the key's hash stable after the
    // referent is cleared.
    private static final class WeakIdentityKey extends WeakReference<Object> {
        private final int hash;
        private WeakIdentityKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            // The identity hash is captured while the referent is alive. After clearing, get()
            // returns null, but the key still hashes to the same bucket, so it can still be
            // removed.
            this.hash = System.identityHashCode(referent);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object obj) {
            // A cleared key still equals itself, which is what lets clearFutureKey remove it from
            // PENDING_BY_FUTURE after the future was collected.
            if (this == obj) return true;
            Object mine = get();
            // A cleared key equals no other key, so lookups cannot match a dead entry.
            if (mine == null) return false;
            if (obj instanceof WeakIdentityKey) {
                return mine == ((WeakIdentityKey) obj).get();
            }
            if (obj instanceof LookupKey) {
                return mine == ((LookupKey) obj).target;
            }
            return false;
        }
    }

    // Transient lookup key: avoids allocating a WeakIdentityKey just to query the map.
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

    // Weak reference to a hand, kept in a set together with the window it belongs to.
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

        private static final java.util.concurrent.atomic.AtomicIntegerFieldUpdater<Hand> STATE =
                java.util.concurrent.atomic.AtomicIntegerFieldUpdater.newUpdater(Hand.class, "state");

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
            WeakIdentityKey fk = futureKey;
            if (fk != null) {
                futureKey = null;
                PENDING_BY_FUTURE.remove(fk);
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
                Object jt = deferredJobToken;
                if (jt != null) {
                    deferredJobToken = null;
                    JobGate.exit(jt);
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
                Object jt = JobGate.enterAs(job);
                // A deferred Hand keeps the token so finishRelease can exit it after both the exit
                // and the future's completion.
                if (deferRelease) deferredJobToken = jt;
                return jt;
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
            Object jt = JobGate.enterAs(job);
            try {
                task.run();
            } finally {
                JobGate.exit(jt);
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
            Object jt = JobGate.enterAs(job);
            try {
                return task.call();
            } finally {
                JobGate.exit(jt);
            }
        }
        @Override public String toString() { return task.toString(); }
    }

    /**
     * A Hand with no task of its own, carrying only the lifecycle state and release behaviour.
     */
    private static final class StageHand extends Hand {
        StageHand(Window window, JobGate.Attribution job, boolean deferRelease) {
            super(window, job, deferRelease);
        }
    }

    private static class Handed extends Hand implements Runnable {
        final Runnable task;
        Handed(Window window, JobGate.Attribution job, Runnable task, boolean deferRelease) {
            super(window, job, deferRelease);
            this.task = task;
        }
        /**
         * exit runs in finally, so a task that throws still restores INSIDE and releases the Hand.
         */
        @Override public final void run() {
            Object outer = enter();
            try {
                task.run();
            } finally {
                exit(outer);
            }
        }
        @Override public String toString() { return String.valueOf(task); }
    }

    /**
     * Wraps a task that must itself be a Future. Running goes through Handed.run, and every Future
     * method is passed to the wrapped task.
     */
    private static final class HandedFuture extends Handed
            implements java.util.concurrent.RunnableFuture<Object> {
        HandedFuture(Window window, JobGate.Attribution job, Runnable task, boolean deferRelease) {
            super(window, job, task, deferRelease);
        }

        @SuppressWarnings("unchecked")
        private Future<Object> future() {
            // Unchecked cast: a task that is not a Future fails with ClassCastException on the
            // first Future method call.
            return (Future<Object>) task;
        }

        @Override public boolean cancel(boolean mayInterruptIfRunning) {
            return future().cancel(mayInterruptIfRunning);
        }

        @Override public boolean isCancelled() {
            return future().isCancelled();
        }

        @Override public boolean isDone() {
            return future().isDone();
        }

        @Override public Object get() throws InterruptedException, ExecutionException {
            return future().get();
        }

        @Override public Object get(long timeout, TimeUnit unit)
                throws InterruptedException, ExecutionException, TimeoutException {
            return future().get(timeout, unit);
        }
    }

    /**
     * Always built without deferred release, so the Hand releases as soon as call returns or
     * throws.
     */
    private static final class HandedCall<T> extends Hand implements Callable<T> {
        final Callable<T> task;
        HandedCall(Window window, JobGate.Attribution job, Callable<T> task) {
            super(window, job, false);
            this.task = task;
        }
        @Override public T call() throws Exception {
            Object outer = enter();
            try {
                return task.call();
            } finally {
                exit(outer);
            }
        }
        @Override public String toString() { return String.valueOf(task); }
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

    /**
     * The Supplier counterpart of Handed. The value is returned from inside try, so exit runs
     * after get whether it returns or throws.
     */
    private static final class HandedSupplier<T> extends Hand implements Supplier<T> {
        final Supplier<T> task;
        HandedSupplier(Window window, JobGate.Attribution job, Supplier<T> task, boolean deferRelease) {
            super(window, job, deferRelease);
            this.task = task;
        }
        @Override public T get() {
            Object outer = enter();
            try {
                return task.get();
            } finally {
                exit(outer);
            }
        }
        @Override public String toString() { return String.valueOf(task); }
    }

}
