/*
 * Tracks background work units per thread and records which of them overlap a capture window.
 * enter and enterAs push a Run onto a thread-local chain and add it to the shared concurrent
 * RUNNING set; exit removes it, flags it over and restores the nearest live outer frame. open
 * installs a fresh Window and marks every running frame, prefixing expired handed-off runs with
 * job-tail; begin marks later runs while that window stays installed, and close detaches it and
 * returns at most NAMES names plus a "+n" entry. Display names come from reflective lookups on
 * listener containers, Quartz shells and scheduled-method runnables, with listener names cached
 * per container identity under weak keys.
 */
package io.fenvavik.dedup;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tracks background work: which runs are active now and which ones overlapped
 * a capture window.
 *
 * <h3>Run set</h3>
 * Kafka listeners, scheduled tasks, Quartz jobs and other background work
 * register the calling thread in a {@link ThreadLocal} nesting stack. When a
 * frame ends, the thread is detached and the nearest still-running outer frame
 * is restored. Handed-off work resumes an existing attribution through
 * {@link #enterAs} and carries a deadline after which it counts as expired.
 *
 * <h3>Window log</h3>
 * {@link #open()} starts a log of run names that overlap the window;
 * {@link #close()} returns those names. Expired handed-off runs are marked
 * {@code job-tail:<name>}.
 */
public final class JobGate {

    /**
     * The logger is named after FenvavikDedupAgent, so messages from here appear under that agent's
     * logger.
     */
    private static final Logger LOGGER =
            Logger.getLogger(FenvavikDedupAgent.class.getName());

    /** Maximum number of names returned per window; the rest are folded into a "+n" entry. */
    static final int NAMES = 8;
    /** Maximum number of distinct names kept per window. */
    static final int KEPT = 1024;
    /**
     * Lifetime of a handed-off run without an inherited deadline; after this it
     * counts as expired.
     */
    static volatile long handedJobMaxNanos =
            TimeUnit.SECONDS.toNanos(30);

    private JobGate() {}

    /**
     * Arming state lives entirely in RequestGate; this only forwards to it.
     */
    static void arm() { RequestGate.arm(); }

    /**
     * Counts plain and handed-off runs on all threads, including expired ones that have not yet
     * reached exit.
     */
    static int activeRunCount() { return RUNNING.size(); }

    /**
     * Only handed-off runs can expire, so this is true only while some enterAs run is past its
     * deadline; the empty check skips the clock read.
     */
    static boolean hasExpiredRunning() {
        if (RUNNING.isEmpty()) return false;
        long now = System.nanoTime();
        for (Run run : RUNNING) {
            if (run.isExpired(now)) return true;
        }
        return false;
    }

    // ---- Run set ---------------------------------------------------------

    private static final Set<Run> RUNNING =
            ConcurrentHashMap.newKeySet();
    /**
     * Null means no window is open. Readers copy it into a local first, so a concurrent close
     * cannot null it between the check and the mark.
     */
    private static volatile Window window;
    /**
     * open logs an expiry only when the name is first added here, so the message appears once per
     * name rather than once per window.
     */
    private static final Set<String> EXPIRED_LOGGED =
            ConcurrentHashMap.newKeySet();
    /** Per-thread nesting: the innermost run of this thread, linked to its outer frames. */
    private static final ThreadLocal<Run> CURRENT = new ThreadLocal<>();

    /**
     * A running unit of work. {@code over} is volatile because {@link #exit}
     * may end a run on a different thread than the one whose stack holds it.
     */
    private static final class Run {
        private final String name;
        private final Run outer; // same-thread nesting frame, or null
        /**
         * True only for runs started by enterAs; isExpired is false for every other run.
         */
        private final boolean handed;
        /**
         * Zero for plain runs, where it is never consulted because handed is false.
         */
        private final long expiresAtNanos;
        private volatile boolean over;

        private Run(String name, Run outer, boolean handed, long expiresAtNanos) {
            this.name = name;
            this.outer = outer;
            this.handed = handed;
            this.expiresAtNanos = expiresAtNanos;
        }

        /**
         * The subtraction form keeps the comparison correct across System.nanoTime wrap-around;
         * the deadline is inclusive, e.g. expires 100 and now 100 gives 0, which counts as
         * expired.
         */
        private boolean isExpired(long now) {
            return handed && now - expiresAtNanos >= 0;
        }
    }

    /** Already-accounted work intentionally inherited by a descendant task. */
    static final class Attribution {
        final String name;
        /**
         * False means enterAs starts a fresh handedJobMaxNanos deadline from its own clock reading
         * instead of reusing expiresAtNanos.
         */
        final boolean hasDeadline;
        final long expiresAtNanos;

        Attribution(String name, boolean hasDeadline, long expiresAtNanos) {
            this.name = name;
            this.hasDeadline = hasDeadline;
            this.expiresAtNanos = expiresAtNanos;
        }
    }

    /**
     * Register a background frame and mark its name into the current window if
     * one is open. Returns a token for {@link #exit}; before arming, the token
     * comes from {@link RequestGate#enterUnarmed}.
     */
    public static Object enter(Object job, String kind) {
        // The unarmed token is later recognised by exit through RequestGate.isUnarmedToken and
        // routed back to RequestGate.
        if (!RequestGate.isArmed()) {
            return RequestGate.enterUnarmed();
        }
        // Stays null if name resolution or Run construction throws; exit then returns at once on
        // the null token.
        Run token = null;
        try {
            final String name = name(job, kind);
            // The current innermost frame becomes the outer link, which is how same-thread nesting
            // forms a chain.
            token = new Run(name, CURRENT.get(), false, 0L);
            begin(token);
            // Report the library path as observed untracked async work.
            if ("kafka".equals(kind) || "listener".equals(kind)) {
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "async message listener (" + name + ")", true);
            } else if ("scheduled".equals(kind) || "quartz".equals(kind)) {
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "scheduled job (" + name + ")", true);
            } else if ("session-listener".equals(kind)) {
                FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
                        "session listener outside request window (" + name + ")", true);
            }
        } catch (Throwable ignored) { /* best-effort marker */ }
        return token;
    }

    /**
     * Resume an already-accounted frame on the current thread. A deadline in the
     * attribution is kept; otherwise the run expires after {@link #handedJobMaxNanos}.
     * Returns null when the attribution is null or the gate is not armed.
     */
    static Object enterAs(Attribution attribution) {
        if (attribution == null || !RequestGate.isArmed()) return null;
        Run token = null;
        try {
            final long now = System.nanoTime();
            // A deadline E inherited from expiredAttribution or runningAttribution is kept, so
            // resumed work does not get a new lease; without one, now plus the default (30 s
            // unless changed) applies. If E is already past, begin marks the window with job-tail.
            final long deadline = attribution.hasDeadline
                    ? attribution.expiresAtNanos : now + handedJobMaxNanos;
            token = new Run(attribution.name, CURRENT.get(), true, deadline);
            begin(token);
        } catch (Throwable ignored) {
            // Observability only: do not perturb the user's own executor task.
        }
        return token;
    }

    /**
     * Mark the given reason into the open window, if any, and report it to
     * {@link RequestGate} as an external untracked tail.
     */
    static void markUntracked(String reason) {
        markUntracked(reason, 0L);
    }

    /**
     * A null or empty reason, or an unarmed gate, does nothing; extraTailNanos is passed to
     * RequestGate unchanged.
     */
    static void markUntracked(String reason, long extraTailNanos) {
        if (reason == null || reason.isEmpty() || !RequestGate.isArmed()) return;
        final Window w = window;
        if (w != null) w.mark(reason);
        RequestGate.noteExternalUntrackedTail(reason, extraTailNanos);
    }

    /** Mark the given reason into the open window only, without reporting a tail. */
    static void markUntrackedWindowOnly(String reason) {
        if (reason == null || reason.isEmpty() || !RequestGate.isArmed()) return;
        final Window w = window;
        if (w != null) w.mark(reason);
    }

    /** Current expired handed-off frame to inherit into descendant work. */
    static Attribution expiredAttribution() {
        // Walks from the innermost frame outward, skipping ended frames, and returns the first
        // expired handed-off frame even when a live unexpired frame sits inside it. The returned
        // deadline is the original, so work resumed with it through enterAs is expired from its
        // start.
        Run frame = CURRENT.get();
        if (frame == null) return null;
        final long now = System.nanoTime();
        while (frame != null) {
            if (!frame.over && frame.isExpired(now)) {
                return new Attribution(frame.name, true, frame.expiresAtNanos);
            }
            frame = frame.outer;
        }
        return null;
    }

    /** Name of the current expired handed-off frame, or null. */
    static String expiredRunningName() {
        Attribution attribution = expiredAttribution();
        return attribution == null ? null : attribution.name;
    }

    /**
     * Pop the given frame from this thread's stack without removing it from the
     * run set. Does nothing unless {@code token} is this thread's current frame.
     */
    static void detachThread(Object token) {
        // Null tokens and unarmed tokens from RequestGate are not Runs and are ignored.
        if (!(token instanceof Run)) return;
        final Run frame = (Run) token;
        // Only the innermost frame is popped; if another frame was entered on top, the stack is
        // left alone.
        if (CURRENT.get() != frame) return;
        // Outer frames already ended by exit on another thread are skipped so they are not
        // reinstated.
        Run restored = frame.outer;
        while (restored != null && restored.over) restored = restored.outer;
        // Unlike exit, the frame stays in RUNNING and is not flagged over, so it still counts for
        // activeRunCount and open until exit is called for it.
        if (restored == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(restored);
        }
    }

    /**
     * The run is added to RUNNING before window is read, while open publishes window before
     * scanning RUNNING; so a run starting during open is seen by at least one side. A mark from
     * both is harmless because Window.mark ignores a repeated name.
     */
    private static void begin(Run token) {
        RUNNING.add(token);
        CURRENT.set(token);
        final Window w = window;
        if (w != null) {
            // An already-expired handed-off run is marked as a job tail.
            w.mark(token.isExpired(System.nanoTime())
                    ? "job-tail:" + token.name : token.name);
        }
    }

    /** Name of the innermost running unit (diagnostics), or null. */
    static String running() {
        Attribution attribution = runningAttribution();
        return attribution == null ? null : attribution.name;
    }

    /** Innermost live, unexpired frame, including whether it carries a deadline. */
    static Attribution runningAttribution() {
        // Ended and expired frames are skipped, so while an expired handed-off frame is innermost,
        // this reports its nearest live, unexpired outer frame.
        Run frame = CURRENT.get();
        if (frame == null) return null;
        final long now = System.nanoTime();
        while (frame != null && (frame.over || frame.isExpired(now))) frame = frame.outer;
        if (frame == null) return null;
        // Handed-off frames pass on their deadline so descendant work keeps it; plain frames have
        // none, so descendant work resumed with enterAs gets the default lifetime.
        return frame.handed
                ? new Attribution(frame.name, true, frame.expiresAtNanos)
                : new Attribution(frame.name, false, 0L);
    }

    /**
     * Accepts null, unarmed tokens from RequestGate and Runs; any other object is ignored.
     */
    public static void exit(Object token) {
        if (token == null) return;
        if (RequestGate.isUnarmedToken(token)) {
            RequestGate.exitUnarmed();
            return;
        }
        if (!(token instanceof Run)) return;
        final Run frame = (Run) token;

        // Removal and the over flag apply whichever thread calls exit, so a run ended off-thread
        // stops counting at once and is skipped by later walks of its own thread's chain.
        RUNNING.remove(frame);
        frame.over = true;

        // Restore nesting only when this thread is still at the ending frame.
        if (CURRENT.get() != frame) return;
        Run p = frame.outer;
        while (p != null && p.over) p = p.outer; // skip frames ended off-thread
        if (p == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(p);
        }
    }

    // ---- Window log ------------------------------------------------------

    /** At window open: mark all running frames. Returns true when at least one
     *  handed-off run has already expired. */
    static boolean open() {
        // Opening a window also arms the gate.
        RequestGate.arm();
        final long now = System.nanoTime();
        List<String> newlyExpired = null;
        boolean hasJobTail = false;
        final Window opened = new Window();
        // Published before the RUNNING scan; see begin for why this order matters.
        window = opened;
        // Runs active at open overlap the window.
        for (Run t : RUNNING) {
            if (t.isExpired(now)) {
                hasJobTail = true;
                opened.mark("job-tail:" + t.name);
                // The set's add is true only for a name not yet logged; such names are collected
                // and logged after marking completes.
                if (EXPIRED_LOGGED.add(t.name)) {
                    if (newlyExpired == null) newlyExpired = new ArrayList<>();
                    newlyExpired.add(t.name);
                }
            } else {
                opened.mark(t.name);
            }
        }
        if (newlyExpired != null) {
            for (String job : newlyExpired) {
                // The duration shown is the default lifetime in milliseconds (30000 at the
                // default), even when the run's deadline was inherited.
                LOGGER.log(Level.INFO, "Fenvavik dedup: handed-off task from " + job
                        + " is still executing after "
                        + TimeUnit.NANOSECONDS.toMillis(handedJobMaxNanos)
                        + " ms; marking overlapping windows with job-tail:"
                        + job + " until it finishes");
            }
        }
        // True whenever an expired run is present, even if its expiry was already logged.
        return hasJobTail;
    }

    /** At window close: clear the window and return its job names. */
    static List<String> close() {
        // Read and cleared together; later begin and markUntracked calls see null and mark
        // nothing.
        final Window c = window;
        window = null;
        // Without an open window the immutable empty list is returned.
        return c == null ? Collections.<String>emptyList() : c.names();
    }

    /**
     * Concurrent collections because marks arrive from many threads at once; order keeps
     * first-mark order for names().
     */
    private static final class Window {
        private final Set<String> names =
                ConcurrentHashMap.newKeySet();
        private final ConcurrentLinkedQueue<String> order =
                new ConcurrentLinkedQueue<>();
        private final AtomicInteger kept = new AtomicInteger();
        private final AtomicInteger more = new AtomicInteger();
        private Window() { }

        /**
         * Once KEPT names are stored, a new name only increments the overflow count and a stored
         * name changes nothing.
         */
        private void mark(String n) {
            // Keep at most KEPT distinct names; count the rest as overflow.
            if (kept.get() >= KEPT) {
                if (!names.contains(n)) more.incrementAndGet();
                return;
            }
            // add is false for a name already present, so repeated marks of the same name cost
            // nothing.
            if (names.add(n)) {
                // The increment reserves a slot after the add: with 1023 kept and two threads
                // adding new names, one reads 1024 and keeps its name, the other reads 1025 and
                // backs out.
                int newKept = kept.incrementAndGet();
                if (newKept <= KEPT) {
                    order.add(n);
                } else {
                    // A concurrent peer took the last place: release the
                    // reservation and count this name as overflow.
                    names.remove(n);
                    kept.decrementAndGet();
                    more.incrementAndGet();
                }
            }
        }

        /**
         * Example: 11 kept names and 3 overflows return the first 8 names in mark order plus "+6",
         * that is 3 kept names beyond 8 plus 3 overflows.
         */
        private List<String> names() {
            // One extra slot leaves room for the "+n" fold entry.
            final List<String> out = new ArrayList<String>(NAMES + 1);
            int total = 0;
            for (String n : order) {
                if (out.size() < NAMES) out.add(n);
                total++;
            }
            int extras = (total - out.size()) + more.get();
            if (extras > 0) out.add("+" + extras); // fold overflow, don't drop silently
            return out;
        }
    }

    // ---- Name resolution -------------------------------------------------

    /** Identity → display-name cache for listener containers. Keys are weak;
     *  dead keys are removed through a ReferenceQueue. */
    private static final ConcurrentHashMap<WeakIdentityKey, String>
            LISTENER_NAME_CACHE =
            new ConcurrentHashMap<>();

    /**
     * Receives WeakIdentityKeys after their containers have been collected; drainDeadListeners
     * empties it.
     */
    private static final ReferenceQueue<Object> DEAD_LISTENERS =
            new ReferenceQueue<>();

    /** Best-effort display name, prefixed with the kind. Never throws on lookup
     *  failures; falls back to the job's class name. */
    static String name(Object job, String kind) {
        // Cached listener names already carry the kind prefix, so they are returned as is.
        if ("kafka".equals(kind) || "listener".equals(kind)) {
            return cachedListenerName(job, kind); // resolved through the cache
        }
        // A String job is used verbatim; any other session-listener job falls through to the
        // class-name branch.
        if ("session-listener".equals(kind) && job instanceof String) {
            return kind + ":" + job;
        }
        String resolved;
        try {
            if ("quartz".equals(kind)) {
                resolved = quartzJob(job);
            } else if ("scheduled".equals(kind)) {
                resolved = scheduledMethod(job);
            } else {
                resolved = job == null ? "?" : job.getClass().getName();
            }
        } catch (Throwable t) { // missing Quartz/ScheduledMethod, odd subclass, ...
            resolved = job == null ? "?" : job.getClass().getName();
        }
        return kind + ":" + resolved;
    }

    /* ---- Listener identity cache + callback displays --------------------- */

    /** Resolve a listener container's display name through the identity cache;
     *  misses compute the name and store it for later calls. */
    private static String cachedListenerName(Object container, String kind) {
        // A null container is named directly and never cached.
        if (container == null) return kind + ":?";
        // Dead entries are purged lazily on each lookup.
        drainDeadListeners();
        // The strong probe avoids creating a queued WeakReference on every cache hit.
        final LookupKey probe = new LookupKey(container);
        final String cached = LISTENER_NAME_CACHE.get(probe);
        if (cached != null) return cached;
        // Two threads may compute the same name concurrently; putIfAbsent keeps the first stored
        // value and both callers return it.
        final String computed = computeListenerName(container, kind);
        final WeakIdentityKey key = new WeakIdentityKey(container, DEAD_LISTENERS);
        final String prior = LISTENER_NAME_CACHE.putIfAbsent(key, computed);
        return prior != null ? prior : computed;
    }

    private static void drainDeadListeners() {
        Reference<?> stale;
        while ((stale = DEAD_LISTENERS.poll()) != null) {
            // A cleared key equals only itself, so removal works because the queue hands back the
            // very key object stored in the map.
            LISTENER_NAME_CACHE.remove(stale);
        }
    }

    /**
     * For kafka, container properties come from a public getter, then a field, then the enclosing
     * instance (this$0 is the compiler's outer-instance field) of an inner-class container; topics
     * and the listener class are read from them.
     */
    private static String computeListenerName(Object container, String kind) {
        String destination = null;
        String callback = null;
        try {
            if ("kafka".equals(kind)) {
                Object containerProperties =
                        invokeNoArg(container, "getContainerProperties");
                if (containerProperties == null) {
                    // No public getter: read the field directly.
                    containerProperties =
                            readField(container, "containerProperties");
                }
                if (containerProperties == null) {
                    // Inner class: ask the enclosing instance.
                    final Object factory =
                            readField(container, "this$0");
                    if (factory != null) {
                        containerProperties =
                                invokeNoArg(factory, "getContainerProperties");
                    }
                }
                if (containerProperties != null) {
                    destination = extractTopics(containerProperties);
                    callback = extractListenerClass(
                            invokeNoArg(containerProperties,
                                    "getMessageListener"));
                }
                // The container's own topics field serves when properties are absent or yield no
                // topics.
                if (destination == null) {
                    destination = formatStrings(
                            readField(container, "topics"));
                }
                // The generic listener field is tried before the plain one.
                if (callback == null) {
                    Object messageListener =
                            readField(container, "genericListener");
                    if (messageListener == null) {
                        messageListener =
                                readField(container, "listener");
                    }
                    callback = extractListenerClass(messageListener);
                }
            } else { // queue- or destination-based listener containers
                // Queue names are tried first, then a non-empty destination name.
                destination = formatStrings(
                        invokeNoArg(container, "getQueueNames"));
                if (destination == null) {
                    final Object destinationName =
                            invokeNoArg(container, "getDestinationName");
                    if (destinationName instanceof String
                            && !((String) destinationName).isEmpty()) {
                        destination = (String) destinationName;
                    }
                }
                callback = extractListenerClass(
                        invokeNoArg(container, "getMessageListener"));
            }
        } catch (Throwable ignored) {
            // Fall through to the class-name fallback below.
        }

        if (destination != null && callback != null) {
            return kind + ":" + destination + "@" + callback;
        }
        if (destination != null) return kind + ":" + destination;
        if (callback != null) return kind + ":" + callback;
        // The container is non-null here because cachedListenerName returns early on null.
        return kind + ":" + container.getClass().getName();
    }

    private static String extractTopics(Object containerProperties) {
        // Fallback order: explicit topic list, then the topic pattern's text, then topic
        // partitions.
        String topics = formatStrings(
                invokeNoArg(containerProperties, "getTopics"));
        if (topics != null) return topics;

        final Object topicPattern =
                invokeNoArg(containerProperties, "getTopicPattern");
        if (topicPattern != null) {
            final String s = topicPattern.toString();
            if (!s.isEmpty()) return s;
        }

        // Explicit topic partitions: list up to four topics.
        final Object topicPartitions =
                invokeNoArg(containerProperties, "getTopicPartitions");
        if (topicPartitions != null
                && topicPartitions.getClass().isArray()) {
            final int n = Array.getLength(topicPartitions);
            if (n > 0) {
                final StringBuilder sb = new StringBuilder();
                // Example: six partitions list four topics then ",+2"; partitions of one topic
                // repeat its name, e.g. "orders,orders,orders,orders,+2".
                final int cap = Math.min(n, 4);
                for (int i = 0; i < cap; i++) {
                    final Object topicPartition =
                            Array.get(topicPartitions, i);
                    // getTopic() is called reflectively so no Kafka classes are needed.
                    final Object topic = topicPartition == null
                            ? null : invokeNoArg(topicPartition, "getTopic");
                    // Falls back to the element's own text, or "null" when the element is null.
                    final String part =
                            topic != null ? topic.toString() : String.valueOf(topicPartition);
                    if (sb.length() > 0) sb.append(',');
                    sb.append(part);
                }
                if (n > cap) sb.append(",+").append(n - cap);
                return sb.toString();
            }
        }
        return null;
    }

    /** Join up to four non-empty entries of a String[] or Collection with commas,
     *  followed by ",+n" for the remainder; null when nothing is left. */
    private static String formatStrings(Object value) {
        if (value == null) return null;
        if (value instanceof String[]) {
            final String[] xs = (String[]) value;
            if (xs.length == 0) return null;
            final StringBuilder sb = new StringBuilder();
            // The cap counts skipped null and empty entries, so {"a", null, "b", "c", "d", "e"}
            // gives "a,b,c,+2".
            final int cap = Math.min(xs.length, 4);
            for (int i = 0; i < cap; i++) {
                if (xs[i] == null || xs[i].isEmpty()) continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(xs[i]);
            }
            if (xs.length > cap) sb.append(",+").append(xs.length - cap);
            return sb.length() == 0 ? null : sb.toString();
        }
        if (value instanceof Collection) {
            final Collection<?> xs = (Collection<?>) value;
            if (xs.isEmpty()) return null;
            final StringBuilder sb = new StringBuilder();
            int emitted = 0;
            int total = 0;
            for (Object x : xs) {
                // Nulls are neither shown nor counted; empty strings are shown.
                if (x == null) continue;
                if (emitted < 4) {
                    if (sb.length() > 0) sb.append(',');
                    sb.append(x.toString());
                    emitted++;
                }
                total++;
            }
            if (total > emitted) sb.append(",+").append(total - emitted);
            return sb.length() == 0 ? null : sb.toString();
        }
        // Any other type, including a single String, yields null.
        return null;
    }

    /** Class name of the listener, or of its bean/delegate when it exposes one. */
    private static String extractListenerClass(Object listener) {
        if (listener == null) return null;
        Object delegated =
                invokeNoArg(listener, "getBean");
        if (delegated == null) {
            delegated = invokeNoArg(listener, "getDelegate");
        }
        final Object callback = delegated != null ? delegated : listener;
        return callback.getClass().getName();
    }

    /** Reflect a public no-arg method, returning null on any failure. */
    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) return null;
        try {
            final Method m = target.getClass().getMethod(methodName);
            // getMethod finds public methods, including inherited ones; setAccessible lets a
            // public method of a non-public class be invoked.
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Throwable ignored) {
            // Missing member / refusal. Callers fall back safely.
            return null;
        }
    }

    /** Read a declared field, walking up the superclass chain; null on failure. */
    private static Object readField(Object target, String fieldName) {
        if (target == null) return null;
        Class<?> c = target.getClass();
        // The nearest declaring class wins, so a subclass field shadows a same-named superclass
        // field; Object is never searched.
        while (c != null && c != Object.class) {
            try {
                final Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException notHere) {
                c = c.getSuperclass();
            } catch (Throwable blocked) {
                return null;
            }
        }
        return null;
    }

    private static String quartzJob(Object jobShell)
            throws ReflectiveOperationException {
        // Walk the JobShell superclass chain to find jec.
        Class<?> c = jobShell.getClass();
        Field jecField = null;
        // Unlike readField, this walk includes Object; a missing jec throws, and name() falls back
        // to the class name.
        while (c != null) {
            try {
                jecField = c.getDeclaredField("jec");
                break;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        if (jecField == null) {
            throw new NoSuchFieldException(jobShell.getClass().getName() + ".jec");
        }
        jecField.setAccessible(true);
        final Object ctx = jecField.get(jobShell);
        final Object detail = ctx.getClass().getMethod("getJobDetail").invoke(ctx);
        try {
            // getKey is used where present; only a missing method falls back to getFullName, and
            // other failures propagate to name().
            final Object key = detail.getClass().getMethod("getKey").invoke(detail);
            return key.toString();
        } catch (NoSuchMethodException oldQuartz) {
            return detail.getClass().getMethod("getFullName").invoke(detail).toString();
        }
    }

    private static String scheduledMethod(Object scheduledMethodRunnable)
            throws ReflectiveOperationException {
        // Example: a runnable wrapping Tasks.cleanup in com.example yields
        // "com.example.Tasks.cleanup", which name() prefixes with "scheduled:".
        final Method m = (Method) scheduledMethodRunnable
                .getClass().getMethod("getMethod").invoke(scheduledMethodRunnable);
        return m.getDeclaringClass().getName() + "." + m.getName();
    }

    /** Weak identity key for the listener cache, so cached entries do not keep
     *  containers alive. Equality is referent identity; dead keys are enqueued
     *  for removal. */
    private static final class WeakIdentityKey extends WeakReference<Object> {
        private final int hash;
        private WeakIdentityKey(Object referent,
                ReferenceQueue<Object> dead) {
            super(referent, dead);
            // The identity hash is fixed at construction because get() returns null after
            // collection, and the entry must stay in its bucket to be removed.
            this.hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            final Object mine = get();
            // A cleared key equals only itself, so stale keys never match live lookups.
            if (mine == null) return false;
            if (o instanceof WeakIdentityKey) {
                return mine == ((WeakIdentityKey) o).get();
            }
            // Cross-type equality lets a LookupKey probe find stored entries; both types hash by
            // System.identityHashCode, keeping hashCode and equals consistent.
            if (o instanceof LookupKey) {
                return mine == ((LookupKey) o).target;
            }
            return false;
        }
    }

    /** Strong-reference key used only to probe the cache; it matches a
     *  {@link WeakIdentityKey} by referent identity. */
    private static final class LookupKey {
        /**
         * A strong reference, held only while a lookup runs because probes are method-local.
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
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o instanceof WeakIdentityKey) {
                return target == ((WeakIdentityKey) o).get();
            }
            if (o instanceof LookupKey) {
                return target == ((LookupKey) o).target;
            }
            return false;
        }
    }
}
