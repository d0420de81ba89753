/*
 * Rewrites a class's bytes with ASM so that chosen entry methods run between calls to a gate
 * class. wrap feeds the class through a Wrapper, which moves each matching method's body to a
 * private synthetic method with a prefixed name and records it; at visitEnd it adds a method under
 * the original name that calls the gate, invokes the moved body, and calls the gate again on both
 * the normal and the exceptional exit. Request entries use RequestGate.enter and exit, job entries
 * use JobGate given the receiver and job name, and async entries pass their Runnable or Callable
 * through RequestGate.hand and bracket the call with tracked-dispatch calls. The writer computes
 * no frames or max sizes, so each added method supplies its own.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.ClassWriter;
import io.fenvavik.shaded.org.objectweb.asm.Label;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;
import io.fenvavik.shaded.org.objectweb.asm.Type;
import java.lang.instrument.ClassFileTransformer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The entry methods of a server Fenvavik is deduplicating: its requests, its
 * scheduled job runs, or the methods that hand off its async tasks.
 */
final class ServerEntries implements ClassFileTransformer {
    /**
     * Internal, slash-separated names used as the owner of the INVOKESTATIC instructions emitted
     * into the rewritten classes.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);
    private static final String JOB_GATE = Type.getInternalName(JobGate.class);

    private final boolean requests;

    /**
     * A label with a set of method patterns; matches tells whether a method's name, or its name
     * followed by its descriptor, is selected.
     */
    static final class LatchEntry {
        final String label;
        final Set<String> methods;
        final boolean dispatchCallSites;

        private LatchEntry(String label, Set<String> methods, boolean dispatchCallSites) {
            this.label = label;
            // A read-only view over the caller's set, so later changes the caller makes to that
            // set still show through.
            this.methods = Collections.unmodifiableSet(methods);
            this.dispatchCallSites = dispatchCallSites;
        }

