/*
 * Runs the Unit Test repository menu jobs in a fixed order against one shared database and checks
 * their dialogs, tables and add-in state. The tests depend on each other: the first creates the
 * repository in the ADMIN schema, the middle ones use it, and the last ones deselect it, upgrade
 * it and drop it. Each job fires the IDE action on the event thread with its dialog answers
 * queued, then waits for an expected message or for the answers to be used. The helpers read
 * resource texts and the root folder labels of the navigator tree.
 */
package oracle.dbtools.unit_test.repository;

import static oracle.dbtools.unit_test.UtTestSupport.ADMIN;
import static oracle.dbtools.unit_test.UtTestSupport.all;
import static oracle.dbtools.unit_test.UtTestSupport.button;
import static oracle.dbtools.unit_test.UtTestSupport.choose;
import static oracle.dbtools.unit_test.UtTestSupport.click;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.seenSince;
import static oracle.dbtools.unit_test.UtTestSupport.sql;
import static oracle.dbtools.unit_test.UtTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.manage_user.UserPanel;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The Tools > Unit Test repository jobs, fired as the menu fires them, on one database: the repository
 * is selected and created in the ADMIN connection's schema, as a new user makes it, and the later jobs use it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RepositoryJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // The test home is prepared before the IDE starts.
        UtTestSupport.home();
        UtTestSupport.startIde();
    }

    @Test
    @Order(1)
    public void selectOffersToCreateMissingRepository() throws Exception {
        // The OK and Yes answers lead to the create path; the second dialog seen must be the
        // no-repository question.
        List<String> seen = job("DefaultUTRepository", text("CREATE_REPO_TASK_SUCCEEDED"), click("OK"), click("Yes"));
        assertTrue(seen.get(1).contains(text("NO_REPO_QUERY")), seen.toString());
        assertEquals("20", one(ADMIN, "select VALUE from UT_METADATA where NAME = 'VERSION'"));
        // The tree fills in asynchronously, so the test waits for all five root folders before
        // comparing labels.
        waitFor("folders", () -> folders().size() == 5);
        assertEquals(Arrays.asList(text("MAIN_REPORT"), text("MAIN_TEST"), text("MAIN_SUITE"), text("MAIN_LIBRARY"),
            text("LOOKUPS")), folders());
        assertEquals(UtTestSupport.qualified(ADMIN), UtAddin.getConfig().getRepository());
    }

    @Test
    @Order(2)
    public void manageUsersGrantsAndRevokesRoles() throws Exception {
        // OTHER is a plain repository user that the panels move between lists.
        UtTestSupport.createRepositoryUser("OTHER");
        // Synchronized because the dialog handler adds to the list while the test thread polls its
        // size.
        List<String> roles = java.util.Collections.synchronizedList(new ArrayList<String>());
        Consumer<Window> dialog = w -> {
            List<UserPanel> panels = new ArrayList<UserPanel>();
            all(w).stream().filter(c -> c instanceof UserPanel).forEach(c -> panels.add((UserPanel)c));
            // Expected traces: after > on the first panel OTHER holds both roles, after < on it
            // only UT_REPO_ADMINISTRATOR, and after < on the second panel no UT role, so listagg
            // gives null and String.valueOf turns it into "null".
            move(panels.get(0), ">", roles);
            move(panels.get(0), "<", roles);
            move(panels.get(1), "<", roles);
            button(w, "Close").doClick();
        };
        job("ManageUsers", null, click("OK"), dialog);
        waitFor("grants", () -> roles.size() == 3);
        assertEquals(Arrays.asList("UT_REPO_ADMINISTRATOR,UT_REPO_USER", "UT_REPO_ADMINISTRATOR", "null"), roles);
    }

    /** Moves OTHER to the other list of the panel with the button of the command, noting OTHER's roles. */
    private static void move(UserPanel panel, String command, List<String> roles) {
        List<JList<?>> lists = new ArrayList<JList<?>>();
        all(panel).stream().filter(c -> c instanceof JList).forEach(c -> lists.add((JList<?>)c));
        // The first list is the source for > and the second for <; OTHER is selected there before
        // the button is clicked.
        lists.get(command.equals(">") ? 0 : 1).setSelectedValue("OTHER", false);
        UtTestSupport.find(panel, AbstractButton.class, b -> command.equals(b.getActionCommand())).doClick();
        try {
            roles.add(String.valueOf(one(ADMIN, "select listagg(GRANTED_ROLE, ',') within group (order by GRANTED_ROLE)"
                + " from DBA_ROLE_PRIVS where GRANTEE = 'OTHER' and GRANTED_ROLE like 'UT%'")));
        } catch (Exception e) {
            roles.add(e.toString());
        }
    }

    @Test
    @Order(3)
    public void createRefusesAnUpToDateRepository() throws Exception {
        List<String> seen = job("CreateUTRepository", text("REPO_MUST_NOT_EXIST"));
        // Only the refusal dialog appears, since the repository from the first test is up to date.
        assertEquals(1, seen.size(), seen.toString());
    }

    @Test
    @Order(4)
    public void shareShowAndUnshare() throws Exception {
        job("ShowShared", text("NO_SHARED_REPO"));
        job("CreateSynonyms", text("CREATE_SYNS_TASK_SUCCEEDED"));
        String synonyms = "select count(*) from ALL_SYNONYMS where OWNER = 'PUBLIC' and TABLE_OWNER = 'SYSTEM'";
        // Counts public synonyms that point into SYSTEM's schema; the create job makes 24 of them
        // and the drop job removes them all.
        assertEquals("24", one(ADMIN, synonyms));
        job("ShowShared", UtAddinArb.format("SHARED_REPO_ACCESS_SHARED", "SYSTEM"));
        job("DropSynonyms", text("DROP_SYNS_TASK_SUCCEEDED"));
        assertEquals("0", one(ADMIN, synonyms));
    }

    @Test
    @Order(5)
    public void purgeResultsBeforeADateThenAll() throws Exception {
        // OLD rows are dated 2000 and NEW is dated tomorrow, so purging older results removes both
        // OLD rows and keeps NEW.
        sql(ADMIN, "insert into UT_TEST_RESULTS (UTR_ID, RUN_DATE) values ('OLD', DATE '2000-01-01')",
            "insert into UT_TEST_RESULTS (UTR_ID, RUN_DATE) values ('NEW', SYSDATE + 1)",
            "insert into UT_SUITE_RESULTS (UTSR_ID, RUN_DATE) values ('OLD', DATE '2000-01-01')");
        job("PurgeUTResults", null, w -> {
            button(w, "Results older").doClick();
            button(w, "OK").doClick();
        });
        // listagg over both result tables gives null once both are empty.
        String left = "select listagg(UTR_ID) from (select UTR_ID from UT_TEST_RESULTS union all select UTSR_ID"
            + " from UT_SUITE_RESULTS)";
        waitFor("purge before", () -> "NEW".equals(one(ADMIN, left)));
        // Clicking OK alone, without the older-results choice, purges every row.
        job("PurgeUTResults", null, click("OK"));
        waitFor("purge all", () -> one(ADMIN, left) == null);
    }

    @Test
    @Order(6)
    public void purgeRepositoryEmptiesIt() throws Exception {
        sql(ADMIN, "insert into UT_TEST (UT_ID, NAME) values ('T1', 'T1')");
        job("PurgeUTRepository", text("PURGE_REPO_TASK_SUCCEEDED"), click("Yes"));
        assertEquals("0", one(ADMIN, "select count(*) from UT_TEST"));
        // The purge empties the tests but keeps the DEFAULT lookup category, and the repository
        // stays open.
        assertEquals("DEFAULT", one(ADMIN, "select NAME from UT_LOOKUP_CATEGORIES"));
        assertTrue(UtAddin.isRepositoryOpen());
    }

    @Test
    @Order(7)
    public void createDemoRefusesRepositoryOwnerAndBuildsDemo() throws Exception {
        // Choosing the repository owner is refused with the REPOS_USER message; OK closes it.
        job("CreateDemo", text("REPOS_USER"), click("OK"));
        sql(ADMIN, "CREATE USER DEMO IDENTIFIED BY demo");
        UtTestSupport.addConnection("DEMO", "DEMO", "demo");
        job("CreateDemo", text("CREATE_DEMO_TASK_SUCCEEDED"), choose("DEMO", "OK"));
        assertEquals("4", one("DEMO", "select count(*) from UT_DEMO_EMPLOYEES"));
        // compareTo is used so that a value such as 13200.0 still matches, since equals would
        // compare scale too.
        assertEquals(0, new BigDecimal("13200").compareTo(
            new BigDecimal(one("DEMO", "select UT_DEMO_ANNUAL_PAY(1000, 0.1) from dual"))));
    }

    @Test
    @Order(8)
    public void deselectClosesRepository() throws Exception {
        job("UnsetUTRepository", null);
        waitFor("closed", () -> !UtAddin.isRepositoryOpen());
        // With no repository the tree shows only the connect-repository label.
        waitFor("cleared tree", () -> folders().equals(Arrays.asList(text("CONNECT_REPO"))));
    }

    @Test
    @Order(9)
    public void cancelledChooserSelectsNothing() throws Exception {
        List<String> seen = job("DefaultUTRepository", null, click("Cancel"));
        // Cancel closes the chooser, so only one dialog is seen.
        assertEquals(1, seen.size(), seen.toString());
        assertFalse(UtAddin.isRepositoryOpen());
    }

    @Test
    @Order(10)
    public void selectOffersUpgradeOfOldVersion() throws Exception {
        // Setting the version back to 10 makes select offer the upgrade; after Yes the version is
        // 20 again.
        sql(ADMIN, "update UT_METADATA set VALUE = '10' where NAME = 'VERSION'");
        List<String> seen = job("DefaultUTRepository", text("CREATE_REPO_TASK_SUCCEEDED"), click("OK"), click("Yes"));
        assertTrue(seen.get(1).contains(text("BAD_VERSION_QUERY")), seen.toString());
        assertEquals("20", one(ADMIN, "select VALUE from UT_METADATA where NAME = 'VERSION'"));
    }

    @Test
    @Order(11)
    public void dropRemovesRepositoryTables() throws Exception {
        job("DropUTRepository", text("DROP_REPO_TASK_SUCCEEDED"), click("Yes"));
        assertEquals("0", one(ADMIN, "select count(*) from USER_TABLES where TABLE_NAME like 'UT%'"));
        // Besides the tables, the repository check on the manager's connection must also report no
        // repository.
        assertFalse(RepositoryManager.doesRepositoryExist(UtAddin.getRepositoryManager().getConnection()));
    }

    // ---- helpers ----

    private static String text(String key) {
        // Reads the add-in's resource text for the key, so the checks follow the shown wording.
        return UtAddinArb.getString(key);
    }

    /**
     * Fires the menu command with the robot's answers queued; waits for a dialog showing the expected
     * text, or (null) for the answers to be taken. The texts of the dialogs seen since.
     */
    @SafeVarargs
    private static List<String> job(String command, String expect, Consumer<Window>... answers) throws Exception {
        // The mark is taken before anything is queued, so dialogs from earlier jobs are left out
        // of the result.
        int from = UtTestSupport.SEEN.size();
        UtTestSupport.answer(answers);
        IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(command), null, null);
        // invokeLater returns at once, so this thread stays free to wait while the action's modal
        // dialogs are answered on the event thread.
        SwingUtilities.invokeLater(() -> action.actionPerformed(null));
        if (expect != null) {
            waitFor(expect, () -> seenSince(from).stream().anyMatch(s -> s.contains(expect)));
        } else {
            waitFor("answers", () -> UtTestSupport.pendingAnswers() == 0);
            // Once the last answer is used the job may still be running, so this pause gives it
            // time to finish.
            Thread.sleep(1000);
        }
        return seenSince(from);
    }

    /**
     * Labels of the root folder's children, in tree order.
     */
    private static List<String> folders() {
        List<String> labels = new ArrayList<String>();
        for (Iterator<Element> it = RootFolder.getInstance().getChildren(); it.hasNext(); ) {
            labels.add(it.next().getShortLabel());
        }
        return labels;
    }
}
