package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.QueryReturningRows;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.PlSqlStartup;
import oracle.dbtools.unit_test.startup.TableCopyStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TableDropTeardown;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UtUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules a run rests on, through the runner as the command line calls it. */
public class RunRulesTest {
    @BeforeAll
    public static void repository() throws Exception {
        RunFixture.repositoryWithDemo();
    }

    private static StatusObject run(UtTest test) {
        return new Runner(UtUtils.getRunnerConnection(qualified(REPO))).executeTestCMD(new UtTest(test.getId()),
            null, true, true);
    }

    private static <T extends ICodeHook> T hook(T hook, String root, String... elements) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (int i = 0; i < elements.length; i += 2) {
            xml.append('<').append(elements[i]).append("><![CDATA[").append(elements[i + 1]).append("]]></")
                .append(elements[i]).append('>');
        }
        hook.loadFromXml(xml.append("</").append(root).append('>').toString());
        return hook;
    }

    @Test
    public void expectedExceptionPassesAndUnexpectedOneFails() throws Exception {
        UtTestSupport.sql(REPO, "create function UT_DEMO_RAISE (P_SALARY in number, P_COMMISSION_PCT in number)"
            + " return number is begin return P_SALARY / (P_COMMISSION_PCT - 0.1); end;");
        UtTest test = RunFixture.test("RAISE_TEST", "UT_DEMO_RAISE", "Raises", "EXCEPTION", "Returns", "1");
        assertEquals("UT_ERROR", run(test).getStatus());
        assertEquals(List.of("Raises UT_SUCCESS", "Returns UT_ERROR"), RunFixture.implResults(test));
    }

    @Test
    public void failingStartupMarksTheImplementationAsError() throws Exception {
        UtTest test = RunFixture.test("STARTUP_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200");
        test.setStartupCodeHooks(List.<IStartup>of(hook(new PlSqlStartup(), "startup", "code",
            "insert into UT_NO_SUCH_TABLE values (1)")));
        test.save(true);
        StatusObject status = run(test);
        assertEquals("UT_ERROR", status.getStatus());
        assertEquals("UT_ERROR null", one(REPO, "select STARTUP_STATUS || ' ' || NVL(OP_CALL_STATUS, 'null')"
            + " from UT_TEST_IMPL_RESULTS where UTR_ID = '" + status.getReturn() + "'"));
        assertEquals(List.of("Right UT_ERROR"), RunFixture.implResults(test));
    }

    @Test
    public void tableCopyStartupValidationAndDropTeardownRun() throws Exception {
        UtTestSupport.sql(REPO, "create table UT_DEMO_EMPLOYEES (EMP_ID number(6) primary key, SALARY number(10,2))",
            "insert into UT_DEMO_EMPLOYEES values (1, 5000)");
        UtTest test = RunFixture.test("HOOK_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200");
        test.setStartupCodeHooks(List.<IStartup>of(hook(new TableCopyStartup(), "startup", "source",
            "UT_DEMO_EMPLOYEES", "predicate", "", "temp", "\"TMP$UT_REPO\"")));
        test.setTeardownCodeHooks(List.<ITeardown>of(hook(new TableDropTeardown(), "teardown", "target",
            "\"TMP$UT_REPO\"")));
        UtTestImpl impl = test.getImpl("Right");
        impl.setValidationCodeHooks(List.<IValidation>of(hook(new QueryReturningRows(), "validation", "code",
            "select SRC$ROWID from \"TMP$UT_REPO\" where SALARY = 5000 and {RETURNS$} = 12 * 1.1 * {P_SALARY}")));
        test.save(true);
        assertEquals("UT_SUCCESS", run(test).getStatus());
        assertEquals("UT_SUCCESS", one(REPO, "select STATUS from UT_TEST_IMPL_VAL_RESULTS"));
        assertEquals("0", one(REPO, "select count(*) from USER_TABLES where TABLE_NAME = 'TMP$UT_REPO'"));
    }

    @Test
    public void dynamicValueQueryFeedsEachRowToTheImplementation() throws Exception {
        UtTest test = RunFixture.test("DVQ_TEST", "UT_DEMO_ANNUAL_PAY", "Rows", "0");
        test.getImpl("Rows").setDynamicQuery("<dvq><code><![CDATA[select 1000 as P_SALARY, 0.1 as P_COMMISSION_PCT,"
            + " 13200 as RETURNS$ from dual union all select 2000, null, 24001 from dual;]]></code></dvq>");
        test.save(true);
        StatusObject status = run(test);
        assertEquals("UT_SUCCESS UT_ERROR", one(REPO, "select listagg(STATUS, ' ') within group (order by START_TIME,"
            + " STATUS desc) from UT_TEST_IMPL_RESULTS where UTR_ID = '" + status.getReturn() + "'"));
        assertEquals("Expected: 24001, Received: 24000", one(REPO, "select a.MESSAGE from UT_TEST_IMPL_ARG_RESULTS a"
            + " join UT_TEST_IMPL_RESULTS i on i.UTIR_ID = a.UTIR_ID where i.UTR_ID = '" + status.getReturn()
            + "' and a.STATUS = 'UT_ERROR'"));
    }
}