        boolean matches(String name, String descriptor) {
            if (methods.contains(name)) {
                return true;
            }
            // A pattern holding '(' matches a prefix of the name and descriptor.
            String sig = name + descriptor;
            // Example: the pattern "run(Ljava/lang/Runnable;" matches name "run" with descriptor
            // "(Ljava/lang/Runnable;)V", while a pattern without '(' such as "ru" can only match a
            // name exactly.
            for (String pattern : methods) {
                if (pattern.indexOf('(') >= 0 && sig.startsWith(pattern)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One server's entry of a single kind (requests, a named job's runs, or async hand-offs), with
     * phrases describing it.
     */
    private static final class Entry {
        /** The server this entry belongs to. */
        private final String server;

        /** A scheduled job's name, or {@code null} for request entries. */
        private final String job;

        /** Whether this entry's methods hand off async tasks. */
        private final boolean async;

        /** The names of the entry methods. */
        private final Set<String> methods;

        private Entry(String server, String job, boolean async, Set<String> methods) {
            this.server = server;
            this.job = job;
            this.async = async;
            this.methods = Collections.unmodifiableSet(methods);
        }

        /** What this server's entry methods are. */
        private String what() {
            // Async wins over job: a server "web" with async set reads "web's async tasks"
            // whatever job holds, and with neither set reads "web's requests".
            return server + (async ? "'s async tasks"
                    : job == null ? "'s requests" : "'s job runs");
        }

        /** What counting this entry does. */
        private String effect(boolean requests) {
            String jobs = "a task a scheduled job's run hands off counts as that run, "
                    + "so a test whose window it runs in is marked contaminated in its record";
            // With async and requests both set, the request-waiting phrase and the job phrase are
            // joined; async alone gives only the job phrase, and otherwise a null job picks the
            // request phrase.
            return async ? requests
                            ? "a test's END waits for the tasks its requests hand off to finish, "
                            + "as for the requests, and " + jobs
                            : jobs
                    : job == null ? "a test's END waits for them to finish"
                    : "a test whose window a run overlaps is marked contaminated in its record, "
                            + "and Fenvavik does not judge it";
        }

        /** What is lost without counting this entry. */
        private String lost(boolean requests) {
            String jobs = "a test is not marked contaminated when work a scheduled job hands off "
                    + "runs in its window";
            return async ? requests
                            ? "a test's END reads its hits without waiting for the tasks its "
                            + "requests hand off, and " + jobs
                            : jobs
                    : job == null ? "a test's END reads its hits without waiting for its requests to finish"
                    : "a test a job runs in is not marked contaminated";
        }
    }

    /**
     * Moves the body of each matching method under a synthetic name and adds,
     * under the method's own name, a method that calls the gate around it.
     */
    private static final class Wrapper extends ClassVisitor {
        /**
         * Methods with any of these flags are left untouched: abstract and native ones have no
         * body to move, and synthetic and bridge ones are compiler-generated.
         */
        private static final int NOT_COUNTED = Opcodes.ACC_SYNTHETIC | Opcodes.ACC_ABSTRACT
                | Opcodes.ACC_NATIVE | Opcodes.ACC_BRIDGE;

        private final Set<String> methods;
        private final String job;
        private final boolean async;
        private final String renamedPrefix;
        /**
         * Filled during the class visit and replayed in visitEnd; wrap also reads its emptiness to
         * decide whether anything was changed.
         */
        private final List<Method> wrapped = new ArrayList<>();

        private String owner;
        private int version;

        private Wrapper(ClassVisitor next, Set<String> methods, String job, boolean async) {
            super(Opcodes.ASM9, next);
            this.methods = methods;
            this.job = job;
            this.async = async;
            // For example, a request entry's method "service" moves to "fenvavik$request$service",
            // and the added method calls it by that name.
            this.renamedPrefix = async ? "fenvavik$async$"
                    : job == null ? "fenvavik$request$" : "fenvavik$job$";
        }

        @Override
        public void visit(int version, int access, String name, String signature,
                String superName, String[] interfaces) {
            // ASM packs the minor version into the upper 16 bits, so this keeps the major version
            // that later decides whether stack map frames are written.
            this.version = version & 0xFFFF;
            this.owner = name;
            super.visit(version, access, name, signature, superName, interfaces);
        }

        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor,
                String signature, String[] exceptions) {
            // Only the name is checked, so every overload sharing an entry's name is wrapped; an
            // async method qualifies only when a parameter is declared exactly as Runnable or
            // Callable.
            if (!methods.contains(name) || (access & NOT_COUNTED) != 0
                    || (async && task(descriptor) < 0)) {
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }
            wrapped.add(new Method(access, name, descriptor, signature, exceptions));
            // The original body moves under a synthetic name, keeping its annotations.
            int renamed = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                    | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
            // Public and protected are dropped and private plus synthetic added, while static,
            // final and synchronized are kept, so the moved body still takes its own lock and can
            // be reached with INVOKESPECIAL.
            return super.visitMethod(renamed, renamedPrefix + name, descriptor, signature, exceptions);
        }

        @Override
        public void visitEnd() {
            // The counting methods are added before the class is closed.
            for (Method method : wrapped) {
                // Runs only after every original method has been visited, so the list is complete
                // and the new methods join the class before it is closed.
                counting(method);
            }
            super.visitEnd();
        }

        /**
         * Returns an argument index, not a local slot: for "(JLjava/lang/Runnable;)V" it returns
         * 1, although that parameter lives in slot 2, or 3 with a receiver.
         */
        private static int task(String descriptor) {
            Type[] args = Type.getArgumentTypes(descriptor);
            for (int i = 0; i < args.length; i++) {
                String arg = args[i].getDescriptor();
                if (arg.equals("Ljava/lang/Runnable;")
                        || arg.equals("Ljava/util/concurrent/Callable;")) {
                    return i;
                }
            }
            return -1;
        }

        /** The new method under the entry's own name, counting around the moved body. */
        private void counting(Method method) {
            if (async) {
                handing(method);
                return;
            }

            // Synchronized is removed here because the moved body keeps it; without this the lock
            // would be taken twice and would also cover the gate calls.
            int access = method.access & ~Opcodes.ACC_SYNCHRONIZED;
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(method.descriptor);
            Type returns = Type.getReturnType(method.descriptor);
            MethodVisitor mv = super.visitMethod(
                    access, method.name, method.descriptor, method.signature, method.exceptions);
            mv.visitCode();

            // The handler, with a null type that catches any Throwable, covers only the call to
            // the moved body, so a throw from enter is not followed by exit.
            Label start = new Label(), end = new Label(), thrown = new Label();
            // The token is released on the normal and on the exceptional exit.
            mv.visitTryCatchBlock(start, end, thrown, null);

            // Locals: the receiver and the parameters keep their slots, and the
            // token takes the first one past them.
            List<Object> locals = new ArrayList<Object>();
            // Example: an instance method (IJ)V keeps the receiver in slot 0, the int in 1 and the
            // long in 2 and 3, so the token goes in slot 4, while the frame list holds one entry
            // per value.
            int slot = 0;
            if (!isStatic) {
                locals.add(owner);
                slot++;
            }
            for (Type arg : args) {
                locals.add(frameType(arg));
                slot += arg.getSize();
            }
            int token = slot;
            locals.add("java/lang/Object");

            // A request's gate takes nothing; a job's takes the receiver (or
            // null for a static method) and the job's name.
            if (job == null) {
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enter", "()Ljava/lang/Object;", false);
            } else {
                if (isStatic) {
                    mv.visitInsn(Opcodes.ACONST_NULL);
                } else {
                    mv.visitVarInsn(Opcodes.ALOAD, 0);
                }
                mv.visitLdcInsn(job);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, JOB_GATE, "enter",
                        "(Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;", false);
            }
            // The token is stored before the protected range begins, so it is defined when either
            // exit path loads it.
            mv.visitVarInsn(Opcodes.ASTORE, token);

            mv.visitLabel(start);
            slot = 0;
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                slot++;
            }
            for (Type arg : args) {
                // getOpcode turns ILOAD into the load matching each type, such as LLOAD for a long
                // or ALOAD for a reference.
                mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                slot += arg.getSize();
            }
            mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                    owner, renamedPrefix + method.name, method.descriptor, false);
            mv.visitLabel(end);

