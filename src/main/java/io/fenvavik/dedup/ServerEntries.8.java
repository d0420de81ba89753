/*
 * Rewrites application bytecode with ASM so that hand-offs of work to other threads either go
 * through RequestGate or are reported to it. wrapExecutorCalls skips interfaces and classes with
 * no executor reference. For the rest it wraps every method visitor and looks at each method call
 * and invokedynamic. A matching call is handled in one of three ways: it is replaced by a static
 * gate method that takes the receiver as its first parameter; it is kept but surrounded by gate
 * notifications; or it is passed through unchanged. The static lookup tables and the seen-consumer
 * set are shared by every rewrite, while a per-class changed flag and a per-method extraStack
 * counter decide whether bytes are returned and how far max stack grows.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.ClassWriter;
import io.fenvavik.shaded.org.objectweb.asm.Handle;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;
import io.fenvavik.shaded.org.objectweb.asm.Type;
import java.lang.instrument.ClassFileTransformer;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The class is registered as a ClassFileTransformer; wrapExecutorCalls is static and keeps no
 * per-instance state, taking raw class bytes and returning rewritten bytes or null.
 */
final class ServerEntries implements ClassFileTransformer {
    /**
     * Internal name of RequestGate, used as the owner of every injected INVOKESTATIC; because
     * rewritten classes call it directly, RequestGate must be resolvable from each rewritten
     * class's loader at run time.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);
    /**
     * Holds "owner.method" strings, with slashes turned into dots, for each direct raw consumer
     * call met during a rewrite; it is filled at transform time even when the class ends up
     * unchanged.
     */
    private static final Set<String> SEEN_UNHOOKED_CONSUMERS;
    /**
     * Maps a CompletableFuture instance method name to the descriptors that are redirected; lookup
     * is by name, then by exact descriptor, so an unlisted overload passes through untouched.
     */
    private static final Map<String, Set<String>> CF_ASYNC_INSTANCE_METHODS;
    /**
     * Same shape as the async table; a match here gets exactly the same rewrite.
     */
    private static final Map<String, Set<String>> CF_SYNC_INSTANCE_METHODS;
    /**
     * Name-to-descriptors table for CompletionStage interface calls; the gate helper name for a
     * match comes from stageHelperName rather than from the call's own name.
     */
    private static final Map<String, Set<String>> CS_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_SYNC_INSTANCE_METHODS;

    /**
     * Keys are held weakly, so an entry disappears once its class loader is collected and the map
     * never keeps a loader alive.
     */
    private final Map<ClassLoader, Set<String>> changed = new WeakHashMap<ClassLoader, Set<String>>();

