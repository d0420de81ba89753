/*
 * Rewrites class bytes at load time with ASM so that server-side dispatch points call static
 * methods on the request gate class. Constant-pool scans cheaply spot candidate classes, package
 * deny-lists and the application filters limit which classes may be rewritten, and canAccessGate
 * checks that the defining loader and module can resolve the gate before any call to it is
 * emitted. Each hook* method runs one wrap* rewrite, records the rewritten class name per loader
 * in the shared changed map, and returns null so the class loads unchanged when nothing can be
 * placed, usually after setting asyncHookFailed and logging a warning. The wrap* rewrites return
 * null when nothing matched, and return the input bytes untouched when a gate call is already
 * present, so a repeated transform does not inject twice.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.ClassWriter;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;
import io.fenvavik.shaded.org.objectweb.asm.Type;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Server-mode injector: request-scope entries plus the runtime-untracked tap. */
final class ServerEntries implements ClassFileTransformer {

    /**
     * Named after the agent class rather than this one, so these warnings go to the agent's
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(FenvavikDedupAgent.class.getName());

    /**
     * Slash-separated internal name: it is the owner of every injected INVOKESTATIC and is also
     * compared against existing call owners to detect earlier injection.
     */
    private static final String GATE = Type.getInternalName(RequestGate.class);

    /** Async dispatcher classes by internal name; a class referencing one is a dispatch candidate. */
    private static final Map<String, String> UNHOOKED_ASYNC_DISPATCHERS;

    /** Dispatch methods by owner internal name whose call sites get the runtime-untracked tap. */
    private static final Map<String, Set<String>> DISPATCH_PRIMITIVE_METHODS;

    /** Set when a hook could not be installed. */
    private static volatile boolean asyncHookFailed;

    /** Normalized locations of named modules that cannot read the gate's module. */
    private static final Set<String> UNREADABLE_MODULE_LOCATIONS;

    /** Executor owner internal names that mark a class as referencing an executor. */
    private static final Set<String> TARGET_EXECUTOR_OWNERS;

    /** Async method names that mark a class as referencing an executor. */
    private static final Set<String> TARGET_ASYNC_METHOD_NAMES;

    /** Class names changed so far, per defining loader. */
    private final Map<ClassLoader, Set<String>> changed = new WeakHashMap<>();
    /**
     * When non-empty this is an exact allow-list of internal class names and the package prefix is
     * ignored.
     */
    private final Set<String> appClasses;
    /**
     * Compared with startsWith against slash-separated internal names, so it must use slashes;
     * null turns off prefix-based selection.
     */
    private final String appPackagePrefix;

    /** How one runtime-untracked-entry site is hooked. */
    static final class LatchEntry {
        /**
         * Prefix of the reason string passed to the gate, joined to the method name with a colon.
         */
        final String label;
        /**
         * Each entry is either a bare method name or a name-plus-descriptor prefix containing '(';
         * see matches.
         */
        final Set<String> methods;
        /**
         * When true, the hook goes before calls to DISPATCH_PRIMITIVE_METHODS in every method, and
         * the methods set is not consulted for matching.
         */
        final boolean dispatchCallSites;

        private LatchEntry(String label, Set<String> methods, boolean dispatchCallSites) {
            this.label = label;
            // Stored as a read-only view, so code holding the entry cannot change the set through
            // it.
            this.methods = Collections.unmodifiableSet(methods);
            this.dispatchCallSites = dispatchCallSites;
        }

        /**
         * An exact name hit wins first; otherwise only patterns containing '(' are tried as
         * prefixes of name+descriptor. Example: pattern "submit(Ljava/lang/Runnable;" matches
         * submit with "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", while a bare pattern
         * "sub" never matches "submit".
         */
        boolean matches(String name, String descriptor) {
            if (methods.contains(name)) return true;
            String sig = name + descriptor;
            for (String pattern : methods) {
                if (pattern.indexOf('(') >= 0 && sig.startsWith(pattern)) return true;
            }
            return false;
        }
    }

