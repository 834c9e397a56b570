// Build helper, run by exec-maven-plugin in generate-sources: unpacks the AARs that
// maven-dependency-plugin copied to target/aars (classes onto the class path, res for aapt) and
// runs Debian's aapt to make R.java and the binary resources Robolectric loads.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AarPrep {
    public static void main(String[] args) throws Exception {
        // Expects two arguments, the project base directory and the build output directory.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        // This is the fixed part of the aapt call: the app's manifest and res, framework resources
        // as include, R.java under generated-sources/r and packed resources in resources.ap_.
        // Library res folders and --extra-packages are appended below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", target.resolve("generated-sources/r").toString(),
                "-F", target.resolve("resources.ap_").toString()));
        // packages is sorted and free of duplicates, so the joined --extra-packages value is the
        // same on every run. mainAars collects each AAR file name already unpacked.
        Set<String> packages = new TreeSet<>(), mainAars = new HashSet<>();
        for (String scope : new String[] {"main", "test"}) {
            // listFiles gives null when the folder is missing, so a scope with no AARs is skipped.
            File[] aars = target.resolve("aars/" + scope).toFile().listFiles((d, n) -> n.endsWith(".aar"));
            if (aars == null) continue;
            Arrays.sort(aars);
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (File aar : aars) {
                // A test AAR with the same file name as a main one is not unpacked again, so its
                // classes go only to target/classes.
                if (scope.equals("test") && mainAars.contains(aar.getName())) continue;
                mainAars.add(aar.getName());
                Path dir = target.resolve("aars/unpacked/" + aar.getName().replace(".aar", ""));
                unzip(new FileInputStream(aar), dir, null);
                Path jar = dir.resolve("classes.jar");
                // Only the .class entries of classes.jar are copied, into target/classes for main
                // and target/test-classes for test.
                if (Files.exists(jar)) unzip(new FileInputStream(jar.toFile()), classes, ".class");
                if (scope.equals("test")) continue;
                Path res = dir.resolve("res"), rtxt = dir.resolve("R.txt");
                if (Files.isDirectory(res)) { cmd.add("-S"); cmd.add(res.toString()); }
                // A non-empty R.txt marks an AAR with resources, so its manifest package is
                // collected and aapt also writes an R class for that package.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"")
                            .matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                    if (m.find()) packages.add(m.group(1));
                }
            }
        }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Files.createDirectories(target.resolve("generated-sources/r"));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // A non-zero exit of aapt fails the build; aapt's own output already reached this console
        // through inheritIO.
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);
    }

    static void unzip(InputStream in, Path to, String suffix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(in))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                Path out = to.resolve(e.getName()).normalize();
                // Directory entries are skipped, so each file's parent folders are made here.
                Files.createDirectories(out.getParent());
                // REPLACE_EXISTING lets a rerun overwrite earlier output. The copy reads only the
                // current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
