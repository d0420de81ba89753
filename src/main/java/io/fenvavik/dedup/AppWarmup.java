/*
 * Forces static initialization of a list of named classes while other threads can watch its
 * progress or stop it. run first asks the instrumentation which of those classes are already
 * loaded. It ranks the loaders that defined them by how many each defined, then appends the live
 * threads' context loaders, the system loader and this class's own loader. Each name is then
 * initialized through the loader of its already loaded copy, or else through the ranked loaders in
 * turn. Counters and the current index are volatile so stop, doing and the getters work from
 * another thread, and the thread's context loader is restored when run ends.
 */
package io.fenvavik.dedup;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Initializes the app's classes ahead of use, each with a class loader that can find it.
 */
final class AppWarmup {

    private final Instrumentation instrumentation;

    /**
     * Set by stop from any thread; run checks it only before each class, so a class already being
     * initialized finishes first.
     */
    private volatile boolean stopped;
    /**
     * Each counter is written only inside run's loop and is volatile so a thread reading the
     * getters sees recent values.
     */
    private volatile int initialized;
    private volatile int skipped;
    private volatile int notReached;
    /**
     * Set by run before at leaves -2, so doing can index it once at is 0 or more.
     */
    private volatile List<String> names;
    /** {@code -2} before {@link #run}, {@code -1} finding loaders, otherwise the index being initialized. */
    private volatile int at = -2;

