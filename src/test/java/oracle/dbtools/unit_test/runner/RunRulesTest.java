/*
 * Exercises the rules of a run through the runner as the command line drives it. Each test saves a
 * test through RunFixture and may attach startup, validation or teardown hooks or a dynamic value
 * query. It then runs the test with run() and reads the outcome back from the repository's result
 * tables. hook() turns element name/value pairs into the XML that each code hook loads, validate()
 * attaches validations, and failedValidations() collects their messages. Every test shares the
 * repository and the four-row employee table created once in repository(), and several checks
 * depend on those exact rows.
 */
package oracle.dbtools.unit_test.runner;

import static oracle.dbtools.unit_test.UtTestSupport.REPO;
import static oracle.dbtools.unit_test.UtTestSupport.one;
import static oracle.dbtools.unit_test.UtTestSupport.qualified;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Pattern;

import oracle.dbtools.unit_test.UtTestSupport;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.process_validation.BooleanFunction;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.PlSqlValidation;
import oracle.dbtools.unit_test.process_validation.QueryReturningRows;
import oracle.dbtools.unit_test.process_validation.ResultSetCompare;
import oracle.dbtools.unit_test.process_validation.TableCompare;
import oracle.dbtools.unit_test.process_validation.ValidationArb;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.PlSqlStartup;
import oracle.dbtools.unit_test.startup.TableCopyStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TableDropTeardown;
import oracle.dbtools.unit_test.teardown.TableRestoreTeardown;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UtUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules a run rests on, through the runner as the command line calls it. */
public class RunRulesTest {
    /**
     * Runs once for the class, so every test sees the same repository, demo function and employee
     * rows.
     */
    @BeforeAll
    public static void repository() throws Exception {
        RunFixture.repositoryWithDemo();
        // The salaries are 5000, 2850, 1600 and 1250. A threshold of 1500 selects three rows, 2000
        // selects two, and only King matches 5000.
        UtTestSupport.sql(REPO, "create table UT_DEMO_EMPLOYEES (EMP_ID number(6) primary key, NAME varchar2(60),"
            + " SALARY number(10,2))", "insert into UT_DEMO_EMPLOYEES values (1, 'King', 5000)",
            "insert into UT_DEMO_EMPLOYEES values (2, 'Blake', 2850)",
            "insert into UT_DEMO_EMPLOYEES values (3, 'Allen', 1600)", "insert into UT_DEMO_EMPLOYEES values (4, 'Ward', 1250)");
    }

    /**
     * The test is reloaded by id, so the runner sees what was saved rather than the in-memory
     * object. The tests use the returned status's getReturn() as the UTR_ID of this run.
     */
    private static StatusObject run(UtTest test) {
        return new Runner(UtUtils.getRunnerConnection(qualified(REPO))).executeTestCMD(new UtTest(test.getId()),
            null, true, true);
    }

