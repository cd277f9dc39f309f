/*
 * Runs the command-line tool twice in a child JVM. The first run selects PAY_TEST by name, and the
 * second selects a suite by id with a caller-chosen return id. Each run's printed lines and stored
 * results are checked. Before each child run, shutdown() closes the database in this JVM so the
 * child can open its file. For that reason, the repository and all fixtures are saved before the
 * first shutdown.
 */
package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.ADMIN;
import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;

import org.junit.jupiter.api.Test;

/** ./ututil -run -test|-suite prints the return id, status and message, and keeps the results. */
public class UtutilRunJobTest {
    @Test
    public void runTestAndSuiteFromCommandLine() throws Exception {
        RunFixture.repositoryWithDemo();
        UtTest pay = RunFixture.test("PAY_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200", "Wrong", "99");
        UtSuite suite = RunFixture.suite("PAY_SUITE", pay);
        shutdown();

        String out = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil", "-run", "-test", "-name", "PAY_TEST",
            "-repo", REPO, "-db", REPO, "-log", "3");
        // return id, status and message are the last three lines (log records may come before them)
        String[] lines = out.trim().split("\n");
        // With n lines, the return id is lines[n - 3], the status is lines[n - 2] and the message
        // is lines[n - 1].
        int n = lines.length;
        assertEquals("UT_ERROR", lines[n - 2], out);
        // The message names the test, then the failed implementation, then the expected value
        // against 13200.
        assertEquals("PAY_TEST failed: Wrong failed: Expected: 99, Received: 13200", lines[n - 1], out);
        // The printed return id is the UTR_ID of the stored test result.
        assertEquals("UT_ERROR", one(REPO, "select STATUS from UT_TEST_RESULTS where UTR_ID = '" + lines[n - 3] + "'"));
        assertEquals(List.of("Right UT_SUCCESS", "Wrong UT_ERROR"), RunFixture.implResults(pay));
        // The queries above used the repository from this JVM, so it is closed again before the
        // next child run.
        shutdown();

        out = UtTestSupport.runMain("oracle.ide.CommandLineMain", "ututil", "-run", "-suite", "-id", suite.getSid(),
            "-repo", REPO, "-db", REPO, "-return", "RUN-1", "-log", "1");
        // Only the status is required as the last line, whether or not other output comes before
        // it.
        assertTrue(out.trim().endsWith("\nUT_ERROR") || out.trim().equals("UT_ERROR"), out);
        // The id passed with -return becomes the UTSR_ID of the suite run.
        assertEquals("UT_ERROR", one(REPO, "select STATUS from UT_SUITE_RESULTS where UTSR_ID = 'RUN-1'"));
    }

    /** Closes the database in this JVM, so that the child JVM may open its file. */
    private static void shutdown() throws Exception {
        // Connects as ADMIN to issue SHUTDOWN. Try-with-resources then closes the statement and
        // the connection.
        try (Connection c = Connections.getInstance().getUniqueConnection(qualified(ADMIN));
             Statement s = c.createStatement()) {
            s.execute("SHUTDOWN");
        }
    }
}
