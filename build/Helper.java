// Prepares the androidx AARs for a plain Maven build (run by exec-maven-plugin in generate-sources):
// unpacks their classes, merges their manifests and resources with the app's, links everything with
// one aapt run, compiles the R classes and writes the config Robolectric reads.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.tools.*;

public class Helper {
    static final String APP_PACKAGE = "ru.fenvovan";
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    static final Pattern COMPONENT = Pattern.compile(
            "<(activity|provider|service|receiver)\\b[^>]*?(/>|>.*?</\\1>)", Pattern.DOTALL);
    static final Pattern NAME = Pattern.compile("android:name=\"([^\"]+)\"");
    static final Pattern META = Pattern.compile("<meta-data\\b[^>]*/>", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath();
        Path target = root.resolve("target");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path work = target.resolve("android");
        deleteTree(work);
        Files.createDirectories(work);

        Map<String, Path> resDirs = new LinkedHashMap<>();
        Set<String> mainPackages = new TreeSet<>(), testPackages = new TreeSet<>();
        Map<String, String> components = new LinkedHashMap<>();
        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aars").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path out = scope.equals("main") ? classes : testClasses;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8)
                            .replace("${applicationId}", APP_PACKAGE);
                    Matcher pkg = PACKAGE.matcher(manifest);
                    if (pkg.find()) (scope.equals("main") ? mainPackages : testPackages).add(pkg.group(1));
                    Matcher c = COMPONENT.matcher(manifest);
                    while (c.find()) mergeComponent(components, c.group().replaceAll("\\s+tools:\\w+=\"[^\"]*\"", ""));
                    Path res = work.resolve("res").resolve(name);
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        String path = entry.getName();
                        if (entry.isDirectory()) continue;
                        if (path.equals("classes.jar") || path.matches("libs/[^/]+\\.jar")) {
                            unpackJar(zip.getInputStream(entry), out);
                        } else if (path.startsWith("res/")) {
                            byte[] bytes = zip.getInputStream(entry).readAllBytes();
                            if (path.startsWith("res/values")) {
                                bytes = new String(bytes, StandardCharsets.UTF_8)
                                        .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                        .getBytes(StandardCharsets.UTF_8);
                            }
                            Path file = res.resolve(path.substring(4));
                            Files.createDirectories(file.getParent());
                            Files.write(file, bytes);
                        }
                    }
                    if (Files.isDirectory(res)) resDirs.put(name, res);
                }
            }
        }
        testPackages.removeAll(mainPackages);
        mainPackages.remove(APP_PACKAGE);

        String app = new String(Files.readAllBytes(root.resolve("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        Path manifest = work.resolve("AndroidManifest.xml");
        Files.writeString(manifest, app.replace("</application>", String.join("\n", components.values()) + "\n</application>"));

        Path assets = work.resolve("assets");
        Path composeResources = root.resolve("src/main/composeResources");
        if (Files.isDirectory(composeResources)) copyTree(composeResources, assets.resolve("composeResources").resolve(APP_PACKAGE + ".resources"));
        Files.createDirectories(assets);

        Path rSource = work.resolve("r-src");
        Files.createDirectories(rSource);
        Path apk = work.resolve("resources.ap_");
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
                "-M", manifest.toString(), "-A", assets.toString(), "-I", target.resolve("android-all-14.jar").toString(),
                "-J", rSource.toString(), "-F", apk.toString()));
        Path appRes = root.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { aapt.add("-S"); aapt.add(appRes.toString()); }
        for (Path res : resDirs.values()) { aapt.add("-S"); aapt.add(res.toString()); }
        Set<String> extra = new TreeSet<>(mainPackages);
        extra.addAll(testPackages);
        if (!extra.isEmpty()) { aapt.add("--extra-packages"); aapt.add(String.join(":", extra)); }
        Process p = new ProcessBuilder(aapt).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        compileR(rSource, classes, testPackages, false);
        compileR(rSource, testClasses, testPackages, true);

        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
    }

    // A component that several AARs declare (androidx.startup's provider) is kept once, with every meta-data.
    static void mergeComponent(Map<String, String> components, String element) {
        Matcher n = NAME.matcher(element);
        String name = n.find() ? n.group(1) : element;
        String known = components.get(name);
        if (known == null) { components.put(name, element); return; }
        StringBuilder meta = new StringBuilder();
        Matcher m = META.matcher(element);
        while (m.find()) if (!known.contains(m.group())) meta.append(m.group()).append('\n');
        int close = known.lastIndexOf("</");
        if (meta.length() > 0 && close > 0) components.put(name, known.substring(0, close) + meta + known.substring(close));
    }

    static void compileR(Path rSource, Path out, Set<String> testPackages, boolean tests) throws IOException {
        List<File> files;
        try (Stream<Path> s = Files.walk(rSource)) {
            files = s.filter(f -> f.toString().endsWith(".java")).filter(f -> {
                String pkg = rSource.relativize(f.getParent()).toString().replace(File.separatorChar, '.');
                return testPackages.contains(pkg) == tests;
            }).map(Path::toFile).collect(Collectors.toList());
        }
        if (files.isEmpty()) return;
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager fm = javac.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            Files.createDirectories(out);
            boolean ok = javac.getTask(null, fm, null, List.of("-d", out.toString(), "-nowarn", "--release", "17"), null,
                    fm.getJavaFileObjectsFromFiles(files)).call();
            if (!ok) throw new IllegalStateException("R classes did not compile");
        }
    }

    static void unpackJar(InputStream in, Path out) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            String name = e.getName();
            if (e.isDirectory() || name.equals("module-info.class") || name.endsWith("/module-info.class")
                    || name.startsWith("META-INF/versions/") || name.equals("META-INF/MANIFEST.MF")
                    || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)")) continue;
            Path file = out.resolve(name);
            Files.createDirectories(file.getParent());
            Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s::iterator) {
                Path dest = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(dest);
                else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