    /**
     * Builds, for example, hook(new PlSqlStartup(), "startup", "code", "x") into
     * "<startup><code><![CDATA[x]]></code></startup>". The elements must come in name/value pairs.
     */
    private static <T extends ICodeHook> T hook(T hook, String root, String... elements) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (int i = 0; i < elements.length; i += 2) {
            // CDATA lets SQL that holds characters such as < pass into the XML without escaping.
            xml.append('<').append(elements[i]).append("><![CDATA[").append(elements[i + 1]).append("]]></")
                .append(elements[i]).append('>');
        }
        hook.loadFromXml(xml.append("</").append(root).append('>').toString());
        return hook;
    }

    /**
     * UT_DEMO_RAISE divides by P_COMMISSION_PCT - 0.1, and the fixture passes 0.1, so every call
     * raises. "Raises" expects any exception and succeeds, while "Returns" expects 1 and errors.
     * One failed implementation makes the whole run UT_ERROR.
     */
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
        // The startup inserts into a table that does not exist, so the startup itself fails.
        test.setStartupCodeHooks(List.<IStartup>of(hook(new PlSqlStartup(), "startup", "code",
            "insert into UT_NO_SUCH_TABLE values (1)")));
        test.save(true);
        StatusObject status = run(test);
        assertEquals("UT_ERROR", status.getStatus());
        // A null OP_CALL_STATUS, shown by NVL as 'null', means the function was never called once
        // the startup failed.
        assertEquals("UT_ERROR null", one(REPO, "select STARTUP_STATUS || ' ' || NVL(OP_CALL_STATUS, 'null')"
            + " from UT_TEST_IMPL_RESULTS where UTR_ID = '" + status.getReturn() + "'"));
        assertEquals(List.of("Right UT_ERROR"), RunFixture.implResults(test));
    }

    @Test
    public void tableCopyStartupValidationAndDropTeardownRun() throws Exception {
        UtTest test = RunFixture.test("HOOK_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200");
        // Copies every row, because the predicate is empty, into TMP$UT_REPO before the call. The
        // validation then reads that copy.
        test.setStartupCodeHooks(List.<IStartup>of(hook(new TableCopyStartup(), "startup", "source",
            "UT_DEMO_EMPLOYEES", "predicate", "", "temp", "\"TMP$UT_REPO\"")));
        test.setTeardownCodeHooks(List.<ITeardown>of(hook(new TableDropTeardown(), "teardown", "target",
            "\"TMP$UT_REPO\"")));
        UtTestImpl impl = test.getImpl("Right");
        // {RETURNS$} and {P_SALARY} are filled from the call: 13200 = 12 * 1.1 * 1000. King's
        // salary of 5000 supplies a row, so the check passes.
        impl.setValidationCodeHooks(List.<IValidation>of(hook(new QueryReturningRows(), "validation", "code",
            "select SRC$ROWID from \"TMP$UT_REPO\" where SALARY = 5000 and {RETURNS$} = 12 * 1.1 * {P_SALARY}")));
        test.save(true);
        StatusObject status = run(test);
        assertEquals("UT_SUCCESS", status.getStatus());
        assertEquals("UT_SUCCESS", one(REPO, "select v.STATUS from UT_TEST_IMPL_VAL_RESULTS v join UT_TEST_IMPL_RESULTS i"
            + " on i.UTIR_ID = v.UTIR_ID where i.UTR_ID = '" + status.getReturn() + "'"));
        // A count of zero shows the drop teardown removed the copy after the run.
        assertEquals("0", one(REPO, "select count(*) from USER_TABLES where TABLE_NAME = 'TMP$UT_REPO'"));
    }

    @Test
    public void dynamicValueQueryFeedsEachRowToTheImplementation() throws Exception {
        UtTest test = RunFixture.test("DVQ_TEST", "UT_DEMO_ANNUAL_PAY", "Rows", "0");
        // Each query row feeds one call. The first row, (1000, 0.1), gives 13200 as expected. The
        // second row, (2000, null), gives 2000 * 12 * (1 + 0) = 24000 against an expected 24001.
        test.getImpl("Rows").setDynamicQuery("<dvq><code><![CDATA[select 1000 as P_SALARY, 0.1 as P_COMMISSION_PCT,"
            + " 13200 as RETURNS$ from dual union all select 2000, null, 24001 from dual;]]></code></dvq>");
        test.save(true);
        StatusObject status = run(test);
        // Sorting by start time, then by STATUS descending, lists the success first, because
        // 'UT_SUCCESS' sorts after 'UT_ERROR'.
        assertEquals("UT_SUCCESS UT_ERROR", one(REPO, "select listagg(STATUS, ' ') within group (order by START_TIME,"
            + " STATUS desc) from UT_TEST_IMPL_RESULTS where UTR_ID = '" + status.getReturn() + "'"));
        assertEquals("Expected: 24001, Received: 24000", one(REPO, "select a.MESSAGE from UT_TEST_IMPL_ARG_RESULTS a"
            + " join UT_TEST_IMPL_RESULTS i on i.UTIR_ID = a.UTIR_ID where i.UTR_ID = '" + status.getReturn()
            + "' and a.STATUS = 'UT_ERROR'"));

        // Keeps only the row that matches, so this run must pass if save(false) stored the changed
        // query.
        test.getImpl("Rows").setDynamicQuery("<dvq><code><![CDATA[select 2000 as P_SALARY, null as P_COMMISSION_PCT,"
            + " 24000 as RETURNS$ from dual;]]></code></dvq>");
        test.save(false);
        status = run(test);
        assertEquals("UT_SUCCESS", one(REPO, "select listagg(STATUS, ' ') from UT_TEST_IMPL_RESULTS where UTR_ID = '"
            + status.getReturn() + "'"), "the changed query is saved without force");
    }

    /** Sets the validation of each named implementation: name, validation, name, validation, ... */
    private static UtTest validate(UtTest test, Object... implValidations) throws Exception {
        // The arguments must alternate between an implementation name and an IValidation. The test
        // is saved once with force after all validations are set.
        for (int i = 0; i < implValidations.length; i += 2) {
            test.getImpl((String) implValidations[i]).setValidationCodeHooks(
                List.<IValidation>of((IValidation) implValidations[i + 1]));
        }
        test.save(true);
        return test;
    }

    /** "NAME: MESSAGE" of each failed validation of the test's runs, in implementation name order. */
    private static String failedValidations(UtTest test) throws Exception {
        // Covers every run of the test, not only the latest one. Ordering by implementation name
        // makes the joined string stable for the pattern checks.
        return one(REPO, "select listagg(i.NAME || ': ' || v.MESSAGE, ' / ') within group (order by i.NAME)"
            + " from UT_TEST_IMPL_VAL_RESULTS v join UT_TEST_IMPL_RESULTS i on i.UTIR_ID = v.UTIR_ID"
            + " join UT_TEST_RESULTS r on r.UTR_ID = i.UTR_ID where r.UT_ID = '" + test.getId() + "'"
            + " and v.STATUS <> 'UT_SUCCESS'");
    }

    @Test
    public void compareValidationsMatchTheSameRowsInAnyOrder() throws Exception {
        // UT_DEMO_CHANGED differs from the source only in Ward's salary, which goes from 1250 to
        // 1300.
        UtTestSupport.sql(REPO, "create table UT_DEMO_COPY as select * from UT_DEMO_EMPLOYEES",
            "create table UT_DEMO_CHANGED as select * from UT_DEMO_EMPLOYEES",
            "update UT_DEMO_CHANGED set SALARY = 1300 where EMP_ID = 4");
        String rows = "select * from UT_DEMO_EMPLOYEES where SALARY > ";
        // SameRows compares the same three rows, with the target ordered by NAME and ending in a
        // semicolon, and still passes. OtherRows compares three rows against two.
        UtTest test = validate(RunFixture.test("COMPARE_TEST", "UT_DEMO_ANNUAL_PAY", "SameRows", "13200", "OtherRows",
            "13200", "SameTable", "13200", "ChangedTable", "13200"),
            "SameRows", hook(new ResultSetCompare(), "validation", "source", rows + "1500", "target",
                rows + "1500 order by NAME;"),
            "OtherRows", hook(new ResultSetCompare(), "validation", "source", rows + "1500", "target", rows + "2000"),
            "SameTable", hook(new TableCompare(), "validation", "source", "UT_DEMO_EMPLOYEES", "target", "UT_DEMO_COPY"),
            "ChangedTable", hook(new TableCompare(), "validation", "source", "UT_DEMO_EMPLOYEES", "target",
                "UT_DEMO_CHANGED"));
        run(test);
        assertEquals(List.of("ChangedTable UT_ERROR", "OtherRows UT_ERROR", "SameRows UT_SUCCESS", "SameTable UT_SUCCESS"),
            RunFixture.implResults(test));
        String failed = failedValidations(test);
        // The messages are read from ValidationArb, so a change to the resource text does not
        // break the match. The leading .* allows any prefix before each message.
        assertTrue(failed.matches("ChangedTable: .*" + Pattern.quote(ValidationArb.getString("TABLE_COMPARE_CHECK_FAILED"))
            + " / OtherRows: .*" + Pattern.quote(ValidationArb.getString("RESULT_SET_COMPARE_CHECK_FAILED"))), failed);
    }

    /**
     * With P_SALARY 1000, the check > 500 is true and > 5000 is false. With RETURNS$ 13200, the
     * check > 13000 passes and > 14000 raises ORA-20001, whose text must appear in the message.
     */
    @Test
    public void booleanFunctionAndPlsqlValidationsRunTheirControlFlow() throws Exception {
        UtTest test = validate(RunFixture.test("BOOLEAN_TEST", "UT_DEMO_ANNUAL_PAY", "True", "13200", "False", "13200",
            "IfPasses", "13200", "IfRaises", "13200"),
            "True", hook(new BooleanFunction(), "validation", "code", "RETURN {P_SALARY} > 500;"),
            "False", hook(new BooleanFunction(), "validation", "code", "RETURN {P_SALARY} > 5000;"),
            "IfPasses", hook(new PlSqlValidation(), "validation", "code", "IF {RETURNS$} > 13000 THEN NULL;"
                + " ELSE RAISE_APPLICATION_ERROR(-20001, 'too low'); END IF;"),
            "IfRaises", hook(new PlSqlValidation(), "validation", "code", "IF {RETURNS$} > 14000 THEN NULL;"
                + " ELSE RAISE_APPLICATION_ERROR(-20001, 'too low'); END IF;"));
        run(test);
        assertEquals(List.of("False UT_ERROR", "IfPasses UT_SUCCESS", "IfRaises UT_ERROR", "True UT_SUCCESS"),
            RunFixture.implResults(test));
        String failed = failedValidations(test);
        assertTrue(failed.matches("False: .*" + Pattern.quote(ValidationArb.getString("BOOLEAN_CHECK_FAILED"))
            + " / IfRaises: .*ORA-20001: too low"), failed);
    }

    @Test
    public void tableRestoreTeardownRestoresTheRowsInEachKeyMode() throws Exception {
        UtTest test = RunFixture.test("RESTORE_TEST", "UT_DEMO_ANNUAL_PAY", "Right", "13200");
        // The three modes are: the whole table restored by primary key, only EMP_ID > 2 restored
        // by primary key, and that same subset restored by ROWID.
        String[][] modes = {{"", "PRIMARY KEY"}, {"EMP_ID > 2", "PRIMARY KEY"}, {"EMP_ID > 2", "ROWID"}};
        for (String[] mode : modes) {
            // The copy is listed before the PL/SQL startup so the snapshot is taken before row 3
            // is renamed and row 4 is deleted. Both changed rows fall inside EMP_ID > 2, so the
            // subset copy holds them.
            test.setStartupCodeHooks(List.<IStartup>of(hook(new TableCopyStartup(), "startup", "source",
                "UT_DEMO_EMPLOYEES", "predicate", mode[0], "temp", "UT_DEMO_SAVED"), hook(new PlSqlStartup(), "startup",
                "code", "update UT_DEMO_EMPLOYEES set NAME = 'Changed' where EMP_ID = 3;"
                + " delete from UT_DEMO_EMPLOYEES where EMP_ID = 4;")));
            // dropTempTable is set to "yes" so that each mode starts again without UT_DEMO_SAVED.
            test.setTeardownCodeHooks(List.<ITeardown>of(hook(new TableRestoreTeardown(), "teardown", "source",
                "UT_DEMO_EMPLOYEES", "key", mode[1], "temp", "UT_DEMO_SAVED", "predicate", "", "dropTempTable", "yes")));
            test.save(true);
            assertEquals("UT_SUCCESS", run(test).getStatus(), mode[0] + " " + mode[1]);
            // All four original rows and names must be back after each mode, which the later modes
            // and other tests rely on.
            assertEquals("1 King, 2 Blake, 3 Allen, 4 Ward", one(REPO, "select listagg(EMP_ID || ' ' || NAME, ', ')"
                + " within group (order by EMP_ID) from UT_DEMO_EMPLOYEES"), mode[0] + " " + mode[1]);
        }
    }
}
