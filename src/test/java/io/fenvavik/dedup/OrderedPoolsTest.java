package io.fenvavik.dedup;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which executors the agent trusts to hand a wrapped task on as it is. */
class OrderedPoolsTest {

    /** A pool whose hook sees, and could cast, each task. */
    static final class Hooked extends ThreadPoolExecutor {
        Hooked() {
            super(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
        }
    }

    @Test
    void plainPoolsAreVerifiedAndAnUncountedClassIsLoggedOnce() {
        List<String> said = new ArrayList<String>();
        Logger logger = Logger.getLogger(FenvavikDedupAgent.class.getName());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                said.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logger.addHandler(handler);
        ExecutorService fixed = Executors.newFixedThreadPool(1);
        ThreadPoolExecutor prioritized = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new PriorityBlockingQueue<Runnable>());
        ThreadPoolExecutor discarding = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadPoolExecutor.DiscardPolicy());
        Hooked hooked = new Hooked();
        Hooked another = new Hooked();
        try {
            assertFalse(OrderedPools.orders(fixed), "a fixed pool unwrapped from its JDK wrapper");
            assertFalse(OrderedPools.orders(Executors.newScheduledThreadPool(1)));
            assertTrue(OrderedPools.orders(prioritized), "a queue that orders tasks by their type");
            assertTrue(OrderedPools.orders(discarding), "a handler that drops tasks");
            assertTrue(OrderedPools.orders(hooked));
            assertTrue(OrderedPools.orders(another));
            long times = said.stream().filter(m -> m.contains(Hooked.class.getName())).count();
            assertEquals(1, times, said.toString());
        } finally {
            logger.removeHandler(handler);
            fixed.shutdownNow();
            prioritized.shutdownNow();
            discarding.shutdownNow();
            hooked.shutdownNow();
            another.shutdownNow();
        }
    }
}
