/*
 * Decides, for hooks on JDK thread and task sinks, whether a thread start, executor submit or
 * timer schedule is accepted. Each gate tests, in order, tracked dispatch or tracked tasks through
 * RequestGate, then the thread, receiver and task class names against fixed sets, and only then
 * resolves the calling class by walking the stack. That caller is matched against caller sets and,
 * when the hook passes room for it, written into callerOut[0]. A second family matches
 * "class#method" caller frames of server executors against a per-sink map, then reads Jetty and
 * Undertow objects by reflection to confirm that a task or receiver belongs to a server connector
 * or session. StackWalker is resolved reflectively once at class load, with a Thread stack-trace
 * fallback, and every set is unmodifiable after class init.
 */
package io.fenvavik.dedup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Allowlists for JDK sink hooks (thread starts, executor submits, timer schedules). Calls made
 * during tracked dispatch or for tracked tasks are accepted; outside of that only known JVM,
 * server and infrastructure background work is accepted.
 */
final class SinkAllowlist {

    /**
     * Audit flag, resolved once at class init from the {@code FENVAVIK_JAVA_SINK_AUDIT} environment
     * variable or the {@code fenvavik.java.sink.audit} system property.
     */
    static final boolean AUDIT =
            "1".equals(System.getenv("FENVAVIK_JAVA_SINK_AUDIT"))
                    || "true".equalsIgnoreCase(System.getenv("FENVAVIK_JAVA_SINK_AUDIT"))
                    || "true".equalsIgnoreCase(System.getProperty("fenvavik.java.sink.audit"));

