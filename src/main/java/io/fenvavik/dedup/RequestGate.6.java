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
package io.fenvavik.dedup;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.concurrent.locks.LockSupport;

public final class RequestGate {
    /**
     * Read only by open: together with pendingArmedMidFlight, it contaminates a window only while
     * ARMED_MID_FLIGHT_CONSUMED is still false.
     */
    private static volatile boolean unarmedEntered = false;
    private static volatile boolean pendingArmedMidFlight = false;
    private static final AtomicBoolean ARMED_MID_FLIGHT_CONSUMED = new AtomicBoolean(false);
    /**
     * A sum above zero means unarmed requests are in flight. LongAdder.sum() is not an atomic
     * snapshot, so each read is only a point-in-time estimate.
     */
    private static final LongAdder UNARMED_IN_FLIGHT = new LongAdder();
    /**
     * Holds the thread parked in drainUnarmed during the wait, and null at all other times.
     */
    private static volatile Thread unarmedWaiter;
    /**
     * Set once an unarmed drain times out with requests still in flight, so later opens do not
     * block on the same requests again.
     */
    private static volatile boolean unarmedDrainAttempted = false;
    /**
     * Zero means no hand-off was recorded. Comparisons subtract nanoTime values, which stays
     * correct across wrap-around.
     */
    private static volatile long lastUnarmedHandOffNanos;
    /**
     * Default 2 s: how long a hand-off, a timer cancellation or an expected timer fire still
     * counts as a tail. It also caps the thread start grace.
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
    private static final ConcurrentLinkedQueue<UntrackedHandle> EXTERNAL_UNTRACKED_HANDLES = new ConcurrentLinkedQueue<>();
    /**
     * Grace for a registered thread that has not started yet, capped at untrackedTailWindowNanos.
     */
    private static final long HANDLE_START_GRACE_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    /**
     * A timer cancellation counts as "before the first fire" only when it lands more than 20 ms
     * ahead of the expected fire time.
     */
    private static final long TIMER_CANCEL_MARGIN_NANOS = TimeUnit.MILLISECONDS.toNanos(20L);

    private static final class TimerCancelInfo {
        final boolean cancelledBeforeRun;
        final long cancelledAtNanos;

        TimerCancelInfo(boolean cancelledBeforeRun, long cancelledAtNanos) {
            this.cancelledBeforeRun = cancelledBeforeRun;
            this.cancelledAtNanos = cancelledAtNanos;
        }
    }

