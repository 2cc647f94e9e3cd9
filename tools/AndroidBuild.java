/*
 * Build step of the Android app (JDK only; run by exec-maven-plugin in generate-sources as
 * `java tools/AndroidBuild.java <basedir>`):
 *  - unpacks each AAR of target/aars (copied there by maven-dependency-plugin): classes.jar and
 *    libs/*.jar into target/classes (androidx.test AARs into target/test-classes), res/ into
 *    target/android/lib/<aar>/res rewritten so Debian's aapt v1 (API 29) takes it;
 *  - pins aapt's ids to the checked-in src/main/java/com/renvavik/R.java (generated values/public.xml),
 *    runs aapt (app res first, then the libraries) into target/android/resources.ap_ and checks every
 *    pinned R.java field against aapt's R.txt;
 *  - writes one R class per AAR package (symbols of that AAR's R.txt, values from aapt) into
 *    target/generated-sources/android (aapt's own com/renvavik/R.java stays out of the compile);
 *  - writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class AndroidBuild {
    /**
     * Passed to aapt as -I, the framework package that the app and library resources are compiled
     * against, so references to android: attributes, styles and ids resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.renvavik";
    /**
     * Resource folders whose -vNN qualifier is above this are dropped while unpacking AARs; for
     * example values-v31 is skipped, values-v21 is kept.
     */
    static final int MAX_API = 29;
    /**
     * Set once at the start of main and read by unpack, writePublic and the other helpers, so
     * those helpers only work after main has set them.
     */
    static Path base, target, work;

    public static void main(String[] args) throws Exception {
        long t0 = System.currentTimeMillis();
        // Absolute and normalized, so the paths in the fingerprint and in test_config.properties
        // do not depend on the working directory.
        base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        target = base.resolve("target");
        work = target.resolve("android");
        Files.createDirectories(work);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));

        List<Path> aars;
        // Files.list throws NoSuchFileException when target/aars does not exist, which stops the
        // build before any resource work.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // The order set by libOrder is kept everywhere after this: it is the order of the -S
            // library folders given to aapt, and the order in which writePublic takes the first
            // definition of a name.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted(AndroidBuild::libOrder).collect(Collectors.toList());
        }
        List<Lib> libs = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // androidx.test classes go to test-classes so they stay off the main classpath.
            boolean test = name.startsWith("androidx.test.");
            libs.add(unpack(aar, name, test ? testClasses : classes));
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path assets = base.resolve("src/main/assets");
        Path rJava = base.resolve("src/main/java/com/renvavik/R.java");
        Path apk = work.resolve("resources.ap_");
        Path rTxt = work.resolve("R.txt");

        // Skip aapt when nothing it reads changed.
        StringBuilder fp = new StringBuilder();
        // The script itself is fingerprinted, so editing it reruns aapt even when no resource
        // changed.
        for (Path p : List.of(manifest, rJava, appRes, assets, base.resolve("tools/AndroidBuild.java"))) fingerprint(p, fp);
        // Only AAR names are recorded, so adding, removing or renaming an AAR changes the
        // fingerprint.
        for (Lib l : libs) fp.append(l.name).append('\n');
        Path stamp = work.resolve("aapt.stamp");
        String fpText = fp.toString();
        // aapt is skipped only when its two outputs exist and the stamp text equals the current
        // fingerprint exactly.
        boolean upToDate = Files.exists(apk) && Files.exists(rTxt) && Files.exists(stamp)
                && Files.readString(stamp).equals(fpText);

        // Read even when aapt is skipped, because checkPinned below always compares R.java with
        // R.txt.
        Map<String, Map<String, Integer>> pinned = readRJava(rJava);
        if (!upToDate) {
            Path res = work.resolve("res");
            // The merged res folder is rebuilt from nothing, so app resources deleted since the
            // last run do not linger.
            deleteTree(res);
            // Created up front so writePublic can write values/zz_public.xml even when the app has
            // no res folder.
            Files.createDirectories(res.resolve("values"));
            if (Files.isDirectory(appRes)) copyTree(appRes, res);
            writePublic(res, pinned, libs);
            // aapt takes the first match among -S folders from left to right. The app's merged res
            // goes first, so its values win over every library. --auto-add-overlay lets the later
            // folders add names the first one lacks. --output-text-symbols writes the R.txt that
            // is read below.
            List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                    "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(),
                    "-J", Files.createDirectories(work.resolve("aapt-java")).toString(),
                    "--output-text-symbols", work.toString(), "-S", res.toString()));
            // Libraries without a res folder add no -S argument.
            for (Lib l : libs) if (l.res != null) { cmd.add("-S"); cmd.add(l.res.toString()); }
            if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
            // The stamp is removed before aapt runs. If aapt fails, or the drift check below
            // throws, no stamp is left, so the next build reruns aapt even with the same
            // fingerprint.
            Files.deleteIfExists(stamp);
            run(cmd);
        }
        Map<String, String> symbols = readRTxt(rTxt);
        checkPinned(pinned, symbols);
        writeLibRClasses(libs, symbols, target.resolve("generated-sources/android"));
        // Written only after the pinned check and the R class generation have succeeded.
        if (!upToDate) Files.writeString(stamp, fpText);

        Path cfg = Files.createDirectories(testClasses.resolve("com/android/tools")).resolve("test_config.properties");
        // The paths go through esc because the properties format reads backslash and colon
        // specially.
        writeIfChanged(cfg, "android_merged_manifest=" + esc(manifest) + "\nandroid_resource_apk=" + esc(apk)
                + "\nandroid_custom_package=" + APP_PACKAGE + "\n");
        System.out.println("[android] " + libs.size() + " AARs, aapt " + (upToDate ? "up to date" : "ran")
                + ", " + (System.currentTimeMillis() - t0) + " ms");
    }

    // material first (it overrides appcompat's values when both define one), then the rest by name
    static int libOrder(Path a, Path b) {
        // A name counts as material if it contains "material" anywhere. Example: appcompat-1.aar
        // against material-1.aar gives ma=false and mb=true, so the result is 1 and material sorts
        // first. Two non-material names fall back to Path.compareTo.
        boolean ma = a.getFileName().toString().contains("material"), mb = b.getFileName().toString().contains("material");
        return ma != mb ? (ma ? -1 : 1) : a.compareTo(b);
    }

    /**
     * In a properties value a backslash starts an escape and a colon can end the key. For example
     * C:\p is written as C\:\\p, so the whole path is read back unchanged.
     */
    static String esc(Path p) { return p.toString().replace("\\", "\\\\").replace(":", "\\:"); }

    static class Lib {
        /**
         * name is the AAR file name without .aar. pkg comes from its manifest. res and rTxt stay
         * null when the unpacked AAR has none.
         */
        String name, pkg; Path res; Path rTxt;
    }

    // ---------------------------------------------------------------- AARs
    static Lib unpack(Path aar, String name, Path classesDir) throws IOException {
        Lib lib = new Lib();
        lib.name = name;
        Path dir = work.resolve("lib").resolve(name);
        Path stamp = dir.resolve(".done");
        // The script's modification time is stored in .done, so editing this script re-unpacks
        // every AAR.
        String tool = Files.getLastModifiedTime(base.resolve("tools/AndroidBuild.java")).toString();
        // The work is redone when .done is missing or stale, or when the .aar-<name> marker in the
        // classes folder is gone, for example after that folder was deleted. The contents of the
        // AAR file are not compared.
        if (!Files.exists(stamp) || !Files.readString(stamp).equals(tool) || !Files.exists(classesDir.resolve(".aar-" + name))) {
            // Cleared first, so files from an earlier unpack of the same name do not remain.
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        // All jars of all AARs are extracted into one classes folder; a class
                        // present in two jars ends up as the copy from the jar extracted last.
                        try (InputStream in = zip.getInputStream(e)) { unjar(in, classesDir); }
                    } else if (n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                        try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dir.resolve(n)); }
                    } else if (n.startsWith("res/")) {
                        String[] parts = n.split("/");
                        if (parts.length != 3 || tooNew(parts[1])) continue;
                        Path out = dir.resolve(n);
                        Files.createDirectories(out.getParent());
                        try (InputStream in = zip.getInputStream(e)) {
                            // Only XML in values folders goes through rewriteValues; layouts,
                            // drawables and the rest are copied byte for byte.
                            if (parts[1].startsWith("values") && n.endsWith(".xml")) {
                                Files.writeString(out, rewriteValues(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                            } else Files.copy(in, out);
                        }
                    }
                }
            }
            // Runs after the whole res tree is written, since it needs every reference and
            // declaration. It also runs after rewriteValues, so <id> tags have already become
            // <item type="id"> and count as declared.
            if (Files.isDirectory(dir.resolve("res"))) declareIds(dir.resolve("res"));
            // The markers are written last, so an interrupted unpack is repeated on the next run.
            Files.writeString(classesDir.resolve(".aar-" + name), "");
            Files.writeString(stamp, tool);
        }
        if (Files.isDirectory(dir.resolve("res"))) lib.res = dir.resolve("res");
        if (Files.exists(dir.resolve("R.txt"))) lib.rTxt = dir.resolve("R.txt");
        // Files.readString throws if the AAR had no AndroidManifest.xml. Without a package
        // attribute, pkg stays null, and writeLibRClasses then skips this library.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
        if (m.find()) lib.pkg = m.group(1);
        return lib;
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Each jar's META-INF entries and module descriptors are left out of the shared
            // classes folder; everything else overwrites what is already there.
            if (e.isDirectory() || n.startsWith("META-INF/") || n.endsWith("module-info.class")) continue;
            Path p = out.resolve(n);
            Files.createDirectories(p.getParent());
            Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static boolean tooNew(String folder) {
        // The lookahead requires the number to end the qualifier. drawable-anydpi-v26 gives 26,
        // values-night-v8 gives 8, and a folder with no -v qualifier is never too new.
        Matcher m = Pattern.compile("-v(\\d+)(?=-|$)").matcher(folder);
        return m.find() && Integer.parseInt(m.group(1)) > MAX_API;
    }

    /**
     * Matches both <id name="x"/> and <id name="x"></id>.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * Only dimens whose text ends in %, such as <dimen name="w">50%</dimen>, which becomes <item
     * type="dimen" name="w">50%</item>.
     */
    static final Pattern PERCENT_DIMEN = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>([^<]*%)\\s*</dimen>");
    /**
     * The lazy, DOTALL match takes each declare-styleable block on its own, even across lines.
     */
    static final Pattern STYLEABLE = Pattern.compile("(<declare-styleable\\b[^>]*>)(.*?)(</declare-styleable>)", Pattern.DOTALL);
    static final Pattern ATTR = Pattern.compile("<attr\\b[^>]*?\\bname=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** The rewrites aapt v1 needs in the libraries' values (see shared ANDROID-BUILD.md). */
    static String rewriteValues(String xml) {
        // Example: a styleable holding <attr name="a" format="color"/>, then <attr name="a"/>,
        // then <attr name="android:text" format="string"/> keeps the first a, drops the second,
        // and reduces android:text to <attr name="android:text"/>.
        xml = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>");
        xml = PERCENT_DIMEN.matcher(xml).replaceAll("<item type=\"dimen\" name=\"$1\">$2</item>");
        Matcher m = STYLEABLE.matcher(xml);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Duplicates are tracked per styleable, so the same attr may still appear in two
            // different styleables.
            Set<String> seen = new HashSet<>();
            Matcher a = ATTR.matcher(m.group(2));
            StringBuilder body = new StringBuilder();
            while (a.find()) {
                String attr = a.group(1);
                String rep = !seen.add(attr) ? "" : attr.startsWith("android:") ? "<attr name=\"" + attr + "\"/>" : a.group();
                // quoteReplacement is needed because attr bodies may hold $ or \, which
                // appendReplacement would otherwise treat as group references.
                a.appendReplacement(body, Matcher.quoteReplacement(rep));
            }
            a.appendTail(body);
            m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + body + m.group(3)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static final Pattern ID_REF = Pattern.compile("@\\+?id/([A-Za-z0-9_.]+)");
    static final Pattern ID_ITEM = Pattern.compile("<item\\b[^>]*>");
    static final Pattern NAME_ATTR = Pattern.compile("\\bname=\"([^\"]+)\"");

    /** Declares every @id/ and @+id/ of a res dir in one values file (aapt v1 can't take forward @id refs). */
    static void declareIds(Path res) throws IOException {
        // A TreeSet gives the generated file a sorted, stable order.
        Set<String> refs = new TreeSet<>(), declared = new HashSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList()); }
        for (Path f : files) {
            String text = Files.readString(f);
            Matcher m = ID_REF.matcher(text);
            while (m.find()) refs.add(m.group(1));
            if (f.getParent().getFileName().toString().startsWith("values")) {
                Matcher i = ID_ITEM.matcher(text);
                while (i.find()) if (i.group().contains("type=\"id\"")) {
                    Matcher n = NAME_ATTR.matcher(i.group());
                    if (n.find()) declared.add(n.group(1));
                }
            }
        }
        // Only ids that are referenced but not declared in any values file are written.
        refs.removeAll(declared);
        // No file is written when every referenced id is already declared.
        if (refs.isEmpty()) return;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : refs) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(res.resolve("values"));
        // definedResources skips only files named zz_public, so the ids written here count as
        // defined.
        Files.writeString(res.resolve("values/zz_build_ids.xml"), sb.append("</resources>\n").toString());
    }

    // ---------------------------------------------------------------- R.java pinning
    static Map<String, Map<String, Integer>> readRJava(Path rJava) throws IOException {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        String type = null;
        // Fields are only picked up when they start with a plain int, so int[] styleable arrays in
        // R.java are not read. Integer.decode accepts both hex and decimal, with an optional sign.
        Pattern cls = Pattern.compile("class\\s+(\\w+)\\s*\\{"), field = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(-?(?:0x[0-9a-fA-F]+|\\d+))\\s*;");
        for (String line : Files.readAllLines(rJava)) {
            Matcher c = cls.matcher(line), f = field.matcher(line);
            // The current type changes on every nested class line; the outer class R and any
            // fields before the first nested class are ignored. Example: public static final int
            // app_name = 0x7f010000; under class string gives string -> app_name -> 0x7f010000.
            if (c.find() && !c.group(1).equals("R")) type = c.group(1);
            else if (f.find() && type != null) out.computeIfAbsent(type, k -> new LinkedHashMap<>()).put(f.group(1), Integer.decode(f.group(2)));
        }
        return out;
    }

    /** Names (type -> R field name -> real resource name) defined by a res dir. */
    static Map<String, Map<String, String>> definedResources(Path res) throws IOException {
        Map<String, Map<String, String>> out = new HashMap<>();
        if (!Files.isDirectory(res)) return out;
        Pattern top = Pattern.compile("<(string-array|integer-array|string|color|dimen|style|integer|bool|array|plurals|drawable|item)\\b([^>]*)>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res, 2)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString(), type = folder.split("-")[0];
            String file = f.getFileName().toString();
            if (!type.equals("values")) {
                // The type is the folder name before its first dash, and the name is the file name
                // before its first dot. For example drawable-hdpi/ic_back.9.png becomes
                // drawable/ic_back.
                String name = file.contains(".") ? file.substring(0, file.indexOf('.')) : file;
                out.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
                continue;
            }
            // The generated zz_public.xml is not counted, so its own id items and public entries
            // never count as definitions.
            if (!file.endsWith(".xml") || file.startsWith("zz_public")) continue;
            String text = Files.readString(f).replaceAll("(?s)<!--.*?-->", "");
            // only top-level elements: skip the insides of style/array/plurals/declare-styleable
            text = text.replaceAll("(?s)(<(style|string-array|integer-array|array|plurals|declare-styleable)\\b[^>]*>).*?</\\2>", "$1");
            // In the pattern, string-array and integer-array must come before string and integer.
            // Otherwise \b would let "string" match the start of <string-array. Tags such as attr
            // and declare-styleable are not in the list, so pinned attr fields find no name.
            Matcher m = top.matcher(text);
            while (m.find()) {
                String tag = m.group(1), attrs = m.group(2);
                Matcher n = NAME_ATTR.matcher(attrs);
                if (!n.find()) continue;
                String t = tag.endsWith("array") ? "array" : tag.equals("plurals") ? "plurals" : tag;
                if (tag.equals("item")) {
                    Matcher ty = Pattern.compile("\\btype=\"([^\"]+)\"").matcher(attrs);
                    if (!ty.find()) continue;
                    t = ty.group(1);
                }
                // Keys are R field names with dots turned into underscores, while values keep the
                // real name. For example style Theme.App gives Theme_App -> Theme.App, because
                // <public> needs the real name.
                out.computeIfAbsent(t, k -> new HashMap<>()).put(n.group(1).replace('.', '_'), n.group(1));
            }
        }
        return out;
    }

    static void writePublic(Path res, Map<String, Map<String, Integer>> pinned, List<Lib> libs) throws IOException {
        Map<String, Map<String, String>> defined = definedResources(res);
        for (Lib l : libs) if (l.res != null)
            definedResources(l.res).forEach((t, m) -> m.forEach((k, v) -> defined.computeIfAbsent(t, x -> new HashMap<>()).putIfAbsent(k, v)));
        // Every pinned id is declared as an id item, together with each @id the app's res refers
        // to.
        Set<String> appIds = new TreeSet<>(pinned.getOrDefault("id", Map.of()).keySet());
        // app ids referenced by the app's own res (forward @id refs) are declared too
        if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = ID_REF.matcher(Files.readString(f));
                while (m.find()) appIds.add(m.group(1));
            }
        }
        // ids already declared as values in the app res must not be declared twice
        Map<String, Map<String, String>> appDefined = definedResources(res);
        appIds.removeAll(appDefined.getOrDefault("id", Map.of()).keySet());
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- generated by tools/AndroidBuild.java from R.java -->\n<resources>\n");
        for (String id : appIds) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        int count = 0;
        List<String> unpinned = new ArrayList<>();
        for (Map.Entry<String, Map<String, Integer>> t : pinned.entrySet()) {
            // Ids are published under their field name as written. Every other type needs a real
            // name defined in some res folder.
            Map<String, String> names = t.getKey().equals("id") ? null : defined.getOrDefault(t.getKey(), Map.of());
            for (Map.Entry<String, Integer> f : t.getValue().entrySet()) {
                String real = names == null ? f.getKey() : names.get(f.getKey());
                // A pinned field with no defined resource gets no <public> entry and is listed
                // instead, for example string/old_label.
                if (real == null) { unpinned.add(t.getKey() + "/" + f.getKey()); continue; }
                // The id is written as 8 hex digits; for example 2130837504 becomes 0x7f020000.
                sb.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t.getKey(), real, f.getValue()));
                count++;
            }
        }
        Files.writeString(res.resolve("values/zz_public.xml"), sb.append("</resources>\n").toString());
        Files.write(work.resolve("unpinned.txt"), unpinned);
        System.out.println("[android] pinned " + count + " R.java ids; " + unpinned.size()
                + " R.java fields have no resource yet (target/android/unpinned.txt)");
    }

    /** aapt's R.txt: "type/name" -> "int 0x..." or "int[] { ... }" value text. */
    static Map<String, String> readRTxt(Path rTxt) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            // Example: int string app_name 0x7f010000 gives string/app_name -> int 0x7f010000. A
            // styleable line keeps its whole { ... } list, since the split stops at 4 parts. Lines
            // with fewer than 4 parts are ignored.
            String[] p = line.split(" ", 4);
            if (p.length == 4) out.put(p[1] + "/" + p[2], p[0] + " " + p[3]);
        }
        return out;
    }

    static void checkPinned(Map<String, Map<String, Integer>> pinned, Map<String, String> symbols) {
        List<String> drift = new ArrayList<>();
        int checked = 0;
        for (Map.Entry<String, Map<String, Integer>> t : pinned.entrySet())
            for (Map.Entry<String, Integer> f : t.getValue().entrySet()) {
                String v = symbols.get(t.getKey() + "/" + f.getKey());
                // Fields that aapt did not produce, the unpinned ones, are skipped rather than
                // reported.
                if (v == null) continue;
                checked++;
                // Compared as text, so the pinned value is formatted the way R.txt writes it: int
                // followed by 0x and 8 lowercase hex digits.
                if (!v.equals("int " + String.format("0x%08x", f.getValue())))
                    drift.add("R." + t.getKey() + "." + f.getKey() + " is " + f.getValue() + " in R.java but " + v + " in aapt");
            }
        // All mismatches are reported at once. Because this runs before the stamp is written, aapt
        // reruns on the next build.
        if (!drift.isEmpty()) throw new IllegalStateException("R.java ids drifted:\n" + String.join("\n", drift));
        System.out.println("[android] " + checked + " R.java fields match aapt");
    }

    // ---------------------------------------------------------------- library R classes
    static void writeLibRClasses(List<Lib> libs, Map<String, String> symbols, Path out) throws IOException {
        // Libraries that share a package merge into one R class. TreeMaps keep the generated text
        // stable between runs.
        Map<String, Map<String, Map<String, String>>> byPkg = new TreeMap<>();
        for (Lib l : libs) {
            // The app package is skipped because its R.java is checked in and pinned.
            if (l.rTxt == null || l.pkg == null || l.pkg.equals(APP_PACKAGE)) continue;
            Map<String, Map<String, String>> types = byPkg.computeIfAbsent(l.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(l.rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 4) continue;
                // Names and types come from the library's own R.txt, but values come from the
                // app's aapt run. The library's own value is used only when aapt produced no such
                // symbol.
                String v = symbols.getOrDefault(p[1] + "/" + p[2], p[0] + " " + p[3]);
                types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], v);
            }
        }
        Set<Path> keep = new HashSet<>();
        for (Map.Entry<String, Map<String, Map<String, String>>> e : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + e.getKey() + ";\n\n/** Generated by tools/AndroidBuild.java. */\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> t : e.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String v = f.getValue();
                    // Example: int[] { 0x1, 0x2 } becomes int[] Foo = { 0x1, 0x2 }; and int
                    // 0x7f010000 becomes int name = 0x7f010000;.
                    if (v.startsWith("int[] ")) sb.append("    public static final int[] ").append(f.getKey()).append(" = ").append(v.substring(6)).append(";\n");
                    else sb.append("    public static final int ").append(f.getKey()).append(" = ").append(v.substring(4)).append(";\n");
                }
                sb.append("  }\n");
            }
            // For example androidx.appcompat goes to androidx/appcompat/R.java under out.
            Path file = out.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            // writeIfChanged leaves identical files untouched, so their timestamps do not change.
            writeIfChanged(file, sb.append("}\n").toString());
            keep.add(file);
        }
        try (Stream<Path> s = Files.walk(out)) {
            // Every file under out that was not written in this run is deleted, such as the R
            // class of an AAR that was removed.
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) if (!keep.contains(p)) Files.delete(p);
        }
    }

    // ---------------------------------------------------------------- helpers
    static void run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout and read fully before waitFor, so the process cannot block
        // on a full output pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // aapt v1 is chatty about libraries; show its errors only
        for (String line : output.split("\n"))
            if (rc != 0 || line.contains("rror")) System.out.println(line);
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + ")");
    }

    static void fingerprint(Path p, StringBuilder sb) throws IOException {
        // A missing path is still recorded, so its appearing or disappearing changes the
        // fingerprint.
        if (!Files.exists(p)) { sb.append(p).append(" -\n"); return; }
        try (Stream<Path> s = Files.walk(p)) {
            // The sorted walk gives a stable text. Files add their size and modification time in
            // milliseconds, and folders add only their path.
            for (Path f : s.sorted().collect(Collectors.toList()))
                if (Files.isRegularFile(f)) sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
                else sb.append(f).append("/\n");
        }
    }

    static void writeIfChanged(Path file, String text) throws IOException {
        // Equal content leaves the file and its timestamp unchanged.
        if (Files.exists(file) && Files.readString(file).equals(text)) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.collect(Collectors.toList())) {
                // The relative path goes through toString, so resolving works even if the two
                // paths use different file systems.
                Path d = to.resolve(from.relativize(p).toString());
                // The walk lists each folder before its contents, so folders exist before files
                // are copied into them.
                if (Files.isDirectory(p)) Files.createDirectories(d);
                else Files.copy(p, d, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order deletes the children before their folder, because Files.delete fails
            // on a folder that is not empty.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
