/*
 * Instruments loaded classes as a class file transformer, driven by lookup tables keyed by
 * slash-separated JVM internal class names that map to method names or full descriptors. The
 * tables cover request entry points, call-site latches, dispatch primitives (executors, threads,
 * timers, async stages, messaging senders, queues), async HTTP egress, Logback async appenders,
 * and servlet or container session listener callbacks. Most tables are static final fields
 * assigned once during class initialization, and several builders read tables assigned earlier, so
 * that assignment order matters. Per-loader state sits in weakly keyed maps, and volatile flags
 * record which hooks failed and what Logback configuration has been seen.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.ClassWriter;
import io.fenvavik.shaded.org.objectweb.asm.Handle;
import io.fenvavik.shaded.org.objectweb.asm.Label;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;
import io.fenvavik.shaded.org.objectweb.asm.Type;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static tables are shared by every instance; the weak per-loader maps and settings at the end
 * belong to one transformer.
 *
 * Static catalogs of server entry points, job runners, async executors,
 * latch sites and dispatch classes consulted while transforming classes.
 *
 * Class-file transformer that tracks which server, job and async entry points were
 * counted, seen without being counted, or left unhooked.
 *
 * ClassFileTransformer that, at class-load time, hooks server entries, job triggers and
 * async dispatch sites so that {@link RequestGate} can count work in progress.
 *
 * Server-mode injector: request-scope entries plus the runtime-untracked tap.
 *
 * As a ClassFileTransformer, a null return leaves the class as loaded and a non-null array
 * replaces it, which is how every early exit below declines to change a class.
 *
 * The class is registered as a ClassFileTransformer; wrapExecutorCalls is static and keeps no
 * per-instance state, taking raw class bytes and returning rewritten bytes or null.
 *
 * The entry methods of a server Fenvavik is deduplicating: its requests, its
 * scheduled job runs, or the methods that hand off its async tasks.
 */
final class ServerEntries implements ClassFileTransformer {


    /**
     * Matches a target method either by bare name or by a name-plus-descriptor prefix;
     * dispatchCallSites marks entries chosen by the flag rather than by method names.
     */
    static final class LatchEntry {
        final String label;
        final Set<String> methods;                   // bare names or "name(desc" prefixes
        final boolean dispatchCallSites;

        /**
         * The set is wrapped in an unmodifiable view, not copied, so each caller passes a fresh
         * HashSet that nothing else holds.
         */
        private LatchEntry(String label, Set<String> methods, boolean dispatchCallSites) {
            this.label = label;
            this.methods = Collections.unmodifiableSet(methods);
            this.dispatchCallSites = dispatchCallSites;
        }

        /**
         * Tries an exact bare-name hit first, then concatenates name and descriptor and tests each
         * pattern that contains '('. For example, pattern "execute(Ljava/lang/Runnable;" matches
         * name "execute" with descriptor "(Ljava/lang/Runnable;)V", because the combined
         * "execute(Ljava/lang/Runnable;)V" starts with it. An empty method set always returns
         * false.
         */
        boolean matches(String name, String descriptor) {
            if (methods.contains(name)) return true;
            String sig = name + descriptor;
            for (String pattern : methods) {
                // The '(' test keeps bare names out of prefix matching; without it, a bare "run"
                // would also match "runAsync(...)".
                if (pattern.indexOf('(') >= 0 && sig.startsWith(pattern)) return true;
            }
            return false;
        }
    }

    /**
     * Logs under the agent class's logger name rather than this class's, so these messages share
     * one logger with the agent.
     */
    private static final Logger LOGGER =
            Logger.getLogger(FenvavikDedupAgent.class.getName());
    /**
     * Internal name of RequestGate, used as the owner of every injected INVOKESTATIC; because
     * rewritten classes call it directly, RequestGate must be resolvable from each rewritten
     * class's loader at run time.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);
    private static final String JOB_GATE = Type.getInternalName(JobGate.class);
    static final String RENAMED = "fenvavik$request$";
    static final String JOB_RENAMED = "fenvavik$job$";
    static final String ASYNC_RENAMED = "fenvavik$async$";
    static final String SESSION_LISTENER_BRIDGE_PREFIX = "fenvavik$sessionListener$";

    /**
     * AsyncContext is listed under both servlet namespaces; start takes a Runnable and returns
     * void.
     */
    private static final String JAVAX_ASYNC_CONTEXT = "javax/servlet/AsyncContext";
    private static final String JAKARTA_ASYNC_CONTEXT = "jakarta/servlet/AsyncContext";
    private static final String ASYNC_CONTEXT_START_DESC = "(Ljava/lang/Runnable;)V";

    private static final String XNIO_WORKER = "org/xnio/XnioWorker";
    private static final String XNIO_EXECUTE_DESC = "(Ljava/lang/Runnable;)V";

    /**
     * Field descriptors in "L...;" form, unlike the internal names above, for matching parameter
     * types inside method descriptors.
     */
    private static final String RUNNABLE = "Ljava/lang/Runnable;";
    private static final String CALLABLE = "Ljava/util/concurrent/Callable;";
    private static final String EXECUTOR = "Lorg/springframework/core/task/AsyncTaskExecutor;";
    /**
     * Keyed by slash-separated class name. changedAgain consults it only after the Spring, XNIO,
     * latch and sink cases, and a miss sends a class to the AsyncContext, session-listener and
     * executor re-hook chain.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    /**
     * Keyed by slash-separated class name. changedAgain checks it before ENTRIES, so a class
     * listed here never reaches the generic entry path.
     */
    private static final Map<String, LatchEntry> LATCH_ON_CALL;
    /**
     * Keyed by slash-separated class name. A hit in changedAgain re-applies wrapServerExecutorSink
     * instead of any ENTRIES change.
     */
    private static final Map<String, ServerExecutorSinkEntry> SERVER_EXECUTOR_SINKS;

    /**
     * Maps a class name to a label; when that class loads without an Entry, the label, not the
     * class name, is added to SEEN_UNCOUNTED.
     */
    private static final Map<String, String> UNCOUNTED;

    /**
     * Same shape as UNCOUNTED, feeding SEEN_UNHOOKED_CONSUMERS.
     */
    private static final Map<String, String> UNHOOKED_CONSUMERS;
    /**
     * Keyed by internal (slash) class names and mapped to the label that gets recorded; dotted
     * string constants are converted to slash form before lookup.
     */
    private static final Map<String, String> UNHOOKED_ASYNC_DISPATCHERS;
    /**
     * Twelve queue types, interfaces and JDK classes, including the non-blocking
     * ConcurrentLinkedQueue and ConcurrentLinkedDeque; the set is unmodifiable, and membership is
     * an exact match on the internal name.
     */
    private static final Set<String> BLOCKING_QUEUE_OWNERS;
    /**
     * Eleven enqueue method names, held without descriptors, so each name stands for all of its
     * overloads, timed or not.
     */
    private static final Set<String> BLOCKING_QUEUE_ENQUEUE_METHODS;
    /**
     * Owner to method names, consulted for constant-pool method references only when
     * scanUnhookedReferences runs with checkDispatchPrimitives false.
     */
    private static final Map<String, Set<String>> JDK_ASYNC_HTTP_METHODS;
    /**
     * Owner-to-method-names table, filled once by buildDispatchPrimitiveMethods, which runs right
     * after the JDK async HTTP table is built.
     */
    private static final Map<String, Set<String>> DISPATCH_PRIMITIVE_METHODS;
    /**
     * Exact internal names of Spring, Tomcat, Jetty, Undertow, XNIO, JBoss Threads, cache, JDBC
     * and other library classes allowed as dispatch sites; a subclass is not a member unless it is
     * listed itself.
     */
    private static final Set<String> ALLOWLISTED_DISPATCH_CLASSES;

    private static final String LOGBACK_ASYNC_APPENDER_BASE = "ch/qos/logback/core/AsyncAppenderBase";
    private static final String LOGBACK_ASYNC_APPENDER_WORKER = "ch/qos/logback/core/AsyncAppenderBase$Worker";
    private static final String LOGBACK_CLASSIC_ASYNC_APPENDER = "ch/qos/logback/classic/AsyncAppender";
    private static final String LOGBACK_PACKAGE = "ch/qos/logback/";

    /**
     * Set once a Logback async appender class loads or noteLogbackAsyncAppenderAndCheckSafe runs,
     * so an app extension seen later is recorded immediately. Only the test setter clears it.
     */
    private static volatile boolean seenLogbackAsyncAppender;

    /**
     * Loading one of these only triggers noteLogbackXmlConfig; processing of the class continues
     * afterwards.
     */
    private static final Set<String> LOGBACK_XML_CONFIG_CLASSES;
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
    private static final int MAX_KNOWN_NON_LOGBACK_TYPES = 32768;
    /**
     * Per-class-loader sets of type names. Weak keys let a loader that is otherwise unreachable be
     * collected together with its set, and the synchronizedMap wrapper serializes calls on the map
     * itself, though not on the sets it holds.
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
    /**
     * Five JDK executor and timer classes, held unmodifiable.
     */
    private static final Set<String> JDK_DISPATCH_SUPERCLASSES;

    private static final String SPRING_EVENT_MULTICASTER = "org/springframework/context/event/SimpleApplicationEventMulticaster";
    private static final String SPRING_FUTURE_UTILS = "org/springframework/util/concurrent/FutureUtils";
    /**
     * Five raw consumer owner types, Kafka, RabbitMQ and both JMS packages, held unmodifiable and
     * matched by exact name.
     */
    private static final Set<String> RAW_CONSUMER_OWNERS;
    /**
     * These five copy-on-write sets start empty; each add copies the backing array, reads need no
     * lock, and adding a name already present returns false and stores nothing, so each name is
     * kept once.
     */
    private static final Set<String> COUNTED;

    private static final Set<String> SEEN_UNCOUNTED;
    /**
     * Holds "owner.method" strings, with slashes turned into dots, for each direct raw consumer
     * call met during a rewrite; it is filled at transform time even when the class ends up
     * unchanged.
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
     * Used as a set of loaders whose XnioWorker carries the execute wrapper; only the key matters,
     * and the value is always TRUE. Every write in hookXnioWorker holds this map's monitor.
     */
    private static final Map<ClassLoader, Boolean> HOOKED_XNIO_WORKER_LOADERS;

    /**
     * Health flags are volatile because they are written on class-loading threads and may be read
     * from other threads.
     */
    private static volatile boolean serverHookFailed;

    private static volatile boolean listenerHookFailed;
    /**
     * Set when a rewrite or scan throws, or when the gate cannot be reached from a loader that
     * does not see it; nothing here clears it, and volatile makes writes from loading threads
     * visible to readers.
     */
    private static volatile boolean asyncHookFailed;
    /**
     * Set instead of asyncHookFailed when the loader sees the gate class but the access check
     * still fails.
     */
    private static volatile boolean jpmsGuardTriggered;

    /**
     * Set when a loader cannot see the gate at all, or when the executor call-site rewrite throws.
     */
    private static volatile boolean appRewriteFailed;
    /**
     * Every read and write of this cache is done while holding its own monitor.
     */
    private static final Map<ClassLoader, Boolean> SEES_GATE;
    /**
     * Per loader, a cache from type name to a boolean answer, so one type name can hold different
     * answers under different loaders.
     */
    private static final Map<ClassLoader, Map<String, Boolean>> ASYNC_CONTEXT_TYPES;
    /**
     * Computed once by findUnreadableModuleLocations during class initialization; the final field
     * keeps that one result.
     */
    private static final Set<String> UNREADABLE_MODULE_LOCATIONS;
    /**
     * Owner types whose async or dispatch calls are targeted: JDK executors, threads, timers and
     * futures, all twelve BLOCKING_QUEUE_OWNERS entries plus java/util/Queue and Deque, Kafka,
     * RabbitMQ and JMS templates, Guava futures and Reactor publishers.
     */
    private static final Set<String> TARGET_EXECUTOR_OWNERS;
    /**
     * A flat name set with no owner attached, mixing executor submission, Guava future
     * combinators, consumer calls such as poll and basicConsume, queue enqueues and messaging
     * sends.
     */
    private static final Set<String> TARGET_ASYNC_METHOD_NAMES;
    /**
     * Maps a CompletableFuture instance method name to the descriptors that are redirected; lookup
     * is by name, then by exact descriptor, so an unlisted overload passes through untouched.
     */
    private static final Map<String, Set<String>> CF_ASYNC_INSTANCE_METHODS;
    /**
     * Same shape as the async table; a match here gets exactly the same rewrite.
     */
    private static final Map<String, Set<String>> CF_SYNC_INSTANCE_METHODS;
    /**
     * Name-to-descriptors table for CompletionStage interface calls; the gate helper name for a
     * match comes from stageHelperName rather than from the call's own name.
     */
    private static final Map<String, Set<String>> CS_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_SYNC_INSTANCE_METHODS;

    /**
     * Matched by exact name or by the part before the first '$', so nested classes of a listed
     * class are also scanned.
     */
    private static final Set<String> SESSION_LISTENER_DISPATCH_CLASSES;
    /**
     * Derived by requiredSessionListenerClasses, which runs after
     * SESSION_LISTENER_DISPATCH_CLASSES is assigned.
     */
    private static final Set<String> SESSION_LISTENER_REQUIRED_CLASSES;

    /**
     * Interface owner to callback method names treated as portable Servlet callbacks, which are
     * bridged with containerNative false.
     */
    private static final Map<String, Set<String>> SERVLET_SESSION_LISTENER_METHODS;

    /**
     * Interface owner to callback method names bridged with containerNative true; consulted only
     * after the portable map misses.
     */
    private static final Map<String, Set<String>> CONTAINER_SESSION_LISTENER_METHODS;

    /**
     * Methods may mix bare names and "name(desc" prefixes, as LatchEntry.matches accepts both.
     * Map.put replaces any earlier entry for the same class.
     */
    private static void addLatchOnCall(String className, String label, String... methods) {
        LATCH_ON_CALL.put(className, new LatchEntry(label, new HashSet<>(Arrays.asList(methods)), false));
    }

    /**
     * The empty method set makes matches always false, so only the dispatchCallSites flag selects
     * these entries.
     */
    private static void addLatchOnDispatchCall(String className, String label) {
        LATCH_ON_CALL.put(className, new LatchEntry(label, Collections.emptySet(), true));
    }

    // Display name, hooked method names and descriptor of one executor sink.
    private static final class ServerExecutorSinkEntry {
        /**
         * Dotted class name kept for display, while the map key uses the slash form; for example
         * the key org/eclipse/jetty/io/IdleTimeout is stored with sinkName
         * org.eclipse.jetty.io.IdleTimeout.
         */
        final String sinkName;
        /**
         * Hooked method names only, with no descriptors; the three Jetty timeout entries pair a
         * single name here with a full descriptor in noTaskDesc.
         */
        final Set<String> methods;
        /**
         * Descriptor of a scheduling method that takes no task argument. For example, (J)V is one
         * long parameter returning void, and (JLjava/util/concurrent/TimeUnit;)Z is a long and a
         * TimeUnit returning boolean; only the explicit put entries below set it.
         */
        final String noTaskDesc;
        /**
         * Stores the three references as given, so the entry holds the caller's own HashSet rather
         * than a copy.
         */
        ServerExecutorSinkEntry(String sinkName, Set<String> methods, String noTaskDesc) {
            this.sinkName = sinkName; this.methods = methods; this.noTaskDesc = noTaskDesc;
        }
    }
    /**
     * Requires SERVER_EXECUTOR_SINKS to be assigned first. For example, "org/xnio/XnioWorker" gets
     * sinkName "org.xnio.XnioWorker". noTaskDesc is always null from this helper, and the method
     * set stays a plain mutable HashSet.
     */
    private static void addServerExecutorSink(String internalName,
            String... methods) {
        SERVER_EXECUTOR_SINKS.put(internalName,
                new ServerExecutorSinkEntry(internalName.replace('/', '.'),
                        new HashSet<>(Arrays.asList(methods)), null));
    }

    /** java.net.http async egress methods, keyed by owner internal name. */
    private static Map<String, Set<String>> buildJdkAsyncHttpMethods() {
        // Reads no other table, so it can run before buildDispatchPrimitiveMethods, which merges
        // its result.
        Map<String, Set<String>> m = new HashMap<>();
        m.put("java/net/http/HttpClient", setOf("sendAsync"));
        m.put("java/net/http/WebSocket$Builder", setOf("buildAsync"));
        m.put("java/net/http/WebSocket", setOf("sendText", "sendBinary",
                "sendPing", "sendPong", "sendClose"));
        return Collections.unmodifiableMap(m);
    }

    /** Dispatch primitives (executors, threads, timers, async stages, messaging
     * templates and queues) keyed by owner internal name. */
    private static Map<String, Set<String>> buildDispatchPrimitiveMethods() {
        Map<String, Set<String>> m = new HashMap<>();
        // Each wider executor type's set repeats the narrower one's names, because lookups go by
        // exact owner name rather than by type hierarchy.
        Set<String> exec = setOf("execute");
        Set<String> execSvc = setOf("execute", "submit", "invokeAll",
                "invokeAny");
        Set<String> schedSvc = setOf("execute", "submit", "invokeAll",
                "invokeAny", "schedule", "scheduleAtFixedRate",
                "scheduleWithFixedDelay");
        Set<String> fjp = setOf("execute", "submit", "invokeAll", "invokeAny",
                "invoke");
        Set<String> stageAsync = setOf(
                "thenApplyAsync", "thenAcceptAsync", "thenRunAsync",
                "thenComposeAsync", "thenCombineAsync", "thenAcceptBothAsync",
                "runAfterBothAsync", "applyToEitherAsync",
                "acceptEitherAsync", "runAfterEitherAsync", "handleAsync",
                "whenCompleteAsync", "exceptionallyAsync",
                "exceptionallyComposeAsync");
        // setOf returns an unmodifiable set, so the stage names are copied into a HashSet before
        // the static factory methods are added.
        Set<String> cfAsync = new HashSet<>(stageAsync);
        cfAsync.add("runAsync");
        cfAsync.add("supplyAsync");
        cfAsync.add("completeAsync");
        Set<String> clq = setOf("offer", "add", "offerFirst", "offerLast",
                "addFirst", "addLast");
        m.put("java/util/concurrent/Executor", exec);
        m.put("java/util/concurrent/ExecutorService", execSvc);
        m.put("java/util/concurrent/AbstractExecutorService", execSvc);
        m.put("java/util/concurrent/ThreadPoolExecutor", execSvc);
        m.put("java/util/concurrent/ScheduledExecutorService", schedSvc);
        m.put("java/util/concurrent/ScheduledThreadPoolExecutor", schedSvc);
        m.put("java/util/concurrent/ForkJoinPool", fjp);
        m.put("java/util/concurrent/ForkJoinTask", setOf("fork"));
        m.put("java/util/concurrent/ExecutorCompletionService", setOf("submit"));
        m.put("java/lang/Thread", setOf("start", "startVirtualThread"));
        m.put("java/lang/Thread$Builder", setOf("start"));
        m.put("java/lang/Thread$Builder$OfVirtual", setOf("start"));
        m.put("java/lang/Thread$Builder$OfPlatform", setOf("start"));
        m.put("java/util/Timer", setOf("schedule", "scheduleAtFixedRate"));
        // Wrapped here because cfAsync was built mutable, unlike the setOf sets.
        m.put("java/util/concurrent/CompletableFuture",
                Collections.unmodifiableSet(cfAsync));
        m.put("java/util/concurrent/CompletionStage", stageAsync);
        m.put("java/util/concurrent/SubmissionPublisher",
                setOf("submit", "offer"));
        // messaging send templates and producers
        Set<String> kafkaSends = setOf("send", "sendDefault");
        m.put("org/springframework/kafka/core/KafkaTemplate", kafkaSends);
        m.put("org/springframework/kafka/core/KafkaOperations", kafkaSends);
        m.put("org/apache/kafka/clients/producer/KafkaProducer", setOf("send"));
        m.put("org/apache/kafka/clients/producer/Producer", setOf("send"));
        Set<String> rabbitSends = setOf("send", "convertAndSend", "convertSendAndReceive");
        m.put("org/springframework/amqp/rabbit/core/RabbitTemplate", rabbitSends);
        m.put("org/springframework/amqp/rabbit/core/RabbitOperations", rabbitSends);
        m.put("org/springframework/amqp/core/AmqpTemplate", rabbitSends);
        Set<String> jmsSends = setOf("send", "convertAndSend");
        m.put("org/springframework/jms/core/JmsTemplate", jmsSends);
        m.put("org/springframework/jms/core/JmsOperations", jmsSends);
        m.put("org/springframework/jms/core/JmsMessagingTemplate", jmsSends);
        m.put("org/springframework/cloud/stream/function/StreamBridge",
                setOf("send"));
        m.put("reactor/kafka/sender/KafkaSender", setOf("send"));
        // concurrent linked queues/deques use the non-blocking enqueue set
        for (String q : BLOCKING_QUEUE_OWNERS) {
            if ("java/util/concurrent/ConcurrentLinkedQueue".equals(q)
                    || "java/util/concurrent/ConcurrentLinkedDeque".equals(q)) {
                m.put(q, clq);
            } else {
                m.put(q, BLOCKING_QUEUE_ENQUEUE_METHODS);
            }
        }
        // Runs last, so if an owner also appears above, its HTTP method set replaces the earlier
        // one. JDK_ASYNC_HTTP_METHODS must be assigned before this builder runs.
        m.putAll(JDK_ASYNC_HTTP_METHODS);       // java.net.http async egress
        return Collections.unmodifiableMap(m);
    }

    /**
     * Returns the shared static set itself, with no copy.
     */
    static Set<String> allowlistedDispatchClasses() {
        return ALLOWLISTED_DISPATCH_CLASSES;
    }

    /** Per-loader set of types known not to be Logback types; created on demand when asked. */
    private static Set<String> knownNonLogbackTypes(ClassLoader loader, boolean create) {
        // A null loader yields null even when create is true, so callers must handle null.
        if (loader == null) return null;
        // The lock covers only the lookup and insert; the returned set is a concurrent key set, so
        // it can be used after the lock is released.
        synchronized (KNOWN_NON_LOGBACK_TYPES) {
            Set<String> set = KNOWN_NON_LOGBACK_TYPES.get(loader);
            if (set == null && create) {
                set = ConcurrentHashMap.newKeySet();
                KNOWN_NON_LOGBACK_TYPES.put(loader, set);
            }
            return set;
        }
    }

    /** Marks that Logback XML configuration was seen and reports it if an async
     * appender is already known. */
    private static void noteLogbackXmlConfig(String className) {
        // Sets the flag first and reports only when an async appender has already been seen;
        // otherwise the flag alone records the configuration.
        seenLogbackXmlConfig = true;
        if (seenLogbackAsyncAppender) {
            recordUnhookedAsyncDispatcher("logback-async-xml-config", className);
        }
    }

    /**
     * Null-safe. Any name under "ch/qos/logback/" counts, and so does any name in
     * KNOWN_LOGBACK_EXTENSION_TYPES.
     */
    private static boolean isLogbackExtensionType(String internalName) {
        return internalName != null
                && (internalName.startsWith(LOGBACK_PACKAGE)
                        || KNOWN_LOGBACK_EXTENSION_TYPES.contains(internalName));
    }

    /** Async CompletionStage method descriptors (with and without an Executor) returning {@code ret}. */
    private static Map<String, Set<String>> buildStageAsyncMethods(String ret) {
        // The return descriptor is a parameter so that one builder can serve two return types.
        // With ret "Ljava/util/concurrent/CompletionStage;", thenRunAsync yields
        // "(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletionStage;" plus the same descriptor
        // with a trailing Executor parameter.
        Map<String, Set<String>> m = new HashMap<>();
        String cs = "Ljava/util/concurrent/CompletionStage;";
        String ex = "Ljava/util/concurrent/Executor;";
        String fn = "Ljava/util/function/Function;";
        String cons = "Ljava/util/function/Consumer;";
        String run = "Ljava/lang/Runnable;";
        String bifn = "Ljava/util/function/BiFunction;";
        String bicons = "Ljava/util/function/BiConsumer;";
        m.put("thenApplyAsync", setOf("(" + fn + ")" + ret, "(" + fn + ex + ")" + ret));
        m.put("thenAcceptAsync", setOf("(" + cons + ")" + ret, "(" + cons + ex + ")" + ret));
        m.put("thenRunAsync", setOf("(" + run + ")" + ret, "(" + run + ex + ")" + ret));
        m.put("thenComposeAsync", setOf("(" + fn + ")" + ret, "(" + fn + ex + ")" + ret));
        m.put("thenCombineAsync", setOf("(" + cs + bifn + ")" + ret,
                "(" + cs + bifn + ex + ")" + ret));
        m.put("thenAcceptBothAsync", setOf("(" + cs + bicons + ")" + ret,
                "(" + cs + bicons + ex + ")" + ret));
        m.put("runAfterBothAsync", setOf("(" + cs + run + ")" + ret,
                "(" + cs + run + ex + ")" + ret));
        m.put("applyToEitherAsync", setOf("(" + cs + fn + ")" + ret,
                "(" + cs + fn + ex + ")" + ret));
        m.put("acceptEitherAsync", setOf("(" + cs + cons + ")" + ret,
                "(" + cs + cons + ex + ")" + ret));
        m.put("runAfterEitherAsync", setOf("(" + cs + run + ")" + ret,
                "(" + cs + run + ex + ")" + ret));
        m.put("handleAsync", setOf("(" + bifn + ")" + ret, "(" + bifn + ex + ")" + ret));
        m.put("whenCompleteAsync", setOf("(" + bicons + ")" + ret, "(" + bicons + ex + ")" + ret));
        m.put("exceptionallyAsync", setOf("(" + fn + ")" + ret, "(" + fn + ex + ")" + ret));
        m.put("exceptionallyComposeAsync", setOf("(" + fn + ")" + ret, "(" + fn + ex + ")" + ret));
        return Collections.unmodifiableMap(m);
    }

