/*
 * Holds process-wide hook state in static fields that every instance shares. Hook targets are kept
 * in a map keyed by class name and filled through add, addJob and addAsync. Alongside it sit sets
 * of counted and uncounted servers, sets of unhooked consumers and async dispatchers, and volatile
 * failure flags. Instances differ only in the requests flag and in how app classes are picked out
 * for the Logback checks. As classes load, inspectLogbackAsyncExtension notes Logback's async
 * appender classes and app classes extending Logback types, and whichever of the two arrives
 * second records an unhooked async dispatcher, so load order does not matter.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;

import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class-file transformer that tracks which server, job and async entry points were
 * counted, seen without being counted, or left unhooked.
 */
final class ServerEntries implements ClassFileTransformer {
    // One Entry per hooked class, keyed by class name.
    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    /**
     * Set once a Logback async appender class loads or noteLogbackAsyncAppenderAndCheckSafe runs,
     * so an app extension seen later is recorded immediately. Only the test setter clears it.
     */
    private static volatile boolean seenLogbackAsyncAppender;
    /**
     * When true, the next async appender note records a logback-async-xml-config dispatcher and
     * returns false without looking at app extensions.
     */
    private static volatile boolean seenLogbackXmlConfig;
    /**
     * Types outside ch/qos/logback/ found to extend Logback types, either directly or during a
     * resource walk of their supertypes.
     */
    private static final Set<String> KNOWN_LOGBACK_EXTENSION_TYPES;
    /**
     * Per-loader negative cache of supertype names whose full hierarchy was resolved without
     * reaching a Logback type. A name is removed again if it later turns out to be an extension.
     */
    private static final Map<ClassLoader, Set<String>> KNOWN_NON_LOGBACK_TYPES;
    /**
     * Total entries across all loaders in the negative cache, which caps the cache at 32768 names;
     * only the test setter resets it.
     */
    private static final AtomicInteger KNOWN_NON_LOGBACK_TYPE_COUNT;
    /**
     * App-included Logback extensions; each one becomes a logback-async-app-extension record once
     * an async appender is noted.
     */
    private static final Set<String> SEEN_APP_LOGBACK_EXTENSIONS;

    // Servers whose traffic was counted, and servers seen without being counted.
    private static final Set<String> COUNTED;
    private static final Set<String> SEEN_UNCOUNTED;

    /**
     * Read here only for emptiness and snapshots; the test setter clears it.
     */
    private static final Set<String> SEEN_UNHOOKED_CONSUMERS;

    /**
     * Emptiness of this set answers hasUnhookedAsyncDispatcher; snapshots copy it and the test
     * setter clears it.
     */
    private static final Set<String> SEEN_UNHOOKED_ASYNC_DISPATCHERS;

    /**
     * Binary class names of hooked Spring executors; tests add and remove names directly.
     */
    private static final Set<String> HOOKED_SPRING_CLASSES;

    /**
     * TRUE for a class loader means the XnioWorker defined by that loader was hooked; reads
     * synchronize on the map itself.
     */
    private static final Map<ClassLoader, Boolean> HOOKED_XNIO_WORKER_LOADERS;

    // Hook outcome flags.
    private static volatile boolean serverHookFailed;
    private static volatile boolean listenerHookFailed;
    /**
     * When true, isHookedXnioWorker answers false for every receiver.
     */
    private static volatile boolean asyncHookFailed;
    private static volatile boolean jpmsGuardTriggered;

    private static volatile boolean appRewriteFailed;

    /**
     * The no-arg constructor defaults this to true.
     */
    private final boolean requests;
    /**
     * Internal class names; when non-empty, this set alone decides app inclusion for the Logback
     * checks.
     */
    private final Set<String> appClasses;
    /**
     * Null when absent or empty, so later checks need only a null test.
     */
    private final String appPackagePrefix;

    ServerEntries() { this(true, Collections.<String>emptySet(), null); }

    ServerEntries(boolean requests) { this(requests, Collections.<String>emptySet(), null); }

    ServerEntries(boolean requests, Set<String> appClasses) { this(requests, appClasses, null); }

