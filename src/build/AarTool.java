// Build helper run by the pom: makes AAR resources readable by Debian's aapt 1 (fixres) and writes
// the R classes of the libraries and of the extra app packages from the final R.txt (genr).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class AarTool {
    /**
     * The first argument picks the task. "fixres" takes the directory of unpacked AARs. Any other
     * value runs genr with five further arguments: that directory, the app's R.txt, the output
     * source root, the app package and the file listing extra packages.
     */
    public static void main(String[] a) throws IOException {
        if (a[0].equals("fixres")) fixres(Paths.get(a[1]));
        else genr(Paths.get(a[1]), Paths.get(a[2]), Paths.get(a[3]), a[4], Paths.get(a[5]));
    }

    /**
     * Matches resource directory names that carry an API qualifier and captures its number; for
     * example, "values-night-v31" gives group 1 "31".
     */
    static final Pattern NEW_API = Pattern.compile(".*-v([0-9]+)(-.*)?");

    static void fixres(Path aars) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(aars)) { dirs = s.map(d -> d.resolve("res")).filter(Files::isDirectory).collect(Collectors.toList()); }
        for (Path res : dirs) {
            List<Path> sub;
            try (Stream<Path> s = Files.list(res)) { sub = s.collect(Collectors.toList()); }
            for (Path d : sub) {
                Matcher m = NEW_API.matcher(d.getFileName().toString());
                // Directories for API 30 and above are deleted whole. So "values-v31" goes, while
                // "values-v21" is kept and rewritten like any other directory.
                if (m.matches() && Integer.parseInt(m.group(1)) >= 30) { delete(d); continue; }
                boolean values = d.getFileName().toString().startsWith("values");
                List<Path> files;
                try (Stream<Path> s = Files.list(d)) { files = s.filter(f -> f.toString().endsWith(".xml")).collect(Collectors.toList()); }
                for (Path f : files) {
                    // o keeps the text as read, so a file is written back only when some
                    // replacement changed it.
                    String t = new String(Files.readAllBytes(f), StandardCharsets.UTF_8), o = t;
                    if (values) {
                        // Each <id name=...> declaration is turned into the generic <item
                        // type="id" name=...> form.
                        t = t.replaceAll("<id\\s+name=", "<item type=\"id\" name=");
                        // This line and the next drop format from declarations of android:
                        // attributes. This one handles format written before name, the next one
                        // format written after it.
                        t = t.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"android:", "<attr name=\"android:");
                        t = t.replaceAll("(<attr\\s+name=\"android:[^\"]*\")\\s+format=\"[^\"]*\"", "$1");
                        // A dimen whose value ends in % becomes a fraction item. For example,
                        // <dimen name="x">50%</dimen> becomes <item type="dimen" format="fraction"
                        // name="x">50%</item>.
                        t = t.replaceAll("<dimen\\s+name=\"([^\"]*)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
                    } else {
                        // Every non-values XML file has each "@id/ reference turned into "@+id/",
                        // which declares the id where it is used.
                        t = t.replace("\"@id/", "\"@+id/");
                    }
                    if (!t.equals(o)) Files.write(f, t.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
    }

    static void delete(Path p) throws IOException {
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order sorts each child path before its parent, so every directory is already
            // empty when it is deleted.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    /** R.txt line "int[] styleable Foo { 0x1, 0x2 }" or "int id foo 0x7f01": key "styleable Foo". */
    static Map<String, String> readR(Path f) throws IOException {
        // The LinkedHashMap keeps the file's line order. A repeated type-and-name pair keeps the
        // value of its last line.
        Map<String, String> m = new LinkedHashMap<>();
        for (String l : Files.readAllLines(f)) {
            // A limit of four fields keeps the whole value, spaces included, in p[3]; for example,
            // the styleable line yields the value "int[] { 0x1, 0x2 }". Lines with fewer than four
            // fields are ignored.
            String[] p = l.split(" ", 4);
            if (p.length == 4) m.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        return m;
    }

    static void genr(Path aars, Path appR, Path out, String appPackage, Path extra) throws IOException {
        // Values always come from the app's final R.txt. A library's own R.txt only decides which
        // symbols its R class lists, so all generated classes share the app's ids.
        Map<String, String> values = readR(appR);
        Set<String> librarySymbols = new HashSet<>();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(aars)) { dirs = s.filter(d -> Files.isRegularFile(d.resolve("R.txt"))).collect(Collectors.toList()); }
        // The set is seeded with the app package, so no library and no extra entry writes a second
        // R for it. A false from add also skips any package already written.
        Set<String> written = new HashSet<>(Collections.singleton(appPackage));
        for (Path d : dirs) {
            Map<String, String> lib = readR(d.resolve("R.txt"));
            // Symbols are gathered before the skip below. A library that is skipped, for example
            // for a duplicate package, still keeps its symbols out of own.
            librarySymbols.addAll(lib.keySet());
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(d.resolve("AndroidManifest.xml")), StandardCharsets.UTF_8));
            if (lib.isEmpty() || !m.find() || !written.add(m.group(1))) continue;
            write(out, m.group(1), lib.keySet(), values);
        }
        // own holds the app's symbols minus every library symbol, in R.txt order. Every extra
        // package gets exactly this set.
        Set<String> own = new LinkedHashSet<>(values.keySet());
        own.removeAll(librarySymbols);
        // The extra file may be absent. Blank lines are skipped and package names are trimmed.
        if (Files.exists(extra))
            for (String pkg : Files.readAllLines(extra)) if (!pkg.isBlank() && written.add(pkg.trim())) write(out, pkg.trim(), own, values);
    }

    static void write(Path out, String pkg, Collection<String> keys, Map<String, String> values) throws IOException {
        // The TreeMap sorts the inner classes by resource type, while fields keep the order of
        // keys. Keys without a value in values are skipped.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String k : keys) {
            String v = values.get(k);
            if (v == null) continue;
            String[] kv = k.split(" ", 2), tv = v.split(" ", 2);
            // Array values have all braces stripped and are rewrapped once. Plain int values pass
            // through as they are.
            String val = tv[0].equals("int[]") ? "{ " + tv[1].replaceAll("[{}]", "").trim() + " }" : tv[1];
            classes.computeIfAbsent(kv[0], c -> new StringBuilder())
                .append("    public static final ").append(tv[0]).append(' ').append(kv[1]).append(" = ").append(val).append(";\n");
        }
        // An empty package gives a class with no package line, written at the output root.
        StringBuilder sb = new StringBuilder(pkg.isEmpty() ? "" : "package " + pkg + ";\n").append("public final class R {\n");
        classes.forEach((c, body) -> sb.append("  public static final class ").append(c).append(" {\n").append(body).append("  }\n"));
        sb.append("}\n");
        Path dir = out.resolve(pkg.replace('.', '/'));
        Files.createDirectories(dir);
        Files.write(dir.resolve("R.java"), sb.toString().getBytes(StandardCharsets.UTF_8));
    }
}
