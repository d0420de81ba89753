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
package io.fenvavik.dedup;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;

/**
 * Holds only static state and static entry points, shared by every thread of the process.
 */
public final class RequestGate {

    /**
     * Read first by every entry point; false makes each one note the hand-off and return the task
     * unwrapped, or pass it straight to the executor. Volatile so a change is seen by all threads
     * without locking.
     */
    private static volatile boolean armed = false;

    /**
     * Identity sentinel: exit compares with ==, so only this exact object is routed to
     * exitUnarmed.
     */
    private static final Object UNARMED_TOKEN = new Object();

    /**
     * Count of unarmed requests in flight. Only its sum is read here, and a sum of zero or less
     * makes noteUnarmedHandOffIfInFlight return at once.
     */
    private static final java.util.concurrent.atomic.LongAdder UNARMED_IN_FLIGHT =
            new java.util.concurrent.atomic.LongAdder();

    // Nano time of the last hand-off an unarmed gate passed on while at least
    // one request was in flight; updated at most once per
    // UNARMED_HANDOFF_THROTTLE_NANOS.
    private static volatile long lastUnarmedHandOffNanos;

    /**
     * One millisecond in nanoseconds, the minimum gap between two stores to
     * lastUnarmedHandOffNanos.
     */
    private static final long UNARMED_HANDOFF_THROTTLE_NANOS =
            java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(1L);

    /**
     * HandRefs of stage hands waiting for release, kept in a concurrent set so registration from
     * any thread needs no lock. Because each ref is weak, membership never keeps a Hand reachable.
     */
    private static final java.util.Set<HandRef> PENDING_STAGES =
            java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The window the current thread runs for. Exit clears it for a top-level Window token and
     * restores the outer window for a Nested one.
     */
    private static final ThreadLocal<Window> INSIDE = new ThreadLocal<>();

    /**
     * The JVM enqueues a HandRef here once its Hand has been collected; registerStageHand drains
     * this queue before each registration.
     */
    private static final ReferenceQueue<Hand> DEAD_HANDS = new ReferenceQueue<>();

    /**
     * Exit token for a window entered while another window was already current on the thread: exit
     * puts outer back into INSIDE and settles window.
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
     * Weak link from PENDING_STAGES to a Hand. It keeps the set and the window itself because
     * get() returns null once the hand is collected, so both stay reachable from the ref when it
     * arrives on DEAD_HANDS.
     */
    private static final class HandRef extends WeakReference<Hand> {
        private final java.util.Set<HandRef> set;
        private final Window window;
        /**
         * Set by registerStageHand when the hand turns out to be released during registration;
         * volatile so other threads see it.
         */
        private volatile boolean released;

        private HandRef(Hand referent, ReferenceQueue<Hand> queue,
                        java.util.Set<HandRef> set, Window window) {
            // Passing DEAD_HANDS makes the ref get enqueued there after its hand becomes
            // unreachable.
            super(referent, queue);
            this.set = set;
            this.window = window;
        }
    }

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
        public Object get() throws InterruptedException, java.util.concurrent.ExecutionException {
            return future().get();
        }