    /**
     * The app class set is copied into an unmodifiable set, so later changes by the caller have no
     * effect; null or empty input becomes the shared empty set.
     */
    ServerEntries(boolean requests, Set<String> appClasses, String appPackagePrefix) {
        this.requests = requests;
        this.appClasses = (appClasses == null || appClasses.isEmpty())
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(new HashSet<>(appClasses));
        this.appPackagePrefix = (appPackagePrefix == null || appPackagePrefix.isEmpty()) ? null : appPackagePrefix;
    }

    /**
     * A later registration for the same class name replaces the earlier one, because entries are
     * stored with put; the kind is null and async is false.
     */
    private static void add(String server, String className, String... methods) {
        ENTRIES.put(className, new Entry(server, null, false,
                new HashSet<>(Arrays.asList(methods))));
    }
    /**
     * Like add, but it carries a job kind; async is false.
     */
    private static void addJob(String scheduler, String className, String kind, String... methods) {
        ENTRIES.put(className, new Entry(scheduler, kind, false,
                new HashSet<>(Arrays.asList(methods))));
    }
    /**
     * Async entries always use the server name "Spring" and set the async flag.
     */
    private static void addAsync(String className, String... methods) {
        ENTRIES.put(className, new Entry("Spring", null, true,
                new HashSet<>(Arrays.asList(methods))));
    }

    /**
     * Returns a copy in the set's iteration order, so callers cannot change COUNTED through it.
     */
    static java.util.List<String> counted() { return new java.util.ArrayList<>(COUNTED); }

    static boolean countsNone() { return COUNTED.isEmpty(); }

    static boolean hasUncountedServer() { return !SEEN_UNCOUNTED.isEmpty(); }

    static boolean hasUnhookedConsumer() { return !SEEN_UNHOOKED_CONSUMERS.isEmpty(); }

    static boolean hasUnhookedAsyncDispatcher() { return !SEEN_UNHOOKED_ASYNC_DISPATCHERS.isEmpty(); }

    static boolean hadAsyncHookFailure() { return asyncHookFailed; }

    static boolean isSpringExecutorHooked(String binaryClassName) {
        return HOOKED_SPRING_CLASSES.contains(binaryClassName);
    }

