/*
 * Runs database unit tests and suites over one JDBC connection and records each step's status
 * through ResultsWriter. A suite runs its startups, then its items, then its teardowns; an item is
 * either a test or a nested suite, run recursively with a fresh random result id. A test runs each
 * implementation, whose data iterator yields one call per row; each row goes through startups, the
 * bound callable statement, output checks, validations and teardowns. Every status starts as
 * UT_RUNNING and is saved before work begins, turns to UT_ERROR on failure and is passed upward,
 * and becomes UT_SUCCESS in a final step if still running. The task-based entry points wrap the
 * CMD methods in a background task whose listener closes the shared connection on finish or cancel
 * and refreshes the matching open editor.
 */
package oracle.dbtools.unit_test.runner;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskAdapter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskEvent;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.CallableBinding;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.LockableDataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.util.StringValue;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.editor.UiArb;
import oracle.dbtools.unit_test.editor.UtEditor;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.NullStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.NullTeardown;
import oracle.dbtools.unit_test.testObjects.UtStartup;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTeardown;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtValidation;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;

/**
 * One Runner shares a single connection, _conn, across every nested suite, test, implementation
 * and hook call it makes, so all of them run in the same database session.
 */
public class Runner {
    /**
     * The task-based entry points replace this with whatever UtUtils.checkRunnerConnection
     * returns, and the task listener closes it when that task ends; the CMD methods use it exactly
     * as set.
     */
    private Connection _conn;

    /**
     * Day-month-year pattern with a 24-hour clock, written in java.text date pattern letters.
     */
    public static final String DATE_FORMAT_NOW = "dd-MM-yyyy HH:mm:ss";

    /**
     * The connection may be null here; executeSuite and executeTest check it before use, while the
     * CMD methods expect a usable connection already in place.
     */
    public Runner(Connection conn) {
        _conn = conn;
    }
    
    public Connection getConn() {
        return _conn;
    }
    
    /**
     * After a task listener has closed the connection, this is where a new one can be put in place
     * for later runs.
     */
    public void setConn(Connection conn) {
        _conn = conn;
    }

    /**
     * This task listener observes the execution of a background UT task.
     * The <code>updateUI()</code> method is executed after a
     * test/suite has finished.
     *
     * NOTE: Connections are closed on cancel/finish.
     */
    class UtRunnerTaskListener extends RaptorTaskAdapter {
        /**
         * Id of the suite or test whose editor is refreshed; compared with UtEditor.getElementId
         * when the task finishes.
         */
        private String _watchedObjId;

        public UtRunnerTaskListener(String watchedObjId) {
            // An empty id could never match an editor, so it is rejected along with null, after
            // being logged as severe.
            if (null == watchedObjId || 0 == watchedObjId.length()) {
                String msg = "InternalError: watchedObjId must not be null/empty";
                Logger.getLogger(getClass().getName()).log(Level.SEVERE, msg);
                throw new IllegalArgumentException(msg);
            }

            _watchedObjId = watchedObjId;
        }

        @Override
        public void taskFailed(RaptorTaskEvent event) {
            // Only logs the task's name and message; unlike cancel and finish, this handler does
            // not close the connection or refresh any editor.
            String msgXtd = UtRunnerArb.format("UT_TASK_FAIL",
                    event.getTaskDescriptor().getName(),
                    event.getTaskDescriptor().getMessage()
            );
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, msgXtd);
        }

        @Override
        public void taskCancelled(RaptorTaskEvent event) {
            // Cancelling closes the runner's connection but leaves the editors untouched.
            closeConn();
        }

