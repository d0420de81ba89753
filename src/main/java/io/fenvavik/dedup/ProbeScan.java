/*
 * Finds JaCoCo's execution data store through the agent by reflection, then on each pass call
 * collects and clears the probe flags of application classes. pass first calls refresh, which
 * copies the new map entries under the store's monitor and merges matching classes into a sorted
 * slot array. pass then splits that array into contiguous ranges, scanned by scan on the caller
 * and on a pool created when first needed, and joins the results in order. Slot arrays are swapped
 * whole rather than edited, and pass and classes are synchronized on the scan, so refresh never
 * runs beside another pass.
 */
package io.fenvavik.dedup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads the agent's execution data and returns only the probes that have fired since the last look.
 *
 * <p>JaCoCo keeps one {@code boolean[]} of probes per class. After the first look we keep references
 * to the arrays of the application classes we've seen and only examine keys of the store's map that
 * we haven't seen yet; each look then sweeps the kept arrays, clearing the probes it reports.
 *
 * <p>Names, ids and probe arrays are read out once, with the store's lock held only while the map is
 * copied; the sweep itself runs outside that lock.
 *
 * <p>The sweep is split into up to {@link #MAX_WORKERS} contiguous parts when there are enough
 * classes. The first part runs on the calling thread, the others on a small pool of our own.
 */
final class ProbeScan {

    /** Probes that fired in one class, named the way {@code ExecutionDataStore} names them. */
    static final class Hit {
        final String name;
        final long id;
        /** Total number of probes in the class. */
        final int probeCount;
        /**
         * Indices of the probes that fired, in ascending order, each below probeCount.
         */
        final int[] probes;

        private Hit(String name, long id, int probeCount, int[] probes) {
            this.name = name;
            this.id = id;
            this.probeCount = probeCount;
            this.probes = probes;
        }

        /** Build a hit from a probe array, listing the indices that are set. The array is not cleared. */
        static Hit of(String name, long id, boolean[] probes) {
            // Counting first sizes the index array exactly: for flags false, true, false, true, n
            // is 2, idx becomes 1 and 3, and probeCount is 4.
            int n = 0;
            for (boolean p : probes) if (p) n++;
            int[] idx = new int[n];
            // The loop ends once k reaches n, so flags after the last set one are never visited.
            for (int i = 0, k = 0; k < n; i++) if (probes[i]) idx[k++] = i;
            return new Hit(name, id, probes.length, idx);
        }
    }

    /**
     * Same order as BY_NAME_THEN_ID, for hits; ids compare unsigned, so an id with its top bit set
     * sorts after every id without it.
     */
    static final Comparator<Hit> HITS_BY_NAME_THEN_ID = new Comparator<Hit>() {
        @Override
        public int compare(Hit a, Hit b) {
            int byName = a.name.compareTo(b.name);
            if (byName != 0) return byName;
            return Long.compareUnsigned(a.id, b.id);
        }
    };

    /**
     * One recorded application class, holding the store's own probe array by reference, so later
     * sweeps see new firings without another reflective read.
     */
    private static final class Slot {
        final String name;
        final long id;
        final boolean[] probes;

        private Slot(String name, long id, boolean[] probes) {
            this.name = name;
            this.id = id;
            this.probes = probes;
        }
    }

    /**
     * Keeps the slots, and so the hits each look returns, in name then id order, independent of the
     * store's iteration order.
     */
    private static final Comparator<Slot> BY_NAME_THEN_ID = new Comparator<Slot>() {
        @Override
        public int compare(Slot a, Slot b) {
            int byName = a.name.compareTo(b.name);
            if (byName != 0) return byName;
            return Long.compareUnsigned(a.id, b.id);
        }
    };

    /**
     * Used only as the monitor that refresh holds while copying entries.
     */
    private final Object store;
    private final Map<?, ?> entries;
    private final int workers;
    private final int minPerWorker;
    /**
     * Created on first need by pool(); stays null while every look runs in one part.
     */
    private ThreadPoolExecutor pool;

    /**
     * Resolved from the first data object seen and reused for every later one.
     */
    private Method getName, getId, getProbes;
    /**
     * Every key ever copied from the map, application class or not, so each key is examined once;
     * a class left out by one app set is not revisited when a later app set includes it.
     */
    private final Set<Object> seen = new HashSet<Object>();
    /**
     * Map size at the last copy; if the size is unchanged, refresh returns at once.
     */
    private int known;

    /**
     * The application classes seen so far, sorted, and their probe arrays in the same order. Both
     * arrays are replaced, never modified, when new classes are added.
     */
    private Slot[] slots = new Slot[0];
    private boolean[][] arrays = new boolean[0][];
    /**
     * Longest probe array recorded, which sizes scan's index buffer; it only grows.
     */
    private int maxProbes;

    ProbeScan(Object store, Map<?, ?> entries, int workers, int minPerWorker) {
        this.store = store;
        this.entries = entries;
        // Workers are clamped to 1 through 4, so 0 becomes 1 and 8 becomes 4; minPerWorker below 1
        // becomes 1, which keeps the division in pass defined.
        this.workers = Math.max(1, Math.min(MAX_WORKERS, workers));
        this.minPerWorker = Math.max(1, minPerWorker);
    }

    /** Find the store behind the running agent by reflection and build a scan over it. */
    static ProbeScan locate(Object agent) throws ReflectiveOperationException {
        // Each step takes the single non-static field whose type's simple name matches, going from
        // agent to RuntimeData to ExecutionDataStore.
        Object runtime = fieldOfType(agent, "RuntimeData");
        Object store = fieldOfType(runtime, "ExecutionDataStore");

        // The store's entries are its only Map field; fieldOfType refuses if there are two.
        Map<?, ?> entries = (Map<?, ?>) fieldOfType(store, "Map");

        return new ProbeScan(store, entries, defaultWorkers(), MIN_CLASSES_PER_WORKER);
    }

    /** Fewest classes each part must have before a look is split across workers. */
    static final int MIN_CLASSES_PER_WORKER = 2048;

    /** Most parts a look is split into. */
    static final int MAX_WORKERS = 4;

    /** Half the available processors, at least one and at most {@link #MAX_WORKERS}. */
    static int defaultWorkers() {
        int available = Runtime.getRuntime().availableProcessors();
        // With 8 processors this gives 4 and with 6 gives 3; with 1 or 2 the halving gives 0 or 1,
        // so the result is 1.
        return Math.max(1, Math.min(MAX_WORKERS, available / 2));
    }

    /**
     * The non-static field in {@code owner}'s hierarchy whose type's simple name is {@code typeName},
     * read as is. Fails if a class declares two such fields or the value is null.
     */
    private static Object fieldOfType(Object owner, String typeName) throws ReflectiveOperationException {
        // Walks from the concrete class up to Object and stops at the first class that declares a
        // match, so a subclass field hides a superclass field of the same type.
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            Field match = null;
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                // Only the simple name is compared, so a type of that name from any package
                // matches.
                if (field.getType().getSimpleName().equals(typeName)) {
                    if (match != null) {
                        throw new NoSuchFieldException("two " + typeName + " fields in " + type.getName());
                    }
                    match = field;
                }
            }
            if (match != null) {
                // Needed because the matched field may be private.
                match.setAccessible(true);
                Object found = match.get(owner);
                if (found == null) {
                    throw new NoSuchFieldException(type.getName() + "." + match.getName() + " is null");
                }
                return found;
            }
        }
        throw new NoSuchFieldException("no " + typeName + " field in " + owner.getClass().getName());
    }

    /**
     * A part of a look failed. Since parts clear probes as they read them, hits that part had already
     * cleared may be lost.
     */
    static final class LostHitsException extends IllegalStateException {
        private static final long serialVersionUID = 1L;
        LostHitsException(Throwable cause) {
            super("a part of the probe scan failed after it may have cleared probes", cause);
        }
    }

    /**
     * Every probe set in the application's classes since the last call, clearing them as it goes.
     *
     * @param app the class names whose probes are scanned
     */
    synchronized List<Hit> pass(Set<String> app) throws ReflectiveOperationException {
        try {
            // Errors raised while reflecting on the store's classes are wrapped in an
            // IllegalStateException; a ReflectiveOperationException passes through unchanged.
            refresh(app);
        } catch (Error e) {
            throw new IllegalStateException("reading JaCoCo's classes failed", e);
        }
        // Locals let the task lambdas capture this look's arrays; refresh replaces these fields
        // and never edits the arrays.
        Slot[] slots = this.slots;
        boolean[][] arrays = this.arrays;
        int maxProbes = this.maxProbes;
        // The part count is the number of workers, capped by how many full minPerWorker groups
        // there are. 10000 slots with 4 workers and 2048 per worker give min(4, 4) = 4 parts of
        // size 2500, while 3000 slots give 1 part; with no slots there is still 1 part, of size 0.
        int parts = Math.max(1, Math.min(workers, slots.length / minPerWorker));
        int size = (slots.length + parts - 1) / parts;

        List<FutureTask<List<Hit>>> tasks = new ArrayList<FutureTask<List<Hit>>>(parts);
        for (int part = 0; part < parts; part++) {
            // Ranges are clamped to the slot count, so the last part may be shorter than size.
            int from = Math.min(slots.length, part * size);
            int to = Math.min(slots.length, from + size);
            tasks.add(new FutureTask<List<Hit>>(() -> scan(slots, arrays, maxProbes, from, to)));
        }
        // All parts but the first go to the pool; the first runs here.
        for (int part = 1; part < parts; part++) {
            submit(tasks.get(part));
        }
        // With only one part, the pool is never created or touched.
        tasks.get(0).run();

        List<Hit> hits = new ArrayList<Hit>();
        Throwable failure = null;
        boolean interrupted = false;
        try {
            // Results are gathered in part order, so the hits keep the slots' name-then-id order
            // across parts.
            for (FutureTask<List<Hit>> task : tasks) {
                while (true) {
                    try {
                        hits.addAll(task.get());
                        break;
                    } catch (InterruptedException e) {
                        // Keep waiting; restore the interrupt once every part is done.
                        interrupted = true;
                    } catch (ExecutionException e) {
                        // Wait for every part before failing, keeping the first cause.
                        if (failure == null) failure = e.getCause();
                        break;
                    }
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
        // The first cause is thrown only after every part has finished, so no worker is still
        // clearing probes when the caller sees the failure.
        if (failure != null) throw new LostHitsException(failure);
        return hits;
    }

    /** Hand a part to the pool, marked as internal work; if the pool refuses it, run it here. */
    private void submit(FutureTask<List<Hit>> task) {
        JdkSinkBootstrap.enterInternal();
        try {
            // The pool is created here on first use; if creating or using it throws, the catch
            // runs the part on this thread, and the finally still ends the mark.
            pool().execute(task);
        } catch (Throwable t) {
            task.run();
        } finally {
            JdkSinkBootstrap.exitInternal();
        }
    }

    /** Every set probe in one contiguous run of the slots, clearing each as it is read. */
    private static List<Hit> scan(Slot[] slots, boolean[][] arrays, int maxProbes, int from, int to) {
        List<Hit> hits = null;
        // maxProbes is the longest array recorded, so one buffer of that size fits any slot in the
        // range; each hit copies only its first n entries.
        int[] reused = new int[maxProbes];
        for (int k = from; k < to; k++) {
            boolean[] probes = arrays[k];
            int n = 0;
            // Clearing each flag as it is read means the next look reports only probes that fire
            // after this sweep has passed them.
            for (int i = 0; i < probes.length; i++) if (probes[i]) {
                probes[i] = false;
                reused[n++] = i;
            }
            if (n == 0) continue;
            if (hits == null) hits = new ArrayList<Hit>();
            Slot slot = slots[k];
            hits.add(new Hit(slot.name, slot.id, probes.length, Arrays.copyOf(reused, n)));
        }
        // Classes with no set probes add nothing, and a part with no hits returns the shared empty
        // list without allocating one.
        return hits == null ? Collections.<Hit>emptyList() : hits;
    }

    /**
     * Turn any application class added to the store since the last look into a {@link Slot}. The
     * store's lock is held only while its map is read; the probe arrays are kept by reference.
     */
    private void refresh(Set<String> app) throws ReflectiveOperationException {
        List<Object> added;
        synchronized (store) {
            int size = entries.size();
            // A size equal to the last count is taken to mean no new keys, so the copy is skipped.
            if (size == known) return;
            added = new ArrayList<Object>(Math.max(0, size - known));
            for (Map.Entry<?, ?> e : entries.entrySet()) {
                // Only the values of keys not yet in seen are copied.
                if (seen.add(e.getKey())) added.add(e.getValue());
            }
            known = size;
        }

        List<Slot> fresh = new ArrayList<Slot>();
        for (Object d : added) {
            if (getName == null) {
                getName = d.getClass().getMethod("getName");
                getId = d.getClass().getMethod("getId");
                getProbes = d.getClass().getMethod("getProbes");
            }
            String name = (String) getName.invoke(d);
            // Classes outside app are skipped before their probes or id are read, but their keys
            // stay in seen.
            if (!app.contains(name)) continue;
            boolean[] probes = (boolean[]) getProbes.invoke(d);
            fresh.add(new Slot(name, (Long) getId.invoke(d), probes));
            maxProbes = Math.max(maxProbes, probes.length);
        }

        // New slots are added to a copy that is then re-sorted, so arrays a finished look may
        // still hold are never changed.
        Slot[] grown = Arrays.copyOf(slots, slots.length + fresh.size());
        for (int i = 0; i < fresh.size(); i++) grown[slots.length + i] = fresh.get(i);
        Arrays.sort(grown, BY_NAME_THEN_ID);
        boolean[][] grownArrays = new boolean[grown.length][];
        // arrays mirrors slots index for index, so scan reads each probe array by position.
        for (int i = 0; i < grown.length; i++) grownArrays[i] = grown[i].probes;
        slots = grown;
        arrays = grownArrays;
    }

    /** Application classes this scan has recorded. */
    synchronized int classes() {
        // Synchronized, so it waits for a running look and reports the slots that look left
        // behind.
        return slots.length;
    }

    /**
     * The scan's own daemon workers, registered as an agent-internal pool. Core threads time out so
     * nothing stays resident when idle, and it is sized to {@code workers - 1} because the caller
     * runs the first part itself.
     */
    private ExecutorService pool() {
        // Has no lock of its own; it is reached only through pass, which holds the scan's monitor.
        if (pool == null) {
            AtomicInteger n = new AtomicInteger();
            // With 4 workers the pool has 3 threads and an unbounded queue; with 1 worker this is
            // never reached, because parts is then at most 1.
            ThreadPoolExecutor created = new ThreadPoolExecutor(workers - 1, workers - 1,
                    60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                    r -> {
                        // A per-pool counter numbers the threads 1, 2 and so on; being daemons,
                        // they do not keep the JVM alive.
                        Thread t = new Thread(r, "fenvavik-java-dedup-scan-" + n.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    });
            created.allowCoreThreadTimeOut(true);
            RequestGate.registerAgentInternalPool(created);
            pool = created;
        }
        return pool;
    }
}
