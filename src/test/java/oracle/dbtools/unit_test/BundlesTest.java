/*
 * Scans every .java file under src/main/java for message lookups on the known bundle classes and
 * checks that each key has a non-blank text in that class's .properties resource, which bundle
 * locates by package folder. A second test checks that the startup, teardown and validation
 * registries list the expected number of distinct, readable names, and that the validation names
 * map to distinct classes.
 */
package oracle.dbtools.unit_test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;

import org.junit.jupiter.api.Test;

/** Every message key the code looks up has a text, and the registries keyed by these texts don't collide. */
public class BundlesTest {
    /**
     * Group 1 is the bundle class and group 2 an upper-case key, written quoted or as a constant
     * of the same class; for example UiArb.format(UiArb.KEY_A, x) yields UiArb and KEY_A. Keys
     * built at run time are not matched.
     */
    private static final Pattern LOOKUP = Pattern.compile(
        "\\b(UtAddinArb|UiArb|UtRunnerArb|CreateWizArb|ValidationArb|StartupArb|TeardownArb|ManageObjectsArb|UserStrings|UtConfigArb)"
        + "\\.(?:getString|format|get)\\(\\s*(?:\\1\\.)?\"?([A-Z][A-Z0-9_]*)\"?\\s*[,)]");

    @Test
    public void everyLookedUpKeyHasText() throws Exception {
        Set<String> missing = new TreeSet<String>();
        int found = 0;
        List<Path> sources = new ArrayList<Path>();
        try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(sources::add);
        }
        for (Path source : sources) {
            Matcher m = LOOKUP.matcher(new String(Files.readAllBytes(source), "UTF-8"));
            while (m.find()) {
                found++;
                // The empty default makes an absent key and a blank text fail alike.
                if (bundle(m.group(1)).getProperty(m.group(2), "").trim().isEmpty()) {
                    missing.add(m.group(1) + "." + m.group(2) + " (" + source.getFileName() + ")");
                }
            }
        }
        // The floor stops a pattern or path that matches nothing from passing with an empty
        // missing set.
        assertTrue(found > 600, "lookups found: " + found);
        assertEquals(new TreeSet<String>(), missing);
    }

    @Test
    public void registriesListDistinctNames() {
        assertDistinct(StartupRegistry.getLovValues(), 3);
        assertDistinct(TearDownRegistry.getLovValues(), 4);
        assertDistinct(ValidationRegistry.getLovValues(), 7);
        Set<Class> classes = new HashSet<Class>();
        for (String name : ValidationRegistry.getLovValues()) {
            classes.add(ValidationRegistry.getClassFor(name));
        }
        assertEquals(7, classes.size());
    }

    private static void assertDistinct(List<String> names, int registered) {
        assertEquals(registered, new HashSet<String>(names).size(), names.toString());
        for (String name : names) {
            // A name made only of capitals and underscores looks like a key shown in place of its
            // text.
            assertTrue(name != null && !name.isEmpty() && !name.matches("[A-Z_]+"), names.toString());
        }
    }

    private static Properties bundle(String arb) throws Exception {
        // Any name not listed falls through to config/, the folder of UtConfigArb.
        String pkg = arb.equals("UtAddinArb") ? "" : arb.equals("UiArb") ? "editor/"
            : arb.equals("UtRunnerArb") ? "runner/" : arb.equals("CreateWizArb") ? "create_wizard/"
            : arb.equals("ValidationArb") ? "process_validation/" : arb.equals("StartupArb") ? "startup/"
            : arb.equals("TeardownArb") ? "teardown/" : arb.equals("ManageObjectsArb") ? "manage_objects/"
            : arb.equals("UserStrings") ? "manage_user/" : "config/";
        Properties p = new Properties();
        try (InputStream in = BundlesTest.class.getResourceAsStream("/oracle/dbtools/unit_test/" + pkg + arb + ".properties")) {
            p.load(in);
        }
        return p;
    }
}
