/*
 * Holds one volatile handler and six static callbacks that forward thread starts and task
 * submissions to it. Each callback reads the handler once and checks a per-thread depth counter.
 * It raises that counter around the call, so work the handler does on the same thread is not
 * reported back to it. It swallows any throwable, keeping only the first.
 */
package io.fenvavik.dedup.bootstrap;

/**
 * Static entry points for JDK sink callbacks, forwarded to a registered {@link Handler}.
 *
 * <p>A callback delegates to {@link #handler} only while one is registered and the current thread is
 * not already inside internal work. While {@link #handler} is {@code null} every callback is a no-op.
 *
 * <p>Exceptions thrown by the handler never propagate to the caller; the first one is recorded in
 * {@link #lastCallbackError} and printed to standard error.
 */
public final class FenvavikSinkBridge {

    /** The callbacks the bridge forwards to. */
    public interface Handler {
        /** A platform thread is starting. */
        void onThreadStart(Thread t);

        /** A virtual thread is starting. */
        void onVirtualThreadStart(Thread continuationOwner);

        /** A task is handed to a {@code ThreadPoolExecutor}. */
        void onTpeExecute(Object tpe, Object task);

        /** A task is handed to a {@code ScheduledThreadPoolExecutor} for delayed execution. */
        void onStpeDelayedExecute(Object stpe, Object entry);

        /** A task is submitted to a {@code ForkJoinPool} from outside it. */
        void onFjpExternalSubmit(Object fjp, Object task);

        /** A task is scheduled on a {@code Timer}. */
        void onTimerSched(Object timer, Object task);
    }

    /** The registered callbacks; {@code null} makes every callback a no-op. */
    public static volatile Handler handler;

    /**
     * No instances; every member is static.
     */
    private FenvavikSinkBridge() {}

    /**
     * The first exception thrown by a handler callback. Later failures are not recorded or printed,
     * but callbacks keep being forwarded.
     */
    public static volatile Throwable lastCallbackError;

    private static void reportError(Throwable t) {
        Throwable prev = lastCallbackError; // racy first write wins; only one is needed
        if (prev == null) {
            lastCallbackError = t;
            try {
                // If printing throws, for example when standard error is closed, that is ignored
                // and the callback still returns normally.
                System.err.println("FENVAVIK_SINK_BRIDGE_ERROR: " + t);
                t.printStackTrace(System.err);
            } catch (Throwable ignore) {
                // The first error has already been recorded.
            }
        }
    }

    /**
     * Thread-local re-entrancy depth. Positive while internal work is running on this thread;
     * callbacks no-op then, so the handler does not observe its own operations.
     */
    private static final ThreadLocal<Integer> INTERNAL_DEPTH = new ThreadLocal<>();

    /**
     * Mark the current thread as inside internal work. Pair with {@link #exitInternal} in a
     * {@code finally}.
     */
    public static void enterInternal() {
        Integer d = INTERNAL_DEPTH.get();
        // The depth counts nested marks: two enters give 2, and only the second exit removes the
        // value.
        INTERNAL_DEPTH.set(d == null ? 1 : d + 1);
    }

    /** Leave the internal-work marker (the pair of {@link #enterInternal}). */
    public static void exitInternal() {
        Integer d = INTERNAL_DEPTH.get();
        // An unmatched exit, or the last one, removes the value, so no Integer is left on a pooled
        // thread.
        if (d == null || d <= 1) INTERNAL_DEPTH.remove();
        else INTERNAL_DEPTH.set(d - 1);
    }

    /** Is the current thread inside internal work? */
    public static boolean isInternal() {
        Integer d = INTERNAL_DEPTH.get();
        return d != null && d > 0;
    }

    // ---- static sink callbacks --------------------------------------------------------------

    public static void onThreadStart(Thread t) {
        // The volatile is read once, so the handler seen here is the one invoked even if it is
        // cleared meanwhile.
        Handler h = handler;
        // Skipping while internal keeps a handler that itself starts threads or submits tasks from
        // calling back into itself.
        if (h != null && !isInternal()) {
            // The mark goes up before the call and comes down in finally, also after an error is
            // reported.
            enterInternal();
            try {
                h.onThreadStart(t);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

    /**
     * Same guard, mark and error handling as onThreadStart.
     */
    public static void onVirtualThreadStart(Thread continuationOwner) {
        Handler h = handler;
        if (h != null && !isInternal()) {
            enterInternal();
            try {
                h.onVirtualThreadStart(continuationOwner);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

    /**
     * Same pattern; tpe and task are passed on untyped.
     */
    public static void onTpeExecute(Object tpe, Object task) {
        Handler h = handler;
        if (h != null && !isInternal()) {
            enterInternal();
            try {
                h.onTpeExecute(tpe, task);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

    /**
     * Forwarded to the handler's onStpeDelayedExecute, where the second argument is called entry.
     */
    public static void onStpeDelayedExecute(Object stpe, Object task) {
        Handler h = handler;
        if (h != null && !isInternal()) {
            enterInternal();
            try {
                h.onStpeDelayedExecute(stpe, task);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

    /**
     * Same pattern, for submissions from outside a ForkJoinPool.
     */
    public static void onFjpExternalSubmit(Object fjp, Object task) {
        Handler h = handler;
        if (h != null && !isInternal()) {
            enterInternal();
            try {
                h.onFjpExternalSubmit(fjp, task);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

    /**
     * Same pattern; timer and task are passed through as they are.
     */
    public static void onTimerSched(Object timer, Object task) {
        Handler h = handler;
        if (h != null && !isInternal()) {
            enterInternal();
            try {
                h.onTimerSched(timer, task);
            } catch (Throwable e) {
                reportError(e);
            } finally {
                exitInternal();
            }
        }
    }

}
