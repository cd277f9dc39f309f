/*
 * Checks what the Unit Test navigator shows after refreshes, using rows written straight into the
 * repository. The first test starts from empty Tests and Suites folders, adds a test, two suites
 * and a lookup datatype, then refreshes and checks each level of the tree by its path of labels.
 * The second test inserts one result row and checks the table that the Reports > Test runs node
 * opens.
 */
package oracle.dbtools.unit_test.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Unit Test navigator shows what the repository holds once refreshed (a refresh clicked
 * while the previous load still runs gives no duplicate rows).
 */
public class NavigatorBrowseTest {
    @BeforeAll
    public static void start() throws Exception {
        // Runs once, before either test, so both tests share one navigator and one repository.
        Nav.start();
    }

    @Test
    public void refreshShowsTestsSuitesAndLookups() throws Exception {
        // Both folders must start empty, so the lists expected after the refresh count only what
        // this test adds.
        Nav.expectChildren(List.of(), "Tests");
        Nav.expectChildren(List.of(), "Suites");

        String t1 = Nav.newTest("T1", "I1", "I2");
        String inner = Nav.newSuite("S2", new String[0]);
        Nav.newSuite("S1", new String[] {t1}, inner);
        // The bind names are the columns of the lookup row that mergeLookupDatatype writes;
        // TYPE_STRING NUMBER is the label expected later under Lookups > DEFAULT.
        Map<String, Object> binds = new HashMap<String, Object>();
        binds.put("ID", "DT1");
        binds.put("CAT_ID", "AAbcAAbc123123abab");
        binds.put("TYPE_ID", "2");
        binds.put("TYPE_STRING", "NUMBER");
        Nav.update("mergeLookupDatatype", binds);

        // This refresh passes an extra count argument; T1 is then expected exactly once, so a
        // duplicated row would fail the next check.
        Nav.command(2, "Refresh", "Tests");
        Nav.expectChildren(List.of("T1"), "Tests");
        Nav.expectChildren(List.of("I1", "I2"), "Tests", "T1");
        Nav.expectChildren(List.of("P_N", "RETURN"), "Tests", "T1", "I1");
        Nav.command("Refresh", "Suites");
        Nav.expectChildren(List.of("S1", "S2"), "Suites");
        // A suite node has two child folders, Suites and Tests, and S1 holds nested suite S2 and
        // test T1.
        Nav.expectChildren(List.of("Suites", "Tests"), "Suites", "S1");
        Nav.expectChildren(List.of("S2"), "Suites", "S1", "Suites");
        Nav.expectChildren(List.of("T1"), "Suites", "S1", "Tests");
        // Lookups is never refreshed here, yet the datatype merged above must already show under
        // DEFAULT.
        Nav.expectChildren(List.of("NUMBER"), "Lookups", "DEFAULT");
        assertEquals(Arrays.asList("Dynamic Value Queries", "Startups", "Teardowns", "Validations"),
            Nav.children("Library"));
    }

    /** A click on a report of the Reports folder shows its rows. */
    @Test
    public void reportShowsTheTestRuns() throws Exception {
        // The result row is written directly with SQL, so the report reads whatever the table
        // holds.
        UtTestSupport.sql(UtTestSupport.REPO,
            "insert into UT_TEST_RESULTS (UTR_ID, UT_ID, NAME, STATUS) values ('R1', 'X', 'T13', 'UT_SUCCESS')");
        assertEquals(List.of("Test runs"), Nav.children("Reports"));
        List<String> shown = new ArrayList<String>();
        // The queued handler runs on the window that the click opens: it records the first row's
        // two cells with their column headers and the row count, then disposes the window.
        UtTestSupport.answer(w -> {
            JTable table = UtTestSupport.find(w, JTable.class, t -> true);
            shown.add(table.getColumnName(0) + "=" + table.getValueAt(0, 0) + ", " + table.getColumnName(1) + "="
                + table.getValueAt(0, 1) + ", rows " + table.getRowCount());
            w.dispose();
        });
        UtTestSupport.clickNavigatorNode("Reports", "Test runs");
        // Exactly one entry shows that the handler ran once and that the report had one row.
        assertEquals(List.of("Test=T13, Status=UT_SUCCESS, rows 1"), shown);
    }
}
