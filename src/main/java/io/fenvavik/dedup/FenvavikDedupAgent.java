/*
 * The agent's start. premain and agentmain find the application's classes, start or find JaCoCo,
 * build the probe scan over JaCoCo's running agent, install the JDK sink hooks, register
 * ServerEntries and warm the app classes up. With the option port=N a test runner marks test
 * windows over a loopback connection, one command per line, each answered with one JSON line.
 * The statics below collect the untracked async libraries and method references the hooks observe.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Entry point of fenvavik-sdk.jar, named by the jar's {@code Premain-Class} and {@code Agent-Class}.
 *
 * <p>Options are comma separated: {@code packages=com.acme:org.shop} names the app packages (else
 * they are derived from how the JVM was launched) and {@code port=N} listens on 127.0.0.1 port N
 * for the lines {@code open <testId>} and {@code close}.
 */
public final class FenvavikDedupAgent {

    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    private static final Gson GSON = new Gson();

    /** How long close waits for the work a window handed off before it reports the window undrained. */
    static final long CLOSE_WAIT_NANOS = TimeUnit.SECONDS.toNanos(10);

    /** How long open waits for a warm-up it stops to reach the end of its current class. */
    private static final long WARMUP_STOP_MILLIS = 5000;

    /**
     * Set once an untracked executor that app or library code captured ahead of its use has been
     * observed; from then on JdkSinkHandler skips sinks outside a tracked window or job.
     */
    static final AtomicBoolean observedPreCapturedUntrackedExecutor = new AtomicBoolean();

    /** Each observed library or method reference, keyed with its traffic kind, logged once. */
    private static final Set<String> OBSERVED = ConcurrentHashMap.newKeySet();

    private static final AtomicBoolean STARTED = new AtomicBoolean();

    /** Slash form names of the app classes, as JaCoCo and ServerEntries name them. */
    private static Set<String> appClasses = Collections.emptySet();
    private static volatile ProbeScan scan;
    private static String jacoco = IndexReport.JACOCO_NONE;
    private static IndexReport index;
    private static AppWarmup warmup;
    private static Thread warmupThread;
    /** The test whose window is open, or null once it was closed. */
    private static String openTest;

    private FenvavikDedupAgent() {}

    public static void premain(String options, Instrumentation instrumentation) {
        start(options, instrumentation, false);
    }

    public static void agentmain(String options, Instrumentation instrumentation) {
        start(options, instrumentation, true);
    }

    /** Logs an untracked async library the first time it is seen as armed or as unarmed traffic. */
    static void noteObservedUntrackedAsyncLibrary(String library, boolean armedTraffic) {
        observedPreCapturedUntrackedExecutor.set(true);
        noteOnce("untracked async library", library, armedTraffic);
    }

    /** Logs an untracked method reference the first time it is seen as armed or as unarmed traffic. */
    static void noteObservedUntrackedMethodRef(String target, boolean armedTraffic) {
        noteOnce("untracked method reference", target, armedTraffic);
    }

    private static void noteOnce(String what, String name, boolean armedTraffic) {
        String traffic = armedTraffic ? "armed" : "unarmed";
        if (OBSERVED.add(what + "|" + traffic + "|" + name)) {
            LOGGER.log(Level.INFO, "Fenvavik dedup: " + what + " in " + traffic + " traffic: " + name);
        }
    }

    private static void start(String options, Instrumentation instrumentation, boolean attach) {
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        Map<String, String> opts = parse(options);
        AppClasses found = AppClasses.find(opts.get("packages"), attach);
        appClasses = Collections.unmodifiableSet(found.bytes.keySet());
        String includes = EmbeddedJacoco.includes(true, found.binaryNames());
        String jacocoVersion = "";
        try {
            String attached = EmbeddedJacoco.attached(ClassLoader.getSystemClassLoader(),
                    ManagementFactory.getRuntimeMXBean().getInputArguments());
            if (attached != null) {
                jacoco = IndexReport.JACOCO_ATTACHED;
                jacocoVersion = attached;
            } else if (includes != null) {
                jacocoVersion = EmbeddedJacoco.start(instrumentation, EmbeddedJacoco.options(includes));
                jacoco = IndexReport.JACOCO_EMBEDDED;
            }
        } catch (Throwable t) {
            jacoco = IndexReport.JACOCO_UNCHECKED;
            LOGGER.log(Level.WARNING, "Fenvavik dedup: could not start JaCoCo; no probes are counted", t);
        }
        scan();
        JdkSinkBootstrap.install(instrumentation);
        instrumentation.addTransformer(new ServerEntries(true, appClasses), true);
        warmup = new AppWarmup(instrumentation);
        warmupThread = daemon("fenvavik-java-dedup-warmup",
                () -> warmup.run(new ArrayList<String>(found.binaryNames())));

        long[] ids = new long[found.bytes.size()];
        int i = 0;
        for (byte[] bytes : found.bytes.values()) {
            ids[i++] = IndexReport.classId(bytes);
        }
        index = new IndexReport(IndexReport.buildId(ids), found.source, found.launch, found.roots,
                new ArrayList<String>(found.packages()), ids.length, includes, jacoco,
                IndexReport.versionOf(FenvavikDedupAgent.class), jacocoVersion);
        LOGGER.log(Level.INFO, "Fenvavik dedup: " + index.toJson());
        String port = opts.get("port");
        if (port != null) {
            listen(Integer.parseInt(port.trim()));
        }
    }

