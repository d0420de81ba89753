package io.fenvavik.dedup;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Hand-offs as the rewritten call sites make them, from inside a request of an open window. */
class RequestGateTest {

    private static final long WAIT = TimeUnit.SECONDS.toNanos(10);

    private final ExecutorService pool = Executors.newFixedThreadPool(2);
    private final CountDownLatch release = new CountDownLatch(1);
    private final AtomicInteger ran = new AtomicInteger();

    @AfterEach
    void reset() {
        release.countDown();
        RequestGate.awaitWindow(WAIT, true);
        RequestGate.disarm();
        pool.shutdownNow();
    }

    private void block() {
        try {
            release.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void blockThenCount() {
        block();
        ran.incrementAndGet();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Releases the blocked work after a pause, as a slow task would finish. */
    private void releaseLater(Runnable then) {
        new Thread(() -> {
            pause(200);
            release.countDown();
            then.run();
        }).start();
    }

    @Test
    void workHandedInsideAWindowIsWaitedForAndCounted() {
        RequestGate.open("t", null);
        Object request = RequestGate.enter();
        RequestGate.execute(pool, this::blockThenCount);
        CompletableFuture<String> source = new CompletableFuture<String>();
        // Runs on the thread that completes the source, after the other work was released.
        RequestGate.thenApply(source, s -> {
            pause(300);
            return ran.incrementAndGet();
        });
        RequestGate.thenRunAsync(source, this::blockThenCount, pool);
        RequestGate.runAsync(this::blockThenCount, pool);
        Thread thread = new Thread(this::block);
        RequestGate.startThread(thread);
        Timer timer = new Timer(true);
        RequestGate.timerSchedule(timer, new TimerTask() {
            @Override
            public void run() {
                block();
            }
        }, 1);
        RequestGate.exit(request);
        releaseLater(() -> source.complete("done"));

        RequestGate.WindowOutcome outcome = RequestGate.awaitWindow(WAIT, true);
        assertTrue(outcome.drained);
        // The stages and the executor tasks finished before the window drained; the thread and
        // the timer task are recorded in it.
        assertEquals(4, ran.get());
        assertTrue(outcome.contaminations.contains("untracked-async:thread-start"), outcome.contaminations.toString());
        assertTrue(outcome.contaminations.contains("untracked-async:timer"), outcome.contaminations.toString());
        timer.cancel();
    }

    @Test
    void workStillRunningWhenTheNextWindowOpensMarksIt() {
        RequestGate.open("first", null);
        Object request = RequestGate.enter();
        RequestGate.execute(pool, this::blockThenCount);
        RequestGate.exit(request);
        assertFalse(RequestGate.awaitWindow(TimeUnit.MILLISECONDS.toNanos(50), true).drained);

        assertTrue(RequestGate.open("second", null));
        release.countDown();
        RequestGate.WindowOutcome second = RequestGate.awaitWindow(WAIT, true);
        assertTrue(second.contaminations.contains("tail:first"), second.contaminations.toString());
    }

    @Test
    void disarmedWrappersOnlyDelegate() {
        RequestGate.disarm();
        List<Runnable> received = new ArrayList<Runnable>();
        Runnable task = () -> { };
        RequestGate.execute(received::add, task);
        assertSame(task, received.get(0));
        CompletableFuture<Integer> source = new CompletableFuture<Integer>();
        CompletableFuture<Integer> stage = RequestGate.thenApply(source, i -> i + 1);
        source.complete(1);
        assertEquals(2, stage.join());
        assertFalse(RequestGate.isArmed());
    }
}
