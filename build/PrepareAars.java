/*
 * Turns the AAR archives in target/aar-files into class and resource inputs for the rest of the
 * build, in two phases. main first fingerprints both sorted AAR sets and returns early when that
 * fingerprint and the outputs still match the previous run. Otherwise it loads the jetifier's
 * default config once and walks the main AARs, then the test AARs. Each AAR is checked by
 * usesSupport, possibly rewritten by the jetifier, unpacked with unzip, and then each jar inside
 * it is unpacked again into the shared class directory. The res folders and manifest packages
 * gathered from main AARs feed aapt.properties, and the stamp is written after it.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step (run by the pom in generate-sources): prepares the AARs that copy-dependencies put in
 * target/aar-files/{main,test}. Each AAR is jetified when it still uses android.support, unpacked under
 * target/aar/{main,test}/name, and its classes.jar and libs/*.jar are unpacked into target/classes
 * (test AARs into target/test-classes). Writes target/aar/aapt.properties with the -S arguments and the
 * --extra-packages list for aapt. Skips the work when the AAR set is unchanged (stamp file).
 * Arguments: the project's target directory.
 */
public class PrepareAars {

    public static void main(String[] args) throws Exception {
        File target = new File(args[0]);
        File work = new File(target, "aar");
        StringBuilder stamp = new StringBuilder();
        List<File[]> sets = new ArrayList<>();
        for (String kind : new String[]{"main", "test"}) {
            // listFiles returns null when the directory is missing, so a project with no test AARs
            // gets an empty set rather than a failure.
            File[] aars = new File(target, "aar-files/" + kind).listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null) aars = new File[0];
            // Sorting makes the stamp text and the unpack order the same from run to run, so an
            // unchanged set compares equal.
            Arrays.sort(aars);
            sets.add(aars);
            // One line per AAR, such as "main foo-1.0.aar 52311"; adding, removing, renaming or
            // resizing any AAR changes the stamp and forces a full rebuild.
            for (File aar : aars) stamp.append(kind).append(' ').append(aar.getName()).append(' ').append(aar.length()).append('\n');
        }
        File stampFile = new File(work, "stamp");
        File props = new File(work, "aapt.properties");
        // Besides the stamp, a class from the unpacked AARs must still be in target/classes, so
        // clearing that directory alone also triggers re-unpacking.
        if (stampFile.isFile() && props.isFile() && new File(target, "classes/androidx/core/app/NotificationCompat.class").isFile()
                && new String(Files.readAllBytes(stampFile.toPath()), StandardCharsets.UTF_8).equals(stamp.toString())) {
            System.out.println("AARs unchanged");
            return;
        }
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        StringBuilder resArgs = new StringBuilder();
        Set<String> packages = new TreeSet<>();
        for (int k = 0; k < 2; k++) {
            String kind = k == 0 ? "main" : "test";
            File classes = new File(target, k == 0 ? "classes" : "test-classes");
            for (File aar : sets.get(k)) {
                // Drops the four-character ".aar" suffix, e.g. "foo-1.0.aar" becomes "foo-1.0",
                // which names the unpack directory.
                String name = aar.getName().substring(0, aar.getName().length() - 4);
                File source = aar;
                // androidx and material AARs are never scanned, and the && order means usesSupport
                // only opens the others.
                if (!name.startsWith("androidx.") && !name.startsWith("com.google.android.material.") && usesSupport(aar)) {
                    // The jetified copy keeps the original file name under aar/jetified, and later
                    // steps read it in place of the original.
                    File jetified = new File(work, "jetified/" + aar.getName());
                    jetified.getParentFile().mkdirs();
                    Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
                    processor.transform2(Set.of(new FileMapping(aar, jetified)), true, false);
                    source = jetified;
                    System.out.println("jetified " + name);
                }
                File dir = new File(work, kind + "/" + name);
                // Clearing the old unpack first keeps files from an earlier version of the AAR
                // from surviving.
                delete(dir);
                unzip(Files.readAllBytes(source.toPath()), dir, false);
                List<File> jars = new ArrayList<>();
                jars.add(new File(dir, "classes.jar"));
                File[] libs = new File(dir, "libs").listFiles((d, n) -> n.endsWith(".jar"));
                if (libs != null) jars.addAll(Arrays.asList(libs));
                for (File jar : jars) {
                    // A missing classes.jar is skipped; jars are merged in list order, so a later
                    // jar overwrites a same-named class from an earlier one.
                    if (jar.isFile()) unzip(Files.readAllBytes(jar.toPath()), classes, true);
                }
                // Test AARs only contribute classes, never resource directories or packages.
                if (k == 1) continue;
                File res = new File(dir, "res");
                String[] resFiles = res.list();
                // Only a res directory with at least one entry becomes an -S argument.
                if (resFiles != null && resFiles.length > 0) {
                    resArgs.append(" -S ").append(res.getAbsolutePath());
                }
                File rTxt = new File(dir, "R.txt");
                // Only AARs with a non-empty R.txt add their manifest package; TreeSet keeps the
                // list sorted and free of duplicates.
                if (rTxt.isFile() && rTxt.length() > 0) {
                    String manifest = new String(Files.readAllBytes(new File(dir, "AndroidManifest.xml").toPath()), StandardCharsets.UTF_8);
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        work.mkdirs();
        // Yields lines like "aar.res.args=-S /x/res -S /y/res" and "aar.packages=a.b:c.d"; trim
        // removes the leading space of the first -S.
        String text = "aar.res.args=" + resArgs.toString().trim() + "\naar.packages=" + String.join(":", packages) + "\n";
        Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // The stamp is written after the properties, so a run that fails earlier leaves a stamp
        // that no longer matches.
        Files.write(stampFile.toPath(), stamp.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** True when a class file or a res XML of the AAR still names android.support. */
    private static boolean usesSupport(File aar) throws IOException {
        // Class files hold type names in slash form, while resource XML names views and classes in
        // dot form, hence two patterns.
        byte[] slash = "android/support/".getBytes(StandardCharsets.ISO_8859_1);
        byte[] dot = "android.support.".getBytes(StandardCharsets.ISO_8859_1);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(aar.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("classes.jar")) {
                    // The nested jar is read fully into memory because a ZipInputStream entry can
                    // only be read once, in sequence.
                    try (ZipInputStream jar = new ZipInputStream(new java.io.ByteArrayInputStream(read(in)))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            // Returns on the first matching class, so later entries are never
                            // read.
                            if (c.getName().endsWith(".class") && contains(read(jar), slash)) return true;
                        }
                    }
                } else if (e.getName().startsWith("res/") && e.getName().endsWith(".xml") && contains(read(in), dot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Plain sliding comparison: for data "xandroid/support/" and the slash pattern, i=0 fails at
     * j=0 and i=1 matches. When data is shorter than what, the loop never runs and the result is
     * false.
     */
    private static boolean contains(byte[] data, byte[] what) {
        outer:
        for (int i = 0; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return true;
        }
        return false;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // On a ZipInputStream this drains only the current entry, which is how callers read one
        // entry at a time.
        in.transferTo(out);
        return out.toByteArray();
    }

    /** Unzips data into dir; for a jar, leaves out its manifest and signatures. */
    private static void unzip(byte[] data, File dir, boolean jar) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // The pattern only matches files directly in META-INF, so e.g. META-INF/CERT.RSA
                // is dropped but META-INF/services/x is kept.
                if (e.isDirectory() || (jar && e.getName().matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC))"))) continue;
                File out = new File(dir, e.getName());
                // Entries whose path resolves outside dir are not written.
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath())) continue;
                // Directory entries are skipped above, so parent folders are created here for each
                // file.
                out.getParentFile().mkdirs();
                Files.write(out.toPath(), read(in));
            }
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // Children go first because File.delete cannot remove a non-empty directory; a missing
        // path just makes delete return false.
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }
}