        @Override
        public Object get(long timeout, java.util.concurrent.TimeUnit unit)
                throws InterruptedException, java.util.concurrent.ExecutionException,
                java.util.concurrent.TimeoutException {
            return future().get(timeout, unit);
        }
    }

    /**
     * Callable counterpart of Handed, always built with deferRelease false.
     */
    private static final class HandedCall<T> extends Hand implements java.util.concurrent.Callable<T> {
        final java.util.concurrent.Callable<T> task;

        HandedCall(Window window, JobGate.Attribution job, java.util.concurrent.Callable<T> task) {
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
    private static final class HandedSupplier<T> extends Hand implements java.util.function.Supplier<T> {
        final java.util.function.Supplier<T> task;

        HandedSupplier(Window window, JobGate.Attribution job, java.util.function.Supplier<T> task, boolean deferRelease) {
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
    public static <T> java.util.concurrent.Callable<T> hand(Object executor, java.util.concurrent.Callable<T> task) {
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
    public static <T> java.util.function.Supplier<T> handSupplier(Object executor, java.util.function.Supplier<T> supplier) {
        return handSupplierInternal(executor, supplier, true);
    }

    private static <T> java.util.function.Supplier<T> handSupplierInternal(
            Object executor, java.util.function.Supplier<T> supplier, boolean deferRelease) {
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

    public static void execute(java.util.concurrent.Executor executor, Runnable task) {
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

    public static java.util.concurrent.Future<?> submit(
            java.util.concurrent.ExecutorService executor, Runnable task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task);
        }
        Runnable handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        java.util.concurrent.Future<?> future;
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

    public static <T> java.util.concurrent.Future<T> submit(
            java.util.concurrent.ExecutorService executor, Runnable task, T result) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task, result);
        }
        Runnable handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        java.util.concurrent.Future<T> future;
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

    public static <T> java.util.concurrent.Future<T> submit(
            java.util.concurrent.ExecutorService executor, java.util.concurrent.Callable<T> task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return executor.submit(task);
        }
        java.util.concurrent.Callable<T> handed = hand(executor, task);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        java.util.concurrent.Future<T> future;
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

    public static java.util.concurrent.CompletableFuture<Void> runAsync(Runnable task) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(null, false);
            return java.util.concurrent.CompletableFuture.runAsync(task);
        }
        // No executor is given here, so registerForExecutor is not called; release is tied to cf
        // through attachCompletionRelease instead.
        Runnable handed = handInternal(null, task, true);
        enterTrackedDispatch(handed);
        java.util.concurrent.CompletableFuture<Void> cf;
        try {
            cf = java.util.concurrent.CompletableFuture.runAsync(handed);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, task);
        return cf;
    }

    public static java.util.concurrent.CompletableFuture<Void> runAsync(Runnable task, Executor executor) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return java.util.concurrent.CompletableFuture.runAsync(task, executor);
        }
        // With an explicit executor, the wrapper is registered with it as well as released through
        // cf.
        Runnable handed = handInternal(executor, task, true);
        registerForExecutor(executor, handed, task);
        enterTrackedDispatch(handed);
        java.util.concurrent.CompletableFuture<Void> cf;
        try {
            cf = java.util.concurrent.CompletableFuture.runAsync(handed, executor);
        } catch (Throwable t) {
            dropped(handed, task);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, task);
        return cf;
    }

    public static <T> java.util.concurrent.CompletableFuture<T> supplyAsync(java.util.function.Supplier<T> supplier) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(null, false);
            return java.util.concurrent.CompletableFuture.supplyAsync(supplier);
        }
        // Supplier counterpart of runAsync without an executor: deferred release, no executor
        // registration.
        java.util.function.Supplier<T> handed = handSupplierInternal(null, supplier, true);
        enterTrackedDispatch(handed);
        java.util.concurrent.CompletableFuture<T> cf;
        try {
            cf = java.util.concurrent.CompletableFuture.supplyAsync(handed);
        } catch (Throwable t) {
            dropped(handed, supplier);
            throw t;
        } finally {
            exitTrackedDispatch(handed);
        }
        attachCompletionRelease(cf, handed, supplier);
        return cf;
    }

    public static <T> java.util.concurrent.CompletableFuture<T> supplyAsync(
            java.util.function.Supplier<T> supplier, Executor executor) {
        if (!armed) {
            noteUnarmedHandOffIfInFlight();
            noteExecutorHandOffOutsideWindow(executor, false);
            return java.util.concurrent.CompletableFuture.supplyAsync(supplier, executor);
        }
        java.util.function.Supplier<T> handed = handSupplierInternal(executor, supplier, true);
        registerForExecutor(executor, handed, supplier);
        enterTrackedDispatch(handed);
        java.util.concurrent.CompletableFuture<T> cf;
        try {
            cf = java.util.concurrent.CompletableFuture.supplyAsync(handed, executor);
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
            java.util.concurrent.CompletableFuture<?> receiver, Executor explicitExecutor, boolean hasExecutor) {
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
        } else if (receiver != null && receiver.getClass() != java.util.concurrent.CompletableFuture.class) {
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
        if (stage.getClass() == java.util.concurrent.CompletableFuture.class) {
            return ((java.util.concurrent.CompletableFuture<?>) stage).isDone();
        }
        if (stage instanceof java.util.concurrent.CompletableFuture<?>) {
            try {
                return ((java.util.concurrent.CompletableFuture<?>) stage).isDone();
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
            java.util.concurrent.CompletableFuture<?> receiver, CompletionStage<?> other, boolean either) {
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

}
