/*
 * Provides static counterparts of CompletableFuture's async stage methods, each taking the
 * receiver future as its first argument. When the callback (and the second stage, where there is
 * one) is non-null, a call asks prepareCfStageHand for a Hand. It wraps the callback so it runs
 * between hand.enter and hand.exit, and submits it through an executor that marks each submission
 * as a tracked dispatch. When no Hand comes back, the call falls through unchanged to the plain
 * CompletableFuture method. If building the stage throws, the Hand is released with
 * releaseIfPending before the throwable leaves; otherwise finishCfStage ties release to the
 * returned future.
 */
package io.fenvavik.dedup;
import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * All state is static and shared by every caller: the tracked pool wrapper and the four
 * reflectively found Method objects are built once at class initialisation.
 */
public final class RequestGate {

    // ── CF-stage dispatch tracking ────────────────────────────────────
    // Common pool whose submissions are marked as tracked dispatches.
    private static final Executor TRACKED_COMMON_POOL = new Executor() {
        @Override public void execute(Runnable command) {
            // Marking happens on the submitting thread and covers only the hand-off to the pool,
            // not the later run of the command on a pool worker.
            enterTrackedDispatch();
            try {
                ForkJoinPool.commonPool().execute(command);
            } finally {
                // The finally keeps enter and exit paired even if the common pool rejects the task
                // or execute throws.
                exitTrackedDispatch();
            }
        }
    };
    // Looked up reflectively, since these methods are missing on older JDKs.
    private static final Method CF_COMPLETE_ASYNC_1 =
        findMethod(CompletableFuture.class, "completeAsync", Supplier.class);
    /**
     * Supplier-plus-Executor overload, used by the executor variant of completeAsync.
     */
    private static final Method CF_COMPLETE_ASYNC_2 =
        findMethod(CompletableFuture.class, "completeAsync", Supplier.class, Executor.class);
    /**
     * Single-argument form, used only when exceptionallyAsync proceeds without a Hand.
     */
    private static final Method CF_EXCEPTIONALLY_ASYNC_1 =
        findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class);
    /**
     * Two-argument form, used with the caller's executor and also with TRACKED_COMMON_POOL
     * whenever a Hand exists.
     */
    private static final Method CF_EXCEPTIONALLY_ASYNC_2 =
        findMethod(CompletableFuture.class, "exceptionallyAsync", Function.class, Executor.class);

    /**
     * Runs only after the stage was created without throwing, so a single call never both releases
     * the Hand early and attaches a completion release.
     */
    private static <T> CompletableFuture<T> finishCfStage(
        CompletableFuture<T> out, Hand hand) {
        // With no Hand there is nothing to release, and the future is returned as
        // CompletableFuture produced it.
        if (hand != null) {
            attachCompletionRelease(out, hand, null);
        }
        return out;
    }

    /**
     * Returns null instead of a wrapper when either argument is null; the public methods only call
     * it once a Hand exists, and that requires a non-null supplier.
     */
    private static <T> Supplier<T> wrapSupplier(Hand hand, Supplier<? extends T> supplier) {
        if (hand == null || supplier == null) return null;
        return new Supplier<T>() {
            @Override public T get() {
                // The value returned by enter is kept and given back to exit, and the finally runs
                // exit whether get returns or throws.
                Object outer = hand.enter();
                try { return supplier.get(); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Same enter/exit bracketing as wrapSupplier, for the one-argument functions of thenApply,
     * thenCompose, applyToEither and exceptionally.
     */
    private static <T, U> Function<T, U> wrapFunction(Hand hand,
                                                      Function<? super T, ? extends U> fn) {
        if (hand == null || fn == null) return null;
        return new Function<T, U>() {
            @Override public U apply(T t) {
                Object outer = hand.enter();
                try { return fn.apply(t); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for the single-value consumers of thenAccept and acceptEither.
     */
    private static <T> Consumer<T> wrapConsumer(Hand hand,
                                                Consumer<? super T> action) {
        if (hand == null || action == null) return null;
        return new Consumer<T>() {
            @Override public void accept(T t) {
                Object outer = hand.enter();
                try { action.accept(t); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for the argument-less actions of thenRun, runAfterBoth and
     * runAfterEither.
     */
    private static Runnable wrapStageRunnable(Hand hand, Runnable action) {
        if (hand == null || action == null) return null;
        return new Runnable() {
            @Override public void run() {
                Object outer = hand.enter();
                try { action.run(); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for two-argument functions, covering thenCombine and handle, where the
     * second argument is the other stage's value or the failure.
     */
    private static <T, U, V> BiFunction<T, U, V> wrapBiFunction(
        Hand hand, BiFunction<? super T, ? super U, ? extends V> fn) {
        if (hand == null || fn == null) return null;
        return new BiFunction<T, U, V>() {
            @Override public V apply(T t, U u) {
                Object outer = hand.enter();
                try { return fn.apply(t, u); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Bracketing wrapper for two-argument consumers, covering thenAcceptBoth and whenComplete.
     */
    private static <T, U> BiConsumer<T, U> wrapBiConsumer(
        Hand hand, BiConsumer<? super T, ? super U> action) {
        if (hand == null || action == null) return null;
        return new BiConsumer<T, U>() {
            @Override public void accept(T t, U u) {
                Object outer = hand.enter();
                try { action.accept(t, u); } finally { hand.exit(outer); }
            }
        };
    }

    /**
     * Calls the JDK method through CF_COMPLETE_ASYNC_1, so it needs a JDK where that method
     * exists.
     */
    public static <T> CompletableFuture<T> completeAsync(CompletableFuture<T> cf,
                                                         Supplier<? extends T> supplier) {
        // Example: a null supplier leaves hand null, so the unwrapped null goes straight to
        // completeAsync and CompletableFuture does its own argument checking.
        Hand hand = supplier == null ? null : prepareCfStageHand(cf, null, false);
        Supplier<? extends T> target = hand == null ? supplier : wrapSupplier(hand, supplier);
        // This overload has no executor argument to replace, so the calling thread is marked as a
        // tracked dispatch for the length of the call, during which CompletableFuture hands the
        // supplier to its default executor.
        if (hand != null) {
            enterTrackedDispatch();
        }
        CompletableFuture<T> out;
        try {
            out = (CompletableFuture<T>) invokeCfReflect(CF_COMPLETE_ASYNC_1, cf, target);
        } catch (Throwable t) {
            // A failed call leaves no stage that could later complete, so the Hand is released
            // here before the throwable goes on through sneakyThrow.
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        } finally {
            if (hand != null) {
                exitTrackedDispatch();
            }
        }
        return finishCfStage(out, hand);
    }

    /**
     * With a Hand, both the supplier and the executor are wrapped; without one, the caller's
     * arguments pass through unchanged.
     */
    public static <T> CompletableFuture<T> completeAsync(CompletableFuture<T> cf,
                                                         Supplier<? extends T> supplier,
                                                         Executor executor) {
        Hand hand = supplier == null ? null : prepareCfStageHand(cf, executor, true);
        Supplier<? extends T> target = hand == null ? supplier : wrapSupplier(hand, supplier);
        CompletableFuture<T> out;
        try {
            // wrapTrackedExecutor sits inside the try, so a throw from it also releases the Hand.
            Executor targetExecutor = hand == null ? executor : wrapTrackedExecutor(executor);
            out = (CompletableFuture<T>) invokeCfReflect(
                CF_COMPLETE_ASYNC_2, cf, target, targetExecutor);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /**
     * The async variants without an executor otherwise use the default executor, so with a Hand
     * the common pool is passed explicitly through TRACKED_COMMON_POOL.
     */
    public static <T, U> CompletableFuture<U> thenApplyAsync(CompletableFuture<T> cf,
                                                             Function<? super T, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        // Example: fn == null gives hand == null, so cf.thenApplyAsync(null) runs and
        // CompletableFuture handles the argument; the same happens if prepareCfStageHand itself
        // returns null.
        if (hand == null) return cf.thenApplyAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenApplyAsync(wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            // Rethrowing t directly compiles because the try block only makes calls with unchecked
            // exceptions, so Java's precise rethrow lets a Throwable catch rethrow without a
            // throws clause.
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Passes true to prepareCfStageHand together with the caller's executor, where the overloads
     * without an executor pass null and false.
     */
    public static <T, U> CompletableFuture<U> thenApplyAsync(CompletableFuture<T> cf,
                                                             Function<? super T, ? extends U> fn,
                                                             Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenApplyAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.thenApplyAsync(wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Follows the thenApplyAsync pattern with a Consumer; the returned stage completes with null
     * once the wrapped action has run.
     */
    public static <T> CompletableFuture<Void> thenAcceptAsync(CompletableFuture<T> cf,
                                                              Consumer<? super T> action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenAcceptAsync(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptAsync(wrapConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenAcceptAsync; the caller's executor is wrapped only when a Hand was
     * produced.
     */
    public static <T> CompletableFuture<Void> thenAcceptAsync(CompletableFuture<T> cf,
                                                              Consumer<? super T> action,
                                                              Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenAcceptAsync(action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptAsync(wrapConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Run-only stage: the wrapped action ignores cf's value and is queued through
     * TRACKED_COMMON_POOL.
     */
    public static <T> CompletableFuture<Void> thenRunAsync(CompletableFuture<T> cf,
                                                           Runnable action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenRunAsync(action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenRunAsync(wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenRunAsync; when there is no Hand, the action and the executor go to
     * CompletableFuture unwrapped.
     */
    public static <T> CompletableFuture<Void> thenRunAsync(CompletableFuture<T> cf,
                                                           Runnable action,
                                                           Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenRunAsync(action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenRunAsync(wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Only the function that produces the inner stage is bracketed by the Hand; the stage it
     * returns runs under whatever executor that stage uses.
     */
    public static <T, U> CompletableFuture<U> thenComposeAsync(
        CompletableFuture<T> cf, Function<? super T, ? extends CompletionStage<U>> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenComposeAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.thenComposeAsync(wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenComposeAsync, with the same limit: enter/exit surround only the
     * call to fn.
     */
    public static <T, U> CompletableFuture<U> thenComposeAsync(
        CompletableFuture<T> cf, Function<? super T, ? extends CompletionStage<U>> fn,
        Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenComposeAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.thenComposeAsync(wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * A Hand is requested only when both other and fn are non-null; if either is null, the plain
     * thenCombineAsync receives them as given.
     */
    public static <T, U, V> CompletableFuture<V> thenCombineAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenCombineAsync(other, fn);
        CompletableFuture<V> out;
        try {
            out = cf.thenCombineAsync(other, wrapBiFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenCombineAsync; other is never wrapped, only the combining function
     * and the executor.
     */
    public static <T, U, V> CompletableFuture<V> thenCombineAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiFunction<? super T, ? super U, ? extends V> fn, Executor executor) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenCombineAsync(other, fn, executor);
        CompletableFuture<V> out;
        try {
            out = cf.thenCombineAsync(other, wrapBiFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Same two-stage null rule as thenCombineAsync, with a BiConsumer in place of the function.
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBothAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.thenAcceptBothAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptBothAsync(other, wrapBiConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of thenAcceptBothAsync; a failure from wrapTrackedExecutor or the JDK call
     * releases the Hand.
     */
    public static <T, U> CompletableFuture<Void> thenAcceptBothAsync(
        CompletableFuture<T> cf, CompletionStage<? extends U> other,
        BiConsumer<? super T, ? super U> action, Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.thenAcceptBothAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.thenAcceptBothAsync(other, wrapBiConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Two-stage run-only variant; the wrapped Runnable runs once both cf and other have completed
     * normally.
     */
    public static <T> CompletableFuture<Void> runAfterBothAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.runAfterBothAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterBothAsync(other, wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of runAfterBothAsync, following the same wrap-or-pass-through choice on
     * hand.
     */
    public static <T> CompletableFuture<Void> runAfterBothAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action,
        Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.runAfterBothAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterBothAsync(other, wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The wrapped function receives the value of whichever of cf and other completes first, and
     * runs inside the Hand like every other wrapped callback.
     */
    public static <T, U> CompletableFuture<U> applyToEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Function<? super T, U> fn) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.applyToEitherAsync(other, fn);
        CompletableFuture<U> out;
        try {
            out = cf.applyToEitherAsync(other, wrapFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of applyToEitherAsync; prepareCfStageHand receives the caller's executor
     * and true.
     */
    public static <T, U> CompletableFuture<U> applyToEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Function<? super T, U> fn, Executor executor) {
        Hand hand = other == null || fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.applyToEitherAsync(other, fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.applyToEitherAsync(other, wrapFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Either-stage consumer variant, with both other and action required to be non-null before a
     * Hand is requested.
     */
    public static <T> CompletableFuture<Void> acceptEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Consumer<? super T> action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.acceptEitherAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.acceptEitherAsync(other, wrapConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of acceptEitherAsync; the wrapped consumer and the wrapped executor are
     * created inside one try.
     */
    public static <T> CompletableFuture<Void> acceptEitherAsync(
        CompletableFuture<T> cf, CompletionStage<? extends T> other,
        Consumer<? super T> action, Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.acceptEitherAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.acceptEitherAsync(other, wrapConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Either-stage run-only variant, queued on TRACKED_COMMON_POOL when a Hand exists.
     */
    public static <T> CompletableFuture<Void> runAfterEitherAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.runAfterEitherAsync(other, action);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterEitherAsync(other, wrapStageRunnable(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of runAfterEitherAsync; the Hand is released if creating the stage fails.
     */
    public static <T> CompletableFuture<Void> runAfterEitherAsync(
        CompletableFuture<T> cf, CompletionStage<?> other, Runnable action,
        Executor executor) {
        Hand hand = other == null || action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.runAfterEitherAsync(other, action, executor);
        CompletableFuture<Void> out;
        try {
            out = cf.runAfterEitherAsync(other, wrapStageRunnable(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The wrapped BiFunction receives either cf's value or its failure, so the Hand is entered on
     * both the success and the failure path.
     */
    public static <T, U> CompletableFuture<U> handleAsync(
        CompletableFuture<T> cf, BiFunction<? super T, Throwable, ? extends U> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.handleAsync(fn);
        CompletableFuture<U> out;
        try {
            out = cf.handleAsync(wrapBiFunction(hand, fn), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of handleAsync, using the same BiFunction wrapper and the same
     * release-on-failure handling.
     */
    public static <T, U> CompletableFuture<U> handleAsync(
        CompletableFuture<T> cf, BiFunction<? super T, Throwable, ? extends U> fn,
        Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.handleAsync(fn, executor);
        CompletableFuture<U> out;
        try {
            out = cf.handleAsync(wrapBiFunction(hand, fn), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * The returned future carries cf's own outcome, but finishCfStage still attaches the release
     * to that returned future rather than to cf.
     */
    public static <T> CompletableFuture<T> whenCompleteAsync(
        CompletableFuture<T> cf, BiConsumer<? super T, ? super Throwable> action) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, null, false);
        if (hand == null) return cf.whenCompleteAsync(action);
        CompletableFuture<T> out;
        try {
            out = cf.whenCompleteAsync(wrapBiConsumer(hand, action), TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Executor overload of whenCompleteAsync; without a Hand, action and executor pass through
     * unchanged.
     */
    public static <T> CompletableFuture<T> whenCompleteAsync(
        CompletableFuture<T> cf, BiConsumer<? super T, ? super Throwable> action,
        Executor executor) {
        Hand hand = action == null ? null : prepareCfStageHand(cf, executor, true);
        if (hand == null) return cf.whenCompleteAsync(action, executor);
        CompletableFuture<T> out;
        try {
            out = cf.whenCompleteAsync(wrapBiConsumer(hand, action), wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            hand.releaseIfPending();
            throw t;
        }
        return finishCfStage(out, hand);
    }

    /**
     * Unlike completeAsync, a tracked call here switches to the two-argument reflective method so
     * that TRACKED_COMMON_POOL can be given as the executor.
     */
    public static <T> CompletableFuture<T> exceptionallyAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends T> fn) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, null, false);
        Function<Throwable, ? extends T> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            // Choice by case: hand == null uses CF_EXCEPTIONALLY_ASYNC_1 with the original fn,
            // while a non-null hand uses CF_EXCEPTIONALLY_ASYNC_2 with the wrapped fn and the
            // tracked pool.
            out = hand == null
                ? (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_ASYNC_1, cf, target)
                : (CompletableFuture<T>) invokeCfReflect(CF_EXCEPTIONALLY_ASYNC_2, cf, target, TRACKED_COMMON_POOL);
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

    /**
     * Always uses the two-argument reflective method, and only the executor argument changes with
     * hand.
     */
    public static <T> CompletableFuture<T> exceptionallyAsync(
        CompletableFuture<T> cf, Function<Throwable, ? extends T> fn, Executor executor) {
        Hand hand = fn == null ? null : prepareCfStageHand(cf, executor, true);
        Function<Throwable, ? extends T> target = hand == null ? fn : wrapFunction(hand, fn);
        CompletableFuture<T> out;
        try {
            // The executor is wrapped inside the argument list, so an exception from
            // wrapTrackedExecutor reaches the catch below and releases the Hand.
            out = (CompletableFuture<T>) invokeCfReflect(
                CF_EXCEPTIONALLY_ASYNC_2, cf, target,
                hand == null ? executor : wrapTrackedExecutor(executor));
        } catch (Throwable t) {
            if (hand != null) hand.releaseIfPending();
            throw sneakyThrow(t);
        }
        return finishCfStage(out, hand);
    }

}