            // The body's result, if any, stays on the stack under the token, since exit returns
            // void; for a void method the return opcode comes out as RETURN.
            mv.visitVarInsn(Opcodes.ALOAD, token);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, gate(), "exit", "(Ljava/lang/Object;)V", false);
            mv.visitInsn(returns.getOpcode(Opcodes.IRETURN));

            mv.visitLabel(thrown);
            // Class files below version 50 carry no stack map frames; newer ones need a full frame
            // at the handler, with every local including the token and the Throwable alone on the
            // stack.
            if (version >= Opcodes.V1_6) {
                mv.visitFrame(Opcodes.F_FULL, locals.size(), locals.toArray(),
                        1, new Object[]{"java/lang/Throwable"});
            }
            mv.visitVarInsn(Opcodes.ALOAD, token);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, gate(), "exit", "(Ljava/lang/Object;)V", false);
            mv.visitInsn(Opcodes.ATHROW);
            // The stack must hold the receiver and all arguments, or the result plus the token,
            // and at least two words for a job's enter; for a static ()J method that is max(0, 3,
            // 2) = 3.
            mv.visitMaxs(Math.max(Math.max(slot, returns.getSize() + 1), 2), token + 1);
            mv.visitEnd();
        }

        /** The index of the {@code AsyncTaskExecutor} parameter, or -1 when there is none. */
        private static int executor(Type[] args) {
            for (int i = 0; i < args.length; i++) {
                if (args[i].getDescriptor().equals(
                        "Lorg/springframework/core/task/AsyncTaskExecutor;")) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * An async entry's method: its Runnable or Callable is handed to the
         * gate, and the moved body runs as a tracked dispatch with the task the
         * gate handed back.
         */
        private void handing(Method method) {
            int access = method.access & ~Opcodes.ACC_SYNCHRONIZED;
            boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(method.descriptor);
            Type returns = Type.getReturnType(method.descriptor);
            int task = task(method.descriptor);
            int executor = executor(args);
            // visitMethod only recorded async methods whose task index is at least 0; the
            // descriptor shapes hand's signature, e.g.
            // "(Ljava/lang/Object;Ljava/lang/Runnable;)Ljava/lang/Runnable;".
            String taskType = args[task].getDescriptor();

            MethodVisitor mv = super.visitMethod(
                    access, method.name, method.descriptor, method.signature, method.exceptions);
            mv.visitCode();

            Label start = new Label();
            Label end = new Label();
            Label thrown = new Label();
            // A throw between the bracket's halves must still end the tracked dispatch.
            mv.visitTryCatchBlock(start, end, thrown, null);

            List<Object> locals = new ArrayList<>();
            int slot = 0;
            if (!isStatic) {
                locals.add(owner);
                slot++;
            }
            // The task's slot is read again after the body, for the submission.
            int taskSlot = -1;
            int executorSlot = -1;
            for (int i = 0; i < args.length; i++) {
                if (i == task) {
                    // The original task keeps its slot after the gate's replacement is stored,
                    // because submitted and dropped are given both.
                    taskSlot = slot;
                }
                if (i == executor) {
                    executorSlot = slot;
                }
                locals.add(frameType(args[i]));
                slot += args[i].getSize();
            }
            // The handed task takes the first slot past the parameters and is recorded in the
            // frame under the task parameter's declared type.
            int handed = slot;
            locals.add(args[task].getInternalName());

            // The gate is given the executor (or else the receiver, or null) and
            // the task; the task it returns is kept in its own slot.
            if (executorSlot >= 0) {
                mv.visitVarInsn(Opcodes.ALOAD, executorSlot);
            } else if (isStatic) {
                mv.visitInsn(Opcodes.ACONST_NULL);
            } else {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
            }
            mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "hand",
                    "(Ljava/lang/Object;" + taskType + ")" + taskType, false);
            mv.visitVarInsn(Opcodes.ASTORE, handed);
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            // Entered before the protected range starts, so a throw from hand or
            // enterTrackedDispatch skips the handler and its exit and dropped calls.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterTrackedDispatch", "(Ljava/lang/Object;)V", false);

            mv.visitLabel(start);
            slot = 0;
            if (!isStatic) {
                mv.visitVarInsn(Opcodes.ALOAD, 0);
                slot++;
            }
            for (int i = 0; i < args.length; i++) {
                // The task argument is replaced by the one the gate handed back.
                mv.visitVarInsn(args[i].getOpcode(Opcodes.ILOAD), i == task ? handed : slot);
                slot += args[i].getSize();
            }
            mv.visitMethodInsn(isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                    owner, renamedPrefix + method.name, method.descriptor, false);
            mv.visitLabel(end);

            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch", "(Ljava/lang/Object;)V", false);
            // An object result is reported to the gate with the handed and the original task.
            if (returns.getSort() == Type.OBJECT) {
                mv.visitInsn(Opcodes.DUP);
                mv.visitVarInsn(Opcodes.ALOAD, handed);
                mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "submitted",
                        "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)V", false);
            }
            mv.visitInsn(returns.getOpcode(Opcodes.IRETURN));

            mv.visitLabel(thrown);
            if (version >= Opcodes.V1_6) {
                mv.visitFrame(Opcodes.F_FULL, locals.size(), locals.toArray(),
                        1, new Object[]{"java/lang/Throwable"});
            }
            // The Throwable stays on the stack through both gate calls, which return void, and is
            // rethrown unchanged.
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch", "(Ljava/lang/Object;)V", false);
            // On a throw the gate is told the handed task was dropped.
            mv.visitVarInsn(Opcodes.ALOAD, handed);
            mv.visitVarInsn(Opcodes.ALOAD, taskSlot);
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                    "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
            mv.visitInsn(Opcodes.ATHROW);
            // Besides the arguments, the stack must hold the result with its copy and both tasks
            // for submitted, which is four words for a one-word result.
            mv.visitMaxs(Math.max(Math.max(slot, returns.getSize() + 3), 4), handed + 1);
            mv.visitEnd();
        }

        private String gate() {
            // Exit goes to the same gate class whose enter produced the token.
            return job == null ? GATE : JOB_GATE;
        }

        private static Object frameType(Type type) {
            // Boolean, char, byte and short locals are all seen as ints by the verifier, so they
            // share one frame type.
            switch (type.getSort()) {
                case Type.BOOLEAN:
                case Type.CHAR:
                case Type.BYTE:
                case Type.SHORT:
                case Type.INT:
                    return Opcodes.INTEGER;
                case Type.FLOAT:
                    return Opcodes.FLOAT;
                case Type.LONG:
                    return Opcodes.LONG;
                case Type.DOUBLE:
                    return Opcodes.DOUBLE;
                default:
                    // Every other local is a reference, named by its internal name.
                    return type.getInternalName();
            }
        }

    }

    /**
     * Keeps the arguments of the original visitMethod call so the added method is declared with
     * the same access, descriptor, signature and exceptions.
     */
    private static final class Method {
        private final int access;
        private final String name;
        private final String descriptor;
        private final String signature;
        private final String[] exceptions;

        private Method(int access, String name, String descriptor, String signature, String[] exceptions) {
            this.access = access;
            this.name = name;
            this.descriptor = descriptor;
            this.signature = signature;
            this.exceptions = exceptions;
        }
    }

    /**
     * Transforms the class bytes, or returns {@code null} when no method in
     * them is wrapped.
     */
    static byte[] wrap(byte[] classfile, Set<String> methods, String job, boolean async) {
        ClassReader reader = new ClassReader(classfile);
        // Frames and maxs are written by hand, so the writer computes neither.
        ClassWriter writer = new ClassWriter(reader, 0);
        Wrapper wrapper = new Wrapper(writer, methods, job, async);
        reader.accept(wrapper, 0);
        // A null result tells the caller that no method matched and the class needs no change;
        // otherwise the rewritten bytes are returned.
        return wrapper.wrapped.isEmpty() ? null : writer.toByteArray();
    }
}
