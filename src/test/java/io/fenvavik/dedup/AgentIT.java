/*
 * Runs the sample application in a child JVM with the built agent jar and drives it the way a test
 * runner would. Window commands go over the agent's loopback port, and app work goes in as HTTP
 * requests or stdin lines. A single Sample is started before all tests and shared, so each test
 * opens and closes its own window, and work one test starts stays in the same JVM for the tests
 * after it. Most checks read the JSON answer to close. One test reads the sink audit lines from
 * stderr, and another starts a second JVM with JaCoCo attached.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.com.google.gson.JsonElement;
import io.fenvavik.shaded.com.google.gson.JsonObject;
import io.fenvavik.shaded.com.google.gson.JsonParser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the sample application with the built agent jar and marks tests over its port. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AgentIT {

    private Sample app;

    @BeforeAll
    void start() throws Exception {
        // Passing true turns on the sink audit lines that the sinks test looks for in stderr.
        app = new Sample(true);
    }

    @AfterAll
    void stop() {
        app.close();
    }

    @Test
    void indexRecordNamesTheBuildAndTheAppPackage() {
        // The source is derived because SampleApp is launched by class name with -cp. From
        // com.example.sample.SampleApp the prefix is the first two segments, com/example/, which
        // yields the package com.example.sample. JaCoCo is embedded because this command line
        // names no JaCoCo agent.
        JsonObject index = app.index;
        assertEquals("index", index.get("kind").getAsString());
        // Checks only that some build id of more than four characters was produced.
        assertTrue(index.get("build").getAsString().length() > 4, index.toString());
        assertTrue(index.get("packages").toString().contains("\"com.example.sample\""), index.toString());
        assertEquals(IndexReport.SOURCE_DERIVED, index.get("source").getAsString());
        assertEquals(IndexReport.JACOCO_EMBEDDED, index.get("jacoco").getAsString());
    }

    @Test
    void windowsReportTheClassesTheirTestRan() throws Exception {
        // alpha goes through Tomcat, so the window counts an entered request and names Tomcat
        // among its servers. Beta must be absent because nothing in this window ran it.
        assertTrue(app.send("open a").get("opened").getAsBoolean());
        app.get("alpha");
        JsonObject closeA = app.send("close");
        assertTrue(closeA.get("entered").getAsInt() >= 1, closeA.toString());
        assertTrue(closeA.get("servers").toString().contains("Tomcat"), closeA.toString());
        String a = closeA.get("hits").toString();
        assertTrue(a.contains("SampleApp$Alpha"), a);
        assertTrue(!a.contains("SampleApp$Beta"), a);

        app.send("open b");
        app.get("beta");
        JsonObject b = app.send("close");
        assertEquals("b", b.get("test").getAsString());
        assertTrue(b.get("hits").toString().contains("SampleApp$Beta"), b.toString());
        // Two windows that ran different classes must report different hits. The empty window then
        // shows that probes fired in earlier windows do not carry over into a later one.
        assertNotEquals(a, b.get("hits").toString());

        app.send("open empty");
        assertEquals("[]", app.send("close").get("hits").toString());
    }

    @Test
    void badLinesGetAnErrorAndTheConnectionStaysUsable() throws Exception {
        // launch is not a command, open with no test id is rejected, and close with no open window
        // is rejected. Each of these answers carries an error, and the same connection still
        // serves the next open and close.
        assertTrue(app.send("launch").has("error"));
        assertTrue(app.send("open").has("error"));
        assertTrue(app.send("close").has("error"), "close with no window open");
        assertTrue(app.send("open ok").get("opened").getAsBoolean());
        assertEquals("ok", app.send("close").get("test").getAsString());
    }

    @Test
    void workHandedToAPoolIsWaitedForAndCounted() throws Exception {
        // The pool request returns before its work runs, so close has to wait for the handed-off
        // tasks. drained and waited must both be true, and Gamma and Beta, which finish up to
        // about 600 ms later on pool threads, must still appear in this window's hits.
        app.send("open pool");
        app.get("pool");
        JsonObject close = app.send("close");
        assertTrue(close.get("drained").getAsBoolean(), close.toString());
        assertTrue(close.get("waited").getAsBoolean(), close.toString());
        assertTrue(close.get("hits").toString().contains("SampleApp$Gamma"), close.toString());
        assertTrue(close.get("hits").toString().contains("SampleApp$Beta"), close.toString());
    }

    @Test
    void aScheduledJobRunInTheWindowIsNamed() throws Exception {
        app.send("open job");
        // job is sent over stdin rather than HTTP, so the window sees the Spring scheduled method
        // run on the stdin thread and lists it by class and method name.
        app.run("job");
        JsonObject close = app.send("close");
        assertTrue(close.get("jobs").toString().contains("scheduled:com.example.sample.SampleApp$Alpha.job"), close.toString());
        assertTrue(close.get("hits").toString().contains("SampleApp$Alpha"), close.toString());
        assertTrue(!close.get("asyncExecutors").getAsBoolean(), close.toString());
    }

    @Test
    void aServerTheHooksCannotCountIsNamed() throws Exception {
        // The JDK HttpServer is started before the window opens. close still has to list it among
        // the servers the hooks could not count.
        app.run("httpserver");
        app.send("open jdk-http");
        JsonObject close = app.send("close");
        assertTrue(close.get("uncountedServers").toString().contains("\"JDK HttpServer\""), close.toString());
    }

    @Test
    void sinksOutsideAWindowAreHookedAndAudited() throws Exception {
        // sinks runs outside any window, so each of the five JDK sinks must log an audit line with
        // allowed=false. Tomcat's own poller thread start must appear with allowed=true. These
        // lines exist only because this Sample was started with audit on.
        app.run("sinks");
        String err = app.stderr();
        assertTrue(err.contains("FENVAVIK_SINK_BOOTSTRAP_INSTALLED"), err);
        for (String sink : new String[] {"thread-start", "tpe-execute", "stpe-delayed-execute", "fjp-submit", "timer-sched"}) {
            assertTrue(err.contains("FENVAVIK_SINK_AUDIT sink=" + sink + " allowed=false"), sink + "\n" + err);
        }
        assertTrue(err.contains("allowed=true detail=http-nio-auto-1-Poller recv=java.lang.Thread task=null caller=org.apache.tomcat.util.net.NioEndpoint"), err);
    }

    @Test
    void warmUpInitializesAppClassesNoCommandUses() throws Exception {
        // No command uses Warm, so its line can only come from the agent's warm-up thread.
        // awaitLine allows up to 30 seconds for it.
        assertTrue(app.awaitLine("warm-init"), "warm-up never initialized SampleApp$Warm");
    }

    @Test
    void anAttachedJacocoIsUsed() throws Exception {
        // Starts a second JVM without audit, with JaCoCo's own agent placed ahead of this agent.
        // The index must report JaCoCo as attached, and alpha, run over stdin, must still show up
        // in the hits. output=none keeps that JaCoCo agent from writing coverage output, and
        // try-with-resources stops the JVM afterwards.
        try (Sample attached = new Sample(false, "-javaagent:" + System.getProperty("jacoco.agent.jar") + "=output=none")) {
            assertEquals(IndexReport.JACOCO_ATTACHED, attached.index.get("jacoco").getAsString());
            attached.send("open a");
            attached.run("alpha");
            String hits = attached.send("close").get("hits").toString();
            assertTrue(hits.contains("SampleApp$Alpha"), hits);
        }
    }

    /** The sample JVM, its stdin and stdout, and a connection to the agent's port. */
    static final class Sample implements AutoCloseable {
        final Process process;
        final List<String> out = java.util.Collections.synchronizedList(new ArrayList<String>());
        final StringBuffer err = new StringBuffer();
        final PrintWriter stdin;
        final Socket socket;
        final BufferedReader answers;
        final PrintWriter commands;
        final JsonObject index;
        final int httpPort;

        Sample(boolean audit, String... jvmArgs) throws Exception {
            int port;
            // Binds port 0 to borrow a free port number, then releases it so the agent in the
            // child can bind it.
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            List<String> cmd = new ArrayList<String>();
            cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            for (String arg : jvmArgs) {
                cmd.add(arg);
            }
            // jvmArgs are added before this option, so an agent passed in through them is listed
            // ahead of this agent.
            cmd.add("-javaagent:" + System.getProperty("fenvavik.agent.jar") + "=port=" + port);
            cmd.add("-cp");
            // Matches the java.class.path entries against a pattern and leaves out those it
            // matches.
            cmd.add(appClassPath());
            cmd.add("com.example.sample.SampleApp");
            ProcessBuilder builder = new ProcessBuilder(cmd);
            if (audit) {
                builder.environment().put("FENVAVIK_JAVA_SINK_AUDIT", "1");
            }
            // Both output streams are drained on daemon threads from the start. This keeps the
            // child from blocking on a full pipe and keeps its lines for later checks.
            process = builder.start();
            pump(new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)), true);
            pump(new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)), false);
            stdin = new PrintWriter(process.getOutputStream(), true);
            // The agent listens only once its start has run, so connect retries every 100 ms for
            // up to 30 seconds. It fails early if the child has already died.
            socket = connect(port);
            // A 30 second read timeout keeps a missing answer from hanging the test forever.
            socket.setSoTimeout(30000);
            answers = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            commands = new PrintWriter(socket.getOutputStream(), true);
            // The agent writes the index JSON as the first line of each connection, before any
            // command is sent.
            index = JsonParser.parseString(answers.readLine()).getAsJsonObject();
            // The port line can arrive before or after other stdout lines, such as warm-init.
            // awaitPrefix removes only the line it matches.
            String started = awaitPrefix("port ");
            assertNotNull(started, "sample's Tomcat did not start\n" + err);
            httpPort = Integer.parseInt(started.substring(5));
        }

        /** The test classes and test dependencies, without the agent's own classes. */
        private static String appClassPath() {
            StringBuilder cp = new StringBuilder();
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                // Drops any jar whose name starts with fenvavik-sdk and any entry ending in a
                // directory named classes, such as target/classes. target/test-classes is kept,
                // because the character before "classes" there is a hyphen, not a separator.
                if (!entry.matches(".*(fenvavik-sdk[^" + File.separator + "]*\\.jar|[/\\\\]classes[/\\\\]?)$")) {
                    cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(entry);
                }
            }
            return cp.toString();
        }

        private Socket connect(int port) throws Exception {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (true) {
                try {
                    return new Socket("localhost", port);
                } catch (java.io.IOException e) {
                    // Gives up once 30 seconds have passed or as soon as the child is no longer
                    // alive, and includes the stderr collected so far.
                    if (System.nanoTime() > deadline || !process.isAlive()) {
                        throw new AssertionError("agent port never opened\n" + err, e);
                    }
                    Thread.sleep(100);
                }
            }
        }

        private void pump(BufferedReader reader, boolean stdout) {
            Thread thread = new Thread(() -> {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (stdout) {
                            out.add(line);
                        } else {
                            err.append(line).append('\n');
                        }
                    }
                } catch (java.io.IOException ignored) {
                    // the process ended
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Commands and answers alternate one line at a time. A null read means the agent closed
         * the connection, and an answer that never comes trips the 30 second socket timeout.
         */
        JsonObject send(String line) throws Exception {
            commands.println(line);
            String answer = answers.readLine();
            assertNotNull(answer, "agent closed the connection\n" + err);
            JsonElement json = JsonParser.parseString(answer);
            return json.getAsJsonObject();
        }

        void run(String command) throws Exception {
            stdin.println(command);
            // The sample prints "done <command>" only after the command returned. A second run of
            // the same command waits for a fresh line, because awaitPrefix consumes each line it
            // matches.
            assertTrue(awaitLine("done " + command), "sample did not finish " + command + "\n" + err);
        }

        /** Requests GET /command from the sample's Tomcat, as a test would. */
        void get(String command) throws Exception {
            // Each call opens a new connection for GET /<command>. The servlet runs the command
            // before it answers, so a 200 status means the command has returned.
            HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/" + command).openConnection();
            http.setReadTimeout(30000);
            assertEquals(200, http.getResponseCode(), command + "\n" + err);
            http.disconnect();
        }

        boolean awaitLine(String expected) throws Exception {
            return awaitPrefix(expected) != null;
        }

        /** Takes the first stdout line that starts with prefix, or null after 30 seconds. */
        String awaitPrefix(String prefix) throws Exception {
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            while (System.nanoTime() < deadline) {
                // The list must be locked while it is iterated because the pump thread appends to
                // it concurrently. Removing the match means, for example, that a second "done
                // alpha" await cannot be satisfied by the first one.
                synchronized (out) {
                    for (String line : out) {
                        if (line.startsWith(prefix)) {
                            out.remove(line);
                            return line;
                        }
                    }
                }
                Thread.sleep(20);
            }
            return null;
        }

        String stderr() {
            return err.toString();
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (java.io.IOException ignored) {
                // closing anyway
            }
            process.destroyForcibly();
        }
    }
}