    /**
     * Rewrites executor, future, timer and thread calls in {@code classfile} so they route through
     * {@link RequestGate}, or flags them as untracked asynchronous work. Returns {@code null} when the
     * class is an interface, has no executor reference, or nothing was rewritten.
     */
    static byte[] wrapExecutorCalls(byte[] classfile) {
        ClassReader reader = new ClassReader(classfile);
        // Interfaces are returned unchanged before any writer is built.
        if ((reader.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
            return null;
        }
        // A cheap scan that lets classes with no executor reference skip the full rewrite pass.
        if (!hasExecutorReference(reader)) {
            return null;
        }
        // Built from the reader so the constant pool is copied over. Flags 0 means ASM computes
        // neither max stack nor frames, so visitMaxs adds extraStack by hand. No injected sequence
        // branches or changes the net stack height, so the existing stack map frames stay valid.
        ClassWriter writer = new ClassWriter(reader, 0);
        // A one-element array so the anonymous visitors can set it; it shadows the instance field
        // of the same name and only decides whether any bytes are returned.
        boolean[] changed = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                    String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // If a downstream visitor drops the method, there is nothing to wrap.
                if (mv == null) {
                    return null;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    // Extra operand stack slots needed by the injected instructions; added in visitMaxs.
                    private int extraStack;

                    // Keeps the maximum, not the sum, because each injected sequence releases its
                    // extra slots before the next original instruction runs. For example, a method
                    // with one one-slot injection and one two-slot injection needs only two extra
                    // slots.
                    private void ensureExtraStack(int needed) {
                        if (extraStack < needed) {
                            extraStack = needed;
                        }
                    }

                    // Pushes the label and calls noteUntrackedAsync(String) ahead of the original
                    // call, which is still emitted later. The net stack change is zero, with one
                    // extra slot at peak.
                    private void emitUntrackedFlag(String reason) {
                        changed[0] = true;
                        ensureExtraStack(1);
                        super.visitLdcInsn(reason);
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteUntrackedAsync",
                                "(Ljava/lang/String;)V", false);
                    }

                    @Override
                    public void visitInvokeDynamicInsn(String indyName, String indyDesc, Handle bsm, Object... bsmArgs) {
                        // Scans the bootstrap arguments for method handles. The first handle that
                        // matches one of the checks adds one gate call and ends the scan, so each
                        // invokedynamic gets at most one note. The original instruction is always
                        // emitted afterwards.
                        if (bsmArgs != null) {
                            for (Object arg : bsmArgs) {
                                if (arg instanceof Handle) {
                                    Handle h = (Handle) arg;
                                    boolean execRef = ServerEntries.isExecutorExecuteMethodRefTarget(h);
                                    // submit is tested only when the handle is not an execute
                                    // target, so a handle that matches both is treated as execute.
                                    boolean submitRef = !execRef && ServerEntries.isExecutorSubmitMethodRefTarget(h);
                                    if (execRef || submitRef) {
                                        Type[] indyArgs = Type.getArgumentTypes(indyDesc);
                                        // A bound method reference captures its receiver as the single indy argument.
                                        boolean isBoundMethodRef = bsm != null
                                                && "java/lang/invoke/LambdaMetafactory".equals(bsm.getOwner())
                                                && indyArgs.length == 1 && indyArgs[0].getSort() == Type.OBJECT;
                                        // Captured arguments are already on the stack before
                                        // invokedynamic runs. DUP copies the bound receiver, the
                                        // gate consumes the copy, and the capture is left intact
                                        // for the lambda factory.
                                        if (isBoundMethodRef) {
                                            changed[0] = true;
                                            ensureExtraStack(1);
                                            super.visitInsn(Opcodes.DUP);
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                    execRef ? "noteIfUntrackedExecutorMethodRef"
                                                    : "noteIfUntrackedSubmitMethodRef", "(Ljava/lang/Object;)V", false);
                                            break;
                                        }
                                        // For unbound references, or for captures of another
                                        // shape, only the handle's owner is known. An LDC class
                                        // constant is therefore passed in place of an instance.
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        super.visitLdcInsn(Type.getObjectType(h.getOwner()));
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                execRef ? "noteIfUntrackedExecutorClass" : "noteIfUntrackedSubmitClass",
                                                "(Ljava/lang/Class;)V", false);
                                        break;
                                    }
                                    if (ServerEntries.isAsyncMethodRefTarget(h)) {
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        // Label example: owner "a/b/C" and name "run" yield
                                        // "untracked-async:method-ref:a.b.C.run".
                                        super.visitLdcInsn("untracked-async:method-ref:"
                                                + h.getOwner().replace('/', '.') + "." + h.getName());
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteUntrackedAsyncMethodRef", "(Ljava/lang/String;)V", false);
                                        break;
                                    }
                                }
                            }
                        }
                        super.visitInvokeDynamicInsn(indyName, indyDesc, bsm, bsmArgs);
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname, String desc,
                            boolean isInterface) {
                        // Only records the call and does not set changed, so this alone never
                        // causes a class to be rewritten; the checks below still run for the same
                        // instruction.
                        if (ServerEntries.isDirectRawConsumerCall(owner, mname)) {
                            ServerEntries.SEEN_UNHOOKED_CONSUMERS.add(owner.replace('/', '.') + "." + mname);
                        }
                        // Each redirect of this kind swaps the original instruction for a static
                        // gate method whose descriptor is the original with the receiver type
                        // prepended. The receiver and arguments already on the stack then match
                        // without any shuffling, and the original call is no longer emitted.
                        if (opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/Executor".equals(owner)
                                || "java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                && "execute".equals(mname) && "(Ljava/lang/Runnable;)V".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "execute",
                                    "(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V", false);
                            return;
                        }
                        // Virtual calls on the concrete executor classes go to the same helper;
                        // the receiver is a subtype of Executor, so the verifier accepts it as the
                        // first parameter.
                        if (opcode == Opcodes.INVOKEVIRTUAL && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner)) && "execute".equals(mname)
                                && "(Ljava/lang/Runnable;)V".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "execute",
                                    "(Ljava/util/concurrent/Executor;Ljava/lang/Runnable;)V", false);
                            return;
                        }
                        // By operator precedence this means interface calls on the two service
                        // interfaces or virtual calls on the four concrete classes. A submit or
                        // invokeAny descriptor not listed below falls through to the later checks.
                        if (opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner))) {
                            if ("submit".equals(mname)) {
                                if ("(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                                if ("(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                                if ("(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;".equals(desc)) {
                                    changed[0] = true;
                                    super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "submit",
                                            "(Ljava/util/concurrent/ExecutorService;Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;",
                                            false);
                                    return;
                                }
                            }
                            if ("invokeAny".equals(mname) && ("(Ljava/util/Collection;)Ljava/lang/Object;".equals(desc)
                                    || "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // desc.substring(1) drops the opening parenthesis, so
                                // "(Ljava/util/Collection;)Ljava/lang/Object;" becomes
                                // "(Ljava/util/concurrent/ExecutorService;Ljava/util/Collection;)Ljava/lang/Object;".
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "invokeAny",
                                        "(Ljava/util/concurrent/ExecutorService;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if ((opcode == Opcodes.INVOKEINTERFACE && "java/util/concurrent/ScheduledExecutorService".equals(owner)
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner))
                                && ("schedule".equals(mname)
                                && "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc) || "schedule".equals(mname)
                                && "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc) || ("scheduleAtFixedRate".equals(mname)
                                || "scheduleWithFixedDelay".equals(mname))
                                && "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;"
                                .equals(desc))) {
                            changed[0] = true;
                            // The gate helper reuses the original name. For example,
                            // scheduleWithFixedDelay(Runnable,long,long,TimeUnit) maps to a static
                            // scheduleWithFixedDelay that takes the ScheduledExecutorService
                            // first.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                    "(Ljava/util/concurrent/ScheduledExecutorService;" + desc.substring(1), false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && ("java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner))
                                && "remove".equals(mname) && "(Ljava/lang/Runnable;)Z".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "remove",
                                    "(Ljava/util/concurrent/ThreadPoolExecutor;Ljava/lang/Runnable;)Z", false);
                            return;
                        }
                        if ((opcode == Opcodes.INVOKEINTERFACE && ("java/util/concurrent/ExecutorService".equals(owner)
                                || "java/util/concurrent/ScheduledExecutorService".equals(owner))
                                || opcode == Opcodes.INVOKEVIRTUAL
                                && ("java/util/concurrent/AbstractExecutorService".equals(owner)
                                || "java/util/concurrent/ThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ScheduledThreadPoolExecutor".equals(owner)
                                || "java/util/concurrent/ForkJoinPool".equals(owner))) && "shutdownNow".equals(mname)
                                && "()Ljava/util/List;".equals(desc)) {
                            changed[0] = true;
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "shutdownNow",
                                    "(Ljava/util/concurrent/ExecutorService;)Ljava/util/List;", false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKESTATIC && "java/util/concurrent/CompletableFuture".equals(owner)) {
                            if ("runAsync".equals(mname)
                                    && ("(Ljava/lang/Runnable;)Ljava/util/concurrent/CompletableFuture;".equals(desc)
                                    || "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // Static factories already take every operand as an argument, so
                                // the descriptor is kept as is and only the owner changes to the
                                // gate.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "runAsync", desc, false);
                                return;
                            }
                            if ("supplyAsync".equals(mname)
                                    && ("(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc)
                                    || "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "supplyAsync", desc, false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/util/concurrent/CompletableFuture".equals(owner)) {
                            if ("completeAsync".equals(mname)
                                    && ("(Ljava/util/function/Supplier;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc)
                                    || "(Ljava/util/function/Supplier;Ljava/util/concurrent/Executor;)Ljava/util/concurrent/CompletableFuture;"
                                    .equals(desc))) {
                                changed[0] = true;
                                // completeAsync is an instance method, so the future receiver
                                // becomes the first parameter, just as in the table-driven cases
                                // below.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "completeAsync",
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                            // The async and sync tables lead to the same rewrite: the same method
                            // name on the gate, with the CompletableFuture receiver prepended.
                            Set<String> descs = ServerEntries.CF_ASYNC_INSTANCE_METHODS.get(mname);
                            if (descs != null && descs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                            Set<String> syncDescs = ServerEntries.CF_SYNC_INSTANCE_METHODS.get(mname);
                            if (syncDescs != null && syncDescs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, mname,
                                        "(Ljava/util/concurrent/CompletableFuture;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEINTERFACE && "java/util/concurrent/CompletionStage".equals(owner)) {
                            Set<String> descs = ServerEntries.CS_ASYNC_INSTANCE_METHODS.get(mname);
                            if (descs != null && descs.contains(desc)) {
                                changed[0] = true;
                                // Unlike the CompletableFuture cases, the gate method name is
                                // derived through stageHelperName, while the receiver is still
                                // prepended as a CompletionStage.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                        ServerEntries.stageHelperName(mname),
                                        "(Ljava/util/concurrent/CompletionStage;" + desc.substring(1), false);
                                return;
                            }
                            Set<String> syncDescs = ServerEntries.CS_SYNC_INSTANCE_METHODS.get(mname);
                            if (syncDescs != null && syncDescs.contains(desc)) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                        ServerEntries.stageHelperName(mname),
                                        "(Ljava/util/concurrent/CompletionStage;" + desc.substring(1), false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/util/Timer".equals(owner)) {
                            if ("schedule".equals(mname) && ("(Ljava/util/TimerTask;J)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;)V".equals(desc)
                                    || "(Ljava/util/TimerTask;JJ)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;J)V".equals(desc))) {
                                changed[0] = true;
                                // All four schedule overloads share timerSchedule; the overloads
                                // are distinguished only by the descriptor, which keeps its
                                // original arguments after the Timer.
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "timerSchedule",
                                        "(Ljava/util/Timer;" + desc.substring(1), false);
                                return;
                            }
                            if ("scheduleAtFixedRate".equals(mname) && ("(Ljava/util/TimerTask;JJ)V".equals(desc)
                                    || "(Ljava/util/TimerTask;Ljava/util/Date;J)V".equals(desc))) {
                                changed[0] = true;
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "timerScheduleAtFixedRate",
                                        "(Ljava/util/Timer;" + desc.substring(1), false);
                                return;
                            }
                            if ("cancel".equals(mname) && "()V".equals(desc)) {
                                changed[0] = true;
                                ensureExtraStack(1);
                                // Keep the timer on the stack so the gate learns it was cancelled.
                                super.visitInsn(Opcodes.DUP);
                                // The original cancel is kept here: the copied timer stays under
                                // the receiver, survives the void call, and is then consumed by
                                // noteTimerCancelled. If cancel throws, the gate is not told.
                                super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteTimerCancelled",
                                        "(Ljava/util/Timer;)V", false);
                                return;
                            }
                        }
                        if (opcode == Opcodes.INVOKEVIRTUAL && "java/lang/Thread".equals(owner) && "start".equals(mname)
                                && "()V".equals(desc)) {
                            changed[0] = true;
                            // Thread.start itself is dropped, so the thread is started only if
                            // startThread starts it.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "startThread",
                                    "(Ljava/lang/Thread;)V", false);
                            return;
                        }
                        if (opcode == Opcodes.INVOKESTATIC && "java/lang/Thread".equals(owner)
                                && "startVirtualThread".equals(mname)
                                && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
                            changed[0] = true;
                            ensureExtraStack(2);
                            // The factory call is kept and the returned Thread is duplicated. The
                            // gate consumes the copy and the label, leaving the original result
                            // for the caller. The peak extra is two slots: the copy plus the
                            // label.
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                            super.visitInsn(Opcodes.DUP);
                            super.visitLdcInsn("untracked-async:virtual-thread");
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "trackUntrackedThread",
                                    "(Ljava/lang/Object;Ljava/lang/String;)V", false);
                            return;
                        }
                        // Every call except start(Runnable)Thread through INVOKEINTERFACE or
                        // INVOKEVIRTUAL enters this branch; those start calls drop to the thread
                        // tracking at the end. Inside the branch, the original call is emitted at
                        // the bottom unless a case returns earlier.
                        if (opcode != Opcodes.INVOKEINTERFACE && opcode != Opcodes.INVOKEVIRTUAL || !"start".equals(mname)
                                || !"(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
                            // The checks run in order and the first match wins; each flag is
                            // emitted just before the original call.
                            if (ServerEntries.isGuavaAsyncCall(opcode, owner, mname, desc)) {
                                emitUntrackedFlag("untracked-async:guava-future");
                            } else if (ServerEntries.isSpringListenableFutureCallback(opcode, owner, mname, desc)) {
                                emitUntrackedFlag("untracked-async:spring-listenable-future");
                            } else if (ServerEntries.isSubmissionPublisherCall(owner, mname)) {
                                emitUntrackedFlag("untracked-async:submission-publisher");
                            } else if (ServerEntries.isBlockingQueueEnqueue(owner, mname)) {
                                emitUntrackedFlag("untracked-async:blocking-queue");
                            } else if (ServerEntries.isMessagingProducerCall(owner, mname)) {
                                emitUntrackedFlag("untracked-async:messaging-produce");
                            } else if (opcode != Opcodes.INVOKEINTERFACE && opcode != Opcodes.INVOKEVIRTUAL
                                    || (!"java/util/Queue".equals(owner)
                                    || !"offer".equals(mname) && !"add".equals(mname)
                                    || !"(Ljava/lang/Object;)Z".equals(desc)) && (!"java/util/Deque".equals(owner)
                                    || (!"offer".equals(mname) && !"add".equals(mname) && !"offerFirst".equals(mname)
                                    && !"offerLast".equals(mname) || !"(Ljava/lang/Object;)Z".equals(desc))
                                    && (!"addFirst".equals(mname) && !"addLast".equals(mname) && !"push".equals(mname)
                                    || !"(Ljava/lang/Object;)V".equals(desc))) && (!"java/util/Collection".equals(owner)
                                    || !"add".equals(mname) || !"(Ljava/lang/Object;)Z".equals(desc))) {
                                // Static and special calls reach this point only through the first
                                // part of the condition above, and they are passed through
                                // unchanged.
                                if (opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) {
                                    // These checks look only at name and descriptor, so the
                                    // receiver may be any type; it reaches the gate as Object.
                                    if (ServerEntries.isSingleArgExecutorExecute(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // receiver, arg -> receiver, arg, receiver
                                        super.visitInsn(Opcodes.DUP2);
                                        super.visitInsn(Opcodes.POP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedExecutor", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isSingleArgExecutorSubmit(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        super.visitInsn(Opcodes.DUP2);
                                        super.visitInsn(Opcodes.POP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedSubmit", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isTwoArgExecutorSubmit(mname, desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // receiver, a1, a2 -> receiver, a1, a2, receiver
                                        super.visitInsn(Opcodes.DUP2_X1);
                                        super.visitInsn(Opcodes.POP2);
                                        // DUP_X2 copies the receiver back under the two arguments,
                                        // restoring the original layout with a copy on top for the
                                        // gate.
                                        super.visitInsn(Opcodes.DUP_X2);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteIfUntrackedSubmit", "(Ljava/lang/Object;)V", false);
                                    } else if (ServerEntries.isForkJoinTaskSubmission(owner, mname, desc)) {
                                        emitUntrackedFlag("untracked-async:forkjoin-task");
                                    } else if (ServerEntries.isTimerSchedule(owner, mname, desc)) {
                                        emitUntrackedFlag("untracked-async:timer");
                                    } else if (ServerEntries.isXnioDelayedExecute(mname, desc)) {
                                        emitUntrackedFlag("untracked-async:xnio-execute-after");
                                    } else if (ServerEntries.isUntrackedScheduleOrInvokeAny(mname, desc)) {
                                        // A schedule call that returns ScheduledFuture keeps the
                                        // call and hands a copy of the returned future to the gate
                                        // with its label. invokeAny and other schedule shapes get
                                        // only a flag before the call.
                                        if (!"invokeAny".equals(mname)
                                                && desc.endsWith(")Ljava/util/concurrent/ScheduledFuture;")) {
                                            changed[0] = true;
                                            ensureExtraStack(2);
                                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                            super.visitInsn(Opcodes.DUP);
                                            super.visitLdcInsn("untracked-async:schedule");
                                            super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                    "trackUntrackedFuture", "(Ljava/lang/Object;Ljava/lang/String;)V",
                                                    false);
                                            return;
                                        }
                                        // The label is "untracked-async:invokeAny" for invokeAny
                                        // and "untracked-async:schedule" for anything else that
                                        // matched.
                                        emitUntrackedFlag("untracked-async:"
                                                + ("invokeAny".equals(mname) ? "invokeAny" : "schedule"));
                                    } else if ("fork".equals(mname)
                                            && "()Ljava/util/concurrent/ForkJoinTask;".equals(desc)) {
                                        emitUntrackedFlag("untracked-async:fork");
                                    } else if (ServerEntries.isReactorSubscribe(owner, mname)) {
                                        emitUntrackedFlag("untracked-async:reactor-subscribe");
                                    } else if (opcode == Opcodes.INVOKEVIRTUAL && "start".equals(mname)
                                            && "()V".equals(desc)) {
                                        changed[0] = true;
                                        ensureExtraStack(1);
                                        super.visitInsn(Opcodes.DUP);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteIfThread",
                                                "(Ljava/lang/Object;)V", false);
                                    } else if (opcode == Opcodes.INVOKEVIRTUAL && "cancel".equals(mname)
                                            && "()Z".equals(desc)) {
                                        // Stack trace for a task t: DUP gives t,t; cancel gives
                                        // t,r; DUP_X1 gives r,t,r; the gate consumes t and r,
                                        // leaving r for the caller as before.
                                        changed[0] = true;
                                        ensureExtraStack(2);
                                        // task -> result, with the task passed alongside the result to the gate
                                        super.visitInsn(Opcodes.DUP);
                                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                        super.visitInsn(Opcodes.DUP_X1);
                                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE,
                                                "noteTimerTaskCancelResult", "(Ljava/lang/Object;Z)V", false);
                                        return;
                                    }
                                }
                            } else {
                                // For a generic collection insert the stack changes from receiver,
                                // element to receiver, element, receiver. noteIfBlockingQueue gets
                                // the receiver as Object, and the insert itself is kept.
                                changed[0] = true;
                                ensureExtraStack(2);
                                super.visitInsn(Opcodes.DUP2);
                                super.visitInsn(Opcodes.POP);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "noteIfBlockingQueue",
                                        "(Ljava/lang/Object;)V", false);
                            }
                            // Shared pass-through: every path in this branch that did not return,
                            // flagged or not, ends by emitting the original call unchanged.
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                            return;
                        }
                        // Thread.Builder-style start(Runnable): track the returned thread.
                        changed[0] = true;
                        // Any owner qualifies, so a start(Runnable)Thread on any type is tracked.
                        // The call is kept, and the peak extra is two slots, for the copy and the
                        // label.
                        ensureExtraStack(2);
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                        super.visitInsn(Opcodes.DUP);
                        super.visitLdcInsn("untracked-async:thread-builder");
                        super.visitMethodInsn(Opcodes.INVOKESTATIC, ServerEntries.GATE, "trackUntrackedThread",
                                "(Ljava/lang/Object;Ljava/lang/String;)V", false);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // Without this, the declared max stack would not cover the injected copies
                        // and labels, and the verifier would reject the method.
                        super.visitMaxs(maxStack + extraStack, maxLocals);
                    }
                };
            }
        }, 0);
        // null means nothing was rewritten, matching the ClassFileTransformer convention for
        // unchanged classes; the writer's bytes are produced only when some instruction changed.
        return changed[0] ? writer.toByteArray() : null;
    }
}
