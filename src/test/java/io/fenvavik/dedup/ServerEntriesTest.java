package io.fenvavik.dedup;

import io.fenvavik.shaded.org.objectweb.asm.ClassReader;
import io.fenvavik.shaded.org.objectweb.asm.ClassVisitor;
import io.fenvavik.shaded.org.objectweb.asm.MethodVisitor;
import io.fenvavik.shaded.org.objectweb.asm.Opcodes;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** transform on the bytes of served server and job classes and of the sample app's classes. */
class ServerEntriesTest {

    private static final String GATE = "io/fenvavik/dedup/RequestGate.";
    private static final String SAMPLE = "com/example/sample/SampleApp";

    private final ServerEntries entries = new ServerEntries(true,
            new HashSet<String>(Arrays.asList(SAMPLE, SAMPLE + "$Alpha")));

    private byte[] transform(String className) throws IOException {
        return entries.transform(getClass().getClassLoader(), className, null, null, bytes(className));
    }

    private static byte[] bytes(String className) throws IOException {
        try (InputStream in = ClassLoader.getSystemResourceAsStream(className + ".class")) {
            assertNotNull(in, className);
            return in.readAllBytes();
        }
    }

    /** The static calls each method makes, as "owner.name", by method name. */
    private static Map<String, Set<String>> calls(byte[] bytes) {
        Map<String, Set<String>> calls = new HashMap<String, Set<String>>();
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exceptions) {
                Set<String> made = calls.computeIfAbsent(name, k -> new HashSet<String>());
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String d, boolean itf) {
                        made.add(owner + "." + method);
                    }
                };
            }
        }, 0);
        return calls;
    }

    @Test
    void serverDispatchEntersAndExitsTheRequestGate() throws IOException {
        byte[] rewritten = transform("org/apache/catalina/connector/CoyoteAdapter");
        assertNotNull(rewritten);
        Set<String> service = calls(rewritten).get("service");
        assertTrue(service.contains(GATE + "enter") && service.contains(GATE + "exit"), service.toString());
    }

    @Test
    void scheduledJobEntersTheJobGate() throws IOException {
        byte[] rewritten = transform("org/springframework/scheduling/support/ScheduledMethodRunnable");
        assertNotNull(rewritten);
        Set<String> run = calls(rewritten).get("run");
        assertTrue(run.contains("io/fenvavik/dedup/JobGate.enter"), run.toString());
    }

    @Test
    void appHandOffsAreRoutedThroughTheRequestGate() throws IOException {
        Map<String, Set<String>> calls = calls(transform(SAMPLE));
        for (String routed : new String[] {"execute", "runAsync", "thenRun"}) {
            assertTrue(calls.get("command").contains(GATE + routed), routed + " " + calls.get("command"));
        }
        assertTrue(calls.get("sinks").contains(GATE + "startThread"), calls.get("sinks").toString());
    }

    @Test
    void classesThatNeedNoRewriteComeBackUnchanged() throws IOException {
        assertNull(transform(SAMPLE + "$Alpha"));
        assertNull(transform("java/lang/String"));
    }

    @Test
    void anUncountedServerIsReportedOnce() throws IOException {
        assertNull(transform("sun/net/httpserver/ServerImpl"));
        assertNull(transform("sun/net/httpserver/ServerImpl"));
        assertEquals(1, Collections.frequency(ServerEntries.uncounted(), "JDK HttpServer"), ServerEntries.uncounted().toString());
    }
}
