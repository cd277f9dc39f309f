/*
 * Builds a repository with the demo pay function and a test whose "Wrong" implementation expects
 * 99, starts the IDE, and debugs that implementation from the navigator. The text caught from the
 * first dialog must show the call, the bound salary and the failure. The implementation results
 * table must stay empty, because debugging records nothing.
 */
package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.dbtools.unit_test.UtTestSupport;

import org.junit.jupiter.api.Test;

/** Debugging one implementation shows the call, its binds and the outcome, and saves nothing. */
public class DebugImplJobTest {
    @Test
    public void debugFromNavigator() throws Exception {
        RunFixture.repositoryWithDemo();
        RunFixture.test("PAY_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200", "Wrong", "99");
        UtTestSupport.startIde();

        // The answer is set up before the menu click, so it is already in place when the debug
        // dialog opens.
        UtTestSupport.answer(click("Close"));
        UtTestSupport.clickNavigatorMenu("Debug Implementation", "Tests", "PAY_TEST", "Wrong");
        // The supplier yields null until SEEN holds an entry, and then yields the first text
        // captured.
        String shown = UtTestSupport.waitFor("the debug dialog",
            () -> UtTestSupport.SEEN.isEmpty() ? null : UtTestSupport.SEEN.get(0));
        assertTrue(shown.startsWith("Wrong: "), shown);
        assertTrue(shown.contains("{? = call \"UT_REPO\".\"UT_DEMO_ANNUAL_PAY\"(?, ?)}"), shown);
        assertTrue(shown.contains("P_SALARY IN NUMBER = 1000"), shown);
        // 13200 comes from the fixture inputs: 1000 * 12 * (1 + 0.1). That differs from the
        // expected 99, so the implementation is reported as a failure.
        assertTrue(shown.contains("Failure\nReturn Value : Expected: 99, Received: 13200"), shown);
        // A count of zero shows the debug run saved no implementation result rows.
        assertEquals("0", UtTestSupport.one(UtTestSupport.REPO, "select count(*) from UT_TEST_IMPL_RESULTS"));
    }
}