    /**
     * Every assignment creates a new Window, so this reference is never null. A null testId marks
     * an anonymous window.
     */
    private static volatile Window current = new Window(null);
    /**
     * Windows that still had work when they were replaced. retainLingering caps the set at 64.
     */
    private static final Set<Window> LINGERING = ConcurrentHashMap.newKeySet();
    /**
     * Parks are shortened to this step while a window has pending futures, so cancelled futures
     * are swept without waiting for a done() call.
     */
    private static final long FUTURE_SWEEP_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(10L);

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
        return RequestGate.open(null, null, 0L, null);
    }

    static boolean open(String testId, String prevActiveTestId) {
        return RequestGate.open(testId, prevActiveTestId, 0L, null);
    }

    static boolean open(String testId, String prevActiveTestId, long preWindowDrainNanos) {
        return RequestGate.open(testId, prevActiveTestId, preWindowDrainNanos, null);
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
        RequestGate.arm();
        RequestGate.drainDeadHands();
        // A null or empty previous id means no named test was active before this window.
        noPrevTest = prevActiveTestId == null || prevActiveTestId.isEmpty();
        long remainingDrainNanos = Math.max(0L, preWindowDrainNanos);
        waited = false;
        // The unarmed drain runs at most until one timeout leaves requests behind, and only when
        // no named test preceded this one.
        if (remainingDrainNanos > 0L && noPrevTest && !unarmedDrainAttempted && UNARMED_IN_FLIGHT.sum() > 0L) {
            long drainStart = System.nanoTime();
            boolean drainedUnarmed = RequestGate.drainUnarmed(remainingDrainNanos);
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
                if (RequestGate.drainPreWindow(prev, remainingDrainNanos)) {
                    waited = true;
                }
                now = System.nanoTime();
                RequestGate.inspectAndRetainPrev(prev, null, now);
                prev = current;
            }
        }
        if (waitedOut != null && waitedOut.length > 0) {
            waitedOut[0] = waited;
        }
        // From here on current is next, so prev can be inspected without new entries landing in
        // it.
        current = next;
        RequestGate.inspectAndRetainPrev(prev, prevActiveTestId, now);
        // A named previous test always contaminates, whether or not its work is still running.
        if (prevActiveTestId != null && !prevActiveTestId.isEmpty()) {
            next.contaminate("tail:" + prevActiveTestId);
        }
        // The pending flag is consumed here. The expiry is cleared only once reached, so a future
        // expiry also contaminates later opens.
        if (externalUntrackedTailPending || RequestGate.sweepUntrackedHandles(EXTERNAL_UNTRACKED_HANDLES, now) || externalUntrackedTailExpiresAtNanos != 0L && now - externalUntrackedTailExpiresAtNanos < 0L) {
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
                RequestGate.drainDeadHands();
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
            RequestGate.retainLingering(prev, now);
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
        if (LINGERING.size() >= 64) {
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
            if (LINGERING.size() >= 64) {
                return;
            }
        }
        LINGERING.add(window);
    }

    /**
     * Sweeps first so dead hands and cancelled futures do not inflate the count.
     */
    static int running() {
        RequestGate.drainDeadHands();
        Window window = current;
        window.sweepCancelledFutures();
        return window.running.get();
    }

    /**
     * Blocks up to timeoutNanos and returns true when the closed window's running count reached
     * zero.
     */
    static boolean await(long timeoutNanos) {
        return RequestGate.awaitWindow(timeoutNanos, true).drained;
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
        if (!externalUntrackedTailPending && !RequestGate.sweepUntrackedHandles(EXTERNAL_UNTRACKED_HANDLES, now) && (externalUntrackedTailExpiresAtNanos == 0L || now - externalUntrackedTailExpiresAtNanos >= 0L)) {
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
        RequestGate.drainDeadHands();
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
                RequestGate.retainLingering(window, now);
            }
            return new WindowOutcome(true, false, window.enteredCount.get(), window.contaminations(), RequestGate.hasActiveLingering(now));
        }
        // Nothing is running, so the window is retained only for untracked activity.
        if (initialRunning <= 0) {
            long now = System.nanoTime();
            if (window.hasBlindUntrackedAsync) {
                window.extendUntrackedTail(now, 0L);
            }
            if (window.hasBlindUntrackedAsync || window.hasAliveUntrackedHandles(now) || window.untrackedHandlesOverflowed) {
                RequestGate.retainLingering(window, now);
            }
            return new WindowOutcome(true, false, window.enteredCount.get(), window.contaminations(), RequestGate.hasActiveLingering(now));
        }
        boolean drained = false;
        // The waiter is set before the count is read again, so a done() reaching zero after this
        // can unpark it.
        window.waiter = Thread.currentThread();
        try {
            long deadline = System.nanoTime() + timeoutNanos;
            while (window.running.get() > 0) {
                RequestGate.drainDeadHands();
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
            RequestGate.retainLingering(window, now);
        }
        return new WindowOutcome(drained, true, window.enteredCount.get(), window.contaminations(), RequestGate.hasActiveLingering(now));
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
            long initialExec = RequestGate.safeScheduledExecutionTime(task);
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
                return !RequestGate.isFutureTerminated((Future)target);
            }
            if (target instanceof TimerTask) {
                TimerTask task = (TimerTask)target;
                TimerCancelInfo cancelInfo = RequestGate.timerTaskCancelInfo(task);
                if (cancelInfo != null) {
                    // A cancelled one-shot task that never ran is inactive. A periodic one is
                    // inactive only if its execution time is unchanged and it was cancelled before
                    // the expected fire.
                    if (cancelInfo.cancelledBeforeRun) {
                        if (!this.timerPeriodic) {
                            return false;
                        }
                        long curExec = RequestGate.safeScheduledExecutionTime(task);
                        if (curExec == this.timerInitialScheduledExecMillis && cancelInfo.cancelledAtNanos - this.timerExpectedFireAtNanos < 0L) {
                            return false;
                        }
                    }
                    // Otherwise the cancellation leaves a tail lasting untrackedTailWindowNanos.
                    return now - cancelInfo.cancelledAtNanos < untrackedTailWindowNanos;
                }
                Timer t = this.timerRef == null ? null : this.timerRef.get();
                Long timerCancelledAt = t == null ? null : RequestGate.timerCancelledAtNanos(t);
                if (timerCancelledAt != null) {
                    // Example: expected fire at T and timer cancelled at T-100 ms is below -20 ms,
                    // so inactive. A cancel at T-10 ms keeps it active for 2 s after cancellation.
                    boolean cancelledBeforeFirstFire = timerCancelledAt - this.timerExpectedFireAtNanos < -TIMER_CANCEL_MARGIN_NANOS && (!this.timerPeriodic || RequestGate.safeScheduledExecutionTime(task) == this.timerInitialScheduledExecMillis);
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
                long execMillis = RequestGate.safeScheduledExecutionTime(task);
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

}