    AppWarmup(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    void stop() {
        stopped = true;
    }

    int initialized() { return initialized; }

    int skipped() { return skipped; }

    int notReached() { return notReached; }

    /** What the warm-up is doing right now, in words the log can name. */
    String doing() {
        // Read once into a local so the checks and the lookup below use the same index even while
        // run moves on.
        int i = at;
        if (i == -2) return "reading the app's class files";
        if (i == -1) return "finding the app's class loaders";
        List<String> all = names;
        // For example, at 4 with 10 names reads "class 5 of 10".
        return "initializing " + all.get(i) + " (class " + (i + 1) + " of " + all.size() + ")";
    }

    /**
     * Initializes each named class, preferring the loader that already loaded it, until done or stopped.
     */
    void run(List<String> classNames) {
        // With no names, at stays -2 and every counter stays 0.
        if (classNames.isEmpty()) {
            return;
        }
        Thread self = Thread.currentThread();
        // Saved because initialize replaces the context loader with each loader it tries.
        final ClassLoader saved = self.getContextClassLoader();
        try {
            names = classNames;
            at = -1;
            Map<String, Class<?>> loaded = new HashMap<String, Class<?>>();
            // Besides ordering the loaders, this fills loaded with each app class that is already
            // loaded, keyed by name.
            List<ClassLoader> loaders = loaders(
                    loadedClasses(),
                    new HashSet<String>(classNames),
                    loaded,
                    contextLoaders(),
                    ClassLoader.getSystemClassLoader(),
                    AppWarmup.class.getClassLoader());
            for (int i = 0; i < classNames.size(); i++) {
                if (stopped) {
                    // The current class and every later one count as not reached; stopping at i 3
                    // of 10 gives 7.
                    notReached = classNames.size() - i;
                    break;
                }
                String name = classNames.get(i);
                at = i;
                boolean done;
                Class<?> type = loaded.get(name);
                // An already loaded class goes only through its own defining loader; if that
                // fails, no other loader is tried.
                done = type != null
                        ? initialize(self, name, type.getClassLoader()) == Outcome.INITIALIZED
                        : initializeWithAny(self, name, loaders);
                if (done) {
                    initialized++;
                } else {
                    skipped++;
                }
            }
        } finally {
            // Give the thread back its own context class loader.
            self.setContextClassLoader(saved);
        }
    }

    private Class<?>[] loadedClasses() {
        // Without instrumentation no class counts as loaded, so every name goes through the loader
        // list.
        if (instrumentation == null) {
            return new Class<?>[0];
        }
        try {
            return instrumentation.getAllLoadedClasses();
        } catch (RuntimeException ignored) {
            return new Class<?>[0];
        }
    }

    /**
     * NOT_FOUND sends the search on to the next loader; FAILED ends it because the class was found
     * but loading or its initializer threw.
     */
    private static enum Outcome {
        INITIALIZED, NOT_FOUND, FAILED
    }

    /** Tries each loader in turn until one finds the class; only a found class counts as done or failed. */
    private static boolean initializeWithAny(Thread self, String name, List<ClassLoader> loaders) {
        for (ClassLoader loader : loaders) {
            Outcome outcome = initialize(self, name, loader);
            if (outcome != Outcome.NOT_FOUND) {
                return outcome == Outcome.INITIALIZED;
            }
        }
        // No loader found the class, so run counts it as skipped.
        return false;
    }

    private static Outcome initialize(Thread self, String name, ClassLoader loader) {
        try {
            // Set first so a static initializer that looks things up through the thread context
            // loader sees the loader being tried.
            self.setContextClassLoader(loader);
            // true makes forName run static initialization, not just load the class.
            Class.forName(name, true, loader);
            return Outcome.INITIALIZED;
        } catch (ClassNotFoundException notYet) {
            return Outcome.NOT_FOUND;
        } catch (Throwable ignored) {
            return Outcome.FAILED;
        }
    }

    /**
     * The class loaders to seek an app class through: those that defined app classes, the one that
     * defined the most first, then the threads' context loaders, then {@code last}.
     *
     * <p>Also puts into {@code loadedApp} each already loaded app class, taking the copy from the
     * highest ranked defining loader.
     */
    static List<ClassLoader> loaders(Class<?>[] loadedClasses, Set<String> appClasses,
                                     Map<String, Class<?>> loadedApp,
                                     List<ClassLoader> contextLoaders,
                                     ClassLoader... last) {
        final Map<ClassLoader, Integer> defined = new HashMap<ClassLoader, Integer>();
        List<ClassLoader> definers = new ArrayList<ClassLoader>();
        List<Class<?>> app = new ArrayList<Class<?>>();
        for (Class<?> type : loadedClasses) {
            ClassLoader loader = type.getClassLoader();
            // Classes of the bootstrap loader (null) and names outside appClasses are ignored.
            if (loader != null && appClasses.contains(type.getName())) {
                app.add(type);
                Integer count = defined.get(loader);
                if (count == null) {
                    // definers keeps first-seen order, which the stable sort below preserves among
                    // loaders with equal counts.
                    definers.add(loader);
                    count = 0;
                }
                defined.put(loader, count + 1);
            }
        }
        // The loader that defined the most app classes comes first.
        Collections.sort(definers, new Comparator<ClassLoader>() {
            @Override
            public int compare(ClassLoader left, ClassLoader right) {
                // Decreasing counts make high-count loaders outrank lower-count loaders.
                return Integer.compare(defined.get(right), defined.get(left));
            }
        });
        // Rank 0 is the loader that defined the most app classes.
        Map<ClassLoader, Integer> rank = new HashMap<ClassLoader, Integer>();
        for (int i = 0; i < definers.size(); i++) {
            rank.put(definers.get(i), i);
        }
        for (Class<?> type : app) {
            Class<?> kept = loadedApp.get(type.getName());
            // When two loaders both define a name, the lower rank wins; if loader A defined 50 app
            // classes and B 3, A's copy of a shared name is kept.
            if (kept == null
                    || rank.get(type.getClassLoader()) < rank.get(kept.getClassLoader())) {
                loadedApp.put(type.getName(), type);
            }
        }

        // Definers stay ahead of context loaders; addOnce drops nulls and repeats so no loader is
        // tried twice.
        List<ClassLoader> ordered = new ArrayList<ClassLoader>(definers);
        for (ClassLoader loader : contextLoaders) {
            addOnce(ordered, loader);
        }
        for (ClassLoader loader : last) {
            addOnce(ordered, loader);
        }
        return ordered;
    }

    private static void addOnce(List<ClassLoader> loaders, ClassLoader loader) {
        if (loader != null && !loaders.contains(loader)) {
            loaders.add(loader);
        }
    }

    /** The context loaders of the live threads, in thread id order. */
    static List<ClassLoader> contextLoaders() {
        List<Thread> threads;
        try {
            // A runtime failure while walking threads yields no context loaders instead of failing
            // the warm-up.
            threads = liveThreads();
        } catch (RuntimeException ignored) {
            return Collections.emptyList();
        }
        // Sorting by id gives the same order for the same set of threads, whatever order enumerate
        // returns.
        Collections.sort(threads, new Comparator<Thread>() {
            @Override
            public int compare(Thread left, Thread right) {
                return Long.compare(left.getId(), right.getId());
            }
        });
        List<ClassLoader> loaders = new ArrayList<ClassLoader>();
        for (Thread thread : threads) {
            addOnce(loaders, thread.getContextClassLoader());
        }
        return loaders;
    }

    /** Every live thread there is, workers idle in executors included. */
    static List<Thread> liveThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        // Climbing to the root group makes the enumeration cover threads in every group.
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // The 16 spare slots leave room for threads started between the count and the enumeration.
        return liveThreads(root, root.activeCount() + 16);
    }

    /**
     * The live threads under {@code root}. The count is only an estimate, so the array doubles
     * until the enumeration no longer fills it.
     */
    static List<Thread> liveThreads(ThreadGroup root, int size) {
        Thread[] threads = new Thread[size];
        int n = root.enumerate(threads, true);
        // A full array may have cut threads off, so it doubles and retries; 20 threads filling a
        // 20-slot array leads to a retry with 40.
        while (n == threads.length) {
            threads = new Thread[threads.length * 2];
            n = root.enumerate(threads, true);
        }
        List<Thread> live = new ArrayList<Thread>(n);
        for (int i = 0; i < n; i++) {
            live.add(threads[i]);
        }
        return live;
    }
}
