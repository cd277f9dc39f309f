package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.editor.ResultsTreeNode;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;
import oracle.ide.Ide;
import oracle.ide.controls.JTreeTable;

/**
 * Shared steps of the run tests: a repository holding the demo function, tests and suites saved
 * through the project's own classes, and the Results tab.
 */
final class RunFixture {
    /** The demo function of repository/testSchema.sql: (1000, 0.1) gives 13200. */
    static final String PAY = "create or replace function UT_DEMO_ANNUAL_PAY (P_SALARY in number,"
        + " P_COMMISSION_PCT in number) return number\nis\nbegin\n"
        + "  return P_SALARY * 12 * (1 + nvl(P_COMMISSION_PCT, 0));\nend;\n/";

    /**
     * Only static steps, so no instances.
     */
    private RunFixture() {
    }

    /** A new repository, current, with the demo function in the repository user's schema. */
    static void repositoryWithDemo() throws Exception {
        UtTestSupport.openNewRepository();
        UtTestSupport.sql(REPO, PAY);
        // The repository user's connection is also set as the data type connection.
        UtAddin.getDataTypeConnectionProvider().setDataTypeConnectionQualName(qualified(REPO));
    }

    /**
     * Saves a test of the function with inputs P_SALARY 1000 and P_COMMISSION_PCT 0.1, and one
     * implementation per name/expected pair: a return value, or "EXCEPTION" for any error.
     */
    static UtTest test(String name, String function, String... implExpected) throws Exception {
        // A test of a FUNCTION in the repository user's schema.
        UtTest t = new UtTest(name, function, null, "FUNCTION", REPO, null, qualified(REPO));
        // implExpected holds name and expected pairs. An odd count fails when reading the missing
        // expected value.
        for (int i = 0; i < implExpected.length; i += 2) {
            t.createTestImpl(implExpected[i], null, null);
            UtTestImpl impl = t.getImpl(implExpected[i]);
            for (UtTestImplArgs arg : impl.getParameters().values()) {
                // The argument without a name is the return value. "EXCEPTION" expects any error
                // code and leaves the return value unchecked.
                if (arg.getName() == null && implExpected[i + 1].equals("EXCEPTION")) {
                    impl.setExpectedStatus("EXCEPTION");
                    impl.setExpectedErrorCode("ANY");
                    arg.setTestOutVal(false);
                } else if (arg.getName() == null) {
                    arg.setResult(implExpected[i + 1]);
                    arg.setTestOutVal(true);
                } else {
                    // Every named argument other than P_SALARY gets 0.1, so this fits only the
                    // demo function's two parameters.
                    arg.setInput(arg.getName().equals("P_SALARY") ? "1000" : "0.1");
                }
            }
        }
        t.save(true);
        // Reloaded by id so the caller holds what was saved, not the object being built.
        return new UtTest(t.getId());
    }

    /** Saves a suite holding the tests and nested suites (each item runs its startups and teardowns). */
    static UtSuite suite(String name, Object... items) throws Exception {
        UtSuite suite = UtTestSupport.newSuite(name);
        for (Object item : items) {
            // Anything that is not a UtTest is cast to UtSuite; any other type throws
            // ClassCastException.
            suite.addItem(item instanceof UtTest ? suite.new SuiteItem(((UtTest) item).getId(), null, true, true)
                : suite.new SuiteItem(null, ((UtSuite) item).getSid(), true, true));
        }
        suite.save(true);
        return new UtSuite(suite.getSid());
    }

    /** "NAME STATUS" of each implementation result of the latest run of a test, in name order. */
    static List<String> implResults(UtTest test) throws Exception {
        // Runs still at UT_RUNNING are skipped, and the newest finished run is ordered first.
        String utr = UtTestSupport.one(REPO, "select UTR_ID from UT_TEST_RESULTS where UT_ID = '" + test.getId()
            + "' and STATUS <> 'UT_RUNNING' order by RUN_DATE desc");
        List<String> list = new ArrayList<String>();
        for (UtTestImpl impl : test.getImpls()) {
            list.add(impl.getName() + " " + UtTestSupport.one(REPO, "select STATUS from UT_TEST_IMPL_RESULTS"
                + " where UTR_ID = '" + utr + "' and NAME = '" + impl.getName() + "'"));
        }
        return list;
    }

    /** "name: status" of every row of the Results tab of the open editor. */
    static List<String> resultsTab() throws Exception {
        List<String> rows = new ArrayList<String>();
        // The tree is read on the event thread; invokeAndWait returns only after the rows are
        // filled.
        SwingUtilities.invokeAndWait(() -> {
            // This takes the first JTreeTable found in the main window.
            JTreeTable table = UtTestSupport.find(Ide.getMainWindow().getRootPane(), JTreeTable.class, t -> true);
            Object root = table.getTree().getModel().getRoot();
            // The preorder walk includes the root, so the root's row comes first.
            for (Object node : Collections.list(((DefaultMutableTreeNode) root).preorderEnumeration())) {
                ResultsTreeNode r = (ResultsTreeNode) node;
                rows.add(r.getName() + ": " + r.getStatusDisplayValue());
            }
        });
        return rows;
    }
}