    /**
     * Whether {@code loader} resolves the same gate class as the agent (cached). False for the
     * bootstrap loader.
     */
    private static boolean seesGate(ClassLoader loader) {
        // A null loader is the bootstrap loader; it is answered false without a lookup or a cache
        // entry.
        if (loader == null) return false;
        // The cache is read and written under two separate locks with the lookup between them, so
        // two threads may both resolve the same loader; they store the same answer.
        synchronized (SEES_GATE) {
            Boolean cached = SEES_GATE.get(loader);
            if (cached != null) return cached;
        }
        boolean sees;
        try {
            // initialize=false avoids running the gate's static initializer in that loader; the
            // identity check rejects a same-named class defined by another loader.
            sees = Class.forName(RequestGate.class.getName(), false, loader)
                    == RequestGate.class;
        } catch (Throwable t) {
            // Any failure, including linkage errors, counts as not seeing the gate.
            sees = false;
        }
        synchronized (SEES_GATE) {
            SEES_GATE.put(loader, sees);
        }
        return sees;
    }
    /**
     * Every read and write of this cache is done while holding its own monitor.
     */
    private static final Map<ClassLoader, Boolean> SEES_GATE;

    /**
     * Reads only the access flags in the class header.
     */
    private static boolean isInterface(byte[] classfile) {
        return (new ClassReader(classfile).getAccess() & Opcodes.ACC_INTERFACE) != 0;
    }