        @Override
        public void taskFinished(RaptorTaskEvent event) {
            // The connection is closed first; the refresh is then moved onto the Swing event
            // thread when the task ends on another thread, because Swing components may only be
            // touched on that thread.
            closeConn();
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                       updateUI();
                    }

                });
            } else {
                updateUI();
            }
        }

        /**
         * If the UI is present for the result or test object, refresh the model
         * and see what has been completed.
         */
        private void updateUI() {
            // Walks every open editor; only UtEditor instances carry an element id that can be
            // compared.
            Iterator<Editor> editorIt = EditorManager.getEditorManager().getAllEditors().iterator();
            while (editorIt.hasNext()) {
                Editor editor = editorIt.next();
                if (!(editor instanceof UtEditor))
                    continue;
                UtEditor utEditor = (UtEditor) editor;
                if (_watchedObjId.equals(utEditor.getElementId())) {
                    utEditor.refresh();
                    // Stops at the first match, so at most one editor is refreshed even if several
                    // show the same object.
                    break;
                }
            }
        }

        /**
        * Conditional close connection.
        */
        private void closeConn() {
            // _conn is the enclosing Runner's field, the same one the task used, so closing it
            // also affects any later call on this runner until setConn supplies another.
            if (null == _conn) {
                return;
            }
            try {
                if (!_conn.isClosed())
                    _conn.close();
            } catch (Exception e) {
                // Logs the top stack frame as the message with the whole exception attached, and
                // then carries on.
                Logger.getLogger(getClass().getName()).log(Level.WARNING,
                        e.getStackTrace()[0].toString(), e);
                // a failure to close the connection should not fail the unit-test
            }
        }
    }

    /* TASK-SENSITIVE METHODS */

    /**
     *  TASK BASED method to execute a suite
     *
     *  NOTE: Connection will be closed at the end
     */
    public void executeSuite(final UtSuite suite, final String utsr_id, final boolean doStart,
            final boolean doTear) {
        // checkRunnerConnection may hand back a different connection or null; the result replaces
        // _conn so that the task and its listener both work on it.
        _conn = UtUtils.checkRunnerConnection(_conn);
        if (null == _conn) {
            return; // no connection -> nothing to run
        }
        // The background task runs executeSuiteCMD and discards its status; results reach the user
        // through ResultsWriter and the listener's editor refresh.
        RaptorTask<Void> suiteTask = new RaptorTask<Void>(
                UtRunnerArb.format("UT_TASK_NAME", suite.getSuiteName()),
                Boolean.valueOf(true),
                IRaptorTaskRunMode.MODAL_OPTIONAL) {
            // Runtime exceptions rethrown by executeSuiteCMD pass out of doWork unchanged.
            protected Void doWork() throws TaskException {
                executeSuiteCMD(suite, utsr_id, doStart, doTear);
                return null;
            }
        };
        // The listener is added before the task is handed to the manager, so it is in place before
        // the task can finish; it watches the suite's sid.
        suiteTask.getDescriptor().addListener(
                new UtRunnerTaskListener(suite.getSid()));
        RaptorTaskManager.getInstance().addTask(suiteTask);
    }

    /**
     *  TASK BASED method to execute a test
     *
     *  NOTE: Connection will be closed at the end
     */
    public void executeTest(final UtTest test, final String utr_id, final boolean doStart,
            final boolean doTear) {
        // Same flow as executeSuite, except that the listener watches the test's id and the task
        // runs executeTestCMD.
        _conn = UtUtils.checkRunnerConnection(_conn);
        if (null == _conn) {
            return; // no connection -> nothing to run
        }
        RaptorTask<Void> runTask = new RaptorTask<Void>(
                UtRunnerArb.format("UT_TASK_NAME", test.getTestName()),
                Boolean.valueOf(true), IRaptorTaskRunMode.MODAL_OPTIONAL) {
            protected Void doWork() throws TaskException {
                executeTestCMD(test, utr_id, doStart, doTear);
                return null;
            }
        };

        runTask.getDescriptor().addListener(
                new UtRunnerTaskListener(test.getId()));
        RaptorTaskManager.getInstance().addTask(runTask);
    }

    /**
     *  Suite execution method (on command line)
     *
     *  NOTE: Connection must be set and will NOT be closed at the end
     */
    public StatusObject executeSuiteCMD(final UtSuite suite, final String utsr_id,
            final boolean doStart, final boolean doTear) {
        // Delegates with parentCoverage set to false.
        return executeSuiteCMD(suite, utsr_id, false, doStart, doTear);
    }

    /**
     *  Suite execution method (on command line)
     *
     *  NOTE: Connection must be set and will NOT be closed at the end
     */
    public StatusObject executeSuiteCMD(final UtSuite suite, final String utsr_id,
            final boolean parentCoverage, final boolean doStart, final boolean doTear) {

        // The running status is written first, so a result row exists before any hook runs;
        // mergeSuiteResult returns the result id used for every later write and every child link.
        final StatusObject suiteStatus = new StatusObject("UT_RUNNING", null,
                suite.getCoverage());
        StatusObject suiteStartupStatus = null;
        StatusObject suiteTeardownStatus = null;
        final String suiteResultId = ResultsWriter.mergeSuiteResult(suite, utsr_id,
                suiteStatus, null, null);
        // The result id travels back to the caller in the status's return slot.
        suiteStatus.setReturn(suiteResultId);

        try{

            // Declared outside the loop because teardowns later receive it: it ends up holding the
            // last startup entry's hook, whatever its kind, or null when the suite has no
            // startups.
            IStartup startupCodeHook = null;
            List<UtStartup> startups = suite.getStartups();
            int count = startups.size();
            // The startup status exists only when startups are defined; otherwise null is stored
            // for it in every merge.
            if (count > 0) {
                suiteStartupStatus = new StatusObject("UT_SUCCESS", null, suite.getCoverage());
                int order = 0;
                for (UtStartup startup : startups) {
                    order++;
                    startupCodeHook = startup.getStartupCodeHook();

                    // NullStartup entries are skipped without timing or failure, but order still
                    // advances, so a failing hook is named by its place in the full list.
                    if (startupCodeHook instanceof NullStartup)
                        continue;

                    suiteStartupStatus.beginTimer();

                    try {
                        startupCodeHook.performWork(_conn);
                        suiteStartupStatus.endTimer();

                    } catch (Exception e) {
                        suiteStartupStatus.endTimer();

                        String name = startupCodeHook.getDisplayName();
                        // The hook is named by its 1-based position and the total; for example,
                        // the second of three startups gives order 2 and count 3.
                        name = UtRunnerArb.format("UT_HOOK_IDENT", UtRunnerArb
                                .format("UT_STARTUP_NAME", name), order,
                                count);
                        String msg = UtRunnerArb.format("UT_TASK_FAIL",
                                name, e.getLocalizedMessage());
                        suiteStatus.setStatus("UT_ERROR");
                        suiteStatus.setMessage(msg);
                        // Update and persist the suite startup status
                        suiteStartupStatus = new StatusObject("UT_ERROR", msg, suite.getCoverage());
                        ResultsWriter.mergeSuiteResult(suite, suiteResultId,
                                suiteStatus, suiteStartupStatus, null);

                        return suiteStatus;
                    }
                }
            }

            // MAIN SUITE EXECUTION
            int order = 0;
            // Each item is either a test (getUtId non-null) or a nested suite (getUtNsid), run
            // recursively on this same connection with a new random result id and the suite's
            // coverage flag passed as forced or parent coverage.
            for (UtSuite.SuiteItem item : suite.getItems()) {
                String utId = item.getUtId();
                if (utId != null) {
                    String subUtrId = UUID.randomUUID().toString();
                    StatusObject utr_stat =
                    executeTestCMD(new UtTest(utId), subUtrId, suite.getCoverage(), item.runStartup(), item.runTeardown());

                    //When a test fails, we'll bubble up error on the suite as well
                    if( "UT_ERROR".equals( utr_stat.getStatus())) {
                        // set failing status + message to suite
                        suiteStatus.setStatus("UT_ERROR");
                        // Child failures accumulate: the first sets the message and each later one
                        // appends a line, so two failing tests give a two-line message; a failing
                        // child does not stop the remaining items.
                        String msg = null;
                        if (suiteStatus.getMessage() != null) {
                            msg = suiteStatus.getMessage() +
                                System.lineSeparator() +
                                UtRunnerArb.format("UT_TASK_FAIL", suite.getSuiteName(), utr_stat.getMessage());
                        } else {
                            msg = UtRunnerArb.format("UT_TASK_FAIL", suite.getSuiteName(), utr_stat.getMessage());
                        }
                        suiteStatus.setMessage(msg);
                    }
                    // TODO propagate coverage to suite and result
                    ResultsWriter.addTestToSuite(suiteResultId, subUtrId, order++);
                    // associate the run with the suite result
                } else {
                    // Nested suites are linked to the result with addNestedSuiteToSuite; tests and
                    // nested suites share one order counter, so stored positions follow the item
                    // list.
                    String utsid = item.getUtNsid();
                    String subUtrId = UUID.randomUUID().toString();
                    StatusObject utsr_stat =
                        executeSuiteCMD(new UtSuite(utsid), subUtrId, suite.getCoverage(), item.runStartup(), item.runTeardown());

                    //When a nested suite fails, we'll bubble up error on the suite as well
                    if( "UT_ERROR".equals( utsr_stat.getStatus())) {
                        // set failing status + message to suite
                        suiteStatus.setStatus("UT_ERROR");
                        String msg = null;
                        if (suiteStatus.getMessage() != null) {
                            msg = suiteStatus.getMessage() +
                                System.lineSeparator() +
                                UtRunnerArb.format("UT_TASK_FAIL", suite.getSuiteName(), utsr_stat.getMessage());
                        } else {
                            msg = UtRunnerArb.format("UT_TASK_FAIL", suite.getSuiteName(), utsr_stat.getMessage());
                        }

                        suiteStatus.setMessage(msg);
                    }

                    // TODO propagate coverage to suite and result
                    // associate the run with the suite result
                    ResultsWriter.addNestedSuiteToSuite(suiteResultId, subUtrId, order++);
                }
            }

            // Check whether any teardown items are defined for the suite
            List<UtTeardown> teardowns = suite.getTeardowns();
            ITeardown teardownCodeHook = null;
            // count is reused for the teardown total, and the teardown index starts again from 1.
            count = teardowns.size();
            if (count > 0) {
                 // Teardowns run whatever happened to the items; their status starts as success
                 // and turns to error on the first failing hook.
                 suiteTeardownStatus = new StatusObject("UT_SUCCESS", null, suite.getCoverage());
                 int order2 = 0; boolean haveError = false;
                 for (UtTeardown teardownItem : teardowns) {
                     order2++;
                     teardownCodeHook = teardownItem.getTeardownCodeHook();
                     if (teardownCodeHook instanceof NullTeardown)
                         continue; // DO we want suiteTeardownStatus to be UT_SUCCESS even if empty in the codehook?
                     suiteTeardownStatus.beginTimer();
                     try {
                         // Each teardown hook is handed the last startup entry's hook, or null
                         // when the suite has no startups.
                         teardownCodeHook.performWork(_conn, startupCodeHook);
                         suiteTeardownStatus.endTimer();
                     } catch (Exception e) {
                         suiteTeardownStatus.endTimer();
                         // Every remaining teardown still runs after a failure; only the first
                         // failure sets the messages and triggers an immediate persist, and it
                         // replaces any message built up from failing items.
                         if (!haveError) {
                             // only the first teardown failure is reported
                             haveError = true;
                             String name = teardownCodeHook.getDisplayName();
                             name = UtRunnerArb.format("UT_HOOK_IDENT",
                                     UtRunnerArb.format("UT_TEARDOWN_NAME",
                                             name), order2, count);
                             String msg = UtRunnerArb.format(
                                     "UT_TASK_FAIL", name, e.getLocalizedMessage());
                             suiteStatus.setStatus("UT_ERROR");
                             suiteStatus.setMessage(msg);
                             // Update and persist the suite teardown status
                             suiteTeardownStatus.setStatus("UT_ERROR");
                             suiteTeardownStatus.setMessage(msg);
                             ResultsWriter.mergeSuiteResult(suite, suiteResultId,
                                     suiteStatus, suiteStartupStatus, suiteTeardownStatus);
                         }
                     }
                 }
            }
        } catch (RuntimeException e){
            // An unexpected runtime error is recorded with its top stack frame and rethrown; the
            // finally block persists the error state before it leaves the method.
            String msg = UtRunnerArb.format("UT_TASK_FAIL", suite.getSuiteName(),e.getStackTrace()[0].toString());
            suiteStatus.setStatus("UT_ERROR");
            suiteStatus.setMessage(msg);
            throw e;

        }finally{
          /* MAKE SURE STATUS OF UT resultSet is set */
          if( "UT_RUNNING".equals(suiteStatus.getStatus())){
              // A status still at UT_RUNNING here means nothing failed, so it becomes UT_SUCCESS;
              // this merge runs on every exit path, including the early startup return and a
              // rethrown error.
              suiteStatus.setStatus("UT_SUCCESS");
          }
          ResultsWriter.mergeSuiteResult(suite, suiteResultId,
                  suiteStatus, suiteStartupStatus, suiteTeardownStatus);
        }
        return suiteStatus;
    }

    /**
     * Test execution method
     */
    public StatusObject executeTestCMD(final UtTest test, final String utr_id,
            final boolean doStart, final boolean doTear) {
       // Delegates with forcedCoverage false, so only the test's own coverage setting applies.
       return executeTestCMD(test, utr_id, false, doStart, doTear);
    }

    /**
     * Test execution method
     *
     * @param forcedCoverage
     *            forces generation of coverage in order to cover calls from
     *            inside suites
     */
    public StatusObject executeTestCMD(final UtTest test, final String utr_id,
            final boolean forcedCoverage, final boolean doStart, final boolean doTear) {
        // A null run id is given a random UUID so the result rows still have a key.
        final String _utr_id = utr_id==null? UUID.randomUUID().toString() : utr_id;
        // Coverage is on when either the enclosing suite forces it or the test asks for it.
        final boolean coverage = forcedCoverage || test.getCoverage();
        final StatusObject utStatus = new StatusObject("UT_RUNNING", null, coverage);

        utStatus.setReturn(_utr_id);

        /* save RUNNING status of the test run */
        String dbName = null; String dbUser = null;
        // Database and user names are looked up only when a connection is set and are stored as
        // null otherwise; a qualified name that is found is turned into its display name.
        if(_conn != null){
	        dbName = UtUtils.getDbQualName(_conn);
	        if(dbName != null){
	            dbName= Connections.getDisplayName(dbName);
	        }
	        dbUser  = UtUtils.getUserName(_conn);
        }

        // Persists the running state before any implementation runs.
        ResultsWriter.mergeTestResult(test, _utr_id, dbUser, dbName, utStatus);
        try {
            // Implementations run in order; a failure does not stop later ones, a later success
            // does not clear an earlier error, and the message ends up holding the last failure.
            for (UtTestImpl impl : test.getImpls()) {
               StatusObject status  = executeImpl( impl, _utr_id, false, coverage, doStart, doTear);
               if(status != null){
                   if( "UT_ERROR".equals(status.getStatus()) ){
                       utStatus.setStatus("UT_ERROR");
                       String msg = UtRunnerArb.format("UT_TASK_FAIL", test.getTestName(),  status.getMessage());
                       utStatus.setMessage(msg);
                   }
               }else{
                     // A null status means executeImpl ran no row, for example because the data
                     // iterator was empty, and that counts as an error.
                     utStatus.setStatus("UT_ERROR");
                     String msg = UtRunnerArb.getString("DQV_NO_VALUES");
                     utStatus.setMessage(msg);
               }
            }
        } catch (RuntimeException e) {
            // Update the UT status with a (more) readable error message
            String msg = UtRunnerArb.format("UT_TASK_FAIL", test.getTestName(), e.getStackTrace()[0].toString());
            // As in the suite path, the readable message uses only the top stack frame, and the
            // exception is rethrown once the final merge has run.
            utStatus.setStatus("UT_ERROR");
            utStatus.setMessage(msg);
            throw e;

        } finally {
           if( "UT_RUNNING".equals(utStatus.getStatus() )){
               utStatus.setStatus("UT_SUCCESS");
           }
           // Written on normal and exceptional exits alike, so the stored result moves out of the
           // running state either way.
           ResultsWriter.mergeTestResult(test, _utr_id, dbUser, dbName, utStatus);

        }
        return utStatus;
    }

    /**
     * Test impl execution method
     *
     * @param debug
     *            true for a debug run: only the first data row is executed and the
     *            results are not persisted
     * @param coverage
     *            whether coverage is collected
     */
    protected StatusObject executeImpl(final UtTestImpl impl,final String utr_id,
            final boolean debug, final boolean coverage, final boolean doStart, final boolean doTear) {

        // A null implementation yields an error status rather than an exception.
        if (impl == null) {
            // If implement is null, we got a very bad problem
            return new StatusObject("UT_ERROR", UtRunnerArb
                    .getString("DEBUG_NO_IMPL"), coverage);
        }

        // The iterator yields one runner object per data row, built against a provider wrapping
        // this runner's connection.
        UtRunnerImplIterator iterator = impl.getRunnerIterator(new LockableDataTypeConnectionProvider(_conn));
        StatusObject returnStatus = null;
        // With coverage on, the profiler must be installed; otherwise the implementation fails
        // before any row runs.
        if(coverage){
            // check to see if profiler is installed
            if( new CoverageManager(_conn).profilerInstalled() ){
                iterator.setCoverageManager( new CoverageManager(_conn));
            }else{
                return new StatusObject("UT_ERROR", UtRunnerArb.getString("PROFILER_NOT_INSTALLED"), coverage );
            }
        }
        try {
            iterator.open(); // Attempt to set up the iterator - upon failure, skip the test
            /* LOOP data iterator with first as special case */
            for  ( int i=0; i <1  || !debug ; i++) {
                if( !iterator.hasNext() )
                    break;
                returnStatus = executeRunnerObject(impl, utr_id, iterator.next(), debug, coverage, doStart, doTear);
                // The first failing row ends the implementation and its status is returned;
                // otherwise the last row's status is.
                if( "UT_ERROR".equals(returnStatus.getStatus()) ){
                  break; // stop iterating on the run because something went wrong...
                }
            }
        } catch (SQLException e) {
            // On any Db problem with the ITERATOR, report this in the status of the UTR
            String msg = UtRunnerArb.format("DQV_ERROR", e.getLocalizedMessage());
            // An SQLException from opening or stepping the iterator becomes the implementation's
            // error status, and close still runs in the finally block.
            returnStatus = new StatusObject("UT_ERROR", msg, coverage);
        } finally {
            iterator.close();
        }
        // Null when the iterator had no rows, which executeTestCMD reports as having no values.
        return returnStatus;
    }

    /**
     *
     * @param impl           the implementation to be changing results for
     * @param ro             the runner object (call and binds) to execute
     * @param debug true for a debug run: results are added as debug output instead of being persisted
     * @return the status of the implementation run
     */
    protected StatusObject executeRunnerObject(final UtTestImpl impl,final String utr_id, UtRunnerObject ro, final boolean debug,
            boolean coverage, boolean doStart, boolean doTear) {

        // Tracks this row's overall state; the startup, body and teardown parts get status objects
        // of their own that are persisted alongside it.
        final StatusObject UTI_Status = new StatusObject("UT_RUNNING", null, coverage);
        //save "RUNNING" status for test impl if not debugging
        String utiId = null;
        // The first merge returns the id of the implementation result row; debug runs skip
        // persistence, so utiId stays null for them.
        if(!debug)
            utiId = ResultsWriter.mergeTestImplResult(impl, utr_id, null, UTI_Status, null, null, null);

        // This timer spans startups, body, output checks, validations and teardowns, and is ended
        // near the bottom of the method.
        UTI_Status.beginTimer();
        SQLException exception = null;
        CallableStatement callStatement = null;

        StatusObject startupStatus = null;
        StatusObject bodyStatus = null;
        StatusObject teardownStatus = null;

        // Stays null when doStart is false; the teardowns below are handed whatever it holds.
        IStartup startupCodeHook = null;
        if(doStart) {
            List<UtStartup> startups = impl.getTest().getStartups();
            int count = startups.size();
            if (count > 0) {
                startupStatus = new StatusObject("UT_SUCCESS", null, coverage);
                int order = 0;
                for (UtStartup startup : startups) {
                    order++;
                    startupCodeHook = startup.getStartupCodeHook();

                    // Null and NullStartup hooks are skipped, yet startupCodeHook keeps the
                    // skipped value, so teardowns get the last entry's hook whatever it is.
                    if (startupCodeHook == null || startupCodeHook instanceof NullStartup)
                        continue;

                    startupStatus.beginTimer();

                    try {
                        startupCodeHook.performWork(_conn);
                        startupStatus.endTimer();

                    } catch (Exception e) {
                        startupStatus.endTimer();

                        String name = startupCodeHook != null ? startupCodeHook.getDisplayName() : "<null>";
                        name = UtRunnerArb.format("UT_HOOK_IDENT", UtRunnerArb
                                .format("UT_STARTUP_NAME", name), order,
                                count);
                        String msg = UtRunnerArb.format("UT_TASK_FAIL",
                                name, e.getLocalizedMessage());
                        startupStatus.setStatus("UT_ERROR");
                        startupStatus.setMessage(msg);
                        //IF STARTUP FAILS, failure in all ut run impl and bubble up to UI
                        UTI_Status.setStatus("UT_ERROR");
                        UTI_Status.setMessage(msg);
                        UTI_Status.endTimer();
                        //SAVE FAILURE INTO UI
                        if(!debug)
                            ResultsWriter.mergeTestImplResult(impl, utr_id, utiId, UTI_Status, startupStatus, null, null);

                        // A failed startup ends the row before the statement is prepared: neither
                        // the body nor the teardowns run, no coverage stats are collected, and the
                        // status returned is a new object, not UTI_Status.
                        return new StatusObject("UT_ERROR", msg, coverage);
                    }
                }
                // Once every startup has succeeded, the startup status is stored together with the
                // running implementation status.
                if(!debug)
                    ResultsWriter.mergeTestImplResult(impl, utr_id, utiId, UTI_Status, startupStatus, null, null);

            }
        }
        try {
            exception = null;
            // The map handed to validations: input values under the argument name, and later
            // outputs under the name followed by $, or RETURNS$.
            HashMap<String, Object> inputs = new HashMap<String, Object>();
            bodyStatus  = new StatusObject("UT_SUCCESS", null, coverage);
            try {
               // The SQL and the bind list come from the runner object, so each data row carries
               // its own values.
               callStatement =
                    _conn.prepareCall(ro.getSql());
               for (CallableBinding bind : ro.getBinds()) {
                  // Each bind's parameter is cast to UtRunnerImplArgs; the value is bound to the
                  // statement before its input value is read for storage.
                  UtRunnerImplArgs utArg = (UtRunnerImplArgs) bind.getParameter();
                  // Bind the argument
                  utArg.bind(callStatement, bind);
                  // Save the input value into the persistence for inputs (for validation)
                  BindingMode bm = utArg.getMode();
                  // Any argument whose effective mode is not OUT counts as an input and goes into
                  // the map.
                  if (BindingMode.OUT != bm.getEffectiveMode()) {
                     // Extract the input value of the argument
                     DataValue dv = utArg.getInputDataValue();
                     inputs.put(utArg.getName(), dv);
                     if( !debug ) {
                       // Save the input value to the results
                       String utaIdArg = utArg.getArgId();
                       String uttArgName = utArg.getName();
                       //SAVE INPUT STATUS
                       String msg = UtRunnerArb.format("UT_VALUE_DETAIL", dv.getStringValue());
                       StatusObject SO_Input = new StatusObject(UtRunnerArb
                                   .getString("NONE"), msg, coverage);

                       ResultsWriter.mergeTestImplArgResult(null, utiId, impl.getUtiId(),
                                                            utaIdArg, uttArgName, SO_Input);

                     }
                  }

               }
                // stopCoverage sits in the inner finally, so it is called even when binding fails
                // before startCoverage is reached.
                if(ro.getCoverageManager() != null){
                    ro.getCoverageManager().startCoverage();
                }
                /* Monitor the time it takes to run - no start and endtimer on
                 * null status object yields 0 time
                 */
                bodyStatus.beginTimer();
                try {
                    callStatement.execute();
                } catch (SQLException e) {
                    // An SQLException from execute is held rather than thrown, because an error
                    // may be the expected outcome; any other exception goes to the outer catch.
                    exception = e;
                }
                bodyStatus.endTimer();

            } finally {
                if(ro.getCoverageManager() != null){
                    ro.getCoverageManager().stopCoverage();
                }
            }

            if (exception == null) {
                // No error was raised although the implementation expected an exception, so the
                // row fails.
                if (UiArb.get("EXCEPTION").equals(impl.getExpectedStatus())) {
                    bodyStatus.setStatus("UT_ERROR");
                    bodyStatus.setMessage(UtRunnerArb.getString("DEBUG_NO_ERROR"));
                    UTI_Status.setStatus("UT_ERROR");
                    UTI_Status.setMessage(UtRunnerArb
                            .getString("DEBUG_NO_ERROR"));
                    UTI_Status.addDebug(UTI_Status.getMessage() );
                }
            } else {
                String uti_expectedErrorCd = impl.getExpectedErrorCode();
                // Error codes are compared as strings: a thrown code 1403 becomes "1403", which
                // passes only when the expected code is "1403" or "ANY".
                String errorCode = String.valueOf(exception.getErrorCode());
                String msg = errorCode
                        + ": "
                        + exception.getLocalizedMessage();
                // Four outcomes: expected exception with ANY code passes; expected exception with
                // matching code passes; no exception expected fails with NONE shown as the
                // expected code; expected exception with another code fails.
                if (UiArb.get("EXCEPTION").equals(impl.getExpectedStatus())
                        && "ANY".equals(uti_expectedErrorCd)) {
                    msg = UtRunnerArb.format("UT_ASSERT_EXCEPTION_DETAIL",
                            uti_expectedErrorCd, msg);
                    bodyStatus.setMessage(msg);
                    bodyStatus.setStatus("UT_SUCCESS");
                    UTI_Status.setMessage(msg);

                    UTI_Status.setStatus("UT_SUCCESS");

                } else if (UiArb.get("EXCEPTION").equals(impl.getExpectedStatus())
                        && errorCode.equals(uti_expectedErrorCd)) {
                    msg = UtRunnerArb.format("UT_ASSERT_EXCEPTION_DETAIL",
                            uti_expectedErrorCd, msg);
                    bodyStatus.setMessage(msg);
                    bodyStatus.setStatus("UT_SUCCESS");
                    UTI_Status.setMessage(msg);
                    UTI_Status.setStatus("UT_SUCCESS");
                } else if (!UiArb.get("EXCEPTION")
                        .equals(impl.getExpectedStatus())) {
                    msg = UtRunnerArb.format("UT_ASSERT_EXCEPTION_DETAIL",
                            UtRunnerArb.getString("NONE"), msg);
                    bodyStatus.setStatus("UT_ERROR");
                    bodyStatus.setMessage(msg);
                    UTI_Status.setStatus("UT_ERROR");
                    UTI_Status.setMessage(msg);
                } else {
                    msg = UtRunnerArb.format("UT_ASSERT_EXCEPTION_DETAIL",
                            uti_expectedErrorCd, msg);
                    bodyStatus.setStatus("UT_ERROR");
                    bodyStatus.setMessage(msg);
                    UTI_Status.setStatus("UT_ERROR");
                    UTI_Status.setMessage(msg);
                }
                // In every exception case, the outcome message is also added to the debug output.
                UTI_Status.addDebug(UTI_Status.getMessage() );
            }

            // A second pass over the binds, after execution, reads the outputs.
            for (CallableBinding bind : ro.getBinds()) {

                UtRunnerImplArgs utArg = (UtRunnerImplArgs) bind.getParameter();
                // Get the argument testing Bindmode
                BindingMode bm = utArg.getMode();
                //SAVE STATUS OF OUTARG
                String uttArgName = utArg.getName();
                StatusObject Arg_Status = new StatusObject(UtRunnerArb
                            .getString("UT_RUNNING"), null, coverage);

                // This check uses the declared mode, while the input pass above tests the
                // effective mode.
                if (bm == BindingMode.IN)
                    continue;

                String utaIdArg = utArg.getArgId();
                String utr_arg_stat = null;
                // The merge returns the id of the argument row, which the final merge below
                // reuses; in debug runs it stays null.
                if(!debug)
                    utr_arg_stat = ResultsWriter.mergeTestImplArgResult(utr_arg_stat, utiId, impl.getUtiId(),
                                                                        utaIdArg, uttArgName, Arg_Status);

                //GET VALUE OF OUT ARG
                String outputKey  = null;
                DataValue dvAssert = null;
                DataValue dv = utArg.getOutput(bind);
                // Make the output value available to the validations
                if (bm == BindingMode.RETURN)
                    outputKey = "RETURNS$";
                else
                    outputKey = utArg.getName() + "$";

                // Outputs go into the same map as inputs, keyed with a trailing $, so an argument
                // P_OUT becomes P_OUT$ and a function result becomes RETURNS$.
                inputs.put(outputKey, dv);

               //GET ASSERTION VALUE AND SAVE TO DB
                String detail = null;
                StringValue refValue = null;
                // When the output is not tested, the reference shown is the OUT_VALUE_IGNORED text
                // instead of the expected value.
                dvAssert = utArg.getResultDataValue();
                if(utArg.getTestOutVal()){
                    refValue = dvAssert.getStringValue();
                }else{
                    refValue = new StringValue(UtRunnerArb.getString("OUT_VALUE_IGNORED"));
                }

                StringValue outValue = dv.getStringValue();
                detail = UtRunnerArb.format("UT_ASSERT_DETAIL",
                        refValue, outValue);

                // Tested output differs from the expected value
                if (utArg.getTestOutVal() && !dvAssert.equals(dv) ) {
                    // A mismatch fails the argument; the body and implementation statuses take
                    // this detail only if not already in error, so the first failure's message is
                    // kept.
                    Arg_Status.setStatus("UT_ERROR");
                    //bubble up
                    if (!bodyStatus.getStatus().equals("UT_ERROR") ) {
                        bodyStatus.setStatus("UT_ERROR");
                        bodyStatus.setMessage(UtRunnerArb.format("UT_TASK_FAIL", impl.getName(), detail));
                    }
                    if (!UTI_Status.getStatus().equals("UT_ERROR") ) {
                        UTI_Status.setStatus("UT_ERROR");
                        UTI_Status.setMessage(UtRunnerArb.format("UT_TASK_FAIL", impl.getName(), detail));
                    }
                } else if (utArg.getTestOutVal()) {
                       Arg_Status.setStatus("UT_SUCCESS");
                } else {
                     // Outputs that are not tested are recorded as warnings, not successes.
                     Arg_Status.setStatus("UT_WARNING");
                }
                Arg_Status.setMessage(detail);
                if(debug) {
                    // In a debug run the detail goes to the debug output, labelled with the
                    // localized return name when the argument has no name.
                    if (utArg.getName() != null && !utArg.getName().equals("")) {
                        UTI_Status.addDebug(utArg.getName() + " : " + Arg_Status.getMessage());
                    } else {
                        UTI_Status.addDebug(UtAddinArb.getString("RETURNS_ARG_NAME") + " : " + Arg_Status.getMessage());
                    }
                }
                else {
                    // The second merge updates the same argument row with the final status and
                    // detail.
                    ResultsWriter.mergeTestImplArgResult(utr_arg_stat, utiId, impl.getUtiId(),
                    		utaIdArg, uttArgName, Arg_Status);
                }
            }

            // Validations run in index order and see every input and output collected in the map.
            for (int val = 0; val < impl.getValidationCount(); val++) {
               String utr_val_stat  = null;
               UtValidation utv = impl.getValidation(val);
               if (utv.getApplyValidation()) {
                  StatusObject Val_Status = new StatusObject("UT_RUNNING", null, coverage);

                  IValidation codeHook = utv.getValidationCodeHook();
                  // Get the validation proc name
                  final String cname = codeHook.getClass().getName();
                  // The stored validation name is the registry key for the hook's class name.
                  String vpn = ValidationRegistry.getKeyFor(cname);
                  //SAVE RUNNING STATE TO DB
                  if(!debug)
                     utr_val_stat  = ResultsWriter.mergeTestImplValResult(utr_val_stat , utiId,
                                                                          impl.getUtiId(), utv.getValidationId(),
                                                                          vpn, Val_Status);
                  try {

                     Val_Status.beginTimer();
                     // A validation passes unless runValidation throws.
                     codeHook.runValidation(ro.getProvider(), inputs);
                     Val_Status.endTimer();
                     Val_Status.setStatus("UT_SUCCESS");

                   } catch (Exception e) {
                     Val_Status.endTimer();
                     String name = codeHook.getDisplayName();
                     String msg = UtRunnerArb.format("UT_TASK_FAIL", UtRunnerArb
                                      .format("UT_VALIDATION_NAME", name), e
                                      .getLocalizedMessage());
                     // On an error in the validation, save this in the status
                     Val_Status.setStatus("UT_ERROR");
                     Val_Status.setMessage(msg);

                     // Only the first error sets the implementation message; the break below ends
                     // the loop after the finally has persisted this validation's result, so later
                     // validations get no result row.
                     if (!UTI_Status.getStatus().equals("UT_ERROR")){
                         UTI_Status.setStatus("UT_ERROR");
                         UTI_Status.setMessage(UtRunnerArb.format("UT_TASK_FAIL", impl.getName(), msg));
                     }
                     if(debug)
                         UTI_Status.addDebug(Val_Status.getMessage() );
                     // the first failing validation ends the validation run
                     break;
                     } finally {
                        if(!debug)
                          ResultsWriter.mergeTestImplValResult(utr_val_stat , utiId,
                                                               impl.getUtiId(), utv.getValidationId(),
                                                               vpn, Val_Status);
                     }
                  }else{ //SAVE STATUS OF OF VALIDATION IF NOT EXECUTED
                     // Validations that are switched off are stored as warnings with the
                     // VALIDATION_IGNORED message instead of being run.
                     StatusObject Val_Status = new StatusObject("UT_WARNING", UtRunnerArb.getString("VALIDATION_IGNORED"), coverage);
                     IValidation codeHook = utv.getValidationCodeHook();
                     // Get the validation proc name
                     final String cname = codeHook.getClass().getName();
                     String vpn = ValidationRegistry.getKeyFor(cname);
                     ResultsWriter.mergeTestImplValResult(utr_val_stat , utiId, impl.getUtiId(),
                                                          utv.getValidationId(), vpn, Val_Status);
                  }
            }
    } catch (Exception expe) {
              // The message is built from the localized message plus one line per stack frame; a
              // null localized message is written as the text "null".
              StringBuilder sb = new StringBuilder(String.valueOf(expe.getLocalizedMessage()));
              for(StackTraceElement ste : expe.getStackTrace()){
                  sb.append('\n').append(ste.toString());
              }
              String msg = sb.toString();
              // Messages longer than 1024 characters are cut to their first 1020 plus " ...",
              // which makes 1024 in total.
              if(0x400 < msg.length()){
                  msg = msg.substring(0, 0x3FC) + " ...";
              }
              // As elsewhere, an error message already set is not overwritten.
              if (!bodyStatus.getStatus().equals("UT_ERROR")){
                  bodyStatus.setStatus("UT_ERROR");
                  bodyStatus.setMessage(msg);
              }
              if (!UTI_Status.getStatus().equals("UT_ERROR")){
                  UTI_Status.setStatus("UT_ERROR");
                  UTI_Status.setMessage(msg);
              }
            } finally {
                try {
                    // Closing the statement and running teardowns sit in finally, so teardowns run
                    // after body, output or validation errors, but not after a startup failure,
                    // which has already returned.
                    if (callStatement != null)
                        callStatement.close();

                    if(doTear) {
                        List<UtTeardown> teardowns = impl.getTest().getTeardowns();
                         int count = teardowns.size();
                         if (count > 0) {
                             teardownStatus = new StatusObject("UT_SUCCESS", null, coverage);
                             int order = 0;
                             boolean haveError = false;
                             for (UtTeardown teardown : teardowns) {
                                 order++;
                                 ITeardown teardownCodeHook = teardown.getTeardownCodeHook();

                                 // Null and NullTeardown hooks are skipped, but order still
                                 // advances, so a failing hook is named by its place in the full
                                 // list.
                                 if (teardownCodeHook == null || teardownCodeHook instanceof NullTeardown)
                                     continue;

                                 teardownStatus.beginTimer();

                                 try {
                                     // Each teardown is handed startupCodeHook, which is null when
                                     // startups were not run.
                                     teardownCodeHook.performWork(_conn, startupCodeHook);
                                     teardownStatus.endTimer();
                                 } catch (Exception e) {
                                     teardownStatus.endTimer();
                                     // Every teardown runs; only the first failure writes the
                                     // teardown and implementation messages.
                                     if (!haveError) {
                                         // only the first teardown failure is reported
                                         haveError = true;
                                         String name = teardownCodeHook != null ? teardownCodeHook.getDisplayName() : "<null>";
                                         name = UtRunnerArb.format("UT_HOOK_IDENT",
                                                 UtRunnerArb.format("UT_TEARDOWN_NAME",
                                                         name), order, count);
                                         String msg = UtRunnerArb.format(
                                                 "UT_TASK_FAIL", name, e.getLocalizedMessage());
                                        teardownStatus.setStatus("UT_ERROR");
                                        teardownStatus.setMessage(msg);
                                         if (!UTI_Status.getStatus().equals("UT_ERROR")){
                                             UTI_Status.setStatus("UT_ERROR");
                                             UTI_Status.setMessage(msg);
                                         }
                                     }
                                 }
                             }
                             // This merge happens only when teardowns are defined; the final merge
                             // below repeats it with the same statuses.
                             if(!debug)
                               ResultsWriter.mergeTestImplResult(impl, utr_id, utiId, UTI_Status, startupStatus, bodyStatus, teardownStatus);
                         }

                    }
                } catch (Exception e) {
                    // A failure while closing the statement or preparing the teardowns marks the
                    // implementation as failed with the top stack frame, replacing any earlier
                    // message.
                    UTI_Status.setStatus("UT_ERROR");
                    UTI_Status.setMessage(e.getStackTrace()[0].toString());
                }

            }
        // SAVE STATUS OF UT_RUN_IMPL
            if("UT_RUNNING".equals(UTI_Status.getStatus())){
                // Still running here means nothing failed, so the status becomes success.
                UTI_Status.setStatus("UT_SUCCESS");
            }
            // Ends the overall timer that was begun before the startups.
            UTI_Status.endTimer();
            if(!debug)
                ResultsWriter.mergeTestImplResult(impl, utr_id, utiId, UTI_Status, startupStatus, bodyStatus, teardownStatus);



            // Coverage stats are gathered after the result is saved, keyed by the implementation's
            // id and this run's result id, which is null in debug runs.
            if(ro.getCoverageManager() != null){
                ro.getCoverageManager().collectStats(impl.getUtiId(), utiId);
            }

        // This object is returned on every path that reaches here; only the startup-failure path
        // returns a separate status object.
        return UTI_Status;
    }
}
