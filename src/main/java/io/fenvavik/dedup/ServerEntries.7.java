/*
 * Rewrites and scans class bytecode with a shaded copy of ASM to find places where work leaves the
 * calling thread without passing through RequestGate, such as executors, futures, threads, timers,
 * messaging clients and reactive subscriptions. hookSpringFutureUtils scans the original bytes,
 * checks that the loader can reach the gate, and applies wrapExecutorCalls. It then rescans
 * whatever bytes it returns, and remembers each rewritten class under its loader. Each finding
 * goes through recordUnhookedAsyncDispatcher, which logs a dispatcher label only the first time it
 * is seen. The scanners also share two volatile failure flags, and many small predicates classify
 * call sites and method handles by owner, name and descriptor.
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
import java.security.ProtectionDomain;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * As a ClassFileTransformer, a null return leaves the class as loaded and a non-null array
 * replaces it, which is how every early exit below declines to change a class.
 */
final class ServerEntries implements ClassFileTransformer {
    /**
     * Uses the agent class's logger name, so these messages share its logger and level settings.
     */
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());
    /**
     * Slash-separated internal name, the form used both for instruction owners matched in the
     * scans and for the owner of injected INVOKESTATIC calls.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);
    /**
     * Keyed by internal (slash) class names and mapped to the label that gets recorded; dotted
     * string constants are converted to slash form before lookup.
     */
    private static final Map<String, String> UNHOOKED_ASYNC_DISPATCHERS;
    private static final Set<String> BLOCKING_QUEUE_OWNERS;
    private static final Set<String> BLOCKING_QUEUE_ENQUEUE_METHODS;
    /**
     * Owner to method names, consulted for constant-pool method references only when
     * scanUnhookedReferences runs with checkDispatchPrimitives false.
     */
    private static final Map<String, Set<String>> JDK_ASYNC_HTTP_METHODS;
    /**
     * Owner to method names; only names are compared, so every overload of a listed method counts.
     */
    private static final Map<String, Set<String>> DISPATCH_PRIMITIVE_METHODS;
    /**
     * Classes listed here skip the dispatcher and superclass checks, but are still checked for raw
     * consumer owners.
     */
    private static final Set<String> ALLOWLISTED_DISPATCH_CLASSES;
    private static final Set<String> JDK_DISPATCH_SUPERCLASSES;

    // Raw message-consumer owner classes; a class referencing one is walked for
    // direct consumer calls.
    private static final Set<String> RAW_CONSUMER_OWNERS;
    // Raw-consumer call sites found by scanUnhookedReferences.
    private static final Set<String> SEEN_UNHOOKED_CONSUMERS;
    // Unhooked asynchronous dispatchers already reported (each is logged once).
    private static final Set<String> SEEN_UNHOOKED_ASYNC_DISPATCHERS;
    /**
     * Set when a rewrite or scan throws, or when the gate cannot be reached from a loader that
     * does not see it; nothing here clears it, and volatile makes writes from loading threads
     * visible to readers.
     */
    private static volatile boolean asyncHookFailed;
    /**
     * Set instead of asyncHookFailed when the loader sees the gate class but the access check
     * still fails.
     */
    private static volatile boolean jpmsGuardTriggered;
    /**
     * Method name to exact descriptors, so a method reference matches only the listed overloads of
     * CompletableFuture or CompletionStage.
     */
    private static final Map<String, Set<String>> CF_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CF_SYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_ASYNC_INSTANCE_METHODS;
    private static final Map<String, Set<String>> CS_SYNC_INSTANCE_METHODS;

    /**
     * Weak keys let a class loader be collected despite being recorded here; a WeakHashMap also
     * accepts a null key, which stands for the bootstrap loader. It is not thread-safe on its own,
     * so every access synchronizes on the map itself.
     */
    private final Map<ClassLoader, Set<String>> changed = new WeakHashMap<ClassLoader, Set<String>>();

    /**
     * Returns rewritten bytes, or null to keep the class as is, and records completeAsync as
     * unhooked whenever the routing call ends up missing. The sequence runs in a fixed order:
     * scan, then the access check, then the rewrite, then a rescan of the final bytes.
     */
    private byte[] hookSpringFutureUtils(ClassLoader loader, String className,
                                          ProtectionDomain protectionDomain,
                                          byte[] classfileBuffer) {
        // Dotted name, used only in the warning message.
        String name = className.replace('/', '.');
        try {
            // Interfaces are skipped before any scan, so they are never recorded.
            if (isInterface(classfileBuffer)) {
                return null;
            }
            // Scan the original bytes for unhooked async execution boundaries.
            scanUnhookedReferences(className, classfileBuffer, false, false);
            // Without access to the gate class the rewrite cannot be applied;
            // the class is left as it is and completeAsync is recorded as unhooked.
            if (!canAccessGate(loader, protectionDomain)) {
                // Separates a loader that can resolve the gate but is not allowed to reach it from
                // one that cannot see it at all.
                if (seesGate(loader)) {
                    jpmsGuardTriggered = true;
                } else {
                    asyncHookFailed = true;
                }
                recordUnhookedAsyncDispatcher(
                        "java.util.concurrent.CompletableFuture.completeAsync", className);
                return null;
            }
            // A null result means the rewrite produced no new bytes.
            byte[] updated = wrapExecutorCalls(classfileBuffer);
            if (updated == null) {
                // Without the routing call already present, nothing routes completeAsync through
                // the gate, so it is recorded as unhooked.
                if (!carriesFutureUtilsRewrite(classfileBuffer)) {
                    recordUnhookedAsyncDispatcher(
                            "java.util.concurrent.CompletableFuture.completeAsync", className);
                    return null;
                }
                // The class already carries the routing call from an earlier pass, so only the
                // primitives left in it are recorded.
                scanRemainingDispatchPrimitives(className, classfileBuffer);
                return null;
            }
            // Scans the rewritten bytes, not the originals, so only dispatch calls the rewrite
            // left in place get recorded.
            scanRemainingDispatchPrimitives(className, updated);
            // Transformers can run on several loading threads at once, and this lock guards the
            // plain WeakHashMap.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return updated;
        } catch (Throwable t) {
            asyncHookFailed = true;
            recordUnhookedAsyncDispatcher("java.util.concurrent.CompletableFuture.completeAsync",
                    className);
            LOGGER.log(Level.WARNING,
                    "Fenvavik dedup could not hook " + name, t);
            return null;
        }
    }

    /**
     * Rewrite {@code SimpleApplicationEventMulticaster} so that the gate is told about
     * the task executor: at the start of {@code setTaskExecutor} the new executor
     * argument, and at the start of {@code multicastEvent} the result of
     * {@code getTaskExecutor()}, is passed to
     * {@code RequestGate.noteSpringMulticasterTaskExecutor(Object)}.
     *
     * <p>Returns {@code null} when the class declares no matching
     * {@code setTaskExecutor}; returns {@code classfile} unchanged when the gate call
     * is already present from an earlier rewrite.</p>
     */
    static byte[] wrapSpringEventMulticaster(byte[] classfile) {
        // The reader is parsed once and passed to the writer, so unchanged methods and the
        // constant pool are copied instead of rebuilt.
        ClassReader reader = new ClassReader(classfile);
        // Flags 0 compute neither frames nor max stack. That is why visitMaxs raises the stack
        // itself, and why the injected code must stay branch-free at method entry so existing
        // stack map frames remain valid.
        ClassWriter writer = new ClassWriter(reader, 0);
        // Single-element arrays act as mutable flags that the anonymous visitors can set.
        final boolean[] found = new boolean[] { false };
        final boolean[] alreadyHooked = new boolean[] { false };
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, final String name,
                                             final String descriptor, String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature,
                        exceptions);
                // Abstract and native methods have no code to patch, and static methods have no
                // receiver in local 0 or executor in local 1, so all three pass through untouched.
                if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE
                        | Opcodes.ACC_STATIC)) != 0) {
                    return mv;
                }
                final boolean isSetExec = "setTaskExecutor".equals(name)
                        && "(Ljava/util/concurrent/Executor;)V".equals(descriptor);
                // Both multicastEvent overloads are hooked: the single-event one and the one that
                // also takes a ResolvableType.
                final boolean isMulticast = "multicastEvent".equals(name)
                        && ("(Lorg/springframework/context/ApplicationEvent;)V".equals(descriptor)
                        || ("(Lorg/springframework/context/ApplicationEvent;"
                        + "Lorg/springframework/core/ResolvableType;)V").equals(descriptor));
                if (!isSetExec && !isMulticast) {
                    return mv;
                }
                // Only setTaskExecutor decides whether a result is produced, so a class declaring
                // only multicastEvent gets null even though its visitor ran.
                if (isSetExec) {
                    found[0] = true;
                }
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (!injected) {
                            injected = true;
                            if (isSetExec) {
                                // the new executor argument (local 1)
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                            } else {
                                // the executor currently set, via the public getter
                                super.visitVarInsn(Opcodes.ALOAD, 0);
                                // Virtual dispatch on the multicaster type means a subclass that
                                // overrides getTaskExecutor reports its own executor.
                                super.visitMethodInsn(Opcodes.INVOKEVIRTUAL,
                                        "org/springframework/context/event/SimpleApplicationEventMulticaster",
                                        "getTaskExecutor",
                                        "()Ljava/util/concurrent/Executor;", false);
                            }
                            // Consumes the single reference pushed above and returns void, so the
                            // stack is empty again when the method's own code begins.
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "noteSpringMulticasterTaskExecutor",
                                    "(Ljava/lang/Object;)V", false);
                        }
                    }

                    // Detection happens while the method is being written, after visitCode has
                    // already injected a call, so the writer's output for an already hooked class
                    // would hold two gate calls.
                    @Override
                    public void visitMethodInsn(int opc, String owner, String mname,
                                                String desc, boolean itf) {
                        // A gate call already present means an earlier rewrite
                        // already hooked this method.
                        if (opc == Opcodes.INVOKESTATIC && GATE.equals(owner)
                                && "noteSpringMulticasterTaskExecutor".equals(mname)) {
                            // Any hooked method sets this, including a multicastEvent variant.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opc, owner, mname, desc, itf);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // Each injected sequence peaks at one stack slot: ALOAD 1 pushes one, and
                        // ALOAD 0 followed by the getter swaps one reference for another. The
                        // stack starts empty, so a maximum of 1 is enough.
                        super.visitMaxs(Math.max(maxStack, 1), maxLocals);
                    }
                };
            }
        }, 0);
        if (!found[0]) {
            return null;
        }
        // Returns the original bytes rather than the writer's output whenever a gate call was
        // found, which avoids the double call described above.
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /**
     * Set.add returns true only for a new label, so each dispatcher is logged once, naming the
     * first class that referenced it; later sources are not reported.
     */
    private static void recordUnhookedAsyncDispatcher(String dispatcher, String sourceClass) {
        if (SEEN_UNHOOKED_ASYNC_DISPATCHERS.add(dispatcher)) {
            // A null or empty source class is shown as "<unknown>" instead of throwing or printing
            // an empty name.
            String from = sourceClass == null || sourceClass.isEmpty()
                    ? "<unknown>" : sourceClass.replace('/', '.');
            LOGGER.log(Level.INFO, "Fenvavik dedup: observed reference to unhooked async dispatcher "
                    + dispatcher + " in " + from + "; declaring asyncExecutors=false");
        }
    }

    /** Whether the class already contains our {@code completeAsync} routing call. */
    private static boolean carriesFutureUtilsRewrite(final byte[] classfile) {
        // Null or obviously truncated buffers return false before ClassReader is asked to parse
        // them.
        if (classfile == null || classfile.length < 16) {
            return false;
        }
        final boolean[] found = new boolean[] {false};
        try {
            // A visitor with no delegate only inspects the code and builds nothing.
            new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            // Any descriptor counts; only the static owner and the name
                            // completeAsync are checked.
                            if (opcode == Opcodes.INVOKESTATIC && GATE.equals(owner)
                                    && "completeAsync".equals(mname)) {
                                found[0] = true;
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable ignored) {
            // Unparsable bytes count as not rewritten, so the caller records completeAsync as
            // unhooked.
            return false;
        }
        return found[0];
    }

    /** Records every call to a dispatch primitive that is still present in the class. */
    static void scanRemainingDispatchPrimitives(final String className, byte[] classfile) {
        // Null or truncated input is ignored silently, unlike a parse failure, which is recorded.
        if (classfile == null || classfile.length < 16) {
            return;
        }
        try {
            ClassReader reader = new ClassReader(classfile);
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            // The lookup is by owner and then name, ignoring the descriptor. For
                            // example, a call whose owner and name appear in the map is recorded
                            // as "owner.with.dots.name".
                            Set<String> methods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                            if (methods != null && methods.contains(mname)) {
                                recordUnhookedAsyncDispatcher(
                                        owner.replace('/', '.') + "." + mname, className);
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable t) {
            // A failed scan sets the flag and records a pseudo-dispatcher named after the
            // exception, for example "scan-error:ArrayIndexOutOfBoundsException".
            asyncHookFailed = true;
            recordUnhookedAsyncDispatcher("scan-error:" + t.getClass().getSimpleName(), className);
        }
    }

    /**
     * Pass over a class's constant pool that records unhooked async dispatchers
     * referenced as classes, dotted string constants or method references (the
     * latter checked against the dispatch primitives or the JDK async HTTP methods,
     * depending on {@code checkDispatchPrimitives}), plus Thread and JDK dispatch
     * superclasses. When {@code includeRawConsumers} is true and the class references
     * a raw consumer owner, its code is walked for direct consumer calls.
     * Allowlisted classes skip the dispatcher checks.
     */
    private static void scanUnhookedReferences(String className, byte[] classfile,
                                                boolean includeRawConsumers,
                                                boolean checkDispatchPrimitives) {
        if (classfile == null || classfile.length < 16) {
            return;
        }
        // Computed once; the checks below consult it so allowlisted classes record no dispatchers.
        final boolean allowlisted = className != null
                && ALLOWLISTED_DISPATCH_CLASSES.contains(className);
        try {
            final ClassReader reader = new ClassReader(classfile);
            // The superclass checks run only in primitive mode and only for classes, since an
            // interface's super name is always Object.
            if (!allowlisted && checkDispatchPrimitives
                    && (reader.getAccess() & Opcodes.ACC_INTERFACE) == 0) {
                final String superName = reader.getSuperName();
                if ("java/lang/Thread".equals(superName)) {
                    recordUnhookedAsyncDispatcher("java.lang.Thread subclass", className);
                } else if (JDK_DISPATCH_SUPERCLASSES.contains(superName)) {
                    recordUnhookedAsyncDispatcher(superName.replace('/', '.') + " subclass",
                            className);
                }
            }
            // ClassReader exposes constant-pool entries by index, which lets references be found
            // without walking every method body.
            int itemCount = reader.getItemCount();
            // Sized to the longest string in the pool, so readUTF8 and readClass can reuse one
            // buffer for every entry.
            char[] buf = new char[reader.getMaxStringLength()];
            boolean hasRawConsumerOwner = false;
            // Constant-pool indices start at 1; getItem gives 0 for unusable slots, such as the
            // second slot taken by a long or double.
            for (int i = 1; i < itemCount; i++) {
                int offset = reader.getItem(i);
                if (offset == 0) {
                    continue;
                }
                // The offset points just past the tag byte, so the tag is read one byte earlier;
                // 7, 8, 10 and 11 are the JVM's tags for Class, String, Methodref and
                // InterfaceMethodref.
                int tag = reader.readByte(offset - 1);
                if (tag == 7) {
                    // CONSTANT_Class
                    String cls = reader.readUTF8(offset, buf);
                    if (!allowlisted) {
                        String unhookedAsync = UNHOOKED_ASYNC_DISPATCHERS.get(cls);
                        if (unhookedAsync != null) {
                            recordUnhookedAsyncDispatcher(unhookedAsync, className);
                        }
                    }
                    if (includeRawConsumers && RAW_CONSUMER_OWNERS.contains(cls)) {
                        hasRawConsumerOwner = true;
                    }
                } else if (tag == 8) {
                    // CONSTANT_String: dotted class names, e.g. for reflective loading
                    if (!allowlisted) {
                        String literal = reader.readUTF8(offset, buf);
                        // Requires a dot after the first character. For example, "a.b.C" becomes
                        // "a/b/C" for the lookup, while ".x" and undotted strings are skipped.
                        if (literal != null && literal.indexOf('.') > 0) {
                            String slash = literal.replace('.', '/');
                            String unhookedAsync = UNHOOKED_ASYNC_DISPATCHERS.get(slash);
                            if (unhookedAsync != null) {
                                recordUnhookedAsyncDispatcher(unhookedAsync, className);
                            }
                        }
                    }
                } else if ((tag == 10 || tag == 11) && !allowlisted) {
                    // CONSTANT_Methodref / CONSTANT_InterfaceMethodref
                    String owner = reader.readClass(offset, buf);
                    // The flag selects which owner table is consulted, so each scan mode looks for
                    // a different set of method references.
                    Set<String> methods = checkDispatchPrimitives
                            ? DISPATCH_PRIMITIVE_METHODS.get(owner)
                            : JDK_ASYNC_HTTP_METHODS.get(owner);
                    if (methods != null) {
                        // The second u2 is the NameAndType index. The first field of that entry is
                        // the name index, so reading UTF8 at its offset gives the method name; the
                        // descriptor is never compared.
                        int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                        if (ntOffset > 0) {
                            String mname = reader.readUTF8(ntOffset, buf);
                            if (methods.contains(mname)) {
                                recordUnhookedAsyncDispatcher(
                                        owner.replace('/', '.') + "." + mname, className);
                            }
                        }
                    }
                }
            }
            // Without a raw consumer owner in the pool, which requires includeRawConsumers, the
            // code walk is skipped entirely.
            if (!hasRawConsumerOwner) {
                return;
            }
            // Second pass only for classes that reference a raw consumer owner:
            // record each direct consumer call site.
            reader.accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public MethodVisitor visitMethod(int access, String name, String descriptor,
                                                 String signature, String[] exceptions) {
                    return new MethodVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean itf) {
                            if (isDirectRawConsumerCall(owner, mname)) {
                                SEEN_UNHOOKED_CONSUMERS.add(
                                        owner.replace('/', '.') + "." + mname);
                            }
                        }
                    };
                }
            }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (Throwable ignored) {
            // A class that cannot be scanned is left unrecorded.
        }
    }

    /**
     * Exact descriptor: only the one-argument void execute(Runnable) matches.
     */
    private static boolean isSingleArgExecutorExecute(String mname, String desc) {
        return "execute".equals(mname) && "(Ljava/lang/Runnable;)V".equals(desc);
    }

    /**
     * The prefix ends at the closing parenthesis, so any return type matches. For example,
     * "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;" is accepted, while a two-argument form
     * is not.
     */
    private static boolean isSingleArgExecutorSubmit(String mname, String desc) {
        return ("submit".equals(mname) || "submitListenable".equals(mname)
                || "submitCompletable".equals(mname))
                && (desc.startsWith("(Ljava/lang/Runnable;)")
                || desc.startsWith("(Ljava/util/concurrent/Callable;)"));
    }

    /**
     * Matches submit(Runnable, result) with any return type; no owner is checked.
     */
    private static boolean isTwoArgExecutorSubmit(String mname, String desc) {
        return "submit".equals(mname) && desc.startsWith("(Ljava/lang/Runnable;Ljava/lang/Object;)");
    }

    /**
     * Restricted to ForkJoinPool and to a single ForkJoinTask argument; its Runnable and Callable
     * overloads go through the general executor checks instead.
     */
    private static boolean isForkJoinTaskSubmission(String owner, String mname, String desc) {
        return "java/util/concurrent/ForkJoinPool".equals(owner)
                && ("execute".equals(mname) || "submit".equals(mname))
                && desc.startsWith("(Ljava/util/concurrent/ForkJoinTask;)");
    }

    /** schedule, scheduleAtFixedRate, scheduleWithFixedDelay and invokeAny submissions. */
    private static boolean isUntrackedScheduleOrInvokeAny(String mname, String desc) {
        // The prefixes leave the parameter list open, so schedule(Runnable, long, TimeUnit), with
        // descriptor "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)...", matches on any
        // owner.
        if ("schedule".equals(mname)
                && (desc.startsWith("(Ljava/lang/Runnable;")
                || desc.startsWith("(Ljava/util/concurrent/Callable;"))) {
            return true;
        }
        if (("scheduleAtFixedRate".equals(mname) || "scheduleWithFixedDelay".equals(mname))
                && desc.startsWith("(Ljava/lang/Runnable;")) {
            return true;
        }
        // invokeAny matches with just a Collection or with a timeout and TimeUnit, and with any
        // return type.
        return "invokeAny".equals(mname)
                && (desc.startsWith("(Ljava/util/Collection;)")
                || desc.startsWith("(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)"));
    }

    /**
     * Both the full descriptor and the XnioExecutor$Key return type must match exactly.
     */
    private static boolean isXnioDelayedExecute(String mname, String desc) {
        return ("executeAfter".equals(mname) || "executeAtInterval".equals(mname))
                && "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Lorg/xnio/XnioExecutor$Key;"
                .equals(desc);
    }

    /**
     * Covers both delay and period overloads through the open prefix, but only with Timer as the
     * owner.
     */
    private static boolean isTimerSchedule(String owner, String mname, String desc) {
        return "java/util/Timer".equals(owner)
                && ("schedule".equals(mname) || "scheduleAtFixedRate".equals(mname))
                && desc.startsWith("(Ljava/util/TimerTask;");
    }

    /**
     * The owner is ignored. Any virtual or interface addCallback whose first parameter type lies
     * in Spring's util.concurrent package matches.
     */
    private static boolean isSpringListenableFutureCallback(int opcode, String owner, String mname,
                                                            String desc) {
        return (opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKEVIRTUAL)
                && "addCallback".equals(mname) && desc != null
                && desc.startsWith("(Lorg/springframework/util/concurrent/");
    }

    private static boolean isSubmissionPublisherCall(String owner, String mname) {
        return "java/util/concurrent/SubmissionPublisher".equals(owner)
                && ("submit".equals(mname) || "offer".equals(mname));
    }

    /**
     * Owner and method name are checked independently, so any listed enqueue name on any listed
     * queue owner matches.
     */
    private static boolean isBlockingQueueEnqueue(String owner, String mname) {
        return BLOCKING_QUEUE_OWNERS.contains(owner) && BLOCKING_QUEUE_ENQUEUE_METHODS.contains(mname);
    }

    /** Send calls on Kafka, AMQP, JMS, Spring Cloud Stream and Reactor Kafka producers. */
    private static boolean isMessagingProducerCall(String owner, String mname) {
        // Null guard, because method-handle data can reach this through isAsyncMethodRefTarget.
        if (owner == null || mname == null) {
            return false;
        }
        // Each owner group has its own method names, so, for example, convertAndSend counts for
        // RabbitTemplate but not for KafkaTemplate.
        if ("org/springframework/kafka/core/KafkaTemplate".equals(owner)
                || "org/springframework/kafka/core/KafkaOperations".equals(owner)) {
            return "send".equals(mname) || "sendDefault".equals(mname);
        }
        if ("org/apache/kafka/clients/producer/KafkaProducer".equals(owner)
                || "org/apache/kafka/clients/producer/Producer".equals(owner)) {
            return "send".equals(mname);
        }
        if ("org/springframework/amqp/rabbit/core/RabbitTemplate".equals(owner)
                || "org/springframework/amqp/rabbit/core/RabbitOperations".equals(owner)
                || "org/springframework/amqp/core/AmqpTemplate".equals(owner)) {
            return "send".equals(mname) || "convertAndSend".equals(mname)
                    || "convertSendAndReceive".equals(mname);
        }
        if ("org/springframework/jms/core/JmsTemplate".equals(owner)
                || "org/springframework/jms/core/JmsOperations".equals(owner)
                || "org/springframework/jms/core/JmsMessagingTemplate".equals(owner)) {
            return "send".equals(mname) || "convertAndSend".equals(mname)
                    || "sendAndReceive".equals(mname) || "convertSendAndReceive".equals(mname);
        }
        if ("org/springframework/cloud/stream/function/StreamBridge".equals(owner)) {
            return "send".equals(mname);
        }
        if ("reactor/kafka/sender/KafkaSender".equals(owner)) {
            return "send".equals(mname) || "createOutbound".equals(mname);
        }
        return false;
    }

    /**
     * addListener matches on any owner, but only with the exact (Runnable, Executor) void
     * descriptor.
     */
    private static boolean isGuavaAsyncCall(int opcode, String owner, String mname, String desc) {
        if ((opcode == Opcodes.INVOKEINTERFACE || opcode == Opcodes.INVOKEVIRTUAL)
                && "addListener".equals(mname)
                && "(Ljava/lang/Runnable;Ljava/util/concurrent/Executor;)V".equals(desc)) {
            return true;
        }
        // The static Futures helpers match on name alone, covering every overload.
        return opcode == Opcodes.INVOKESTATIC
                && "com/google/common/util/concurrent/Futures".equals(owner)
                && ("addCallback".equals(mname) || "transform".equals(mname)
                || "transformAsync".equals(mname) || "catching".equals(mname)
                || "catchingAsync".equals(mname));
    }

    /**
     * Only these three Reactor types count; a subscribe on any other publisher type does not
     * match.
     */
    private static boolean isReactorSubscribe(String owner, String mname) {
        return "subscribe".equals(mname)
                && ("reactor/core/publisher/Mono".equals(owner)
                || "reactor/core/publisher/Flux".equals(owner)
                || "reactor/core/publisher/ParallelFlux".equals(owner));
    }

    /** Kafka poll, RabbitMQ basicConsume and JMS receive/setMessageListener calls. */
    private static boolean isDirectRawConsumerCall(String owner, String mname) {
        // Only the owners are checked, so every poll overload on KafkaConsumer or Consumer counts.
        if ("poll".equals(mname)
                && ("org/apache/kafka/clients/consumer/KafkaConsumer".equals(owner)
                || "org/apache/kafka/clients/consumer/Consumer".equals(owner))) {
            return true;
        }
        if ("basicConsume".equals(mname) && "com/rabbitmq/client/Channel".equals(owner)) {
            return true;
        }
        // Both the javax and jakarta JMS namespaces are accepted.
        return ("receive".equals(mname) || "setMessageListener".equals(mname))
                && ("javax/jms/MessageConsumer".equals(owner)
                || "jakarta/jms/MessageConsumer".equals(owner));
    }

    /**
     * Method references to execute or submit on these Spring executors are excluded from the
     * executor checks below.
     */
    private static boolean isHookedSpringMethodRefOwner(String owner) {
        return "org/springframework/core/task/SimpleAsyncTaskExecutor".equals(owner)
                || "org/springframework/core/task/support/TaskExecutorAdapter".equals(owner)
                || "org/springframework/scheduling/concurrent/SimpleAsyncTaskScheduler".equals(owner)
                || "org/springframework/scheduling/concurrent/ThreadPoolTaskExecutor".equals(owner)
                || "org/springframework/scheduling/concurrent/ThreadPoolTaskScheduler".equals(owner)
                || "org/springframework/scheduling/concurrent/ConcurrentTaskExecutor".equals(owner);
    }

    /**
     * Static, constructor and field handles are excluded, because the executor checks expect a
     * receiver.
     */
    private static boolean isInstanceMethodHandle(Handle h) {
        int tag = h.getTag();
        return tag == Opcodes.H_INVOKEVIRTUAL || tag == Opcodes.H_INVOKEINTERFACE
                || tag == Opcodes.H_INVOKESPECIAL;
    }

    /**
     * A reference such as executor::execute matches only with the exact Runnable descriptor and a
     * non-excluded owner.
     */
    private static boolean isExecutorExecuteMethodRefTarget(Handle h) {
        return isInstanceMethodHandle(h) && !isHookedSpringMethodRefOwner(h.getOwner())
                && isSingleArgExecutorExecute(h.getName(), h.getDesc());
    }

    private static boolean isExecutorSubmitMethodRefTarget(Handle h) {
        return isInstanceMethodHandle(h) && !isHookedSpringMethodRefOwner(h.getOwner())
                && (isSingleArgExecutorSubmit(h.getName(), h.getDesc())
                || isTwoArgExecutorSubmit(h.getName(), h.getDesc()));
    }

    /** Whether a method handle targets one of the known asynchronous dispatch methods. */
    private static boolean isAsyncMethodRefTarget(Handle h) {
        String owner = h.getOwner();
        String mname = h.getName();
        String desc = h.getDesc();
        // These four checks run first and ignore the CompletableFuture and CompletionStage tables
        // below.
        if (isUntrackedScheduleOrInvokeAny(mname, desc) || isTimerSchedule(owner, mname, desc)
                || isXnioDelayedExecute(mname, desc) || isForkJoinTaskSubmission(owner, mname, desc)) {
            return true;
        }
        // The static entry points match on any descriptor, while instance methods must hit an
        // exact descriptor in one of the two tables.
        if ("java/util/concurrent/CompletableFuture".equals(owner)) {
            if ("runAsync".equals(mname) || "supplyAsync".equals(mname)
                    || "completeAsync".equals(mname)) {
                return true;
            }
            Set<String> asyncDescs = CF_ASYNC_INSTANCE_METHODS.get(mname);
            if (asyncDescs != null && asyncDescs.contains(desc)) {
                return true;
            }
            Set<String> syncDescs = CF_SYNC_INSTANCE_METHODS.get(mname);
            if (syncDescs != null && syncDescs.contains(desc)) {
                return true;
            }
        }
        // CompletionStage has its own tables, so an interface reference is matched separately from
        // one on CompletableFuture.
        if ("java/util/concurrent/CompletionStage".equals(owner)) {
            Set<String> asyncDescs = CS_ASYNC_INSTANCE_METHODS.get(mname);
            if (asyncDescs != null && asyncDescs.contains(desc)) {
                return true;
            }
            Set<String> syncDescs = CS_SYNC_INSTANCE_METHODS.get(mname);
            if (syncDescs != null && syncDescs.contains(desc)) {
                return true;
            }
        }
        // Any owner counts, as long as the method is a no-argument fork returning ForkJoinTask.
        if ("fork".equals(mname) && "()Ljava/util/concurrent/ForkJoinTask;".equals(desc)) {
            return true;
        }
        // By operator precedence, this is Thread with either start()V or
        // startVirtualThread(Runnable).
        if ("java/lang/Thread".equals(owner)
                && ("start".equals(mname) && "()V".equals(desc)
                || "startVirtualThread".equals(mname)
                && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc))) {
            return true;
        }
        // start(Runnable) returning Thread matches on any owner, so builder-style thread starters
        // are caught as well.
        if ("start".equals(mname) && "(Ljava/lang/Runnable;)Ljava/lang/Thread;".equals(desc)) {
            return true;
        }
        // The Spring addCallback check repeats isSpringListenableFutureCallback without the opcode
        // test, since a handle carries a tag rather than an opcode.
        if (isSubmissionPublisherCall(owner, mname) || isBlockingQueueEnqueue(owner, mname)
                || isMessagingProducerCall(owner, mname)
                || ("addCallback".equals(mname) && desc != null
                && desc.startsWith("(Lorg/springframework/util/concurrent/"))) {
            return true;
        }
        return isReactorSubscribe(owner, mname);
    }

    /** "thenApply" becomes "stageThenApply". */
    private static String stageHelperName(String mname) {
        // Assumes a non-empty name, since charAt(0) throws on an empty string; for example,
        // "whenComplete" becomes "stageWhenComplete".
        return "stage" + Character.toUpperCase(mname.charAt(0)) + mname.substring(1);
    }
}
