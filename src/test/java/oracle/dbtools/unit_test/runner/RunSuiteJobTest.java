/*
 * Saves GOOD_TEST and PAY_TEST, puts PAY_TEST in suite INNER, and nests INNER in OUTER after
 * GOOD_TEST. It then runs OUTER from the navigator and checks the result tables and the Results
 * tab. Item results link the outer run to GOOD_TEST's run at sequence 0 and to INNER's nested
 * suite run at sequence 1. The error from the "Wrong" implementation rises through INNER to OUTER.
 */
package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;

import org.junit.jupiter.api.Test;

/**
 * A suite holding a passing test and a nested suite whose test fails is run from the
 * navigator; the nested suite and the suite report the error, and the runs are linked.
 */
public class RunSuiteJobTest {
    @Test
    public void runSuiteWithNestedSuite() throws Exception {
        RunFixture.repositoryWithDemo();
        UtTest good = RunFixture.test("GOOD_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200");
        UtTest pay = RunFixture.test("PAY_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200", "Wrong", "99");
        UtSuite inner = RunFixture.suite("INNER", pay);
        UtSuite outer = RunFixture.suite("OUTER", good, inner);
        UtTestSupport.startIde();

        UtTestSupport.clickNavigatorMenu("Run Suite", "Suites", "OUTER");
        // Waits until OUTER's run has left UT_RUNNING and yields its UTSR_ID.
        String outerRun = UtTestSupport.waitFor("the suite run", () -> one(REPO,
            "select UTSR_ID from UT_SUITE_RESULTS where UT_SID = '" + outer.getSid() + "' and STATUS <> 'UT_RUNNING'"));
        assertEquals("UT_ERROR", one(REPO, "select STATUS from UT_SUITE_RESULTS where UTSR_ID = '" + outerRun + "'"));
        // INNER is looked up by suite id, which works because this fresh repository holds only one
        // run of it.
        assertEquals("UT_ERROR", one(REPO, "select STATUS from UT_SUITE_RESULTS where UT_SID = '" + inner.getSid() + "'"));
        // Sequence 0 is GOOD_TEST, the first item passed to RunFixture.suite.
        assertEquals("UT_SUCCESS", one(REPO, "select r.STATUS from UT_SUITE_ITEM_RESULTS i join UT_TEST_RESULTS r"
            + " on r.UTR_ID = i.UTR_ID where i.UTSR_ID = '" + outerRun + "' and i.SEQUENCE = 0"));
        // Follows UTR_NSID from the outer item to INNER's run, then INNER's item to PAY_TEST's
        // test run, which failed on "Wrong".
        assertEquals("UT_ERROR", one(REPO, "select r.STATUS from UT_SUITE_ITEM_RESULTS i join UT_SUITE_RESULTS n"
            + " on n.UTSR_ID = i.UTR_NSID join UT_SUITE_ITEM_RESULTS j on j.UTSR_ID = n.UTSR_ID"
            + " join UT_TEST_RESULTS r on r.UTR_ID = j.UTR_ID where i.UTSR_ID = '" + outerRun + "' and i.SEQUENCE = 1"));
        assertEquals(List.of("Right UT_SUCCESS", "Wrong UT_ERROR"), RunFixture.implResults(pay));

        // Waits until the tree holds more than one node, then reads the tab again to get the full
        // list.
        List<String> tab = UtTestSupport.waitFor("the Results tab",
            () -> RunFixture.resultsTab().size() > 1 ? RunFixture.resultsTab() : null);
        assertTrue(tab.contains("INNER: Failure") && tab.contains("UT_REPO: GOOD_TEST: Success"), tab.toString());
    }
}
