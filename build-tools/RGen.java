// Build step: writes the R class of each unpacked AAR library with the ids the app got from aapt,
// as the Android build does for library modules.
// java build-tools/RGen.java <app R.txt> <unpacked aar folder> <generated sources folder>
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

public class RGen {
    public static void main(String[] args) throws IOException {
        // Keyed by resource type and name, the second and third space-separated fields, with the
        // whole app line as the value so its Java type and value can be reused; a later line with
        // the same key replaces an earlier one.
        Map<String, String> appIds = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] p = line.split(" ", 4);
            // The limit of 4 keeps an array value such as "{ 0x7f010001, 0x7f010002 }" whole in
            // the last field, and lines with fewer than four fields are left out.
            if (p.length == 4) appIds.put(p[1] + " " + p[2], line);
        }
        Path out = Path.of(args[2]);
        Pattern pkgPattern = Pattern.compile("package=\"([^\"]+)\"");
        Set<String> done = new HashSet<>();
        int missing = 0;
        try (DirectoryStream<Path> aars = Files.newDirectoryStream(Path.of(args[1]))) {
            // Each folder entry is taken as one unpacked library and is skipped below unless it
            // has a non-empty R.txt and a manifest.
            for (Path aar : aars) {
                Path rTxt = aar.resolve("R.txt");
                Path manifest = aar.resolve("AndroidManifest.xml");
                if (!Files.isRegularFile(rTxt) || Files.size(rTxt) == 0 || !Files.isRegularFile(manifest)) continue;
                // Only the first package attribute found in the manifest text counts; a manifest
                // without one skips the library.
                Matcher m = pkgPattern.matcher(Files.readString(manifest));
                if (!m.find()) continue;
                String pkg = m.group(1);
                // For example, package com.example.lib gives <out>/com/example/lib/R.java.
                Path target = out.resolve(pkg.replace('.', '/')).resolve("R.java");
                // a library R class kept in the sources (with its own ids) stays as it is
                if (!done.add(pkg) || Files.exists(Path.of("src/main/java", pkg.replace('.', '/'), "R.java"))) continue;
                // The TreeMap sorts the nested classes by resource type, so repeated runs write
                // them in the same order; each value holds the field lines for one type.
                Map<String, StringBuilder> classes = new TreeMap<>();
                for (String line : Files.readAllLines(rTxt)) {
                    String[] p = line.split(" ", 4);
                    if (p.length < 4) continue;
                    // The library's own value in p[3] is not used: the symbol is looked up by type
                    // and name and the app's value is written, while symbols the app lacks are
                    // counted and dropped.
                    String app = appIds.get(p[1] + " " + p[2]);
                    if (app == null) { missing++; continue; }
                    String[] a = app.split(" ", 4);
                    classes.computeIfAbsent(p[1], k -> new StringBuilder())
                            .append("        public static ").append(a[0].equals("int[]") ? "final int[] " : "final int ")
                            .append(a[2]).append(" = ").append(a[3]).append(";\n");
                }
                StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
                classes.forEach((type, body) -> src.append("    public static final class ").append(type)
                        .append(" {\n").append(body).append("    }\n"));
                src.append("}\n");
                // Creating the package folders first lets the write succeed for a new package; an
                // existing R.java there is overwritten.
                Files.createDirectories(target.getParent());
                Files.writeString(target, src);
            }
        }
        // done holds every package that got past the manifest check, including those whose R class
        // is kept in the sources.
        System.out.println("RGen: " + done.size() + " library R classes, " + missing + " symbols not in the app's R.txt");
    }
}
