// Resource step of the Maven-only Android build (run by exec-maven-plugin in generate-sources):
//  1. unzips the AARs that maven-dependency-plugin listed (build-classpath) in target/aars.txt (main scopes)
//     and target/test-aars.txt (test scope), in the local Maven repository;
//  2. puts every AAR's classes.jar (and libs/*.jar) into target/classes or target/test-classes,
//     so javac and surefire see them (Maven itself puts no AAR on a class path);
//  3. rewrites the AAR resources that Debian's aapt (v1, framework API 29) cannot read;
//  4. runs aapt over the app's res plus every AAR's res: R.java for the app and each library package
//     into target/generated-sources/aapt, and the binary resource APK target/app-resources.ap_
//     (with the app's assets) that Robolectric loads through com/android/tools/test_config.properties;
//  5. patches the generated R classes for the one framework attribute aapt's API 29 lacks (android:lStar).
// Usage: java build/AndroidResources.java <project basedir> [<build directory, default basedir/target>]
// Environment: AAPT (default "aapt"), ANDROID_FRAMEWORK_RES (default Debian's framework-res.apk).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidResources {
    /** API level of Debian's framework-res.apk (android-framework-res 10.0.0): resource dirs for newer levels are dropped. */
    static final int FRAMEWORK_API = 29;
    /** android: attributes that AARs use but API 29's framework lacks, with their real ids (android.R.attr in android-all 35). */
    static final Map<String, Integer> MISSING_ANDROID_ATTRS = Map.of("lStar", 0x01010647);
    /** AARs whose resources win when two libraries define the same name (aapt: first -S wins). */
    static final List<String> RES_PRIORITY = List.of("material", "appcompat", "appcompat-resources");
    /** Library packages whose R class the app's sources already hold (androidx/cardview/R.java): aapt makes none. */
    static final Set<String> SOURCE_R_PACKAGES = Set.of("androidx.cardview");
    /** The app's own second package, whose classes import net.ixnenex.R (same resources as the app's R). */
    static final String ENGINE_PACKAGE = "net.ixnenex";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = args.length > 1 ? Paths.get(args[1]).toAbsolutePath().normalize() : base.resolve("target");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path aarList = target.resolve("aars.txt"), testAarList = target.resolve("test-aars.txt");
        Path unpacked = target.resolve("aar-unpacked");
        Path gen = target.resolve("generated-sources/aapt");
        Path apk = target.resolve("app-resources.ap_");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        String aapt = env("AAPT", "aapt");
        String framework = env("ANDROID_FRAMEWORK_RES", "/usr/share/android-framework-res/framework-res.apk");

        checkTools(aapt, framework);
        List<Path> mainAars = readList(aarList), testAars = readList(testAarList);
        Path self = base.resolve("build/AndroidResources.java");
        // the list files are rewritten by build-classpath only when the resolved AARs change
        long newestInput = newest(Stream.of(manifest, appRes, assets, aarList, testAarList, self).collect(Collectors.toList()));
        if (Files.exists(apk) && Files.exists(gen) && Files.getLastModifiedTime(apk).toMillis() > newestInput
                && Files.exists(classes.resolve("androidx"))) {
            System.out.println("[android-resources] up to date");
            return;
        }

        // 1+2: unpack AARs, classes onto the class paths; first remove the classes a previous run
        // extracted, so that a dependency change leaves no stale library classes behind
        Path extractedList = target.resolve("aar-classes.txt");
        if (Files.exists(extractedList))
            for (String f : Files.readAllLines(extractedList)) if (!f.isBlank()) Files.deleteIfExists(Paths.get(f));
        List<String> extracted = new ArrayList<>();
        deleteTree(unpacked);
        Map<String, Path> libDirs = new LinkedHashMap<>();
        for (Path aar : mainAars) {
            // two AARs may share an artifactId (daimajia's animations and easing are both "library")
            String name = libDirs.containsKey(stem(aar)) ? aar.getParent().getParent().getParent().getFileName() + "-" + stem(aar) : stem(aar);
            Path dir = unpacked.resolve(name);
            unzip(aar, dir, null, null);
            libDirs.put(name, dir);
            extractJars(dir, classes, extracted);
        }
        for (Path aar : testAars) {
            Path dir = unpacked.resolve("test-" + stem(aar));
            unzip(aar, dir, null, null);
            extractJars(dir, testClasses, extracted);
        }
        Files.write(extractedList, extracted);

        // 3: make the AAR resources readable for aapt v1
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        List<String> order = new ArrayList<>(RES_PRIORITY);
        libDirs.keySet().stream().filter(k -> !order.contains(k)).forEach(order::add);
        Map<String, String> macros = new HashMap<>();
        for (String name : order) {
            Path dir = libDirs.get(name);
            if (dir == null) continue;
            Path res = dir.resolve("res");
            Path rtxt = dir.resolve("R.txt");
            if (Files.isDirectory(res)) {
                dropNewerApiDirs(res);
                collectMacros(res, macros);
                resDirs.add(res);
            }
            // a library needs its own R class only if it has resources of its own or of its dependencies (R.txt)
            String pkg = packageOf(dir.resolve("AndroidManifest.xml"));
            if (Files.exists(rtxt) && Files.size(rtxt) > 0 && !SOURCE_R_PACKAGES.contains(pkg)) packages.add(pkg);
        }
        packages.add(ENGINE_PACKAGE);
        for (Path res : resDirs) fixResources(res, macros);

        // 4: aapt
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", framework, "-J", gen.toString(), "-F", apk.toString(),
                "-S", appRes.toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.deleteIfExists(apk);
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            System.err.println("[android-resources] aapt failed: " + String.join(" ", cmd));
            System.exit(1);
        }

        // 5: add the attributes aapt could not see to the generated R classes
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(f -> f.getFileName().toString().equals("R.java")).collect(Collectors.toList()))
                patchR(r);
        }
        System.out.println("[android-resources] " + resDirs.size() + " AAR res dirs, " + packages.size()
                + " library R classes, " + macros.size() + " macros expanded -> " + base.relativize(apk));
    }

    // ---- resource rewriting ----

    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">(.*?)</macro>\\s*", Pattern.DOTALL);
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern VERSION_QUALIFIER = Pattern.compile("-v(\\d+)$");

    /** aapt v1 cannot link against attributes/colors newer than its framework: drop res/xxx-v30.. dirs. */
    static void dropNewerApiDirs(Path res) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(res)) {
            for (Path d : ds) {
                Matcher m = VERSION_QUALIFIER.matcher(d.getFileName().toString());
                if (m.find() && Integer.parseInt(m.group(1)) > FRAMEWORK_API) deleteTree(d);
            }
        }
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            Matcher m = MACRO.matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
    }

    static void fixResources(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            String t = read(f), o = t;
            boolean values = f.getParent().getFileName().toString().startsWith("values");
            // <macro> is aapt2-only: expand @macro/x references (macros may nest) and drop the definitions
            t = MACRO.matcher(t).replaceAll("");
            for (int i = 0; i < 10 && t.contains("@macro/"); i++)
                t = MACRO_REF.matcher(t).replaceAll(m -> Matcher.quoteReplacement(
                        Objects.requireNonNull(macros.get(m.group(1)), "unknown macro " + m.group(1))));
            if (values) {
                // aapt v1: "Found tag id where item is expected"
                t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // aapt v1: "Fraction types not allowed" in <dimen>; <item type="dimen"> may hold a fraction
                t = t.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                // aapt v1: 'Attribute "android:alpha" has already been defined' for a format on an android: attr
                t = t.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
                // attrs the API 29 framework lacks ("unable to find attribute android:lStar"): removed here,
                // put back into the generated R classes by patchR
                t = removeMissingAndroidAttrs(t);
            } else {
                // aapt v1 wants an id declared before @id/ refers to it (aapt2 does not): declare it on use
                t = t.replace("\"@id/", "\"@+id/");
            }
            if (!t.equals(o)) Files.writeString(f, t);
        }
    }

    // ---- R.java patch ----

    /** styleable name -> android: attrs removed from it by fixResources (e.g. ColorStateListItem -> [lStar]). */
    static final Map<String, Set<String>> removedAttrs = new TreeMap<>();
    static final Pattern STYLEABLE = Pattern.compile("<declare-styleable name=\"([^\"]+)\"\\s*>(.*?)</declare-styleable>", Pattern.DOTALL);

    static String removeMissingAndroidAttrs(String t) {
        Matcher m = STYLEABLE.matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String body = m.group(2);
            for (String a : MISSING_ANDROID_ATTRS.keySet()) {
                String b = body.replaceAll("<attr name=\"android:" + a + "\"\\s*/>", "");
                if (!b.equals(body)) removedAttrs.computeIfAbsent(m.group(1), k -> new TreeSet<>()).add(a);
                body = b;
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("<declare-styleable name=\"" + m.group(1) + "\">" + body + "</declare-styleable>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Puts the attributes removed from a styleable back into each generated R class: the id goes into the
     * sorted int[] and Styleable_android_X is added, the other index fields follow their attribute.
     * Library code reads these fields (e.g. androidx.core's ColorStateListInflaterCompat reads
     * R.styleable.ColorStateListItem_android_lStar); at run time the framework (SDK 35) knows the attribute.
     */
    static void patchR(Path rJava) throws IOException {
        // aapt's javadoc makes each R.java ~2 MB; without it javac is about twice as fast
        String src = read(rJava).replaceAll("(?s)/\\*\\*.*?\\*/\\s*", "");
        for (Map.Entry<String, Set<String>> e : removedAttrs.entrySet()) {
            String name = e.getKey();
            Matcher am = Pattern.compile("public static final int\\[\\] " + name + " = \\{([^}]*)\\};").matcher(src);
            if (!am.find()) continue;
            List<Long> oldIds = new ArrayList<>();
            for (String v : am.group(1).split(",")) if (!v.isBlank()) oldIds.add(Long.decode(v.trim()));
            List<Long> ids = new ArrayList<>(oldIds);
            for (String a : e.getValue()) ids.add((long) MISSING_ANDROID_ATTRS.get(a));
            Collections.sort(ids);
            StringBuilder decl = new StringBuilder("public static final int[] " + name + " = {\n            ");
            decl.append(ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", ")));
            decl.append("\n        };\n");
            for (String a : e.getValue())
                decl.append("        public static final int ").append(name).append("_android_").append(a)
                        .append(" = ").append(ids.indexOf((long) MISSING_ANDROID_ATTRS.get(a))).append(";");
            src = src.substring(0, am.start()) + decl + src.substring(am.end());
            Matcher im = Pattern.compile("public static final int " + name + "_(\\w+) = (\\d+);").matcher(src);
            StringBuilder sb = new StringBuilder();
            while (im.find()) {
                int old = Integer.parseInt(im.group(2));
                boolean added = im.group(1).startsWith("android_") && e.getValue().contains(im.group(1).substring(8));
                int now = added ? old : ids.indexOf(oldIds.get(old));
                im.appendReplacement(sb, "public static final int " + name + "_" + im.group(1) + " = " + now + ";");
            }
            im.appendTail(sb);
            src = sb.toString();
        }
        Files.writeString(rJava, src);
    }

    // ---- helpers ----

    static String env(String k, String d) {
        String v = System.getenv(k);
        return v == null || v.isEmpty() ? d : v;
    }

    /** artifactId of an AAR in the local repository: .../<artifactId>/<version>/<artifactId>-<version>.aar */
    static String stem(Path p) {
        return p.getParent().getParent().getFileName().toString();
    }

    static List<Path> readList(Path file) throws IOException {
        if (!Files.exists(file)) throw new IOException(file + " missing: run through Maven (mvn test)");
        List<Path> out = new ArrayList<>();
        for (String s : read(file).trim().split(File.pathSeparator)) if (!s.isBlank()) out.add(Paths.get(s.trim()));
        return out;
    }

    static void checkTools(String aapt, String framework) {
        boolean ok = Files.exists(Paths.get(framework));
        try {
            new ProcessBuilder(aapt, "version").redirectErrorStream(true).start().waitFor();
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            System.err.println("[android-resources] needs Debian's aapt and framework-res.apk: "
                    + "apt-get update && apt-get install -y aapt android-framework-res (or run ./build.sh)");
            System.exit(2);
        }
    }

    static List<Path> list(Path dir, String suffix) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(f -> f.toString().endsWith(suffix)).sorted().collect(Collectors.toList());
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(f -> f.toString().endsWith(".xml") && Files.isRegularFile(f)).collect(Collectors.toList());
        }
    }

    static long newest(List<Path> roots) throws IOException {
        long t = 0;
        for (Path r : roots) {
            if (!Files.exists(r)) continue;
            try (Stream<Path> s = Files.walk(r)) {
                for (Path f : (Iterable<Path>) s::iterator) t = Math.max(t, Files.getLastModifiedTime(f).toMillis());
            }
        }
        return t;
    }

    static String read(Path f) throws IOException {
        return Files.readString(f, StandardCharsets.UTF_8);
    }

    static String packageOf(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(manifest));
        if (!m.find()) throw new IOException("no package in " + manifest);
        return m.group(1);
    }

    static void unzip(Path zip, Path dest, Predicate<String> filter, List<String> written) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            unzip(in, dest, filter, written);
        }
    }

    static void unzip(ZipInputStream in, Path dest, Predicate<String> filter, List<String> written) throws IOException {
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            String n = e.getName();
            if (filter != null && !filter.test(n)) continue;
            Path out = dest.resolve(n).normalize();
            if (!out.startsWith(dest)) throw new IOException("bad zip entry " + n);
            if (e.isDirectory()) { Files.createDirectories(out); continue; }
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            if (written != null) written.add(out.toString());
        }
    }

    /** classes.jar and libs/*.jar of an unpacked AAR into a class directory (no META-INF, no module-info). */
    static void extractJars(Path aarDir, Path classDir, List<String> written) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        jars.addAll(list(aarDir.resolve("libs"), ".jar"));
        for (Path j : jars)
            unzip(j, classDir, n -> n.endsWith(".class") && !n.startsWith("META-INF/") && !n.endsWith("module-info.class"),
                    written);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
