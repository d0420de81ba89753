package io.fenvavik.dedup;

import org.junit.jupiter.api.Test;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which callers of a JDK sink pass outside a tracked window and which are reported. */
class SinkAllowlistTest {

    private static final String APP = "com.example.sample.SampleApp";
    private static final String HIKARI = "com.zaxxer.hikari.pool.HikariPool";
    private static final String SHARED_TIMER = "org.postgresql.util.SharedTimer";

    @Test
    void threadStartsAndPoolHandOffsPassOnlyForTheirOwnCallers() {
        Thread thread = new Thread(() -> { });
        String[] caller = new String[1];
        assertFalse(SinkAllowlist.isAllowlistedThreadStart(thread, APP, caller));
        assertEquals(APP, caller[0], "the rejected caller is handed back for the report");
        assertTrue(SinkAllowlist.isAllowlistedThreadStart(thread, "org.apache.tomcat.util.net.NioEndpoint", null));
        assertTrue(SinkAllowlist.isAllowlistedThreadStart(thread, SHARED_TIMER, null));

        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        Runnable task = () -> { };
        try {
            assertTrue(SinkAllowlist.isAllowlistedTpeExecute(pool, task, HIKARI, null));
            assertFalse(SinkAllowlist.isAllowlistedTpeExecute(pool, task, SHARED_TIMER, null),
                    "a caller allowed to start threads is not allowed to hand to pools");
            assertFalse(SinkAllowlist.isAllowlistedTpeExecute(pool, task, APP, null));
            assertFalse(SinkAllowlist.isAllowlistedTpeExecute(pool, task, null, null), "no external caller");
        } finally {
            pool.shutdownNow();
        }

        ForkJoinPool own = new ForkJoinPool(1);
        try {
            ForkJoinWorkerThread worker = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(own);
            assertFalse(SinkAllowlist.isAllowlistedThreadStart(worker, HIKARI, null),
                    "a ForkJoin worker takes only JVM callers");
        } finally {
            own.shutdownNow();
        }
    }
}
