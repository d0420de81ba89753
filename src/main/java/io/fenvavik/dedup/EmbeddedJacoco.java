/*
 * Detects a JaCoCo runtime the app already carries, builds the include patterns and option string
 * for the bundled agent, and starts it. attached looks for JaCoCo's runtime class on the system
 * class path, then inside each -javaagent jar, and reports that jar's manifest version. includes
 * turns class names into collapsed package patterns that options folds into the agent's option
 * string. start writes the bundled agent jar to a temporary file, adds it to the system class
 * loader search and calls its premain reflectively.
 */
package io.fenvavik.dedup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The JaCoCo agent that fenvavik-sdk.jar embeds: detecting a JaCoCo the app already carries, choosing
 * the embedded agent's options, and starting it.
 */
final class EmbeddedJacoco {

    /**
     * Resource path of JaCoCo's agent runtime class; finding it marks a class path or jar as
     * carrying JaCoCo.
     */
    static final String RUNTIME_CLASS = "org/jacoco/agent/rt/RT.class";

    static final String AGENT_JAR = "io/fenvavik/dedup/jacocoagent.jar";

    private static final String JAVAAGENT = "-javaagent:";

    /**
     * Deepest package depth kept in a pattern.
     */
    private static final int PATTERN_PARTS = 3;

    private EmbeddedJacoco() {
    }

    /**
     * The implementation version of the JaCoCo the app already carries, or {@code null} when it
     * carries none.
     *
     * <p>The system class path is asked first, then the jars of the {@code -javaagent:} arguments.
     * The version is empty when it cannot be read.
     */
    static String attached(ClassLoader system, List<String> jvmArguments) {
        URL runtime = system.getResource(RUNTIME_CLASS);
        if (runtime != null) {
            return versionOfJarHolding(runtime);
        }
        for (String argument : jvmArguments) {
            if (!argument.startsWith(JAVAAGENT)) {
                continue;
            }
            String path = argument.substring(JAVAAGENT.length());
            int options = path.indexOf('=');
            // Text after the first = is the agent's own options and is cut before opening;
            // -javaagent:/x/a.jar=dest=f opens /x/a.jar.
            try (JarFile jar = new JarFile(options < 0 ? path : path.substring(0, options))) {
                if (jar.getEntry(RUNTIME_CLASS) != null) {
                    // The first agent jar holding the runtime decides; later arguments are not
                    // opened.
                    return versionOf(jar);
                }
            } catch (IOException unreadable) {
                // A javaagent that cannot be opened is skipped.
            }
        }
        // null means no JaCoCo was found, unlike empty, which means found with an unreadable
        // version.
        return null;
    }

    private static String versionOf(JarFile jar) {
        try {
            return implementationVersion(jar.getManifest());
        } catch (IOException unreadable) {
            return "";
        }
    }

    /**
     * The implementation version of the jar a {@code jar:file:...!/...} resource reads out of, or empty
     * when that resource is not a single entry of a jar on disk.
     */
    static String versionOfJarHolding(URL url) {
        String spec = url.toString();
        int entry = spec.indexOf("!/");
        // Exactly one !/ is required, so a resource inside a jar nested within another jar yields
        // empty.
        if (!"jar".equals(url.getProtocol()) || entry < 0 || spec.indexOf("!/", entry + 2) >= 0) {
            return "";
        }
        try {
            // The text between jar: and !/ is the outer jar's URI;
            // jar:file:/opt/a.jar!/org/x.class gives file:/opt/a.jar.
            URI jar = new URI(spec.substring("jar:".length(), entry));
            if (!"file".equalsIgnoreCase(jar.getScheme())) {
                return "";
            }
            try (JarFile file = new JarFile(new File(jar))) {
                return versionOf(file);
            }
        } catch (IOException | URISyntaxException failure) {
            return "";
        } catch (IllegalArgumentException malformed) {
            return "";
        }
    }

    static String implementationVersion(Manifest manifest) {
        String version = manifest == null
                ? null
                : manifest.getMainAttributes().getValue("Implementation-Version");
        // Empty covers both a missing manifest and a missing attribute.
        return version == null ? "" : version;
    }

