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
package io.fenvavik.dedup;
import java.lang.instrument.ClassFileTransformer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Static catalogs of server entry points, job runners, async executors,
 * latch sites and dispatch classes consulted while transforming classes.
 */
final class ServerEntries implements ClassFileTransformer {

    // Server-owned executors and schedulers, keyed by internal class name.
    private static final Map<String, ServerExecutorSinkEntry> SERVER_EXECUTOR_SINKS;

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

    // Library calls that open the latch, keyed by internal class name.
    private static final Map<String, LatchEntry> LATCH_ON_CALL;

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

    // Servers whose requests are not counted, mapped to a display label.
    private static final Map<String, String> UNCOUNTED;
    // Message consumers without hooks, mapped to a display label.
    private static final Map<String, String> UNHOOKED_CONSUMERS;
    // Async dispatchers without hooks, mapped to a display label.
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
     * Owner-to-method-names table, filled once by buildJdkAsyncHttpMethods during class
     * initialization.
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
    /**
     * The three Logback configuration classes that read XML configuration; an unmodifiable, fixed
     * set.
     */
    private static final Set<String> LOGBACK_XML_CONFIG_CLASSES;
    /**
     * Concurrent key set of type names, empty at start and grown at run time.
     */
    private static final Set<String> KNOWN_LOGBACK_EXTENSION_TYPES;
    /**
     * Per-class-loader sets of type names. Weak keys let a loader that is otherwise unreachable be
     * collected together with its set, and the synchronizedMap wrapper serializes calls on the map
     * itself, though not on the sets it holds.
     */
    private static final Map<ClassLoader, Set<String>> KNOWN_NON_LOGBACK_TYPES;
    /**
     * Starts at zero; being atomic, increments from concurrent transforms are not lost.
     */
    private static final AtomicInteger KNOWN_NON_LOGBACK_TYPE_COUNT;
    /**
     * Concurrent key set, empty at start, of Logback extension names seen in the application.
     */
    private static final Set<String> SEEN_APP_LOGBACK_EXTENSIONS;
    /**
     * Five JDK executor and timer classes, held unmodifiable.
     */
    private static final Set<String> JDK_DISPATCH_SUPERCLASSES;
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
    private static final Set<String> SEEN_UNHOOKED_CONSUMERS;
    private static final Set<String> SEEN_UNHOOKED_ASYNC_DISPATCHERS;
    private static final Set<String> HOOKED_SPRING_CLASSES;
    /**
     * The three maps keyed by ClassLoader below are WeakHashMaps, so an entry lasts only while its
     * loader is otherwise reachable.
     */
    private static final Map<ClassLoader, Boolean> HOOKED_XNIO_WORKER_LOADERS;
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
     * The four stage tables are built from two builders, each called once with the
     * CompletableFuture descriptor and once with the CompletionStage descriptor.
     */
    private static final Map<String, Set<String>> CF_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CF_SYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_SYNC_INSTANCE_METHODS;
    /**
     * Thirteen Tomcat, Jetty and Undertow classes that dispatch HTTP session listener callbacks.
     */
    private static final Set<String> SESSION_LISTENER_DISPATCH_CLASSES;
    /**
     * Derived by requiredSessionListenerClasses, which runs after
     * SESSION_LISTENER_DISPATCH_CLASSES is assigned.
     */
    private static final Set<String> SESSION_LISTENER_REQUIRED_CLASSES;
    private static final Map<String, Set<String>> SERVLET_SESSION_LISTENER_METHODS;
    private static final Map<String, Set<String>> CONTAINER_SESSION_LISTENER_METHODS;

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
}
