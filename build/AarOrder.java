import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Prints the unpacked AAR folders of <aars-dir> (named groupId.artifactId, each with the POM as pom.xml)
 * so that every library comes before the libraries it depends on, as aapt's -S order must be
 * (the first -S wins when a resource is defined twice). Ties: by name.
 * Usage: java AarOrder.java <aars-dir>
 */
public class AarOrder {
    static final Pattern DEP = Pattern.compile("<dependency>(.*?)</dependency>", Pattern.DOTALL);
    static final Pattern G = Pattern.compile("<groupId>\\s*([^<\\s]+)\\s*</groupId>");
    static final Pattern A = Pattern.compile("<artifactId>\\s*([^<\\s]+)\\s*</artifactId>");

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(args[0]);
        SortedSet<String> nodes = new TreeSet<>();
        try (Stream<Path> s = Files.list(dir)) { s.filter(Files::isDirectory).forEach(p -> nodes.add(p.getFileName().toString())); }
        Map<String, Set<String>> deps = new HashMap<>();
        Map<String, Integer> indeg = new HashMap<>();
        for (String n : nodes) indeg.put(n, 0);
        for (String n : nodes) {
            Set<String> ds = new TreeSet<>();
            Path pom = dir.resolve(n).resolve("pom.xml");
            if (Files.exists(pom)) {
                String t = Files.readString(pom).replaceAll("(?s)<dependencyManagement>.*?</dependencyManagement>", "");
                Matcher m = DEP.matcher(t);
                while (m.find()) {
                    Matcher g = G.matcher(m.group(1)), a = A.matcher(m.group(1));
                    if (g.find() && a.find()) {
                        String d = g.group(1) + "." + a.group(1);
                        if (nodes.contains(d) && !d.equals(n)) ds.add(d);
                    }
                }
            }
            deps.put(n, ds);
            for (String d : ds) indeg.merge(d, 1, Integer::sum);
        }
        // Kahn: a library nobody (left) depends on goes first
        PriorityQueue<String> ready = new PriorityQueue<>();
        indeg.forEach((n, k) -> { if (k == 0) ready.add(n); });
        List<String> out = new ArrayList<>();
        while (!ready.isEmpty()) {
            String n = ready.poll();
            out.add(n);
            for (String d : deps.get(n)) if (indeg.merge(d, -1, Integer::sum) == 0) ready.add(d);
        }
        for (String n : nodes) if (!out.contains(n)) out.add(n); // cycles, if any
        out.forEach(System.out::println);
    }
}
