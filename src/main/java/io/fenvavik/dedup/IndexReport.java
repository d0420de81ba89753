/*
 * Holds the fields that Gson writes as one index record, plus the helpers that produce its ids and
 * versions. Gson writes instance fields under their own names and skips static ones, so renaming a
 * field changes the JSON while the constants stay out of it. Class ids come from the shaded JaCoCo
 * CRC-64 of class bytes and travel as 16-digit hex. Build ids and id sums hash the sorted,
 * deduplicated ids, and a build id also names its format and the shaded JaCoCo release. rootOf and
 * versionOf derive roots and the SDK version from class resource locations and package manifests.
 */
package io.fenvavik.dedup;

import io.fenvavik.shaded.com.google.gson.Gson;
import io.fenvavik.shaded.org.jacoco.core.JaCoCo;
import io.fenvavik.shaded.org.jacoco.core.internal.data.CRC64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@code index} report of one agent build, written as JSON: its build id, the class path roots
 * it read, the include patterns and which JaCoCo counts its coverage.
 *
 * <p>Class ids are JaCoCo's CRC-64 ids; build ids and id sums are SHA-256 over the joined ids.
 */
final class IndexReport {

    static final String KIND = "index";

    static final int VERSION = 1;

    /** Roots beyond this many are left out of {@code roots}. */
    static final int MAX_ROOTS = 64;

    static final String SOURCE_OVERRIDE = "override";

    static final String SOURCE_DERIVED = "derived";

    static final String SOURCE_WHOLE_JAR = "whole-jar";

    static final String SOURCE_CLASSPATH = "classpath";

    static final String SOURCE_NONE = "none";

    static final String JACOCO_EMBEDDED = "embedded";

    static final String JACOCO_ATTACHED = "attached";

    static final String JACOCO_NONE = "none";

    static final String JACOCO_UNCHECKED = "unchecked";

    /**
     * One Gson instance is shared; Gson instances can be used from several threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * Instance fields rather than static ones, so Gson writes them into every record.
     */
    final String kind = KIND;

    final int v = VERSION;

    final String build;

    final String source;

    final String launch;

    final List<String> roots;

    /** Present even when {@code roots} was trimmed for size - a trimmed list is not a full one. */
    final int rootCount;

    final List<String> packages;

    final int classes;

    /** The JaCoCo include patterns. */
    final String includes;

    final String jacoco;

    final String sdkVersion;

    final String jacocoVersion;

    /** The {@code Implementation-Title} of {@code fenvavik-sdk.jar}. */
    static final String SDK_TITLE = "Fenvavik Java Coverage Agent";

    IndexReport(String build, String source, String launch, Collection<String> classLoaderRoots,
                List<String> packages, int classes, String includes, String jacoco,
                String sdkVersion, String jacocoVersion) {
        this.build = build;
        this.source = source;
        this.launch = launch;

        // The TreeSet drops duplicate roots and sorts them, so the same set always trims to the
        // same first roots, and rootCount counts distinct roots.
        List<String> sorted = new ArrayList<String>(new TreeSet<String>(classLoaderRoots));
        rootCount = sorted.size();
        // Only the first MAX_ROOTS sorted roots are kept.
        this.roots = sorted.size() > MAX_ROOTS
                ? new ArrayList<String>(sorted.subList(0, MAX_ROOTS))
                : sorted;
        this.packages = packages;
        this.classes = classes;
        this.includes = includes;
        this.jacoco = jacoco;
        this.sdkVersion = sdkVersion;
        this.jacocoVersion = jacocoVersion;
    }

    /** The version verbatim from the manifest, or empty when {@code type} is not from fenvavik-sdk.jar. */
    static String versionOf(Class<?> type) {
        Package pkg = type.getPackage();
        // A class loaded from a directory, or from a jar with another title, has no matching
        // package data and gives empty.
        if (pkg == null || !SDK_TITLE.equals(pkg.getImplementationTitle())) {
            return "";
        }
        String version = pkg.getImplementationVersion();
        return version == null ? "" : version;
    }

    String toJson() {
        // Null fields, such as includes when there were no classes, are left out because Gson
        // skips nulls by default.
        return GSON.toJson(this);
    }

    /** JaCoCo's CRC-64 class id of one class body. */
    static long classId(byte[] bytes) {
        return CRC64.classId(bytes);
    }

    /** 16 lower case hexadecimal characters - the wire format of a class id. */
    static String hexId(long id) {
        String hex = Long.toHexString(id);
        StringBuilder padded = new StringBuilder(16);
        // Long.toHexString drops leading zeros, so 0xabc becomes 0000000000000abc; negative ids
        // are printed unsigned and already use 16 digits.
        for (int pad = hex.length(); pad < 16; pad++) {
            padded.append('0');
        }
        return padded.append(hex).toString();
    }

    /**
     * The build id of {@code classIds} in format 1, naming the embedded JaCoCo core's release.
     */
    static String buildId(long[] classIds) {
        // Reading Analyzer.JACOCO here is what first loads the holder class below.
        return buildId(classIds, 1, Analyzer.JACOCO);
    }

