/*
 * Installs the JDK sink hooks once per JVM and records whether that worked. install copies two
 * bridge class files out of the agent's class loader into a temporary jar and appends it to the
 * bootstrap search path. It then lets java.base read the bridge's module, stores a JdkSinkHandler
 * in the bridge, and retransforms the sink classes through JdkSinkTransformer. The static
 * INSTALLED, active and failed fields hold the outcome; the query and internal-bracket helpers
 * read them and do nothing with the bridge until active is true. Every direct use of the bridge
 * type goes through the nested BridgeAccess class.
 */
package io.fenvavik.dedup;

import io.fenvavik.dedup.bootstrap.FenvavikSinkBridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Installs JDK async entry-point hooks into the bootstrap class loader via the
 * {@code io.fenvavik.dedup.bootstrap.FenvavikSinkBridge} bridge.
 *
 * <p>The agent loads a tiny bridge jar into the bootstrap class loader,
 * injects thin forwarding bytecode into the few {@code java.base} sink
 * classes, and delegates all policy/classification/allowlist logic to
 * {@link JdkSinkHandler} in the agent's class loader.</p>
 *
 * <h3>Safety contract</h3>
 * <ul>
 *   <li>Fail-closed: if the bridge or any core hook cannot be installed,
 *   {@link #isActive()} stays {@code false} and {@link #hasFailed()} reports
 *   {@code true}.</li>
 *   <li>The transformer only rewrites the target sink classes loaded by the
 *   bootstrap class loader; all other classes pass through unchanged.</li>
 * </ul>
 */
final class JdkSinkBootstrap {

    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    /**
     * Binary name for the bootstrap lookup; the two resource paths below are the matching
     * class-file entries copied into the bridge jar, the nested Handler type included so both
     * resolve from the bootstrap path.
     */
    private static final String BRIDGE_CLASS_NAME =
        "io.fenvavik.dedup.bootstrap.FenvavikSinkBridge";
    private static final String BRIDGE_CLASS_RESOURCE =
        "io/fenvavik/dedup/bootstrap/FenvavikSinkBridge.class";
    private static final String BRIDGE_HANDLER_RESOURCE =
        "io/fenvavik/dedup/bootstrap/FenvavikSinkBridge$Handler.class";

    /**
     * Set by the first install call that gets past the argument check and never reset, so a failed
     * attempt is not retried.
     */
    private static final AtomicBoolean INSTALLED = new AtomicBoolean(false);
    /**
     * Written only by install on full success and by setActiveForTest; volatile so every thread
     * sees the switch without locking.
     */
    private static volatile boolean active;
    /**
     * Sticky failure flag: set on any install failure, cleared only by setActiveForTest(true).
     */
    private static volatile boolean failed;

    private JdkSinkBootstrap() {}

    /** True when both the bootstrap bridge and the sink transformer are installed. */
    static boolean isActive() {
        return active;
    }

    /**
     * True when install failed, or when the bridge is active and a bridge-handler callback has
     * recorded an error.
     */
    static boolean hasFailed() {
        // The bridge is consulted only once active is true; the short-circuit keeps the bridge
        // type unresolved before its jar is on the bootstrap search path.
        return failed || (active && BridgeAccess.hasCallbackError());
    }

    /** Test hook: force-mark the bootstrap path as installed without really attaching. */
    static void setActiveForTest(boolean value) {
        // Passing false leaves failed as it was, so an earlier failure is still reported.
        active = value;
        if (value) {
            failed = false;
        }
    }

    /**
     * Attach the bridge: provision a tiny bridge jar on the bootstrap search path, hand the
     * {@link JdkSinkHandler} to the bridge, then instrument the target sink classes. Only the
     * first call attempts installation; later calls return the current active state.
     */
    static boolean install(Instrumentation instrumentation) {
        // Checked before the once-only latch, so a call without usable Instrumentation marks
        // failed without using up the single install attempt.
        if (instrumentation == null || !instrumentation.isRetransformClassesSupported()) {
            failed = true;
            return false;
        }
        // Only the winning caller installs; a concurrent caller can get false here while the first
        // is still midway, because active flips only at the very end.
        if (!INSTALLED.compareAndSet(false, true)) {
            return active;
        }
        JdkSinkTransformer transformer = null;
        try {
            File jarFile = buildBootstrapBridgeJar();
            // The jar must be on the bootstrap path before the forName calls below, which pass
            // null to ask the bootstrap loader directly.
            instrumentation.appendToBootstrapClassLoaderSearch(new JarFile(jarFile));

            Class<?> bridgeClass =
                Class.forName(BRIDGE_CLASS_NAME, true, null);
            Class<?> handlerClass = Class.forName(
                BRIDGE_CLASS_NAME + "$Handler",
                true,
                null);
            // Bootstrap classes report a null loader; any other loader means the injected
            // java.base calls could not link to these classes, so install stops.
            if (bridgeClass.getClassLoader() != null || handlerClass.getClassLoader() != null) {
                LOGGER.log(Level.WARNING,
                    "Fenvavik dedup: FenvavikSinkBridge was loaded by non-bootstrap classloader "
                        + bridgeClass.getClassLoader() + "/" + handlerClass.getClassLoader()
                        + "; JDK sink hooks disabled (fail-closed)");
                failed = true;
                return false;
            }
            // Must come before retransformation, because the rewritten java.base methods call into
            // the bridge's module.
            grantJavaBaseReadAccess(instrumentation, bridgeClass);

            // The handler is stored in the bridge before any sink class is rewritten.
            BridgeAccess.installHandler();

            transformer = new JdkSinkTransformer();
            // The true flag makes the transformer retransform-capable; without it
            // retransformClasses below would not pass the classes through it.
            instrumentation.addTransformer(transformer, true);
            List<Class<?>> targets = new ArrayList<Class<?>>();
            targets.add(Thread.class);
            targets.add(ThreadPoolExecutor.class);
            targets.add(ScheduledThreadPoolExecutor.class);
            targets.add(ForkJoinPool.class);
            targets.add(Timer.class);
            // Optionally hook VirtualThread when present.
            try {
                // initialize=false looks the class up without running its static initializer.
                Class<?> vt = Class.forName("java.lang.VirtualThread", false, null);
                if (instrumentation.isModifiableClass(vt)) {
                    targets.add(vt);
                }
            } catch (ClassNotFoundException ignored) {
                // VirtualThread does not exist on older JDKs.
            }
            // One non-modifiable target aborts the whole install instead of hooking a subset.
            List<Class<?>> modifiable = new ArrayList<Class<?>>();
            for (Class<?> c : targets) {
                if (instrumentation.isModifiableClass(c)) {
                    modifiable.add(c);
                } else {
                    LOGGER.log(Level.WARNING,
                        "Fenvavik dedup: JDK sink class is not modifiable: " + c.getName());
                    failed = true;
                    return false;
                }
            }
            // Brackets the rewrite as agent-internal work so hooks firing during it are not
            // reported; the wrapper methods would no-op here because active is still false. The
            // enter sits outside the try, so exit runs only after a successful enter.
            BridgeAccess.enterInternal();
            try {
                instrumentation.retransformClasses(modifiable.toArray(new Class<?>[0]));
            } finally {
                BridgeAccess.exitInternal();
            }
            // The transformer sets these flags once it rewrites matching methods; VirtualThread is
            // optional and does not count. Example: if ForkJoinPool has none of the matched submit
            // methods, hookedFjpSubmit stays false and install fails with the warning below.
            boolean allCoreHooked = JdkSinkTransformer.hookedThreadStart
                && JdkSinkTransformer.hookedTpeExecute
                && JdkSinkTransformer.hookedStpeDelayedExecute
                && JdkSinkTransformer.hookedFjpSubmit
                && JdkSinkTransformer.hookedTimerSched;
            if (!allCoreHooked) {
                LOGGER.log(Level.WARNING,
                    "Fenvavik dedup: incomplete JDK sink instrumentation (thread="
                        + JdkSinkTransformer.hookedThreadStart
                        + ", tpe=" + JdkSinkTransformer.hookedTpeExecute
                        + ", stpe=" + JdkSinkTransformer.hookedStpeDelayedExecute
                        + ", fjp=" + JdkSinkTransformer.hookedFjpSubmit
                        + ", timer=" + JdkSinkTransformer.hookedTimerSched + ")");
                failed = true;
                return false;
            }
            // Reached only with every core hook in place; from here the bracket wrappers forward
            // to the bridge.
            active = true;
            if (SinkAllowlist.AUDIT) {
                System.err.println("FENVAVIK_SINK_BOOTSTRAP_INSTALLED"
                    + " bridgeCL=" + bridgeClass.getClassLoader()
                    + " thread=" + JdkSinkTransformer.hookedThreadStart
                    + " vthread=" + JdkSinkTransformer.hookedVirtualThreadStart
                    + " tpe=" + JdkSinkTransformer.hookedTpeExecute
                    + " stpe=" + JdkSinkTransformer.hookedStpeDelayedExecute
                    + " fjp=" + JdkSinkTransformer.hookedFjpSubmit
                    + " timer=" + JdkSinkTransformer.hookedTimerSched
                    + " handler=" + BridgeAccess.hasHandler());
            }
            return true;
        } catch (Throwable t) {
            // Catching Throwable makes linkage and reflection errors fail closed too; INSTALLED
            // stays set, so later calls just return false.
            failed = true;
            LOGGER.log(Level.WARNING,
                "Fenvavik dedup: could not install bootstrap JDK sink bridge; asyncExecutors will fail closed",
                t);
            return false;
        } finally {
            // A failed install leaves no transformer behind to rewrite sink classes on later
            // retransforms.
            if (!active && transformer != null) {
                instrumentation.removeTransformer(transformer);
            }
        }
    }

    /**
     * Bracket the agent's own internal work so the sink hooks it triggers are not treated as
     * untracked work. No-ops until {@link #install} flips {@code active}.
     */
    static void enterInternal() {
        if (active) {
            BridgeAccess.enterInternal();
        }
    }

    /**
     * Counterpart of enterInternal with the same active guard; callers pair the two around
     * internal work.
     */
    static void exitInternal() {
        if (active) {
            BridgeAccess.exitInternal();
        }
    }

    /** True while the current thread is inside an agent-internal bracket. */
    static boolean isInternal() {
        return active && BridgeAccess.isInternal();
    }

    /**
     * Make {@code java.base} read the bridge's module so the injected calls from
     * {@code java.base} classes can link against the bridge. No-op where modules do not exist.
     */
    private static void grantJavaBaseReadAccess(Instrumentation instrumentation, Class<?> bridgeClass)
            throws Exception {
        // Looked up reflectively so this still runs on JDK 8; without Class.getModule there are no
        // modules and no read edge is needed.
        Method getModule;
        try {
            getModule = Class.class.getMethod("getModule");
        } catch (NoSuchMethodException jdk8) {
            return;
        }
        // Object's module is java.base; the bridge, added through the bootstrap append path, lives
        // in the bootstrap loader's unnamed module.
        Object javaBaseModule = getModule.invoke(Object.class);
        Object bridgeModule = getModule.invoke(bridgeClass);
        if (javaBaseModule == null || bridgeModule == null) {
            return;
        }
        // Resolved reflectively for the same JDK 8 reason; the parameter types must match
        // redefineModule exactly for getMethod to find it.
        Class<?> moduleClass = Class.forName("java.lang.Module");
        Method redefineModule = Instrumentation.class.getMethod(
                "redefineModule",
                moduleClass,
                Set.class,
                Map.class,
                Map.class,
                Set.class,
                Map.class);
        // Only the extra-reads argument is non-empty: it adds a read edge from java.base to the
        // bridge module, which a named module lacks for an unnamed one by default; exports, opens,
        // uses and provides are unchanged.
        redefineModule.invoke(
                instrumentation,
                javaBaseModule,
                Collections.singleton(bridgeModule),
                Collections.emptyMap(),
                Collections.emptyMap(),
                Collections.emptySet(),
                Collections.emptyMap());
    }

    private static File buildBootstrapBridgeJar() throws IOException {
        ClassLoader cl = JdkSinkBootstrap.class.getClassLoader();
        byte[] bridgeBytes = readResource(cl, BRIDGE_CLASS_RESOURCE);
        byte[] handlerBytes = readResource(cl, BRIDGE_HANDLER_RESOURCE);
        // A fresh file per call, removed at normal JVM shutdown.
        File tempJar = Files.createTempFile("fenvavik-sink-bridge-", ".jar").toFile();
        tempJar.deleteOnExit();
        // Entry names equal the class resource paths, so the bootstrap loader finds each class
        // under its package directory.
        try (JarOutputStream jos = new JarOutputStream(new FileOutputStream(tempJar))) {
            writeJarEntry(jos, BRIDGE_CLASS_RESOURCE, bridgeBytes);
            writeJarEntry(jos, BRIDGE_HANDLER_RESOURCE, handlerBytes);
        }
        return tempJar;
    }

    private static byte[] readResource(ClassLoader cl, String resource) throws IOException {
        // A null loader means this class came from the bootstrap loader, so the system loader is
        // asked instead.
        try (InputStream is = cl != null ? cl.getResourceAsStream(resource) :
             ClassLoader.getSystemResourceAsStream(resource)) {
            // A missing entry becomes an IOException, which install's catch turns into a
            // fail-closed result.
            if (is == null) {
                throw new IOException("Missing bootstrap bridge resource: " + resource);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeJarEntry(JarOutputStream jos, String name, byte[] bytes)
            throws IOException {
        jos.putNextEntry(new JarEntry(name));
        jos.write(bytes);
        jos.closeEntry();
    }

    /**
     * Isolates compile-time references to the bootstrap bridge class, so they are only resolved
     * when one of these helpers is actually called.
     */
    private static final class BridgeAccess {
        /**
         * Called once, from install, before any sink class is rewritten.
         */
        static void installHandler() {
            FenvavikSinkBridge.handler = new JdkSinkHandler();
        }

        static void enterInternal() {
            FenvavikSinkBridge.enterInternal();
        }

        static void exitInternal() {
            FenvavikSinkBridge.exitInternal();
        }

        static boolean isInternal() {
            return FenvavikSinkBridge.isInternal();
        }

        static boolean hasHandler() {
            return FenvavikSinkBridge.handler != null;
        }

        static boolean hasCallbackError() {
            return FenvavikSinkBridge.lastCallbackError != null;
        }
    }
}