    private static Map<String, String> parse(String options) {
        Map<String, String> opts = new LinkedHashMap<String, String>();
        if (options == null) {
            return opts;
        }
        for (String option : options.split(",")) {
            int eq = option.indexOf('=');
            if (eq > 0) {
                opts.put(option.substring(0, eq).trim(), option.substring(eq + 1));
            }
        }
        return opts;
    }

    /**
     * The scan over JaCoCo's running agent. An attached JaCoCo listed after this agent starts later,
     * so a scan that cannot be built yet is tried again on the next command.
     */
    private static ProbeScan scan() {
        ProbeScan current = scan;
        if (current != null || IndexReport.JACOCO_NONE.equals(jacoco)) {
            return current;
        }
        try {
            Object agent = Class.forName("org.jacoco.agent.rt.RT", true, ClassLoader.getSystemClassLoader())
                    .getMethod("getAgent").invoke(null);
            scan = current = ProbeScan.locate(agent);
        } catch (Throwable t) {
            LOGGER.log(Level.FINE, "Fenvavik dedup: JaCoCo's agent is not running yet", t);
        }
        return current;
    }

    /** A daemon thread started as agent-internal work, so the sink hooks do not report it. */
    private static Thread daemon(String name, Runnable body) {
        Thread thread = new Thread(body, name);
        thread.setDaemon(true);
        JdkSinkBootstrap.enterInternal();
        try {
            thread.start();
        } finally {
            JdkSinkBootstrap.exitInternal();
        }
        return thread;
    }