    /** Whether the class already declares fenvavik-generated methods. */
    static boolean carriesChange(byte[] classfile) {
        // One-element array so the anonymous visitor can set the result.
        final boolean[] carries = new boolean[] {false};
        new ClassReader(classfile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                // These prefixes mark methods added by an earlier rewrite.
                if (name.startsWith("fenvavik$request$")
                        || name.startsWith("fenvavik$job$")
                        || name.startsWith("fenvavik$async$")) {
                    carries[0] = true;
                }
                // Returning null skips each method body; together with the skip flags only method
                // headers are parsed.
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return carries[0];
    }

    /**
     * Plain request-scope wrap: no job and no async variant.
     */
    static byte[] wrap(byte[] classfile, Set<String> methods) {
        return wrap(classfile, methods, null, false);
    }

    /**
     * Forwards the fields of an Entry to the four-argument overload.
     */
    private static byte[] wrap(byte[] classfile, Entry entry) {
        return wrap(classfile, entry.methods, entry.job, entry.async);
    }

    /**
     * Whether executor calls in {@code className} may be rewritten: the configured application
     * classes if any, otherwise non-shaded classes under the application package prefix.
     */
    boolean shouldRewriteExecutorCalls(String className) {
        // The deny-list applies first, so even a configured application class under io/netty/ is
        // refused.
        if (className == null || !isRewriteAllowedPackage(className)) {
            return false;
        }
        if (!appClasses.isEmpty()) {
            return appClasses.contains(className);
        }
        // Example: with prefix "com/acme/", "com/acme/web/Ctl" passes, "org/x/Ctl" fails here, and
        // "com/acme/shaded/y/Z" fails at the next check.
        if (appPackagePrefix == null || !className.startsWith(appPackagePrefix)) {
            return false;
        }
        return !isShadedOrRelocated(className);
    }

    /** Broad deny-list of internal, agent and framework packages for executor rewriting. */
    static boolean isRewriteAllowedPackage(String className) {
        // Pure prefix checks on internal names, so order does not matter; Spring is denied except
        // for org/springframework/samples/.
        return className != null
                && !isInternalOrAgentClass(className)
                && !className.startsWith("io/netty/")
                && !className.startsWith("reactor/")
                && !className.startsWith("okhttp3/")
                && !className.startsWith("okio/")
                && !className.startsWith("io/lettuce/")
                && !className.startsWith("io/grpc/")
                && !className.startsWith("software/amazon/")
                && !className.startsWith("com/amazonaws/")
                && (!className.startsWith("org/springframework/")
                || className.startsWith("org/springframework/samples/"))
                && !className.startsWith("org/apache/catalina/")
                && !className.startsWith("org/apache/coyote/")
                && !className.startsWith("org/apache/tomcat/")
                && !className.startsWith("org/apache/http/")
                && !className.startsWith("org/apache/hc/")
                && !className.startsWith("org/apache/kafka/")
                && !className.startsWith("org/apache/logging/log4j/")
                && !className.startsWith("org/eclipse/jetty/")
                && !className.startsWith("io/undertow/")
                && !className.startsWith("org/quartz/")
                && !className.startsWith("com/zaxxer/")
                && !className.startsWith("kotlin/")
                && !className.startsWith("kotlinx/")
                && !className.startsWith("com/google/common/")
                && !className.startsWith("com/github/benmanes/caffeine/")
                && !className.startsWith("io/vertx/")
                && !className.startsWith("io/micrometer/")
                && !className.startsWith("io/opentelemetry/")
                && !className.startsWith("ch/qos/logback/")
                && !className.startsWith("org/slf4j/")
                && !className.startsWith("com/mongodb/")
                && !className.startsWith("redis/clients/");
    }

    /** Whether the class belongs to a known messaging connection-pool wrapper package. */
    private static boolean isKnownMessagingPoolWrapper(String className) {
        return className.startsWith("org/messaginghub/pooled/")
                || className.startsWith("org/apache/activemq/jms/pool/")
                || className.startsWith("com/rabbitmq/client/impl/recovery/");
    }

    private static boolean isInternalOrAgentClass(String className) {
        // Platform packages, the agent's own io/fenvavik tree and two further fixed prefixes.
        return className.startsWith("java/")
                || className.startsWith("javax/")
                || className.startsWith("sun/")
                || className.startsWith("jdk/")
                || className.startsWith("com/sun/")
                || className.startsWith("io/fenvavik/")
                || className.startsWith("org/jacoco/")
                || className.startsWith("org/newsclub/");
    }

    /** Whether injected SDK-gate references can resolve from a defining loader and module. */
    static boolean canAccessGate(ClassLoader loader, ProtectionDomain protectionDomain) {
        // The loader check comes first; the module check below only runs for loaders that resolve
        // the gate.
        if (!seesGate(loader)) return false;
        // With no protection domain, or when no module was found unable to read the gate, there is
        // nothing more to check.
        if (protectionDomain == null || UNREADABLE_MODULE_LOCATIONS.isEmpty()) return true;
        CodeSource cs = protectionDomain.getCodeSource();
        URL location = cs == null ? null : cs.getLocation();
        // A class with no known code location is assumed to be outside the blocked modules.
        if (location == null) return true;
        try {
            String normalized = normalizeLocation(location.toURI());
            // The location is normalized the same way the set was built, so a jar reached through
            // different path spellings compares equal.
            return normalized == null || !UNREADABLE_MODULE_LOCATIONS.contains(normalized);
        } catch (Throwable ignored) {
            // Errors while converting the location fall back to allowing the hook.
            return true;
        }
    }

    /** Normalized locations of named modules that cannot read the SDK module. */
    static Set<String> unreadableModuleLocations() {
        // Returns the shared set itself, which is either empty or read-only.
        return UNREADABLE_MODULE_LOCATIONS;
    }

    /** Whether a location string, optionally with a {@code !}-suffixed entry, points into a no-read module. */
    static boolean isLocationInUnreadableModule(String location) {
        if (location == null || location.isEmpty() || UNREADABLE_MODULE_LOCATIONS.isEmpty()) {
            return false;
        }
        // Example: "/lib/a.jar!/com/x/Y.class" gives root "/lib/a.jar"; a '!' at index 0 is not
        // treated as a separator and the whole string is kept.
        int bang = location.indexOf('!');
        String root = bang > 0 ? location.substring(0, bang) : location;
        try {
            // Going through File turns a relative root into an absolute file URI before
            // normalizing.
            String normalized = normalizeLocation(new File(root).toURI());
            if (normalized != null && UNREADABLE_MODULE_LOCATIONS.contains(normalized)) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        // Falls back to the raw root, which still matches entries stored as URI strings for
        // non-file locations.
        return UNREADABLE_MODULE_LOCATIONS.contains(root);
    }

    private static String normalizeLocation(URI uri) {
        if (uri == null) return null;
        // File URIs become canonical filesystem paths so symlinked or relative spellings collapse
        // to one key; other schemes keep a normalized URI string.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            try {
                return new File(uri).getCanonicalPath();
            } catch (Throwable ignored) {
                try {
                    // Used when the canonical path cannot be computed, for example on an I/O
                    // error.
                    return new File(uri).getAbsolutePath();
                } catch (Throwable ignoredToo) {
                }
            }
        }
        // Reached for non-file schemes and when both file conversions failed.
        return uri.normalize().toString();
    }

