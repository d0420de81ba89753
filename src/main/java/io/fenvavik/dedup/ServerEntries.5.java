/*
 * Instruments server classes as they are defined, and again when they are transformed later, so
 * that tasks handed to Servlet AsyncContext.start(Runnable) and to XnioWorker.execute(Runnable)
 * pass through static calls on RequestGate. Each hook renames the original method to a private
 * synthetic fenvavik$async$ method. It then emits a wrapper with the same signature that asks the
 * gate for a replacement task, brackets the renamed call with enter and exit calls, and reports a
 * dropped task if that call throws. Per-loader weak maps record which classes were changed or
 * call-site rewritten, and changedAgain reads them to re-apply only those changes on a later
 * transformation. Every failure is logged, sets asyncHookFailed, and returns null, which leaves
 * the incoming bytes in place.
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
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

final class ServerEntries implements ClassFileTransformer {

    /**
     * Named after the agent class rather than this one, so these messages share one logger name
     * with the rest of the agent.
     */
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());
    /**
     * Slash-separated internal name, the form INVOKESTATIC needs as the owner of every gate call
     * that the generated wrappers emit.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);
    /**
     * Keyed by slash-separated class name. changedAgain consults it only after the Spring, XNIO,
     * latch and sink cases, and a miss sends a class to the AsyncContext, session-listener and
     * executor re-hook chain.
     */
    private static final Map<String, Entry> ENTRIES = new HashMap<>();
    /**
     * Keyed by slash-separated class name. changedAgain checks it before ENTRIES, so a class
     * listed here never reaches the generic entry path.
     */
    private static final Map<String, LatchEntry> LATCH_ON_CALL;
    /**
     * Keyed by slash-separated class name. A hit in changedAgain re-applies wrapServerExecutorSink
     * instead of any ENTRIES change.
     */
    private static final Map<String, ServerExecutorSinkEntry> SERVER_EXECUTOR_SINKS;
    /**
     * Used as a set of loaders whose XnioWorker carries the execute wrapper; only the key matters,
     * and the value is always TRUE. Every write in hookXnioWorker holds this map's monitor.
     */
    private static final Map<ClassLoader, Boolean> HOOKED_XNIO_WORKER_LOADERS;
    /**
     * Volatile, so a failure flagged on one transforming thread is visible to readers on other
     * threads. The shown code only ever sets it to true.
     */
    private static volatile boolean asyncHookFailed;

    /**
     * Holds the methods of one class whose calls are latched; changedAgain passes it to
     * wrapLatchOnCall on re-transformation.
     */
    static final class LatchEntry {
        final String label;
        final Set<String> methods;
        final boolean dispatchCallSites;

        private LatchEntry(String label, Set<String> methods, boolean dispatchCallSites) {
            this.label = label;
            // Wrapped read-only, so the matching patterns cannot change after construction.
            this.methods = Collections.unmodifiableSet(methods);
            this.dispatchCallSites = dispatchCallSites;
        }

        /**
         * A pattern matches either by plain method name, or, if it contains '(', as a prefix of
         * name plus descriptor. Example: pattern "send(Ljava/lang/Object;" matches send with
         * descriptor (Ljava/lang/Object;I)V, because "send(Ljava/lang/Object;I)V" starts with it.
         * A pattern without '(' can only match through the exact-name check.
         */
        boolean matches(String name, String descriptor) {
            if (methods.contains(name)) {
                return true;
            }
            String sig = name + descriptor;
            for (String p : methods) {
                if (p.indexOf('(') >= 0 && sig.startsWith(p)) {
                    return true;
                }
            }
            return false;
        }

    }

    /**
     * Describes a server executor sink that changedAgain re-wraps with wrapServerExecutorSink. Its
     * methods set is printed in the warning when none of those methods is found.
     */
    private static final class ServerExecutorSinkEntry {
        final String sinkName;
        final Set<String> methods;
        final String noTaskDesc;

        ServerExecutorSinkEntry(String sinkName, Set<String> methods, String noTaskDesc) {
            this.sinkName = sinkName;
            this.methods = methods;
            this.noTaskDesc = noTaskDesc;
        }
    }

    /** Classes Fenvavik changed, per defining loader. */
    private final Map<ClassLoader, Set<String>> changed =
            new java.util.WeakHashMap<ClassLoader, Set<String>>();

    /** Classes whose executor call sites Fenvavik rewrote, per defining loader. */
    private final Map<ClassLoader, Set<String>> rewritten =
            new java.util.WeakHashMap<ClassLoader, Set<String>>();

    /** Shape of a method that is renamed and replaced by a wrapper. */
    private static final class Method {
        /**
         * Copied from the visited start or execute method, so the wrapper emitted in visitEnd
         * keeps the original access, name, descriptor, generic signature and throws clause, and
         * existing callers still link to it.
         */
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
     * Walks the supertype graph by reading .class resources through the loader, without loading
     * the classes. Results are cached per loader. A read or parse failure returns false and, since
     * it throws before the cache write, is not cached.
     */
    private static boolean isAsyncContextType(ClassLoader loader, String internalName, Set<String> visited) {
        if (internalName == null || "java/lang/Object".equals(internalName)) {
            return false;
        }
        if ("javax/servlet/AsyncContext".equals(internalName)
                || "jakarta/servlet/AsyncContext".equals(internalName)) {
            return true;
        }
        // A repeated name, such as an interface reached by two paths, is answered false here. The
        // path that first added it decides the result, and cycles cannot recurse forever.
        if (!visited.add(internalName)) {
            return false;
        }

        // Checked after the visited guard, so even a cached type counts as visited for this walk.
        Boolean cached = lookupCachedAsyncContextType(loader, internalName);
        if (cached != null) {
            return cached;
        }

        // For example, javax/servlet/http/Foo becomes javax/servlet/http/Foo.class.
        String resource = internalName + ".class";
        // A null loader stands for the bootstrap loader, so the lookup falls back to system
        // resources.
        try (java.io.InputStream in = loader != null
                ? loader.getResourceAsStream(resource)
                : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null) {
                return false;
            }
            ClassReader parentReader = new ClassReader(in);
            // Recurses through the parent's own supertypes, sharing the same visited set.
            boolean matches = isAsyncContextHierarchy(loader, parentReader.getSuperName(),
                    parentReader.getInterfaces(), visited);
            cacheAsyncContextType(loader, internalName, matches);
            return matches;
        } catch (Throwable ignored) {
            // Unreadable type: treated as not an AsyncContext.
            return false;
        }
    }

    /**
     * Hooks start(Runnable) on concrete AsyncContext implementations. Returns the changed
     * bytes, or null to leave the class as it is.
     */
    private byte[] maybeHookAsyncContextStart(ClassLoader loader, String className,
                                              ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Null or very short buffers are skipped before ASM tries to parse them.
        if (classfileBuffer == null || classfileBuffer.length < 16) {
            return null;
        }
        ClassReader reader;
        try {
            reader = new ClassReader(classfileBuffer);
        } catch (Throwable ignored) {
            return null;
        }
        // Interfaces, and classes without a concrete start(Runnable), are never rewritten. They
        // are still cached as AsyncContext types when they are one directly or through a cached
        // parent, so subtypes defined later can be recognised from the cache.
        boolean isIface = (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0;
        if (isIface || !hasConcreteStartRunnableMethod(reader)) {
            if (isDirectOrCachedAsyncContext(loader, reader.getSuperName(), reader.getInterfaces())) {
                cacheAsyncContextType(loader, className, true);
            }
            return null;
        }
        // The full hierarchy walk runs only for classes that can actually be wrapped, with a fresh
        // visited set, and a negative answer is cached as well.
        if (!isAsyncContextHierarchy(loader, reader.getSuperName(), reader.getInterfaces(),
                new HashSet<String>())) {
            cacheAsyncContextType(loader, className, false);
            return null;
        }
        cacheAsyncContextType(loader, className, true);
        String name = className.replace('/', '.');
        try {
            // The wrapper emits INVOKESTATIC calls to RequestGate. If this class's loader cannot
            // reach the gate, those calls would fail to link, so the class is left untouched.
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook AsyncContext.start on " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }
            // A second pass would add another fenvavik$async$start with the same descriptor, which
            // would give the class a duplicate method. The class is only recorded here.
            if (carriesAsyncContextStartChange(classfileBuffer)) {
                // Already hooked: only record it.
                recordAsyncContextHooked(loader, className);
                return null;
            }
            // Null here means no start(Runnable) qualified under the access filter used in
            // wrapAsyncContextStart.
            byte[] wrapped = wrapAsyncContextStart(classfileBuffer);
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING,
                        "Fenvavik dedup could not wrap AsyncContext.start on " + name);
                return null;
            }
            recordAsyncContextHooked(loader, className);
            LOGGER.log(Level.INFO, "Fenvavik dedup counts Servlet AsyncContext.start tasks (" + name + ")");
            return wrapped;
        } catch (Throwable t) {
            // Any failure leaves the original bytes, because the method returns null.
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook AsyncContext.start on " + name, t);
            return null;
        }
    }

    /**
     * Reads only method headers, skipping code, debug data and frames, because the presence of the
     * renamed method is enough to show the change is there. A one-element array lets the anonymous
     * visitor write a result that the method can return.
     */
    static boolean carriesAsyncContextStartChange(byte[] classfile) {
        final boolean[] carries = new boolean[]{false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if ("fenvavik$async$start".equals(name)
                        && "(Ljava/lang/Runnable;)V".equals(descriptor)) {
                    carries[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Renames start(Runnable) to fenvavik$async$start and adds a start(Runnable) that passes the
     * task through the gate. Returns null when the class has no such method.
     */
    static byte[] wrapAsyncContextStart(byte[] classfile) {
        final ClassReader reader = new ClassReader(classfile);
        // Passing the reader lets ASM copy unchanged methods as-is. Flag 0 means the writer
        // computes neither max sizes nor frames, so the wrapper must supply both.
        final ClassWriter writer = new ClassWriter(reader, 0);
        final String[] ownerHolder = new String[]{null};
        final int[] versionHolder = new int[]{0};
        final Method[] targetHolder = new Method[]{null};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                // Keeps the major version from the low 16 bits and drops the minor version. It is
                // later used to decide whether stack map frames are required.
                versionHolder[0] = version & 0xFFFF;
                ownerHolder[0] = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // Only a concrete instance start(Runnable) qualifies. Static, native and abstract
                // methods have no body reachable through INVOKESPECIAL on this, and bridge or
                // synthetic copies are left alone.
                if ("start".equals(name) && "(Ljava/lang/Runnable;)V".equals(descriptor)
                        && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0) {
                    targetHolder[0] = new Method(access, name, descriptor, signature, exceptions);
                    // Drops public and protected and adds private and synthetic, while other bits
                    // such as synchronized or final remain. For example, public 0x0001 becomes
                    // 0x1002. Being private lets the wrapper call it with INVOKESPECIAL, without
                    // virtual dispatch.
                    int renamedAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                            | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
                    return super.visitMethod(renamedAccess, "fenvavik$async$" + name,
                            descriptor, signature, exceptions);
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                // The wrapper is emitted only after all methods have been visited, because only
                // then is it known whether a target was renamed.
                Method target = targetHolder[0];
                if (target != null) {
                    // Synchronized is cleared here because the renamed method keeps that bit, so
                    // the lock is still taken around the original body.
                    MethodVisitor wrapper = super.visitMethod(target.access & ~Opcodes.ACC_SYNCHRONIZED,
                            target.name, target.descriptor, target.signature, target.exceptions);
                    wrapper.visitCode();
                    Label start = new Label();
                    Label end = new Label();
                    Label thrown = new Label();
                    // Catch type null catches every Throwable, and the range covers only the call
                    // to the renamed method. Errors thrown by the gate calls before the range are
                    // therefore not routed to the handler.
                    wrapper.visitTryCatchBlock(start, end, thrown, null);

                    // Runnable r = handAsyncContext(r)
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "handAsyncContext",
                            "(Ljava/lang/Runnable;)Ljava/lang/Runnable;", false);
                    // Local 2 holds the task returned by the gate, and local 1 keeps the caller's
                    // original task for the dropped report.
                    wrapper.visitVarInsn(Opcodes.ASTORE, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    // The renamed method receives the gate's replacement task, not the original
                    // one.
                    wrapper.visitLabel(start);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESPECIAL, ownerHolder[0],
                            "fenvavik$async$" + target.name, target.descriptor, false);
                    wrapper.visitLabel(end);
                    // On normal return, exit is called with the same object that enter received,
                    // keeping the two calls paired.
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    wrapper.visitInsn(Opcodes.RETURN);

                    wrapper.visitLabel(thrown);
                    // The writer computes no frames, so for class files of version 50 and above
                    // the handler needs an explicit full frame. Its locals are this and two
                    // Runnables, and its stack holds one Throwable. Older class files take no
                    // frame.
                    if (versionHolder[0] >= 50) {
                        wrapper.visitFrame(Opcodes.F_FULL, 3,
                                new Object[]{ownerHolder[0], "java/lang/Runnable", "java/lang/Runnable"}, 1,
                                new Object[]{"java/lang/Throwable"});
                    }
                    // On failure the dispatch is closed first, then the gate gets both the
                    // replacement and the original task, and the Throwable is rethrown.
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitTrackedDispatch",
                            "(Ljava/lang/Object;)V", false);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                    // Peak stack depth is 3, the Throwable plus the two loads for dropped. Locals
                    // 0 to 2 give a max of 3.
                    wrapper.visitInsn(Opcodes.ATHROW);
                    // The writer computes nothing, so stack and locals are given here.
                    wrapper.visitMaxs(3, 3);
                    wrapper.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        // Null tells callers nothing was wrapped. Without a target the written bytes would only
        // copy the input.
        return targetHolder[0] == null ? null : writer.toByteArray();
    }

    /**
     * Hooks XnioWorker.execute(Runnable) and records the class as changed for its loader.
     * Returns the changed bytes, or null to leave the class as it is.
     */
    private byte[] hookXnioWorker(ClassLoader loader, String className,
                                  ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // Unlike the AsyncContext path, this does not check the class hierarchy. The caller has to
        // choose the class.
        String name = className.replace('/', '.');
        try {
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook XnioWorker.execute on " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar");
                return null;
            }

            // Bytes that already carry the wrapper are only recorded in changed and in the loader
            // map. A second wrap would duplicate fenvavik$async$execute.
            if (carriesXnioWorkerExecuteChange(classfileBuffer)) {
                // The WeakHashMap is guarded by its own monitor because transformations can run on
                // several threads. Weak keys let entries for collected loaders disappear.
                synchronized (changed) {
                    Set<String> names = changed.get(loader);
                    if (names == null) {
                        names = new HashSet<String>();
                        changed.put(loader, names);
                    }
                    names.add(className);
                }
                synchronized (HOOKED_XNIO_WORKER_LOADERS) {
                    HOOKED_XNIO_WORKER_LOADERS.put(loader, Boolean.TRUE);
                }
                return null;
            }

            byte[] wrapped = wrapXnioWorkerExecute(classfileBuffer);
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING,
                        "Fenvavik dedup could not wrap execute(Runnable) on " + name);
                return null;
            }

            // Recording in changed is what lets changedAgain re-apply the wrapper if the class is
            // transformed again.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            synchronized (HOOKED_XNIO_WORKER_LOADERS) {
                HOOKED_XNIO_WORKER_LOADERS.put(loader, Boolean.TRUE);
            }
            LOGGER.log(Level.INFO, "Fenvavik dedup counts Undertow XNIO worker tasks (" + name + ")");
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook XnioWorker.execute on " + name, t);
            return null;
        }
    }

    /**
     * Same header-only scan as for AsyncContext, looking for the renamed execute method instead.
     */
    static boolean carriesXnioWorkerExecuteChange(byte[] classfile) {
        final boolean[] carries = new boolean[]{false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                if ("fenvavik$async$execute".equals(name)
                        && "(Ljava/lang/Runnable;)V".equals(descriptor)) {
                    carries[0] = true;
                }
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Renames execute(Runnable) to fenvavik$async$execute and adds an execute(Runnable) that passes
     * the task through the gate. Returns null when the class has no such method.
     */
    static byte[] wrapXnioWorkerExecute(byte[] classfile) {
        final ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final String[] ownerHolder = new String[]{null};
        final int[] versionHolder = new int[]{0};
        final Method[] targetHolder = new Method[]{null};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature,
                              String superName, String[] interfaces) {
                versionHolder[0] = version & 0xFFFF;
                ownerHolder[0] = name;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // Same filter as start, applied to instance execute(Runnable).
                if ("execute".equals(name) && "(Ljava/lang/Runnable;)V".equals(descriptor)
                        && (access & (Opcodes.ACC_STATIC | Opcodes.ACC_BRIDGE | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_ABSTRACT | Opcodes.ACC_SYNTHETIC)) == 0) {
                    targetHolder[0] = new Method(access, name, descriptor, signature, exceptions);
                    int renamedAccess = (access & ~(Opcodes.ACC_PUBLIC | Opcodes.ACC_PROTECTED))
                            | Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
                    return super.visitMethod(renamedAccess, "fenvavik$async$" + name,
                            descriptor, signature, exceptions);
                }
                return super.visitMethod(access, name, descriptor, signature, exceptions);
            }

            @Override
            public void visitEnd() {
                Method target = targetHolder[0];
                if (target != null) {
                    MethodVisitor wrapper = super.visitMethod(target.access & ~Opcodes.ACC_SYNCHRONIZED,
                            target.name, target.descriptor, target.signature, target.exceptions);
                    wrapper.visitCode();
                    Label start = new Label();
                    Label end = new Label();
                    Label thrown = new Label();
                    wrapper.visitTryCatchBlock(start, end, thrown, null);

                    // Runnable r = handXnioWorker(worker, r)
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    // Unlike handAsyncContext, this gate call also receives the worker instance
                    // itself, from local 0.
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "handXnioWorker",
                            "(Ljava/lang/Object;Ljava/lang/Runnable;)Ljava/lang/Runnable;", false);
                    wrapper.visitVarInsn(Opcodes.ASTORE, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "enterXnioWorkerDispatch",
                            "(Ljava/lang/Object;)Z", false);
                    // The flag returned by enter is kept in local 3, so both the normal and the
                    // exceptional exit pass the same value to exitXnioWorkerDispatch.
                    wrapper.visitVarInsn(Opcodes.ISTORE, 3);
                    wrapper.visitLabel(start);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 0);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitMethodInsn(Opcodes.INVOKESPECIAL, ownerHolder[0],
                            "fenvavik$async$" + target.name, target.descriptor, false);
                    wrapper.visitLabel(end);
                    wrapper.visitVarInsn(Opcodes.ILOAD, 3);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitXnioWorkerDispatch",
                            "(Z)V", false);
                    wrapper.visitInsn(Opcodes.RETURN);

                    wrapper.visitLabel(thrown);
                    if (versionHolder[0] >= 50) {
                        // The frame lists local 3 as INTEGER because the boolean flag is an int
                        // slot to the verifier.
                        wrapper.visitFrame(Opcodes.F_FULL, 4,
                                new Object[]{ownerHolder[0], "java/lang/Runnable", "java/lang/Runnable",
                                Opcodes.INTEGER}, 1, new Object[]{"java/lang/Throwable"});
                    }
                    wrapper.visitVarInsn(Opcodes.ILOAD, 3);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "exitXnioWorkerDispatch",
                            "(Z)V", false);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 2);
                    wrapper.visitVarInsn(Opcodes.ALOAD, 1);
                    wrapper.visitMethodInsn(Opcodes.INVOKESTATIC, GATE, "dropped",
                            "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
                    wrapper.visitInsn(Opcodes.ATHROW);
                    // The handler's peak stack is Throwable plus two loads, so 3. Locals 0 to 3
                    // give 4.
                    wrapper.visitMaxs(3, 4);
                    wrapper.visitEnd();
                }
                super.visitEnd();
            }
        }, 0);
        return targetHolder[0] == null ? null : writer.toByteArray();
    }

    /**
     * The cheap name test runs first, and only then is the per-loader set read, under its lock.
     */
    private boolean wasRewritten(ClassLoader loader, String className) {
        if (!shouldRewriteExecutorCalls(className)) {
            return false;
        }
        synchronized (rewritten) {
            Set<String> names = rewritten.get(loader);
            return names != null && names.contains(className);
        }
    }

    /**
     * Re-applies Fenvavik's earlier change to the current bytes of a class that is being
     * transformed again. Returns the new bytes, or null to leave the class as it is.
     */
    private byte[] changedAgain(ClassLoader loader, String className, byte[] classfile) {
        // Each branch first confirms that this loader's copy of the class was changed before. A
        // class never changed in this loader returns null, so the other transformation keeps its
        // bytes.
        if ("org/springframework/context/event/SimpleApplicationEventMulticaster".equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                // No carries check is made here: wrapSpringEventMulticaster is applied directly to
                // the current bytes.
                return wrapSpringEventMulticaster(classfile);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        // For this class the method returns rewritten bytes only when wrapExecutorCalls finds
        // something to rewrite. Every other outcome returns null.
        if ("org/springframework/util/concurrent/FutureUtils".equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                byte[] again = wrapExecutorCalls(classfile);
                if (again != null) {
                    scanRemainingDispatchPrimitives(className, again);
                    return again;
                }
                // A null rewrite with no earlier rewrite present means completeAsync dispatch is
                // not covered and is recorded as such. Otherwise the bytes already carry the
                // rewrite and are only scanned.
                if (!carriesFutureUtilsRewrite(classfile)) {
                    recordUnhookedAsyncDispatcher(
                            "java.util.concurrent.CompletableFuture.completeAsync", className);
                } else {
                    scanRemainingDispatchPrimitives(className, classfile);
                }
            } catch (Throwable t) {
                asyncHookFailed = true;
                recordUnhookedAsyncDispatcher(
                        "java.util.concurrent.CompletableFuture.completeAsync", className);
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
            }
            return null;
        }
        if ("org/xnio/XnioWorker".equals(className)) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                // Bytes that still carry the wrapper are left as they are. Otherwise the wrapper
                // is applied again, and null comes back when execute(Runnable) no longer
                // qualifies.
                return carriesXnioWorkerExecuteChange(classfile) ? null : wrapXnioWorkerExecute(classfile);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        LatchEntry latchEntry = LATCH_ON_CALL.get(className);
        if (latchEntry != null) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                return wrapLatchOnCall(classfile, latchEntry);
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        // A null result means none of the sink's methods were found. It is logged as a failure and
        // returned, so the incoming bytes stay.
        ServerExecutorSinkEntry sinkEntry = SERVER_EXECUTOR_SINKS.get(className);
        if (sinkEntry != null) {
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null || !names.contains(className)) {
                    return null;
                }
            }
            try {
                byte[] rehooked = wrapServerExecutorSink(classfile, sinkEntry);
                if (rehooked == null) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className
                            + ": none of " + sinkEntry.methods + " found");
                }
                return rehooked;
            } catch (Throwable t) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook " + className, t);
                return null;
            }
        }
        Entry entry = ENTRIES.get(className);
        if (entry == null) {
            // Without an entry, up to three re-hooks are chained, each working on the previous
            // output. For example, a class that is both an AsyncContext and call-site rewritten
            // gets wrapAsyncContextStart first, then wrapExecutorCalls over the wrapped bytes.
            byte[] currentBytes = classfile;
            boolean changedAny = false;
            if (wasAsyncContextHooked(loader, className)) {
                try {
                    if (!carriesAsyncContextStartChange(currentBytes)) {
                        byte[] rehooked = wrapAsyncContextStart(currentBytes);
                        if (rehooked != null) {
                            currentBytes = rehooked;
                            changedAny = true;
                        }
                    }
                } catch (Throwable t) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook AsyncContext.start on "
                            + className, t);
                }
            }
            if (wasSessionListenerHooked(loader, className)) {
                try {
                    if (!carriesSessionListenerChange(currentBytes)) {
                        byte[] rehooked = wrapSessionListenerDispatch(currentBytes);
                        if (rehooked != null) {
                            currentBytes = rehooked;
                            changedAny = true;
                        }
                    }
                } catch (Throwable t) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup could not re-hook session listener dispatch on "
                            + className, t);
                }
            }
            if (wasRewritten(loader, className)) {
                try {
                    byte[] rewrittenAgain = wrapExecutorCalls(currentBytes);
                    if (rewrittenAgain != null) {
                        currentBytes = rewrittenAgain;
                        changedAny = true;
                    }
                } catch (Throwable t) {
                    // A failed executor re-wrap is logged only at FINE and does not set
                    // asyncHookFailed, so the earlier re-hooks in this chain are still returned.
                    LOGGER.log(Level.FINE, "Fenvavik dedup skipped executor call-site re-wrap for "
                            + className, t);
                }
            }
            // Null when no step changed anything, so the bytes passed in stay in place.
            return changedAny ? currentBytes : null;
        }
        synchronized (changed) {
            Set<String> names = changed.get(loader);
            if (names == null || !names.contains(className)) {
                return null;
            }
        }
        String name = className.replace('/', '.');
        try {
            // Wrapping bytes that still carry the change would duplicate the renamed methods.
            if (carriesChange(classfile)) {
                // The current bytes still carry Fenvavik's change: leave them as they are.
                return null;
            }
            byte[] wrapped = wrap(classfile, entry);
            // Null means none of the entry's methods remain in the new bytes, so the change cannot
            // be re-applied. The warning's wording ties this to the JVM refusing the other agent's
            // change.
            if (wrapped == null) {
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot count " + entry.what()
                        + " in " + name + " as another agent changes it: it has no method "
                        + entry.methods + " any more, so the JVM refuses that agent's change");
            }
            return wrapped;
        } catch (Throwable t) {
            LOGGER.log(Level.WARNING, "Fenvavik dedup cannot count " + entry.what()
                    + " in " + name + " as another agent changes it, so the JVM refuses that agent's change", t);
            return null;
        }
    }
}