    /** Synchronous CompletionStage method descriptors returning {@code ret}. */
    private static Map<String, Set<String>> buildStageSyncMethods(String ret) {
        // Each name has exactly one descriptor and no Executor variant, matching the synchronous
        // stage methods.
        Map<String, Set<String>> m = new HashMap<>();
        String cs = "Ljava/util/concurrent/CompletionStage;";
        String fn = "Ljava/util/function/Function;";
        String cons = "Ljava/util/function/Consumer;";
        String run = "Ljava/lang/Runnable;";
        String bifn = "Ljava/util/function/BiFunction;";
        String bicons = "Ljava/util/function/BiConsumer;";
        m.put("thenApply", setOf("(" + fn + ")" + ret));
        m.put("thenAccept", setOf("(" + cons + ")" + ret));
        m.put("thenRun", setOf("(" + run + ")" + ret));
        m.put("thenCompose", setOf("(" + fn + ")" + ret));
        m.put("thenCombine", setOf("(" + cs + bifn + ")" + ret));
        m.put("thenAcceptBoth", setOf("(" + cs + bicons + ")" + ret));
        m.put("runAfterBoth", setOf("(" + cs + run + ")" + ret));
        m.put("applyToEither", setOf("(" + cs + fn + ")" + ret));
        m.put("acceptEither", setOf("(" + cs + cons + ")" + ret));
        m.put("runAfterEither", setOf("(" + cs + run + ")" + ret));
        m.put("handle", setOf("(" + bifn + ")" + ret));
        m.put("whenComplete", setOf("(" + bicons + ")" + ret));
        m.put("exceptionally", setOf("(" + fn + ")" + ret));
        m.put("exceptionallyCompose", setOf("(" + fn + ")" + ret));
        return Collections.unmodifiableMap(m);
    }

    /** Session listener dispatch classes, with Jetty's nested SessionHandler
     * replaced by its CoreSessionManager for ee8 and ee9. */
    private static Set<String> requiredSessionListenerClasses() {
        // For ee8, "org/eclipse/jetty/ee8/nested/SessionHandler" is replaced by
        // "org/eclipse/jetty/ee8/nested/SessionHandler$CoreSessionManager". Removing an absent
        // name does nothing, so the nested manager is added either way.
        Set<String> required = new HashSet<>(SESSION_LISTENER_DISPATCH_CLASSES);
        for (String ee : new String[]{"ee8", "ee9"}) {
            String outer = "org/eclipse/jetty/" + ee + "/nested/SessionHandler";
            required.remove(outer);
            required.add(outer + "$CoreSessionManager");
        }
        return Collections.unmodifiableSet(required);
    }

    /** Servlet (javax and jakarta) session listener interfaces and their callbacks. */
    private static Map<String, Set<String>> buildServletSessionListenerMethods() {
        // Each javax/jakarta pair shares one unmodifiable set object.
        Map<String, Set<String>> m = new HashMap<>();
        Set<String> lifecycle = setOf("sessionDestroyed", "sessionCreated");
        Set<String> attr = setOf("attributeAdded", "attributeRemoved", "attributeReplaced");
        Set<String> binding = setOf("valueBound", "valueUnbound");
        Set<String> activation = setOf("sessionWillPassivate", "sessionDidActivate");
        Set<String> id = setOf("sessionIdChanged");
        m.put("javax/servlet/http/HttpSessionIdListener", id);
        m.put("jakarta/servlet/http/HttpSessionIdListener", id);
        m.put("javax/servlet/http/HttpSessionListener", lifecycle);
        m.put("jakarta/servlet/http/HttpSessionListener", lifecycle);
        m.put("javax/servlet/http/HttpSessionAttributeListener", attr);
        m.put("jakarta/servlet/http/HttpSessionAttributeListener", attr);
        m.put("javax/servlet/http/HttpSessionBindingListener", binding);
        m.put("jakarta/servlet/http/HttpSessionBindingListener", binding);
        m.put("javax/servlet/http/HttpSessionActivationListener", activation);
        m.put("jakarta/servlet/http/HttpSessionActivationListener", activation);
        return Collections.unmodifiableMap(m);
    }

    /** Container-specific (Tomcat, Jetty, Undertow) session listener interfaces and their callbacks. */
    private static Map<String, Set<String>> buildContainerSessionListenerMethods() {
        Map<String, Set<String>> m = new HashMap<>();
        m.put("org/apache/catalina/SessionListener", setOf("sessionEvent"));
        m.put("org/eclipse/jetty/server/Session$LifeCycleListener",
                setOf("onSessionDestroyed", "onSessionCreated", "onSessionIdChanged"));
        m.put("org/eclipse/jetty/server/Session$ValueListener",
                setOf("onSessionAttributeUpdate", "onSessionActivation", "onSessionPassivation"));
        // A single Undertow interface carries both lifecycle and attribute callbacks.
        m.put("io/undertow/server/session/SessionListener",
                setOf("sessionDestroyed", "sessionCreated", "attributeAdded", "attributeRemoved",
                        "attributeUpdated", "sessionIdChanged"));
        return Collections.unmodifiableMap(m);
    }

