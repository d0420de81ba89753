/*
 * Rewrites the bootstrap-loaded JDK classes that hold sink entry points so each matched instance
 * method first calls a static bridge method. transform filters by loader and class name,
 * instrumentSinkClass walks the class with ASM, matchHook chooses the bridge method and which
 * argument slot to pass, and recordHooked sets the static flag for that class. JdkSinkBootstrap
 * reads those flags after retransformation to decide whether install succeeded; nothing here
 * clears them.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.ClassWriter;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ClassFileTransformer that injects the bootstrap-bridge hooks into the few
 * {@code java.base} classes that hold the JDK sink entry points.
 *
 * <p>Each rewrite is a method prologue: load {@code this} (and, for
 * two-arg entry points, one more arg), call
 * {@code io/fenvavik/dedup/bootstrap/FenvavikSinkBridge.onXxx(...)}, and continue
 * to the original method body. The bridge then forwards to
 * {@link JdkSinkHandler} which runs allowlist policy.</p>
 *
 * <h3>Fail-closed</h3>
 * Any exception inside {@link #transform} is logged and the class is left
 * unchanged; the matching hooked flag then stays false, so
 * {@link JdkSinkBootstrap} does not become active.
 */
final class JdkSinkTransformer implements ClassFileTransformer {
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    static final String BRIDGE_INTERNAL = "io/fenvavik/dedup/bootstrap/FenvavikSinkBridge";

    /**
     * Internal, slash-separated names, the form transform receives in className.
     */
    static final String THREAD                    = "java/lang/Thread";
    static final String VIRTUAL_THREAD           = "java/lang/VirtualThread";
    static final String TPE                       = "java/util/concurrent/ThreadPoolExecutor";
    static final String STPE                      = "java/util/concurrent/ScheduledThreadPoolExecutor";
    static final String FJP                       = "java/util/concurrent/ForkJoinPool";
    static final String TIMER                     = "java/util/Timer";