    private static Set<String> findUnreadableModuleLocations() {
        try {
            // Everything goes through reflection; where Class.getModule does not exist, as before
            // Java 9, the catch below returns an empty set.
            java.lang.reflect.Method getModule = Class.class.getMethod("getModule");
            Object gateModule = getModule.invoke(RequestGate.class);
            // No module object means no module restrictions to record.
            if (gateModule == null) return Collections.emptySet();
            Class<?> moduleClass = gateModule.getClass();
            java.lang.reflect.Method isNamed = moduleClass.getMethod("isNamed");
            java.lang.reflect.Method canRead = moduleClass.getMethod("canRead", moduleClass);
            java.lang.reflect.Method getName = moduleClass.getMethod("getName");
            Class<?> layerClass = Class.forName("java.lang.ModuleLayer");
            Object bootLayer = layerClass.getMethod("boot").invoke(null);
            Set<?> modules = (Set<?>) layerClass.getMethod("modules").invoke(bootLayer);
            Object config = layerClass.getMethod("configuration").invoke(bootLayer);
            java.lang.reflect.Method findModule = config.getClass().getMethod("findModule", String.class);
            Set<String> unreadable = new HashSet<String>();
            for (Object mod : modules) {
                // Unnamed modules are skipped, as are named boot-layer modules that already read
                // the gate's module.
                if (!Boolean.TRUE.equals(isNamed.invoke(mod))) continue;
                if (Boolean.TRUE.equals(canRead.invoke(mod, gateModule))) continue;
                String modName = (String) getName.invoke(mod);
                // findModule returns an Optional; a module absent from the configuration is
                // skipped.
                Object optResolved = findModule.invoke(config, modName);
                if (optResolved == null
                        || !Boolean.TRUE.equals(optResolved.getClass().getMethod("isPresent")
                        .invoke(optResolved))) continue;
                Object resolved = optResolved.getClass().getMethod("get").invoke(optResolved);
                Object ref = resolved.getClass().getMethod("reference").invoke(resolved);
                // ModuleReference.location is also an Optional; modules without a location cannot
                // be matched by code source and are skipped.
                Object optLoc = ref.getClass().getMethod("location").invoke(ref);
                if (optLoc != null && Boolean.TRUE.equals(optLoc.getClass().getMethod("isPresent")
                        .invoke(optLoc))) {
                    Object uri = optLoc.getClass().getMethod("get").invoke(optLoc);
                    if (uri instanceof URI) {
                        String normalized = normalizeLocation((URI) uri);
                        if (normalized != null) unreadable.add(normalized);
                    }
                }
            }
            // An empty result becomes the shared empty set, which keeps the isEmpty fast paths
            // elsewhere cheap.
            return unreadable.isEmpty()
                    ? Collections.<String>emptySet()
                    : Collections.unmodifiableSet(unreadable);
        } catch (Throwable t) {
            return Collections.emptySet();
        }
    }

    static boolean isShadedOrRelocated(String className) {
        // Substring checks catch nested markers such as "com/x/shaded/y/Z"; the prefix checks
        // catch top-level "shaded/..." and "relocated/...".
        return className.contains("/shaded/")
                || className.contains("/relocated/")
                || className.contains("/repackaged/")
                || className.startsWith("shaded/")
                || className.startsWith("relocated/");
    }

    /**
     * Constant-pool scan: whether the class references a target executor owner, a target async
     * method name, or {@code java/util/Collection.add}.
     */
    static boolean hasExecutorReference(ClassReader reader) {
        // Walks the constant pool directly instead of visiting the class; getItem returns 0 for
        // the unused slot after each long or double entry.
        int itemCount = reader.getItemCount();
        // Sized to the longest pool string so every readUTF8 call can share it.
        char[] buf = new char[reader.getMaxStringLength()];
        for (int i = 1; i < itemCount; i++) {
            int offset = reader.getItem(i);
            if (offset == 0) continue;
            // Each item offset points just past its tag byte.
            int tag = reader.readByte(offset - 1);
            // 7 = Class, 12 = NameAndType, 10 = Methodref, 11 = InterfaceMethodref
            if (tag == 7) {
                // A Class entry holds the index of its name string, which readUTF8 follows.
                String owner = reader.readUTF8(offset, buf);
                if (TARGET_EXECUTOR_OWNERS.contains(owner)) return true;
            } else if (tag == 12) {
                // Only the member name is checked, so a NameAndType with a target name counts
                // whatever class it belongs to.
                String memberName = reader.readUTF8(offset, buf);
                if (TARGET_ASYNC_METHOD_NAMES.contains(memberName)) return true;
            } else if (tag == 10 || tag == 11) {
                // The first u2 of a method ref is its class index; the second, at offset + 2, is
                // its NameAndType index.
                String owner = reader.readClass(offset, buf);
                if ("java/util/Collection".equals(owner)) {
                    int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                    if (ntOffset > 0 && "add".equals(reader.readUTF8(ntOffset, buf))) return true;
                }
            }
        }
        return false;
    }