    private static void listen(int port) {
        final ServerSocket server;
        try {
            server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Fenvavik dedup: cannot listen on 127.0.0.1:" + port, e);
            return;
        }
        daemon("fenvavik-java-dedup-control", () -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon("fenvavik-java-dedup-runner", () -> serve(socket));
                } catch (IOException e) {
                    LOGGER.log(Level.WARNING, "Fenvavik dedup: control port closed", e);
                    return;
                }
            }
        });
    }

    private static void serve(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true)) {
            out.println(index.toJson());
            String line;
            while ((line = in.readLine()) != null) {
                out.println(GSON.toJson(command(line.trim())));
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Fenvavik dedup: test runner connection ended", e);
        }
    }

    /** One command of a test runner and its answer. */
    static synchronized Map<String, Object> command(String line) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        String[] words = line.split("\\s+", 2);
        try {
            if ("open".equals(words[0]) && words.length == 2 && !words[1].trim().isEmpty()) {
                open(words[1].trim(), answer);
            } else if ("close".equals(words[0]) && words.length == 1) {
                close(answer);
            } else {
                answer.put("error", "expected 'open <testId>' or 'close', got '" + line + "'");
            }
        } catch (Throwable t) {
            answer.clear();
            answer.put("error", String.valueOf(t));
        }
        return answer;
    }

    private static void open(String testId, Map<String, Object> answer) throws Exception {
        if (warmupThread.isAlive()) {
            LOGGER.log(Level.INFO, "Fenvavik dedup: stopping the warm-up, " + warmup.doing());
            warmup.stop();
            warmupThread.join(WARMUP_STOP_MILLIS);
        }
        ProbeScan current = scan();
        if (current != null) {
            // Probes fired before the window belong to no test.
            current.pass(appClasses);
        }
        boolean requestTail = RequestGate.open(testId, openTest);
        boolean jobTail = JobGate.open();
        openTest = testId;
        answer.put("test", testId);
        answer.put("opened", true);
        answer.put("tail", requestTail || jobTail);
    }

    private static void close(Map<String, Object> answer) throws Exception {
        if (openTest == null) {
            answer.put("error", "no window is open");
            return;
        }
        RequestGate.WindowOutcome outcome = RequestGate.awaitWindow(CLOSE_WAIT_NANOS, true);
        List<String> jobs = JobGate.close();
        ProbeScan current = scan();
        List<Map<String, Object>> hits = new ArrayList<Map<String, Object>>();
        if (current != null) {
            for (ProbeScan.Hit hit : current.pass(appClasses)) {
                Map<String, Object> h = new LinkedHashMap<String, Object>();
                h.put("class", hit.name);
                h.put("id", IndexReport.hexId(hit.id));
                h.put("probeCount", hit.probeCount);
                h.put("probes", hit.probes);
                hits.add(h);
            }
        }
        answer.put("test", openTest);
        answer.put("hits", hits);
        answer.put("drained", outcome.drained);
        answer.put("contaminations", outcome.contaminations);
        answer.put("jobs", jobs);
        answer.put("entered", outcome.enteredCount);
        answer.put("waited", outcome.waited);
        answer.put("tailActive", outcome.tailActiveAtEnd);
        answer.put("servers", ServerEntries.counted());
        answer.put("uncountedServers", ServerEntries.uncounted());
        answer.put("asyncExecutors", !(JdkSinkBootstrap.hasFailed() || ServerEntries.hasUnhookedAsyncDispatcher()
                || ServerEntries.hadAsyncHookFailure() || ServerEntries.hadAppRewriteFailure()
                || ServerEntries.wasJpmsGuardTriggered()));
        answer.put("requests", !ServerEntries.hadServerHookFailure());
        answer.put("listeners", !(ServerEntries.hadListenerHookFailure() || ServerEntries.hasUnhookedConsumer()));
        openTest = null;
    }

    /** The application's classes, read from the class path roots the JVM was launched with. */
    static final class AppClasses {
        /** Class bytes by slash form name, in name order. */
        final Map<String, byte[]> bytes = new TreeMap<String, byte[]>();
        final List<String> roots = new ArrayList<String>();
        String source = IndexReport.SOURCE_NONE;
        String launch;

        List<String> binaryNames() {
            List<String> names = new ArrayList<String>();
            for (String name : bytes.keySet()) {
                names.add(name.replace('/', '.'));
            }
            return names;
        }

        Set<String> packages() {
            Set<String> packages = new TreeSet<String>();
            for (String name : bytes.keySet()) {
                int slash = name.lastIndexOf('/');
                packages.add(slash < 0 ? "" : name.substring(0, slash).replace('/', '.'));
            }
            return packages;
        }

        /**
         * {@code packages} (colon separated) overrides; else a {@code -jar} launch takes the whole
         * jar, a main class in a package takes the class path classes under its first two package
         * segments, and a main class in no package takes the whole class path.
         */
        static AppClasses find(String packages, boolean attach) {
            AppClasses app = new AppClasses();
            String command = System.getProperty("sun.java.command", "").trim();
            String main = command.isEmpty() ? "" : command.split("\\s+")[0];
            List<String> classPath = new ArrayList<String>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (!entry.isEmpty() && !entry.equals(agentJar())) {
                    classPath.add(entry);
                }
            }
            boolean jar = main.endsWith(".jar") && new File(main).isFile();
            app.launch = attach ? "attach" : jar ? "jar" : main.isEmpty() ? "unknown" : "class";
            List<String> prefixes = new ArrayList<String>();
            if (packages != null && !packages.trim().isEmpty()) {
                app.source = IndexReport.SOURCE_OVERRIDE;
                for (String pkg : packages.split(":")) {
                    if (!pkg.trim().isEmpty()) {
                        prefixes.add(pkg.trim().replace('.', '/') + "/");
                    }
                }
            } else if (jar) {
                app.source = IndexReport.SOURCE_WHOLE_JAR;
                classPath = Collections.singletonList(main);
                prefixes.add("");
            } else if (main.lastIndexOf('.') > 0) {
                app.source = IndexReport.SOURCE_DERIVED;
                String[] parts = main.split("\\.");
                StringBuilder prefix = new StringBuilder();
                for (int i = 0; i < Math.min(2, parts.length - 1); i++) {
                    prefix.append(parts[i]).append('/');
                }
                prefixes.add(prefix.toString());
            } else if (!main.isEmpty()) {
                app.source = IndexReport.SOURCE_CLASSPATH;
                prefixes.add("");
            }
            for (String entry : classPath) {
                app.read(new File(entry), prefixes);
            }
            if (app.bytes.isEmpty()) {
                app.source = IndexReport.SOURCE_NONE;
            }
            return app;
        }

        private static String agentJar() {
            try {
                return new File(FenvavikDedupAgent.class.getProtectionDomain().getCodeSource()
                        .getLocation().toURI()).getPath();
            } catch (Exception e) {
                return null;
            }
        }

        private void read(File root, List<String> prefixes) {
            try {
                if (root.isDirectory()) {
                    Path base = root.toPath();
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            String name = base.relativize(file).toString().replace(File.separatorChar, '/');
                            if (wanted(name, prefixes)) {
                                add(name, root.toURI().toString() + name, Files.readAllBytes(file));
                            }
                        }
                    }
                } else if (root.isFile()) {
                    try (JarFile jar = new JarFile(root)) {
                        Enumeration<JarEntry> entries = jar.entries();
                        while (entries.hasMoreElements()) {
                            JarEntry entry = entries.nextElement();
                            if (wanted(entry.getName(), prefixes)) {
                                try (InputStream in = jar.getInputStream(entry)) {
                                    add(entry.getName(), "jar:" + root.toURI() + "!/" + entry.getName(),
                                            in.readAllBytes());
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "Fenvavik dedup: cannot read class path root " + root, e);
            }
        }

        private static boolean wanted(String name, List<String> prefixes) {
            if (!name.endsWith(".class") || name.startsWith("META-INF/") || name.endsWith("module-info.class")) {
                return false;
            }
            for (String prefix : prefixes) {
                if (name.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        private void add(String file, String location, byte[] classBytes) {
            String name = file.substring(0, file.length() - ".class".length());
            if (bytes.putIfAbsent(name, classBytes) == null) {
                String root = IndexReport.rootOf(location, name);
                if (root != null && !roots.contains(root)) {
                    roots.add(root);
                }
            }
        }
    }
}
