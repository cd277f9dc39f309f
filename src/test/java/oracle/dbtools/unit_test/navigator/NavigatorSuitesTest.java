/*
 * Checks suite handling in the navigator: adding, renaming and deleting a suite, and adding and
 * removing its tests and nested suites. Each command runs with its dialog answers queued
 * beforehand; name dialogs first get a rejected name, and the picker dialog gets a list selection
 * made by pick(). Results are checked in the tree and then in the UT_SUITE and UT_SUITE_ITEMS
 * tables.
 */
package oracle.dbtools.unit_test.navigator;

import static oracle.dbtools.unit_test.UtTestSupport.answer;
import static oracle.dbtools.unit_test.UtTestSupport.button;
import static oracle.dbtools.unit_test.UtTestSupport.click;
import static oracle.dbtools.unit_test.UtTestSupport.find;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.util.function.Consumer;

import javax.swing.JList;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Suites in the navigator: create / rename / delete, add and remove tests and nested suites. */
public class NavigatorSuitesTest {
    private static final String REPO = UtTestSupport.REPO;

    @BeforeAll
    public static void start() throws Exception {
        Nav.start();
    }

    @Test
    public void createRenameAndDeleteASuite() throws Exception {
        // An empty name is refused first, OK closes the error, and S23 is then accepted.
        answer(type("", "OK"), click("OK"), type("S23", "OK"));
        Nav.command("Add Suite...", "Suites");
        Nav.shows(true, "S23", "Suites");
        answer(type("S23", "OK"), click("OK"), type("S23 renamed", "OK"));
        Nav.command("Rename Suite...", "Suites", "S23");
        Nav.shows(true, "S23 renamed", "Suites");
        // The old label must be gone too, so the rename replaced the node instead of adding one.
        Nav.shows(false, "S23", "Suites");
        String seen = String.join("\n", UtTestSupport.SEEN);
        assertTrue(seen.contains("Missing Name: Enter a name."), seen);
        assertTrue(seen.contains("Duplicate Name: This name is already in use."), seen);
        answer(click("Yes"));
        Nav.command("Delete Suite", "Suites", "S23 renamed");
        Nav.shows(false, "S23 renamed", "Suites");
        // The like pattern covers both S23 and S23 renamed.
        assertEquals("0", one(REPO, "select count(*) from UT_SUITE where NAME like 'S23%'"));
    }

    @Test
    public void addAndRemoveTestsAndNestedSuites() throws Exception {
        Nav.newTest("T24", "I1");
        Nav.newSuite("S24", new String[0]);
        Nav.newSuite("S24 inner", new String[0]);
        // The suites were made outside the navigator, so a refresh is needed before their nodes
        // can be found.
        Nav.command("Refresh", "Suites");
        answer(pick("T24"));
        Nav.command("Add Test...", "Suites", "S24", "Tests");
        Nav.shows(true, "T24", "Suites", "S24", "Tests");
        answer(pick("S24 inner"));
        Nav.command("Add Suite...", "Suites", "S24", "Suites");
        Nav.shows(true, "S24 inner", "Suites", "S24", "Suites");

        // Removal needs no answers; it takes the item out of the suite but does not delete the
        // test or the suite themselves.
        Nav.command("Remove Test", "Suites", "S24", "Tests", "T24");
        Nav.shows(false, "T24", "Suites", "S24", "Tests");
        Nav.command("Remove Suite", "Suites", "S24", "Suites", "S24 inner");
        Nav.shows(false, "S24 inner", "Suites", "S24", "Suites");
        // The count covers the whole table, so it holds only while no other suite items exist in
        // this repository.
        assertEquals("0", one(REPO, "select count(*) from UT_SUITE_ITEMS"));
    }

    /** Selects the item in the picker's list and clicks OK. */
    private static Consumer<Window> pick(String item) {
        // Only a showing JList qualifies, so a list hidden in the same window is not picked.
        return w -> {
            find(w, JList.class, l -> l.isShowing()).setSelectedValue(item, false);
            button(w, "OK").doClick();
        };
    }
}