    /**
     * Matched against the started thread's own class name, and only when that class was loaded by
     * the bootstrap or platform loader, so an application class that reuses one of these names is
     * not accepted through this set.
     */
    static final Set<String> JVM_INTERNAL_THREAD_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "java.lang.ref.Reference$ReferenceHandler",
                    "java.lang.ref.Finalizer$FinalizerThread",
                    "jdk.internal.ref.CleanerImpl$InnocuousThread",
                    "jdk.internal.misc.InnocuousThread",
                    "sun.misc.InnocuousThread",
                    "jdk.internal.misc.CarrierThread",
                    "java.util.logging.LogManager$Cleaner")));

    /**
     * Plain class names, compared with the caller from firstExternalCaller, which carries no
     * method part. Every caller-based gate consults this set through isAllowlistedJvmCaller; for
     * ForkJoinWorkerThread starts it is the only caller set, apart from the Postgres
     * LazyCleanerImpl case.
     */
    static final Set<String> JVM_INTERNAL_CALLER_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "java.lang.ApplicationShutdownHooks",
                    "java.lang.ProcessHandleImpl",
                    "java.lang.ProcessImpl",
                    "java.lang.UNIXProcess",
                    "jdk.internal.ref.CleanerImpl",
                    "jdk.internal.ref.CleanerFactory",
                    "sun.misc.Cleaner",
                    "java.lang.ref.Cleaner",
                    "java.util.logging.LogManager",
                    "sun.net.www.http.KeepAliveCache",
                    "sun.net.www.http.KeepAliveCache$1",
                    "java.lang.VirtualThread",
                    "java.util.concurrent.DelayScheduler",
                    "jdk.internal.misc.Signal",
                    "sun.misc.Signal")));

    /**
     * Matched on the thread's class name with no class-loader test, unlike
     * JVM_INTERNAL_THREAD_CLASSES; a thread of one of these classes is accepted before any stack
     * walk.
     */
    static final Set<String> SERVER_WORKER_THREAD_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.apache.tomcat.util.threads.TaskThread",
                    "org.apache.catalina.startup.Catalina$CatalinaShutdownHook",
                    "org.apache.juli.ClassLoaderLogManager$Cleaner",
                    "org.eclipse.jetty.util.thread.ShutdownThread",
                    "org.xnio.nio.WorkerThread",
                    "org.quartz.simpl.SimpleThreadPool$WorkerThread",
                    "org.quartz.core.QuartzSchedulerThread")));

    /**
     * Servlet container, connector and Quartz classes whose {@code Thread.start} calls are accepted.
     */
    static final Set<String> SERVER_THREAD_START_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.apache.tomcat.util.net.AbstractEndpoint",
                    "org.apache.tomcat.util.net.NioEndpoint",
                    "org.apache.tomcat.util.net.Nio2Endpoint",
                    "org.apache.tomcat.util.net.AprEndpoint",
                    "org.apache.tomcat.util.threads.ThreadPoolExecutor",
                    "org.apache.tomcat.util.threads.ScheduledThreadPoolExecutor",
                    "org.apache.catalina.core.StandardServer",
                    "org.apache.catalina.core.ContainerBase",
                    "org.apache.catalina.startup.Catalina",
                    "org.apache.juli.AsyncFileHandler$LoggerExecutorService",
                    "org.eclipse.jetty.util.thread.QueuedThreadPool",
                    "org.eclipse.jetty.util.thread.ScheduledExecutorScheduler",
                    "org.eclipse.jetty.util.thread.ExecutorThreadPool",
                    "org.eclipse.jetty.util.thread.TimerScheduler",
                    "org.xnio.nio.NioXnioWorker",
                    "org.xnio.XnioWorker",
                    "org.quartz.simpl.SimpleThreadPool",
                    "org.quartz.core.QuartzScheduler")));

    /**
     * Server classes whose calls into executor {@code execute} / delayed-execute hooks are accepted.
     */
    static final Set<String> SERVER_POOL_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.apache.tomcat.util.net.AbstractEndpoint",
                    "org.apache.tomcat.util.net.NioEndpoint",
                    "org.apache.tomcat.util.net.Nio2Endpoint",
                    "org.apache.tomcat.util.net.AprEndpoint",
                    "org.apache.tomcat.util.threads.ScheduledThreadPoolExecutor",
                    "org.apache.catalina.core.StandardServer",
                    "org.apache.catalina.core.ContainerBase",
                    "org.eclipse.jetty.util.thread.ScheduledExecutorScheduler",
                    "org.eclipse.jetty.util.thread.ExecutorThreadPool",
                    "org.xnio.XnioWorker")));

    /**
     * Executor types accepted on the {@code execute} hook regardless of who calls into them.
     */
    static final Set<String> SERVER_POOL_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "org.apache.tomcat.util.threads.ThreadPoolExecutor",
            "org.apache.tomcat.util.threads.ScheduledThreadPoolExecutor",
            "org.apache.juli.AsyncFileHandler$LoggerExecutorService")));

    /**
     * Task classes accepted on any executor instance: server and framework maintenance tasks.
     */
    static final Set<String> SERVER_TASK_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "org.apache.catalina.core.ContainerBase$ContainerBackgroundProcessorMonitor",
            "org.apache.catalina.core.StandardServer$1",
            "org.apache.catalina.util.TimeBucketCounterBase$MaintenanceMonitor",
            "org.apache.catalina.util.TimeBucketCounter$MaintenanceMonitor",
            "org.apache.tomcat.util.net.NioEndpoint$SocketProcessor",
            "org.apache.tomcat.util.net.Nio2Endpoint$SocketProcessor",
            "org.eclipse.jetty.util.thread.ScheduledExecutorScheduler$ScheduledFutureTask",
            "org.eclipse.jetty.io.IdleTimeout$1",
            "org.springframework.scheduling.support.ScheduledMethodRunnable")));

    /**
     * Infrastructure classes (connection pools, JDBC driver cleaners, Spring Boot helpers, Logback)
     * whose {@code Thread.start} calls are accepted.
     */
    static final Set<String> INFRA_THREAD_CALLERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.zaxxer.hikari.pool.HikariPool",
            "com.mysql.cj.jdbc.AbandonedConnectionCleanupThread",
            "org.postgresql.util.LazyCleaner",
            "org.postgresql.util.LazyCleanerImpl",
            "org.postgresql.util.SharedTimer",
            "org.h2.util.MathUtils",
            "org.springframework.boot.autoconfigure.condition.OnClassCondition$ThreadedOutcomesResolver",
            "org.springframework.boot.autoconfigure.BackgroundPreinitializer",
            "org.springframework.boot.autoconfigure.preinitialize.BackgroundPreinitializingApplicationListener",
            "org.springframework.boot.jetty.GracefulShutdown",
            "org.springframework.boot.web.embedded.jetty.GracefulShutdown",
            "org.springframework.boot.tomcat.TomcatWebServer",
            "org.springframework.boot.tomcat.GracefulShutdown",
            "org.springframework.boot.web.embedded.tomcat.TomcatWebServer",
            "org.springframework.boot.web.embedded.tomcat.GracefulShutdown",
            "ch.qos.logback.core.AsyncAppenderBase")));

    /**
     * Subset of infrastructure callers accepted on executor and timer scheduling paths.
     */
    static final Set<String> INFRA_POOL_CALLERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.zaxxer.hikari.pool.HikariPool",
            "com.mysql.cj.jdbc.AbandonedConnectionCleanupThread")));

    /**
     * Infrastructure task classes accepted on any executor instance.
     */
    static final Set<String> INFRA_TASK_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "com.mysql.cj.jdbc.AbandonedConnectionCleanupThread")));

    /**
     * Reflective StackWalker handles. The static initializer either sets all four or leaves all
     * four null, because any failure in its try block nulls every local before the assignment, so
     * the handles can be tested as a group.
     */
    private static final Object STACK_WALKER;
    private static final Method STACK_WALKER_WALK;
    private static final Method STACK_FRAME_GET_CLASS_NAME;
    private static final Method STACK_FRAME_GET_METHOD_NAME;

    static {
        // StackWalker is looked up reflectively; on runtimes without it the stack-trace fallback is used.
        Object walker = null;
        Method walkMethod = null;
        Method getClassNameMethod = null;
        Method getMethodNameMethod = null;
        try {
            // Where java.lang.StackWalker cannot be loaded, Class.forName throws here and the
            // catch below nulls every handle.
            Class<?> swClass = Class.forName("java.lang.StackWalker");
            Class<?> sfClass = Class.forName("java.lang.StackWalker$StackFrame");
            Class<?> optClass = Class.forName("java.lang.StackWalker$Option");
            // The raw Class cast lets Enum.valueOf be called on a Class<?> found by name.
            // SHOW_REFLECT_FRAMES keeps reflection frames such as Method.invoke in the walk; the
            // finders drop every frame above the first frame of this class, which removes the
            // reflective call that starts the walk.
            Object showReflect = Enum.valueOf((Class) optClass, "SHOW_REFLECT_FRAMES");
            Method getInstance = swClass.getMethod("getInstance", optClass);
            walker = getInstance.invoke(null, showReflect);
            // walk takes a Function over a Stream of frames; the finders pass an anonymous
            // Function and cast its result to String.
            walkMethod = swClass.getMethod("walk", Function.class);
            getClassNameMethod = sfClass.getMethod("getClassName");
            getMethodNameMethod = sfClass.getMethod("getMethodName");
        } catch (Throwable ignored) {
            // Resetting every local means a failure after getInstance succeeded, for example on
            // getMethodName, still leaves no partial set of handles.
            walker = null;
            walkMethod = null;
            getClassNameMethod = null;
            getMethodNameMethod = null;
        }
        // The static finals are assigned once from the locals, since a blank final may not be
        // assigned both inside a try and again in its catch.
        STACK_WALKER = walker;
        STACK_WALKER_WALK = walkMethod;
        STACK_FRAME_GET_CLASS_NAME = getClassNameMethod;
        STACK_FRAME_GET_METHOD_NAME = getMethodNameMethod;
    }

    // Jetty-internal "class#method" caller frames accepted on the Jetty thread-pool sinks.
    private static final Set<String> JETTY_POOL_BASE_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.server.AbstractConnector#doStart",
                    "org.eclipse.jetty.io.ManagedSelector#doStart",
                    "org.eclipse.jetty.io.ManagedSelector#execute",
                    "org.eclipse.jetty.io.ManagedSelector$Accept#run",
                    "org.eclipse.jetty.io.ManagedSelector$CreateEndPoint#run",
                    "org.eclipse.jetty.io.ManagedSelector$DestroyEndPoint#run",
                    "org.eclipse.jetty.io.ManagedSelector$SelectorProducer#produce",
                    "org.eclipse.jetty.util.thread.QueuedThreadPool$Runner#run",
                    "org.eclipse.jetty.util.thread.QueuedThreadPool$Runner#doRunJob",
                    "org.eclipse.jetty.util.thread.ReservedThreadExecutor$ReservedThread#run",
                    "org.eclipse.jetty.server.HttpConnection#onOpen",
                    "org.eclipse.jetty.server.HttpConnection#onCompleted",
                    "org.eclipse.jetty.server.HttpChannelState#scheduleDispatch",
                    "org.eclipse.jetty.server.HttpInput#wake",
                    "org.eclipse.jetty.server.internal.HttpConnection#onOpen",
                    "org.eclipse.jetty.server.internal.HttpConnection$HttpStreamOverHTTP1#resume",
                    "org.eclipse.jetty.ee10.servlet.ServletChannelState#scheduleDispatch",
                    "org.eclipse.jetty.ee11.servlet.ServletChannelState#scheduleDispatch",
                    "org.eclipse.jetty.util.thread.ReservedThreadExecutor#startReservedThread",
                    "org.eclipse.jetty.annotations.AnnotationConfiguration#scanForAnnotations",
                    "org.eclipse.jetty.ee10.annotations.AnnotationConfiguration#scanForAnnotations",
                    "org.eclipse.jetty.ee11.annotations.AnnotationConfiguration#scanForAnnotations")));

    /**
     * Task classes accepted on Jetty pool sinks by isAllowedJettyInternalPoolTask. The two
     * execution strategies and the ManagedSelector$ entries need further ownership checks; the
     * other classes are accepted by name.
     */
    private static final Set<String> JETTY_INTERNAL_POOL_TASK_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.util.thread.strategy.EatWhatYouKill",
                    "org.eclipse.jetty.util.thread.strategy.AdaptiveExecutionStrategy",
                    "org.eclipse.jetty.io.ChannelEndPoint$1",
                    "org.eclipse.jetty.io.ChannelEndPoint$2",
                    "org.eclipse.jetty.io.SelectableChannelEndPoint$1",
                    "org.eclipse.jetty.io.SelectableChannelEndPoint$2",
                    "org.eclipse.jetty.io.SocketChannelEndPoint",
                    "org.eclipse.jetty.io.ManagedSelector$Accept",
                    "org.eclipse.jetty.io.ManagedSelector$CreateEndPoint",
                    "org.eclipse.jetty.io.ManagedSelector$DestroyEndPoint",
                    "org.eclipse.jetty.io.ManagedSelector$Connect",
                    "org.eclipse.jetty.io.ManagedSelector$CloseConnections",
                    "org.eclipse.jetty.server.HttpConnection",
                    "org.eclipse.jetty.server.HttpChannel",
                    "org.eclipse.jetty.server.HttpChannelOverHttp",
                    "org.eclipse.jetty.server.AsyncContextState$1",
                    "org.eclipse.jetty.server.internal.HttpConnection",
                    "org.eclipse.jetty.io.ssl.SslConnection$DecryptedEndPoint",
                    "org.eclipse.jetty.io.ssl.SslConnection$SslEndPoint")));

    /**
     * Final link of every Jetty ownership chain. The connector's class name must equal one of
     * these exactly, so a subclass of ServerConnector fails.
     */
    private static final Set<String> ALLOWED_JETTY_CONNECTOR_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.server.ServerConnector",
                    "org.eclipse.jetty.server.NetworkTrafficServerConnector")));

    /**
     * Caller set for QueuedThreadPool and ExecutorThreadPool: the base frames plus the execute
     * frames of executors that forward into a backing pool. These three extra frames are also
     * exempted in isAllowedServerExecutorCaller, so they are accepted without a task check.
     */
    private static final Set<String> JETTY_BACKING_POOL_CALLERS =
            unionSets(JETTY_POOL_BASE_CALLERS, Arrays.asList(
                    "org.eclipse.jetty.util.thread.MonitoredQueuedThreadPool#execute",
                    "org.eclipse.jetty.util.thread.ReservedThreadExecutor#execute",
                    "org.eclipse.jetty.util.thread.TryExecutor$NoTryExecutor#execute"));

    /**
     * Caller set for ReservedThreadExecutor: the base frames plus the tryExecute frames of the two
     * pools, which are likewise exempt from the internal-task check.
     */
    private static final Set<String> JETTY_RESERVED_EXEC_CALLERS =
            unionSets(JETTY_POOL_BASE_CALLERS, Arrays.asList(
                    "org.eclipse.jetty.util.thread.QueuedThreadPool#tryExecute",
                    "org.eclipse.jetty.util.thread.ExecutorThreadPool#tryExecute"));

    /**
     * Shared by ScheduledExecutorScheduler and TimerScheduler. Neither is a Jetty pool sink, so
     * apart from the TimerScheduler#run case these frames are accepted with no task check.
     */
    private static final Set<String> JETTY_SCHEDULER_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.io.IdleTimeout#scheduleIdleTimeout",
                    "org.eclipse.jetty.io.CyclicTimeout$Wakeup#schedule",
                    "org.eclipse.jetty.server.HttpChannelState#nextAction",
                    "org.eclipse.jetty.ee10.servlet.ServletChannelState#nextAction",
                    "org.eclipse.jetty.ee11.servlet.ServletChannelState#nextAction",
                    "org.eclipse.jetty.server.session.HouseKeeper#startScavenging",
                    "org.eclipse.jetty.server.session.HouseKeeper$Runner#run",
                    "org.eclipse.jetty.session.HouseKeeper#startScavenging",
                    "org.eclipse.jetty.session.HouseKeeper$Runner#run",
                    "org.eclipse.jetty.util.thread.TimerScheduler#run")));

    /**
     * Receivers for the CyclicTimeout sink. Both the receiver's class and the caller frame in
     * JETTY_CYCLIC_TIMEOUT_CALLERS must match; an unlisted receiver is rejected whatever the
     * caller.
     */
    private static final Set<String> ALLOWED_JETTY_CYCLIC_TIMEOUT_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.io.CyclicTimeouts$Timeouts",
                    "org.eclipse.jetty.server.session.Session$SessionInactivityTimer$1",
                    "org.eclipse.jetty.session.SessionInactivityTimer$1")));

    private static final Set<String> JETTY_CYCLIC_TIMEOUT_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.io.CyclicTimeouts#schedule",
                    "org.eclipse.jetty.server.session.Session$SessionInactivityTimer#schedule",
                    "org.eclipse.jetty.session.SessionInactivityTimer#schedule")));

    /**
     * Receivers for the CyclicTimeouts sink, checked the same way against
     * JETTY_CYCLIC_TIMEOUTS_CALLERS.
     */
    private static final Set<String> ALLOWED_JETTY_CYCLIC_TIMEOUTS_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.server.handler.QoSHandler$Timeouts",
                    "org.eclipse.jetty.server.handler.DoSHandler$1")));

    private static final Set<String> JETTY_CYCLIC_TIMEOUTS_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.server.handler.QoSHandler#suspend",
                    "org.eclipse.jetty.server.handler.DoSHandler#newTracker")));

    /**
     * Receivers for the IdleTimeout sink. That sink never looks at the caller frame; the end point
     * must instead pass isServerConnectorOwnedEndPoint.
     */
    private static final Set<String> ALLOWED_JETTY_IDLE_TIMEOUT_CLASSES =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.eclipse.jetty.io.SocketChannelEndPoint",
                    "org.eclipse.jetty.io.ChannelEndPoint",
                    "org.eclipse.jetty.io.ssl.SslConnection$DecryptedEndPoint",
                    "org.eclipse.jetty.io.ssl.SslConnection$SslEndPoint")));

    /**
     * Caller frames for Xnio's WorkerThread sink. WorkerThread#run surfaces only because
     * isSkippedServerSinkFrame keeps that run frame, and it is accepted only for a
     * ParseTimeoutUpdater task.
     */
    private static final Set<String> XNIO_WORKER_THREAD_CALLERS =
            Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                    "org.xnio.nio.NioTcpServer$1#getConnectionCount",
                    "org.xnio.nio.NioTcpServerHandle#channelClosed",
                    "org.xnio.nio.NioTcpServerHandle#executeSetTask",
                    "org.xnio.nio.NioTcpServerHandle#initializeTokenCount",
                    "org.xnio.nio.NioTcpServerHandle#resume",
                    "org.xnio.nio.NioTcpServerHandle#setThreadNewCount",
                    "org.xnio.nio.NioTcpServerHandle#suspend",
                    "org.xnio.nio.NioTcpServerHandle#startBackOff",
                    "org.xnio.nio.QueuedNioTcpServer2#acceptTask",
                    "org.xnio.nio.QueuedNioTcpServer2#handleReady",
                    "org.xnio.nio.WorkerThread$RepeatKey#run",
                    "org.xnio.nio.WorkerThread#run",
                    "io.undertow.server.protocol.http.HttpOpenListener#closeConnections",
                    "io.undertow.server.protocol.http.HttpReadListener#handleEventWithNoRunningRequest",
                    "io.undertow.server.protocol.http.HttpReadListener#exchangeComplete",
                    "io.undertow.server.protocol.http.HttpReadListener#newRequest",
                    "io.undertow.Undertow$ListenerInfo#suspend",
                    "io.undertow.util.DateUtils#getCurrentDateTime",
                    "io.undertow.server.session.InMemorySessionManager$SessionImpl#bumpTimeout",
                    "io.undertow.server.session.InMemorySessionManager$SessionImpl$2$1#run",
                    "io.undertow.servlet.spec.AsyncContextImpl#updateTimeout")));

    /**
     * Built at class init after the caller sets it refers to; static initializers run in textual
     * order, so moving this above those fields would store null sets.
     */
    private static final Map<String, Set<String>> SERVER_EXECUTOR_SINK_CALLERS = buildServerExecutorSinkCallers();

    /**
     * The three Undertow names describe one object chain: a SessionImpl$2$1 task whose enclosing
     * SessionImpl$2 cancel task is itself enclosed by a SessionImpl.
     */
    private static final String UNDERTOW_SESSION_IMPL_CLASS =
            "io.undertow.server.session.InMemorySessionManager$SessionImpl";

    private static final String UNDERTOW_SESSION_CANCEL_TASK_CLASS =
            "io.undertow.server.session.InMemorySessionManager$SessionImpl$2";

    /**
     * Expected caller frame,
     * "io.undertow.server.session.InMemorySessionManager$SessionImpl$2#run", compared exactly with
     * the "class#method" string from firstExternalCallerFrameSkipping.
     */
    private static final String UNDERTOW_SESSION_CANCEL_TASK_CALLER =
            UNDERTOW_SESSION_CANCEL_TASK_CLASS + "#run";

    private static final String UNDERTOW_SESSION_EXPIRY_WORKER_TASK_CLASS =
            "io.undertow.server.session.InMemorySessionManager$SessionImpl$2$1";

    private SinkAllowlist() {
    }

    /**
     * Reports whether firstExternalCaller will try StackWalker; it tests the same three handles
     * that method tests. Because the handles are set as a group, true also means getMethodName is
     * resolved.
     */
    static boolean usesStackWalker() {
        return STACK_WALKER != null
                && STACK_WALKER_WALK != null
                && STACK_FRAME_GET_CLASS_NAME != null;
    }

    /**
     * Passing a null explicit caller makes the gate resolve the caller from the current stack.
     */
    static boolean isAllowlistedThreadStart(Thread thread, String[] callerOut) {
        return isAllowlistedThreadStart(thread, null, callerOut);
    }

    /**
     * Platform-thread start gate. Accepts starts during tracked dispatch, JVM-internal and server
     * worker threads, and starts from allowlisted callers. The resolved caller is written to
     * {@code callerOut[0]} when it is looked up.
     */
    static boolean isAllowlistedThreadStart(Thread thread, String explicitCaller, String[] callerOut) {
        // A null thread is accepted before any other check, and callerOut is left untouched.
        if (thread == null) {
            return true;
        }
        // Any start while tracked dispatch is active is accepted without inspecting the thread or
        // its caller.
        if (RequestGate.isTrackedDispatchActive()) {
            return true;
        }
        Class<?> cls = thread.getClass();
        String clsName = cls.getName();
        // Both conditions must hold: the loader test keeps an application class named like a JVM
        // system thread from matching.
        if (isBootstrapOrPlatform(cls)
                && JVM_INTERNAL_THREAD_CLASSES.contains(clsName)) {
            // JVM-internal system threads loaded by the bootstrap or platform loader.
            return true;
        }
        // Server worker thread classes match by name from any loader, ahead of the ForkJoin
        // branch.
        if (SERVER_WORKER_THREAD_CLASSES.contains(clsName)) {
            return true;
        }
        // ForkJoinWorkerThread starts follow narrower rules: after the common-pool and Postgres
        // cases only JVM-internal callers are accepted, so the server and infrastructure caller
        // sets do not apply here.
        if (thread instanceof ForkJoinWorkerThread) {
            // Both the tracked window or job and the common pool are required; a worker for a
            // separate ForkJoinPool goes on to the caller checks even inside a tracked window.
            if (RequestGate.isInsideTrackedWindowOrJob()
                    && ((ForkJoinWorkerThread) thread).getPool() == ForkJoinPool.commonPool()) {
                // Common-pool worker started while a tracked window or job is active.
                return true;
            }
            // An explicit caller from the hook skips the stack walk; otherwise the first class not
            // filtered by isSkippedCallerFrame is used, as a plain class name.
            String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
            // callerOut is written only when non-null and at least one element long, so a hook
            // passing null or an empty array gets no caller back.
            if (callerOut != null && callerOut.length > 0) {
                callerOut[0] = caller;
            }
            // A LazyCleanerImpl caller starting a worker for any other pool goes on to the
            // JVM-caller test, where its name is not listed, and is rejected.
            if ("org.postgresql.util.LazyCleanerImpl".equals(caller)
                    && ((ForkJoinWorkerThread) thread).getPool() == ForkJoinPool.commonPool()) {
                // Postgres' LazyCleaner on the common pool only.
                return true;
            }
            return isAllowlistedJvmCaller(caller);
        } else {
            // Same caller resolution as the ForkJoin branch, but judged by the wider
            // isAllowlistedThreadStartCaller chain: JVM, server, Logback, then infrastructure.
            String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
            if (callerOut != null && callerOut.length > 0) {
                callerOut[0] = caller;
            }
            return isAllowlistedThreadStartCaller(caller);
        }
    }

    /**
     * Tests the caller class against the JVM, server and infrastructure sets in that order. A null
     * caller, meaning no external frame was found, is rejected.
     */
    static boolean isAllowlistedThreadStartCaller(String caller) {
        if (caller == null) {
            return false;
        }
        if (isAllowlistedJvmCaller(caller)) {
            return true;
        }
        if (SERVER_THREAD_START_CALLERS.contains(caller)) {
            return true;
        }
        // Placed ahead of the INFRA_THREAD_CALLERS lookup, which also lists AsyncAppenderBase, so
        // that set's entry never decides this caller's result.
        if ("ch.qos.logback.core.AsyncAppenderBase".equals(caller)) {
            // Logback's async appender worker; ServerEntries decides whether it is safe.
            return ServerEntries.noteLogbackAsyncAppenderAndCheckSafe();
        }
        if (INFRA_THREAD_CALLERS.contains(caller)) {
            return true;
        }
        // Any other caller is application code or an unclassified framework path.
        return false;
    }

    /**
     * Overload without an explicit caller; the caller is found by walking the stack with
     * virtual-thread frames skipped.
     */
    static boolean isAllowlistedVirtualThreadStart(Thread thread, String[] callerOut) {
        return isAllowlistedVirtualThreadStart(thread, null, callerOut);
    }

    /**
     * Virtual-thread start gate. Outside tracked dispatch only Tomcat's virtual-thread executors
     * are accepted; virtual-thread machinery frames are skipped when resolving the caller.
     */
    static boolean isAllowlistedVirtualThreadStart(Thread thread, String explicitCaller, String[] callerOut) {
        if (thread == null) {
            return true;
        }
        if (RequestGate.isTrackedDispatchActive()) {
            return true;
        }
        // Passing true drops VirtualThread and ThreadBuilders frames so the class that asked for
        // the virtual thread, not the builder, is compared. No JVM, server or infrastructure set
        // is consulted here, so for example a HikariPool caller is rejected.
        String caller = explicitCaller != null ? explicitCaller : firstExternalCaller(true);
        if (callerOut != null && callerOut.length > 0) {
            callerOut[0] = caller;
        }
        if ("org.apache.tomcat.util.threads.VirtualThreadExecutor".equals(caller)
                || "org.apache.catalina.core.StandardVirtualThreadExecutor".equals(caller)) {
            return true;
        }
        return false;
    }

    /**
     * Overload that resolves the caller from the stack.
     */
    static boolean isAllowlistedTpeExecute(Object executor, Object command, String[] callerOut) {
        return isAllowlistedTpeExecute(executor, command, null, callerOut);
    }

    /**
     * ThreadPoolExecutor {@code execute} gate. Accepts tracked dispatch and tracked tasks,
     * agent-internal pools, known server pools and tasks, and allowlisted pool callers.
     */
    static boolean isAllowlistedTpeExecute(Object executor, Object command, String explicitCaller,
                                          String[] callerOut) {
        // A tracked command is accepted on any executor, even when no tracked dispatch is active.
        if (RequestGate.isTrackedDispatchActive() || RequestGate.isTrackedTask(command)) {
            return true;
        }
        // Pools RequestGate reports as agent-internal are accepted before any class-name lookup.
        if (RequestGate.isAgentInternalPool(executor)) {
            return true;
        }
        // Executor and task names are tested before the stack walk, so a listed pool or task is
        // accepted without caller resolution.
        if (executor != null) {
            String execClass = executor.getClass().getName();
            if (SERVER_POOL_CLASSES.contains(execClass)) {
                return true;
            }
        }
        // The command's runtime class is compared, so a wrapper around a listed task does not
        // match; a FutureTask wrapping NioEndpoint$SocketProcessor, for example, is judged by its
        // caller instead.
        if (command != null) {
            String taskClass = command.getClass().getName();
            if (SERVER_TASK_CLASSES.contains(taskClass)) {
                return true;
            }
            if (INFRA_TASK_CLASSES.contains(taskClass)) {
                return true;
            }
        }
        // Reached only after every class-name test failed; callerOut is filled here and not on the
        // earlier accepting paths.
        String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
        if (callerOut != null && callerOut.length > 0) {
            callerOut[0] = caller;
        }
        // Pool callers use SERVER_POOL_CALLERS and INFRA_POOL_CALLERS rather than the thread-start
        // sets; a PostgreSQL SharedTimer caller, for example, is accepted on Thread.start but
        // rejected here.
        return isAllowlistedPoolCaller(caller);
    }

    /**
     * ScheduledThreadPoolExecutor delayed-execute gate; same rules as the {@code execute} gate.
     */
    static boolean isAllowlistedStpeDelayedExecute(Object executor, Object task, String[] callerOut) {
        // Overload that resolves the caller from the stack.
        return isAllowlistedStpeDelayedExecute(executor, task, null, callerOut);
    }

    static boolean isAllowlistedStpeDelayedExecute(Object executor, Object task, String explicitCaller,
                                                   String[] callerOut) {
        // Mirrors isAllowlistedTpeExecute step for step with the scheduled task in place of the
        // command; keep the two gates in step when changing either.
        if (RequestGate.isTrackedDispatchActive() || RequestGate.isTrackedTask(task)) {
            return true;
        }
        if (RequestGate.isAgentInternalPool(executor)) {
            return true;
        }
        if (executor != null) {
            String execClass = executor.getClass().getName();
            if (SERVER_POOL_CLASSES.contains(execClass)) {
                return true;
            }
        }
        // As on the execute gate, a task wrapped in another class is not matched by name.
        if (task != null) {
            String taskClass = task.getClass().getName();
            if (SERVER_TASK_CLASSES.contains(taskClass)) {
                return true;
            }
            if (INFRA_TASK_CLASSES.contains(taskClass)) {
                return true;
            }
        }
        String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
        if (callerOut != null && callerOut.length > 0) {
            callerOut[0] = caller;
        }
        return isAllowlistedPoolCaller(caller);
    }

    /**
     * Null-safe union of the server, infrastructure and JVM caller sets, shared by both executor
     * gates.
     */
    static boolean isAllowlistedPoolCaller(String caller) {
        return caller != null
                && (SERVER_POOL_CALLERS.contains(caller)
                    || INFRA_POOL_CALLERS.contains(caller)
                    || isAllowlistedJvmCaller(caller));
    }

    /**
     * ForkJoinPool submit gate. Outside tracked work only virtual-thread continuations, submits
     * from {@code java.lang.VirtualThread}, and Postgres' LazyCleaner on the common pool are accepted.
     */
    static boolean isAllowlistedFjpSubmit(Object pool, Object task, String[] callerOut) {
        // Overload that resolves the caller from the stack.
        return isAllowlistedFjpSubmit(pool, task, null, callerOut);
    }

    static boolean isAllowlistedFjpSubmit(Object pool, Object task, String explicitCaller,
                                          String[] callerOut) {
        // Tracked dispatch or a tracked task is accepted before the continuation and caller
        // checks.
        if (RequestGate.isTrackedDispatchActive() || RequestGate.isTrackedTask(task)) {
            return true;
        }
        // Continuations are recognized by class name alone, before any stack walk.
        if (task != null && "java.lang.VirtualThread$VThreadContinuation".equals(task.getClass().getName())) {
            // Virtual-thread continuations are runtime internals.
            return true;
        }
        // Resolved without skipping virtual-thread frames, so a submit made from VirtualThread
        // itself surfaces java.lang.VirtualThread as the caller and is accepted below.
        String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
        if (callerOut != null && callerOut.length > 0) {
            callerOut[0] = caller;
        }
        if ("java.lang.VirtualThread".equals(caller)) {
            return true;
        }
        // Identity comparison with the common pool: the same LazyCleanerImpl submit to a dedicated
        // pool is rejected.
        if ("org.postgresql.util.LazyCleanerImpl".equals(caller)
                && pool == ForkJoinPool.commonPool()) {
            return true;
        }
        // No server, infrastructure or JVM caller set is consulted on this gate.
        return false;
    }

    /**
     * {@code java.util.Timer} scheduling gate. Outside tracked dispatch accepts JVM callers, Jetty's
     * TimerScheduler, infrastructure pool callers, and Postgres statement-cancel timer tasks.
     */
    static boolean isAllowlistedTimerSched(Object timer, Object task, String[] callerOut) {
        // Overload that resolves the caller from the stack.
        return isAllowlistedTimerSched(timer, task, null, callerOut);
    }

    static boolean isAllowlistedTimerSched(Object timer, Object task, String explicitCaller,
                                           String[] callerOut) {
        // The timer gate has no tracked-task test; only active tracked dispatch accepts a schedule
        // without a caller lookup.
        if (RequestGate.isTrackedDispatchActive()) {
            return true;
        }
        // java.util.Timer frames are skipped by isSkippedCallerFrame, so the caller is the class
        // that called schedule, such as PgConnection.
        String caller = explicitCaller != null ? explicitCaller : firstExternalCaller();
        if (callerOut != null && callerOut.length > 0) {
            callerOut[0] = caller;
        }
        // The null check guards the set lookups; JVM callers, TimerScheduler and
        // INFRA_POOL_CALLERS are accepted for any task.
        if (caller != null
                && (isAllowlistedJvmCaller(caller)
                    || "org.eclipse.jetty.util.thread.TimerScheduler".equals(caller)
                    || INFRA_POOL_CALLERS.contains(caller))) {
            return true;
        }
        // PgConnection is accepted only together with a StatementCancelTimerTask; any other task
        // it schedules is rejected. Calling equals on the literal tolerates a null caller.
        if ("org.postgresql.jdbc.PgConnection".equals(caller)
                && task != null
                && "org.postgresql.jdbc.StatementCancelTimerTask".equals(task.getClass().getName())) {
            return true;
        }
        return false;
    }

    /**
     * Prints a single-line {@code key=value} audit record to stderr when the AUDIT flag is on.
     */
    static void audit(String sink, boolean allowed, String detail, Object recv, Object task, String caller) {
        // With the flag off nothing is formatted, so callers can invoke audit unconditionally.
        if (!AUDIT) {
            return;
        }
        // Receiver and task are printed by class name only, and absent values as the text null,
        // for example task=null caller=null.
        System.err.println("FENVAVIK_SINK_AUDIT sink=" + sink
                + " allowed=" + allowed
                + " detail=" + detail
                + " recv=" + (recv == null ? "null" : recv.getClass().getName())
                + " task=" + (task == null ? "null" : task.getClass().getName())
                + " caller=" + (caller == null ? "null" : caller));
    }

    /**
     * Null-safe membership test on JVM_INTERNAL_CALLER_CLASSES, shared by every caller-based gate.
     */
    private static boolean isAllowlistedJvmCaller(String caller) {
        return caller != null && JVM_INTERNAL_CALLER_CLASSES.contains(caller);
    }

    /**
     * A null loader means the bootstrap loader; the system loader's parent is the platform loader.
     * Classes from the application or a container loader return false.
     */
    private static boolean isBootstrapOrPlatform(Class<?> cls) {
        ClassLoader cl = cls.getClassLoader();
        if (cl == null) {
            return true;
        }
        ClassLoader sys = ClassLoader.getSystemClassLoader();
        return sys != null && cl == sys.getParent();
    }

    /**
     * Returns only the caller's class name with no method part, unlike
     * firstExternalCallerFrameSkipping; virtual-thread frames are not skipped.
     */
    static String firstExternalCaller() {
        return firstExternalCaller(false, null);
    }

    /**
     * Lets the virtual-thread gate skip VirtualThread and ThreadBuilders frames.
     */
    static String firstExternalCaller(boolean skipVirtualThreadFrames) {
        return firstExternalCaller(skipVirtualThreadFrames, null);
    }

    // Maps a server executor sink class to the "class#method" caller frames accepted for it.
    private static Map<String, Set<String>> buildServerExecutorSinkCallers() {
        // A sink absent from this map gets no accepted callers, since
        // isAllowedServerExecutorCaller then finds a null set and returns false.
        Map<String, Set<String>> m = new HashMap<String, Set<String>>();
        // Both backing pools share one set, so a frame accepted for one is accepted for the other.
        m.put("org.eclipse.jetty.util.thread.QueuedThreadPool", JETTY_BACKING_POOL_CALLERS);
        m.put("org.eclipse.jetty.util.thread.ExecutorThreadPool", JETTY_BACKING_POOL_CALLERS);
        m.put("org.eclipse.jetty.util.thread.MonitoredQueuedThreadPool", JETTY_POOL_BASE_CALLERS);
        m.put("org.eclipse.jetty.util.thread.TryExecutor$NoTryExecutor", JETTY_POOL_BASE_CALLERS);
        m.put("org.eclipse.jetty.util.thread.ReservedThreadExecutor", JETTY_RESERVED_EXEC_CALLERS);
        m.put("org.eclipse.jetty.util.thread.ScheduledExecutorScheduler", JETTY_SCHEDULER_CALLERS);
        m.put("org.eclipse.jetty.util.thread.TimerScheduler", JETTY_SCHEDULER_CALLERS);
        m.put("org.eclipse.jetty.io.CyclicTimeout", JETTY_CYCLIC_TIMEOUT_CALLERS);
        m.put("org.eclipse.jetty.io.CyclicTimeouts", JETTY_CYCLIC_TIMEOUTS_CALLERS);
        // Registered with no accepted callers.
        m.put("io.undertow.util.PipeliningExecutor", Collections.<String>emptySet());
        // The Xnio worker's entries are matched against frames from the filter that keeps
        // WorkerThread#run.
        m.put("org.xnio.nio.WorkerThread", XNIO_WORKER_THREAD_CALLERS);
        // Unmodifiable, so no sink's caller set can be replaced after class init.
        return Collections.unmodifiableMap(m);
    }

    /**
     * Copies base before adding, so the shared JETTY_POOL_BASE_CALLERS stays unchanged; duplicate
     * names collapse in the HashSet.
     */
    private static Set<String> unionSets(Set<String> base, Collection<String> extra) {
        Set<String> out = new HashSet<String>(base);
        out.addAll(extra);
        return Collections.unmodifiableSet(out);
    }

    /**
     * Returns the first caller frame, as {@code "<class>#<method>"}, after this class's own frames
     * that is neither an agent/JDK wrapper frame nor a frame of the {@code skipClassName} sink.
     * Uses StackWalker when available and falls back to the thread's stack trace.
     * Returns {@code null} when no such frame is found.
     */
    static String firstExternalCallerFrameSkipping(String skipClassName) {
        // All four handles are required here because frames are reported as "class#method";
        // usesStackWalker tests only three.
        if (STACK_WALKER != null && STACK_WALKER_WALK != null
                && STACK_FRAME_GET_CLASS_NAME != null && STACK_FRAME_GET_METHOD_NAME != null) {
            try {
                Function<Stream<?>, String> finder = new Function<Stream<?>, String>() {
                    @Override
                    public String apply(Stream<?> stream) {
                        // A one-element array lets the lambda carry state across frames, since
                        // captured locals must be effectively final.
                        boolean[] seenSelf = new boolean[]{false};
                        Optional<String> found = stream
                                .map(frame -> frameClassAndMethod(frame))
                                .filter(cm -> {
                                    if (cm == null) {
                                        return false;
                                    }
                                    // Splits at the first '#': "org.xnio.nio.WorkerThread#run"
                                    // gives class org.xnio.nio.WorkerThread and method run; a
                                    // string without '#' yields an empty method name.
                                    int hash = cm.indexOf('#');
                                    String cn = hash >= 0 ? cm.substring(0, hash) : cm;
                                    String mn = hash >= 0 ? cm.substring(hash + 1) : "";
                                    // Until the first frame of this class is seen every frame is
                                    // dropped, which removes the reflective invoke frames kept by
                                    // SHOW_REFLECT_FRAMES; later frames of this class are removed
                                    // by the generic filter.
                                    if (!seenSelf[0]) {
                                        if ("io.fenvavik.dedup.SinkAllowlist".equals(cn)) {
                                            seenSelf[0] = true;
                                        }
                                        return false;
                                    }
                                    // Skip JVM / agent wrappers AND skip the explicit sink.
                                    return !isSkippedServerSinkFrame(cn, mn, skipClassName);
                                })
                                .findFirst();
                        return found.orElse(null);
                    }
                };
                // walk is invoked reflectively; any Throwable, including one raised inside the
                // finder, falls through to the stack-trace loop.
                return (String) STACK_WALKER_WALK.invoke(STACK_WALKER, finder);
            } catch (Throwable ignored) {
                // fall through to legacy walker
            }
        }
        // Fallback path: starting at index 1 drops the getStackTrace frame, and frames of this
        // class are removed by the generic filter rather than by a seen-self flag.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        for (int i = 1; i < frames.length; i++) {
            String cn = frames[i].getClassName();
            String mn = frames[i].getMethodName();
            if (!isSkippedServerSinkFrame(cn, mn, skipClassName)) {
                return cn + "#" + mn;
            }
        }
        return null;
    }

    /**
     * Narrowly allows Undertow's InMemorySessionManager expiry task dispatched onto the owning
     * Xnio worker:
     * <pre>
     * SessionImpl$2.run()
     *   -&gt; org.xnio.XnioWorker.execute(SessionImpl$2$1)
     * </pre>
     * The guard checks the concrete task shape ({@code SessionImpl$2$1} whose captured outer is
     * {@code SessionImpl$2}, whose outer {@code SessionImpl} holds that same {@code cancelTask} and
     * the receiving {@code worker}).
     */
    static boolean isAllowedUndertowSessionExpiryXnioDispatch(Object receiver, Runnable task) {
        // The cheap class-name test runs first, so the stack is walked only for SessionImpl$2$1
        // tasks.
        if (receiver == null || task == null
                || !UNDERTOW_SESSION_EXPIRY_WORKER_TASK_CLASS.equals(task.getClass().getName())) {
            return false;
        }
        // Skip the XnioWorker frames to find the dispatching caller.
        String callerFrame = firstExternalCallerFrameSkipping("org.xnio.XnioWorker");
        // Delegates to the three-argument form so frame lookup and object checks stay separate;
        // every result, accepted or not, is then passed to audit.
        boolean allowed = isAllowedUndertowSessionExpiryXnioDispatch(receiver, task, callerFrame);
        audit("xnio-worker:execute", allowed, "caller", receiver, task, callerFrame);
        return allowed;
    }

    /**
     * Rejects unless the caller frame is exactly SessionImpl$2#run and the task is
     * SessionImpl$2$1, then follows task to this$1 to this$0 by reflection.
     */
    static boolean isAllowedUndertowSessionExpiryXnioDispatch(Object receiver, Runnable task, String callerFrame) {
        if (receiver == null || task == null
                || !UNDERTOW_SESSION_CANCEL_TASK_CALLER.equals(callerFrame)) {
            return false;
        }
        Class<?> taskClass = task.getClass();
        if (!UNDERTOW_SESSION_EXPIRY_WORKER_TASK_CLASS.equals(taskClass.getName())) {
            return false;
        }
        // Each object in the chain must come from the task's class loader, so same-named classes
        // from another loader fail.
        ClassLoader taskLoader = taskClass.getClassLoader();
        try {
            // this$1 holds the enclosing SessionImpl$2 of the doubly nested task; readField
            // returns null when no class declares it, and the null test rejects that.
            Object cancelTask = readField(task, "this$1");
            if (cancelTask == null
                    || !UNDERTOW_SESSION_CANCEL_TASK_CLASS.equals(cancelTask.getClass().getName())
                    || cancelTask.getClass().getClassLoader() != taskLoader) {
                return false;
            }
            Object sessionImpl = readField(cancelTask, "this$0");
            if (sessionImpl == null
                    || !UNDERTOW_SESSION_IMPL_CLASS.equals(sessionImpl.getClass().getName())
                    || sessionImpl.getClass().getClassLoader() != taskLoader) {
                return false;
            }
            // Identity checks: the session must still hold this exact cancel task, and its worker
            // must be the executor that received the task, so a task bound for a different
            // XnioWorker fails.
            Object sessionCancelTask = readField(sessionImpl, "cancelTask");
            Object sessionWorker = readField(sessionImpl, "worker");
            return sessionCancelTask == cancelTask && sessionWorker == receiver;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Overload for sinks with no task to inspect; with a null task every task-dependent branch
     * below rejects.
     */
    static boolean isAllowedServerExecutorCaller(String sinkName, String callerFrame, Object receiver) {
        return isAllowedServerExecutorCaller(sinkName, callerFrame, receiver, null);
    }

    /**
     * Matches a server executor sink and its {@code "class#method"} caller frame against the
     * per-sink caller allowlist, with additional checks on the receiver and task for specific
     * Jetty and Xnio paths.
     */
    static boolean isAllowedServerExecutorCaller(String sinkName, String callerFrame, Object receiver, Object task) {
        if (sinkName == null) {
            return false;
        }
        // IdleTimeout is decided by the receiver alone; the caller frame, even when null, is not
        // consulted.
        if ("org.eclipse.jetty.io.IdleTimeout".equals(sinkName)) {
            return receiver != null
                    && ALLOWED_JETTY_IDLE_TIMEOUT_CLASSES.contains(receiver.getClass().getName())
                    && isServerConnectorOwnedEndPoint(receiver);
        }
        // These two timeout sinks return before the map lookup and require both a listed receiver
        // class and a listed caller frame.
        if ("org.eclipse.jetty.io.CyclicTimeout".equals(sinkName)) {
            if (receiver != null && ALLOWED_JETTY_CYCLIC_TIMEOUT_CLASSES.contains(receiver.getClass().getName())) {
                return callerFrame != null && JETTY_CYCLIC_TIMEOUT_CALLERS.contains(callerFrame);
            }
            return false;
        }
        if ("org.eclipse.jetty.io.CyclicTimeouts".equals(sinkName)) {
            if (receiver != null && ALLOWED_JETTY_CYCLIC_TIMEOUTS_CLASSES.contains(receiver.getClass().getName())) {
                return callerFrame != null && JETTY_CYCLIC_TIMEOUTS_CALLERS.contains(callerFrame);
            }
            return false;
        }
        // From here on a caller frame is required.
        if (callerFrame == null) {
            return false;
        }
        // A sink not in the map, or the empty Undertow PipeliningExecutor set, rejects every
        // caller.
        Set<String> allowed = SERVER_EXECUTOR_SINK_CALLERS.get(sinkName);
        if (allowed != null && allowed.contains(callerFrame)) {
            // WorkerThread#run is narrowed to ParseTimeoutUpdater tasks; any other task arriving
            // from that frame is rejected.
            if ("org.xnio.nio.WorkerThread#run".equals(callerFrame)) {
                return task != null
                        && "io.undertow.server.protocol.ParseTimeoutUpdater".equals(task.getClass().getName());
            }
            // Accepted only when the scheduler schedules itself: the task must be the receiver
            // object and be a TimerScheduler.
            if ("org.eclipse.jetty.util.thread.TimerScheduler#run".equals(callerFrame)) {
                return task != null
                        && task == receiver
                        && "org.eclipse.jetty.util.thread.TimerScheduler".equals(task.getClass().getName());
            }
            // Connector start-up may submit only an Acceptor whose enclosing connector has an
            // allowed class.
            if ("org.eclipse.jetty.server.AbstractConnector#doStart".equals(callerFrame)) {
                return isAllowedJettyAcceptorTask(task);
            }
            // The task class must be exactly HttpChannelOverHttp or HttpChannel; subclasses fail.
            if ("org.eclipse.jetty.server.HttpChannelState#scheduleDispatch".equals(callerFrame)) {
                if (task == null) {
                    return false;
                }
                String taskClass = task.getClass().getName();
                return "org.eclipse.jetty.server.HttpChannelOverHttp".equals(taskClass)
                        || "org.eclipse.jetty.server.HttpChannel".equals(taskClass);
            }
            // The ee10 and ee11 paths wrap the channel in ScopedContext lambdas, so the task is
            // judged by its captured fields rather than its class.
            if ("org.eclipse.jetty.ee10.servlet.ServletChannelState#scheduleDispatch".equals(callerFrame)) {
                return isAllowedJettyScopedServletDispatchTask(task, "org.eclipse.jetty.ee10.servlet.ServletChannel");
            }
            if ("org.eclipse.jetty.ee11.servlet.ServletChannelState#scheduleDispatch".equals(callerFrame)) {
                return isAllowedJettyScopedServletDispatchTask(task, "org.eclipse.jetty.ee11.servlet.ServletChannel");
            }
            // On Jetty pool sinks, all remaining callers except these also need a connector-owned task.
            if (isJettyPoolSink(sinkName)
                    && !"org.eclipse.jetty.util.thread.ReservedThreadExecutor#startReservedThread".equals(callerFrame)
                    && !"org.eclipse.jetty.annotations.AnnotationConfiguration#scanForAnnotations".equals(callerFrame)
                    && !"org.eclipse.jetty.ee10.annotations.AnnotationConfiguration#scanForAnnotations"
                        .equals(callerFrame)
                    && !"org.eclipse.jetty.ee11.annotations.AnnotationConfiguration#scanForAnnotations"
                        .equals(callerFrame)
                    && !"org.eclipse.jetty.util.thread.MonitoredQueuedThreadPool#execute".equals(callerFrame)
                    && !"org.eclipse.jetty.util.thread.ReservedThreadExecutor#execute".equals(callerFrame)
                    && !"org.eclipse.jetty.util.thread.TryExecutor$NoTryExecutor#execute".equals(callerFrame)
                    && !"org.eclipse.jetty.util.thread.QueuedThreadPool#tryExecute".equals(callerFrame)
                    && !"org.eclipse.jetty.util.thread.ExecutorThreadPool#tryExecute".equals(callerFrame)) {
                // For example, sink QueuedThreadPool with caller ManagedSelector$Accept#run
                // reaches here and the task must pass isAllowedJettyInternalPoolTask; the same
                // caller on ScheduledExecutorScheduler is not in that sink's set and was rejected
                // at the map lookup.
                return isAllowedJettyInternalPoolTask(task);
            }
            // Non-pool sinks, and pool sinks with an exempt caller, accept any task once the frame
            // is in the sink's set, for example ReservedThreadExecutor with
            // QueuedThreadPool#tryExecute.
            return true;
        }
        return false;
    }

    // Accepts a ScopedContext lambda that wraps a ServletChannel(State) lambda capturing the expected channel.
    private static boolean isAllowedJettyScopedServletDispatchTask(Object task, String expectedServletChannelClass) {
        // Expects a two-level lambda chain and accepts the first inner lambda that captures an
        // object whose class is exactly the expected ServletChannel.
        if (task == null) {
            return false;
        }
        String taskClass = task.getClass().getName();
        if (!taskClass.startsWith("org.eclipse.jetty.server.handler.ContextHandler$ScopedContext$$Lambda")) {
            return false;
        }
        // For the ee10 channel the prefixes are
        // org.eclipse.jetty.ee10.servlet.ServletChannelState$$Lambda and
        // org.eclipse.jetty.ee10.servlet.ServletChannel$$Lambda; the '$' after ServletChannel
        // keeps the second from matching State lambdas.
        String expectedStateLambdaPrefix = expectedServletChannelClass + "State$$Lambda";
        String expectedChannelLambdaPrefix = expectedServletChannelClass + "$$Lambda";
        try {
            // Every captured field of the outer lambda is examined; null or unrelated values are
            // skipped and the loop continues.
            for (Field f : task.getClass().getDeclaredFields()) {
                f.setAccessible(true);
                Object inner = f.get(task);
                if (inner == null) {
                    continue;
                }
                String innerClass = inner.getClass().getName();
                if (innerClass.startsWith(expectedStateLambdaPrefix)
                        || innerClass.startsWith(expectedChannelLambdaPrefix)) {
                    for (Field innerField : inner.getClass().getDeclaredFields()) {
                        innerField.setAccessible(true);
                        Object captured = innerField.get(inner);
                        if (captured != null && expectedServletChannelClass.equals(captured.getClass().getName())) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Dispatches on the task class: execution strategies and ManagedSelector tasks need an
     * ownership check, other listed classes are accepted by name, and a null task is rejected.
     */
    private static boolean isAllowedJettyInternalPoolTask(Object task) {
        if (task == null) {
            return false;
        }
        String taskClass = task.getClass().getName();
        if ("org.eclipse.jetty.util.thread.strategy.EatWhatYouKill".equals(taskClass)
                || "org.eclipse.jetty.util.thread.strategy.AdaptiveExecutionStrategy".equals(taskClass)) {
            return isAllowedJettyExecutionStrategyTask(task);
        }
        // The prefix also catches lambdas, whose names start with ManagedSelector$$Lambda, and
        // routes them to captured-field inspection.
        if (taskClass.startsWith("org.eclipse.jetty.io.ManagedSelector$")) {
            return isAllowedJettyManagedSelectorTask(task, taskClass);
        }
        return JETTY_INTERNAL_POOL_TASK_CLASSES.contains(taskClass);
    }

    // An execution strategy is accepted only when its producer belongs to a server connector's selector.
    private static boolean isAllowedJettyExecutionStrategyTask(Object strategy) {
        try {
            // _producer must be exactly ManagedSelector$SelectorProducer; its enclosing this$0 is
            // the selector whose connector is then checked.
            Object producer = readField(strategy, "_producer");
            if (producer == null) {
                return false;
            }
            if (!"org.eclipse.jetty.io.ManagedSelector$SelectorProducer".equals(producer.getClass().getName())) {
                return false;
            }
            Object managedSelector = readField(producer, "this$0");
            return isExactServerConnectorManagedSelector(managedSelector);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isAllowedJettyManagedSelectorTask(Object task, String taskClass) {
        try {
            // A lambda has no fixed field to read, so ownership comes from the first captured
            // value of a recognized type, in getDeclaredFields order; unrecognized values are
            // skipped and finding none means rejection.
            if (taskClass.startsWith("org.eclipse.jetty.io.ManagedSelector$$Lambda")) {
                // Inspect the lambda's captured values for the owning selector or strategy.
                for (Field f : task.getClass().getDeclaredFields()) {
                    f.setAccessible(true);
                    Object v = f.get(task);
                    if (v == null) {
                        continue;
                    }
                    String vClass = v.getClass().getName();
                    if ("org.eclipse.jetty.io.ManagedSelector".equals(vClass)) {
                        return isExactServerConnectorManagedSelector(v);
                    }
                    if ("org.eclipse.jetty.util.thread.strategy.EatWhatYouKill".equals(vClass)
                            || "org.eclipse.jetty.util.thread.strategy.AdaptiveExecutionStrategy".equals(vClass)) {
                        return isAllowedJettyExecutionStrategyTask(v);
                    }
                    if ("org.eclipse.jetty.io.ManagedSelector$SelectorProducer".equals(vClass)) {
                        return isExactServerConnectorManagedSelector(readField(v, "this$0"));
                    }
                }
                return false;
            }
            // Named inner classes must be listed and are then checked through their enclosing
            // ManagedSelector, for example ManagedSelector$Accept through this$0.
            if (!JETTY_INTERNAL_POOL_TASK_CLASSES.contains(taskClass)) {
                return false;
            }
            Object managedSelector = readField(task, "this$0");
            return isExactServerConnectorManagedSelector(managedSelector);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // True when the selector's manager is a ServerConnectorManager of an allowed connector class.
    private static boolean isExactServerConnectorManagedSelector(Object managedSelector) {
        // Exact class names are required at each step, so a ManagedSelector subclass or any
        // manager other than ServerConnectorManager fails.
        if (managedSelector == null
                || !"org.eclipse.jetty.io.ManagedSelector".equals(managedSelector.getClass().getName())) {
            return false;
        }
        try {
            // Follows ManagedSelector._selectorManager, then the manager's enclosing connector
            // through this$0.
            Object selectorManager = readField(managedSelector, "_selectorManager");
            if (selectorManager == null
                    || !"org.eclipse.jetty.server.ServerConnector$ServerConnectorManager"
                        .equals(selectorManager.getClass().getName())) {
                return false;
            }
            Object connector = readField(selectorManager, "this$0");
            return connector != null && ALLOWED_JETTY_CONNECTOR_CLASSES.contains(connector.getClass().getName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * True when the end point is registered with a server connector's selector. SSL end points are
     * resolved to their underlying network end point first.
     */
    private static boolean isServerConnectorOwnedEndPoint(Object endPoint) {
        // SSL end points are unwrapped once: this$0 gives the SslConnection, whose _endPoint must
        // be a distinct SocketChannelEndPoint checked recursively; the distinctness and class
        // tests end the recursion after one step.
        try {
            String cls = endPoint.getClass().getName();
            if ("org.eclipse.jetty.io.ssl.SslConnection$DecryptedEndPoint".equals(cls)
                    || "org.eclipse.jetty.io.ssl.SslConnection$SslEndPoint".equals(cls)) {
                Object ssl = readField(endPoint, "this$0");
                if (ssl != null && "org.eclipse.jetty.io.ssl.SslConnection".equals(ssl.getClass().getName())) {
                    Object network = readField(ssl, "_endPoint");
                    return network != null
                            && network != endPoint
                            && "org.eclipse.jetty.io.SocketChannelEndPoint".equals(network.getClass().getName())
                            && isServerConnectorOwnedEndPoint(network);
                }
                return false;
            }
            // For a plain end point, the selector must belong to an allowed connector and the end
            // point's SelectionKey must point back at its own channel and at that selector's NIO
            // selector, both by identity.
            Object managedSelector = readField(endPoint, "_selector");
            if (!isExactServerConnectorManagedSelector(managedSelector)) {
                return false;
            }
            // _key must be a SelectionKey and _channel non-null before the identity comparisons.
            Object key = readField(endPoint, "_key");
            Object channel = readField(endPoint, "_channel");
            if (!(key instanceof SelectionKey) || channel == null) {
                return false;
            }
            SelectionKey selectionKey = (SelectionKey) key;
            // The NIO selector is read from the ManagedSelector already validated above.
            Object nioSelector = readField(managedSelector, "_selector");
            return selectionKey.channel() == channel
                    && nioSelector != null
                    && selectionKey.selector() == nioSelector;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Reads a declared field by name, searching superclasses; null when no class declares it.
    private static Object readField(Object obj, String fieldName) throws Exception {
        // Starts at the runtime class and climbs superclasses, returning the value of the first
        // declared field of that name, so a field inherited by SocketChannelEndPoint is still
        // found. setAccessible failures propagate to callers, which catch Throwable.
        Class<?> c = obj.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Only AbstractConnector$Acceptor tasks qualify, and their enclosing connector must have an
     * allowed class.
     */
    private static boolean isAllowedJettyAcceptorTask(Object task) {
        if (task == null
                || !"org.eclipse.jetty.server.AbstractConnector$Acceptor".equals(task.getClass().getName())) {
            return false;
        }
        try {
            Object connector = readField(task, "this$0");
            return connector != null && ALLOWED_JETTY_CONNECTOR_CLASSES.contains(connector.getClass().getName());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * The five executors whose non-exempt callers also need isAllowedJettyInternalPoolTask and
     * whose frame filter skips strategy and execute forwarding frames.
     */
    private static boolean isJettyPoolSink(String sinkName) {
        return "org.eclipse.jetty.util.thread.QueuedThreadPool".equals(sinkName)
                || "org.eclipse.jetty.util.thread.ExecutorThreadPool".equals(sinkName)
                || "org.eclipse.jetty.util.thread.MonitoredQueuedThreadPool".equals(sinkName)
                || "org.eclipse.jetty.util.thread.ReservedThreadExecutor".equals(sinkName)
                || "org.eclipse.jetty.util.thread.TryExecutor$NoTryExecutor".equals(sinkName);
    }

    /**
     * Frame filter for {@link #firstExternalCallerFrameSkipping}: skips the sink class itself
     * (except the {@code run} entry of Xnio's WorkerThread and Jetty's TimerScheduler), sink-specific
     * helper frames, and the generic wrapper frames of {@link #isSkippedCallerFrame}.
     */
    private static boolean isSkippedServerSinkFrame(String cn, String mn, String sinkClassName) {
        // With no sink name only the generic filter applies.
        if (sinkClassName != null) {
            // Every frame of the sink class is skipped except the run entries below; for sink
            // TimerScheduler, a stack TimerScheduler#schedule above TimerScheduler#run yields
            // TimerScheduler#run.
            if (sinkClassName.equals(cn)) {
                if ("org.xnio.nio.WorkerThread".equals(sinkClassName) && "run".equals(mn)) {
                    // Keep the worker's run entry frame as a caller.
                    return false;
                }
                if ("org.eclipse.jetty.util.thread.TimerScheduler".equals(sinkClassName) && "run".equals(mn)) {
                    // Keep the scheduler's run entry frame as a caller.
                    return false;
                }
                return true;
            }
            // For the Xnio worker sink, these Undertow helper classes are skipped so the frame
            // behind them surfaces as the caller.
            if ("org.xnio.nio.WorkerThread".equals(sinkClassName)
                    && ("io.undertow.util.WorkerUtils".equals(cn)
                        || "io.undertow.server.protocol.ParseTimeoutUpdater".equals(cn)
                        || "io.undertow.util.ConnectionUtils".equals(cn))) {
                return true;
            }
            // On pool sinks, strategy frames and the listed execute forwarders are skipped; other
            // execute frames, such as MonitoredQueuedThreadPool#execute, stay and are matched as
            // callers.
            if (isJettyPoolSink(sinkClassName)) {
                if ("org.eclipse.jetty.util.thread.strategy.EatWhatYouKill".equals(cn)
                        || "org.eclipse.jetty.util.thread.strategy.AdaptiveExecutionStrategy".equals(cn)) {
                    return true;
                }
                if ("execute".equals(mn)
                        && ("org.eclipse.jetty.io.SelectorManager".equals(cn)
                            || "org.eclipse.jetty.server.HttpChannel".equals(cn)
                            || "org.eclipse.jetty.ee10.servlet.ServletChannel".equals(cn)
                            || "org.eclipse.jetty.ee11.servlet.ServletChannel".equals(cn)
                            || "org.eclipse.jetty.server.handler.ContextHandler$ScopedContext".equals(cn)
                            || "org.eclipse.jetty.server.Server$ServerContext".equals(cn)
                            || "org.eclipse.jetty.util.VirtualThreads".equals(cn))) {
                    return true;
                }
            }
        }
        // Falls back to the generic filter, without virtual-thread skipping.
        return isSkippedCallerFrame(cn, false, null);
    }

    /**
     * Same two-path design as firstExternalCallerFrameSkipping, but frames are reduced to class
     * names, so only getClassName is needed and the result has no method part.
     */
    private static String firstExternalCaller(boolean skipVirtualThreadFrames, String skipClassName) {
        if (STACK_WALKER != null && STACK_WALKER_WALK != null && STACK_FRAME_GET_CLASS_NAME != null) {
            try {
                Function<Stream<?>, String> finder = new Function<Stream<?>, String>() {
                    @Override
                    public String apply(Stream<?> stream) {
                        boolean[] seenSelf = new boolean[]{false};
                        Optional<String> found = stream
                                .map(frame -> frameClassName(frame))
                                .filter(cn -> {
                                    if (cn == null) {
                                        return false;
                                    }
                                    // Drops everything above the first frame of this class, as in
                                    // the frame-skipping finder.
                                    if (!seenSelf[0]) {
                                        if ("io.fenvavik.dedup.SinkAllowlist".equals(cn)) {
                                            seenSelf[0] = true;
                                        }
                                        return false;
                                    }
                                    return !isSkippedCallerFrame(cn, skipVirtualThreadFrames, skipClassName);
                                })
                                .findFirst();
                        return found.orElse(null);
                    }
                };
                // Reflective walk; on any failure the stack-trace fallback below runs.
                return (String) STACK_WALKER_WALK.invoke(STACK_WALKER, finder);
            } catch (Throwable ignored) {
                // fall through to legacy walker
            }
        }
        // Fallback when StackWalker is missing or the walk failed; index 0 is the getStackTrace
        // frame and is passed over.
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        for (int i = 1; i < frames.length; i++) {
            String cn = frames[i].getClassName();
            if (!isSkippedCallerFrame(cn, skipVirtualThreadFrames, skipClassName)) {
                return cn;
            }
        }
        return null;
    }

    /**
     * Reflective getClassName; a failure yields null, which the filter drops.
     */
    private static String frameClassName(Object stackFrame) {
        try {
            return (String) STACK_FRAME_GET_CLASS_NAME.invoke(stackFrame);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Builds "class#method", for example "org.eclipse.jetty.io.IdleTimeout#scheduleIdleTimeout";
     * null when either part is missing or the call fails.
     */
    private static String frameClassAndMethod(Object stackFrame) {
        try {
            String cn = (String) STACK_FRAME_GET_CLASS_NAME.invoke(stackFrame);
            String mn = (String) STACK_FRAME_GET_METHOD_NAME.invoke(stackFrame);
            return cn != null && mn != null ? (cn + "#" + mn) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Generic frame filter: skips the optional sink class, the gate and hook classes of this
     * package, Thread and thread-container internals, and JDK executor, ForkJoin,
     * CompletableFuture and Timer classes. VirtualThread and the ThreadBuilders classes are
     * skipped only on request; without the flag java.lang.VirtualThread can surface and match
     * JVM_INTERNAL_CALLER_CLASSES.
     */
    static boolean isSkippedCallerFrame(String cn, boolean skipVirtualThreadFrames, String skipClassName) {
        return (skipClassName != null && skipClassName.equals(cn))
                || "io.fenvavik.dedup.bootstrap.FenvavikSinkBridge".equals(cn)
                || "io.fenvavik.dedup.SinkAllowlist".equals(cn)
                || "io.fenvavik.dedup.SinkAllowlist$1".equals(cn)
                || "io.fenvavik.dedup.SinkAllowlist$2".equals(cn)
                || "io.fenvavik.dedup.RequestGate".equals(cn)
                || "io.fenvavik.dedup.JdkSinkHandler".equals(cn)
                || "io.fenvavik.dedup.JdkSinkBootstrap".equals(cn)
                || "java.lang.Thread".equals(cn)
                || "java.lang.System$2".equals(cn)
                || "jdk.internal.vm.ThreadContainers".equals(cn)
                || "jdk.internal.vm.SharedThreadContainer".equals(cn)
                || (skipVirtualThreadFrames
                && ("java.lang.VirtualThread".equals(cn)
                    || "java.lang.ThreadBuilders$VirtualThreadBuilder".equals(cn)
                    || "java.lang.ThreadBuilders$PlatformThreadBuilder".equals(cn)
                    || "java.lang.ThreadBuilders$BaseThreadBuilder".equals(cn)))
                || "java.util.concurrent.ThreadPoolExecutor".equals(cn)
                || "java.util.concurrent.ThreadPoolExecutor$Worker".equals(cn)
                || "java.util.concurrent.ScheduledThreadPoolExecutor".equals(cn)
                || "java.util.concurrent.AbstractExecutorService".equals(cn)
                || "java.util.concurrent.Executors$DelegatedExecutorService".equals(cn)
                || "java.util.concurrent.Executors$FinalizableDelegatedExecutorService".equals(cn)
                || "java.util.concurrent.Executors$DelegatedScheduledExecutorService".equals(cn)
                || "java.util.concurrent.ForkJoinPool".equals(cn)
                || "java.util.concurrent.ForkJoinPool$WorkQueue".equals(cn)
                || "java.util.concurrent.ForkJoinTask".equals(cn)
                || "java.util.concurrent.CompletableFuture".equals(cn)
                // Skip java.util.Timer internals so the first non-Timer caller surfaces.
                || "java.util.Timer".equals(cn);
    }
}