    /**
     * Each flag turns true the first time its class is rewritten with a matching method and stays
     * true; volatile so readers on any thread see the write.
     */
    static volatile boolean hookedThreadStart;
    static volatile boolean hookedVirtualThreadStart;
    static volatile boolean hookedTpeExecute;
    static volatile boolean hookedStpeDelayedExecute;
    static volatile boolean hookedFjpSubmit;
    static volatile boolean hookedTimerSched;

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // A null loader marks a bootstrap class, so a same-named class from any other loader
        // passes through; returning null tells the JVM to keep the bytes as they are.
        if (loader != null || className == null || classfileBuffer == null) {
            return null;
        }
        if (!isTargetSinkClass(className)) {
            return null;
        }
        try {
            return instrumentSinkClass(className, classfileBuffer);
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING,
                "Fenvavik dedup failed to instrument JDK sink " + className, t);
            return null;
        }
    }

    static boolean isTargetSinkClass(String internalName) {
        return THREAD.equals(internalName)
            || VIRTUAL_THREAD.equals(internalName)
            || TPE.equals(internalName)
            || STPE.equals(internalName)
            || FJP.equals(internalName)
            || TIMER.equals(internalName);
    }

    /**
     * Rewrite the byte-code of a sink class. The writer computes neither maxs nor frames, so
     * the extra stack slots of the injected prologue are accounted for in {@code visitMaxs}.
     * Static, native and abstract methods are never hooked. Returns {@code null} when nothing
     * was changed.
     */
    static byte[] instrumentSinkClass(final String className, byte[] classfile) {
        // Giving the reader to the writer lets ASM copy methods that are not hooked straight
        // across.
        final ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        // One-element array so the anonymous visitor can set the flag from inside its callback.
        final boolean[] changed = new boolean[]{false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                              String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Static methods have no this in slot 0, and native or abstract ones have no body
                // to prepend to, so all three keep the plain writer visitor.
                if (mv == null
                        || (access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) != 0) {
                    return mv;
                }
                SinkHook hook = matchHook(className, name, descriptor);
                if (hook == null) {
                    return mv;
                }
                changed[0] = true;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // Guards against writing the prologue twice for one method.
                        if (!injected) {
                            injected = true;
                            // Load `this` (reference arg 0).
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            // A slot of 0 means only this is passed, as for Thread.start. Example:
                            // ThreadPoolExecutor.execute(Runnable) passes this and slot 1, the
                            // Runnable.
                            if (hook.secondArgIndex > 0) {
                                super.visitVarInsn(Opcodes.ALOAD, hook.secondArgIndex);
                            }
                            // The bridge call consumes exactly the pushed values and returns void,
                            // so the operand stack is empty again when the original body starts.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, BRIDGE_INTERNAL,
                                hook.bridgeMethod, hook.bridgeDesc, false);
                        }
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // Prologue needs 1 (or 2) stack slots; the writer was built with
                        // no compute flags, so make sure max stack covers them.
                        int needed = 1 + (hook.secondArgIndex > 0 ? 1 : 0);
                        // Example: a method with maxStack 1 hooked with a second argument gets 2;
                        // one with maxStack 4 keeps 4. maxLocals is unchanged because the prologue
                        // only reads existing parameter slots.
                        super.visitMaxs(Math.max(maxStack, needed), maxLocals);
                    }
                };
            }
        }, 0);
        // When nothing matched, transform gets null and reports no change instead of re-serialized
        // bytes.
        if (!changed[0]) {
            return null;
        }
        // The flag is set only once the rewritten bytes exist, so a rewrite that throws leaves it
        // false.
        byte[] rewritten = writer.toByteArray();
        recordHooked(className);
        return rewritten;
    }

    private static SinkHook matchHook(String className, String name, String desc) {
        if (THREAD.equals(className)) {
            // Both Thread.start overloads, with or without a ThreadContainer, forward only this.
            if ("start".equals(name)
                && ("()V".equals(desc)
                    || "(Ljdk/internal/vm/ThreadContainer;)V".equals(desc))) {
                return new SinkHook("onThreadStart",
                    "(Ljava/lang/Thread;)V", 0);
            }
            return null;
        }
        if (VIRTUAL_THREAD.equals(className)) {
            if ("start".equals(name)
                && ("()V".equals(desc)
                    || "(Ljdk/internal/vm/ThreadContainer;)V".equals(desc))) {
                return new SinkHook("onVirtualThreadStart",
                    "(Ljava/lang/Thread;)V", 0);
            }
            return null;
        }
        if (TPE.equals(className)) {
            // Only the one-argument execute(Runnable) matches; slot 1 holds the Runnable.
            if ("execute".equals(name) && "(Ljava/lang/Runnable;)V".equals(desc)) {
                return new SinkHook("onTpeExecute",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", 1);
            }
            return null;
        }
        if (STPE.equals(className)) {
            // Slot 1 is the RunnableScheduledFuture being queued.
            if ("delayedExecute".equals(name)
                && "(Ljava/util/concurrent/RunnableScheduledFuture;)V".equals(desc)) {
                return new SinkHook("onStpeDelayedExecute",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", 1);
            }
            return null;
        }
        if (FJP.equals(className)) {
            // The external submission entry point differs across JDK versions: the task is
            // either the first argument, or follows a boolean in poolSubmit.
            if (("externalPush".equals(name) || "externalSubmit".equals(name)
                    || "lazySubmit".equals(name))
                && desc.startsWith("(Ljava/util/concurrent/ForkJoinTask;)")) {
                return new SinkHook("onFjpExternalSubmit",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", 1);
            }
            if ("poolSubmit".equals(name)
                && desc.startsWith("(ZLjava/util/concurrent/ForkJoinTask;)")) {
                // In poolSubmit(boolean, ForkJoinTask) the boolean fills slot 1, so the task is
                // read from slot 2.
                return new SinkHook("onFjpExternalSubmit",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", 2);
            }
            return null;
        }
        if (TIMER.equals(className)) {
            // In sched(TimerTask, long, long) the task is slot 1; the two long arguments after it
            // are not forwarded.
            if ("sched".equals(name) && "(Ljava/util/TimerTask;JJ)V".equals(desc)) {
                return new SinkHook("onTimerSched",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", 1);
            }
            return null;
        }
        return null;
    }

    /**
     * Called once per matching method, so a class with two matching overloads sets its flag twice.
     */
    private static void recordHooked(String className) {
        if (THREAD.equals(className)) {
            hookedThreadStart = true;
        } else if (VIRTUAL_THREAD.equals(className)) {
            hookedVirtualThreadStart = true;
        } else if (TPE.equals(className)) {
            hookedTpeExecute = true;
        } else if (STPE.equals(className)) {
            hookedStpeDelayedExecute = true;
        } else if (FJP.equals(className)) {
            hookedFjpSubmit = true;
        } else if (TIMER.equals(className)) {
            hookedTimerSched = true;
        }
    }

    /**
     * One prologue call; the descriptor must match the pushed references, (Thread)V for this alone
     * and (Object,Object)V when a second argument follows.
     */
    private static final class SinkHook {
        final String bridgeMethod;
        final String bridgeDesc;
        /**
         * Local-variable slot of the reference argument forwarded to the bridge after
         * {@code this}, or 0 if only {@code this} should be forwarded.
         */
        final int secondArgIndex;

        SinkHook(String bridgeMethod, String bridgeDesc, int secondArgIndex) {
            this.bridgeMethod = bridgeMethod;
            this.bridgeDesc = bridgeDesc;
            this.secondArgIndex = secondArgIndex;
        }
    }
}
