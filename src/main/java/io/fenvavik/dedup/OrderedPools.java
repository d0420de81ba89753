/*
 * Classifies an executor as verified or uncounted by walking from the executor a caller holds down
 * to the one that actually dispatches tasks. orders enters read, which unwraps JDK delegating
 * wrappers, Spring task executors and adapters through reflective lookups cached per class in
 * ClassValue fields. The walk ends in checkThreadPool, which checks a ThreadPoolExecutor's
 * subclass hooks, rejection handler and queue class. Each refusal goes through uncounted, which
 * answers true and logs the executor's class once through the shared SAID set. The Spring probes
 * first require a hooked base and no overridden submission, then defer to orders. Class names are
 * compared as strings, and no Spring or Guava type is referenced.
 */
package io.fenvavik.dedup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks, by class name, reflection and public API, whether the tasks handed to an executor can be
 * counted. {@link #orders} answers false only for an executor it could verify; every executor it
 * cannot verify answers true, and is logged once per class as uncounted.
 */
final class OrderedPools {

    /**
     * Messages are logged under the agent class's logger name rather than under this class's name.
     */
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    /** Deepest delegate chain that is unwrapped; a deeper chain is reported uncounted. */
    private static final int MAX_DELEGATE_DEPTH = 8;

    /**
     * Matched by exact class through Set.contains on getClass(), so a subclass of
     * LinkedBlockingQueue is not on the list. A PriorityBlockingQueue or DelayQueue is absent too,
     * and checkThreadPool reports such a pool uncounted.
     */
    private static final Set<Class<?>> IN_ORDER = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            LinkedBlockingQueue.class,
            SynchronousQueue.class,
            ArrayBlockingQueue.class,
            LinkedBlockingDeque.class,
            LinkedTransferQueue.class
    )));
    /** Sentinel for a method or field the inspected class does not have. */
    private static final Object NONE = new Object();
    /** Executors, by exact class name, that run each task in the thread that hands it over. */
    private static final Set<String> INLINE_EXECUTORS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList(
                    "org.springframework.core.task.SyncTaskExecutor",
                    "com.google.common.util.concurrent.DirectExecutor",
                    "com.google.common.util.concurrent.MoreExecutors$DirectExecutor",
                    "com.google.common.util.concurrent.DirectExecutorService",
                    "com.google.common.util.concurrent.MoreExecutors$DirectExecutorService"
            )));

    private static final String SPRING_ASYNC_TASK_EXECUTOR =
            "org.springframework.core.task.AsyncTaskExecutor";
    /**
     * Matches Spring's {@code AsyncTaskExecutor} by NAME over the class hierarchy instead of a real
     * {@code instanceof}, so no Spring class is referenced here.
     */
    private static final ClassValue<Boolean> IS_SPRING_ASYNC_TASK_EXECUTOR =
            new ClassValue<Boolean>() {
                // ClassValue runs this once per class and caches the answer for as long as that
                // class lives.
                @Override
                protected Boolean computeValue(Class<?> type) {
                    return implementsInterfaceByName(type, SPRING_ASYNC_TASK_EXECUTOR);
                }
            };

    /**
     * Exact class names compared with Class.getName() results; nothing here loads these classes,
     * so the checks run whether or not they are on the classpath.
     */
    private static final String SPRING_POOL = "org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor";
    private static final String SPRING_SCHEDULER = "org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler";
    private static final String SPRING_CONCURRENT = "org.springframework.scheduling.concurrent.ConcurrentTaskExecutor";
    private static final String SPRING_SIMPLE_ASYNC = "org.springframework.core.task.SimpleAsyncTaskExecutor";
    private static final String SPRING_SIMPLE_SCHEDULER = "org.springframework.scheduling.concurrent.SimpleAsyncTaskScheduler";
    private static final String SPRING_TASK_EXECUTOR_ADAPTER = "org.springframework.core.task.support.TaskExecutorAdapter";
    private static final String SPRING_ASYNC_ASPECT = "org.springframework.aop.interceptor.AsyncExecutionAspectSupport";
    private static final String JDK_FINALIZABLE_DELEGATED = "java.util.concurrent.Executors$FinalizableDelegatedExecutorService";
    private static final String JDK_AUTO_SHUTDOWN_DELEGATED = "java.util.concurrent.Executors$AutoShutdownDelegatedExecutorService";
    private static final String JDK_DELEGATED_SCHEDULED = "java.util.concurrent.Executors$DelegatedScheduledExecutorService";
    private static final String JDK_DELEGATED = "java.util.concurrent.Executors$DelegatedExecutorService";
    private static final String JDK_THREAD_PER_TASK = "java.util.concurrent.ThreadPerTaskExecutor";

    /**
     * Walks the superclass chain and, for each class, recurses into its direct interfaces. An
     * interface has no superclass, so the recursive call checks the interface's own name and then
     * its super-interfaces. A class whose interface extends AsyncTaskExecutor is therefore found
     * one recursion level down.
     */
    private static boolean implementsInterfaceByName(Class<?> type, String interfaceName) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            if (interfaceName.equals(c.getName())) {
                return true;
            }
            for (Class<?> iface : c.getInterfaces()) {
                if (implementsInterfaceByName(iface, interfaceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the executor runs each task in the thread that hands it over, matched by exact class
     * name with no reflection.
     */
    static boolean isInlineExecutor(Object executor) {
        // Exact-name match only: a subclass of SyncTaskExecutor is not inline here, and a null
        // executor answers false.
        return executor != null && INLINE_EXECUTORS.contains(executor.getClass().getName());
    }

    /** Class-level mirror of {@link #isInlineExecutor}, for checks that have a type but no instance. */
    static boolean isInlineExecutorClass(Class<?> cls) {
        return cls != null && INLINE_EXECUTORS.contains(cls.getName());
    }

    /** Whether the receiver is an {@link Executor} that implements Spring's {@code AsyncTaskExecutor}. */
    static boolean isSpringAsyncTaskExecutor(Object receiver) {
        // The Executor test comes first, so a receiver that is not an Executor never has its class
        // probed or cached.
        return receiver instanceof Executor
                && Boolean.TRUE.equals(IS_SPRING_ASYNC_TASK_EXECUTOR.get(receiver.getClass()));
    }

    /** Class-level Spring {@code AsyncTaskExecutor} probe; a null class is not an async executor. */
    static boolean isSpringAsyncTaskExecutorClass(Class<?> cls) {
        return cls != null && Executor.class.isAssignableFrom(cls)
                && Boolean.TRUE.equals(IS_SPRING_ASYNC_TASK_EXECUTOR.get(cls));
    }

    /** The executor {@code DelegatedExecutorService} wraps. */
    private static final Field DELEGATED_INNER_FIELD = findDelegatedInnerField();
    /** {@code getThreadPoolExecutor()} of a Spring pool executor. */
    private static final ClassValue<Object> POOL = methodLookup("getThreadPoolExecutor");
    /**
     * Holds the cached getScheduledThreadPoolExecutor() of a Spring scheduler; like POOL, it holds
     * a Method, NONE or an error string.
     */
    private static final ClassValue<Object> SCHEDULED_POOL = methodLookup("getScheduledThreadPoolExecutor");
    /** {@code getConcurrentExecutor()} of a {@code ConcurrentTaskExecutor}. */
    private static final ClassValue<Object> CONCURRENT_EXECUTOR =
            methodLookup("getConcurrentExecutor");
    /**
     * The {@code concurrentExecutor} field of {@code TaskExecutorAdapter}: the opened {@link Field}
     * (declaring class written as the name so this stays free of a Spring dependency), a
     * {@link String} error when it cannot be opened, or {@link #NONE} when the class is no adapter.
     */
    private static final ClassValue<Object> ADAPTER_FIELD = new ClassValue<Object>() {
        @Override
        protected Object computeValue(Class<?> type) {
            // Stops at the first class in the chain named TaskExecutorAdapter, so a subclass of
            // the adapter gets the adapter's declared field. Any failure of getDeclaredField or
            // setAccessible is cached as its toString() and reported later without retrying.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                if (SPRING_TASK_EXECUTOR_ADAPTER.equals(c.getName())) {
                    try {
                        Field f = c.getDeclaredField("concurrentExecutor");
                        f.setAccessible(true);
                        return f;
                    } catch (Throwable e) {
                        return e.toString();
                    }
                }
            }
            return NONE;
        }
    };

    /**
     * Whether a class below the known Spring bases declares one of the {@code execute}/{@code submit}/
     * {@code doExecute} hooks, which can handle a task differently from the base it extends.
     */
    private static final ClassValue<Boolean> OVERRIDES_SPRING_SUBMIT =
            new ClassValue<Boolean>() {
                @Override
                protected Boolean computeValue(Class<?> type) {
                    // Walks up from the executor's class. A class below the first known Spring
                    // base that declares a listed hook answers true; reaching the base first
                    // answers false, and for the base itself the first step answers false. With no
                    // known base in the chain, any class up to Object that declares a hook answers
                    // true. doExecute is matched by name alone, so any overload counts.
                    for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                        String name = c.getName();
                        if (isKnownSpringBaseClass(name)) {
                            return Boolean.FALSE;
                        }
                        if (declares(c, "execute", Runnable.class)
                                || declares(c, "execute", Runnable.class, long.class)
                                || declares(c, "submit", Runnable.class)
                                || declares(c, "submit", Callable.class)
                                || declares(c, "submitListenable", Runnable.class)
                                || declares(c, "submitListenable", Callable.class)
                                || declares(c, "submitCompletable", Runnable.class)
                                || declares(c, "submitCompletable", Callable.class)
                                || declaresNamed(c, "doExecute")) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
    };

    /**
     * Also lists AsyncExecutionAspectSupport, which the hooked-base searches in
     * isHookedAndVerifiedSpringExecutor and isHookedSpringExecutorOrPendingInit do not include.
     */
    private static boolean isKnownSpringBaseClass(String name) {
        return SPRING_POOL.equals(name)
                || SPRING_SCHEDULER.equals(name)
                || SPRING_CONCURRENT.equals(name)
                || SPRING_SIMPLE_ASYNC.equals(name)
                || SPRING_SIMPLE_SCHEDULER.equals(name)
                || SPRING_TASK_EXECUTOR_ADAPTER.equals(name)
                || SPRING_ASYNC_ASPECT.equals(name);
    }

    /**
     * Checks the class itself and each superclass against the known Spring bases; interfaces are
     * not searched.
     */
    private static boolean isSpringExecutorHierarchy(Class<?> cls) {
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            if (isKnownSpringBaseClass(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the executor extends a Spring base whose submission is hooked, does not override that
     * base's submit hooks, and is verified by {@link #orders}.
     */
    static boolean isHookedAndVerifiedSpringExecutor(Object executor) {
        if (executor == null) {
            return false;
        }
        final Class<?> cls = executor.getClass();
        String hookedBase = null;
        // Takes the nearest hooked base in the chain. An executor whose chain holds only
        // AsyncExecutionAspectSupport finds no base and answers false.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            final String name = c.getName();
            if (SPRING_POOL.equals(name)
                    || SPRING_SCHEDULER.equals(name)
                    || SPRING_CONCURRENT.equals(name)
                    || SPRING_TASK_EXECUTOR_ADAPTER.equals(name)
                    || SPRING_SIMPLE_ASYNC.equals(name)
                    || SPRING_SIMPLE_SCHEDULER.equals(name)) {
                hookedBase = name;
                break;
            }
        }
        // ServerEntries decides per base name whether that base is hooked; an unhooked base
        // answers false before any reflection.
        if (hookedBase == null || !ServerEntries.isSpringExecutorHooked(hookedBase)) {
            return false;
        }
        try {
            // Checked before orders so that an overriding subclass answers false without being
            // logged as uncounted, which orders would do for it.
            if (Boolean.TRUE.equals(OVERRIDES_SPRING_SUBMIT.get(cls))) {
                return false;
            }
            // orders answers false when verified, so the negation makes true mean verified. Any
            // throwable from these probes answers false.
            return !orders(executor);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Like {@link #isHookedAndVerifiedSpringExecutor}, but also true for a Spring pool or scheduler
     * whose pool accessor throws {@link IllegalStateException}, i.e. one not initialized yet.
     */
    static boolean isHookedSpringExecutorOrPendingInit(Object executor) {
        if (executor == null) {
            return false;
        }
        final Class<?> cls = executor.getClass();
        String hookedBase = null;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            final String name = c.getName();
            if (SPRING_POOL.equals(name)
                    || SPRING_SCHEDULER.equals(name)
                    || SPRING_CONCURRENT.equals(name)
                    || SPRING_TASK_EXECUTOR_ADAPTER.equals(name)
                    || SPRING_SIMPLE_ASYNC.equals(name)
                    || SPRING_SIMPLE_SCHEDULER.equals(name)) {
                hookedBase = name;
                break;
            }
        }
        if (hookedBase == null || !ServerEntries.isSpringExecutorHooked(hookedBase)) {
            return false;
        }
        try {
            if (Boolean.TRUE.equals(OVERRIDES_SPRING_SUBMIT.get(cls))) {
                return false;
            }
            // Only the pool and scheduler bases have a pool accessor that can fail before
            // initialization. The accessor is invoked here and, if it returns normally, again
            // inside orders.
            if (SPRING_POOL.equals(hookedBase) || SPRING_SCHEDULER.equals(hookedBase)) {
                final Object m = (SPRING_POOL.equals(hookedBase) ? POOL : SCHEDULED_POOL).get(cls);
                // m can also be NONE or an error string; then no probe is made and orders alone
                // decides.
                if (m instanceof Method) {
                    try {
                        ((Method) m).invoke(executor);
                    } catch (InvocationTargetException e) {
                        // An IllegalStateException thrown by the accessor answers true as pending
                        // initialization; any other exception it throws answers false without
                        // consulting orders. An IllegalAccessException is not wrapped, so it
                        // reaches the outer catch and answers false.
                        return e.getCause() instanceof IllegalStateException;
                    }
                }
            }
            return !orders(executor);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Whether a pool class below {@code ThreadPoolExecutor}/{@code ScheduledThreadPoolExecutor},
     * other than Spring's own inner pool classes, declares a hook that sees the task.
     */
    private static final ClassValue<Boolean> OVERRIDES_TASK_HOOKS = new ClassValue<Boolean>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            if (type == ThreadPoolExecutor.class || type == ScheduledThreadPoolExecutor.class) {
                return Boolean.FALSE;
            }
            // Walks from the pool's class up to, but not including, ThreadPoolExecutor or
            // ScheduledThreadPoolExecutor, so methods those JDK classes declare never count. A
            // ScheduledThreadPoolExecutor subclass stops at ScheduledThreadPoolExecutor and never
            // reaches ThreadPoolExecutor's declarations.
            for (Class<?> c = type; c != null && c != ThreadPoolExecutor.class
                    && c != ScheduledThreadPoolExecutor.class; c = c.getSuperclass()) {
                final String name = c.getName();
                // Spring's inner pool classes are skipped one by one; the for-update still moves
                // to the superclass, so any other class in the chain is checked.
                if (name.startsWith(SPRING_POOL + "$") || name.startsWith(SPRING_SCHEDULER + "$")) {
                    continue;
                }
                // Signatures are exact, as in submit(Runnable, Object); an overload with other
                // parameter types does not count.
                if (declares(c, "beforeExecute", Thread.class, Runnable.class)
                        || declares(c, "afterExecute", Runnable.class, Throwable.class)
                        || declares(c, "newTaskFor", Runnable.class, Object.class)
                        || declares(c, "newTaskFor", Callable.class)
                        || declares(c, "execute", Runnable.class)
                        || declares(c, "submit", Runnable.class)
                        || declares(c, "submit", Runnable.class, Object.class)
                        || declares(c, "submit", Callable.class)
                        || declares(c, "decorateTask", Runnable.class, RunnableScheduledFuture.class)
                        || declares(c, "decorateTask", Callable.class, RunnableScheduledFuture.class)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
    };

    /** Executor classes already logged as uncounted. */
    private static final Set<String> SAID = ConcurrentHashMap.newKeySet();

    private OrderedPools() {
    }

    /** Resolve {@code Executors$DelegatedExecutorService}'s inner field once. Null when it cannot be
     * found or opened. */
    private static Field findDelegatedInnerField() {
        try {
            Class<?> cls = Class.forName(JDK_DELEGATED);
            Field f = cls.getDeclaredField("e");
            // Under strong encapsulation, setAccessible throws unless java.util.concurrent is
            // opened to this code. The null result then makes readDelegated report every such
            // wrapper uncounted.
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /** A memoised lookup of a no-arg public method on the receiver's class: the cached
     * {@link Method} to invoke it, the {@link #NONE} sentinel when the class lacks it, or a
     * {@link String} error when it cannot be resolved. */
    private static ClassValue<Object> methodLookup(final String methodName) {
        return new ClassValue<Object>() {
            @Override
            protected Object computeValue(Class<?> type) {
                try {
                    // getMethod finds public methods only, inherited ones included. A subclass of
                    // a Spring pool class therefore resolves to the base's accessor, or to its own
                    // override when it has one.
                    return type.getMethod(methodName);
                } catch (NoSuchMethodException e) {
                    return NONE;
                } catch (LinkageError | RuntimeException e) {
                    // Linkage problems, such as a parameter type that cannot be loaded, are cached
                    // as text and shown later in the uncounted message.
                    return e.toString();
                }
            }
        };
    }

    /** True when {@code type} itself DECLARES the method, so an override is caught and an inherited
     * method does not count. A class that cannot be inspected counts as declaring it. */
    private static boolean declares(Class<?> type, String name, Class<?>... params) {
        try {
            type.getDeclaredMethod(name, params);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (LinkageError | RuntimeException e) {
            // Counting an uninspectable class as declaring makes OVERRIDES_SPRING_SUBMIT and
            // OVERRIDES_TASK_HOOKS answer true for it, so the executor is not verified.
            return true;
        }
    }

    /** True when {@code type} declares ANY method with this name, whatever its signature. A class
     * that cannot be inspected counts as declaring it. */
    static boolean declaresNamed(Class<?> type, String name) {
        try {
            // getDeclaredMethods resolves every signature of the class, so one unloadable
            // parameter type makes the whole lookup throw and counts as declaring.
            for (Method m : type.getDeclaredMethods()) {
                if (name.equals(m.getName())) {
                    return true;
                }
            }
            return false;
        } catch (LinkageError | RuntimeException e) {
            return true;
        }
    }

    /**
     * False only when the executor, unwrapped to the one that actually dispatches, is verified;
     * true when it is uncounted.
     */
    static boolean orders(Object executor) {
        try {
            // Starts at depth 0 with verification required. Depth 0 is where a null executor
            // answers verified and where an inline executor is not accepted by name.
            return read(executor, 0, true);
        } catch (Throwable t) {
            // Anything unexpected while inspecting leaves the executor uncounted.
            return true;
        }
    }

    /** The whole unwrap-and-decide walk in ONE frame, fenced by {@link #MAX_DELEGATE_DEPTH}. A
     * wrapper is judged by the executor it delegates to; anything that cannot be verified is
     * uncounted. */
    private static boolean read(Object executor, int depth, boolean requireVerified) {
        if (executor == null) {
            // No executor at the top is verified; a missing delegate further down is uncounted.
            return depth > 0;
        }
        // With the top at depth 0 and each unwrap adding one, up to nine executors in a chain are
        // inspected; the tenth, at depth 9, is reported here.
        if (depth > MAX_DELEGATE_DEPTH) {
            return uncounted(executor, "its delegate executor chain is too deep to inspect");
        }
        final Class<?> cls = executor.getClass();
        // Tested before any class name, so every ThreadPoolExecutor subclass, scheduled pools
        // included, goes to checkThreadPool and is reported under its own class.
        if (executor instanceof ThreadPoolExecutor) {
            return checkThreadPool((ThreadPoolExecutor) executor, executor);
        }
        // Exact class only; a ForkJoinPool subclass falls through to the allow-list refusal.
        if (cls == ForkJoinPool.class) {
            return false;
        }
        final String className = cls.getName();
        // These JDK wrappers and the thread-per-task executor are accepted without further inspection.
        if (JDK_FINALIZABLE_DELEGATED.equals(className)
                || JDK_AUTO_SHUTDOWN_DELEGATED.equals(className)) {
            return false;
        }
        if (JDK_THREAD_PER_TASK.equals(className)) {
            return false;
        }
        // An inline executor is accepted only as a delegate. A ConcurrentTaskExecutor wrapping
        // SyncTaskExecutor reaches here at depth 1 and is verified. A bare SyncTaskExecutor at
        // depth 0 is no known Spring base, so it falls through to the allow-list refusal.
        if (depth > 0 && INLINE_EXECUTORS.contains(className)) {
            return false;
        }
        // A DelegatedExecutorService, or its scheduled variant, is unwrapped through
        // DELEGATED_INNER_FIELD and judged by the executor inside it at the next depth.
        if (JDK_DELEGATED.equals(className)
                || JDK_DELEGATED_SCHEDULED.equals(className)) {
            return readDelegated(executor, depth);
        }
        // Spring executors are judged by the pool or delegate they expose.
        if (isSpringExecutorHierarchy(cls)) {
            // Looked up before the override test, so an accessor that cannot be resolved is
            // reported as a pool read error whatever the subclass overrides.
            final Object pool = POOL.get(cls);
            if (pool instanceof String) {
                return readViaPoolMethod(executor, pool, SPRING_POOL);
            }
            // A Spring subclass that overrides execute/submit/doExecute is not judged by the pool of
            // the base it extends.
            if (Boolean.TRUE.equals(OVERRIDES_SPRING_SUBMIT.get(cls))) {
                return uncounted(executor, "it is a Spring executor subclass (" + className
                        + ") that overrides execute/submit/doExecute");
            }
            // The lookups run in the order pool, scheduled pool, concurrent executor, adapter
            // field, and the first one the class has decides.
            if (pool != NONE) {
                return readViaPoolMethod(executor, pool, SPRING_POOL);
            }
            // SimpleAsyncTaskExecutor itself has no pool or delegate to inspect.
            if (SPRING_SIMPLE_ASYNC.equals(className)) {
                return false;
            }
            final Object scheduled = SCHEDULED_POOL.get(cls);
            if (scheduled != NONE) {
                return readViaPoolMethod(executor, scheduled, SPRING_SCHEDULER);
            }
            final Object concurrent = CONCURRENT_EXECUTOR.get(cls);
            if (concurrent != NONE) {
                return readViaConcurrentExecutor(executor, concurrent, depth);
            }
            final Object adapterField = ADAPTER_FIELD.get(cls);
            if (adapterField != NONE) {
                return readViaAdapterField(executor, adapterField, depth);
            }
        }
        // Any other executor is uncounted when it must be verified.
        if (requireVerified) {
            return uncounted(executor, "its executor class is not on the verified safe allow-list");
        }
        return false;
    }

    /** {@code TaskExecutorAdapter} is judged by the delegate in its field, which may itself wrap
     * another executor. */
    private static boolean readViaAdapterField(
            Object executor, Object fieldOrError, int depth) {
        // An error cached by ADAPTER_FIELD is reported without touching the instance.
        if (fieldOrError instanceof String) {
            return uncounted(executor, "its delegate executor cannot be read (" + fieldOrError + ")");
        }
        final Object delegate;
        try {
            delegate = ((Field) fieldOrError).get(executor);
        } catch (Throwable e) {
            // A VirtualMachineError answers uncounted without logging, so no message is built
            // while the VM is failing.
            if (e instanceof VirtualMachineError) {
                return true;
            }
            return uncounted(executor, "its delegate executor cannot be read (" + e + ")");
        }
        // A self-reference would recurse until the depth limit, so it is refused here at once.
        if (delegate == null || delegate == executor) {
            // No delegate other than itself to inspect.
            return uncounted(executor, "its delegate executor cannot be inspected");
        }
        // Its verdict is that of the executor it delegates to, possibly another wrapper layer.
        return read(delegate, depth + 1, true);
    }

    /**
     * Unwraps a JDK Executors delegating wrapper one level. The inner executor is judged at depth
     * + 1 with verification required, so it must itself be verified or it is reported uncounted.
     */
    private static boolean readDelegated(Object executor, int depth) {
        final Field f = DELEGATED_INNER_FIELD;
        if (f == null) {
            // The JDK wrapper's inner executor cannot be resolved.
            return uncounted(executor, "its wrapped ExecutorService cannot be inspected for queue ordering");
        }
        final Object inner;
        try {
            inner = f.get(executor);
        } catch (Throwable t) {
            if (t instanceof VirtualMachineError) {
                return true;
            }
            return uncounted(executor, "its wrapped ExecutorService cannot be read (" + t + ")");
        }
        if (inner == null || inner == executor) {
            // No wrapped executor other than itself to inspect.
            return uncounted(executor, "its wrapped ExecutorService cannot be inspected");
        }
        // Its verdict is that of the executor it wraps.
        return read(inner, depth + 1, true);
    }

    /**
     * Judges a Spring pool or scheduler by the ThreadPoolExecutor its accessor returns.
     * springClass names the Spring class whose own accessor may throw IllegalStateException before
     * initialization.
     */
    private static boolean readViaPoolMethod(
            Object executor, Object methodOrError, String springClass) {
        if (methodOrError instanceof String) {
            return uncounted(executor, "its pool's queue cannot be read (" + methodOrError + ")");
        }
        final ThreadPoolExecutor tpe;
        try {
            // A returned object that is not a ThreadPoolExecutor fails the cast inside the try and
            // is reported with its ClassCastException.
            tpe = (ThreadPoolExecutor) ((Method) methodOrError).invoke(executor);
        } catch (Throwable e) {
            // The cause of an InvocationTargetException is what the accessor itself threw; other
            // throwables, such as IllegalAccessException, are reported as they are.
            final Throwable why = e instanceof InvocationTargetException ? e.getCause() : e;
            if (why instanceof VirtualMachineError) {
                return true;
            }
            // An IllegalStateException from the Spring class's own accessor means its pool is not
            // initialized yet; it is answered uncounted without a log.
            if (e instanceof InvocationTargetException && why instanceof IllegalStateException
                    && springClass.equals(
                            ((Method) methodOrError).getDeclaringClass().getName())) {
                // The declaring-class test limits this silent answer to the Spring base's own
                // accessor. Because getMethod returns an override, an overriding accessor that
                // throws IllegalStateException is logged like any other failure.
                return true;
            }
            return uncounted(executor, "its pool's queue cannot be read (" + why + ")");
        }
        if (tpe == null) {
            return uncounted(executor, "its pool's queue cannot be read (java.lang.NullPointerException)");
        }
        // The pool is checked, but any uncounted log names the Spring executor, not the pool
        // class.
        return checkThreadPool(tpe, executor);
    }

    /** {@code ConcurrentTaskExecutor} is judged by the executor its accessor returns, which may itself
     * wrap another executor. */
    private static boolean readViaConcurrentExecutor(
            Object executor, Object methodOrError, int depth) {
        if (methodOrError instanceof String) {
            return uncounted(executor, "its delegate executor cannot be read (" + methodOrError + ")");
        }
        final Object delegate;
        try {
            // The delegate can be any executor, including a JDK pool or another Spring executor,
            // and read handles it at depth + 1.
            delegate = ((Method) methodOrError).invoke(executor);
        } catch (Throwable e) {
            final Throwable why = e instanceof InvocationTargetException ? e.getCause() : e;
            if (why instanceof VirtualMachineError) {
                return true;
            }
            return uncounted(executor, "its delegate executor cannot be read (" + why + ")");
        }
        if (delegate == null || delegate == executor) {
            return uncounted(executor, "its delegate executor cannot be inspected");
        }
        return read(delegate, depth + 1, true);
    }

    /** The exact JDK pool classes and Spring's own inner pool classes; any other subclass can handle
     * its tasks differently while its public queue and handler look like the base's. */
    private static boolean isAllowedThreadPoolClass(final Class<?> cls) {
        // The "$" prefix covers nested and anonymous classes declared inside
        // ThreadPoolTaskExecutor or ThreadPoolTaskScheduler, such as a name ending in "$1".
        if (cls == ThreadPoolExecutor.class || cls == ScheduledThreadPoolExecutor.class) {
            return true;
        }
        final String name = cls.getName();
        return name.startsWith(SPRING_POOL + "$") || name.startsWith(SPRING_SCHEDULER + "$");
    }

    /** @return {@code false} when the pool is verified: no task hooks overridden, an
     *          {@code AbortPolicy} handler, and either a plain scheduler or an allowed pool class
     *          whose queue is on the {@code IN_ORDER} list; otherwise {@code true} via
     *          {@link #uncounted}, reported against {@code executor}. */
    private static boolean checkThreadPool(
            ThreadPoolExecutor pool, Object executor) {
        final Class<?> cls = pool.getClass();
        // Hook overrides are checked first, so such a pool is refused whatever its handler or
        // queue.
        if (Boolean.TRUE.equals(OVERRIDES_TASK_HOOKS.get(cls))) {
            return uncounted(executor, "its pool (" + cls.getName()
                    + ") overrides task hooks that may inspect or cast the task");
        }
        try {
            final RejectedExecutionHandler handler = pool.getRejectedExecutionHandler();
            // The class test is exact, so a subclass of AbortPolicy, CallerRunsPolicy and both
            // discard policies all fail it.
            if (handler == null || handler.getClass() != ThreadPoolExecutor.AbortPolicy.class) {
                // Only the plain AbortPolicy is accepted; any other handler may discard or inspect a
                // rejected task.
                final String handlerName =
                        handler == null ? "null" : handler.getClass().getName();
                return uncounted(executor, "its rejected execution handler, a " + handlerName
                        + ", may silently discard or inspect tasks");
            }
        } catch (Throwable e) {
            if (e instanceof VirtualMachineError) {
                return true;
            }
            return uncounted(executor, "its pool's rejected execution handler cannot be read (" + e + ")");
        }
        // A plain ScheduledThreadPoolExecutor, or Spring's own inner scheduler pool, is accepted
        // without looking at its queue.
        if (cls == ScheduledThreadPoolExecutor.class
                || (pool instanceof ScheduledThreadPoolExecutor
                        && cls.getName().startsWith(SPRING_SCHEDULER + "$"))) {
            return false;
        }
        final Class<?> queue;
        try {
            // The queue is read before the class test, so a subclass whose getQueue throws is
            // reported with the queue error rather than the subclass message.
            queue = pool.getQueue().getClass();
        } catch (Throwable e) {
            if (e instanceof VirtualMachineError) {
                return true;
            }
            return uncounted(executor, "its pool's queue cannot be read (" + e + ")");
        }
        if (!isAllowedThreadPoolClass(cls)) {
            // A ScheduledThreadPoolExecutor subclass here is neither the bare class nor a Spring
            // inner scheduler, both of which the shortcut above already accepted.
            if (pool instanceof ScheduledThreadPoolExecutor) {
                return uncounted(executor, "it is a ScheduledThreadPoolExecutor subclass ("
                        + cls.getName() + ") whose task handling cannot be assumed safe");
            }
            return uncounted(executor, "it is a ThreadPoolExecutor subclass (" + cls.getName()
                    + ") whose task handling cannot be assumed safe");
        }
        // For example, new ThreadPoolExecutor(2, 4, 60, SECONDS, new LinkedBlockingQueue<>()) with
        // its default AbortPolicy ends here as verified. The same pool over a
        // PriorityBlockingQueue is refused below.
        if (IN_ORDER.contains(queue)) {
            return false;
        }
        return uncounted(executor, "its pool's queue, a " + queue.getName()
                + ", may order its tasks by their own type");
    }

    /** Reports an executor as uncounted, logging it once per executor class, and answers true. */
    private static boolean uncounted(Object executor, String why) {
        // SAID is keyed by class name and never cleared, so a second instance of the same class,
        // or a later reason for it, is not logged; the answer is true either way. add on the
        // concurrent key set lets exactly one thread log a given class.
        final String name = executor.getClass().getName();
        if (SAID.add(name)) {
            LOGGER.log(Level.INFO, "Fenvavik dedup does not count the tasks handed to " + name
                    + ": " + why
                    + ", so each reaches it as it is; a test's END does not wait for one a request"
                    + " hands it, and one a scheduled job's run hands it marks no test");
        }
        return true;
    }
}
