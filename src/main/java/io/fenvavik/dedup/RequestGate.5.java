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
package io.fenvavik.dedup;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RequestGate {
    /**
     * Every public wrapper except invokeAny reads this first. It starts false, so until it is set
     * the wrappers only report and delegate, without wrapping or tracking.
     */
    private static volatile boolean armed = false;
    /**
     * Thirty seconds, passed as the tail bound whenever the shared handle queue is full. It is
     * package-visible and volatile so it can be changed without locking.
     */
    static volatile long maxLingeringNanos = TimeUnit.SECONDS.toNanos(30);

    // Reason recorded for untracked async work registered outside any request window.
    private static volatile String externalUntrackedTailReason;
    // Bounded queue (at most 64 entries) of untracked handles registered outside any request window.
    private static final ConcurrentLinkedQueue<UntrackedHandle> EXTERNAL_UNTRACKED_HANDLES = new ConcurrentLinkedQueue<>();

    /**
     * Starts as a window built from null. noteTrackedHandle compares a thread's window to this
     * reference to spot a window that is no longer current.
     */
    private static volatile Window current = new Window(null);
    /**
     * Window of the code running on this thread, or null outside any window. It is read by
     * noteTrackedHandle and wrapScheduledContext.
     */
    private static final ThreadLocal<Window> INSIDE = new ThreadLocal<Window>();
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
    // Receives HandRefs whose Hand was collected while still registered for an executor.
    private static final ReferenceQueue<Hand> DEAD_HANDS = new ReferenceQueue<Hand>();

    // Weak identity key; equal to a LookupKey probe for the same referent.
    private static final class WeakIdentityKey extends WeakReference<Object> {
        /**
         * Cached at construction because the referent's identity hash cannot be recomputed after
         * it is collected, and the map needs a stable hash to find and remove the entry.
         */
        private final int hash;

        private WeakIdentityKey(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            // The identity check lets a cleared key still equal itself, which is how the dead-key
            // drains remove entries. Two different cleared keys never match, because a null
            // referent falls through to false.
            if (this == obj) {
                return true;
            }
            Object mine = get();
            if (mine == null) {
                return false;
            }
            if (obj instanceof WeakIdentityKey) {
                return mine == ((WeakIdentityKey) obj).get();
            }
            if (obj instanceof LookupKey) {
                return mine == ((LookupKey) obj).target;
            }
            return false;
        }
    }

    // Strong, short-lived identity probe used for map lookups and removals.
    private static final class LookupKey {
        /**
         * Held strongly, but only for the length of a single lookup, so it never pins the object.
         */
        private final Object target;
        private final int hash;

        private LookupKey(Object target) {
            this.target = target;
            this.hash = System.identityHashCode(target);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof WeakIdentityKey) {
                return target == ((WeakIdentityKey) obj).get();
            }
            if (obj instanceof LookupKey) {
                return target == ((LookupKey) obj).target;
            }
            return false;
        }
    }

    // Weak registration of a Hand in an executor's pending set; keeps its window so a
    // collected Hand can still be settled.
    private static final class HandRef extends WeakReference<Hand> {
        /**
         * The executor's pending set, kept so that drainDeadHands can remove this ref after the
         * Hand is collected.
         */
        private final Set<HandRef> set;
        /**
         * Held strongly so the window can still be passed to done() once the Hand itself is gone.
         */
        private final Window window;
        /**
         * Set just before done() or on a release race, so that done() runs at most once for this
         * registration.
         */
        private volatile boolean released;

        private HandRef(Hand referent, ReferenceQueue<Hand> queue, Set<HandRef> set, Window window) {
            super(referent, queue);
            this.set = set;
            this.window = window;
        }
    }

    // Carrier that runs the submitted task between enter() and exit().
    private static class Handed extends Hand implements Runnable {
        final Runnable task;

        Handed(Window window, JobGate.Attribution job, Runnable task, boolean deferRelease) {
            super(window, job, deferRelease);
            this.task = task;
        }

        @Override
        public final void run() {
            // exit(outer) restores whatever enter() returned. It runs in finally, so it still
            // happens when the task throws.
            Object outer = enter();
            try {
                task.run();
            } finally {
                exit(outer);
            }
        }

        @Override
        public String toString() {
            // Delegates to the wrapped task, so anything that prints the queued object shows the
            // caller's task rather than the carrier.
            return String.valueOf(task);
        }
    }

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
    public static void trackUntrackedFuture(Object fut) {
        trackUntrackedFuture(fut, null);
    }

    public static void trackUntrackedFuture(Object fut, String reportingSentence) {
        if (!armed) {
            if (!(fut instanceof Future)) {
                return;
            }
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow(reportingSentence != null ? reportingSentence : "untracked-async:schedule", false);
            return;
        }
        if (fut instanceof Future) {
            noteTrackedUntrackedAsync(reportingSentence, fut, true);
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
        JobGate.Attribution handler = JobGate.runningAttribution();
        if (handler != null) {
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
        if (queue.size() >= 64) {
            sweepUntrackedHandles(queue, now);
            if (queue.size() >= 64) {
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
            Runnable command, long delay, java.util.concurrent.TimeUnit unit) {
        // Disarmed: report the hand-off and schedule without wrapping or tracking.
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.schedule(command, delay, unit);
        }
        // The command is wrapped before scheduling and the future recorded afterwards, so nothing
        // is tracked if schedule throws. The tracked future is the one returned for the wrapped
        // command.
        ScheduledFuture<?> sf = executor.schedule(wrapScheduledContext(executor, command), delay, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", sf, true);
        return sf;
    }

    public static <V> ScheduledFuture<V> schedule(ScheduledExecutorService executor,
            Callable<V> callable, long delay, java.util.concurrent.TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.schedule(callable, delay, unit);
        }
        ScheduledFuture<V> sf = executor.schedule(wrapScheduledContext(executor, callable), delay, unit);
        // The ScheduledFuture is recorded as a handle with lifecycle started set, just as in the
        // Runnable overload.
        noteTrackedUntrackedAsync("untracked-async:schedule", sf, true);
        return sf;
    }

    public static ScheduledFuture<?> scheduleAtFixedRate(ScheduledExecutorService executor,
            Runnable command, long initialDelay, long period, java.util.concurrent.TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.scheduleAtFixedRate(command, initialDelay, period, unit);
        }
        // Periodic futures are tracked the same way as one-shot ones; the handle's own isActive
        // decides how long they count.
        ScheduledFuture<?> sf = executor.scheduleAtFixedRate(wrapScheduledContext(executor, command), initialDelay, period, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", sf, true);
        return sf;
    }

    public static ScheduledFuture<?> scheduleWithFixedDelay(ScheduledExecutorService executor,
            Runnable command, long initialDelay, long delay, java.util.concurrent.TimeUnit unit) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteBackgroundWorkerOutsideWindow("untracked-async:schedule", false);
            return executor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
        }
        ScheduledFuture<?> sf = executor.scheduleWithFixedDelay(wrapScheduledContext(executor, command), initialDelay, delay, unit);
        noteTrackedUntrackedAsync("untracked-async:schedule", sf, true);
        return sf;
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

    public static void timerSchedule(java.util.Timer timer, TimerTask task, long delay) {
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

    public static void timerSchedule(java.util.Timer timer, TimerTask task, Date time) {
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

    public static void timerSchedule(java.util.Timer timer, TimerTask task, long delay, long period) {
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

    public static void timerSchedule(java.util.Timer timer, TimerTask task, Date firstTime, long period) {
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

    public static void timerScheduleAtFixedRate(java.util.Timer timer, TimerTask task, long delay, long period) {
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

    public static void timerScheduleAtFixedRate(java.util.Timer timer, TimerTask task, Date firstTime, long period) {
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
            Collection<? extends Callable<T>> tasks, long timeout, java.util.concurrent.TimeUnit unit)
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

}
