/*
 * Drives the Library and Lookups parts of the navigator through their context commands and checks
 * both the tree and the repository tables. Each step first queues answers for the dialogs the
 * command will open, then fires the command on a path of node labels. The name dialogs are
 * answered with a rejected name first, so the validation messages collected in UtTestSupport.SEEN
 * can be checked. A library item that a test uses must survive a delete, and lookup datatypes are
 * deleted before their category.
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

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Library items and lookups in the navigator. */
public class NavigatorLibraryTest {
    private static final String REPO = UtTestSupport.REPO;
    /**
     * Path of labels to the folder that holds user startup items; path() appends an item name to
     * it.
     */
    private static final String[] STARTUPS = {"Library", "Startups", "User PL/SQL Code"};

    @BeforeAll
    public static void start() throws Exception {
        Nav.start();
    }

    @Test
    public void addRenameCopyAndDeleteLibraryItems() throws Exception {
        // Three answers for one Add: an empty name brings up an error dialog, OK closes it, and
        // the prompt is answered again with LS1.
        answer(type("", "OK"), click("OK"), type("LS1", "OK"));
        Nav.command("Add Startup...", STARTUPS);
        Nav.shows(true, "LS1", STARTUPS);
        // Keeping the current name LS1 is refused as a duplicate; OK closes that message before
        // the real new name is typed.
        answer(type("LS1", "OK"), click("OK"), type("LS1 renamed", "OK"));
        Nav.command("Rename Startup...", path("LS1"));
        Nav.shows(true, "LS1 renamed", STARTUPS);
        // SEEN holds the texts of all dialogs seen so far, so the validation messages from both
        // the add and the rename are checked here.
        String seen = String.join("\n", UtTestSupport.SEEN);
        assertTrue(seen.contains("Missing Name: Enter a name."), seen);
        assertTrue(seen.contains("Duplicate Name: This name is already in use."), seen);
        answer(type("LS1 copy", "OK"));
        Nav.command("Copy Startup...", path("LS1 renamed"));
        Nav.shows(true, "LS1 copy", STARTUPS);
        answer(click("Yes"));
        Nav.command("Delete Startup", path("LS1 copy"));
        Nav.shows(false, "LS1 copy", STARTUPS);
        // listagg over every name starting with LS1 returns only LS1 renamed, so the old name is
        // gone and the copy was deleted.
        assertEquals("LS1 renamed", one(REPO, "select listagg(LIB_STARTUP_NAME, ',') from UT_LIB_STARTUPS"
            + " where LIB_STARTUP_NAME like 'LS1%'"));
    }

    @Test
    public void libraryItemInUseIsNotDeleted() throws Exception {
        answer(type("LS2", "OK"));
        Nav.command("Add Startup...", STARTUPS);
        Nav.shows(true, "LS2", STARTUPS);
        // These binds link LS2 to the startup list of the new test T27; UT_SID stays null because
        // the owner is a test, not a suite.
        Map<String, Object> binds = new HashMap<String, Object>();
        binds.put("STARTUP_ID", "ST2");
        binds.put("UT_ID", Nav.newTest("T27", "I1"));
        binds.put("UT_SID", null);
        binds.put("INDEX_NO", 0);
        binds.put("LIB_STARTUP_ID", one(REPO, "select LIB_STARTUP_ID from UT_LIB_STARTUPS where LIB_STARTUP_NAME = 'LS2'"));
        binds.put("STARTUP", null);
        Nav.update("mergeStartup", binds);
        // Yes confirms the delete, and OK closes the in-use message that refuses it.
        answer(click("Yes"), click("OK"));
        Nav.command("Delete Startup", path("LS2"));
        String seen = String.join("\n", UtTestSupport.SEEN);
        assertTrue(seen.contains("Library Item in Use: This library item is used by tests or suites"), seen);
        // The row is still there after the refused delete.
        assertEquals("1", one(REPO, "select count(*) from UT_LIB_STARTUPS where LIB_STARTUP_NAME = 'LS2'"));
        Nav.shows(true, "LS2", STARTUPS);
    }

    @Test
    public void lookupCategoriesAndDatatypes() throws Exception {
        // DEFAULT already exists and is refused as a duplicate, an empty name is refused next, and
        // each refusal is closed with OK before C29 is accepted.
        answer(type("DEFAULT", "OK"), click("OK"), type("", "OK"), click("OK"), type("C29", "OK"));
        Nav.command("Add Category...", "Lookups");
        Nav.shows(true, "C29", "Lookups");
        String seen = String.join("\n", UtTestSupport.SEEN);
        assertTrue(seen.contains("Duplicate Name: This name is already in use."), seen);
        assertTrue(seen.contains("Enter a category name."), seen);
        // The data type dialog is answered by selecting the NUMBER entry in its first combo box
        // and clicking OK.
        answer(w -> {
            JComboBox<?> types = find(w, JComboBox.class, c -> true);
            for (int i = 0; i < types.getItemCount(); i++) {
                if ("NUMBER".equals(String.valueOf(types.getItemAt(i)))) {
                    types.setSelectedIndex(i);
                }
            }
            button(w, "OK").doClick();
        });
        Nav.command("Add Data Type...", "Lookups", "C29");
        Nav.shows(true, "NUMBER", "Lookups", "C29");
        answer(type("C29 renamed", "OK"));
        Nav.command("Rename Category...", "Lookups", "C29");
        Nav.shows(true, "C29 renamed", "Lookups");
        answer(click("Yes"));
        // The datatype is deleted before its category, so the category is empty when it goes.
        Nav.command("Delete Data Type", "Lookups", "C29 renamed", "NUMBER");
        Nav.shows(false, "NUMBER", "Lookups", "C29 renamed");
        answer(click("Yes"));
        Nav.command("Delete Category", "Lookups", "C29 renamed");
        Nav.shows(false, "C29 renamed", "Lookups");
        // After the delete only DEFAULT is left in the categories table.
        assertEquals("DEFAULT", one(REPO, "select listagg(NAME, ',') from UT_LOOKUP_CATEGORIES"));
    }

    /**
     * Builds the four-label path to a startup item from STARTUPS, for example LS1 under Library >
     * Startups > User PL/SQL Code.
     */
    private static String[] path(String item) {
        return new String[] {STARTUPS[0], STARTUPS[1], STARTUPS[2], item};
    }
}