    /**
     * The colon separated JaCoCo include patterns for {@code classNames}, in either name form
     * ({@code /} or {@code .}).
     *
     * <p>Each class maps to its first package segments, at most {@link #PATTERN_PARTS}, followed by
     * {@code *}; a class with fewer than two package segments is named as it is. Patterns that lie
     * under a two segment pattern are dropped. {@code null} when there are no classes, empty when
     * not {@code appOnly}.
     */
    static String includes(boolean appOnly, Collection<String> classNames) {
        if (classNames.isEmpty()) {
            return null;
        }
        if (!appOnly) {
            // No include list: JaCoCo instruments every class.
            return "";
        }
        // The TreeSet drops duplicates and sorts, so the result does not depend on the order of
        // classNames.
        TreeSet<String> patterns = new TreeSet<String>();
        for (String vmName : classNames) {
            String name = vmName.replace('/', '.');
            String[] parts = name.split("\\.");
            int packageParts = parts.length - 1;
            // Foo and com.Foo have fewer than two package segments and are kept as full names,
            // matching only that class.
            if (packageParts < 2) {
                patterns.add(name);
                continue;
            }
            StringBuilder pattern = new StringBuilder();
            // com.acme.web.api.Foo has four package segments and gives com.acme.web.*;
            // com.acme.Foo gives com.acme.*.
            for (int i = 0; i < Math.min(packageParts, PATTERN_PARTS); i++) {
                pattern.append(parts[i]).append('.');
            }
            patterns.add(pattern.append('*').toString());
        }
        StringBuilder joined = new StringBuilder();
        for (String pattern : patterns) {
            // com.acme.web.* is dropped when com.acme.* is also present, since JaCoCo's * also
            // matches dots.
            if (underAnother(pattern, patterns)) {
                continue;
            }
            if (joined.length() > 0) {
                // JaCoCo separates include patterns with colons.
                joined.append(':');
            }
            joined.append(pattern);
        }
        return joined.toString();
    }

    /** {@code true} when {@code pattern} is covered by the two segment pattern of its package. */
    private static boolean underAnother(String pattern, Collection<String> patterns) {
        String[] parts = pattern.split("\\.");
        // Only three-segment wildcard patterns split into four parts, so two-segment and full-name
        // patterns are always kept.
        return parts.length == PATTERN_PARTS + 1
                && patterns.contains(parts[0] + "." + parts[1] + ".*");
    }

    /**
     * The options handed to the embedded {@code -javaagent}: {@code output=none}, so {@code RT} writes
     * no report of its own, and the include patterns when there are any.
     */
    static String options(String includes) {
        // With includes com.acme.* this gives output=none,includes=com.acme.*.
        return includes.isEmpty()
                ? "output=none"
                : "output=none,includes=" + includes;
    }

    /**
     * The embedded JaCoCo jar as a stream: a class loader resource opened fresh per call.
     */
    static InputStream agentJar(ClassLoader loader) {
        // Each call opens a new stream that the caller must close.
        InputStream input = loader.getResourceAsStream(AGENT_JAR);
        if (input == null) {
            throw new IllegalStateException(
                    "fenvavik-sdk.jar holds no " + AGENT_JAR);
        }
        return input;
    }

    /**
     * Launches the embedded JaCoCo agent on {@code instrumentation}.
     *
     * @return the embedded JaCoCo's implementation version
     */
    static String start(Instrumentation instrumentation, String options) throws Exception {
        File dir = Files.createTempDirectory("fenvavik-jacoco-").toFile();
        dir.deleteOnExit();
        File jar = new File(dir, "jacocoagent.jar");
        // Registered after the directory so it is deleted first, since deleteOnExit deletes in
        // reverse order of registration.
        jar.deleteOnExit();
        try (InputStream input = agentJar(EmbeddedJacoco.class.getClassLoader())) {
            // The directory is new, so the target cannot already exist, which Files.copy would
            // reject.
            Files.copy(input, jar.toPath());
        }
        String premain;
        String version;
        try (JarFile jarFile = new JarFile(jar)) {
            Manifest manifest = jarFile.getManifest();
            Attributes attributes = manifest == null
                    ? new Attributes() : manifest.getMainAttributes();
            premain = attributes.getValue("Premain-Class");
            version = implementationVersion(manifest);
            if (premain == null) {
                throw new IllegalStateException(
                        "the JaCoCo agent jar names no Premain-Class");
            }
            // The agent's classes must be visible to the system loader before its premain is loaded.
            instrumentation.appendToSystemClassLoaderSearch(jarFile);
        }
        // true runs the class's static initializer; premain gets the options and the same
        // Instrumentation a JVM-launched agent would.
        Class.forName(premain, true, ClassLoader.getSystemClassLoader())
                .getMethod("premain", String.class, Instrumentation.class)
                .invoke(null, options, instrumentation);
        return version;
    }
}
