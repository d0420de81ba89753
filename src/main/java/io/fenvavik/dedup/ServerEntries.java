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
import io.fenvavik.shaded.org.objectweb.asm.Type;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * Static tables are shared by every instance; the weak per-loader maps and settings at the end
 * belong to one transformer.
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
     * Logs under the agent class's name, so messages from this transformer share the agent's
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    /**
     * Slash-separated internal names, as bytecode owner operands use them, obtained through ASM's
     * Type from the gate classes.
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
     * The only table created at its declaration; the remaining static finals have no initializer,
     * so each is assigned exactly once during static initialization.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    /**
     * Must be assigned before addLatchOnCall or addLatchOnDispatchCall runs, since both write into
     * it.
     */
    private static final Map<String, LatchEntry> LATCH_ON_CALL;
    private static final Map<String, ServerExecutorSinkEntry> SERVER_EXECUTOR_SINKS;
    private static final Map<String, String> UNCOUNTED;
    private static final Map<String, String> UNHOOKED_CONSUMERS;
    private static final Map<String, String> UNHOOKED_ASYNC_DISPATCHERS;
    private static final Set<String> BLOCKING_QUEUE_OWNERS;
    private static final Set<String> BLOCKING_QUEUE_ENQUEUE_METHODS;
    private static final Map<String, Set<String>> JDK_ASYNC_HTTP_METHODS;
    private static final Map<String, Set<String>> DISPATCH_PRIMITIVE_METHODS;
    private static final Set<String> ALLOWLISTED_DISPATCH_CLASSES;

    private static final String LOGBACK_ASYNC_APPENDER_BASE = "ch/qos/logback/core/AsyncAppenderBase";
    private static final String LOGBACK_ASYNC_APPENDER_WORKER = "ch/qos/logback/core/AsyncAppenderBase$Worker";
    private static final String LOGBACK_CLASSIC_ASYNC_APPENDER = "ch/qos/logback/classic/AsyncAppender";
    private static final String LOGBACK_PACKAGE = "ch/qos/logback/";
    /**
     * Volatile because transforms can run on different threads; noteLogbackXmlConfig reads this
     * flag and writes seenLogbackXmlConfig.
     */
    private static volatile boolean seenLogbackAsyncAppender;
    private static final Set<String> LOGBACK_XML_CONFIG_CLASSES;
    private static volatile boolean seenLogbackXmlConfig;
    private static final Set<String> KNOWN_LOGBACK_EXTENSION_TYPES;
    private static final int MAX_KNOWN_NON_LOGBACK_TYPES = 32768;
    /**
     * Read and filled only while holding its own monitor, in knownNonLogbackTypes.
     */
    private static final Map<ClassLoader, Set<String>> KNOWN_NON_LOGBACK_TYPES;
    private static final AtomicInteger KNOWN_NON_LOGBACK_TYPE_COUNT;
    private static final Set<String> SEEN_APP_LOGBACK_EXTENSIONS;
    private static final Set<String> JDK_DISPATCH_SUPERCLASSES;

    private static final String SPRING_EVENT_MULTICASTER = "org/springframework/context/event/SimpleApplicationEventMulticaster";
    private static final String SPRING_FUTURE_UTILS = "org/springframework/util/concurrent/FutureUtils";
    private static final Set<String> RAW_CONSUMER_OWNERS;
    private static final Set<String> COUNTED;
    private static final Set<String> SEEN_UNCOUNTED;
    private static final Set<String> SEEN_UNHOOKED_CONSUMERS;
    private static final Set<String> SEEN_UNHOOKED_ASYNC_DISPATCHERS;
    private static final Set<String> HOOKED_SPRING_CLASSES;
    private static final Map<ClassLoader, Boolean> HOOKED_XNIO_WORKER_LOADERS;
    /**
     * Volatile one-way failure markers, readable from any transforming thread.
     */
    private static volatile boolean serverHookFailed;
    private static volatile boolean listenerHookFailed;
    private static volatile boolean asyncHookFailed;
    private static volatile boolean jpmsGuardTriggered;
    private static volatile boolean appRewriteFailed;
    private static final Map<ClassLoader, Boolean> SEES_GATE;
    private static final Map<ClassLoader, Map<String, Boolean>> ASYNC_CONTEXT_TYPES;
    private static final Set<String> UNREADABLE_MODULE_LOCATIONS;
    private static final Set<String> TARGET_EXECUTOR_OWNERS;
    private static final Set<String> TARGET_ASYNC_METHOD_NAMES;
    private static final Map<String, Set<String>> CF_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CF_SYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_SYNC_INSTANCE_METHODS;
    private static final Set<String> SESSION_LISTENER_DISPATCH_CLASSES;
    private static final Set<String> SESSION_LISTENER_REQUIRED_CLASSES;
    private static final Map<String, Set<String>> SERVLET_SESSION_LISTENER_METHODS;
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

    /**
     * sinkName holds the dotted class name, and noTaskDesc a descriptor that may be null.
     */
    private static final class ServerExecutorSinkEntry {
        final String sinkName;
        final Set<String> methods;
        final String noTaskDesc;
        ServerExecutorSinkEntry(String sinkName, Set<String> methods,
                                String noTaskDesc) {
            this.sinkName = sinkName;
            this.methods = methods;
            this.noTaskDesc = noTaskDesc;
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
        Set<String> kt = setOf("send", "sendDefault");
        m.put("org/springframework/kafka/core/KafkaTemplate", kt);
        m.put("org/springframework/kafka/core/KafkaOperations", kt);
        m.put("org/apache/kafka/clients/producer/KafkaProducer", setOf("send"));
        m.put("org/apache/kafka/clients/producer/Producer", setOf("send"));
        Set<String> rt = setOf("send", "convertAndSend", "convertSendAndReceive");
        m.put("org/springframework/amqp/rabbit/core/RabbitTemplate", rt);
        m.put("org/springframework/amqp/rabbit/core/RabbitOperations", rt);
        m.put("org/springframework/amqp/core/AmqpTemplate", rt);
        Set<String> jt = setOf("send", "convertAndSend");
        m.put("org/springframework/jms/core/JmsTemplate", jt);
        m.put("org/springframework/jms/core/JmsOperations", jt);
        m.put("org/springframework/jms/core/JmsMessagingTemplate", jt);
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
     * WeakHashMap lets entries disappear once a class loader is collected. The maps are not
     * synchronized, and each instance owns its own set.
     */
    private final Map<ClassLoader, Set<String>> changed = new WeakHashMap<ClassLoader, Set<String>>();
    private final Map<ClassLoader, Set<String>> rewritten = new WeakHashMap<ClassLoader, Set<String>>();
    private final Map<ClassLoader, Set<String>> asyncContextHooked = new WeakHashMap<ClassLoader, Set<String>>();
    private final Map<ClassLoader, Set<String>> sessionListenerHooked = new WeakHashMap<ClassLoader, Set<String>>();
    private final boolean requests;
    private final java.util.Set<String> appClasses;
    private final String appPackagePrefix;
}