    /**
     * True only if the receiver's XnioWorker base was hooked in its own loader and no subclass
     * overrides execute or any submit variant. For example, a worker class that overrides execute
     * makes getMethod report that class as the declarer, so the answer is false.
     */
    static boolean isHookedXnioWorker(Object receiver) {
        if (receiver == null || asyncHookFailed) {
            return false;
        }
        // Find the XnioWorker base class in the receiver's hierarchy.
        Class<?> cls = receiver.getClass();
        Class<?> xnioBase = null;
        // The base is matched by name, so no org.xnio class has to be visible to this code; the
        // walk stops before Object.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            if ("org.xnio.XnioWorker".equals(c.getName())) {
                xnioBase = c;
                break;
            }
        }
        if (xnioBase == null) {
            return false;
        }
        boolean hooked;
        // The loader map is keyed by the defining loader of the XnioWorker class found, not the
        // receiver's own loader.
        synchronized (HOOKED_XNIO_WORKER_LOADERS) {
            hooked = Boolean.TRUE.equals(HOOKED_XNIO_WORKER_LOADERS.get(xnioBase.getClassLoader()));
        }
        if (!hooked) {
            return false;
        }
        // Only accept types that inherit execute from XnioWorker and every submit
        // variant from AbstractExecutorService, so no override bypasses the hook.
        try {
            // getMethod returns public methods including inherited ones, and getDeclaringClass
            // reveals where each is implemented. Reflection errors such as NoSuchMethodException
            // or SecurityException fall to the catch and give false.
            return cls.getMethod("execute", Runnable.class).getDeclaringClass() == xnioBase
                && cls.getMethod("submit", Runnable.class).getDeclaringClass() == java.util.concurrent.AbstractExecutorService.class
                && cls.getMethod("submit", Runnable.class, Object.class).getDeclaringClass()
                == java.util.concurrent.AbstractExecutorService.class
                && cls.getMethod("submit", java.util.concurrent.Callable.class).getDeclaringClass()
                == java.util.concurrent.AbstractExecutorService.class;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void markSpringExecutorHookedForTests(String binaryClassName) {
        HOOKED_SPRING_CLASSES.add(binaryClassName);
    }

    static void unmarkSpringExecutorHookedForTests(String binaryClassName) {
        HOOKED_SPRING_CLASSES.remove(binaryClassName);
    }

    static boolean hadServerHookFailure() { return serverHookFailed; }

    static boolean hadListenerHookFailure() { return listenerHookFailed; }

    static boolean wasJpmsGuardTriggered() { return jpmsGuardTriggered; }

    static boolean hadAppRewriteFailure() { return appRewriteFailed; }

    static void markJpmsGuardTriggered() { jpmsGuardTriggered = true; }

    static java.util.Set<String> snapshotCounted() { return new HashSet<>(COUNTED); }

    /**
     * The contents are replaced in place, keeping the same set object; a null snapshot leaves the
     * set empty.
     */
    static void restoreCounted(java.util.Set<String> snapshot) {
        COUNTED.clear();
        if (snapshot != null) COUNTED.addAll(snapshot);
    }

    static java.util.Set<String> snapshotUncounted() { return new HashSet<>(SEEN_UNCOUNTED); }

    static void restoreUncounted(java.util.Set<String> snapshot) {
        SEEN_UNCOUNTED.clear();
        if (snapshot != null) SEEN_UNCOUNTED.addAll(snapshot);
    }

    static java.util.Set<String> snapshotUnhookedConsumers() {
        return new HashSet<>(SEEN_UNHOOKED_CONSUMERS);
    }

    static void restoreUnhookedConsumers(java.util.Set<String> snapshot) {
        SEEN_UNHOOKED_CONSUMERS.clear();
        if (snapshot != null) SEEN_UNHOOKED_CONSUMERS.addAll(snapshot);
    }

    static java.util.Set<String> snapshotUnhookedAsyncDispatchers() {
        return new HashSet<>(SEEN_UNHOOKED_ASYNC_DISPATCHERS);
    }

    static void restoreUnhookedAsyncDispatchers(java.util.Set<String> snapshot) {
        SEEN_UNHOOKED_ASYNC_DISPATCHERS.clear();
        if (snapshot != null) SEEN_UNHOOKED_ASYNC_DISPATCHERS.addAll(snapshot);
    }

    /**
     * The shorter overloads default each missing flag to false.
     */
    static void setHookStatusForTests(boolean serverFailed, boolean listenerFailed,
            boolean jpmsSkipped) {
        setHookStatusForTests(serverFailed, listenerFailed, jpmsSkipped, false);
    }

    static void setHookStatusForTests(boolean serverFailed, boolean listenerFailed,
            boolean jpmsSkipped, boolean rewriteFailed) {
        setHookStatusForTests(serverFailed, listenerFailed, jpmsSkipped, rewriteFailed, false);
    }

    /**
     * Besides setting the flags, this clears the unhooked sets and all Logback caches and flags.
     * It leaves COUNTED, SEEN_UNCOUNTED, the hooked Spring classes and the XNIO loader map
     * untouched.
     */
    static void setHookStatusForTests(boolean serverFailed, boolean listenerFailed,
            boolean jpmsSkipped, boolean rewriteFailed, boolean asyncFailed) {
        serverHookFailed = serverFailed;
        listenerHookFailed = listenerFailed;
        asyncHookFailed = asyncFailed;
        jpmsGuardTriggered = jpmsSkipped;
        appRewriteFailed = rewriteFailed;
        SEEN_UNHOOKED_CONSUMERS.clear();
        SEEN_UNHOOKED_ASYNC_DISPATCHERS.clear();
        seenLogbackAsyncAppender = false;
        seenLogbackXmlConfig = false;
        SEEN_APP_LOGBACK_EXTENSIONS.clear();
        KNOWN_LOGBACK_EXTENSION_TYPES.clear();
        KNOWN_NON_LOGBACK_TYPES.clear();
        KNOWN_NON_LOGBACK_TYPE_COUNT.set(0);
    }

    /**
     * Records that a Logback async appender was seen. Returns true when it is safe; returns
     * false, recording the unhooked async dispatchers, when a Logback XML config or app-owned
     * Logback extensions were already seen.
     */
    static boolean noteLogbackAsyncAppenderAndCheckSafe() {
        // The flag is set before the checks so that app extensions loading after this point are
        // recorded by inspectLogbackAsyncExtension.
        seenLogbackAsyncAppender = true;
        if (seenLogbackXmlConfig) {
            recordUnhookedAsyncDispatcher("logback-async-xml-config",
                    "ch/qos/logback/core/AsyncAppenderBase");
            return false;
        }
        // With no XML config and no app extensions seen, nothing is recorded and true is returned.
        if (SEEN_APP_LOGBACK_EXTENSIONS.isEmpty()) {
            return true;
        }
        for (String ext : SEEN_APP_LOGBACK_EXTENSIONS) {
            recordUnhookedAsyncDispatcher("logback-async-app-extension", ext);
        }
        return false;
    }

    /**
     * Notes Logback's async appender classes as they load, and records app-owned classes
     * that extend Logback types.
     */
    private void inspectLogbackAsyncExtension(ClassLoader loader, String className, byte[] classfile) {
        // Missing names or class bytes shorter than 16 are skipped without parsing.
        if (className == null || classfile == null || classfile.length < 16) {
            return;
        }
        // Loading any of these three classes counts as seeing the async appender; the boolean
        // result of the note is not used here.
        if ("ch/qos/logback/core/AsyncAppenderBase".equals(className)
                || "ch/qos/logback/core/AsyncAppenderBase$Worker".equals(className)
                || "ch/qos/logback/classic/AsyncAppender".equals(className)) {
            noteLogbackAsyncAppenderAndCheckSafe();
            return;
        }
        if (isSdkOrJdkInternalClass(className)) {
            return;
        }
        try {
            ClassReader reader = new ClassReader(classfile);
            String superName = reader.getSuperName();
            String[] interfaces = reader.getInterfaces();
            boolean isLogbackExt = isKnownLogbackExtension(superName, interfaces);
            boolean appIncluded = isAppIncludedLogbackExtension(className);
            // Only app-included classes get the deeper resource walk, which keeps resource reads
            // limited to app code.
            if (!isLogbackExt && appIncluded) {
                // Walk the supertypes through class resources, bounded.
                isLogbackExt = inheritsLogbackExtensionViaResources(loader, superName, interfaces);
            }
            if (!isLogbackExt) {
                return;
            }
            // Logback's own classes are never added to either cache.
            if (!className.startsWith("ch/qos/logback/")) {
                // Remember the type and drop it from the loader's negative cache.
                KNOWN_LOGBACK_EXTENSION_TYPES.add(className);
                // The false flag may yield null, which is checked here, unlike the true flag used
                // when the negative cache is written.
                Set<String> negative = knownNonLogbackTypes(loader, false);
                if (negative != null) {
                    negative.remove(className);
                }
            }
            // Non-app extensions are cached but never recorded as dispatchers.
            if (appIncluded) {
                SEEN_APP_LOGBACK_EXTENSIONS.add(className);
                if (seenLogbackAsyncAppender) {
                    recordUnhookedAsyncDispatcher("logback-async-app-extension", className);
                }
            }
        } catch (Throwable ignored) {
            // Unparseable class files are ignored.
        }
    }

    private static boolean isKnownLogbackExtension(String superName, String[] interfaces) {
        if (isLogbackExtensionType(superName)) {
            return true;
        }
        if (interfaces != null) {
            for (String iface : interfaces) {
                if (isLogbackExtensionType(iface)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inheritsLogbackExtensionViaResources(ClassLoader loader, String superName,
                                                                String[] interfaces) {
        // Superclasses are pushed to the front and interfaces to the back, so each superclass
        // chain is followed before interfaces.
        java.util.Deque<String> queue = new java.util.ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        java.util.List<String> resolvedNonLogback = new java.util.ArrayList<>();
        if (superName != null && !"java/lang/Object".equals(superName)) {
            queue.addFirst(superName);
        }
        if (interfaces != null) {
            for (String iface : interfaces) {
                if (iface != null) {
                    queue.addLast(iface);
                }
            }
        }
        // Only resource reads count toward the 64-step limit; names that are skipped or found in
        // the negative cache cost nothing.
        int steps = 0;
        boolean complete = true;
        Set<String> negative = knownNonLogbackTypes(loader, false);
        while (!queue.isEmpty() && steps < 64) {
            String current = queue.pollFirst();
            // The visited set stops cycles and repeat visits through shared interfaces; JDK and
            // agent classes are never read.
            if (current == null || !visited.add(current) || isSdkOrJdkInternalClass(current)) {
                continue;
            }
            if (isLogbackExtensionType(current)) {
                return true;
            }
            // A cached negative is skipped without enqueuing its supertypes, since its whole
            // hierarchy was already resolved.
            if (negative != null && negative.contains(current)) {
                continue;
            }
            steps++;
            byte[] bytes = readClassResource(loader, current);
            // An unreadable supertype leaves the hierarchy unresolved, which later blocks negative
            // caching.
            if (bytes == null || bytes.length < 16) {
                complete = false;
                continue;
            }
            try {
                ClassReader cr = new ClassReader(bytes);
                String nextSuper = cr.getSuperName();
                String[] nextIfaces = cr.getInterfaces();
                if (isKnownLogbackExtension(nextSuper, nextIfaces)) {
                    KNOWN_LOGBACK_EXTENSION_TYPES.add(current);
                    return true;
                }
                resolvedNonLogback.add(current);
                if (nextSuper != null && !"java/lang/Object".equals(nextSuper)) {
                    queue.addFirst(nextSuper);
                }
                if (nextIfaces != null) {
                    for (String iface : nextIfaces) {
                        if (iface != null) {
                            queue.addLast(iface);
                        }
                    }
                }
            } catch (Throwable ignored) {
                complete = false;
            }
        }
        // Cache negatives only when the whole hierarchy was resolved. False is also the
        // step-limit answer, so caching it then could hide a deeper Logback supertype.
        if (complete && queue.isEmpty() && !resolvedNonLogback.isEmpty()
            && KNOWN_NON_LOGBACK_TYPE_COUNT.get() < 32768) {
            Set<String> target = knownNonLogbackTypes(loader, true);
            if (target != null) {
                for (String nonLogback : resolvedNonLogback) {
                    if (KNOWN_NON_LOGBACK_TYPE_COUNT.get() >= 32768) {
                        break;
                    }
                    if (target.add(nonLogback)) {
                        KNOWN_NON_LOGBACK_TYPE_COUNT.incrementAndGet();
                    }
                }
            }
        }
        return false;
    }

    private static byte[] readClassResource(ClassLoader loader, String internalName) {
        // For example, "org/foo/Bar" becomes the resource "org/foo/Bar.class"; a null loader falls
        // back to system resources.
        String resource = internalName + ".class";
        java.io.InputStream in = loader != null
                ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        // try-with-resources closes the stream on both success and failure; any read error gives
        // null, which callers treat as incomplete.
        try (java.io.InputStream stream = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(1024);
            byte[] buf = new byte[1024];
            int n;
            while ((n = stream.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // JDK and agent-owned classes are never treated as app Logback extensions.
    private static boolean isSdkOrJdkInternalClass(String className) {
        // Prefix checks use internal names with slashes, matching the ClassReader output.
        return className.startsWith("java/")
                || className.startsWith("javax/")
                || className.startsWith("sun/")
                || className.startsWith("jdk/")
                || className.startsWith("com/sun/")
                || className.startsWith("io/fenvavik/dedup/")
                || className.startsWith("io/fenvavik/servlet/")
                || className.startsWith("org/jacoco/")
                || className.startsWith("org/newsclub/");
    }

    // Explicit app classes decide first; otherwise a configured package prefix (without
    // shaded or relocated classes); otherwise the rewrite allowlist minus io/dropwizard/.
    private boolean isAppIncludedLogbackExtension(String className) {
        // Logback's own classes and null names are never app classes, whichever of the three modes
        // applies.
        if (className == null || className.startsWith("ch/qos/logback/")) {
            return false;
        }
        if (!appClasses.isEmpty()) {
            return appClasses.contains(className);
        }
        if (appPackagePrefix != null && !appPackagePrefix.isEmpty()) {
            // Shaded or relocated classes under the prefix are excluded.
            return className.startsWith(appPackagePrefix) && !isShadedOrRelocated(className);
        }
        // io/dropwizard/ classes are excluded even when the rewrite allowlist accepts them.
        return isRewriteAllowedPackage(className) && !className.startsWith("io/dropwizard/");
    }

    /**
     * Returns a copy, like counted, so callers cannot change SEEN_UNCOUNTED.
     */
    static java.util.List<String> uncounted() { return new java.util.ArrayList<>(SEEN_UNCOUNTED); }
}
