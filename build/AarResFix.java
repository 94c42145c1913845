/*
 * Rewrites resource XML in place in two passes over every .xml file under the given folders. The
 * first pass reads each file and applies the values-folder or other-folder rewrites in memory,
 * collecting every macro definition across all folders into one map. The second pass expands
 * "@macro/" references, so a file can use a macro defined in another library, and writes only
 * files whose text now differs from what is on disk. The patterns match raw text, not parsed XML,
 * so they expect name as the first attribute.
 */
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Rewrites resource XML that only aapt2 accepts into what aapt (v1) accepts, in place:
 *  - <id name="x"/>                      -> <item type="id" name="x"/>
 *  - <macro name="m">value</macro>       -> removed; every "@macro/m" in any res XML replaced by value
 *  - <attr format="..." name="android:x"/> inside declare-styleable -> <attr name="android:x"/>
 *  - <dimen name="x">30%</dimen>        -> <item name="x" type="dimen">30%</item> (aapt v1 takes fractions only so)
 *  - the same <attr> twice in one declare-styleable -> kept once
 *  - "@id/x" in layouts, menus etc. (not values) -> "@+id/x" (aapt2 resolves ids defined in other files; aapt v1 overlays may not)
 * Usage: java AarResFix.java <res-dir>...   (each folder is a res/ folder, or a folder of unpacked AARs)
 */
public class AarResFix {
    /**
     * Matches both the self-closing and the empty-pair form, so "<id name="x"></id>" also becomes
     * "<item type="id" name="x"/>".
     */
    static final Pattern ID = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Lazy body, so each macro ends at its first "</macro>"; the trailing whitespace is taken too,
     * so removing the definition leaves no blank line.
     */
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    /**
     * Only a text body ending in "%" matches: "30%" is rewritten, "30dp" is left as a dimen.
     */
    static final Pattern FRACTION_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)</dimen>");
    /**
     * A reference name ends at the first character that is not a letter, digit, underscore or dot.
     */
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR = Pattern.compile("<attr\\b([^>]*?)(/>|>(.*?)</attr>)", Pattern.DOTALL);
    static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]+)\"");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

    public static void main(String[] args) throws IOException {
        // A folder named res is used as given; any other folder is read as a folder of unpacked
        // AARs, and its children's res subfolders are taken in sorted order. Arguments that are
        // not directories are skipped.
        List<Path> resDirs = new ArrayList<>();
        for (String a : args) {
            Path p = Paths.get(a);
            if (!Files.isDirectory(p)) continue;
            if (p.getFileName().toString().equals("res")) resDirs.add(p);
            else try (Stream<Path> s = Files.list(p)) {
                s.map(d -> d.resolve("res")).filter(Files::isDirectory).sorted().forEach(resDirs::add);
            }
        }
        List<Path> xmls = new ArrayList<>();
        for (Path r : resDirs) try (Stream<Path> s = Files.walk(r)) {
            s.filter(f -> f.toString().endsWith(".xml")).forEach(xmls::add);
        }
        // One map for all folders; a later definition of the same macro name overwrites an earlier
        // one.
        Map<String, String> macros = new HashMap<>();
        Map<Path, String> texts = new HashMap<>();
        int changed = 0;
        for (Path f : xmls) {
            String t = Files.readString(f, StandardCharsets.UTF_8), o = t;
            // Any parent folder starting with "values" counts, so qualified folders such as
            // values-v21 get the same rewrites.
            if (f.getParent().getFileName().toString().startsWith("values")) {
                t = ID.matcher(t).replaceAll("<item type=\"id\" name=\"$1\"/>");
                // Definitions are read before the next line removes them.
                Matcher m = MACRO.matcher(t);
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
                t = MACRO.matcher(t).replaceAll("");
                t = fixStyleables(t);
                t = FRACTION_DIMEN.matcher(t).replaceAll("<item name=\"$1\" type=\"dimen\">$2</item>");
            } else {
                // Only quoted values starting with "@id/" change, for example "@id/title" becomes
                // "@+id/title"; "@+id/" never matches, so running the tool again changes nothing
                // here.
                t = t.replace("\"@id/", "\"@+id/");
            }
            texts.put(f, t);
            if (!t.equals(o)) changed++;
        }
        for (Map.Entry<Path, String> e : texts.entrySet()) {
            String t = e.getValue();
            // An unknown macro or a chain deeper than expand allows throws and stops the run;
            // files already written in this loop stay written.
            if (t.contains("@macro/")) { t = expand(t, macros, 0); }
            String orig = Files.readString(e.getKey(), StandardCharsets.UTF_8);
            // Compared with the file on disk, not with the first-pass text, so a file changed only
            // by macro expansion is still written and unchanged files are left untouched.
            if (!t.equals(orig)) Files.writeString(e.getKey(), t, StandardCharsets.UTF_8);
        }
        System.out.println("AarResFix: " + resDirs.size() + " res folders, " + xmls.size() + " xml files, "
                + macros.size() + " macros expanded");
    }

    static String expand(String t, Map<String, String> macros, int depth) {
        if (depth > 10) throw new IllegalStateException("macro loop");
        Matcher m = MACRO_REF.matcher(t);
        StringBuilder sb = new StringBuilder();
        boolean again = false;
        while (m.find()) {
            String v = macros.get(m.group(1));
            if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
            if (v.contains("@macro/")) again = true;
            m.appendReplacement(sb, Matcher.quoteReplacement(v));
        }
        m.appendTail(sb);
        return again ? expand(sb.toString(), macros, depth + 1) : sb.toString();
    }

    /**
     * Within each declare-styleable the first attr of each name is kept, an "android:" attr
     * shrinking to its name alone, and later repeats become empty. Attrs with no name all share
     * the key "", so only the first survives. Text outside styleables is copied unchanged.
     */
    static String fixStyleables(String t) {
        Matcher sm = STYLEABLE.matcher(t);
        StringBuilder out = new StringBuilder();
        while (sm.find()) {
            String body = sm.group(2);
            Set<String> seen = new HashSet<>();
            Matcher am = ATTR.matcher(body);
            StringBuilder nb = new StringBuilder();
            while (am.find()) {
                Matcher nm = NAME.matcher(am.group(1));
                String name = nm.find() ? nm.group(1) : "";
                String rep;
                if (!seen.add(name)) rep = "";
                else if (name.startsWith("android:")) rep = "<attr name=\"" + name + "\"/>";
                else rep = am.group(0);
                am.appendReplacement(nb, Matcher.quoteReplacement(rep));
            }
            am.appendTail(nb);
            // quoteReplacement keeps any "$" or "\" in the body literal.
            sm.appendReplacement(out, Matcher.quoteReplacement(sm.group(1) + nb + sm.group(3)));
        }
        sm.appendTail(out);
        return out.toString();
    }
}