    /** Installs the runtime-untracked tap for a latch entry and records the changed class. */
    private byte[] hookLatchOnCall(ClassLoader loader, String className,
                                   ProtectionDomain protectionDomain,
                                   byte[] classfileBuffer,
                                   LatchEntry latchEntry) {
        // Dotted form is used only in log messages.
        final String name = className.replace('/', '.');
        try {
            // Without this check the injected INVOKESTATIC would fail to link when the rewritten
            // method first runs.
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar", (Throwable) null);
                return null;
            }
            byte[] wrapped = wrapLatchOnCall(classfileBuffer, latchEntry);
            // No match is reported as a failure only when the class really references a dispatch
            // primitive; otherwise the class is left alone quietly.
            if (wrapped == null) {
                if (hasDispatchPrimitiveReference(classfileBuffer)) {
                    asyncHookFailed = true;
                    LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook " + name
                            + (latchEntry.dispatchCallSites
                            ? ": no dispatch call sites found"
                            : ": none of " + latchEntry.methods + " found"));
                }
                return null;
            }
            // Transforms can run on several threads and the map is shared, so every update happens
            // under its monitor.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook " + name, t);
            return null;
        }
    }

    /** Injects the matched dispatch-call tripwire without changing the executor argument. */
    static byte[] wrapLatchOnCall(byte[] classfile, final LatchEntry latchEntry) {
        // Flag 0 means no automatic max or frame computation; passing the reader lets unchanged
        // methods be copied as-is, and the injected push and pop leave stack shape intact at every
        // existing frame.
        ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final boolean[] found = new boolean[] {false};
        final boolean[] alreadyHooked = new boolean[] {false};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Abstract and native methods have no code to rewrite.
                if (mv == null || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0) {
                    return mv;
                }
                if (latchEntry.dispatchCallSites) {
                    return new MethodVisitor(Opcodes.ASM9, mv) {
                        private boolean methodHooked;

                        @Override
                        public void visitMethodInsn(int opcode, String owner, String mname,
                                                    String desc, boolean isInterface) {
                            // An existing call left by an earlier rewrite is passed through and
                            // marks the class as already hooked.
                            if (opcode == Opcodes.INVOKESTATIC
                                    && GATE.equals(owner)
                                    && "noteRuntimeUntrackedDispatch".equals(mname)) {
                                alreadyHooked[0] = true;
                                super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                                return;
                            }
                            Set<String> dispatchMethods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                            // The tripwire goes just before the dispatch call, so the call and its
                            // arguments are left as they were. Example: label "L", owner a/b/Pool,
                            // method run gives "L:a.b.Pool.run".
                            if (dispatchMethods != null && dispatchMethods.contains(mname)) {
                                found[0] = true;
                                methodHooked = true;
                                // The string sits on top of the call's already pushed arguments
                                // until the gate call pops it.
                                super.visitLdcInsn(latchEntry.label + ":"
                                        + owner.replace('/', '.') + "." + mname);
                                super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                        "noteRuntimeUntrackedDispatch",
                                        "(Ljava/lang/String;)V", false);
                            }
                            super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                        }

                        @Override
                        public void visitMaxs(int maxStack, int maxLocals) {
                            // One extra slot covers that string at the deepest point; unhooked
                            // methods keep their original maximum.
                            super.visitMaxs(methodHooked
                                            ? maxStack + 1
                                            : maxStack,
                                    maxLocals);
                        }
                    };
                }
                // In method-entry mode only methods the entry matches are rewritten.
                if (!latchEntry.matches(name, descriptor)) return mv;
                found[0] = true;
                final String reason = latchEntry.label + ":" + name;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;
                    @Override
                    public void visitCode() {
                        super.visitCode();
                        // The flag guards against a second injection if visitCode is delivered
                        // more than once.
                        if (!injected) {
                            injected = true;
                            // At method entry the reason is label + ":" + method name, for example
                            // "L:run".
                            super.visitLdcInsn(reason);
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "noteRuntimeUntrackedDispatch",
                                    "(Ljava/lang/String;)V", false);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname,
                                                String desc, boolean isInterface) {
                        if (opcode == Opcodes.INVOKESTATIC
                                && GATE.equals(owner)
                                && "noteRuntimeUntrackedDispatch".equals(mname)) {
                            // Seeing an existing gate call in any method makes the whole class be
                            // returned unchanged.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The operand stack is empty at entry, so one slot for the string is
                        // enough unless the method already needs more.
                        super.visitMaxs(Math.max(maxStack, 1), maxLocals);
                    }
                };
            }
        }, 0);

        // null tells the caller nothing matched; an already hooked class returns its input bytes
        // rather than a second injected copy.
        if (!found[0]) return null;
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /** Injects an immediate-handoff observation into a low-level Java executor sink. */
    private byte[] hookServerExecutorSink(ClassLoader loader, String className,
                                          ProtectionDomain protectionDomain,
                                          byte[] classfileBuffer,
                                          ServerExecutorSinkEntry sinkEntry) {
        // Same flow as hookLatchOnCall, but for executor sinks.
        final String name = className.replace('/', '.');
        try {
            if (!canAccessGate(loader, protectionDomain)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook server executor sink " + name
                        + ": its loader/module cannot access fenvavik-sdk.jar", (Throwable) null);
                return null;
            }
            byte[] wrapped = wrapServerExecutorSink(classfileBuffer, sinkEntry);
            // Unlike latch hooks, a sink class with no matching method always counts as a failure.
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot hook server executor sink "
                        + name + ": none of " + sinkEntry.methods + " found");
                return null;
            }
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook server executor sink " + name, t);
            return null;
        }
    }

    /**
     * An executor sink: its method names and, for sinks without a task argument, the exact
     * descriptor to match.
     */
    private static final class ServerExecutorSinkEntry {
        final String sinkName;
        final Set<String> methods;
        /**
         * Null means the sink's first parameter is the Runnable task; non-null is the only
         * descriptor accepted.
         */
        final String noTaskDesc;

        ServerExecutorSinkEntry(String sinkName, Set<String> methods, String noTaskDesc) {
            this.sinkName = sinkName;
            this.methods = methods;
            this.noTaskDesc = noTaskDesc;
        }
    }

    /** Reports the sink, the executor and its task (or null) to the gate at method entry. */
    static byte[] wrapServerExecutorSink(byte[] classfile, final ServerExecutorSinkEntry sinkEntry) {
        ClassReader reader = new ClassReader(classfile);
        final ClassWriter writer = new ClassWriter(reader, 0);
        final boolean[] found = new boolean[] {false};
        final boolean[] alreadyHooked = new boolean[] {false};

        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor,
                                             String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, descriptor, signature, exceptions);
                // Static methods are excluded because the injected code loads this from slot 0.
                if (mv == null
                        || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC
                        | Opcodes.ACC_NATIVE)) != 0
                        || !sinkEntry.methods.contains(name)
                        || descriptor == null) {
                    return mv;
                }
                // Example: noTaskDesc "()V" matches only a no-argument method; with null,
                // "(Ljava/lang/Runnable;J)V" matches while "(Ljava/util/concurrent/Callable;)V"
                // does not.
                boolean matches = sinkEntry.noTaskDesc != null
                        ? sinkEntry.noTaskDesc.equals(descriptor)
                        : descriptor.startsWith("(Ljava/lang/Runnable;");
                if (!matches) return mv;
                found[0] = true;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    private boolean injected;

                    @Override
                    public void visitCode() {
                        super.visitCode();
                        if (!injected) {
                            injected = true;
                            super.visitLdcInsn(sinkEntry.sinkName);
                            // Slot 0 is this; slot 1 is the Runnable first parameter guaranteed by
                            // the descriptor check.
                            super.visitVarInsn(Opcodes.ALOAD, 0);
                            if (sinkEntry.noTaskDesc == null) {
                                super.visitVarInsn(Opcodes.ALOAD, 1);
                            } else {
                                // null keeps the three-argument gate descriptor when there is no
                                // task.
                                super.visitInsn(Opcodes.ACONST_NULL);
                            }
                            super.visitMethodInsn(Opcodes.INVOKESTATIC, GATE,
                                    "onServerExecutorSink",
                                    "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V",
                                    false);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String mname,
                                                String desc, boolean isInterface) {
                        if (opcode == Opcodes.INVOKESTATIC
                                && GATE.equals(owner)
                                && "onServerExecutorSink".equals(mname)) {
                            // Marks a class rewritten earlier so its bytes are returned as-is.
                            alreadyHooked[0] = true;
                        }
                        super.visitMethodInsn(opcode, owner, mname, desc, isInterface);
                    }

                    @Override
                    public void visitMaxs(int maxStack, int maxLocals) {
                        // The entry call pushes three values before the gate pops them.
                        super.visitMaxs(Math.max(maxStack, 3), maxLocals);
                    }
                };
            }
        }, 0);

        if (!found[0]) return null;
        return alreadyHooked[0] ? classfile : writer.toByteArray();
    }

    /** Constant-pool scan for references to async dispatchers or dispatch primitive methods. */
    private static boolean hasDispatchPrimitiveReference(byte[] classfile) {
        // Arrays under 16 bytes are rejected without parsing.
        if (classfile == null || classfile.length < 16) return false;
        try {
            ClassReader reader = new ClassReader(classfile);
            int itemCount = reader.getItemCount();
            char[] buf = new char[reader.getMaxStringLength()];
            for (int i = 1; i < itemCount; i++) {
                int offset = reader.getItem(i);
                if (offset == 0) continue;
                int tag = reader.readByte(offset - 1);
                // 7 = Class, 10 = Methodref, 11 = InterfaceMethodref
                if (tag == 7) {
                    String referenced = reader.readUTF8(offset, buf);
                    // Only the key set is consulted here; the mapped value is not used.
                    if (UNHOOKED_ASYNC_DISPATCHERS.containsKey(referenced)) return true;
                } else if (tag == 10 || tag == 11) {
                    String owner = reader.readClass(offset, buf);
                    Set<String> methods = DISPATCH_PRIMITIVE_METHODS.get(owner);
                    if (methods != null) {
                        int ntOffset = reader.getItem(reader.readUnsignedShort(offset + 2));
                        if (ntOffset > 0) {
                            String member = reader.readUTF8(ntOffset, buf);
                            // A method ref counts only when both its owner and its name are in the
                            // primitive table.
                            if (methods.contains(member)) return true;
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
            // If the constant pool cannot be scanned, assume a reference is present.
            return true;
        }
    }

    /** Hooks a Spring event multicaster's setTaskExecutor and records the changed class. */
    private byte[] hookSpringEventMulticaster(ClassLoader loader, String className,
                                              byte[] classfileBuffer) {
        String name = className.replace('/', '.');
        try {
            // Interfaces are skipped without marking a failure.
            if (isInterface(classfileBuffer)) return null;
            // Only loader visibility is checked here; unlike the other hooks, the module location
            // check is not applied.
            if (!seesGate(loader)) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot inspect " + name
                        + ".setTaskExecutor: its class loader does not see fenvavik-sdk.jar", (Throwable) null);
                return null;
            }
            byte[] wrapped = wrapSpringEventMulticaster(classfileBuffer);
            // null means setTaskExecutor(Executor) was not found, which is reported as a failure.
            if (wrapped == null) {
                asyncHookFailed = true;
                LOGGER.log(Level.WARNING, "Fenvavik dedup cannot inspect " + name
                        + ": setTaskExecutor(Executor) not found");
                return null;
            }
            // Records the class under its loader exactly as the other hooks do.
            synchronized (changed) {
                Set<String> names = changed.get(loader);
                if (names == null) {
                    names = new HashSet<String>();
                    changed.put(loader, names);
                }
                names.add(className);
            }
            return wrapped;
        } catch (Throwable t) {
            asyncHookFailed = true;
            LOGGER.log(Level.WARNING, "Fenvavik dedup could not hook " + name + ".setTaskExecutor", t);
            return null;
        }
    }

}
