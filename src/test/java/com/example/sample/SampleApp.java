/*
 * The sample application AgentIT starts with the agent: one command per stdin line, each
 * acknowledged with "done <command>" on stdout, or per HTTP request GET /<command> to the embedded
 * Tomcat whose port it prints as "port <n>".
 */
package com.example.sample;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Two commands reach this class: a stdin line or a GET request. Either one runs the command to
 * completion before it answers, so a "done" line or a 200 response means the command's synchronous
 * part has finished.
 */
public final class SampleApp {

    /**
     * Used by both the pool command and the sinks command. Its threads are created by the default
     * factory and are not daemons, which is one reason main ends with System.exit instead of
     * returning.
     */
    static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = new Tomcat();
        // Port 0 lets the OS choose a free port. The real port is read back from the connector
        // after start and printed as "port <n>".
        tomcat.setPort(0);
        tomcat.setBaseDir(Files.createTempDirectory("sample-tomcat").toString());
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "commands", new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                try {
                    command(request.getPathInfo() == null ? request.getServletPath().substring(1)
                            : request.getPathInfo().substring(1));
                } catch (Exception e) {
                    // Wrapping the failure as an IOException fits doGet's signature and lets the
                    // container answer with an error status rather than 200.
                    throw new IOException(e);
                }
                response.getWriter().print("done");
            }
        });
        context.addServletMappingDecoded("/*", "commands");
        tomcat.start();
        System.out.println("port " + tomcat.getConnector().getLocalPort());
        // Each line is trimmed and run, then echoed as "done <command>". A reader waiting for that
        // line therefore knows the command has returned.
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            command(line.trim());
            System.out.println("done " + line.trim());
        }
        System.exit(0);
    }

    /**
     * An unknown command does nothing and is still acknowledged. The pool command returns at once:
     * Gamma runs on POOL after 300 ms, and Beta runs after a second 300 ms pause on POOL, so that
     * work outlives the call that handed it off.
     */
    static void command(String command) throws Exception {
        if (command.equals("alpha")) {
            Alpha.run();
        } else if (command.equals("beta")) {
            Beta.run();
        } else if (command.equals("pool")) {
            POOL.execute(() -> {
                pause(300);
                Gamma.run();
            });
            CompletableFuture.runAsync(() -> pause(300), POOL).thenRun(() -> Beta.run());
        } else if (command.equals("sinks")) {
            sinks();
        } else if (command.equals("httpserver")) {
            // The server is started and the reference to it is dropped.
            com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("localhost", 0), 0).start();
        } else if (command.equals("job")) {
            // Calls Alpha.job reflectively through Spring's scheduled-method wrapper, directly on
            // the calling thread, with no scheduler involved.
            new org.springframework.scheduling.support.ScheduledMethodRunnable(
                    new Alpha(), Alpha.class.getMethod("job")).run();
        }
    }

    /** Hands work to each JDK sink outside any test window. */
    private static void sinks() throws Exception {
        // One empty task is reused for every sink, because only the hand-off is exercised.
        Runnable nothing = () -> { };
        Thread thread = new Thread(nothing);
        thread.start();
        thread.join();
        // Every hand-off in this method except the timer is awaited with get or join, so those
        // tasks have run before sinks returns.
        POOL.submit(nothing).get();
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(nothing, 1, TimeUnit.MILLISECONDS).get();
        scheduler.shutdown();
        ForkJoinPool.commonPool().submit(nothing).get();
        // A daemon Timer cannot keep the JVM alive. The cancel that follows may discard the 1 ms
        // task, but schedule has already been called by then.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1);
        timer.cancel();
    }

    /**
     * Restores the interrupt flag rather than dropping it, so code later on the same pool thread
     * can still see the interruption.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static final class Alpha {
        static int calls;

        static void run() {
            calls++;
        }

        /**
         * This method is public because getMethod finds only public methods.
         */
        public void job() {
            calls += 2;
        }
    }

    static final class Beta {
        static int calls;

        static void run() {
            // Adds 0 and then 1, so each run raises calls by 1 by way of a loop.
            for (int i = 0; i < 2; i++) {
                calls += i;
            }
        }
    }

    static final class Gamma {
        static int calls;

        static void run() {
            calls++;
        }
    }

    /** Referenced by no command: only the agent's warm-up initializes it. */
    static final class Warm {
        static {
            // This runs only when the class is initialized. The line it prints is what the warm-up
            // check waits for.
            System.out.println("warm-init");
        }
    }
}
