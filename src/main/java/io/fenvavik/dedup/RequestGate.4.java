/*
 * Routes signals that application code has handed work to untracked asynchronous machinery
 * (executors, queues, threads, CompletionStage callbacks, method references, Spring event
 * multicasters) into contamination of the request Window the calling thread runs inside, or else
 * of the running or recently expired job known to JobGate. Hooks filter their target, then branch
 * on the volatile armed flag: unarmed they call noteUnarmedHandOffIfInFlight and at most log
 * through FenvavikDedupAgent as unarmed traffic, while armed they log as armed traffic and
 * contaminate through noteUntrackedAsync. CompletionStage bridges send CompletableFuture receivers
 * to same-named overloads and other stages to their own methods, some invoked reflectively. Timer
 * and TimerTask cancellations are recorded in weak, identity-keyed maps purged through reference
 * queues.
 */
package io.fenvavik.dedup;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public final class RequestGate {
  /**
   * Read by every hook on each call; while false, the hooks here never contaminate a window or job
   * and the timer-cancel recorders store nothing.
   */
  private static volatile boolean armed = false;

  /**
   * Immutable record of one TimerTask cancel: whether it was cancelled before it ran, and the
   * System.nanoTime reading taken when the cancel was noted.
   */
  private static final class TimerCancelInfo {
    final boolean cancelledBeforeRun;
    final long cancelledAtNanos;

    TimerCancelInfo(boolean cancelledBeforeRun, long cancelledAtNanos) {
      this.cancelledBeforeRun = cancelledBeforeRun;
      this.cancelledAtNanos = cancelledAtNanos;
    }
  }

  /**
   * Cancelled TimerTask to its first recorded cancel result, keyed by identity through weak
   * references so a recorded task can still be garbage-collected; stale keys are purged on each
   * record and on each lookup into a non-empty map.
   */
  private static final ConcurrentHashMap<WeakIdentityKey, TimerCancelInfo>
      CANCELLED_TIMER_TASKS = new ConcurrentHashMap<>();
  /**
   * Receives CANCELLED_TIMER_TASKS keys once their task is collected, so drainDeadTimerTaskKeys
   * removes exactly those entries.
   */
  private static final ReferenceQueue<Object> DEAD_TIMER_TASK_KEYS = new ReferenceQueue<>();
  /**
   * Cancelled Timer to the nanoTime of its first noted cancel, using the same weak identity-key
   * scheme as the task map.
   */
  private static final ConcurrentHashMap<WeakIdentityKey, Long> CANCELLED_TIMERS =
      new ConcurrentHashMap<>();
  /**
   * Reference queue for CANCELLED_TIMERS keys, emptied by drainDeadTimerKeys.
   */
  private static final ReferenceQueue<Object> DEAD_TIMER_KEYS = new ReferenceQueue<>();

  /** The current window for contamination attribution; starts as a sentinel {@link Window}. */
  private static volatile Window current = new Window(null);

  /** Window the current thread is running inside, if any. */
  private static final ThreadLocal<Window> INSIDE = new ThreadLocal<>();

  /** CompletionStage methods looked up reflectively; null where the JDK lacks them. */
  private static final Method CS_EXCEPTIONALLY_COMPOSE =
      findMethod(
          CompletionStage.class,
          "exceptionallyCompose",
          Function.class);

  /**
   * Resolved once during class initialisation through findMethod; when null, the bridge using it
   * fails with NoSuchMethodError from invokeCfReflect.
   */
  private static final Method CS_EXCEPTIONALLY_ASYNC_2 =
      findMethod(
          CompletionStage.class,
          "exceptionallyAsync",
          Function.class,
          Executor.class);

  private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_1 =
      findMethod(
          CompletionStage.class,
          "exceptionallyComposeAsync",
          Function.class);

  private static final Method CS_EXCEPTIONALLY_COMPOSE_ASYNC_2 =
      findMethod(
          CompletionStage.class,
          "exceptionallyComposeAsync",
          Function.class,
          Executor.class);

  // -------------------------------------------------------------------------
  // CompletionStage bridge
  // -------------------------------------------------------------------------

  /** CompletionStage bridge - async exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends T> fn, Executor executor) {
    // CompletableFuture receivers go to the same-named CompletableFuture overload, so only other
    // CompletionStage implementations are reported as untracked.
    if (cs instanceof CompletableFuture) {
      return exceptionallyAsync((CompletableFuture<T>) cs, fn, executor);
    }
    // Noted before the call, so contamination is recorded even when the method is absent and the
    // call throws.
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_ASYNC_2, cs, fn, executor);
    } catch (Throwable t) {
      // Rethrows the stage's own exception, or NoSuchMethodError, unwrapped and without a throws
      // clause.
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - async compose-exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyComposeAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyComposeAsync((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE_ASYNC_1, cs, fn);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - async compose-exception hook with executor. */
  public static <T> CompletionStage<T> stageExceptionallyComposeAsync(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn, Executor executor) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyComposeAsync((CompletableFuture<T>) cs, fn, executor);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE_ASYNC_2, cs, fn, executor);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T, U> CompletionStage<U> stageThenApply(
      CompletionStage<T> cs, Function<? super T, ? extends U> fn) {
    if (cs instanceof CompletableFuture) {
      return thenApply((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    // thenApply is declared on every CompletionStage, so a direct call suffices; only the
    // exceptionallyAsync and exceptionallyCompose variants go through reflection.
    return cs.thenApply(fn);
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T> CompletionStage<Void> stageThenAccept(
      CompletionStage<T> cs, Consumer<? super T> action) {
    if (cs instanceof CompletableFuture) {
      return thenAccept((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenAccept(action);
  }

  /** CompletionStage bridge - sync success hook. */
  public static <T> CompletionStage<Void> stageThenRun(
      CompletionStage<T> cs, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return thenRun((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenRun(action);
  }

  /** CompletionStage bridge - sync compose hook. */
  public static <T, U> CompletionStage<U> stageThenCompose(
      CompletionStage<T> cs, Function<? super T, ? extends CompletionStage<U>> fn) {
    if (cs instanceof CompletableFuture) {
      return thenCompose((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenCompose(fn);
  }

  /** CompletionStage bridge - sync combine hook. */
  public static <T, U, V> CompletionStage<V> stageThenCombine(
      CompletionStage<T> cs,
      CompletionStage<? extends U> other,
      BiFunction<? super T, ? super U, ? extends V> fn) {
    if (cs instanceof CompletableFuture) {
      return thenCombine((CompletableFuture<T>) cs, other, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenCombine(other, fn);
  }

  /** CompletionStage bridge - sync both-success hook. */
  public static <T, U> CompletionStage<Void> stageThenAcceptBoth(
      CompletionStage<T> cs,
      CompletionStage<? extends U> other,
      BiConsumer<? super T, ? super U> action) {
    if (cs instanceof CompletableFuture) {
      return thenAcceptBoth((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.thenAcceptBoth(other, action);
  }

  /** CompletionStage bridge - sync run-after-both hook. */
  public static <T> CompletionStage<Void> stageRunAfterBoth(
      CompletionStage<T> cs, CompletionStage<?> other, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return runAfterBoth((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.runAfterBoth(other, action);
  }

  /** CompletionStage bridge - sync apply-to-either hook. */
  public static <T, U> CompletionStage<U> stageApplyToEither(
      CompletionStage<T> cs,
      CompletionStage<? extends T> other,
      Function<? super T, U> fn) {
    if (cs instanceof CompletableFuture) {
      return applyToEither((CompletableFuture<T>) cs, other, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.applyToEither(other, fn);
  }

  /** CompletionStage bridge - sync accept-either hook. */
  public static <T> CompletionStage<Void> stageAcceptEither(
      CompletionStage<T> cs,
      CompletionStage<? extends T> other,
      Consumer<? super T> action) {
    if (cs instanceof CompletableFuture) {
      return acceptEither((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.acceptEither(other, action);
  }

  /** CompletionStage bridge - sync run-after-either hook. */
  public static <T> CompletionStage<Void> stageRunAfterEither(
      CompletionStage<T> cs, CompletionStage<?> other, Runnable action) {
    if (cs instanceof CompletableFuture) {
      return runAfterEither((CompletableFuture<T>) cs, other, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.runAfterEither(other, action);
  }

  /** CompletionStage bridge - sync handle hook. */
  public static <T, U> CompletionStage<U> stageHandle(
      CompletionStage<T> cs, BiFunction<? super T, Throwable, ? extends U> fn) {
    if (cs instanceof CompletableFuture) {
      return handle((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.handle(fn);
  }

  /** CompletionStage bridge - sync whenComplete hook. */
  public static <T> CompletionStage<T> stageWhenComplete(
      CompletionStage<T> cs, BiConsumer<? super T, ? super Throwable> action) {
    if (cs instanceof CompletableFuture) {
      return whenComplete((CompletableFuture<T>) cs, action);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.whenComplete(action);
  }

  /** CompletionStage bridge - sync exceptionally hook. */
  public static <T> CompletionStage<T> stageExceptionally(
      CompletionStage<T> cs, Function<Throwable, ? extends T> fn) {
    // exceptionally is likewise called directly, unlike exceptionallyCompose below.
    if (cs instanceof CompletableFuture) {
      return exceptionally((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    return cs.exceptionally(fn);
  }

  /** CompletionStage bridge - sync compose-exception hook. */
  public static <T> CompletionStage<T> stageExceptionallyCompose(
      CompletionStage<T> cs, Function<Throwable, ? extends CompletionStage<T>> fn) {
    if (cs instanceof CompletableFuture) {
      return exceptionallyCompose((CompletableFuture<T>) cs, fn);
    }
    noteUntrackedAsync("untracked-async:completion-stage");
    try {
      // Same null-method and unwrapping behaviour as the async exception bridges above.
      return (CompletionStage<T>) invokeCfReflect(CS_EXCEPTIONALLY_COMPOSE, cs, fn);
    } catch (Throwable t) {
      throw sneakyThrow(t);
    }
  }

  /**
   * Reflection invoker. Fails with NoSuchMethodError when the method is missing, and unwraps the
   * target's own exception on failure.
   */
  private static Object invokeCfReflect(Method m, Object target, Object... args) throws Throwable {
    // A null Method means findMethod found nothing; NoSuchMethodError matches what a direct call
    // to an absent method would raise.
    if (m == null) {
      throw new NoSuchMethodError("CompletableFuture/CompletionStage method unavailable on this JDK");
    }
    try {
      // IllegalAccessException and IllegalArgumentException from invoke itself are not caught and
      // propagate unchanged.
      return m.invoke(target, args);
    } catch (InvocationTargetException ite) {
      // Throws the target's own exception rather than the reflection wrapper; a wrapper without a
      // cause is thrown as is.
      throw ite.getCause() != null ? ite.getCause() : ite;
    }
  }

  /** Compiler trick to rethrow a checked Throwable as-is without declaring it. */
  @SuppressWarnings("unchecked")
  private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
    // E is inferred as RuntimeException at call sites, so checked throwables pass the compiler
    // undeclared; the return type only lets callers write throw sneakyThrow(t), since the method
    // never returns.
    throw (E) t;
  }

  // -------------------------------------------------------------------------
  // Untracked-async helpers
  // -------------------------------------------------------------------------

  /** Untracked async helper. */
  public static void noteUntrackedAsync(String reason) {
    // Public entry with zero extra tail time.
    noteUntrackedAsync(reason, 0L);
  }

  /**
   * extraTailNanos is passed unchanged to the window's contaminate or to JobGate.markUntracked.
   */
  private static void noteUntrackedAsync(String reason, long extraTailNanos) {
    // Unarmed calls return before the reason is checked, so even a null reason still reaches
    // noteUnarmedHandOffIfInFlight.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      return;
    }
    // Null or empty reasons are dropped only while armed.
    if (reason == null || reason.isEmpty()) return;
    Window inside = INSIDE.get();
    // INSIDE is per thread, so contamination lands on the window of this thread's request, which
    // may differ from current.
    if (inside != null) {
      inside.contaminate(reason, extraTailNanos);
      // The thread's window is no longer the current one: keep it lingering.
      if (inside != current) {
        retainLingering(inside, System.nanoTime());
      }
      // Returning here means a window hit never also marks a job.
      return;
    }
    // Outside any request window: route contamination to the running job,
    // or else to the tail of an expired job, if any.
    if (JobGate.runningAttribution() != null) {
      JobGate.markUntracked(reason, extraTailNanos);
      return;
    }
    String expiredJob = JobGate.expiredRunningName();
    // Example: with no running job and an expired job named sync, the job is marked with
    // job-tail:sync and the caller's reason is dropped; with neither, nothing is recorded.
    if (expiredJob != null) {
      JobGate.markUntracked("job-tail:" + expiredJob, extraTailNanos);
    }
  }

  /** Untracked async helper. */
  public static void noteIfUntrackedExecutor(Object executor) {
    // Non-Executor targets, inline executors and hooked Spring or XNIO executors are skipped
    // entirely, even while unarmed.
    if (!(executor instanceof Executor)) return;
    if (OrderedPools.isInlineExecutor(executor)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(executor)) return;
    if (ServerEntries.isHookedXnioWorker(executor)) return;
    // Unarmed: record the hand-off and log it as unarmed traffic, without contamination.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      noteExecutorHandOffOutsideWindow(executor, false);
      return;
    }
    // Inside a request window: contaminate it.
    if (INSIDE.get() != null) {
      // The reason carries the runtime class name, e.g.
      // untracked-executor:java.util.concurrent.ThreadPoolExecutor.
      noteUntrackedAsync("untracked-executor:" + executor.getClass().getName());
      return;
    }
    // Outside any request window with no running or expired job: only log
    // the hand-off. Otherwise contaminate the job attribution.
    if (JobGate.runningAttribution() == null && JobGate.expiredRunningName() == null) {
      // armedTraffic true marks this log entry as seen while armed; nothing is contaminated.
      noteExecutorHandOffOutsideWindow(executor, true);
      return;
    }
    // Reached only when a running or expired job exists; noteUntrackedAsync chooses between them.
    noteUntrackedAsync("untracked-executor:" + executor.getClass().getName());
  }

  /** Untracked async helper. */
  public static void noteIfUntrackedSubmit(Object callTarget) {
    // Accepts ExecutorService, CompletionService, or what OrderedPools judges a Spring
    // AsyncTaskExecutor; a plain Executor returns here.
    if (!(callTarget instanceof ExecutorService)
        && !(callTarget instanceof CompletionService)
        && !OrderedPools.isSpringAsyncTaskExecutor(callTarget)) {
      return;
    }
    if (OrderedPools.isInlineExecutor(callTarget)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(callTarget)) return;
    if (ServerEntries.isHookedXnioWorker(callTarget)) return;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      noteExecutorHandOffOutsideWindow(callTarget, false);
      return;
    }
    if (INSIDE.get() != null) {
      noteUntrackedAsync("untracked-executor:" + callTarget.getClass().getName());
      return;
    }
    // Outside a request window: same handling as noteIfUntrackedExecutor.
    if (JobGate.runningAttribution() == null && JobGate.expiredRunningName() == null) {
      noteExecutorHandOffOutsideWindow(callTarget, true);
      return;
    }
    noteUntrackedAsync("untracked-executor:" + callTarget.getClass().getName());
  }

  /** Untracked async helper. */
  public static void noteIfBlockingQueue(Object callTarget) {
    // Only these three queue families count; noteUntrackedAsync applies the armed check and the
    // window or job routing.
    if (callTarget instanceof BlockingQueue
        || callTarget instanceof ConcurrentLinkedQueue
        || callTarget instanceof ConcurrentLinkedDeque) {
      noteUntrackedAsync("untracked-async:blocking-queue");
    }
  }

  /** Untracked async helper. */
  public static void noteRuntimeUntrackedDispatch(String category) {
    // A null or empty category falls back to library-async, so neither the log label nor the
    // reason is empty.
    String cat = (category == null || category.isEmpty()) ? "library-async" : category;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(cat, false);
      return;
    }
    // Logged whenever armed, even when no window or job exists to receive contamination.
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(cat, true);
    // Contaminate only when a request window or a running / expired job is present.
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync("untracked-async:" + cat);
    }
  }

  private static void noteExecutorHandOffOutsideWindow(Object executor, boolean armedTraffic) {
    // A null executor skips the inline check and is still logged.
    if (executor != null && OrderedPools.isInlineExecutor(executor)) return;
    noteBackgroundWorkerOutsideWindow("untracked-async:executor-outside-window", armedTraffic);
  }

  private static void noteBackgroundWorkerOutsideWindow(String signal, boolean armedTraffic) {
    // A null or empty signal is logged as background-worker.
    String labelSignal =
        signal == null || signal.isEmpty() ? "background-worker" : signal;
    String msg = "app background worker/scheduler started outside request window (" + labelSignal + ")";
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(msg, armedTraffic);
  }

  // -------------------------------------------------------------------------
  // Untracked method-ref helpers
  // -------------------------------------------------------------------------

  private static void recordUntrackedMethodRef(String reason, String targetForLog) {
    // Shared by all method-ref hooks: log the target with the armed flag, then contaminate only
    // when a window or job can receive it.
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedMethodRef(targetForLog, false);
      return;
    }
    FenvavikDedupAgent.noteObservedUntrackedMethodRef(targetForLog, true);
    // Armed method-refs with no window and no running or expired job are logged but change no
    // window or job state.
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync(reason, 0L);
    }
  }

  /** Method-ref hook for {@code Executor::execute} on a receiver instance. */
  public static void noteIfUntrackedExecutorMethodRef(Object receiver) {
    if (!(receiver instanceof Executor)) return;
    if (OrderedPools.isInlineExecutor(receiver)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(receiver)) return;
    if (ServerEntries.isHookedXnioWorker(receiver)) return;
    // The runtime class name feeds both strings, e.g. reason untracked-executor:X and log target
    // X::execute.
    String name = receiver.getClass().getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::execute");
  }

  /** Method-ref hook for {@code submit} on an executor service / completion service instance. */
  public static void noteIfUntrackedSubmitMethodRef(Object receiver) {
    if (!(receiver instanceof ExecutorService)
        && !(receiver instanceof CompletionService)
        && !OrderedPools.isSpringAsyncTaskExecutor(receiver)) {
      return;
    }
    if (OrderedPools.isInlineExecutor(receiver)) return;
    if (OrderedPools.isHookedAndVerifiedSpringExecutor(receiver)) return;
    if (ServerEntries.isHookedXnioWorker(receiver)) return;
    String name = receiver.getClass().getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::submit");
  }

  /** Method-ref hook for {@code Executor::execute}, classified by the owner class. */
  public static void noteIfUntrackedExecutorClass(Class<?> owner) {
    if (owner == null) return;
    // Only the class-level inline check filters here; the instance checks for hooked Spring or
    // XNIO executors used by noteIfUntrackedExecutorMethodRef are not consulted.
    if (!Executor.class.isAssignableFrom(owner)) return;
    if (OrderedPools.isInlineExecutorClass(owner)) return;
    String name = owner.getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::execute");
  }

  /**
   * Method-ref counterpart of {@code noteIfUntrackedSubmit} — classified by the owner class for
   * `ExecutorService` / `CompletionService` / Spring `AsyncTaskExecutor` types.
   */
  public static void noteIfUntrackedSubmitClass(Class<?> owner) {
    if (owner == null) return;
    // isAssignableFrom also accepts the interface types themselves, e.g. ExecutorService.class
    // passes.
    if (!(ExecutorService.class.isAssignableFrom(owner)
        || CompletionService.class.isAssignableFrom(owner)
        || OrderedPools.isSpringAsyncTaskExecutorClass(owner))) {
      return;
    }
    if (OrderedPools.isInlineExecutorClass(owner)) return;
    String name = owner.getName();
    recordUntrackedMethodRef(
        "untracked-executor:" + name,
        name + "::submit");
  }

  /** Method-ref hook for a generic untracked async API. */
  public static void noteUntrackedAsyncMethodRef(String reason) {
    if (reason == null || reason.isEmpty()) return;
    // The logged target drops the `untracked-async:method-ref:` prefix;
    // contamination uses the full reason.
    String prefix = "untracked-async:method-ref:";
    // Example: untracked-async:method-ref:Foo.run is logged as Foo.run; a reason without the
    // prefix is logged whole.
    String api = reason.startsWith(prefix) ? reason.substring(prefix.length()) : reason;
    recordUntrackedMethodRef(reason, api);
  }

  /**
   * Notes a Spring `SimpleApplicationEventMulticaster` bound to an executor that is neither inline
   * nor hooked (or pending hook initialisation).
   */
  public static void noteSpringMulticasterTaskExecutor(Object boundExecutor) {
    if (boundExecutor == null) return;
    if (OrderedPools.isInlineExecutor(boundExecutor)) return;
    // Unlike the executor hooks, an executor still pending hook initialisation is also skipped
    // here.
    if (OrderedPools.isHookedSpringExecutorOrPendingInit(boundExecutor)) return;
    String name = boundExecutor.getClass().getName();
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
          "Spring SimpleApplicationEventMulticaster with " + name, false);
      return;
    }
    FenvavikDedupAgent.noteObservedUntrackedAsyncLibrary(
        "Spring SimpleApplicationEventMulticaster with " + name, true);
    if (INSIDE.get() != null
        || JobGate.runningAttribution() != null
        || JobGate.expiredRunningName() != null) {
      noteUntrackedAsync("untracked-executor:" + name);
    }
  }

  /** Timer lifecycle helper. */
  public static void noteTimerCancelled(Timer timer) {
    // Cancels noted while unarmed are never stored, so later lookups return null for them.
    if (timer == null || !armed) return;
    drainDeadTimerKeys();
    // putIfAbsent keeps the first cancel time, so a repeated cancel leaves it; the new key
    // registers with DEAD_TIMER_KEYS so the entry is purged once the timer is collected.
    CANCELLED_TIMERS.putIfAbsent(new WeakIdentityKey(timer, DEAD_TIMER_KEYS), System.nanoTime());
  }

  /** Timer lifecycle helper. */
  public static void noteTimerTaskCancelResult(Object task, boolean cancelledBeforeRun) {
    if (!(task instanceof TimerTask) || !armed) return;
    drainDeadTimerTaskKeys();
    // The first reported result wins; later reports for the same task are ignored.
    CANCELLED_TIMER_TASKS.putIfAbsent(
        new WeakIdentityKey(task, DEAD_TIMER_TASK_KEYS),
        new TimerCancelInfo(cancelledBeforeRun, System.nanoTime()));
  }

  private static void drainDeadTimerTaskKeys() {
    Reference<?> ref;
    // poll returns the WeakIdentityKey itself, and remove finds it because equals matches on
    // identity even after the referent is cleared.
    while ((ref = DEAD_TIMER_TASK_KEYS.poll()) != null) {
      CANCELLED_TIMER_TASKS.remove(ref);
    }
  }

  private static void drainDeadTimerKeys() {
    Reference<?> ref;
    while ((ref = DEAD_TIMER_KEYS.poll()) != null) {
      CANCELLED_TIMERS.remove(ref);
    }
  }

  private static TimerCancelInfo timerTaskCancelInfo(TimerTask task) {
    // The empty-map fast path skips both the drain and the LookupKey allocation.
    if (task == null || CANCELLED_TIMER_TASKS.isEmpty()) return null;
    drainDeadTimerTaskKeys();
    // LookupKey holds the task strongly only for this lookup and is never stored; it matches a
    // stored key whose referent is the same object.
    return CANCELLED_TIMER_TASKS.get(new LookupKey(task));
  }

  private static Long timerCancelledAtNanos(Timer timer) {
    if (timer == null || CANCELLED_TIMERS.isEmpty()) return null;
    drainDeadTimerKeys();
    // Null when this timer was never noted while armed or its entry has been purged.
    return CANCELLED_TIMERS.get(new LookupKey(timer));
  }

  private static long safeScheduledExecutionTime(TimerTask task) {
    if (task == null) return 0L;
    try {
      // Any throwable, or a null task, yields 0, so callers get a number instead of an exception.
      return task.scheduledExecutionTime();
    } catch (Throwable ignored) {
      return 0L;
    }
  }

  /** Thread-start helper. */
  public static void noteIfThread(Object startTarget) {
    if (!(startTarget instanceof Thread)) return;
    if (!armed) {
      noteUnarmedHandOffIfInFlight();
      // Unarmed thread starts are only logged as background workers outside a request window.
      noteBackgroundWorkerOutsideWindow(
          "untracked-async:thread-start", false);
      return;
    }
    // Armed thread starts go to noteTrackedUntrackedAsync with the Thread itself rather than
    // straight to noteUntrackedAsync.
    noteTrackedUntrackedAsync(
        "untracked-async:thread-start",
        startTarget,
        false);
  }

  public static void trackUntrackedThread(Object thread) {
    // Delegates with a null second argument.
    trackUntrackedThread(thread, null);
  }

  /**
   * Short-lived, strongly held probe key for map lookups; its hash and equality mirror
   * WeakIdentityKey so the two can match each other.
   */
  private static final class LookupKey {
    private final Object target;
    private final int hash;

    private LookupKey(Object target) {
      this.target = target;
      // identityHashCode rather than hashCode, so a target's own equals and hashCode never affect
      // matching.
      this.hash = System.identityHashCode(target);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      // ConcurrentHashMap may call the probe's equals with a stored WeakIdentityKey; a cleared
      // stored key returns null from get and so never matches.
      if (obj instanceof WeakIdentityKey) {
        return target == ((WeakIdentityKey) obj).get();
      }
      if (obj instanceof LookupKey) {
        return target == ((LookupKey) obj).target;
      }
      return false;
    }
  }

  /**
   * Map key that does not keep its target alive and compares by identity; once the target is
   * collected, the key is enqueued on the queue given at construction.
   */
  private static final class WeakIdentityKey extends WeakReference<Object> {
    private final int hash;

    private WeakIdentityKey(Object target, ReferenceQueue<Object> queue) {
      super(target, queue);
      // The hash is captured while the target is reachable, so it stays stable after clearing and
      // the entry can still be found for removal.
      this.hash = System.identityHashCode(target);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      // This identity check lets a cleared key remove itself; without it equals would return false
      // below and the dead entry would stay.
      if (this == obj) return true;
      Object target = get();
      // A cleared key equals no other key, so a live key for another object with the same identity
      // hash never matches a dead entry.
      if (target == null) return false;
      if (obj instanceof WeakIdentityKey) {
        return target == ((WeakIdentityKey) obj).get();
      }
      if (obj instanceof LookupKey) {
        return target == ((LookupKey) obj).target;
      }
      return false;
    }
  }
}