    /**
     * Duplicate arguments collapse into one entry. The result cannot be modified, so code that
     * needs to extend it copies it first.
     */
    private static Set<String> setOf(String... values) {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(values)));
    }

    /**
     * Weak keys let a class loader be collected despite being recorded here; a WeakHashMap also
     * accepts a null key, which stands for the bootstrap loader. It is not thread-safe on its own,
     * so every access synchronizes on the map itself.
     */
    private final Map<ClassLoader, Set<String>> changed = new WeakHashMap<ClassLoader, Set<String>>();

    /** Classes whose executor call sites Fenvavik rewrote, per defining loader. */
    private final Map<ClassLoader, Set<String>> rewritten =
            new WeakHashMap<ClassLoader, Set<String>>();

    /** Classes, per class loader, whose AsyncContext start was hooked. */
    private final Map<ClassLoader, Set<String>> asyncContextHooked = new WeakHashMap<ClassLoader, Set<String>>();

    /** Servlet listener dispatch classes, per class loader, rewritten by {@link #wrapSessionListenerDispatch}. */
    private final Map<ClassLoader, Set<String>> sessionListenerHooked = new WeakHashMap<ClassLoader, Set<String>>();

    /**
     * When false, plain server entries (no job, not async) are left untouched; the value is also
     * passed to what, lost and effect to word the log messages.
     */
    private final boolean requests;
    /**
     * When non-empty this is an exact allow-list of internal class names and the package prefix is
     * ignored.
     */
    private final Set<String> appClasses;
    /**
     * Compared with startsWith against slash-separated internal names, so it must use slashes;
     * null turns off prefix-based selection.
     */
    private final String appPackagePrefix;

    /*
     * Holds the lookup tables used while transforming classes: which HTTP server entry points,
     * scheduled jobs, message listeners and executors to hook; which library calls open the latch;
     * which dispatch classes are allowlisted; and which servers, consumers and dispatchers have no
     * hook and only get a label. Two static blocks run in source order. The first registers entries
     * through the add helpers and fills the executor-sink map. The second builds the remaining sets
     * and maps. Class names are JVM internal names, with slashes, and '$' for nested classes. Beside
     * these fixed catalogs sits run-time state: concurrent sets of names already seen, counted or
     * hooked, and maps keyed weakly by class loader, so their entries do not keep a loader reachable.
      */

    static {
        // HTTP server request entry points
        add("Tomcat",
                "org/apache/catalina/connector/CoyoteAdapter",
                "service", "asyncDispatch");
        // Jetty gets one entry per request channel class: the core server HttpChannel and the
        // channel classes in the ee8, ee9, ee10 and ee11 packages are distinct owners, and each is
        // listed with handle under the same Jetty label.
        add("Jetty", "org/eclipse/jetty/server/HttpChannel", "handle");
        add("Jetty",
                "org/eclipse/jetty/ee11/servlet/ServletChannel", "handle");
        add("Jetty",
                "org/eclipse/jetty/ee10/servlet/ServletChannel", "handle");
        add("Jetty", "org/eclipse/jetty/ee9/nested/HttpChannel", "handle");
        add("Jetty", "org/eclipse/jetty/ee8/nested/HttpChannel", "handle");
        // Undertow is registered at a single point, Connectors.executeRootHandler, rather than per
        // channel class.
        add("Undertow",
                "io/undertow/server/Connectors", "executeRootHandler");
        // Scheduled jobs and message listener invocations
        addJob("Quartz", "org/quartz/core/JobRunShell", "quartz", "run");
        // addJob takes a display label, the owning class, a short tag and one or more method
        // names; scheduled Spring methods run through ScheduledMethodRunnable.run, registered
        // under the scheduled tag.
        addJob("Spring", "org/springframework/scheduling/support/ScheduledMethodRunnable", "scheduled", "run");
        // The Kafka listener consumer is a nested class, so its name carries '$ListenerConsumer';
        // three method names cover the record, batch and onMessage invocation paths under the
        // single kafka tag.
        addJob("Kafka", "org/springframework/kafka/listener/KafkaMessageListenerContainer$ListenerConsumer", "kafka",
                "invokeRecordListener", "invokeBatchListener",
                "invokeOnMessage");
        // RabbitMQ and JMS both register a class called AbstractMessageListenerContainer with
        // doInvokeListener and the listener tag; they stay separate entries because their package
        // paths differ.
        addJob("RabbitMQ", "org/springframework/amqp/rabbit/listener/AbstractMessageListenerContainer", "listener",
                "doInvokeListener");
        addJob("JMS", "org/springframework/jms/listener/AbstractMessageListenerContainer", "listener",
                "doInvokeListener");
        // Spring task executors and schedulers
        addAsync("org/springframework/core/task/SimpleAsyncTaskExecutor", "doExecute", "submitCompletable");
        // addAsync takes the executor class followed by its submission method names;
        // SimpleAsyncTaskExecutor above lists doExecute and submitCompletable, while this adapter
        // lists execute, submit and submitListenable.
        addAsync("org/springframework/core/task/support/TaskExecutorAdapter", "execute", "submit", "submitListenable");
        addAsync("org/springframework/scheduling/concurrent/SimpleAsyncTaskScheduler",
                "execute", "submit", "submitListenable", "submitCompletable");
        // ThreadPoolTaskExecutor, ThreadPoolTaskScheduler and ConcurrentTaskExecutor each repeat
        // the same four names as separate entries, so changing the list for one class leaves the
        // others as they are.
        addAsync("org/springframework/scheduling/concurrent/ThreadPoolTaskExecutor",
                "execute", "submit", "submitListenable", "submitCompletable");
        addAsync("org/springframework/scheduling/concurrent/ThreadPoolTaskScheduler",
                "execute", "submit", "submitListenable", "submitCompletable");
        addAsync("org/springframework/scheduling/concurrent/ConcurrentTaskExecutor",
                "execute", "submit", "submitListenable", "submitCompletable");
        // AsyncExecutionAspectSupport is registered with doSubmit alone, covering submissions made
        // through Spring's async execution interceptor support.
        addAsync("org/springframework/aop/interceptor/AsyncExecutionAspectSupport", "doSubmit");
        // Assigned here, ahead of the addLatchOnCall and addLatchOnDispatchCall calls that follow;
        // as a blank static final it must be assigned exactly once during class initialization.
        LATCH_ON_CALL = new HashMap<>();
        // addLatchOnCall takes the owner class, a latch label and the method names; several owners
        // may share a label, as the three Caffeine owners here all use caffeine-async-cache.
        addLatchOnCall("com/github/benmanes/caffeine/cache/Caffeine",
                "caffeine-async-cache",
                "buildAsync", "executor", "removalListener",
                "evictionListener", "refreshAfterWrite", "scheduler");
        addLatchOnCall("com/github/benmanes/caffeine/cache/CacheLoader",
                "caffeine-async-cache",
                "asyncLoad", "asyncLoadAll", "asyncReload");
        // For LocalAsyncCache only get, getAll and put are listed; other methods on that owner are
        // not named.
        addLatchOnCall(
                "com/github/benmanes/caffeine/cache/LocalAsyncCache",
                "caffeine-async-cache", "get", "getAll", "put");
        addLatchOnCall("org/springframework/cache/concurrent/ConcurrentMapCache",
                "spring-async-cache", "retrieve");
        addLatchOnCall("org/eclipse/jetty/util/component/Graceful",
                "jetty-graceful-shutdown", "shutdown");
        addLatchOnCall("org/eclipse/jetty/util/VirtualThreads",
                "jetty-virtual-threads", "executeOnVirtualThread");
        addLatchOnCall("org/eclipse/jetty/util/thread/ThreadPool",
                "jetty-immediate-executor", "executeImmediately");
        // Owner names may be anonymous nested classes such as Invocable$InvocationType$1, given by
        // their exact binary name.
        addLatchOnCall("org/eclipse/jetty/util/thread/Invocable$InvocationType$1",
                "jetty-invocable-blocking", "runWithoutBlocking");
        addLatchOnCall("io/undertow/websockets/jsr/ServerWebSocketContainer",
                "undertow-websocket",
                "invokeEndpointMethod", "addEndpoint");
        // Both the read path and the setter for the blocking-operation scheduler are listed for
        // the reactive multipart reader.
        addLatchOnCall("org/springframework/http/codec/multipart/DefaultPartHttpMessageReader",
                "spring-reactive-multipart", "read", "setBlockingOperationScheduler");
        // Method entries may carry a descriptor prefix to select one overload.
        addLatchOnCall("org/postgresql/jdbc/PgConnection", "pgjdbc-connection-abort",
                "abort(Ljava/util/concurrent/Executor;)");
        addLatchOnCall("com/codahale/metrics/ScheduledReporter", "dropwizard-metrics-scheduled-reporter",
                "start", "getScheduledFuture");
        // <init> is the JVM method name of a constructor, so constructing the decorator is listed
        // alongside its run method.
        addLatchOnCall("com/codahale/metrics/health/AsyncHealthCheckDecorator", "dropwizard-async-healthcheck",
                "<init>", "run");
        // Unlike the PgConnection entry, which closes its parameter list with ')', this prefix
        // stops after the first parameter type, so under prefix matching it selects the
        // runHealthChecks overloads whose parameter list begins with an ExecutorService.
        addLatchOnCall("com/codahale/metrics/health/HealthCheckRegistry", "dropwizard-parallel-healthcheck",
                "runHealthChecks(Ljava/util/concurrent/ExecutorService;");
        addLatchOnCall("io/dropwizard/servlets/tasks/LogConfigurationTask", "dropwizard-log-level-timer",
                "getTimer");
        // ChunkedOutput lists write, flushQueue and setContext under one label.
        addLatchOnCall("org/glassfish/jersey/server/ChunkedOutput", "jersey-chunked-output",
                "write", "flushQueue", "setContext");
        addLatchOnCall("org/glassfish/jersey/server/internal/JerseyRequestTimeoutHandler", "jersey-async-timeout",
                "suspend", "setSuspendTimeout");
        // Logback configuration handlers that may start a scan/reload task
        addLatchOnDispatchCall("ch/qos/logback/classic/joran/action/ConfigurationAction", "logback-scan-reload");
        // addLatchOnDispatchCall takes only a class and a label, with no method names; these three
        // Logback classes are the same three held in LOGBACK_XML_CONFIG_CLASSES.
        addLatchOnDispatchCall("ch/qos/logback/classic/model/processor/ConfigurationModelHandler",
                "logback-scan-reload");
        addLatchOnDispatchCall("ch/qos/logback/classic/model/processor/ConfigurationModelHandlerFull",
                "logback-scan-reload");
        // Created before the three direct put calls below, which would throw NullPointerException
        // if this assignment came later.
        SERVER_EXECUTOR_SINKS = new HashMap<>();
        // addServerExecutorSink takes the owner and method names but no descriptor, unlike the
        // three direct puts that supply noTaskDesc.
        addServerExecutorSink("org/eclipse/jetty/util/thread/QueuedThreadPool", "execute", "tryExecute");
        addServerExecutorSink("org/eclipse/jetty/util/thread/MonitoredQueuedThreadPool", "execute");
        addServerExecutorSink("org/eclipse/jetty/util/thread/ExecutorThreadPool", "execute", "tryExecute");
        addServerExecutorSink("org/eclipse/jetty/util/thread/ReservedThreadExecutor", "execute", "tryExecute");
        // The nested NoTryExecutor class is listed by its '$' name, with execute only.
        addServerExecutorSink("org/eclipse/jetty/util/thread/TryExecutor$NoTryExecutor", "execute");
        // The two Jetty schedulers list only schedule, whereas the thread pools list execute and,
        // where present, tryExecute.
        addServerExecutorSink("org/eclipse/jetty/util/thread/ScheduledExecutorScheduler", "schedule");
        addServerExecutorSink("org/eclipse/jetty/util/thread/TimerScheduler", "schedule");
        // Jetty timeouts schedule without a task argument; their descriptor is given explicitly.
        SERVER_EXECUTOR_SINKS.put("org/eclipse/jetty/io/CyclicTimeout",
                new ServerExecutorSinkEntry("org.eclipse.jetty.io.CyclicTimeout",
                        new HashSet<String>(Arrays.asList("schedule")), "(JLjava/util/concurrent/TimeUnit;)Z"));
        // CyclicTimeouts.schedule takes an Expirable and returns void, so its descriptor differs
        // from the CyclicTimeout entry's (long, TimeUnit) returning boolean, even though both hook
        // a method named schedule.
        SERVER_EXECUTOR_SINKS.put("org/eclipse/jetty/io/CyclicTimeouts",
                new ServerExecutorSinkEntry("org.eclipse.jetty.io.CyclicTimeouts",
                        new HashSet<String>(Arrays.asList("schedule")),
                        "(Lorg/eclipse/jetty/io/CyclicTimeouts$Expirable;)V"));
        // IdleTimeout hooks scheduleIdleTimeout with descriptor (J)V, one long argument and a void
        // result.
        SERVER_EXECUTOR_SINKS.put("org/eclipse/jetty/io/IdleTimeout",
                new ServerExecutorSinkEntry("org.eclipse.jetty.io.IdleTimeout",
                        new HashSet<String>(Arrays.asList("scheduleIdleTimeout")), "(J)V"));
        // Undertow's PipeliningExecutor is registered with execute; it also appears in
        // ALLOWLISTED_DISPATCH_CLASSES.
        addServerExecutorSink("io/undertow/util/PipeliningExecutor", "execute");
        // WorkerThread also lists the delayed and repeating variants executeAfter and
        // executeAtInterval; both names appear in TARGET_ASYNC_METHOD_NAMES as well.
        addServerExecutorSink("org/xnio/nio/WorkerThread", "execute", "executeAfter", "executeAtInterval");
    }

    static {
        // Values are display labels and may repeat; for example the plain and shaded NettyServer
        // and ServerImpl all map to gRPC, so the label alone does not identify one class.
        UNCOUNTED = new HashMap<String, String>();
        UNCOUNTED.put("io/netty/handler/codec/http/HttpServerCodec", "Netty");
        UNCOUNTED.put("reactor/netty/http/server/HttpServer", "Reactor Netty");
        UNCOUNTED.put("io/grpc/netty/NettyServer", "gRPC");
        UNCOUNTED.put("io/grpc/netty/shaded/io/grpc/netty/NettyServer", "gRPC");
        UNCOUNTED.put("io/grpc/internal/ServerImpl", "gRPC");
        UNCOUNTED.put("io/vertx/core/http/impl/HttpServerImpl", "Vert.x");
        UNCOUNTED.put("io/micronaut/http/server/netty/NettyHttpServer", "Micronaut");
        // sun/net/httpserver/ServerImpl is the JDK's built-in HTTP server implementation, labeled
        // JDK HttpServer.
        UNCOUNTED.put("sun/net/httpserver/ServerImpl", "JDK HttpServer");
        // Eleven consumer classes; several labels repeat, for example the two Reactor Kafka
        // classes and the two Pulsar consumer classes.
        UNHOOKED_CONSUMERS = new HashMap<String, String>();
        UNHOOKED_CONSUMERS.put("org/apache/kafka/streams/KafkaStreams", "Kafka Streams");
        UNHOOKED_CONSUMERS.put("reactor/kafka/receiver/KafkaReceiver", "Reactor Kafka");
        UNHOOKED_CONSUMERS.put("reactor/kafka/receiver/internals/DefaultKafkaReceiver", "Reactor Kafka");
        UNHOOKED_CONSUMERS.put("io/awspring/cloud/sqs/listener/SqsMessageListenerContainer", "Spring Cloud SQS");
        // Two synchronous SQS client classes from different packages share the AWS SQS label,
        // while the async client gets its own label.
        UNHOOKED_CONSUMERS.put("com/amazonaws/services/sqs/AmazonSQSClient", "AWS SQS");
        UNHOOKED_CONSUMERS.put("software/amazon/awssdk/services/sqs/DefaultSqsClient", "AWS SQS");
        UNHOOKED_CONSUMERS.put("software/amazon/awssdk/services/sqs/DefaultSqsAsyncClient", "AWS SQS Async");
        UNHOOKED_CONSUMERS.put("org/springframework/data/redis/listener/RedisMessageListenerContainer", "Spring Data Redis");
        UNHOOKED_CONSUMERS.put("org/apache/pulsar/client/impl/ConsumerImpl", "Apache Pulsar");
        UNHOOKED_CONSUMERS.put("org/apache/pulsar/client/impl/MultiTopicsConsumerImpl", "Apache Pulsar");
        UNHOOKED_CONSUMERS.put("com/google/cloud/pubsub/v1/Subscriber", "GCP Pub/Sub");

        // Dispatcher classes, JDK and third-party, that only get a label; a lookup is by exact
        // internal name.
        UNHOOKED_ASYNC_DISPATCHERS = new HashMap<String, String>();
        // Each RxJava Schedulers class is a separate package and key, labeled 1, 2 and 3.
        UNHOOKED_ASYNC_DISPATCHERS.put("rx/schedulers/Schedulers", "RxJava 1 Schedulers");
        UNHOOKED_ASYNC_DISPATCHERS.put("io/reactivex/schedulers/Schedulers", "RxJava 2 Schedulers");
        UNHOOKED_ASYNC_DISPATCHERS.put("io/reactivex/rxjava3/schedulers/Schedulers", "RxJava 3 Schedulers");
        UNHOOKED_ASYNC_DISPATCHERS.put("kotlinx/coroutines/Dispatchers", "Kotlin Coroutines Dispatchers");
        UNHOOKED_ASYNC_DISPATCHERS.put("kotlinx/coroutines/GlobalScope", "Kotlin Coroutines GlobalScope");
        // ThreadsKt is the JVM class that holds Kotlin's top-level thread helper functions.
        UNHOOKED_ASYNC_DISPATCHERS.put("kotlin/concurrent/ThreadsKt", "Kotlin Thread Helper");
        UNHOOKED_ASYNC_DISPATCHERS.put("reactor/core/scheduler/Schedulers", "Project Reactor Schedulers");
        UNHOOKED_ASYNC_DISPATCHERS.put("com/google/common/eventbus/AsyncEventBus", "Guava AsyncEventBus");
        UNHOOKED_ASYNC_DISPATCHERS.put("okhttp3/Dispatcher", "OkHttp Dispatcher");
        // The four public JDK asynchronous channel types are listed here.
        UNHOOKED_ASYNC_DISPATCHERS.put("java/nio/channels/AsynchronousChannelGroup", "JDK AsynchronousChannelGroup");
        UNHOOKED_ASYNC_DISPATCHERS.put("java/nio/channels/AsynchronousFileChannel", "JDK AsynchronousFileChannel");
        UNHOOKED_ASYNC_DISPATCHERS.put("java/nio/channels/AsynchronousSocketChannel", "JDK AsynchronousSocketChannel");
        UNHOOKED_ASYNC_DISPATCHERS.put("java/nio/channels/AsynchronousServerSocketChannel", "JDK AsynchronousServerSocketChannel");
        // Concrete JDK implementation classes behind the channel types above
        UNHOOKED_ASYNC_DISPATCHERS.put("sun/nio/ch/SimpleAsynchronousFileChannelImpl", "JDK AsynchronousFileChannel");
        // Implementation classes reuse the label of their public type, so a hit on either name
        // reports the same dispatcher.
        UNHOOKED_ASYNC_DISPATCHERS.put("sun/nio/ch/AsynchronousChannelGroupImpl", "JDK AsynchronousChannelGroup");
        // SubmissionPublisher is labeled here and also appears in TARGET_EXECUTOR_OWNERS.
        UNHOOKED_ASYNC_DISPATCHERS.put("java/util/concurrent/SubmissionPublisher", "JDK SubmissionPublisher");
        // Wrapped unmodifiable, so any add or remove on this set throws
        // UnsupportedOperationException.
        BLOCKING_QUEUE_OWNERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "java/util/concurrent/BlockingQueue",
                "java/util/concurrent/BlockingDeque",
                "java/util/concurrent/TransferQueue",
                "java/util/concurrent/LinkedBlockingQueue",
                "java/util/concurrent/ArrayBlockingQueue",
                "java/util/concurrent/LinkedBlockingDeque",
                "java/util/concurrent/PriorityBlockingQueue",
                "java/util/concurrent/DelayQueue",
                "java/util/concurrent/SynchronousQueue",
                "java/util/concurrent/LinkedTransferQueue",
                "java/util/concurrent/ConcurrentLinkedQueue",
                "java/util/concurrent/ConcurrentLinkedDeque")));
        // Covers the plain, First and Last forms of offer, put and add, plus transfer and
        // tryTransfer.
        BLOCKING_QUEUE_ENQUEUE_METHODS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "offer", "put", "add", "offerFirst", "offerLast", "putFirst",
                "putLast", "addFirst", "addLast", "transfer", "tryTransfer")));
        // Each builder result is assigned once; these two run before the allowlist below is
        // assembled.
        JDK_ASYNC_HTTP_METHODS = buildJdkAsyncHttpMethods();
        DISPATCH_PRIMITIVE_METHODS = buildDispatchPrimitiveMethods();
        // All seven Spring executor classes registered with addAsync are also listed here. Most
        // Jetty executor sinks appear too, but MonitoredQueuedThreadPool, the three Jetty timeout
        // classes and org/xnio/nio/WorkerThread do not. Entry points such as HttpChannel and
        // Connectors are included.
        ALLOWLISTED_DISPATCH_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                // Spring Framework — event publication
                "org/springframework/context/event/SimpleApplicationEventMulticaster",
                // Spring Framework — executor abstractions
                "org/springframework/core/task/AsyncTaskExecutor",
                "org/springframework/core/task/SimpleAsyncTaskExecutor",
                "org/springframework/core/task/support/TaskExecutorAdapter",
                "org/springframework/scheduling/concurrent/SimpleAsyncTaskScheduler",
                "org/springframework/scheduling/concurrent/ThreadPoolTaskExecutor",
                "org/springframework/scheduling/concurrent/ThreadPoolTaskExecutor$1",
                "org/springframework/scheduling/concurrent/ThreadPoolTaskScheduler",
                "org/springframework/scheduling/concurrent/ThreadPoolTaskScheduler$1",
                "org/springframework/scheduling/concurrent/ConcurrentTaskExecutor",
                "org/springframework/aop/interceptor/AsyncExecutionAspectSupport",
                // Tomcat
                "org/apache/catalina/core/ContainerBase",
                "org/apache/catalina/core/StandardServer",
                "org/apache/catalina/core/StandardVirtualThreadExecutor",
                "org/apache/catalina/servlets/CGIServlet$CGIRunner",
                "org/apache/catalina/startup/Catalina$CatalinaShutdownHook",
                "org/apache/catalina/startup/ContextConfig",
                "org/apache/catalina/startup/HostConfig",
                "org/apache/catalina/startup/UserConfig",
                "org/apache/catalina/util/TimeBucketCounter",
                "org/apache/catalina/util/TimeBucketCounter$MaintenanceMonitor",
                "org/apache/catalina/util/TimeBucketCounterBase",
                "org/apache/catalina/util/TimeBucketCounterBase$MaintenanceMonitor",
                "org/apache/coyote/AbstractProtocol",
                "org/apache/juli/AsyncFileHandler$DropFlushPolicy",
                "org/apache/juli/AsyncFileHandler$DropLastPolicy",
                "org/apache/juli/AsyncFileHandler$LoggerExecutorService",
                "org/apache/juli/ClassLoaderLogManager$Cleaner",
                "org/apache/juli/FileHandler",
                "org/apache/tomcat/util/net/AbstractEndpoint",
                "org/apache/tomcat/util/net/AprEndpoint",
                "org/apache/tomcat/util/net/AprEndpoint$Poller",
                "org/apache/tomcat/util/net/AprEndpoint$Sendfile",
                "org/apache/tomcat/util/net/NioEndpoint",
                "org/apache/tomcat/util/net/Nio2Channel",
                "org/apache/tomcat/util/net/Nio2Endpoint",
                "org/apache/tomcat/util/net/Nio2Endpoint$Nio2Acceptor",
                "org/apache/tomcat/util/net/Nio2Endpoint$Nio2SocketWrapper",
                "org/apache/tomcat/util/net/Nio2Endpoint$SocketProcessor",
                "org/apache/tomcat/util/net/SecureNio2Channel",
                "org/apache/tomcat/util/net/SecureNio2Channel$1",
                "org/apache/tomcat/util/net/SecureNio2Channel$2",
                "org/apache/tomcat/util/net/SecureNio2Channel$3",
                "org/apache/tomcat/util/net/SecureNio2Channel$4",
                "org/apache/tomcat/util/net/SecureNio2Channel$FutureFlush",
                "org/apache/tomcat/util/net/SecureNio2Channel$FutureRead",
                "org/apache/tomcat/util/net/SecureNio2Channel$FutureWrite",
                "org/apache/tomcat/util/net/SocketProperties",
                "org/apache/tomcat/util/net/SocketWrapperBase",
                "org/apache/tomcat/util/net/SocketWrapperBase$OperationState",
                "org/apache/tomcat/util/net/WriteBuffer",
                "org/apache/tomcat/util/threads/InlineExecutorService",
                "org/apache/tomcat/util/threads/ScheduledThreadPoolExecutor",
                "org/apache/tomcat/util/threads/TaskQueue",
                "org/apache/tomcat/util/threads/TaskThread",
                "org/apache/tomcat/util/threads/ThreadPoolExecutor",
                "org/apache/tomcat/util/threads/VirtualThreadExecutor",
                "org/apache/tomcat/websocket/WsWebSocketContainer",
                // Jetty
                "org/eclipse/jetty/io/AbstractConnection",
                "org/eclipse/jetty/io/SelectorManager",
                "org/eclipse/jetty/io/ssl/SslConnection$DecryptedEndPoint",
                "org/eclipse/jetty/io/ssl/SslConnection$DecryptedEndPoint$IncompleteWriteCallback",
                "org/eclipse/jetty/io/ssl/SslConnection$SslEndPoint",
                "org/eclipse/jetty/io/ssl/SslConnection$SslEndPoint$IncompleteWriteCallback",
                "org/eclipse/jetty/server/AbstractConnector",
                "org/eclipse/jetty/server/AsyncRequestLogWriter",
                "org/eclipse/jetty/server/AsyncRequestLogWriter$WriterThread",
                "org/eclipse/jetty/server/HttpChannel",
                "org/eclipse/jetty/server/HttpConnection",
                "org/eclipse/jetty/server/HttpInput",
                "org/eclipse/jetty/server/ShutdownMonitor",
                "org/eclipse/jetty/server/ShutdownService",
                "org/eclipse/jetty/server/handler/ShutdownHandler$1",
                "org/eclipse/jetty/server/internal/HttpConnection",
                "org/eclipse/jetty/server/internal/HttpConnection$HttpStreamOverHTTP1",
                "org/eclipse/jetty/util/thread/ExecutorThreadPool",
                "org/eclipse/jetty/util/thread/QueuedThreadPool",
                "org/eclipse/jetty/util/thread/ReservedThreadExecutor",
                "org/eclipse/jetty/util/thread/ScheduledExecutorScheduler",
                "org/eclipse/jetty/util/thread/SerializedInvoker$Link",
                "org/eclipse/jetty/util/thread/ShutdownThread",
                "org/eclipse/jetty/util/thread/TimerScheduler",
                "org/eclipse/jetty/util/thread/TryExecutor$NoTryExecutor",
                "org/eclipse/jetty/util/thread/strategy/AdaptiveExecutionStrategy",
                "org/eclipse/jetty/util/thread/strategy/EatWhatYouKill",
                "org/eclipse/jetty/util/thread/strategy/ExecuteProduceConsume",
                "org/eclipse/jetty/util/thread/strategy/ProduceConsume",
                "org/eclipse/jetty/util/thread/strategy/ProduceExecuteConsume",
                // Undertow, XNIO and JBoss Threads
                "io/undertow/protocols/ssl/SslConduit",
                "io/undertow/server/Connectors",
                "io/undertow/server/DefaultByteBufferPool",
                "io/undertow/server/HttpServerExchange",
                "io/undertow/server/protocol/framed/AbstractFramedChannel",
                "io/undertow/server/protocol/framed/ShutdownFallbackExecutor",
                "io/undertow/server/protocol/http/HttpReadListener",
                "io/undertow/servlet/spec/AsyncContextImpl",
                "io/undertow/util/PipeliningExecutor",
                "io/undertow/util/SimpleObjectPool$SimplePooledObject",
                "org/xnio/AbstractIoFuture",
                "org/xnio/AutomaticReference$Cleaner$1",
                "org/xnio/ByteBufferPool",
                "org/xnio/ChannelListeners",
                "org/xnio/ChannelListeners$13",
                "org/xnio/XnioIoThread",
                "org/xnio/XnioWorker",
                "org/xnio/XnioWorker$DefaultThreadPoolExecutor",
                "org/xnio/XnioWorker$ExecutorServiceTaskPool",
                "org/xnio/XnioWorker$ThreadPoolExecutorTaskPool",
                "org/jboss/threads/DelegatingExecutor",
                "org/jboss/threads/DelegatingExecutorService",
                "org/jboss/threads/DelegatingScheduledExecutorService",
                "org/jboss/threads/EnhancedQueueExecutor",
                "org/jboss/threads/EnhancedQueueExecutorBase0",
                "org/jboss/threads/HandoffRejectedExecutionHandler",
                "org/jboss/threads/JBossScheduledThreadPoolExecutor",
                "org/jboss/threads/JBossThread",
                "org/jboss/threads/ManagedThreadPoolExecutor",
                "org/jboss/threads/ViewExecutor",
                "org/jboss/threads/ViewExecutor$TaskWrapper",
                // Cache
                "com/github/benmanes/caffeine/cache/BoundedLocalCache",
                "com/github/benmanes/caffeine/cache/UnboundedLocalCache",
                // JDBC
                "com/zaxxer/hikari/pool/HikariPool",
                "com/zaxxer/hikari/pool/ProxyLeakTask",
                "com/zaxxer/hikari/util/ConcurrentBag",
                "com/mysql/cj/jdbc/AbandonedConnectionCleanupThread",
                "org/postgresql/Driver",
                "org/postgresql/util/LazyCleaner",
                "org/postgresql/util/LazyCleanerImpl",
                // Other
                "org/h2/mvstore/FileStore",
                "org/h2/mvstore/MVStore",
                "org/h2/mvstore/db/LobStorageMap",
                "org/h2/util/MathUtils",
                "org/h2/util/Task",
                "org/h2/util/Utils",
                "org/hibernate/internal/util/collections/BoundedConcurrentHashMap$LIRS",
                "org/hibernate/internal/util/collections/BoundedConcurrentHashMap$LRU",
                "io/micrometer/core/instrument/HighCardinalityTagsDetector",
                "org/springframework/beans/factory/support/DefaultListableBeanFactory",
                "org/springframework/boot/actuate/context/ShutdownEndpoint",
                "org/springframework/boot/autoconfigure/BackgroundPreinitializer",
                "org/springframework/boot/autoconfigure/condition/OnClassCondition$ThreadedOutcomesResolver",
                "org/springframework/boot/autoconfigure/preinitialize/BackgroundPreinitializingApplicationListener",
                "org/springframework/boot/autoconfigure/ssl/FileWatcher$WatcherThread",
                "org/springframework/boot/context/metrics/buffering/BufferingApplicationStartup",
                "org/springframework/boot/jetty/GracefulShutdown",
                "org/springframework/boot/tomcat/GracefulShutdown",
                "org/springframework/boot/tomcat/TomcatWebServer",
                "org/springframework/boot/tomcat/TomcatWebServer$1",
                "org/springframework/boot/web/embedded/jetty/GracefulShutdown",
                "org/springframework/boot/web/embedded/tomcat/GracefulShutdown",
                "org/springframework/boot/web/embedded/tomcat/TomcatWebServer",
                "org/springframework/boot/web/embedded/tomcat/TomcatWebServer$1",
                "org/springframework/context/support/AbstractApplicationContext$1",
                "org/springframework/context/support/DefaultLifecycleProcessor",
                "org/springframework/jmx/support/ConnectorServerFactoryBean$1",
                "org/springframework/util/ConcurrentLruCache",
                "ch/qos/logback/core/AsyncAppenderBase",
                "ch/qos/logback/core/AsyncAppenderBase$Worker")));
        // The same three names passed to addLatchOnDispatchCall in the first static block.
        LOGBACK_XML_CONFIG_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "ch/qos/logback/classic/joran/action/ConfigurationAction",
                "ch/qos/logback/classic/model/processor/ConfigurationModelHandler",
                "ch/qos/logback/classic/model/processor/ConfigurationModelHandlerFull")));
        // ConcurrentHashMap.newKeySet gives a set that is safe for concurrent add and contains
        // without external locking.
        KNOWN_LOGBACK_EXTENSION_TYPES = ConcurrentHashMap.newKeySet();
        // Built empty; sets are added per loader at run time.
        KNOWN_NON_LOGBACK_TYPES = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Set<String>>());
        // Zero at start.
        KNOWN_NON_LOGBACK_TYPE_COUNT = new AtomicInteger();
        // Empty concurrent key set at start.
        SEEN_APP_LOGBACK_EXTENSIONS = ConcurrentHashMap.newKeySet();
        // JDK executor base classes; java.util.Timer has the same schedule shape.
        JDK_DISPATCH_SUPERCLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "java/util/concurrent/AbstractExecutorService",
                "java/util/concurrent/ThreadPoolExecutor",
                "java/util/concurrent/ScheduledThreadPoolExecutor",
                "java/util/concurrent/ForkJoinPool",
                "java/util/Timer")));

        // Raw message consumer types (Kafka, RabbitMQ, JMS)
        RAW_CONSUMER_OWNERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "org/apache/kafka/clients/consumer/KafkaConsumer",
                "org/apache/kafka/clients/consumer/Consumer",
                "com/rabbitmq/client/Channel",
                "javax/jms/MessageConsumer",
                "jakarta/jms/MessageConsumer")));
        // All five copy-on-write sets are created empty here.
        COUNTED = new CopyOnWriteArraySet<>();
        SEEN_UNCOUNTED = new CopyOnWriteArraySet<>();
        SEEN_UNHOOKED_CONSUMERS = new CopyOnWriteArraySet<>();
        SEEN_UNHOOKED_ASYNC_DISPATCHERS = new CopyOnWriteArraySet<>();
        HOOKED_SPRING_CLASSES = new CopyOnWriteArraySet<>();
        // Plain WeakHashMaps, created empty.
        HOOKED_XNIO_WORKER_LOADERS = new WeakHashMap<>();
        SEES_GATE = new WeakHashMap<>();
        ASYNC_CONTEXT_TYPES = new WeakHashMap<>();
        // Runs during class initialization, after the maps above are created.
        UNREADABLE_MODULE_LOCATIONS = findUnreadableModuleLocations();
        // Owner types whose async/dispatch calls are targeted
        TARGET_EXECUTOR_OWNERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "java/util/concurrent/Executor",
                "java/util/concurrent/ExecutorService",
                "java/util/concurrent/ScheduledExecutorService",
                "java/util/concurrent/AbstractExecutorService",
                "java/util/concurrent/ThreadPoolExecutor",
                "java/util/concurrent/ScheduledThreadPoolExecutor",
                "java/util/concurrent/ForkJoinPool",
                "java/util/concurrent/ForkJoinTask",
                "java/util/concurrent/ExecutorCompletionService",
                "java/util/concurrent/CompletableFuture",
                "java/util/concurrent/CompletionStage",
                "java/lang/Thread",
                "java/lang/Thread$Builder",
                "java/lang/Thread$Builder$OfVirtual",
                "java/lang/Thread$Builder$OfPlatform",
                "java/util/Timer",
                "java/util/TimerTask",
                "org/springframework/scheduling/TaskScheduler",
                "org/springframework/util/concurrent/ListenableFuture",
                "org/springframework/util/concurrent/SettableListenableFuture",
                "java/util/concurrent/SubmissionPublisher",
                "java/util/concurrent/BlockingQueue",
                "java/util/concurrent/BlockingDeque",
                "java/util/concurrent/TransferQueue",
                "java/util/concurrent/LinkedBlockingQueue",
                "java/util/concurrent/ArrayBlockingQueue",
                "java/util/concurrent/LinkedBlockingDeque",
                "java/util/concurrent/PriorityBlockingQueue",
                "java/util/concurrent/DelayQueue",
                "java/util/concurrent/SynchronousQueue",
                "java/util/concurrent/LinkedTransferQueue",
                "java/util/concurrent/ConcurrentLinkedQueue",
                "java/util/concurrent/ConcurrentLinkedDeque",
                "java/util/Queue",
                "java/util/Deque",
                "org/springframework/kafka/core/KafkaTemplate",
                "org/springframework/kafka/core/KafkaOperations",
                "org/apache/kafka/clients/producer/KafkaProducer",
                "org/apache/kafka/clients/producer/Producer",
                "org/springframework/amqp/rabbit/core/RabbitTemplate",
                "org/springframework/amqp/rabbit/core/RabbitOperations",
                "org/springframework/amqp/core/AmqpTemplate",
                "org/springframework/jms/core/JmsTemplate",
                "org/springframework/jms/core/JmsOperations",
                "org/springframework/jms/core/JmsMessagingTemplate",
                "org/springframework/cloud/stream/function/StreamBridge",
                "reactor/kafka/sender/KafkaSender",
                "com/google/common/util/concurrent/Futures",
                "com/google/common/util/concurrent/ListenableFuture",
                "reactor/core/publisher/Mono",
                "reactor/core/publisher/Flux",
                "reactor/core/publisher/ParallelFlux")));
        // Thirty-four method names; offer, put, transfer and tryTransfer repeat names from
        // BLOCKING_QUEUE_ENQUEUE_METHODS, while add and its First and Last forms are not listed.
        TARGET_ASYNC_METHOD_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
                "execute", "submit", "submitListenable", "submitCompletable", "schedule",
                "scheduleAtFixedRate", "scheduleWithFixedDelay", "invokeAny", "fork", "subscribe",
                "start", "startVirtualThread", "cancel", "addListener", "addCallback", "transform",
                "transformAsync", "catching", "catchingAsync", "poll", "basicConsume", "receive",
                "setMessageListener", "offer", "put", "transfer", "tryTransfer", "send",
                "sendDefault", "convertAndSend", "convertSendAndReceive", "sendAndReceive",
                "executeAfter", "executeAtInterval")));
        // The argument is a JVM type descriptor, L followed by the internal name and a semicolon;
        // the same builders produce the CompletionStage tables from their own descriptor.
        CF_ASYNC_INSTANCE_METHODS = buildStageAsyncMethods("Ljava/util/concurrent/CompletableFuture;");
        CF_SYNC_INSTANCE_METHODS = buildStageSyncMethods("Ljava/util/concurrent/CompletableFuture;");
        CS_ASYNC_INSTANCE_METHODS = buildStageAsyncMethods("Ljava/util/concurrent/CompletionStage;");
        CS_SYNC_INSTANCE_METHODS = buildStageSyncMethods("Ljava/util/concurrent/CompletionStage;");
        // Container classes that dispatch HTTP session listener callbacks
        SESSION_LISTENER_DISPATCH_CLASSES = setOf(
                "org/apache/catalina/session/StandardSession",
                "org/eclipse/jetty/server/session/SessionHandler",
                "org/eclipse/jetty/server/session/Session",
                "org/eclipse/jetty/ee11/servlet/SessionHandler",
                "org/eclipse/jetty/ee10/servlet/SessionHandler",
                "org/eclipse/jetty/ee9/nested/SessionHandler",
                "org/eclipse/jetty/ee8/nested/SessionHandler",
                "org/eclipse/jetty/session/AbstractSessionManager",
                "org/eclipse/jetty/session/ManagedSession",
                "io/undertow/servlet/core/ApplicationListeners",
                "io/undertow/servlet/core/SessionListenerBridge",
                "io/undertow/servlet/handlers/SessionRestoringHandler",
                "io/undertow/server/session/SessionListeners");
        // Called after SESSION_LISTENER_DISPATCH_CLASSES is assigned.
        SESSION_LISTENER_REQUIRED_CLASSES = requiredSessionListenerClasses();
        // The servlet and container session listener method tables are built one after the other,
        // each by its own builder.
        SERVLET_SESSION_LISTENER_METHODS = buildServletSessionListenerMethods();
        CONTAINER_SESSION_LISTENER_METHODS = buildContainerSessionListenerMethods();
    }

    /*
     * Holds process-wide hook state in static fields that every instance shares. Hook targets are kept
     * in a map keyed by class name and filled through add, addJob and addAsync. Alongside it sit sets
     * of counted and uncounted servers, sets of unhooked consumers and async dispatchers, and volatile
     * failure flags. Instances differ only in the requests flag and in how app classes are picked out
     * for the Logback checks. As classes load, inspectLogbackAsyncExtension notes Logback's async
     * appender classes and app classes extending Logback types, and whichever of the two arrives
     * second records an unhooked async dispatcher, so load order does not matter.
      */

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
    static List<String> counted() { return new ArrayList<>(COUNTED); }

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
                && cls.getMethod("submit", Runnable.class).getDeclaringClass() == AbstractExecutorService.class
                && cls.getMethod("submit", Runnable.class, Object.class).getDeclaringClass()
                == AbstractExecutorService.class
                && cls.getMethod("submit", Callable.class).getDeclaringClass()
                == AbstractExecutorService.class;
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

    static Set<String> snapshotCounted() { return new HashSet<>(COUNTED); }

    /**
     * The contents are replaced in place, keeping the same set object; a null snapshot leaves the
     * set empty.
     */
    static void restoreCounted(Set<String> snapshot) {
        COUNTED.clear();
        if (snapshot != null) COUNTED.addAll(snapshot);
    }

    static Set<String> snapshotUncounted() { return new HashSet<>(SEEN_UNCOUNTED); }

    static void restoreUncounted(Set<String> snapshot) {
        SEEN_UNCOUNTED.clear();
        if (snapshot != null) SEEN_UNCOUNTED.addAll(snapshot);
    }

    static Set<String> snapshotUnhookedConsumers() {
        return new HashSet<>(SEEN_UNHOOKED_CONSUMERS);
    }

    static void restoreUnhookedConsumers(Set<String> snapshot) {
        SEEN_UNHOOKED_CONSUMERS.clear();
        if (snapshot != null) SEEN_UNHOOKED_CONSUMERS.addAll(snapshot);
    }

    static Set<String> snapshotUnhookedAsyncDispatchers() {
        return new HashSet<>(SEEN_UNHOOKED_ASYNC_DISPATCHERS);
    }

    static void restoreUnhookedAsyncDispatchers(Set<String> snapshot) {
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
                    LOGBACK_ASYNC_APPENDER_BASE);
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
        if (LOGBACK_ASYNC_APPENDER_BASE.equals(className)
                || LOGBACK_ASYNC_APPENDER_WORKER.equals(className)
                || LOGBACK_CLASSIC_ASYNC_APPENDER.equals(className)) {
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
            if (!className.startsWith(LOGBACK_PACKAGE)) {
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
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        List<String> resolvedNonLogback = new ArrayList<>();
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
            && KNOWN_NON_LOGBACK_TYPE_COUNT.get() < MAX_KNOWN_NON_LOGBACK_TYPES) {
            Set<String> target = knownNonLogbackTypes(loader, true);
            if (target != null) {
                for (String nonLogback : resolvedNonLogback) {
                    if (KNOWN_NON_LOGBACK_TYPE_COUNT.get() >= MAX_KNOWN_NON_LOGBACK_TYPES) {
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
        InputStream in = loader != null
                ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource);
        if (in == null) {
            return null;
        }
        // try-with-resources closes the stream on both success and failure; any read error gives
        // null, which callers treat as incomplete.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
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
        if (className == null || className.startsWith(LOGBACK_PACKAGE)) {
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
    static List<String> uncounted() { return new ArrayList<>(SEEN_UNCOUNTED); }

    /*
     * Decides, for each class as it loads, whether and how to rewrite its bytecode so that RequestGate
     * sees work starting and ending. Classes found in the static registries get dedicated hooks or are
     * wrapped as counted entries. Any other class can get its AsyncContext start hooked, its
     * session-listener calls routed through synthetic bridges, and its executor calls rewritten, each
     * step taking the previous step's bytes. Outcomes are recorded in static sets and volatile health
     * flags, and in per-loader sets held in weak-keyed maps. The session-listener rewrite works in two
     * passes: call sites are replaced while methods are visited, and one bridge per distinct callback
     * shape is emitted at class end, bracketing the original call with gate enter and exit.
      */

    /**
     * Returns null to leave a class unchanged, as ClassFileTransformer expects. The checks run in
     * a fixed order and the first match wins: redefinition, the three named framework classes, the
     * latch table, the sink table, then ENTRIES.
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[]
                                    classfileBuffer) {
        // Redefined or retransformed classes go to changedAgain and skip all first-load logic.
        if (classBeingRedefined != null) {
            return changedAgain(loader, className, classfileBuffer);
        }

        // These three classes get dedicated hooks and return at once, so they are never noted,
        // scanned or wrapped below.
        if (SPRING_EVENT_MULTICASTER.equals(className)) {
            return hookSpringEventMulticaster(loader, className, classfileBuffer);
        }
        if (SPRING_FUTURE_UTILS.equals(className)) {
            return hookSpringFutureUtils(loader, className, protectionDomain, classfileBuffer);
        }
        if (XNIO_WORKER.equals(className)) {
            return hookXnioWorker(loader, className, protectionDomain, classfileBuffer);
        }

        // className can be null, for example for classes without a binary name, so it is checked
        // before the set lookup.
        if (className != null && LOGBACK_XML_CONFIG_CLASSES.contains(className)) {
            noteLogbackXmlConfig(className);
        }

        LatchEntry latchEntry = LATCH_ON_CALL.get(className);
        if (latchEntry != null) {
            return hookLatchOnCall(loader, className, protectionDomain, classfileBuffer, latchEntry);
        }

        ServerExecutorSinkEntry sinkEntry = SERVER_EXECUTOR_SINKS.get(className);
        if (sinkEntry != null) {
            return hookServerExecutorSink(loader, className, protectionDomain, classfileBuffer, sinkEntry);
        }

        // The null branch covers every class that is not a counted entry, and it always returns
        // inside the branch.
        Entry entry = ENTRIES.get(className);
        if (entry == null) {
            // Track which uncounted classes have loaded.
            String server = UNCOUNTED.get(className);
            if (server != null) {
                SEEN_UNCOUNTED.add(server);
            }
            // Same tracking for unhooked consumer dispatch boundaries.
            String consumer = UNHOOKED_CONSUMERS.get(className);
            if (consumer != null) {
                SEEN_UNHOOKED_CONSUMERS.add(consumer);
            }

            // currentBytes carries each rewrite forward, so the session-listener hook runs on the
            // AsyncContext output and the executor rewrite runs on both.
            byte[] currentBytes = classfileBuffer;
            // Gets the current bytes, but its return value is not used, so it cannot change what
            // this method returns.
            inspectLogbackAsyncExtension(loader, className, currentBytes);

            boolean hookedAsyncContext = false;
            boolean hookedSessionListener = false;

            // JDK-internal and agent classes are never given these two hooks.
            if (className != null && !isInternalOrAgentClass(className)) {
                byte[] asyncCtxWrapped = maybeHookAsyncContextStart(loader, className, protectionDomain, currentBytes);
                if (asyncCtxWrapped != null) {
                    currentBytes = asyncCtxWrapped;
                    hookedAsyncContext = true;
                }

                byte[] sessionWrapped = maybeHookSessionListenerDispatch(loader, className, protectionDomain, currentBytes);
                if (sessionWrapped != null) {
                    currentBytes = sessionWrapped;
                    hookedSessionListener = true;
                }
            }
            // Paths that do not produce new bytes return currentBytes when hookedAny is true;
            // returning null there would discard the earlier hooks.
            boolean hookedAny = hookedAsyncContext || hookedSessionListener;

            // This branch returns on every path, so a class eligible for executor rewriting never
            // reaches the fallback scan below.
            if (shouldRewriteExecutorCalls(className)) {
                // Scans with both flags false before the gate-access check; the class is scanned
                // again with both true if it cannot be rewritten.
                scanUnhookedReferences(className, currentBytes, false, false);

                // A rewritten call to the gate would not link without access, so the class keeps
                // only its earlier hooks, and the flag records which cause applied.
                if (!canAccessGate(loader, protectionDomain)) {
                    if (seesGate(loader)) {
                        // The loader sees the gate, but the class's module cannot access it.
                        jpmsGuardTriggered = true;
                    } else {
                        // The loader does not see the gate at all.
                        appRewriteFailed = true;
                    }
                    scanUnhookedReferences(className, currentBytes, true, true);
                    return hookedAny ? currentBytes : null;
                }

                try {
                    // Returns null when there was nothing to wrap; control then falls through to
                    // the final return, which keeps earlier hooks.
                    byte[] updated = wrapExecutorCalls(currentBytes);
                    if (updated != null) {
                        recordRewritten(loader, className);
                        return updated;
                    }
                } catch (Throwable t) {
                    appRewriteFailed = true;
                    LOGGER.log(Level.FINE, "Fenvavik dedup skipped executor call-site wrap for "
                            + className, t);
                    return hookedAny ? currentBytes : null;
                }
                return hookedAny ? currentBytes : null;
            }

            // For classes not eligible for rewriting, the third scan argument is false only for
            // known messaging pool wrappers, and the fourth is false only for
            // ALLOWLISTED_DISPATCH_CLASSES.
            if (className != null && !isInternalOrAgentClass(className)) {
                boolean checkDispatch = !ALLOWLISTED_DISPATCH_CLASSES.contains(className);
                scanUnhookedReferences(className, currentBytes, !isKnownMessagingPoolWrapper(className), checkDispatch);
            }
            return hookedAny ? currentBytes : null;
        }

        // A server entry is only hooked when requests are counted.
        if (entry.job == null && !entry.async && !requests) {
            return null;
        }

        // Dotted form used in log text and in HOOKED_SPRING_CLASSES.
        String name = className.replace('/', '.');
        try {
            // Interfaces carry no bytecode to wrap.
            if (isInterface(classfileBuffer)) {
                LOGGER.log(Level.FINE, "Fenvavik dedup passes over " + name
                        + ": an interface");
                return null;
            }

            // The class loader has to see the gate class for the hooks to link.
            if (!seesGate(loader)) {
                noteEntryHookFailure(entry);
                LOGGER.log(Level.WARNING, "Fenvavik dedup does not count " + entry.what()
                        + ": the class loader of " + name + " does not see "
                        + "fenvavik-sdk.jar's classes, so " + entry.lost(requests));
                return null;
            }

            // A class that already carries the change is not wrapped again.
            boolean carries = carriesChange(classfileBuffer);
            byte[] wrapped = carries ? null : wrap(classfileBuffer, entry);
            // wrap returns null when the class has none of entry.methods.
            if (!carries && wrapped == null) {
                noteEntryHookFailure(entry);
                LOGGER.log(Level.WARNING, "Fenvavik dedup does not count " + entry.what()
                        + ": " + name + " has no method " + entry.methods
                        + " to count them in");
                return null;
            }
            // Example: a job "quartz" records "scheduled-job:quartz" as an unhooked async
            // dispatcher, while jobs such as "kafka" only get the changed record.
            if (entry.job == null && !entry.async) {
                COUNTED.add(entry.server);
            } else if (entry.async) {
                HOOKED_SPRING_CLASSES.add(name);
            } else if ("scheduled".equals(entry.job) || "quartz".equals(entry.job)) {
                recordUnhookedAsyncDispatcher("scheduled-job:" + entry.job, className);
            }
            // transform can run on several class-loading threads at once, so the set is updated
            // under the map's lock; weak keys let unloaded class loaders be collected.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            LOGGER.log(Level.INFO, "Fenvavik dedup counts " + entry.what() + " (" + name + "): "
                    + entry.effect(requests));
            return wrapped;
        } catch (Throwable t) {
            noteEntryHookFailure(entry);
            LOGGER.log(Level.WARNING, "Fenvavik dedup does not count " + entry.what()
                    + ": " + name + " could not be changed", t);
            return null;
        }
    }

    /**
     * Sets the health flag that matches the kind of entry that could not be hooked:
     * server entries and kafka/listener jobs have one each, other jobs none.
     */
    private static void noteEntryHookFailure(Entry entry) {
        // Example: job "quartz" sets no flag, and neither does an async entry with no job, because
        // the second test compares against a null job.
        if (entry.job == null && !entry.async) {
            serverHookFailed = true;
        } else if ("kafka".equals(entry.job) || "listener".equals(entry.job)) {
            listenerHookFailed = true;
        }
    }

    /**
     * Per-loader set creation happens under the lock, so two threads cannot create separate sets
     * for the same loader.
     */
    private void recordSessionListenerHooked(ClassLoader loader, String className) {
        synchronized (sessionListenerHooked) {
            Set<String> names = sessionListenerHooked.get(loader);
            if (names == null) {
                names = new HashSet<String>();
                sessionListenerHooked.put(loader, names);
            }
            names.add(className);
        }
    }

    /**
     * A null className returns false before the lock is taken.
     */
    private boolean wasSessionListenerHooked(ClassLoader loader, String className) {
        if (className == null) {
            return false;
        }
        synchronized (sessionListenerHooked) {
            Set<String> names = sessionListenerHooked.get(loader);
            return names != null && names.contains(className);
        }
    }

    private static boolean isSessionListenerPrimaryClass(String className) {
        return SESSION_LISTENER_REQUIRED_CLASSES.contains(className);
    }

    /**
     * Recognizes the classes listed in {@link #SESSION_LISTENER_DISPATCH_CLASSES}
     * (exact name or a {@code $}-nested class of one).
     */
    private static boolean isSessionListenerTargetClass(String className) {
        if (SESSION_LISTENER_DISPATCH_CLASSES.contains(className)) {
            return true;
        }
        // Example: "a/B$C$1" checks "a/B", because only the first '$' is used; dollar > 0 keeps a
        // leading '$' from yielding an empty prefix.
        int dollar = className.indexOf('$');
        return dollar > 0 && SESSION_LISTENER_DISPATCH_CLASSES.contains(className.substring(0, dollar));
    }

    private byte[] maybeHookSessionListenerDispatch(ClassLoader loader, String className,
                                                   ProtectionDomain protectionDomain,
                                                   byte[] classfileBuffer) {
        // Null buffers and buffers shorter than 16 bytes, too short for any class file, are
        // rejected before any parsing.
        if (classfileBuffer == null || classfileBuffer.length < 16) {
            return null;
        }
        if (!isSessionListenerTargetClass(className)) {
            return null;
        }
        // Decides only whether a missing dispatch site is reported; every target class is still
        // rewritten when a site is found.
        boolean required = isSessionListenerPrimaryClass(className);

        String name = className.replace('/', '.');
        try {
            if (isInterface(classfileBuffer)) {
                return null;
            }
            // A class that already has a bridge method is recorded as hooked and returned
            // unchanged, so it is never rewritten twice.
            if (carriesSessionListenerChange(classfileBuffer)) {
                recordSessionListenerHooked(loader, className);
                return null;
            }
            // The rewrite runs before the access check, so a class with no dispatch site never
            // reaches that check; if access fails, the rewritten bytes are thrown away.
            byte[] wrapped = wrapSessionListenerDispatch(classfileBuffer);
            if (wrapped == null) {
                // Only the required classes report a missing dispatch site.
                if (required) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not find session-listener dispatch call sites in "
                            + name + "; declaring asyncExecutors=false");
                }
                return null;
            }
            // canAccessGate is given the protection domain as well, unlike the seesGate check used
            // on the entry path.
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook session-listener dispatch on "
                        + name + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }
            recordSessionListenerHooked(loader, className);
            LOGGER.log(Level.INFO, "Fenvavik dedup guards background session listeners (" + name + ")");
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook session-listener dispatch on " + name, t);
            return null;
        }
    }

    /**
     * Reads only member headers, skipping code, debug data and frames, and reports whether any
     * method name has the bridge prefix. The one-element array lets the anonymous visitor write
     * the result.
     */
    static boolean carriesSessionListenerChange(final byte[] classfile) {
        final boolean[] carries = new boolean[] { false };
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if (name != null && name.startsWith(SESSION_LISTENER_BRIDGE_PREFIX)) {
                    carries[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /** Holds the synthetic-bridge identity of one distinct rewritten callback shape
     *  so multiple call sites to the same method on the same listener type reuse one
     *  bridge. */
    private static final class SessionListenerBridgeSpec {
        final String bridgeName;
        final String bridgeDesc;
        final String owner;
        final String methodName;
        final String methodDesc;
        final boolean containerNative;
        final Type[] argTypes;

        SessionListenerBridgeSpec(String bridgeName, String bridgeDesc, String owner,
                                  String methodName, String methodDesc,
                                  boolean containerNative, Type[] argTypes) {
            this.bridgeName = bridgeName;
            this.bridgeDesc = bridgeDesc;
            this.owner = owner;
            this.methodName = methodName;
            this.methodDesc = methodDesc;
            this.containerNative = containerNative;
            this.argTypes = argTypes;
        }
    }

    /**
     * Resolves whether a call targets a container-native or a portable Servlet
     * listener callback.
     *
     * @return TRUE for a container-native callback, FALSE for a portable Servlet
     * callback, null for any other call.
     */
    private static Boolean lookupSessionListenerNativeFlag(String owner, String methodName) {
        // The portable map is checked first, so a method listed in both maps is bridged as
        // portable (FALSE).
        Set<String> portable = SERVLET_SESSION_LISTENER_METHODS.get(owner);
        if (portable != null && portable.contains(methodName)) {
            return Boolean.FALSE;
        }
        Set<String> nativeSet = CONTAINER_SESSION_LISTENER_METHODS.get(owner);
        if (nativeSet != null && nativeSet.contains(methodName)) {
            return Boolean.TRUE;
        }
        return null;
    }

    /**
     * Rewrites each matching session-listener interface call into a call to a synthetic
     * static {@code (listener, args...)V} bridge on the dispatching class.
     *
     * @return rewritten bytes, or {@code null} when no call was rewritten
     */
    static byte[] wrapSessionListenerDispatch(byte[] classfile) {
        // Flags 0 means ASM computes neither maxs nor frames. Existing methods stay valid because
        // swapping an interface call for a static call with the receiver as first argument pops
        // the same stack values and adds no branches.
        ClassReader reader = new ClassReader(classfile);
        ClassWriter writer = new ClassWriter(reader, 0);
        final String[] ownerHolder = new String[] { null };
        final int[] versionHolder = new int[] { 0 };
        final Map<String, SessionListenerBridgeSpec> bridges = new LinkedHashMap<String, SessionListenerBridgeSpec>();
        final boolean[] rewroteAny = new boolean[] { false };

        ClassVisitor visitor = new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // ASM packs the minor version into the high 16 bits, so masking leaves the major
                // version, which emitSessionListenerBridge needs for its frame decision.
                versionHolder[0] = version & 0xffff;
                ownerHolder[0] = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(final int access, final String name, final String descriptor,
                                             String signature, String[] exceptions) {
                // The method is passed to the writer first, so it is still emitted; a null visitor
                // means the writer drops it, and nothing is rewritten.
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                if (mv == null) {
                    return null;
                }
                // Skip bodiless methods and our synthetic bridges so the rewriter never recurses into itself.
                if ((access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0
                        || (name != null && name.startsWith(SESSION_LISTENER_BRIDGE_PREFIX))) {
                    return mv;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mName,
                                                String mDesc, boolean isInterface) {
                        if (opcode == Opcodes.INVOKEINTERFACE && isInterface) {
                            Boolean containerNative = lookupSessionListenerNativeFlag(owner, mName);
                            if (containerNative != null) {
                                Type returnType = Type.getReturnType(mDesc);
                                // Only void callbacks whose arguments are all references are
                                // bridged, because the bridge loads every slot with ALOAD and uses
                                // one-slot locals. A callback with an int or long argument is left
                                // as a plain interface call.
                                if (returnType.getSort() == Type.VOID) {
                                    Type[] argTypes = Type.getArgumentTypes(mDesc);
                                    boolean allRef = true;
                                    for (Type t : argTypes) {
                                        int sort = t.getSort();
                                        if (sort != Type.OBJECT && sort != Type.ARRAY) {
                                            allRef = false;
                                            break;
                                        }
                                    }
                                    if (allRef) {
                                        // Calls with the same owner, method and descriptor share
                                        // one bridge, however many call sites there are.
                                        String key = owner + "#" + mName + mDesc
                                                + "#" + containerNative;
                                        SessionListenerBridgeSpec spec = bridges.get(key);
                                        if (spec == null) {
                                            // Names follow insertion order: the first distinct
                                            // shape gets suffix 0, the next 1, and so on.
                                            String bridgeName = SESSION_LISTENER_BRIDGE_PREFIX
                                                    + bridges.size();
                                            // Example: owner "p/L" and mDesc "(Lp/E;)V" give
                                            // "(Lp/L;Lp/E;)V"; the receiver becomes the first
                                            // parameter, so the operands at the call site need no
                                            // change.
                                            String bridgeDesc = "(L" + owner + ";"
                                                    + mDesc.substring(1);
                                            spec = new SessionListenerBridgeSpec(
                                                    bridgeName, bridgeDesc, owner, mName,
                                                    mDesc, containerNative, argTypes);
                                            bridges.put(key, spec);
                                        }
                                        rewroteAny[0] = true;
                                        // Calls the private static bridge on the class being
                                        // rewritten, named by ownerHolder, as a non-interface
                                        // method.
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC,
                                                ownerHolder[0],
                                                spec.bridgeName,
                                                spec.bridgeDesc,
                                                false);
                                        return;
                                    }
                                }
                            }
                        }
                        super.visitMethodInsn(opcode, owner, mName, mDesc, isInterface);
                    }
                };
            }

            @Override
            public void visitEnd() {
                // Bridges are emitted after every method has been visited, so each shape found at
                // any call site gets exactly one bridge; cv is the underlying writer.
                int classVersion = versionHolder[0];
                for (SessionListenerBridgeSpec spec : bridges.values()) {
                    emitSessionListenerBridge(cv, spec, classVersion);
                }
                super.visitEnd();
            }
        };

        reader.accept(visitor, 0);
        return rewroteAny[0] ? writer.toByteArray() : null;
    }

    private static void emitSessionListenerBridge(ClassVisitor cv,
                                                   SessionListenerBridgeSpec spec,
                                                   int classVersion) {
        // Local layout: slot 0 is the listener, slots 1..argc hold the arguments, then the token,
        // then the caught exception. Example: argc 1 gives token slot 2 and exception slot 3.
        int argc = spec.argTypes.length;
        int tokenSlot = argc + 1;
        int exSlot = argc + 2;
        MethodVisitor mv = cv.visitMethod(
                Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                spec.bridgeName, spec.bridgeDesc, null, null);
        mv.visitCode();
        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label catchAll = new Label();
        // A null type catches every Throwable, so exitSessionListener runs on both normal and
        // exceptional exit, like a finally block.
        mv.visitTryCatchBlock(tryStart, tryEnd, catchAll, null);

        // Object token = RequestGate.enterSessionListener(listener, methodName, containerNative);
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitLdcInsn(spec.methodName);
        mv.visitInsn(spec.containerNative ? Opcodes.ICONST_1 : Opcodes.ICONST_0);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterSessionListener",
                "(Ljava/lang/Object;Ljava/lang/String;Z)Ljava/lang/Object;", false);
        mv.visitVarInsn(Opcodes.ASTORE, tokenSlot);

        mv.visitLabel(tryStart);
        // <original callback invocation with the same receiver and args>
        for (int i = 0; i <= argc; i++) {
            mv.visitVarInsn(Opcodes.ALOAD, i);
        }
        mv.visitMethodInsn(Opcodes.INVOKEINTERFACE, spec.owner, spec.methodName,
                spec.methodDesc, true);
        // On normal completion the token is released once and the bridge returns without reaching
        // the handler.
        mv.visitLabel(tryEnd);

        // RequestGate.exitSessionListener(token); return;
        mv.visitVarInsn(Opcodes.ALOAD, tokenSlot);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitSessionListener",
                "(Ljava/lang/Object;)V", false);
        mv.visitInsn(Opcodes.RETURN);

        mv.visitLabel(catchAll);
        // For major version 50 and above the handler gets an explicit full frame, because no
        // frames are computed. Older classes get none.
        if (classVersion >= 50) {
            // Example: argc 1 gives locals [owner, arg type, Object], length 3; the exception slot
            // is not included because it is written only after this point.
            Object[] frameLocals = new Object[argc + 2];
            frameLocals[0] = spec.owner;
            for (int i = 0; i < argc; i++) {
                frameLocals[i + 1] = spec.argTypes[i].getInternalName();
            }
            frameLocals[argc + 1] = "java/lang/Object";
            Object[] frameStack = new Object[] { "java/lang/Throwable" };
            mv.visitFrame(Opcodes.F_FULL, frameLocals.length, frameLocals, 1, frameStack);
        }
        // The exception is stored, the token is released, and the same Throwable is rethrown, so
        // callers see the callback's failure unchanged.
        mv.visitVarInsn(Opcodes.ASTORE, exSlot);
        mv.visitVarInsn(Opcodes.ALOAD, tokenSlot);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitSessionListener",
                "(Ljava/lang/Object;)V", false);
        mv.visitVarInsn(Opcodes.ALOAD, exSlot);
        mv.visitInsn(Opcodes.ATHROW);
        // Example: argc 1 gives max stack max(3, 2) = 3 for the three-argument enter call, and
        // argc 4 gives 5 for receiver plus four arguments; max locals is argc + 3.
        mv.visitMaxs(Math.max(3, argc + 1), argc + 3);
        mv.visitEnd();
    }

    /**
     * Records that {@code className} had its executor calls rewritten; see the
     * {@link #rewritten} field.
     */
    private void recordRewritten(ClassLoader loader, String className) {
        // Uses the same lock-then-create pattern as the changed map, for the same concurrency
        // reason.
        synchronized (rewritten) {
            Set<String> names = rewritten.get(loader);
            if (names == null) {
                names = new HashSet<String>();
                rewritten.put(loader, names);
            }
            names.add(className);
        }
    }

    /**
     * Records under the asyncContextHooked lock, creating the loader's set on first use.
     */
    private void recordAsyncContextHooked(ClassLoader loader, String className) {
        synchronized (asyncContextHooked) {
            Set<String> names = asyncContextHooked.get(loader);
            if (names == null) {
                names = new HashSet<String>();
                asyncContextHooked.put(loader, names);
            }
            names.add(className);
        }
    }

    /**
     * A null className returns false before the lock is taken.
     */
    private boolean wasAsyncContextHooked(ClassLoader loader, String className) {
        if (className == null) {
            return false;
        }
        synchronized (asyncContextHooked) {
            Set<String> names = asyncContextHooked.get(loader);
            return names != null && names.contains(className);
        }
    }

    /**
     * Looks up the cached AsyncContext-type determination for {@code internalName}
     * in {@code loader}'s namespace.
     *
     * @return  the cached value, or {@code null} when there is none.
     */
    private static Boolean lookupCachedAsyncContextType(final ClassLoader loader, final String internalName) {
        // null means no answer is cached, whether the loader has no map yet or the type has no
        // entry; TRUE and FALSE are answers that were stored earlier.
        synchronized (ASYNC_CONTEXT_TYPES) {
            Map<String, Boolean> map = ASYNC_CONTEXT_TYPES.get(loader);
            return map == null ? null : map.get(internalName);
        }
    }

    /**
     * Caches an AsyncContext-type determination for {@code internalName} in
     * {@code loader}'s namespace.
     */
    private static void cacheAsyncContextType(final ClassLoader loader, final String internalName, final boolean value) {
        // A null name is ignored; a later call for the same name overwrites the earlier value.
        if (internalName == null) {
            return;
        }
        synchronized (ASYNC_CONTEXT_TYPES) {
            Map<String, Boolean> map = ASYNC_CONTEXT_TYPES.get(loader);
            if (map == null) {
                map = new HashMap<String, Boolean>();
                ASYNC_CONTEXT_TYPES.put(loader, map);
            }
            map.put(internalName, value);
        }
    }

    /** Checks the direct supertype and interfaces against the javax/jakarta
     * {@code AsyncContext} names and the per-loader cache, without loading anything. */
    private static boolean isDirectOrCachedAsyncContext(final ClassLoader loader,
                                                        final String superName,
                                                        final String[] interfaces) {
        // Boolean.TRUE.equals treats a missing cache entry and a cached FALSE alike as not
        // matching; superName may be null, which the constant-first equals handles.
        if (JAVAX_ASYNC_CONTEXT.equals(superName)
                || JAKARTA_ASYNC_CONTEXT.equals(superName)
                || Boolean.TRUE.equals(lookupCachedAsyncContextType(loader, superName))) {
            return true;
        }
        if (interfaces != null) {
            for (String iface : interfaces) {
                if (JAVAX_ASYNC_CONTEXT.equals(iface)
                        || JAKARTA_ASYNC_CONTEXT.equals(iface)
                        || Boolean.TRUE.equals(lookupCachedAsyncContextType(loader, iface))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Detects a concrete {@code void start(Runnable)}: one that is not abstract,
     * native, bridge, static or synthetic. */
    private static boolean hasConcreteStartRunnableMethod(ClassReader reader) {
        // Reads method headers only. Example: a compiler-generated bridge start(Runnable) has
        // ACC_BRIDGE and does not count, while a concrete override does.
        final boolean[] found = new boolean[] { false };
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // The descriptor must be exactly (Runnable)V; a start method with a different
                // parameter or return type does not match.
                if ("start".equals(name)
                        && ASYNC_CONTEXT_START_DESC.equals(descriptor)
                        && (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE
                                | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC)) == 0) {
                    found[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return found[0];
    }

    /** Checks the direct supertypes first, then walks each interface and finally
     * the superclass (stopping at {@code java/lang/Object}) via {@link #isAsyncContextType}. */
    private static boolean isAsyncContextHierarchy(final ClassLoader loader,
                                                   final String superName,
                                                   final String[] interfaces,
                                                   final Set<String> visited) {
        // The cheap name and cache checks run first, before any per-type walk, which starts only
        // when they all fail.
        if (isDirectOrCachedAsyncContext(loader, superName, interfaces)) {
            return true;
        }
        if (interfaces != null) {
            for (String iface : interfaces) {
                // Interfaces are walked before the superclass, and the same visited set is passed
                // to every walk.
                if (isAsyncContextType(loader, iface, visited)) {
                    return true;
                }
            }
        }
        // The walk stops at java/lang/Object or a null superclass, which then returns false.
        if (superName != null && !"java/lang/Object".equals(superName)) {
            return isAsyncContextType(loader, superName, visited);
        }
        return false;
    }

    /*
     * Instruments server classes as they are defined, and again when they are transformed later, so
     * that tasks handed to Servlet AsyncContext.start(Runnable) and to XnioWorker.execute(Runnable)
     * pass through static calls on RequestGate. Each hook renames the original method to a private
     * synthetic fenvavik$async$ method. It then emits a wrapper with the same signature that asks the
     * gate for a replacement task, brackets the renamed call with enter and exit calls, and reports a
     * dropped task if that call throws. Per-loader weak maps record which classes were changed or
     * call-site rewritten, and changedAgain reads them to re-apply only those changes on a later
     * transformation. Every failure is logged, sets asyncHookFailed, and returns null, which leaves
     * the incoming bytes in place.
      */

    /** Shape of a method that is renamed and replaced by a wrapper. */
    private static final class Method {
        /**
         * Copied from the visited start or execute method, so the wrapper emitted in visitEnd
         * keeps the original access, name, descriptor, generic signature and throws clause, and
         * existing callers still link to it.
         */
        private final int access;
        private final String name;
        private final String descriptor;
        private final String signature;
        private final String[] exceptions;

        private Method(int access, String name, String descriptor, String signature, String[] exceptions) {
            this.access = access;
            this.name = name;
            this.descriptor = descriptor;
            this.signature = signature;
            this.exceptions = exceptions;
        }
    }

    /**
     * Walks the supertype graph by reading .class resources through the loader, without loading
     * the classes. Results are cached per loader. A read or parse failure returns false and, since
     * it throws before the cache write, is not cached.
     */
    private static boolean isAsyncContextType(ClassLoader loader, String internalName, Set<String> visited) {
        if (internalName == null || "java/lang/Object".equals(internalName)) {
            return false;
        }
        if (JAVAX_ASYNC_CONTEXT.equals(internalName)
                || JAKARTA_ASYNC_CONTEXT.equals(internalName)) {
            return true;
        }
        // A repeated name, such as an interface reached by two paths, is answered false here. The
        // path that first added it decides the result, and cycles cannot recurse forever.
        if (!visited.add(internalName)) {
            return false;
        }

        // Checked after the visited guard, so even a cached type counts as visited for this walk.
        Boolean cached = lookupCachedAsyncContextType(loader, internalName);
        if (cached != null) {
            return cached;
        }

        // For example, javax/servlet/http/Foo becomes javax/servlet/http/Foo.class.
        String resource = internalName + ".class";
        // A null loader stands for the bootstrap loader, so the lookup falls back to system
        // resources.
        try (InputStream in = loader != null
                ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            ClassReader parentReader = new ClassReader(in);
            // Recurses through the parent's own supertypes, sharing the same visited set.
            boolean matches = isAsyncContextHierarchy(loader, parentReader.getSuperName(),
                    parentReader.getInterfaces(), visited);
            cacheAsyncContextType(loader, internalName, matches);
            return matches;
        } catch (Throwable ignored) {
            // Unreadable type: treated as not an AsyncContext.
            return false;
        }
    }

    /**
     * Hooks start(Runnable) on concrete AsyncContext implementations. Returns the changed
     * bytes, or null to leave the class as it is.
     */
    private byte[] maybeHookAsyncContextStart(ClassLoader loader, String className,
                                              ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Null or very short buffers are skipped before ASM tries to parse them.
        if (classfileBuffer == null || classfileBuffer.length < 16) {
            return null;
        }
        ClassReader reader;
        try {
            reader = new ClassReader(classfileBuffer);
        } catch (Throwable ignored) {
            return null;
        }
        // Interfaces, and classes without a concrete start(Runnable), are never rewritten. They
        // are still cached as AsyncContext types when they are one directly or through a cached
        // parent, so subtypes defined later can be recognised from the cache.
        boolean isIface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        if (isIface || !hasConcreteStartRunnableMethod(reader)) {
            if (isDirectOrCachedAsyncContext(loader, reader.getSuperName(), reader.getInterfaces())) {
                cacheAsyncContextType(loader, className, true);
            }
            return null;
        }
        // The full hierarchy walk runs only for classes that can actually be wrapped, with a fresh
        // visited set, and a negative answer is cached as well.
        if (!isAsyncContextHierarchy(loader, reader.getSuperName(), reader.getInterfaces(),
                new HashSet<String>())) {
            cacheAsyncContextType(loader, className, false);
            return null;
        }
        cacheAsyncContextType(loader, className, true);
        String name = className.replace('/', '.');
        try {
            // The wrapper emits INVOKESTATIC calls to RequestGate. If this class's loader cannot
            // reach the gate, those calls would fail to link, so the class is left untouched.
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook AsyncContext.start on " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }
            // A second pass would add another fenvavik$async$start with the same descriptor, which
            // would give the class a duplicate method. The class is only recorded here.
            if (carriesAsyncContextStartChange(classfileBuffer)) {
                // Already hooked: only record it.
                recordAsyncContextHooked(loader, className);
                return null;
            }
            // Null here means no start(Runnable) qualified under the access filter used in
            // wrapAsyncContextStart.
            byte[] wrapped = wrapAsyncContextStart(classfileBuffer);
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING,
                        "Fenvavik dedup could not wrap AsyncContext.start on " + name);
                return null;
            }
            recordAsyncContextHooked(loader, className);
            LOGGER.log(Level.INFO, "Fenvavik dedup counts Servlet AsyncContext.start tasks (" + name + ")");
            return wrapped;
        } catch (Throwable t) {
            // Any failure leaves the original bytes, because the method returns null.
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook AsyncContext.start on " + name, t);
            return null;
        }
    }

    /**
     * Reads only method headers, skipping code, debug data and frames, because the presence of the
     * renamed method is enough to show the change is there. A one-element array lets the anonymous
     * visitor write a result that the method can return.
     */
    static boolean carriesAsyncContextStartChange(byte[] classfile) {
        final boolean[] carries = new boolean[]{false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if ((ASYNC_RENAMED + "start").equals(name)
                        && ASYNC_CONTEXT_START_DESC.equals(descriptor)) {
                    carries[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Renames start(Runnable) to fenvavik$async$start and adds a start(Runnable) that passes the
     * task through the gate. Returns null when the class has no such method.
     */
    static byte[] wrapAsyncContextStart(byte[] classfile) {
        final ClassReader reader = new ClassReader(classfile);
        // Passing the reader lets ASM copy unchanged methods as-is. Flag 0 means the writer
        // computes neither max sizes nor frames, so the wrapper must supply both.
        final ClassWriter writer = new ClassWriter(reader, 0);
        final String[] ownerHolder = new String[]{null};
        final int[] versionHolder = new int[]{0};
        final Method[] targetHolder = new Method[]{null};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // Keeps the major version from the low 16 bits and drops the minor version. It is
                // later used to decide whether stack map frames are required.
                versionHolder[0] = version & 0xFFFF;
                ownerHolder[0] = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // Only a concrete instance start(Runnable) qualifies. Static, native and abstract
                // methods have no body reachable through INVOKESPECIAL on this, and bridge or
                // synthetic copies are left alone.
                if ("start".equals(name) && ASYNC_CONTEXT_START_DESC.equals(descriptor)
                        && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0) {
                    targetHolder[0] = new Method(access, name, descriptor, signature, exceptions);
                    // Drops public and protected and adds private and synthetic, while other bits
                    // such as synchronized or final remain. For example, public 0x0001 becomes
                    // 0x1002. Being private lets the wrapper call it with INVOKESPECIAL, without
                    // virtual dispatch.
                    int renamedAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                            | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
                    return super.visitMethod(renamedAccess, ASYNC_RENAMED + name,
                            descriptor, signature, exceptions);
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                // The wrapper is emitted only after all methods have been visited, because only
                // then is it known whether a target was renamed.
                Method target = targetHolder[0];
                if (target != null) {
                    // Synchronized is cleared here because the renamed method keeps that bit, so
                    // the lock is still taken around the original body.
                    MethodVisitor wrapper = super.visitMethod(target.access & ~Opcodes.ACC_SYNCHRONIZED,
                            target.name, target.descriptor, target.signature, target.exceptions);
                    wrapper.visitCode();
                    Label start = new Label();
                    Label end = new Label();
                    Label thrown = new Label();
                    // Catch type null catches every Throwable, and the range covers only the call
                    // to the renamed method. Errors thrown by the gate calls before the range are
                    // therefore not routed to the handler.
                    wrapper.visitTryCatchBlock(start, end, thrown, null);

                    // Runnable r = handAsyncContext(r)
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "handAsyncContext",
                            "(Ljava/lang/Runnable;)Ljava/lang/Runnable;", false);
                    // Local 2 holds the task returned by the gate, and local 1 keeps the caller's
                    // original task for the dropped report.
                    wrapper.visitVarInsn(Opcodes.ASTORE, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    // The renamed method receives the gate's replacement task, not the original
                    // one.
                    wrapper.visitLabel(start);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESPECIAL, ownerHolder[0],
                            ASYNC_RENAMED + target.name, target.descriptor, false);
                    wrapper.visitLabel(end);
                    // On normal return, exit is called with the same object that enter received,
                    // keeping the two calls paired.
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    wrapper.visitInsn(Opcodes.RETURN);

                    wrapper.visitLabel(thrown);
                    // The writer computes no frames, so for class files of version 50 and above
                    // the handler needs an explicit full frame. Its locals are this and two
                    // Runnables, and its stack holds one Throwable. Older class files take no
                    // frame.
                    if (versionHolder[0] >= 50) {
                        wrapper.visitFrame(Opcodes.F_FULL, 3,
                                new Object[]{ownerHolder[0], "java/lang/Runnable", "java/lang/Runnable"}, 1,
                                new Object[]{"java/lang/Throwable"});
                    }
                    // On failure the dispatch is closed first, then the gate gets both the
                    // replacement and the original task, and the Throwable is rethrown.
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                    // Peak stack depth is 3, the Throwable plus the two loads for dropped. Locals
                    // 0 to 2 give a max of 3.
                    wrapper.visitInsn(Opcodes.ATHROW);
                    // The writer computes nothing, so stack and locals are given here.
                    wrapper.visitMaxs(3, 3);
                    wrapper.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        // Null tells callers nothing was wrapped. Without a target the written bytes would only
        // copy the input.
        return targetHolder[0] == null ? null : writer.toByteArray();
    }

    /**
     * Hooks XnioWorker.execute(Runnable) and records the class as changed for its loader.
     * Returns the changed bytes, or null to leave the class as it is.
     */
    private byte[] hookXnioWorker(ClassLoader loader, String className,
                                  ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Unlike the AsyncContext path, this does not check the class hierarchy. The caller has to
        // choose the class.
        String name = className.replace('/', '.');
        try {
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook XnioWorker.execute on " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }

            // Bytes that already carry the wrapper are only recorded in changed and in the loader
            // map. A second wrap would duplicate fenvavik$async$execute.
            if (carriesXnioWorkerExecuteChange(classfileBuffer)) {
                // The WeakHashMap is guarded by its own monitor because transformations can run on
                // several threads. Weak keys let entries for collected loaders disappear.
                synchronized (changed) {
                    Set<String> names = changed.get(loader);
                    if (names == null) {
                        names = new HashSet<String>();
                        changed.put(loader, names);
                    }
                    names.add(className);
                }
                synchronized (HOOKED_XNIO_WORKER_LOADERS) {
                    HOOKED_XNIO_WORKER_LOADERS.put(loader, Boolean.TRUE);
                }
                return null;
            }

            byte[] wrapped = wrapXnioWorkerExecute(classfileBuffer);
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING,
                        "Fenvavik dedup could not wrap execute(Runnable) on " + name);
                return null;
            }

            // Recording in changed is what lets changedAgain re-apply the wrapper if the class is
            // transformed again.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            synchronized (HOOKED_XNIO_WORKER_LOADERS) {
                HOOKED_XNIO_WORKER_LOADERS.put(loader, Boolean.TRUE);
            }
            LOGGER.log(Level.INFO, "Fenvavik dedup counts Undertow XNIO worker tasks (" + name + ")");
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook XnioWorker.execute on " + name, t);
            return null;
        }
    }

    /**
     * Same header-only scan as for AsyncContext, looking for the renamed execute method instead.
     */
    static boolean carriesXnioWorkerExecuteChange(byte[] classfile) {
        final boolean[] carries = new boolean[]{false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if ((ASYNC_RENAMED + "execute").equals(name)
                        && XNIO_EXECUTE_DESC.equals(descriptor)) {
                    carries[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Renames execute(Runnable) to fenvavik$async$execute and adds an execute(Runnable) that passes
     * the task through the gate. Returns null when the class has no such method.
     */
    static byte[] wrapXnioWorkerExecute(byte[] classfile) {
        final ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final String[] ownerHolder = new String[]{null};
        final int[] versionHolder = new int[]{0};
        final Method[] targetHolder = new Method[]{null};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                versionHolder[0] = version & 0xFFFF;
                ownerHolder[0] = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // Same filter as start, applied to instance execute(Runnable).
                if ("execute".equals(name) && XNIO_EXECUTE_DESC.equals(descriptor)
                        && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0) {
                    targetHolder[0] = new Method(access, name, descriptor, signature, exceptions);
                    int renamedAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                            | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
                    return super.visitMethod(renamedAccess, ASYNC_RENAMED + name,
                            descriptor, signature, exceptions);
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                Method target = targetHolder[0];
                if (target != null) {
                    MethodVisitor wrapper = super.visitMethod(target.access & ~Opcodes.ACC_SYNCHRONIZED,
                            target.name, target.descriptor, target.signature, target.exceptions);
                    wrapper.visitCode();
                    Label start = new Label();
                    Label end = new Label();
                    Label thrown = new Label();
                    wrapper.visitTryCatchBlock(start, end, thrown, null);

                    // Runnable r = handXnioWorker(worker, r)
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    // Unlike handAsyncContext, this gate call also receives the worker instance
                    // itself, from local 0.
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "handXnioWorker",
                            "(Ljava/lang/Object;Ljava/lang/Runnable;)Ljava/lang/Runnable;", false);
                    wrapper.visitVarInsn(Opcodes.ASTORE, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterXnioWorkerDispatch",
                            "(Ljava/lang/Object;)Z", false);
                    // The flag returned by enter is kept in local 3, so both the normal and the
                    // exceptional exit pass the same value to exitXnioWorkerDispatch.
                    wrapper.visitVarInsn(Opcodes.ISTORE, 3);
                    wrapper.visitLabel(start);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESPECIAL, ownerHolder[0],
                            ASYNC_RENAMED + target.name, target.descriptor, false);
                    wrapper.visitLabel(end);
                    wrapper.visitVarInsn(Opcodes.ILOAD, 3);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitXnioWorkerDispatch",
                            "(Z)V", false);
                    wrapper.visitInsn(Opcodes.RETURN);

                    wrapper.visitLabel(thrown);
                    if (versionHolder[0] >= 50) {
                        // The frame lists local 3 as INTEGER because the boolean flag is an int
                        // slot to the verifier.
                        wrapper.visitFrame(Opcodes.F_FULL, 4,
                                new Object[]{ownerHolder[0], "java/lang/Runnable", "java/lang/Runnable",
                                Opcodes.INTEGER}, 1, new Object[]{"java/lang/Throwable"});
                    }
                    wrapper.visitVarInsn(Opcodes.ILOAD, 3);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitXnioWorkerDispatch",
                            "(Z)V", false);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                    wrapper.visitInsn(Opcodes.ATHROW);
                    // The handler's peak stack is Throwable plus two loads, so 3. Locals 0 to 3
                    // give 4.
                    wrapper.visitMaxs(3, 4);
                    wrapper.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return targetHolder[0] == null ? null : writer.toByteArray();
    }

    /**
     * The cheap name test runs first, and only then is the per-loader set read, under its lock.
     */
    private boolean wasRewritten(ClassLoader loader, String className) {
        if (!shouldRewriteExecutorCalls(className)) {
            return false;
        }
        synchronized (rewritten) {
            Set<String> names = rewritten.get(loader);
            return names != null && names.contains(className);
        }
    }

    /**
     * Re-applies Fenvavik's earlier change to the current bytes of a class that is being
     * transformed again. Returns the new bytes, or null to leave the class as it is.
     */
    private byte[] changedAgain(ClassLoader loader, String className, byte[] classfile) {
        // Each branch first confirms that this loader's copy of the class was changed before. A
        // class never changed in this loader returns null, so the other transformation keeps its
        // bytes.
        if (SPRING_EVENT_MULTICASTER.equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                // No carries check is made here: wrapSpringEventMulticaster is applied directly to
                // the current bytes.
                return wrapSpringEventMulticaster(classfile);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        // For this class the method returns rewritten bytes only when wrapExecutorCalls finds
        // something to rewrite. Every other outcome returns null.
        if (SPRING_FUTURE_UTILS.equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                byte[] again = wrapExecutorCalls(classfile);
                if (again != null) {
                    scanRemainingDispatchPrimitives(className, again);
                    return again;
                }
                // A null rewrite with no earlier rewrite present means completeAsync dispatch is
                // not covered and is recorded as such. Otherwise the bytes already carry the
                // rewrite and are only scanned.
                if (!carriesFutureUtilsRewrite(classfile)) {
                    recordUnhookedAsyncDispatcher(
                            "java.util.concurrent.CompletableFuture.completeAsync", className);
                } else {
                    scanRemainingDispatchPrimitives(className, classfile);
                }
            } catch (Throwable t) {
                asyncHookFailed = true;
                recordUnhookedAsyncDispatcher(
                        "java.util.concurrent.CompletableFuture.completeAsync", className);
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
            }
            return null;
        }
        if (XNIO_WORKER.equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                // Bytes that still carry the wrapper are left as they are. Otherwise the wrapper
                // is applied again, and null comes back when execute(Runnable) no longer
                // qualifies.
                return carriesXnioWorkerExecuteChange(classfile) ? null : wrapXnioWorkerExecute(classfile);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        LatchEntry latchEntry = LATCH_ON_CALL.get(className);
        if (latchEntry != null) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                return wrapLatchOnCall(classfile, latchEntry);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        // A null result means none of the sink's methods were found. It is logged as a failure and
        // returned, so the incoming bytes stay.
        ServerExecutorSinkEntry sinkEntry = SERVER_EXECUTOR_SINKS.get(className);
        if (sinkEntry != null) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                byte[] rehooked = wrapServerExecutorSink(classfile, sinkEntry);
                if (rehooked == null) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className
                            + ": none of " + sinkEntry.methods + " found");
                }
                return rehooked;
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        Entry entry = ENTRIES.get(className);
        if (entry == null) {
            // Without an entry, up to three re-hooks are chained, each working on the previous
            // output. For example, a class that is both an AsyncContext and call-site rewritten
            // gets wrapAsyncContextStart first, then wrapExecutorCalls over the wrapped bytes.
            byte[] currentBytes = classfile;
            boolean changedAny = false;
            if (wasAsyncContextHooked(loader, className)) {
                try {
                    if (!carriesAsyncContextStartChange(currentBytes)) {
                        byte[] rehooked = wrapAsyncContextStart(currentBytes);
                        if (rehooked != null) {
                            currentBytes = rehooked;
                            changedAny = true;
                        }
                    }
                } catch (Throwable t) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook AsyncContext.start on "
                            + className, t);
                }
            }
            if (wasSessionListenerHooked(loader, className)) {
                try {
                    if (!carriesSessionListenerChange(currentBytes)) {
                        byte[] rehooked = wrapSessionListenerDispatch(currentBytes);
                        if (rehooked != null) {
                            currentBytes = rehooked;
                            changedAny = true;
                        }
                    }
                } catch (Throwable t) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook session listener dispatch on "
                            + className, t);
                }
            }
            if (wasRewritten(loader, className)) {
                try {
                    byte[] rewrittenAgain = wrapExecutorCalls(currentBytes);
                    if (rewrittenAgain != null) {
                        currentBytes = rewrittenAgain;
                        changedAny = true;
                    }
                } catch (Throwable t) {
                    // A failed executor re-wrap is logged only at FINE and does not set
                    // asyncHookFailed, so the earlier re-hooks in this chain are still returned.
                    LOGGER.log(Level.FINE, "Fenvavik dedup skipped executor call-site re-wrap for "
                            + className, t);
                }
            }
            // Null when no step changed anything, so the bytes passed in stay in place.
            return changedAny ? currentBytes : null;
        }
        synchronized (changed) {
            Set<String> names = changed.get(loader);
            if (names == null || !names.contains(className)) {
                return null;
            }
        }
        String name = className.replace('/', '.');
        try {
            // Wrapping bytes that still carry the change would duplicate the renamed methods.
            if (carriesChange(classfile)) {
                // The current bytes still carry Fenvavik's change: leave them as they are.
                return null;
            }
            byte[] wrapped = wrap(classfile, entry);
            // Null means none of the entry's methods remain in the new bytes, so the change cannot
            // be re-applied. The warning's wording ties this to the JVM refusing the other agent's
            // change.
            if (wrapped == null) {
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot count " + entry.what()
                        + " in " + name + " as another agent changes it: it has no method "
                        + entry.methods + " any more, so the JVM refuses that agent's change");
            }
            return wrapped;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Fenvavik dedup cannot count " + entry.what()
                    + " in " + name + " as another agent changes it, so the JVM refuses that agent's change", t);
            return null;
        }
    }

    /*
     * Rewrites class bytes at load time with ASM so that server-side dispatch points call static
     * methods on the request gate class. Constant-pool scans cheaply spot candidate classes, package
     * deny-lists and the application filters limit which classes may be rewritten, and canAccessGate
     * checks that the defining loader and module can resolve the gate before any call to it is
     * emitted. Each hook* method runs one wrap* rewrite, records the rewritten class name per loader
     * in the shared changed map, and returns null so the class loads unchanged when nothing can be
     * placed, usually after setting asyncHookFailed and logging a warning. The wrap* rewrites return
     * null when nothing matched, and return the input bytes untouched when a gate call is already
     * present, so a repeated transform does not inject twice.
      */

    /**
     * Whether {@code loader} resolves the same gate class as the agent (cached). False for the
     * bootstrap loader.
     */
    private static boolean seesGate(ClassLoader loader) {
        // A null loader is the bootstrap loader; it is answered false without a lookup or a cache
        // entry.
        if (loader == null) return false;
        // The cache is read and written under two separate locks with the lookup between them, so
        // two threads may both resolve the same loader; they store the same answer.
        synchronized (SEES_GATE) {
            Boolean cached = SEES_GATE.get(loader);
            if (cached != null) return cached;
        }
        boolean sees;
        try {
            // initialize=false avoids running the gate's static initializer in that loader; the
            // identity check rejects a same-named class defined by another loader.
            sees = Class.forName(RequestGate.class.getName(), false, loader)
                    == RequestGate.class;
        } catch (Throwable t) {
            // Any failure, including linkage errors, counts as not seeing the gate.
            sees = false;
        }
        synchronized (SEES_GATE) {
            SEES_GATE.put(loader, sees);
        }
        return sees;
    }

    /**
     * Reads only the access flags in the class header.
     */
    private static boolean isInterface(byte[] classfile) {
        return (new ClassReader(classfile).getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    /** Whether the class already declares fenvavik-generated methods. */
    static boolean carriesChange(byte[] classfile) {
        // One-element array so the anonymous visitor can set the result.
        final boolean[] carries = new boolean[] {false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // These prefixes mark methods added by an earlier rewrite.
                if (name.startsWith(RENAMED)
                        || name.startsWith(JOB_RENAMED)
                        || name.startsWith(ASYNC_RENAMED)) {
                    carries[0] = true;
                }
                // Returning null skips each method body; together with the skip flags only method
                // headers are parsed.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Plain request-scope wrap: no job and no async variant.
     */
    static byte[] wrap(byte[] classfile, Set<String> methods) {
        return wrap(classfile, methods, null, false);
    }

    /**
     * Forwards the fields of an Entry to the four-argument overload.
     */
    private static byte[] wrap(byte[] classfile, Entry entry) {
        return wrap(classfile, entry.methods, entry.job, entry.async);
    }

    /**
     * Whether executor calls in {@code className} may be rewritten: the configured application
     * classes if any, otherwise non-shaded classes under the application package prefix.
     */
    boolean shouldRewriteExecutorCalls(String className) {
        // The deny-list applies first, so even a configured application class under io/netty/ is
        // refused.
        if (className == null || !isRewriteAllowedPackage(className)) {
            return false;
        }
        if (!appClasses.isEmpty()) {
            return appClasses.contains(className);
        }
        // Example: with prefix "com/acme/", "com/acme/web/Ctl" passes, "org/x/Ctl" fails here, and
        // "com/acme/shaded/y/Z" fails at the next check.
        if (appPackagePrefix == null || !className.startsWith(appPackagePrefix)) {
            return false;
        }
        return !isShadedOrRelocated(className);
    }

    /** Broad deny-list of internal, agent and framework packages for executor rewriting. */
    static boolean isRewriteAllowedPackage(String className) {
        // Pure prefix checks on internal names, so order does not matter; Spring is denied except
        // for org/springframework/samples/.
        return className != null
                && !isInternalOrAgentClass(className)
                && !className.startsWith("io/netty/")
                && !className.startsWith("reactor/")
                && !className.startsWith("okhttp3/")
                && !className.startsWith("okio/")
                && !className.startsWith("io/lettuce/")
                && !className.startsWith("io/grpc/")
                && !className.startsWith("software/amazon/")
                && !className.startsWith("com/amazonaws/")
                && (!className.startsWith("org/springframework/")
                || className.startsWith("org/springframework/samples/"))
                && !className.startsWith("org/apache/catalina/")
                && !className.startsWith("org/apache/coyote/")
                && !className.startsWith("org/apache/tomcat/")
                && !className.startsWith("org/apache/http/")
                && !className.startsWith("org/apache/hc/")
                && !className.startsWith("org/apache/kafka/")
                && !className.startsWith("org/apache/logging/log4j/")
                && !className.startsWith("org/eclipse/jetty/")
                && !className.startsWith("io/undertow/")
                && !className.startsWith("org/quartz/")
                && !className.startsWith("com/zaxxer/")
                && !className.startsWith("kotlin/")
                && !className.startsWith("kotlinx/")
                && !className.startsWith("com/google/common/")
                && !className.startsWith("com/github/benmanes/caffeine/")
                && !className.startsWith("io/vertx/")
                && !className.startsWith("io/micrometer/")
                && !className.startsWith("io/opentelemetry/")
                && !className.startsWith(LOGBACK_PACKAGE)
                && !className.startsWith("org/slf4j/")
                && !className.startsWith("com/mongodb/")
                && !className.startsWith("redis/clients/");
    }

    /** Whether the class belongs to a known messaging connection-pool wrapper package. */
    private static boolean isKnownMessagingPoolWrapper(String className) {
        return className.startsWith("org/messaginghub/pooled/")
                || className.startsWith("org/apache/activemq/jms/pool/")
                || className.startsWith("com/rabbitmq/client/impl/recovery/");
    }

    private static boolean isInternalOrAgentClass(String className) {
        // Platform packages, the agent's own io/fenvavik tree and two further fixed prefixes.
        return className.startsWith("java/")
                || className.startsWith("javax/")
                || className.startsWith("sun/")
                || className.startsWith("jdk/")
                || className.startsWith("com/sun/")
                || className.startsWith("io/fenvavik/")
                || className.startsWith("org/jacoco/")
                || className.startsWith("org/newsclub/");
    }

    /** Whether injected SDK-gate references can resolve from a defining loader and module. */
    static boolean canAccessGate(ClassLoader loader, ProtectionDomain protectionDomain) {
        // The loader check comes first; the module check below only runs for loaders that resolve
        // the gate.
        if (!seesGate(loader)) return false;
        // With no protection domain, or when no module was found unable to read the gate, there is
        // nothing more to check.
        if (protectionDomain == null || UNREADABLE_MODULE_LOCATIONS.isEmpty()) return true;
        CodeSource cs = protectionDomain.getCodeSource();
        URL location = cs == null ? null : cs.getLocation();
        // A class with no known code location is assumed to be outside the blocked modules.
        if (location == null) return true;
        try {
            String normalized = normalizeLocation(location.toURI());
            // The location is normalized the same way the set was built, so a jar reached through
            // different path spellings compares equal.
            return normalized == null || !UNREADABLE_MODULE_LOCATIONS.contains(normalized);
        } catch (Throwable ignored) {
            // Errors while converting the location fall back to allowing the hook.
            return true;
        }
    }

    /** Normalized locations of named modules that cannot read the SDK module. */
    static Set<String> unreadableModuleLocations() {
        // Returns the shared set itself, which is either empty or read-only.
        return UNREADABLE_MODULE_LOCATIONS;
    }

    /** Whether a location string, optionally with a {@code !}-suffixed entry, points into a no-read module. */
    static boolean isLocationInUnreadableModule(String location) {
        if (location == null || location.isEmpty() || UNREADABLE_MODULE_LOCATIONS.isEmpty()) {
            return false;
        }
        // Example: "/lib/a.jar!/com/x/Y.class" gives root "/lib/a.jar"; a '!' at index 0 is not
        // treated as a separator and the whole string is kept.
        int bang = location.indexOf('!');
        String root = bang > 0 ? location.substring(0, bang) : location;
        try {
            // Going through File turns a relative root into an absolute file URI before
            // normalizing.
            String normalized = normalizeLocation(new File(root).toURI());
            if (normalized != null && UNREADABLE_MODULE_LOCATIONS.contains(normalized)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Falls back to the raw root, which still matches entries stored as URI strings for
        // non-file locations.
        return UNREADABLE_MODULE_LOCATIONS.contains(root);
    }

    private static String normalizeLocation(URI uri) {
        if (uri == null) return null;
        // File URIs become canonical filesystem paths so symlinked or relative spellings collapse
        // to one key; other schemes keep a normalized URI string.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
                return new File(uri).getCanonicalPath();
            } catch (Throwable ignored) {
                try {
                    // Used when the canonical path cannot be computed, for example on an I/O
                    // error.
                    return new File(uri).getAbsolutePath();
                } catch (Throwable ignoredToo) {
                }
            }
        }
        // Reached for non-file schemes and when both file conversions failed.
        return uri.normalize().toString();
    }

    private static Set<String> findUnreadableModuleLocations() {
        try {
            // Everything goes through reflection; where Class.getModule does not exist, as before
            // Java 9, the catch below returns an empty set.
            java.lang.reflect.Method getModule = Class.class.getMethod("getModule");
            Object gateModule = getModule.invoke(RequestGate.class);
            // No module object means no module restrictions to record.
            if (gateModule == null) return Collections.emptySet();
            Class<?> moduleClass = gateModule.getClass();
            java.lang.reflect.Method isNamed = moduleClass.getMethod("isNamed");
            java.lang.reflect.Method canRead = moduleClass.getMethod("canRead", moduleClass);
            java.lang.reflect.Method getName = moduleClass.getMethod("getName");
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            Set<?> modules = (Set<?>) layerClass.getMethod("modules").invoke(bootLayer);
            Object config = layerClass.getMethod("configuration").invoke(bootLayer);
            java.lang.reflect.Method findModule = config.getClass().getMethod("findModule", String.class);
            Set<String> unreadable = new HashSet<String>();
            for (Object mod : modules) {
                // Unnamed modules are skipped, as are named boot-layer modules that already read
                // the gate's module.
                if (!Boolean.TRUE.equals(isNamed.invoke(mod))) continue;
                if (Boolean.TRUE.equals(canRead.invoke(mod, gateModule))) continue;
                String modName = (String) getName.invoke(mod);
                // findModule returns an Optional; a module absent from the configuration is
                // skipped.
                Object optResolved = findModule.invoke(config, modName);
                if (optResolved == null
                        || !Boolean.TRUE.equals(optResolved.getClass().getMethod("isPresent")
                        .invoke(optResolved))) continue;
                Object resolved = optResolved.getClass().getMethod("get").invoke(optResolved);
                Object ref = resolved.getClass().getMethod("reference").invoke(resolved);
                // ModuleReference.location is also an Optional; modules without a location cannot
                // be matched by code source and are skipped.
                Object optLoc = ref.getClass().getMethod("location").invoke(ref);
                if (optLoc != null && Boolean.TRUE.equals(optLoc.getClass().getMethod("isPresent")
                        .invoke(optLoc))) {
                    Object uri = optLoc.getClass().getMethod("get").invoke(optLoc);
                    if (uri instanceof URI) {
                        String normalized = normalizeLocation((URI) uri);
                        if (normalized != null) unreadable.add(normalized);
                    }
                }
            }
            // An empty result becomes the shared empty set, which keeps the isEmpty fast paths
            // elsewhere cheap.
            return unreadable.isEmpty()
                    ? Collections.<String>emptySet()
                    : Collections.unmodifiableSet(unreadable);
        } catch (Throwable t) {
            return Collections.emptySet();
        }
    }

    static boolean isShadedOrRelocated(String className) {
        // Substring checks catch nested markers such as "com/x/shaded/y/Z"; the prefix checks
        // catch top-level "shaded/..." and "relocated/...".
        return className.contains("/shaded/")
                || className.contains("/relocated/")
                || className.contains("/repackaged/")
                || className.startsWith("shaded/")
                || className.startsWith("relocated/");
    }

    /**
     * Constant-pool scan: whether the class references a target executor owner, a target async
     * method name, or {@code java/util/Collection.add}.
     */
    static boolean hasExecutorReference(ClassReader reader) {
        // Walks the constant pool directly instead of visiting the class; getItem returns 0 for
        // the unused slot after each long or double entry.
        int itemCount = reader.getItemCount();
        // Sized to the longest pool string so every readUTF8 call can share it.
        char[] buf = new char[reader.getMaxStringLength()];
        for (int i = 1; i < itemCount; i++) {
            int offset = reader.getItem(i);
            if (offset == 0) continue;
            // Each item offset points just past its tag byte.
            int tag = reader.readByte(offset - 1);
            // 7 = Class, 12 = NameAndType, 10 = Methodref, 11 = InterfaceMethodref
            if (tag == 7) {
                // A Class entry holds the index of its name string, which readUTF8 follows.
                String owner = reader.readUTF8(offset, buf);
                if (TARGET_EXECUTOR_OWNERS.contains(owner)) return true;
            } else if (tag == 12) {
                // Only the member name is checked, so a NameAndType with a target name counts
                // whatever class it belongs to.
                String memberName = reader.readUTF8(offset, buf);
                if (TARGET_ASYNC_METHOD_NAMES.contains(memberName)) return true;
            } else if (tag == 10 || tag == 11) {
                // The first u2 of a method ref is its class index; the second, at offset + 2, is
                // its NameAndType index.
                String owner = reader.readClass(offset, buf);
                if ("java/util/Collection".equals(owner)) {
                    int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                    if (ntOffset > 0 && "add".equals(reader.readUTF8(ntOffset, buf))) return true;
                }
            }
        }
        return false;
    }

    /** Installs the runtime-untracked tap for a latch entry and records the changed class. */
    private byte[] hookLatchOnCall(ClassLoader loader, String className,
                                   ProtectionDomain protectionDomain,
                                   byte[] classfileBuffer,
                                   LatchEntry latchEntry) {
        // Dotted form is used only in log messages.
        final String name = className.replace('/', '.');
        try {
            // Without this check the injected INVOKESTATIC would fail to link when the rewritten
            // method first runs.
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }
            byte[] wrapped = wrapLatchOnCall(classfileBuffer, latchEntry);
            // No match is reported as a failure only when the class really references a dispatch
            // primitive; otherwise the class is left alone quietly.
            if (wrapped == null) {
                if (hasDispatchPrimitiveReference(classfileBuffer)) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook " + name
                            + (latchEntry.dispatchCallSites
                            ? ": no dispatch call sites found"
                            : ": none of " + latchEntry.methods + " found"));
                }
                return null;
            }
            // Transforms can run on several threads and the map is shared, so every update happens
            // under its monitor.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook " + name, t);
            return null;
        }
    }

    /** Injects the matched dispatch-call tripwire without changing the executor argument. */
    static byte[] wrapLatchOnCall(byte[] classfile, final LatchEntry latchEntry) {
        // Flag 0 means no automatic max or frame computation; passing the reader lets unchanged
        // methods be copied as-is, and the injected push and pop leave stack shape intact at every
        // existing frame.
        ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final boolean[] found = new boolean[] {false};
        final boolean[] alreadyHooked = new boolean[] {false};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Abstract and native methods have no code to rewrite.
                if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                    return mv;
                }
                if (latchEntry.dispatchCallSites) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        private boolean methodHooked;

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean isInterface) {
                            // An existing call left by an earlier rewrite is passed through and
                            // marks the class as already hooked.
                            if (opcode == Opcodes.INVOKESTATIC
                                    && GATE.equals(owner)
                                    && "noteRuntimeUntrackedDispatch".equals(mname)) {
                                alreadyHooked[0] = true;
                                super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                return;
                            }
                            Set<String> dispatchMethods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                            // The tripwire goes just before the dispatch call, so the call and its
                            // arguments are left as they were. Example: label "L", owner a/b/Pool,
                            // method run gives "L:a.b.Pool.run".
                            if (dispatchMethods != null && dispatchMethods.contains(mname)) {
                                found[0] = true;
                                methodHooked = true;
                                // The string sits on top of the call's already pushed arguments
                                // until the gate call pops it.
                                super.visitLdcInsn(latchEntry.label + ":"
                                        + owner.replace('/', '.') + "." + mname);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                        "noteRuntimeUntrackedDispatch",
                                        "(Ljava/lang/String;)V", false);
                            }
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            // One extra slot covers that string at the deepest point; unhooked
                            // methods keep their original maximum.
                            super.visitMaxs(methodHooked
                                            ? maxStack + 1
                                            : maxStack,
                                    maxLocals);
                        }
                    };
                }
                // In method-entry mode only methods the entry matches are rewritten.
                if (!latchEntry.matches(name, descriptor)) return mv;
                found[0] = true;
                final String reason = latchEntry.label + ":" + name;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // The flag guards against a second injection if visitCode is delivered
                        // more than once.
                        if (!injected) {
                            injected = true;
                            // At method entry the reason is label + ":" + method name, for example
                            // "L:run".
                            super.visitLdcInsn(reason);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "noteRuntimeUntrackedDispatch",
                                    "(Ljava/lang/String;)V", false);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname,
                                                String desc, boolean isInterface) {
                        if (opcode == Opcodes.INVOKESTATIC
                                && GATE.equals(owner)
                                && "noteRuntimeUntrackedDispatch".equals(mname)) {
                            // Seeing an existing gate call in any method makes the whole class be
                            // returned unchanged.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The operand stack is empty at entry, so one slot for the string is
                        // enough unless the method already needs more.
                        super.visitMaxs(Math.max(maxStack, 1), maxLocals);
                    }
                };
            }
        }, 0);

        // null tells the caller nothing matched; an already hooked class returns its input bytes
        // rather than a second injected copy.
        if (!found[0]) return null;
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /** Injects an immediate-handoff observation into a low-level Java executor sink. */
    private byte[] hookServerExecutorSink(ClassLoader loader, String className,
                                          ProtectionDomain protectionDomain,
                                          byte[] classfileBuffer,
                                          ServerExecutorSinkEntry sinkEntry) {
        // Same flow as hookLatchOnCall, but for executor sinks.
        final String name = className.replace('/', '.');
        try {
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook server executor sink " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }
            byte[] wrapped = wrapServerExecutorSink(classfileBuffer, sinkEntry);
            // Unlike latch hooks, a sink class with no matching method always counts as a failure.
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook server executor sink "
                        + name + ": none of " + sinkEntry.methods + " found");
                return null;
            }
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook server executor sink " + name, t);
            return null;
        }
    }

    /** Reports the sink, the executor and its task (or null) to the gate at method entry. */
    static byte[] wrapServerExecutorSink(byte[] classfile, final ServerExecutorSinkEntry sinkEntry) {
        ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final boolean[] found = new boolean[] {false};
        final boolean[] alreadyHooked = new boolean[] {false};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Static methods are excluded because the injected code loads this from slot 0.
                if (mv == null
                        || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC
                        | Opcodes.ACC_NATIVE)) != 0
                        || !sinkEntry.methods.contains(name)
                        || descriptor == null) {
                    return mv;
                }
                // Example: noTaskDesc "()V" matches only a no-argument method; with null,
                // "(Ljava/lang/Runnable;J)V" matches while "(Ljava/util/concurrent/Callable;)V"
                // does not.
                boolean matches = sinkEntry.noTaskDesc != null
                        ? sinkEntry.noTaskDesc.equals(descriptor)
                        : descriptor.startsWith("(Ljava/lang/Runnable;");
                if (!matches) return mv;
                found[0] = true;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (!injected) {
                            injected = true;
                            super.visitLdcInsn(sinkEntry.sinkName);
                            // Slot 0 is this; slot 1 is the Runnable first parameter guaranteed by
                            // the descriptor check.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            if (sinkEntry.noTaskDesc == null) {
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                            } else {
                                // null keeps the three-argument gate descriptor when there is no
                                // task.
                                super.visitInsn(Opcodes.ACONST_NULL);
                            }
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "onServerExecutorSink",
                                    "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V",
                                    false);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname,
                                                String desc, boolean isInterface) {
                        if (opcode == Opcodes.INVOKESTATIC
                                && GATE.equals(owner)
                                && "onServerExecutorSink".equals(mname)) {
                            // Marks a class rewritten earlier so its bytes are returned as-is.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The entry call pushes three values before the gate pops them.
                        super.visitMaxs(Math.max(maxStack, 3), maxLocals);
                    }
                };
            }
        }, 0);

        if (!found[0]) return null;
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /** Constant-pool scan for references to async dispatchers or dispatch primitive methods. */
    private static boolean hasDispatchPrimitiveReference(byte[] classfile) {
        // Arrays under 16 bytes are rejected without parsing.
        if (classfile == null || classfile.length < 16) return false;
        try {
            ClassReader reader = new ClassReader(classfile);
            int itemCount = reader.getItemCount();
            char[] buf = new char[reader.getMaxStringLength()];
            for (int i = 1; i < itemCount; i++) {
                int offset = reader.getItem(i);
                if (offset == 0) continue;
                int tag = reader.readByte(offset - 1);
                // 7 = Class, 10 = Methodref, 11 = InterfaceMethodref
                if (tag == 7) {
                    String referenced = reader.readUTF8(offset, buf);
                    // Only the key set is consulted here; the mapped value is not used.
                    if (UNHOOKED_ASYNC_DISPATCHERS.containsKey(referenced)) return true;
                } else if (tag == 10 || tag == 11) {
                    String owner = reader.readClass(offset, buf);
                    Set<String> methods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                    if (methods != null) {
                        int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                        if (ntOffset > 0) {
                            String member = reader.readUTF8(ntOffset, buf);
                            // A method ref counts only when both its owner and its name are in the
                            // primitive table.
                            if (methods.contains(member)) return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            // If the constant pool cannot be scanned, assume a reference is present.
            return true;
        }
    }

    /** Hooks a Spring event multicaster's setTaskExecutor and records the changed class. */
    private byte[] hookSpringEventMulticaster(ClassLoader loader, String className,
                                              byte[] classfileBuffer) {
        String name = className.replace('/', '.');
        try {
            // Interfaces are skipped without marking a failure.
            if (isInterface(classfileBuffer)) return null;
            // Only loader visibility is checked here; unlike the other hooks, the module location
            // check is not applied.
            if (!seesGate(loader)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot inspect " + name
                        + ".setTaskExecutor: its class loader does not see fenvavik-sdk.jar");
                return null;
            }
            byte[] wrapped = wrapSpringEventMulticaster(classfileBuffer);
            // null means setTaskExecutor(Executor) was not found, which is reported as a failure.
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot inspect " + name
                        + ": setTaskExecutor(Executor) not found");
                return null;
            }
            // Records the class under its loader exactly as the other hooks do.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook " + name + ".setTaskExecutor", t);
            return null;
        }
    }

    /*
     * Rewrites and scans class bytecode with a shaded copy of ASM to find places where work leaves the
     * calling thread without passing through RequestGate, such as executors, futures, threads, timers,
     * messaging clients and reactive subscriptions. hookSpringFutureUtils scans the original bytes,
     * checks that the loader can reach the gate, and applies wrapExecutorCalls. It then rescans
     * whatever bytes it returns, and remembers each rewritten class under its loader. Each finding
     * goes through recordUnhookedAsyncDispatcher, which logs a dispatcher label only the first time it
     * is seen. The scanners also share two volatile failure flags, and many small predicates classify
     * call sites and method handles by owner, name and descriptor.
      */

    /**
     * Returns rewritten bytes, or null to keep the class as is, and records completeAsync as
     * unhooked whenever the routing call ends up missing. The sequence runs in a fixed order:
     * scan, then the access check, then the rewrite, then a rescan of the final bytes.
     */
    private byte[] hookSpringFutureUtils(ClassLoader loader, String className,
                                          ProtectionDomain protectionDomain,
                                          byte[] classfileBuffer) {
        // Dotted name, used only in the warning message.
        String name = className.replace('/', '.');
        try {
            // Interfaces are skipped before any scan, so they are never recorded.
            if (isInterface(classfileBuffer)) {
                return null;
            }
            // Scan the original bytes for unhooked async execution boundaries.
            scanUnhookedReferences(className, classfileBuffer, false, false);
            // Without access to the gate class the rewrite cannot be applied;
            // the class is left as it is and completeAsync is recorded as unhooked.
            if (!canAccessGate(loader, protectionDomain)) {
                // Separates a loader that can resolve the gate but is not allowed to reach it from
                // one that cannot see it at all.
                if (seesGate(loader)) {
                    jpmsGuardTriggered = true;
                } else {
                    asyncHookFailed = true;
                }
                recordUnhookedAsyncDispatcher(
                        "java.util.concurrent.CompletableFuture.completeAsync", className);
                return null;
            }
            // A null result means the rewrite produced no new bytes.
            byte[] updated = wrapExecutorCalls(classfileBuffer);
            if (updated == null) {
                // Without the routing call already present, nothing routes completeAsync through
                // the gate, so it is recorded as unhooked.
                if (!carriesFutureUtilsRewrite(classfileBuffer)) {
                    recordUnhookedAsyncDispatcher(
                            "java.util.concurrent.CompletableFuture.completeAsync", className);
                    return null;
                }
                // The class already carries the routing call from an earlier pass, so only the
                // primitives left in it are recorded.
                scanRemainingDispatchPrimitives(className, classfileBuffer);
                return null;
            }
            // Scans the rewritten bytes, not the originals, so only dispatch calls the rewrite
            // left in place get recorded.
            scanRemainingDispatchPrimitives(className, updated);
            // Transformers can run on several loading threads at once, and this lock guards the
            // plain WeakHashMap.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return updated;
        } catch (Throwable t) {
            asyncHookFailed = true;
            recordUnhookedAsyncDispatcher("java.util.concurrent.CompletableFuture.completeAsync",
                    className);
            LOGGER.log(Level.WARNING,
                    "Fenvavik dedup could not hook " + name, t);
            return null;
        }
    }

    /**
     * Rewrite {@code SimpleApplicationEventMulticaster} so that the gate is told about
     * the task executor: at the start of {@code setTaskExecutor} the new executor
     * argument, and at the start of {@code multicastEvent} the result of
     * {@code getTaskExecutor()}, is passed to
     * {@code RequestGate.noteSpringMulticasterTaskExecutor(Object)}.
     *
     * <p>Returns {@code null} when the class declares no matching
     * {@code setTaskExecutor}; returns {@code classfile} unchanged when the gate call
     * is already present from an earlier rewrite.</p>
     */
    static byte[] wrapSpringEventMulticaster(byte[] classfile) {
        // The reader is parsed once and passed to the writer, so unchanged methods and the
        // constant pool are copied instead of rebuilt.
        ClassReader reader = new ClassReader(classfile);
        // Flags 0 compute neither frames nor max stack. That is why visitMaxs raises the stack
        // itself, and why the injected code must stay branch-free at method entry so existing
        // stack map frames remain valid.
        ClassWriter writer = new ClassWriter(reader, 0);
        // Single-element arrays act as mutable flags that the anonymous visitors can set.
        final boolean[] found = new boolean[] { false };
        final boolean[] alreadyHooked = new boolean[] { false };
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, final String name,
                                             final String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature,
                        exceptions);
                // Abstract and native methods have no code to patch, and static methods have no
                // receiver in local 0 or executor in local 1, so all three pass through untouched.
                if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_STATIC)) != 0) {
                    return mv;
                }
                final boolean isSetExec = "setTaskExecutor".equals(name)
                        && "(Ljava/util/concurrent/Executor;)V".equals(descriptor);
                // Both multicastEvent overloads are hooked: the single-event one and the one that
                // also takes a ResolvableType.
                final boolean isMulticast = "multicastEvent".equals(name)
                        && ("(Lorg/springframework/context/ApplicationEvent;)V".equals(descriptor)
                        || ("(Lorg/springframework/context/ApplicationEvent;"
                        + "Lorg/springframework/core/ResolvableType;)V").equals(descriptor));
                if (!isSetExec && !isMulticast) {
                    return mv;
                }
                // Only setTaskExecutor decides whether a result is produced, so a class declaring
                // only multicastEvent gets null even though its visitor ran.
                if (isSetExec) {
                    found[0] = true;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (!injected) {
                            injected = true;
                            if (isSetExec) {
                                // the new executor argument (local 1)
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                            } else {
                                // the executor currently set, via the public getter
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                // Virtual dispatch on the multicaster type means a subclass that
                                // overrides getTaskExecutor reports its own executor.
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                                        SPRING_EVENT_MULTICASTER,
                                        "getTaskExecutor",
                                        "()Ljava/util/concurrent/Executor;", false);
                            }
                            // Consumes the single reference pushed above and returns void, so the
                            // stack is empty again when the method's own code begins.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "noteSpringMulticasterTaskExecutor",
                                    "(Ljava/lang/Object;)V", false);
                        }
                    }

                    // Detection happens while the method is being written, after visitCode has
                    // already injected a call, so the writer's output for an already hooked class
                    // would hold two gate calls.
                    @Override
                    public void visitMethodInsn(int opc, String owner, String mname,
                                                String desc, boolean itf) {
                        // A gate call already present means an earlier rewrite
                        // already hooked this method.
                        if (opc == Opcodes.INVOKESTATIC && GATE.equals(owner)
                                && "noteSpringMulticasterTaskExecutor".equals(mname)) {
                            // Any hooked method sets this, including a multicastEvent variant.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opc, owner, mname, desc, itf);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // Each injected sequence peaks at one stack slot: ALOAD 1 pushes one, and
                        // ALOAD 0 followed by the getter swaps one reference for another. The
                        // stack starts empty, so a maximum of 1 is enough.
                        super.visitMaxs(Math.max(maxStack, 1), maxLocals);
                    }
                };
            }
        }, 0);
        if (!found[0]) {
            return null;
        }
        // Returns the original bytes rather than the writer's output whenever a gate call was
        // found, which avoids the double call described above.
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /**
     * Set.add returns true only for a new label, so each dispatcher is logged once, naming the
     * first class that referenced it; later sources are not reported.
     */
    private static void recordUnhookedAsyncDispatcher(String dispatcher, String sourceClass) {
        if (SEEN_UNHOOKED_ASYNC_DISPATCHERS.add(dispatcher)) {
            // A null or empty source class is shown as "<unknown>" instead of throwing or printing
            // an empty name.
            String from = sourceClass == null || sourceClass.isEmpty()
                    ? "<unknown>" : sourceClass.replace('/', '.');
            LOGGER.log(Level.INFO, "Fenvavik dedup: observed reference to unhooked async dispatcher "
                    + dispatcher + " in " + from + "; declaring asyncExecutors=false");
        }
    }

    /** Whether the class already contains our {@code completeAsync} routing call. */
    private static boolean carriesFutureUtilsRewrite(final byte[] classfile) {
        // Null or obviously truncated buffers return false before ClassReader is asked to parse
        // them.
        if (classfile == null || classfile.length < 16) {
            return false;
        }
        final boolean[] found = new boolean[] {false};
        try {
            // A visitor with no delegate only inspects the code and builds nothing.
            new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            // Any descriptor counts; only the static owner and the name
                            // completeAsync are checked.
                            if (opcode == Opcodes.INVOKESTATIC && GATE.equals(owner)
                                    && "completeAsync".equals(mname)) {
                                found[0] = true;
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable ignored) {
            // Unparsable bytes count as not rewritten, so the caller records completeAsync as
            // unhooked.
            return false;
        }
        return found[0];
    }

    /** Records every call to a dispatch primitive that is still present in the class. */
    static void scanRemainingDispatchPrimitives(final String className, byte[] classfile) {
        // Null or truncated input is ignored silently, unlike a parse failure, which is recorded.
        if (classfile == null || classfile.length < 16) {
            return;
        }
        try {
            ClassReader reader = new ClassReader(classfile);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            // The lookup is by owner and then name, ignoring the descriptor. For
                            // example, a call whose owner and name appear in the map is recorded
                            // as "owner.with.dots.name".
                            Set<String> methods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                            if (methods != null && methods.contains(mname)) {
                                recordUnhookedAsyncDispatcher(
                                        owner.replace('/', '.') + "." + mname, className);
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable t) {
            // A failed scan sets the flag and records a pseudo-dispatcher named after the
            // exception, for example "scan-error:ArrayIndexOutOfBoundsException".
            asyncHookFailed = true;
            recordUnhookedAsyncDispatcher("scan-error:" + t.getClass().getSimpleName(), className);
        }
    }

    /**
     * Pass over a class's constant pool that records unhooked async dispatchers
     * referenced as classes, dotted string constants or method references (the
     * latter checked against the dispatch primitives or the JDK async HTTP methods,
     * depending on {@code checkDispatchPrimitives}), plus Thread and JDK dispatch
     * superclasses. When {@code includeRawConsumers} is true and the class references
     * a raw consumer owner, its code is walked for direct consumer calls.
     * Allowlisted classes skip the dispatcher checks.
     */
    private static void scanUnhookedReferences(String className, byte[] classfile,
                                                boolean includeRawConsumers,
                                                boolean checkDispatchPrimitives) {
        if (classfile == null || classfile.length < 16) {
            return;
        }
        // Computed once; the checks below consult it so allowlisted classes record no dispatchers.
        final boolean allowlisted = className != null
                && ALLOWLISTED_DISPATCH_CLASSES.contains(className);
        try {
            final ClassReader reader = new ClassReader(classfile);
            // The superclass checks run only in primitive mode and only for classes, since an
            // interface's super name is always Object.
            if (!allowlisted && checkDispatchPrimitives
                    && (reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
                final String superName = reader.getSuperName();
                if ("java/lang/Thread".equals(superName)) {
                    recordUnhookedAsyncDispatcher("java.lang.Thread subclass", className);
                } else if (JDK_DISPATCH_SUPERCLASSES.contains(superName)) {
                    recordUnhookedAsyncDispatcher(superName.replace('/', '.') + " subclass",
                            className);
                }
            }
            // ClassReader exposes constant-pool entries by index, which lets references be found
            // without walking every method body.
            int itemCount = reader.getItemCount();
            // Sized to the longest string in the pool, so readUTF8 and readClass can reuse one
            // buffer for every entry.
            char[] buf = new char[reader.getMaxStringLength()];
            boolean hasRawConsumerOwner = false;
            // Constant-pool indices start at 1; getItem gives 0 for unusable slots, such as the
            // second slot taken by a long or double.
            for (int i = 1; i < itemCount; i++) {
                int offset = reader.getItem(i);
                if (offset == 0) {
                    continue;
                }
                // The offset points just past the tag byte, so the tag is read one byte earlier;
                // 7, 8, 10 and 11 are the JVM's tags for Class, String, Methodref and
                // InterfaceMethodref.
                int tag = reader.readByte(offset - 1);
                if (tag == 7) {
                    // CONSTANT_Class
                    String cls = reader.readUTF8(offset, buf);
                    if (!allowlisted) {
                        String unhookedAsync = UNHOOKED_ASYNC_DISPATCHERS.get(cls);
                        if (unhookedAsync != null) {
                            recordUnhookedAsyncDispatcher(unhookedAsync, className);
                        }
                    }
                    if (includeRawConsumers && RAW_CONSUMER_OWNERS.contains(cls)) {
                        hasRawConsumerOwner = true;
                    }
                } else if (tag == 8) {
                    // CONSTANT_String: dotted class names, e.g. for reflective loading
                    if (!allowlisted) {
                        String literal = reader.readUTF8(offset, buf);
                        // Requires a dot after the first character. For example, "a.b.C" becomes
                        // "a/b/C" for the lookup, while ".x" and undotted strings are skipped.
                        if (literal != null && literal.indexOf('.') > 0) {
                            String slash = literal.replace('.', '/');
                            String unhookedAsync = UNHOOKED_ASYNC_DISPATCHERS.get(slash);
                            if (unhookedAsync != null) {
                                recordUnhookedAsyncDispatcher(unhookedAsync, className);
                            }
                        }
                    }
                } else if ((tag == 10 || tag == 11) && !allowlisted) {
                    // CONSTANT_Methodref / CONSTANT_InterfaceMethodref
                    String owner = reader.readClass(offset, buf);
                    // The flag selects which owner table is consulted, so each scan mode looks for
                    // a different set of method references.
                    Set<String> methods = checkDispatchPrimitives
                            ? DISPATCH_PRIMITIVE_METHODS.get(owner)
                            : JDK_ASYNC_HTTP_METHODS.get(owner);
                    if (methods != null) {
                        // The second u2 is the NameAndType index. The first field of that entry is
                        // the name index, so reading UTF8 at its offset gives the method name; the
                        // descriptor is never compared.
                        int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                        if (ntOffset > 0) {
                            String mname = reader.readUTF8(ntOffset, buf);
                            if (methods.contains(mname)) {
                                recordUnhookedAsyncDispatcher(
                                        owner.replace('/', '.') + "." + mname, className);
                            }
                        }
                    }
                }
            }
            // Without a raw consumer owner in the pool, which requires includeRawConsumers, the
            // code walk is skipped entirely.
            if (!hasRawConsumerOwner) {
                return;
            }
            // Second pass only for classes that reference a raw consumer owner:
            // record each direct consumer call site.
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            if (isDirectRawConsumerCall(owner, mname)) {
                                SEEN_UNHOOKED_CONSUMERS.add(
                                        owner.replace('/', '.') + "." + mname);
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable ignored) {
            // A class that cannot be scanned is left unrecorded.
        }
    }

    /**
     * Exact descriptor: only the one-argument void execute(Runnable) matches.
     */
    private static boolean isSingleArgExecutorExecute(String mname, String desc) {
        return "execute".equals(mname) && "(Ljava/lang/Runnable;)V".equals(desc);
    }

    /**
     * The prefix ends at the closing parenthesis, so any return type matches. For example,
     * "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;" is accepted, while a two-argument form
     * is not.
     */
    private static boolean isSingleArgExecutorSubmit(String mname, String desc) {
        return ("submit".equals(mname) || "submitListenable".equals(mname)
                || "submitCompletable".equals(mname))
                && (desc.startsWith("(Ljava/lang/Runnable;)")
                || desc.startsWith("(Ljava/util/concurrent/Callable;)"));
    }

    /**
     * Matches submit(Runnable, result) with any return type; no owner is checked.
     */
    private static boolean isTwoArgExecutorSubmit(String mname, String desc) {
        return "submit".equals(mname) && desc.startsWith("(Ljava/lang/Runnable;Ljava/lang/Object;)");
    }

    /**
     * Restricted to ForkJoinPool and to a single ForkJoinTask argument; its Runnable and Callable
     * overloads go through the general executor checks instead.
     */
    private static boolean isForkJoinTaskSubmission(String owner, String mname, String desc) {
        return "java/util/concurrent/ForkJoinPool".equals(owner)
                && ("execute".equals(mname) || "submit".equals(mname))
                && desc.startsWith("(Ljava/util/concurrent/ForkJoinTask;)");
    }

    /** schedule, scheduleAtFixedRate, scheduleWithFixedDelay and invokeAny submissions. */
    private static boolean isUntrackedScheduleOrInvokeAny(String mname, String desc) {
        // The prefixes leave the parameter list open, so schedule(Runnable, long, TimeUnit), with
        // descriptor "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)...", matches on any
        // owner.
        if ("schedule".equals(mname)
                && (desc.startsWith("(Ljava/lang/Runnable;")
                || desc.startsWith("(Ljava/util/concurrent/Callable;"))) {
            return true;
        }
        if (("scheduleAtFixedRate".equals(mname) || "scheduleWithFixedDelay".equals(mname))
                && desc.startsWith("(Ljava/lang/Runnable;")) {
            return true;
        }
        // invokeAny matches with just a Collection or with a timeout and TimeUnit, and with any
        // return type.
        return "invokeAny".equals(mname)
                && (desc.startsWith("(Ljava/util/Collection;)")
                || desc.startsWith("(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)"));
    }

    /**
     * Both the full descriptor and the XnioExecutor$Key return type must match exactly.
     */
    private static boolean isXnioDelayedExecute(String mname, String desc) {
        return ("executeAfter".equals(mname) || "executeAtInterval".equals(mname))
                && "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Lorg/xnio/XnioExecutor$Key;"
                .equals(desc);
    }

    /**
     * Covers both delay and period overloads through the open prefix, but only with Timer as the
     * owner.
     */
    private static boolean isTimerSchedule(String owner, String mname, String desc) {
        return "java/util/Timer".equals(owner)
                && ("schedule".equals(mname) || "scheduleAtFixedRate".equals(mname))
                && desc.startsWith("(Ljava/util/TimerTask;");
    }

    /**
     * The owner is ignored. Any virtual or interface addCallback whose first parameter type lies
     * in Spring's util.concurrent package matches.
     */
    private static boolean isSpringListenableFutureCallback(int opcode, String owner, String mname,
                                                            String desc) {
        return (opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKEVIRTUAL)
                && "addCallback".equals(mname) && desc != null
                && desc.startsWith("(Lorg/springframework/util/concurrent/");
    }

    private static boolean isSubmissionPublisherCall(String owner, String mname) {
        return "java/util/concurrent/SubmissionPublisher".equals(owner)
                && ("submit".equals(mname) || "offer".equals(mname));
    }

    /**
     * Owner and method name are checked independently, so any listed enqueue name on any listed
     * queue owner matches.
     */
    private static boolean isBlockingQueueEnqueue(String owner, String mname) {
        return BLOCKING_QUEUE_OWNERS.contains(owner) && BLOCKING_QUEUE_ENQUEUE_METHODS.contains(mname);
    }

    /** Send calls on Kafka, AMQP, JMS, Spring Cloud Stream and Reactor Kafka producers. */
    private static boolean isMessagingProducerCall(String owner, String mname) {
        // Null guard, because method-handle data can reach this through isAsyncMethodRefTarget.
        if (owner == null || mname == null) {
            return false;
        }
        // Each owner group has its own method names, so, for example, convertAndSend counts for
        // RabbitTemplate but not for KafkaTemplate.
        if ("org/springframework/kafka/core/KafkaTemplate".equals(owner)
                || "org/springframework/kafka/core/KafkaOperations".equals(owner)) {
            return "send".equals(mname) || "sendDefault".equals(mname);
        }
        if ("org/apache/kafka/clients/producer/KafkaProducer".equals(owner)
                || "org/apache/kafka/clients/producer/Producer".equals(owner)) {
            return "send".equals(mname);
        }
        if ("org/springframework/amqp/rabbit/core/RabbitTemplate".equals(owner)
                || "org/springframework/amqp/rabbit/core/RabbitOperations".equals(owner)
                || "org/springframework/amqp/core/AmqpTemplate".equals(owner)) {
            return "send".equals(mname) || "convertAndSend".equals(mname)
                    || "convertSendAndReceive".equals(mname);
        }
        if ("org/springframework/jms/core/JmsTemplate".equals(owner)
                || "org/springframework/jms/core/JmsOperations".equals(owner)
                || "org/springframework/jms/core/JmsMessagingTemplate".equals(owner)) {
            return "send".equals(mname) || "convertAndSend".equals(mname)
                    || "sendAndReceive".equals(mname) || "convertSendAndReceive".equals(mname);
        }
        if ("org/springframework/cloud/stream/function/StreamBridge".equals(owner)) {
            return "send".equals(mname);
        }
        if ("reactor/kafka/sender/KafkaSender".equals(owner)) {
            return "send".equals(mname) || "createOutbound".equals(mname);
        }
        return false;
    }

    /**
     * addListener matches on any owner, but only with the exact (Runnable, Executor) void
     * descriptor.
     */
    private static boolean isGuavaAsyncCall(int opcode, String owner, String mname, String desc) {
        if ((opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKEVIRTUAL)
                && "addListener".equals(mname)
                && "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V".equals(desc)) {
            return true;
        }
        // The static Futures helpers match on name alone, covering every overload.
        return opcode == Opcodes.INVOKESTATIC
                && "com/google/common/util/concurrent/Futures".equals(owner)
                && ("addCallback".equals(mname) || "transform".equals(mname)
                || "transformAsync".equals(mname) || "catching".equals(mname)
                || "catchingAsync".equals(mname));
    }

    /**
     * Only these three Reactor types count; a subscribe on any other publisher type does not
     * match.
     */
    private static boolean isReactorSubscribe(String owner, String mname) {
        return "subscribe".equals(mname)
                && ("reactor/core/publisher/Mono".equals(owner)
                || "reactor/core/publisher/Flux".equals(owner)
                || "reactor/core/publisher/ParallelFlux".equals(owner));
    }

    /** Kafka poll, RabbitMQ basicConsume and JMS receive/setMessageListener calls. */
    private static boolean isDirectRawConsumerCall(String owner, String mname) {
        // Only the owners are checked, so every poll overload on KafkaConsumer or Consumer counts.
        if ("poll".equals(mname)
                && ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(owner)
                || "org/apache/kafka/clients/consumer/Consumer".equals(owner))) {
            return true;
        }
        if ("basicConsume".equals(mname) && "com/rabbitmq/client/Channel".equals(owner)) {
            return true;
        }
        // Both the javax and jakarta JMS namespaces are accepted.
        return ("receive".equals(mname) || "setMessageListener".equals(mname))
                && ("javax/jms/MessageConsumer".equals(owner)
                || "jakarta/jms/MessageConsumer".equals(owner));
    }

    /**
     * Method references to execute or submit on these Spring executors are excluded from the
     * executor checks below.
     */
    private static boolean isHookedSpringMethodRefOwner(String owner) {
        return "org/springframework/core/task/SimpleAsyncTaskExecutor".equals(owner)
                || "org/springframework/core/task/support/TaskExecutorAdapter".equals(owner)
                || "org/springframework/scheduling/concurrent/SimpleAsyncTaskScheduler".equals(owner)
                || "org/springframework/scheduling/concurrent/ThreadPoolTaskExecutor".equals(owner)
                || "org/springframework/scheduling/concurrent/ThreadPoolTaskScheduler".equals(owner)
                || "org/springframework/scheduling/concurrent/ConcurrentTaskExecutor".equals(owner);
    }

    /**
     * Static, constructor and field handles are excluded, because the executor checks expect a
     * receiver.
     */
    private static boolean isInstanceMethodHandle(Handle h) {
        int tag = h.getTag();
        return tag == Opcodes.H_INVOKEVIRTUAL || tag == Opcodes.H_INVOKEINTERFACE
                || tag == Opcodes.H_INVOKESPECIAL;
    }

    /**
     * A reference such as executor::execute matches only with the exact Runnable descriptor and a
     * non-excluded owner.
     */
    private static boolean isExecutorExecuteMethodRefTarget(Handle h) {
        return isInstanceMethodHandle(h) && !isHookedSpringMethodRefOwner(h.getOwner())
                && isSingleArgExecutorExecute(h.getName(), h.getDesc());
    }

    private static boolean isExecutorSubmitMethodRefTarget(Handle h) {
        return isInstanceMethodHandle(h) && !isHookedSpringMethodRefOwner(h.getOwner())
                && (isSingleArgExecutorSubmit(h.getName(), h.getDesc())
                || isTwoArgExecutorSubmit(h.getName(), h.getDesc()));
    }

    /** Whether a method handle targets one of the known asynchronous dispatch methods. */
    private static boolean isAsyncMethodRefTarget(Handle h) {
        String owner = h.getOwner();
        String mname = h.getName();
        String desc = h.getDesc();
        // These four checks run first and ignore the CompletableFuture and CompletionStage tables
        // below.
        if (isUntrackedScheduleOrInvokeAny(mname, desc) || isTimerSchedule(owner, mname, desc)
                || isXnioDelayedExecute(mname, desc) || isForkJoinTaskSubmission(owner, mname, desc)) {
            return true;
        }
        // The static entry points match on any descriptor, while instance methods must hit an
        // exact descriptor in one of the two tables.
        if ("java/util/concurrent/CompletableFuture".equals(owner)) {
            if ("runAsync".equals(mname) || "supplyAsync".equals(mname)
                    || "completeAsync".equals(mname)) {
                return true;
            }
            Set<String> asyncDescs = CF_ASYNC_INSTANCE_METHODS.get(mname);
            if (asyncDescs != null && asyncDescs.contains(desc)) {
                return true;
            }
            Set<String> syncDescs = CF_SYNC_INSTANCE_METHODS.get(mname);
            if (syncDescs != null && syncDescs.contains(desc)) {
                return true;
            }
        }
        // CompletionStage has its own tables, so an interface reference is matched separately from
        // one on CompletableFuture.
        if ("java/util/concurrent/CompletionStage".equals(owner)) {
            Set<String> asyncDescs = CS_ASYNC_INSTANCE_METHODS.get(mname);
            if (asyncDescs != null && asyncDescs.contains(desc)) {
                return true;
            }
            Set<String> syncDescs = CS_SYNC_INSTANCE_METHODS.get(mname);
            if (syncDescs != null && syncDescs.contains(desc)) {
                return true;
            }
        }
        // Any owner counts, as long as the method is a no-argument fork returning ForkJoinTask.
        if ("fork".equals(mname) && "()Ljava/util/concurrent/ForkJoinTask;".equals(desc)) {
            return true;
        }
        // By operator precedence, this is Thread with either start()V or
        // startVirtualThread(Runnable).
        if ("java/lang/Thread".equals(owner)
                && ("start".equals(mname) && "()V".equals(desc)
                || "startVirtualThread".equals(mname)
                && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc))) {
            return true;
        }
        // start(Runnable) returning Thread matches on any owner, so builder-style thread starters
        // are caught as well.
        if ("start".equals(mname) && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
            return true;
        }
        // The Spring addCallback check repeats isSpringListenableFutureCallback without the opcode
        // test, since a handle carries a tag rather than an opcode.
        if (isSubmissionPublisherCall(owner, mname) || isBlockingQueueEnqueue(owner, mname)
                || isMessagingProducerCall(owner, mname)
                || ("addCallback".equals(mname) && desc != null
                && desc.startsWith("(Lorg/springframework/util/concurrent/"))) {
            return true;
        }
        return isReactorSubscribe(owner, mname);
    }

    /** "thenApply" becomes "stageThenApply". */
    private static String stageHelperName(String mname) {
        // Assumes a non-empty name, since charAt(0) throws on an empty string; for example,
        // "whenComplete" becomes "stageWhenComplete".
        return "stage" + Character.toUpperCase(mname.charAt(0)) + mname.substring(1);
    }

    /*
     * Rewrites application bytecode with ASM so that hand-offs of work to other threads either go
     * through RequestGate or are reported to it. wrapExecutorCalls skips interfaces and classes with
     * no executor reference. For the rest it wraps every method visitor and looks at each method call
     * and invokedynamic. A matching call is handled in one of three ways: it is replaced by a static
     * gate method that takes the receiver as its first parameter; it is kept but surrounded by gate
     * notifications; or it is passed through unchanged. The static lookup tables and the seen-consumer
     * set are shared by every rewrite, while a per-class changed flag and a per-method extraStack
     * counter decide whether bytes are returned and how far max stack grows.
      */

    /**
     * Rewrites executor, future, timer and thread calls in {@code classfile} so they route through
     * {@link RequestGate}, or flags them as untracked asynchronous work. Returns {@code null} when the
     * class is an interface, has no executor reference, or nothing was rewritten.
     */
    static byte[] wrapExecutorCalls(byte[] classfile) {
        ClassReader reader = new ClassReader(classfile);
        // Interfaces are returned unchanged before any writer is built.
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            return null;
        }
        // A cheap scan that lets classes with no executor reference skip the full rewrite pass.
        if (!hasExecutorReference(reader)) {
            return null;
        }
        // Built from the reader so the constant pool is copied over. Flags 0 means ASM computes
        // neither max stack nor frames, so visitMaxs adds extraStack by hand. No injected sequence
        // branches or changes the net stack height, so the existing stack map frames stay valid.
        ClassWriter writer = new ClassWriter(reader, 0);
        // A one-element array so the anonymous visitors can set it; it shadows the instance field
        // of the same name and only decides whether any bytes are returned.
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // If a downstream visitor drops the method, there is nothing to wrap.
                if (mv == null) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    // Extra operand stack slots needed by the injected instructions; added in visitMaxs.
                    private int extraStack;

                    // Keeps the maximum, not the sum, because each injected sequence releases its
                    // extra slots before the next original instruction runs. For example, a method
                    // with one one-slot injection and one two-slot injection needs only two extra
                    // slots.
                    private void ensureExtraStack(int needed) {
                        if (extraStack < needed) {
                            extraStack = needed;
                        }
                    }

                    // Pushes the label and calls noteUntrackedAsync(String) ahead of the original
                    // call, which is still emitted later. The net stack change is zero, with one
                    // extra slot at peak.
                    private void emitUntrackedFlag(String reason) {
                        changed[0] = true;
                        ensureExtraStack(1);
                        super.visitLdcInsn(reason);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteUntrackedAsync",
                                "(Ljava/lang/String;)V", false);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String indyName, String indyDesc, Handle bsm, Object... bsmArgs) {
                        // Scans the bootstrap arguments for method handles. The first handle that
                        // matches one of the checks adds one gate call and ends the scan, so each
                        // invokedynamic gets at most one note. The original instruction is always
                        // emitted afterwards.
                        if (bsmArgs != null) {
                            for (Object arg : bsmArgs) {
                                if (arg instanceof Handle) {
                                    Handle h = (Handle) arg;
                                    boolean execRef = ServerEntries.isExecutorExecuteMethodRefTarget(h);
                                    // submit is tested only when the handle is not an execute
                                    // target, so a handle that matches both is treated as execute.
                                    boolean submitRef = !execRef && ServerEntries.isExecutorSubmitMethodRefTarget(h);
                                    if (execRef || submitRef) {
                                        Type[] indyArgs = Type.getArgumentTypes(indyDesc);
                                        // A bound method reference captures its receiver as the single indy argument.
                                        boolean isBoundMethodRef = bsm != null
                                                && "java/lang/invoke/LambdaMetafactory".equals(bsm.getOwner())
                                                && indyArgs.length == 1 && indyArgs[0].getSort() == Type.OBJECT;
                                        // Captured arguments are already on the stack before
                                        // invokedynamic runs. DUP copies the bound receiver, the
                                        // gate consumes the copy, and the capture is left intact
                                        // for the lambda factory.
                                        if (isBoundMethodRef) {
                                            changed[0] = true;
                                            ensureExtraStack(1);
                                            super.visitInsn(Opcodes.DUP);
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                    execRef ? "noteIfUntrackedExecutorMethodRef"
                                                    : "noteIfUntrackedSubmitMethodRef", "(Ljava/lang/Object;)V", false);
                                            break;
                                        }
                                        // For unbound references, or for captures of another
                                        // shape, only the handle's owner is known. An LDC class
                                        // constant is therefore passed in place of an instance.
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        super.visitLdcInsn(Type.getObjectType(h.getOwner()));
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                execRef ? "noteIfUntrackedExecutorClass" : "noteIfUntrackedSubmitClass",
                                                "(Ljava/lang/Class;)V", false);
                                        break;
                                    }
                                    if (ServerEntries.isAsyncMethodRefTarget(h)) {
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        // Label example: owner "a/b/C" and name "run" yield
                                        // "untracked-async:method-ref:a.b.C.run".
                                        super.visitLdcInsn("untracked-async:method-ref:"
                                                + h.getOwner().replace('/', '.') + "." + h.getName());
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteUntrackedAsyncMethodRef", "(Ljava/lang/String;)V", false);
                                        break;
                                    }
                                }
                            }
                        }
                        super.visitInvokeDynamicInsn(indyName, indyDesc, bsm, bsmArgs);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname, String desc,
                            boolean isInterface) {
                        // Only records the call and does not set changed, so this alone never
                        // causes a class to be rewritten; the checks below still run for the same
                        // instruction.
                        if (ServerEntries.isDirectRawConsumerCall(owner, mname)) {
                            ServerEntries.SEEN_UNHOOKED_CONSUMERS.add(owner.replace('/', '.') + "." + mname);
                        }
                        // Each redirect of this kind swaps the original instruction for a static
                        // gate method whose descriptor is the original with the receiver type
                        // prepended. The receiver and arguments already on the stack then match
                        // without any shuffling, and the original call is no longer emitted.
                        if (opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/Executor".equals(owner)
                                || "java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                && "execute".equals(mname) && "(Ljava/lang/Runnable;)V".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "execute",
                                    "(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V", false);
                            return;
                        }
                        // Virtual calls on the concrete executor classes go to the same helper;
                        // the receiver is a subtype of Executor, so the verifier accepts it as the
                        // first parameter.
                        if (opcode == Opcodes.INVOKEVIRTUAL && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner)) && "execute".equals(mname)
                                && "(Ljava/lang/Runnable;)V".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "execute",
                                    "(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V", false);
                            return;
                        }
                        // By operator precedence this means interface calls on the two service
                        // interfaces or virtual calls on the four concrete classes. A submit or
                        // invokeAny descriptor not listed below falls through to the later checks.
                        if (opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner))) {
                            if ("submit".equals(mname)) {
                                if ("(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                                if ("(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                                if ("(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                            }
                            if ("invokeAny".equals(mname) && ("(Ljava/util/Collection;)Ljava/lang/Object;".equals(desc)
                                    || "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // desc.substring(1) drops the opening parenthesis, so
                                // "(Ljava/util/Collection;)Ljava/lang/Object;" becomes
                                // "(Ljava/util/concurrent/ExecutorService;Ljava/util/Collection;)Ljava/lang/Object;".
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "invokeAny",
                                        "(Ljava/util/concurrent/ExecutorService;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if ((opcode == Opcodes.INVOKEINTERFACE && "java/util/concurrent/ScheduledExecutorService".equals(owner)
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner))
                                && ("schedule".equals(mname)
                                && "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc) || "schedule".equals(mname)
                                && "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc) || ("scheduleAtFixedRate".equals(mname)
                                || "scheduleWithFixedDelay".equals(mname))
                                && "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc))) {
                            changed[0] = true;
                            // The gate helper reuses the original name. For example,
                            // scheduleWithFixedDelay(Runnable,long,long,TimeUnit) maps to a static
                            // scheduleWithFixedDelay that takes the ScheduledExecutorService
                            // first.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                    "(Ljava/util/concurrent/ScheduledExecutorService;" + desc.substring(1), false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && ("java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner))
                                && "remove".equals(mname) && "(Ljava/lang/Runnable;)Z".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "remove",
                                    "(Ljava/util/concurrent/ThreadPoolExecutor;Ljava/lang/Runnable;)Z", false);
                            return;
                        }
                        if ((opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner))) && "shutdownNow".equals(mname)
                                && "()Ljava/util/List;".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "shutdownNow",
                                    "(Ljava/util/concurrent/ExecutorService;)Ljava/util/List;", false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKESTATIC && "java/util/concurrent/CompletableFuture".equals(owner)) {
                            if ("runAsync".equals(mname)
                                    && ("(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;".equals(desc)
                                    || "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // Static factories already take every operand as an argument, so
                                // the descriptor is kept as is and only the owner changes to the
                                // gate.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "runAsync", desc, false);
                                return;
                            }
                            if ("supplyAsync".equals(mname)
                                    && ("(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc)
                                    || "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "supplyAsync", desc, false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/util/concurrent/CompletableFuture".equals(owner)) {
                            if ("completeAsync".equals(mname)
                                    && ("(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc)
                                    || "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // completeAsync is an instance method, so the future receiver
                                // becomes the first parameter, just as in the table-driven cases
                                // below.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "completeAsync",
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                            // The async and sync tables lead to the same rewrite: the same method
                            // name on the gate, with the CompletableFuture receiver prepended.
                            Set<String> descs = ServerEntries.CF_ASYNC_INSTANCE_METHODS.get(mname);
                            if (descs != null && descs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                            Set<String> syncDescs = ServerEntries.CF_SYNC_INSTANCE_METHODS.get(mname);
                            if (syncDescs != null && syncDescs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEINTERFACE && "java/util/concurrent/CompletionStage".equals(owner)) {
                            Set<String> descs = ServerEntries.CS_ASYNC_INSTANCE_METHODS.get(mname);
                            if (descs != null && descs.contains(desc)) {
                                changed[0] = true;
                                // Unlike the CompletableFuture cases, the gate method name is
                                // derived through stageHelperName, while the receiver is still
                                // prepended as a CompletionStage.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                        ServerEntries.stageHelperName(mname),
                                        "(Ljava/util/concurrent/CompletionStage;" + desc.substring(1), false);
                                return;
                            }
                            Set<String> syncDescs = ServerEntries.CS_SYNC_INSTANCE_METHODS.get(mname);
                            if (syncDescs != null && syncDescs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                        ServerEntries.stageHelperName(mname),
                                        "(Ljava/util/concurrent/CompletionStage;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/util/Timer".equals(owner)) {
                            if ("schedule".equals(mname) && ("(Ljava/util/TimerTask;J)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;)V".equals(desc)
                                    || "(Ljava/util/TimerTask;JJ)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;J)V".equals(desc))) {
                                changed[0] = true;
                                // All four schedule overloads share timerSchedule; the overloads
                                // are distinguished only by the descriptor, which keeps its
                                // original arguments after the Timer.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "timerSchedule",
                                        "(Ljava/util/Timer;" + desc.substring(1), false);
                                return;
                            }
                            if ("scheduleAtFixedRate".equals(mname) && ("(Ljava/util/TimerTask;JJ)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;J)V".equals(desc))) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "timerScheduleAtFixedRate",
                                        "(Ljava/util/Timer;" + desc.substring(1), false);
                                return;
                            }
                            if ("cancel".equals(mname) && "()V".equals(desc)) {
                                changed[0] = true;
                                ensureExtraStack(1);
                                // Keep the timer on the stack so the gate learns it was cancelled.
                                super.visitInsn(Opcodes.DUP);
                                // The original cancel is kept here: the copied timer stays under
                                // the receiver, survives the void call, and is then consumed by
                                // noteTimerCancelled. If cancel throws, the gate is not told.
                                super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteTimerCancelled",
                                        "(Ljava/util/Timer;)V", false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/lang/Thread".equals(owner) && "start".equals(mname)
                                && "()V".equals(desc)) {
                            changed[0] = true;
                            // Thread.start itself is dropped, so the thread is started only if
                            // startThread starts it.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "startThread",
                                    "(Ljava/lang/Thread;)V", false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKESTATIC && "java/lang/Thread".equals(owner)
                                && "startVirtualThread".equals(mname)
                                && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
                            changed[0] = true;
                            ensureExtraStack(2);
                            // The factory call is kept and the returned Thread is duplicated. The
                            // gate consumes the copy and the label, leaving the original result
                            // for the caller. The peak extra is two slots: the copy plus the
                            // label.
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                            super.visitInsn(Opcodes.DUP);
                            super.visitLdcInsn("untracked-async:virtual-thread");
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "trackUntrackedThread",
                                    "(Ljava/lang/Object;Ljava/lang/String;)V", false);
                            return;
                        }
                        // Every call except start(Runnable)Thread through INVOKEINTERFACE or
                        // INVOKEVIRTUAL enters this branch; those start calls drop to the thread
                        // tracking at the end. Inside the branch, the original call is emitted at
                        // the bottom unless a case returns earlier.
                        if (opcode != Opcodes.INVOKEINTERFACE && opcode != Opcodes.INVOKEVIRTUAL || !"start".equals(mname)
                                || !"(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
                            // The checks run in order and the first match wins; each flag is
                            // emitted just before the original call.
                            if (ServerEntries.isGuavaAsyncCall(opcode, owner, mname, desc)) {
                                emitUntrackedFlag("untracked-async:guava-future");
                            } else if (ServerEntries.isSpringListenableFutureCallback(opcode, owner, mname, desc)) {
                                emitUntrackedFlag("untracked-async:spring-listenable-future");
                            } else if (ServerEntries.isSubmissionPublisherCall(owner, mname)) {
                                emitUntrackedFlag("untracked-async:submission-publisher");
                            } else if (ServerEntries.isBlockingQueueEnqueue(owner, mname)) {
                                emitUntrackedFlag("untracked-async:blocking-queue");
                            } else if (ServerEntries.isMessagingProducerCall(owner, mname)) {
                                emitUntrackedFlag("untracked-async:messaging-produce");
                            } else if (opcode != Opcodes.INVOKEINTERFACE && opcode != Opcodes.INVOKEVIRTUAL
                                    || (!"java/util/Queue".equals(owner)
                                    || !"offer".equals(mname) && !"add".equals(mname)
                                    || !"(Ljava/lang/Object;)Z".equals(desc)) && (!"java/util/Deque".equals(owner)
                                    || (!"offer".equals(mname) && !"add".equals(mname) && !"offerFirst".equals(mname)
                                    && !"offerLast".equals(mname) || !"(Ljava/lang/Object;)Z".equals(desc))
                                    && (!"addFirst".equals(mname) && !"addLast".equals(mname) && !"push".equals(mname)
                                    || !"(Ljava/lang/Object;)V".equals(desc))) && (!"java/util/Collection".equals(owner)
                                    || !"add".equals(mname) || !"(Ljava/lang/Object;)Z".equals(desc))) {
                                // Static and special calls reach this point only through the first
                                // part of the condition above, and they are passed through
                                // unchanged.
                                if (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) {
                                    // These checks look only at name and descriptor, so the
                                    // receiver may be any type; it reaches the gate as Object.
                                    if (ServerEntries.isSingleArgExecutorExecute(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // receiver, arg -> receiver, arg, receiver
                                        super.visitInsn(Opcodes.DUP2);
                                        super.visitInsn(Opcodes.POP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedExecutor", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isSingleArgExecutorSubmit(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        super.visitInsn(Opcodes.DUP2);
                                        super.visitInsn(Opcodes.POP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedSubmit", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isTwoArgExecutorSubmit(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // receiver, a1, a2 -> receiver, a1, a2, receiver
                                        super.visitInsn(Opcodes.DUP2_X1);
                                        super.visitInsn(Opcodes.POP2);
                                        // DUP_X2 copies the receiver back under the two arguments,
                                        // restoring the original layout with a copy on top for the
                                        // gate.
                                        super.visitInsn(Opcodes.DUP_X2);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedSubmit", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isForkJoinTaskSubmission(owner, mname, desc)) {
                                        emitUntrackedFlag("untracked-async:forkjoin-task");
                                    } else if (ServerEntries.isTimerSchedule(owner, mname, desc)) {
                                        emitUntrackedFlag("untracked-async:timer");
                                    } else if (ServerEntries.isXnioDelayedExecute(mname, desc)) {
                                        emitUntrackedFlag("untracked-async:xnio-execute-after");
                                    } else if (ServerEntries.isUntrackedScheduleOrInvokeAny(mname, desc)) {
                                        // A schedule call that returns ScheduledFuture keeps the
                                        // call and hands a copy of the returned future to the gate
                                        // with its label. invokeAny and other schedule shapes get
                                        // only a flag before the call.
                                        if (!"invokeAny".equals(mname)
                                                && desc.endsWith(")Ljava/util/concurrent/ScheduledFuture;")) {
                                            changed[0] = true;
                                            ensureExtraStack(2);
                                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                            super.visitInsn(Opcodes.DUP);
                                            super.visitLdcInsn("untracked-async:schedule");
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                    "trackUntrackedFuture", "(Ljava/lang/Object;Ljava/lang/String;)V",
                                                    false);
                                            return;
                                        }
                                        // The label is "untracked-async:invokeAny" for invokeAny
                                        // and "untracked-async:schedule" for anything else that
                                        // matched.
                                        emitUntrackedFlag("untracked-async:"
                                                + ("invokeAny".equals(mname) ? "invokeAny" : "schedule"));
                                    } else if ("fork".equals(mname)
                                            && "()Ljava/util/concurrent/ForkJoinTask;".equals(desc)) {
                                        emitUntrackedFlag("untracked-async:fork");
                                    } else if (ServerEntries.isReactorSubscribe(owner, mname)) {
                                        emitUntrackedFlag("untracked-async:reactor-subscribe");
                                    } else if (opcode == Opcodes.INVOKEVIRTUAL && "start".equals(mname)
                                            && "()V".equals(desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        super.visitInsn(Opcodes.DUP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteIfThread",
                                                "(Ljava/lang/Object;)V", false);
                                    } else if (opcode == Opcodes.INVOKEVIRTUAL && "cancel".equals(mname)
                                            && "()Z".equals(desc)) {
                                        // Stack trace for a task t: DUP gives t,t; cancel gives
                                        // t,r; DUP_X1 gives r,t,r; the gate consumes t and r,
                                        // leaving r for the caller as before.
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // task -> result, with the task passed alongside the result to the gate
                                        super.visitInsn(Opcodes.DUP);
                                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                        super.visitInsn(Opcodes.DUP_X1);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteTimerTaskCancelResult", "(Ljava/lang/Object;Z)V", false);
                                        return;
                                    }
                                }
                            } else {
                                // For a generic collection insert the stack changes from receiver,
                                // element to receiver, element, receiver. noteIfBlockingQueue gets
                                // the receiver as Object, and the insert itself is kept.
                                changed[0] = true;
                                ensureExtraStack(2);
                                super.visitInsn(Opcodes.DUP2);
                                super.visitInsn(Opcodes.POP);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteIfBlockingQueue",
                                        "(Ljava/lang/Object;)V", false);
                            }
                            // Shared pass-through: every path in this branch that did not return,
                            // flagged or not, ends by emitting the original call unchanged.
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                            return;
                        }
                        // Thread.Builder-style start(Runnable): track the returned thread.
                        changed[0] = true;
                        // Any owner qualifies, so a start(Runnable)Thread on any type is tracked.
                        // The call is kept, and the peak extra is two slots, for the copy and the
                        // label.
                        ensureExtraStack(2);
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                        super.visitInsn(Opcodes.DUP);
                        super.visitLdcInsn("untracked-async:thread-builder");
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "trackUntrackedThread",
                                "(Ljava/lang/Object;Ljava/lang/String;)V", false);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // Without this, the declared max stack would not cover the injected copies
                        // and labels, and the verifier would reject the method.
                        super.visitMaxs(maxStack + extraStack, maxLocals);
                    }
                };
            }
        }, 0);
        // null means nothing was rewritten, matching the ClassFileTransformer convention for
        // unchanged classes; the writer's bytes are produced only when some instruction changed.
        return changed[0] ? writer.toByteArray() : null;
    }

    /*
     * Rewrites a class's bytes with ASM so that chosen entry methods run between calls to a gate
     * class. wrap feeds the class through a Wrapper, which moves each matching method's body to a
     * private synthetic method with a prefixed name and records it; at visitEnd it adds a method under
     * the original name that calls the gate, invokes the moved body, and calls the gate again on both
     * the normal and the exceptional exit. Request entries use RequestGate.enter and exit, job entries
     * use JobGate given the receiver and job name, and async entries pass their Runnable or Callable
     * through RequestGate.hand and bracket the call with tracked-dispatch calls. The writer computes
     * no frames or max sizes, so each added method supplies its own.
      */

    /**
     * One server's entry of a single kind (requests, a named job's runs, or async hand-offs), with
     * phrases describing it.
     */
    private static final class Entry {
        /** The server this entry belongs to. */
        private final String server;

        /** A scheduled job's name, or {@code null} for request entries. */
        private final String job;

        /** Whether this entry's methods hand off async tasks. */
        private final boolean async;

        /** The names of the entry methods. */
        private final Set<String> methods;

        private Entry(String server, String job, boolean async, Set<String> methods) {
            this.server = server;
            this.job = job;
            this.async = async;
            this.methods = Collections.unmodifiableSet(methods);
        }

        /** What this server's entry methods are. */
        private String what() {
            // Async wins over job: a server "web" with async set reads "web's async tasks"
            // whatever job holds, and with neither set reads "web's requests".
            return server + (async ? "'s async tasks"
                    : job == null ? "'s requests" : "'s job runs");
        }

        /** What counting this entry does. */
        private String effect(boolean requests) {
            String jobs = "a task a scheduled job's run hands off counts as that run, "
                    + "so a test whose window it runs in is marked contaminated in its record";
            // With async and requests both set, the request-waiting phrase and the job phrase are
            // joined; async alone gives only the job phrase, and otherwise a null job picks the
            // request phrase.
            return async ? requests
                            ? "a test's END waits for the tasks its requests hand off to finish, "
                            + "as for the requests, and " + jobs
                            : jobs
                    : job == null ? "a test's END waits for them to finish"
                    : "a test whose window a run overlaps is marked contaminated in its record, "
                            + "and Fenvavik does not judge it";
        }

        /** What is lost without counting this entry. */
        private String lost(boolean requests) {
            String jobs = "a test is not marked contaminated when work a scheduled job hands off "
                    + "runs in its window";
            return async ? requests
                            ? "a test's END reads its hits without waiting for the tasks its "
                            + "requests hand off, and " + jobs
                            : jobs
                    : job == null ? "a test's END reads its hits without waiting for its requests to finish"
                    : "a test a job runs in is not marked contaminated";
        }
    }

    /**
     * Moves the body of each matching method under a synthetic name and adds,
     * under the method's own name, a method that calls the gate around it.
     */
    private static final class Wrapper extends ClassVisitor {
        /**
         * Methods with any of these flags are left untouched: abstract and native ones have no
         * body to move, and synthetic and bridge ones are compiler-generated.
         */
        private static final int NOT_COUNTED = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT
                | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE;

        private final Set<String> methods;
        private final String job;
        private final boolean async;
        private final String renamedPrefix;
        /**
         * Filled during the class visit and replayed in visitEnd; wrap also reads its emptiness to
         * decide whether anything was changed.
         */
        private final List<Method> wrapped = new ArrayList<>();

        private String owner;
        private int version;

        private Wrapper(ClassVisitor next, Set<String> methods, String job, boolean async) {
            super(Opcodes.ASM9, next);
            this.methods = methods;
            this.job = job;
            this.async = async;
            // For example, a request entry's method "service" moves to "fenvavik$request$service",
            // and the added method calls it by that name.
            this.renamedPrefix = async ? ASYNC_RENAMED
                    : job == null ? RENAMED : JOB_RENAMED;
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                String superName, String[] interfaces) {
            // ASM packs the minor version into the upper 16 bits, so this keeps the major version
            // that later decides whether stack map frames are written.
            this.version = version & 0xFFFF;
            this.owner = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                String signature, String[] exceptions) {
            // Only the name is checked, so every overload sharing an entry's name is wrapped; an
            // async method qualifies only when a parameter is declared exactly as Runnable or
            // Callable.
            if (!methods.contains(name) || (access & NOT_COUNTED) != 0
                    || (async && task(descriptor) < 0)) {
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
            wrapped.add(new Method(access, name, descriptor, signature, exceptions));
            // The original body moves under a synthetic name, keeping its annotations.
            int renamed = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                    | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
            // Public and protected are dropped and private plus synthetic added, while static,
            // final and synchronized are kept, so the moved body still takes its own lock and can
            // be reached with INVOKESPECIAL.
            return super.visitMethod(renamed, renamedPrefix + name, descriptor, signature, exceptions);
        }

        @Override
        public void visitEnd() {
            // The counting methods are added before the class is closed.
            for (Method method : wrapped) {
                // Runs only after every original method has been visited, so the list is complete
                // and the new methods join the class before it is closed.
                counting(method);
            }
            super.visitEnd();
        }

        /**
         * Returns an argument index, not a local slot: for "(JLjava/lang/Runnable;)V" it returns
         * 1, although that parameter lives in slot 2, or 3 with a receiver.
         */
        private static int task(String descriptor) {
            Type[] args = Type.getArgumentTypes(descriptor);
            for (int i = 0; i < args.length; i++) {
                String arg = args[i].getDescriptor();
                if (arg.equals(RUNNABLE)
                        || arg.equals(CALLABLE)) {
                    return i;
                }
            }
            return -1;
        }

        /** The new method under the entry's own name, counting around the moved body. */
        private void counting(Method method) {
            if (async) {
                handing(method);
                return;
            }

            // Synchronized is removed here because the moved body keeps it; without this the lock
            // would be taken twice and would also cover the gate calls.
            int access = method.access & ~Opcodes.ACC_SYNCHRONIZED;
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(method.descriptor);
            Type returns = Type.getReturnType(method.descriptor);
            MethodVisitor mv = super.visitMethod(
                    access, method.name, method.descriptor, method.signature, method.exceptions);
            mv.visitCode();

            // The handler, with a null type that catches any Throwable, covers only the call to
            // the moved body, so a throw from enter is not followed by exit.
            Label start = new Label(), end = new Label(), thrown = new Label();
            // The token is released on the normal and on the exceptional exit.
            mv.visitTryCatchBlock(start, end, thrown, null);

            // Locals: the receiver and the parameters keep their slots, and the
            // token takes the first one past them.
            List<Object> locals = new ArrayList<Object>();
            // Example: an instance method (IJ)V keeps the receiver in slot 0, the int in 1 and the
            // long in 2 and 3, so the token goes in slot 4, while the frame list holds one entry
            // per value.
            int slot = 0;
            if (!isStatic) {
                locals.add(owner);
                slot++;
            }
            for (Type arg : args) {
                locals.add(frameType(arg));
                slot += arg.getSize();
            }
            int token = slot;
            locals.add("java/lang/Object");

            // A request's gate takes nothing; a job's takes the receiver (or
            // null for a static method) and the job's name.
            if (job == null) {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enter", "()Ljava/lang/Object;", false);
            } else {
                if (isStatic) {
                    mv.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                }
                mv.visitLdcInsn(job);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, JOB_GATE, "enter",
                        "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
            }
            // The token is stored before the protected range begins, so it is defined when either
            // exit path loads it.
            mv.visitVarInsn(Opcodes.ASTORE, token);

            mv.visitLabel(start);
            slot = 0;
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                slot++;
            }
            for (Type arg : args) {
                // getOpcode turns ILOAD into the load matching each type, such as LLOAD for a long
                // or ALOAD for a reference.
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                slot += arg.getSize();
            }
            mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                    owner, renamedPrefix + method.name, method.descriptor, false);
            mv.visitLabel(end);

            // The body's result, if any, stays on the stack under the token, since exit returns
            // void; for a void method the return opcode comes out as RETURN.
            mv.visitVarInsn(Opcodes.ALOAD, token);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, gate(), "exit", "(Ljava/lang/Object;)V", false);
            mv.visitInsn(returns.getOpcode(Opcodes.IRETURN));

            mv.visitLabel(thrown);
            // Class files below version 50 carry no stack map frames; newer ones need a full frame
            // at the handler, with every local including the token and the Throwable alone on the
            // stack.
            if (version >= Opcodes.V1_6) {
                mv.visitFrame(Opcodes.F_FULL, locals.size(), locals.toArray(),
                        1, new Object[]{"java/lang/Throwable"});
            }
            mv.visitVarInsn(Opcodes.ALOAD, token);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, gate(), "exit", "(Ljava/lang/Object;)V", false);
            mv.visitInsn(Opcodes.ATHROW);
            // The stack must hold the receiver and all arguments, or the result plus the token,
            // and at least two words for a job's enter; for a static ()J method that is max(0, 3,
            // 2) = 3.
            mv.visitMaxs(Math.max(Math.max(slot, returns.getSize() + 1), 2), token + 1);
            mv.visitEnd();
        }

        /** The index of the {@code AsyncTaskExecutor} parameter, or -1 when there is none. */
        private static int executor(Type[] args) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].getDescriptor().equals(EXECUTOR)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * An async entry's method: its Runnable or Callable is handed to the
         * gate, and the moved body runs as a tracked dispatch with the task the
         * gate handed back.
         */
        private void handing(Method method) {
            int access = method.access & ~Opcodes.ACC_SYNCHRONIZED;
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(method.descriptor);
            Type returns = Type.getReturnType(method.descriptor);
            int task = task(method.descriptor);
            int executor = executor(args);
            // visitMethod only recorded async methods whose task index is at least 0; the
            // descriptor shapes hand's signature, e.g.
            // "(Ljava/lang/Object;Ljava/lang/Runnable;)Ljava/lang/Runnable;".
            String taskType = args[task].getDescriptor();

            MethodVisitor mv = super.visitMethod(
                    access, method.name, method.descriptor, method.signature, method.exceptions);
            mv.visitCode();

            Label start = new Label();
            Label end = new Label();
            Label thrown = new Label();
            // A throw between the bracket's halves must still end the tracked dispatch.
            mv.visitTryCatchBlock(start, end, thrown, null);

            List<Object> locals = new ArrayList<>();
            int slot = 0;
            if (!isStatic) {
                locals.add(owner);
                slot++;
            }
            // The task's slot is read again after the body, for the submission.
            int taskSlot = -1;
            int executorSlot = -1;
            for (int i = 0; i < args.length; i++) {
                if (i == task) {
                    // The original task keeps its slot after the gate's replacement is stored,
                    // because submitted and dropped are given both.
                    taskSlot = slot;
                }
                if (i == executor) {
                    executorSlot = slot;
                }
                locals.add(frameType(args[i]));
                slot += args[i].getSize();
            }
            // The handed task takes the first slot past the parameters and is recorded in the
            // frame under the task parameter's declared type.
            int handed = slot;
            locals.add(args[task].getInternalName());

            // The gate is given the executor (or else the receiver, or null) and
            // the task; the task it returns is kept in its own slot.
            if (executorSlot >= 0) {
                mv.visitVarInsn(Opcodes.ALOAD, executorSlot);
            } else if (isStatic) {
                mv.visitInsn(Opcodes.ACONST_NULL);
            } else {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "hand",
                    "(Ljava/lang/Object;" + taskType + ")" + taskType, false);
            mv.visitVarInsn(Opcodes.ASTORE, handed);
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            // Entered before the protected range starts, so a throw from hand or
            // enterTrackedDispatch skips the handler and its exit and dropped calls.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterTrackedDispatch", "(Ljava/lang/Object;)V", false);

            mv.visitLabel(start);
            slot = 0;
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                slot++;
            }
            for (int i = 0; i < args.length; i++) {
                // The task argument is replaced by the one the gate handed back.
                mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), i == task ? handed : slot);
                slot += args[i].getSize();
            }
            mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                    owner, renamedPrefix + method.name, method.descriptor, false);
            mv.visitLabel(end);

            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch", "(Ljava/lang/Object;)V", false);
            // An object result is reported to the gate with the handed and the original task.
            if (returns.getSort() == Type.OBJECT) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitVarInsn(Opcodes.ALOAD, handed);
                mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "submitted",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
            }
            mv.visitInsn(returns.getOpcode(Opcodes.IRETURN));

            mv.visitLabel(thrown);
            if (version >= Opcodes.V1_6) {
                mv.visitFrame(Opcodes.F_FULL, locals.size(), locals.toArray(),
                        1, new Object[]{"java/lang/Throwable"});
            }
            // The Throwable stays on the stack through both gate calls, which return void, and is
            // rethrown unchanged.
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch", "(Ljava/lang/Object;)V", false);
            // On a throw the gate is told the handed task was dropped.
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
            mv.visitInsn(Opcodes.ATHROW);
            // Besides the arguments, the stack must hold the result with its copy and both tasks
            // for submitted, which is four words for a one-word result.
            mv.visitMaxs(Math.max(Math.max(slot, returns.getSize() + 3), 4), handed + 1);
            mv.visitEnd();
        }

        private String gate() {
            // Exit goes to the same gate class whose enter produced the token.
            return job == null ? GATE : JOB_GATE;
        }

        private static Object frameType(Type type) {
            // Boolean, char, byte and short locals are all seen as ints by the verifier, so they
            // share one frame type.
            switch (type.getSort()) {
                case Type.BOOLEAN:
                case Type.CHAR:
                case Type.BYTE:
                case Type.SHORT:
                case Type.INT:
                    return Opcodes.INTEGER;
                case Type.FLOAT:
                    return Opcodes.FLOAT;
                case Type.LONG:
                    return Opcodes.LONG;
                case Type.DOUBLE:
                    return Opcodes.DOUBLE;
                default:
                    // Every other local is a reference, named by its internal name.
                    return type.getInternalName();
            }
        }

    }

    /**
     * Transforms the class bytes, or returns {@code null} when no method in
     * them is wrapped.
     */
    static byte[] wrap(byte[] classfile, Set<String> methods, String job, boolean async) {
        ClassReader reader = new ClassReader(classfile);
        // Frames and maxs are written by hand, so the writer computes neither.
        ClassWriter writer = new ClassWriter(reader, 0);
        Wrapper wrapper = new Wrapper(writer, methods, job, async);
        reader.accept(wrapper, 0);
        // A null result tells the caller that no method matched and the class needs no change;
        // otherwise the rewritten bytes are returned.
        return wrapper.wrapped.isEmpty() ? null : writer.toByteArray();
    }
}