    /**
     * @param format the build id format the hash names.
     * @param jacoco the JaCoCo core's version, empty when it is unknown.
     * @return {@code jv1-} and 32 hex characters of SHA-256, or empty when there are no ids
     */
    static String buildId(long[] classIds, int format, String jacoco) {
        // No ids means no build, not a hash of nothing.
        if (classIds.length == 0) {
            return "";
        }
        // The header puts the format and JaCoCo release into the hash, so the same ids under
        // another release give another build id.
        String table = sha256("fenvavik-java-table " + format + "\njacoco " + jacoco + "\n",
                joinedIds(classIds));
        // Only the first 32 of SHA-256's 64 hex digits are kept.
        return "jv1-" + table.substring(0, 32);
    }

    /** The shaded JaCoCo core's release, read once; empty when it cannot be read. */
    static final class Analyzer {
        /**
         * Holder class: the version is read when JACOCO is first used, so a failure is caught
         * there rather than when IndexReport loads.
         */
        static final String JACOCO = analyzerJacoco();

        private Analyzer() {}

        private static String analyzerJacoco() {
            try {
                return release(JaCoCo.VERSION);
            } catch (Throwable reflected) {
                // Logging is guarded too, so nothing escapes the static initializer.
                try {
                    Logger.getLogger(IndexReport.class.getName()).log(Level.INFO,
                            "Fenvavik coverage: fenvavik-sdk cannot read its JaCoCo core's version, "
                                    + "so the build id names none", reflected);
                } catch (Throwable ignored) {
                }
                return "";
            }
        }
    }

    /** {@code 0.8.8.202204050719} to {@code 0.8.8}: the version up to its third dot. */
    static String release(String full) {
        // 1.2 has one dot and is returned whole; text with no dots is returned as it is.
        int dots = 0;
        for (int i = 0; i < full.length(); i++) {
            if (full.charAt(i) != '.') {
                continue;
            }
            dots++;
            if (dots == 3) {
                return full.substring(0, i);
            }
        }
        return full;
    }

    /**
     * One SHA-256 over the sorted, deduplicated class ids, joined by line feeds.
     */
    static String classIdsSum(long[] classIds) {
        // Unlike buildId there is no header and no empty case: an empty array still yields a
        // digest.
        return sha256("", joinedIds(classIds));
    }

    private static String joinedIds(long[] classIds) {
        // Copied so the caller's array keeps its order and values.
        long[] sorted = Arrays.copyOf(classIds, classIds.length);
        // Flipping the sign bit makes the signed sort order the ids as unsigned.
        for (int i = 0; i < sorted.length; i++) {
            // -1 (0xffffffffffffffff) becomes Long.MAX_VALUE and sorts last, as it should when
            // read as unsigned.
            sorted[i] ^= 0x8000000000000000L;
        }
        Arrays.sort(sorted);
        // 16 hex digits plus one line feed per id.
        StringBuilder joined = new StringBuilder(sorted.length * 17);
        for (int i = 0; i < sorted.length; i++) {
            // Sorting makes equal ids adjacent; each is written once.
            if (i > 0 && sorted[i] == sorted[i - 1]) {
                continue;
            }
            if (joined.length() > 0) {
                joined.append('\n');
            }
            // The sign bit is flipped back so the written id is the original one.
            joined.append(hexId(sorted[i] ^ 0x8000000000000000L));
        }
        return joined.toString();
    }

    private static String sha256(String prefix, String body) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        digest.update(prefix.getBytes(StandardCharsets.US_ASCII));
        return hex(digest.digest(body.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Lowercase hexadecimal for one digest. */
    static String hex(byte[] digest) {
        StringBuilder hex = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // b >> 4 sign-extends a negative byte and & 0xF keeps just the high nibble; byte 0xA5
            // (-91) writes a then 5.
            hex.append(Character.forDigit(b >> 4 & 0xF, 16))
                    .append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }

    /**
     * The class path root a class resource location points into, without its trailing {@code /} or
     * {@code !}; {@code null} when the location does not end in the class's own path.
     */
    static String rootOf(String location, String className) {
        String suffix = className + ".class";
        // className is in slash form; a location that is nothing but the suffix has no root.
        if (!location.endsWith(suffix) || location.length() == suffix.length()) {
            return null;
        }
        String root = location.substring(0, location.length() - suffix.length());
        char last = root.charAt(root.length() - 1);
        // The character before the class path must be a separator, so xcom/x/Foo.class does not
        // match com/x/Foo.
        if (last != '/' && last != '!') {
            return null;
        }
        // One character is removed: file:/classes/com/x/Foo.class gives file:/classes, and
        // jar:file:/a.jar!/com/x/Foo.class gives jar:file:/a.jar!.
        root = root.substring(0, root.length() - 1);
        // Location /com/x/Foo.class strips to empty and is returned as /.
        return root.isEmpty() ? "/" : root;
    }
}
