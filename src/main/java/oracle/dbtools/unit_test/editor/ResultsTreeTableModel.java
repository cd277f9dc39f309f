/*
 * Builds and serves a tree of unit-test run results, read from the repository database, for
 * display in a tree table. A call to updateContent with a test or a suite builds a new root on the
 * caller's thread through a chain of queries. For a test that chain covers its runs and each run's
 * implementations, arguments and validations; for a suite it covers each run's startup, items and
 * teardown. Only when the chain finishes is the root swapped in and a structure change fired on
 * the Swing event thread. The last test or suite chosen is kept so the no-argument updateContent
 * can reload it. SQL errors are logged, and any nodes already added stay in the tree.
 */
package oracle.dbtools.unit_test.editor;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.process_validation.ValidationArb;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.controls.AbstractTreeTableModel;
import oracle.ide.controls.TreeTableModel;

/**
 * @Description Implements the Tree Model to load the test results
 */
public class ResultsTreeTableModel extends AbstractTreeTableModel {

    /**
     * Column indexes used by getValueAt; they also index _columnNames and _columnClasses, so the
     * order of both arrays must match these values.
     */
    public static final int     TEST_RUN = 0;
    public static final int     STATUS = 1;
    public static final int     DURATION = 2;
    public static final int     MESSAGE = 3;

    private static final String[] _columnNames = 
        new String[] {UiArb.getString("RESULTS_TEST_RUN"), 
                      UiArb.getString("RESULTS_STATUS"), 
                      UiArb.getString("RESULTS_DURATION"), 
                      UiArb.getString("RESULTS_MESSAGE")};

    /**
     * Column types in the same order as the column constants and _columnNames; getColumnClass
     * indexes this array directly, so an index outside 0..3 throws.
     */
    private static final Class[] _columnClasses = 
        new Class[] {TreeTableModel.class,
                     String.class, 
                     Double.class, 
                     String.class};

    /**
     * Node being filled during a reload; it is assigned to root only after all loading for the
     * selection has finished.
     */
    private ResultsTreeNode     l_root = new ResultsTreeNode("ROOT", null, null, true);
    /**
     * The last test or suite shown; the no-argument updateContent reloads from these fields, test
     * first.
     */
    private UtTest              _test;
    private UtSuite             _suite;

    public ResultsTreeTableModel() {
        // This placeholder root stays visible until the first updateContent replaces it.
        super(new ResultsTreeNode("Loading...", null, null, true)); 
        invokeStructureChanged();
    }

    /*
     * Updates the tree structure based on the changes
     */
    private void invokeStructureChanged() {
        // The runnable reads root when it runs, not when it is queued, so a deferred event always
        // reports the newest root.
        Runnable r = new Runnable() {
            public void run() {
                fireTreeStructureChanged(ResultsTreeTableModel.this, new TreeNode[] {( TreeNode ) root}, 
                                         null, null);
            }
        };
        // On the event thread the event fires at once, so listeners see the new tree before
        // updateContent returns; other threads post it to run later on the event thread.
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }
    
    /*
     * Updates the Table based on the new selected test
     */
    public void updateContent(UtTest test) {
        // The whole subtree is built on l_root before it becomes root, so the table never sees a
        // half-filled tree; all the queries run on the calling thread.
        l_root = new ResultsTreeNode(test.getTestName(), null, null, true);
        loadTestRuns(l_root, test.getId());
        root = l_root;
        // Only _test is set here and _suite is left as it was; the no-argument refresh prefers the
        // test, and choosing a suite clears it.
        _test = test;
        invokeStructureChanged();
    }
    

    /*
     * Updates the Table based on the new selected suite
     */
    public void updateContent(UtSuite suite) {
        // The same build-then-swap order as the test variant, keyed by the suite's id.
        l_root = new ResultsTreeNode(suite.getSuiteName(), null, null, true);
        loadSuiteRuns(l_root, suite.getSid());
        root = l_root;
        _suite = suite;
        // Clearing _test makes a later refresh reload this suite instead of an earlier test.
        _test = null;
        invokeStructureChanged();
    }

    /*
     * Updates the Table based on the selected test
     */
    public void updateContent() {
        // A test takes precedence over a suite; with neither set, nothing is reloaded or fired.
        if (_test != null){
            updateContent(_test);
        }else if (_suite != null){
            updateContent(_suite);
        }
    }

    public int getColumnCount() {
        return _columnNames.length;
    }
    
    public Class getColumnClass(int column){
        return _columnClasses[column];
    }    

    public String getColumnName(int column) {
        return _columnNames[column];
    }

    public Object getValueAt(Object node, int column) {
        // Every node in this model is a ResultsTreeNode, so the cast holds; an unknown column
        // index returns null.
        ResultsTreeNode tnode = (ResultsTreeNode)node;
        switch (column) {
            case TEST_RUN:
                return tnode.getName();
            case STATUS:
                return tnode.getStatusDisplayValue();
            case DURATION:
                return tnode.getRolledUpDuration();
            case MESSAGE:
                return tnode.getMessage();
            default:
                return null;
        }    
    }

    public Object getChild(Object node, int index) {
        // Children are the ResultsTreeNode objects added by the load methods, which are
        // DefaultMutableTreeNode instances, so the cast holds.
        return ((DefaultMutableTreeNode)node).getChildAt(index);
    }
    
    public int getChildCount(Object node){
        DefaultMutableTreeNode mnode = (DefaultMutableTreeNode)node;
        return mnode.getChildCount();
    }  
    
    /*
     * Finds all test run results for the selected test index
     */
    private void loadTestRuns(ResultsTreeNode prt, String ut_id) {
        
        // Lists the test's run ids newest first, then builds each run's full subtree through
        // loadTestRun. If the connection lock cannot be taken, nothing is loaded and the root
        // stays childless.
        ResultSetWrapper rsw = null;
        Map<String, String> params = new HashMap<String, String>();     
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn); 
                dbUtil.setRaiseError(true);
                String sql = 
                    "select utr_id from ut_test_results " + 
                    "where ut_id = :ID order by run_date desc";
                params.put("ID", ut_id);
                rsw= dbUtil.executeQuery(sql, params);        
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()){
                        // loadTestRun locks the same connection again while this method still
                        // holds it; if that lock fails, the run is skipped with no message.
                        loadTestRun(prt, rs.getString(1), true);                        
                    }
                }
            } catch (SQLException e) {
                // The failure is logged at WARNING with the first stack frame as the message; runs
                // added before the error remain under prt.
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                         e.getStackTrace()[0].toString(), 
                                                                         e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                // Runs even when the query throws, so the lock taken above is always given back.
                Connections.getInstance().unlock(conn);
            }
        }
    }  
    
    /*
     * Finds all suite run results for the selected suite
     */
    private void loadSuiteRuns(ResultsTreeNode prt, String suite_id) {
        
        // Same shape as loadTestRuns for suite runs: ids newest first, each built by loadSuiteRun
        // with a date label.
        ResultSetWrapper rsw = null;
        Map<String, String> params = new HashMap<String, String>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn); 
                dbUtil.setRaiseError(true);
                String sql = 
                    "select utsr_id from ut_suite_results " + 
                    "where ut_sid = :UT_SID order by run_date desc";
                params.put("UT_SID", suite_id);
                rsw= dbUtil.executeQuery(sql, params);        
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()){
                        // Passing true labels each top-level run by its run date instead of its
                        // stored name.
                        loadSuiteRun(prt, rs.getString(1), true);                        
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                         e.getStackTrace()[0].toString(), 
                                                                         e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
    }      
    
    /*
     * Populates a table with a specific test run results for the selected test run
     */
    private void loadTestRun(ResultsTreeNode prt, String id, boolean getNamedRun) {

        // Reads the single result row for one test run, adds a node for it under prt, then adds
        // the run's implementations beneath that node.
        ResultSetWrapper rsw = null;
        Map<String, String> params = new HashMap<String, String>();     
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn); 
                dbUtil.setRaiseError(true);
                String sql = 
                    "select name, status, message, run_date,coverage,test_user_name from ut_test_results" +
                    " where utr_id = :ID"; 
                params.put("ID", id);
                rsw= dbUtil.executeQuery(sql, params);        
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()){
                        String name = rs.getString(1);
                        String status = rs.getString(2);
                        String msg = rs.getString(3);
                        String dateRan = rs.getTimestamp(4).toString();
                        boolean isCoverage = rs.getBoolean(5);
                        String userRun = rs.getString(6);
                        // Label example: with test_user_name "U1", getNamedRun true and coverage
                        // false, the label is "U1: " followed by RUN_ON formatted with the
                        // timestamp text; a null or empty user drops the prefix, and getNamedRun
                        // false uses the stored name instead.
                        ResultsTreeNode rtn = 
                            new ResultsTreeNode(((userRun == null || userRun.equals(""))? "" : userRun + ": ")
                                                + (getNamedRun ? 
                                                          UiArb.format(isCoverage ? "COVERAGE_RUN_ON" : "RUN_ON", 
                                                                                                    dateRan): name), 
                                                                                                    status, msg);
                        rtn.setTestResultId(id);
                        prt.add(rtn);
                        rtn.setParent(prt);
                        // loadTestImpls reuses the connection locked above and takes no lock of
                        // its own, so it must only be called while the lock is held.
                        loadTestImpls(id, rtn, conn);                        
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                         e.getStackTrace()[0].toString(), 
                                                                         e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
    }    

    /*
     * Populates a table with a specific suite run results for the selected test run
     */
    private void loadSuiteRun(ResultsTreeNode prt, String id, boolean getNamedRun) {
        
        // Reads one suite run row and adds its node under prt with up to three kinds of children:
        // startup, the suite's item results, then teardown.
        ResultSetWrapper rsw = null;
        Map<String, String> params = new HashMap<String, String>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(true);
                String sql = 
                    "select name, status, message, run_date,startup_status, startup_message, startup_duration," +
                    " teardown_status, teardown_message,teardown_duration,coverage from ut_suite_results " + 
                    "where utsr_id = :UT_SRID";
                params.put("UT_SRID", id);
                rsw = dbUtil.executeQuery(sql, params);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        String name = rs.getString(1);
                        String status = rs.getString(2);
                        String msg = rs.getString(3);
                        String dateRan = rs.getTimestamp(4).toString();
                        String startStat = rs.getString(5);
                        String startMsg = rs.getString(6);
                        // getDouble returns 0 for SQL NULL, so a missing duration shows as 0.
                        double startDur = rs.getDouble(7);
                        String endStat = rs.getString(8);
                        String endMsg = rs.getString(9);
                        double endDur = rs.getDouble(10);
                        boolean isCoverage = rs.getBoolean(11);
                        ResultsTreeNode rtn =
                            new ResultsTreeNode(getNamedRun ? 
                                                                UiArb.format(isCoverage ? "COVERAGE_RUN_ON" : "RUN_ON", 
                                                                             dateRan) : 
                                                                name,
                                                    status, msg);
                        rtn.setSuiteResultId(id);
                        prt.add(rtn);
                        rtn.setParent(prt);
                        ResultsTreeNode rtn2;
                        // A startup node is added only when startup_status is non-empty; for
                        // example, a null startup_status with teardown_status set gives the item
                        // results followed by the teardown node.
                        if (startStat != null && !startStat.equals("")) {
                            rtn2 =
                                    new ResultsTreeNode(UiArb.getString("STARTUPS"), startStat, startMsg, 
                                                        Double.valueOf(startDur));
                            rtn.add(rtn2);
                            rtn2.setParent(rtn);
                        }
                        
                        // load suite item results
                        loadSuiteItemRuns(rtn, id);
                        
                        if (endStat != null && !endStat.equals("")) {
                            rtn2 =
                                    new ResultsTreeNode(UiArb.getString("TEARDOWNS"), endStat, endMsg, 
                                                        Double.valueOf(endDur));
                            rtn.add(rtn2);
                            rtn2.setParent(rtn);
                        }
                    }
                }
                
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                         e.getStackTrace()[0].toString(), 
                                                                         e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
    }    
    
    /*
     * Populates a table with a specific results for the selected suite run
     */
    private void loadSuiteItemRuns(ResultsTreeNode prt, String id) {
        
        // Loads a suite run's items in SEQUENCE order, each either a test run or a nested suite
        // run, as children of prt.
        ResultSetWrapper rsw = null;
        Map<String, String> params = new HashMap<String, String>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil dbUtil = DBUtil.getInstance(conn);
                dbUtil.setRaiseError(true);
                String sql = 
                    "select UTR_ID,UTR_NSID from UT_SUITE_ITEM_RESULTS " + 
                    "where UTSR_ID = :ID order by SEQUENCE asc";
                params.put("ID", id);
                rsw = dbUtil.executeQuery(sql, params);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        String utrid = rs.getString(1);
                        // A non-null UTR_ID marks a test result; otherwise UTR_NSID names a nested
                        // suite result, which recurses through loadSuiteRun, so nesting depth
                        // follows the data. Items use false, so they are labelled by stored name
                        // rather than by date.
                        if (utrid != null){
                            loadTestRun(prt, utrid, false);
                        }else{
                            utrid = rs.getString(2);
                            loadSuiteRun(prt, utrid, false);
                        }
                        
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                         e.getStackTrace()[0].toString(), 
                                                                         e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
    }

    /*
     * Finds all implementation test result links to the test run of interest
     */
    private void loadTestImpls(String utr_id, ResultsTreeNode trtn, Connection conn) {        
        
        // For each implementation result of a run, in run_date order, adds an IMPLEMENTATION node
        // with children in the order startup, operation (with its arguments), validations,
        // teardown.
        ResultSetWrapper rsw = null;
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            DBUtil dbUtil = DBUtil.getInstance(conn); 
            dbUtil.setRaiseError(true);
            String sql = 
                "select utir_id,name,status,message,duration,startup_status, startup_message, startup_duration, " +
                "op_call_status, op_call_message, op_call_duration, teardown_status, teardown_message, " +
                "teardown_duration from ut_test_impl_results " +
                "where utr_id = :UTR_ID order by run_date asc";
            params.put("UTR_ID", utr_id);
            rsw= dbUtil.executeQuery(sql, params);
            if (rsw != null) {
                ResultSet rs = rsw.getResultSet();
                while (rs.next()){

                    String utir_id = rs.getString(1);
                    String utir_name = rs.getString(2);
                    String status = rs.getString(3);
                    String msg = rs.getString(4);
                    @SuppressWarnings("unused")
                    double dur = rs.getDouble(5);
                    String  startStat = rs.getString(6);  
                    String  startMsg = rs.getString(7);  
                    double  startDur = rs.getDouble(8);  
                    String  opStat = rs.getString(9);  
                    String  opMsg = rs.getString(10);  
                    double  opDur = rs.getDouble(11);
                    String  endStat = rs.getString(12);  // teardown status
                    String  endMsg = rs.getString(13);
                    double  endDur = rs.getDouble(14);
                    
                    // The implementation's own status and message come from the row; its duration
                    // column is read but not passed to the node.
                    ResultsTreeNode rtn =
                        new ResultsTreeNode(UiArb.format("IMPLEMENTATION", utir_name),
                                            status, msg);
                    trtn.add(rtn);
                    rtn.setParent(trtn);
                    
                    ResultsTreeNode rtn2;
                    if (startStat != null && !startStat.equals("")) {
                        rtn2 = 
                                new ResultsTreeNode(UiArb.getString("STARTUPS"), startStat, startMsg, Double.valueOf(startDur));
                        rtn.add(rtn2);      
                        rtn2.setParent(rtn);
                    }
                    // Arguments and validations load only when an operation status exists.
                    // Arguments become children of the operation node; validations become children
                    // of the implementation node, after the operation and before the teardown.
                    if (opStat != null && !opStat.equals("")) {
                        rtn2 = 
                                new ResultsTreeNode(UiArb.getString("OPERATION"), opStat, opMsg, Double.valueOf(opDur));
                        rtn.add(rtn2);      
                        rtn2.setParent(rtn); 
                        loadTestImplArgs(utir_id, rtn2, conn);
                        loadValidationResults(utir_id, rtn, conn);
                    }
                    if (endStat != null && !endStat.equals("")) {
                        rtn2 = 
                                new ResultsTreeNode(UiArb.getString("TEARDOWNS"), endStat, endMsg, Double.valueOf(endDur));
                        rtn.add(rtn2);      
                        rtn2.setParent(rtn); 
                    }
                }
                
            }
        } catch (SQLException e) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                     e.getStackTrace()[0].toString(), 
                                                                     e);
        } finally {
            if (rsw != null) {
                rsw.close();
            }
        }
      
    }
    
    /*
     * Finds the test result for each implementation argument for the implementation of interest
     */
    private void loadTestImplArgs(String utir_id, ResultsTreeNode trtn, Connection conn) {
        
        // Adds one node per argument result of an implementation, ordered by argument position and
        // then status, joined to the argument table for position and direction.
        ResultSetWrapper rsw = null;
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            DBUtil dbUtil = DBUtil.getInstance(conn); 
            dbUtil.setRaiseError(true);            
            String sql = 
                "select r.name,r.status,r.message,a.position,a.in_out " + 
                "from ut_test_impl_arg_results r, ut_test_arguments a " + 
                "where " + 
                "r.arg_id = a.arg_id " +  
                "and r.utir_id = :UTIR_ID order by a.position asc, r.status asc";   
            params.put("UTIR_ID", utir_id);
            rsw= dbUtil.executeQuery(sql, params);
            if (rsw != null) {
                ResultSet rs = rsw.getResultSet();
                while (rs.next()){
                    String arg_name = rs.getString(1);
                    String status = rs.getString(2); 
                    String msg = rs.getString(3);
                    String position = rs.getString(4);       
                    String in_out = rs.getString(5);
                    String xlateArg = null;
                    // A null or empty argument name is labelled with the return-value text;
                    // otherwise, for example, in_out "IN", position "1" and name "P_ID" are
                    // formatted into the PARAMETER label.
                    if (null == arg_name || 0 == arg_name.length()){
                        xlateArg = UtAddinArb.getString("RETURNS_ARG_NAME");                            
                    }
                    else {
                        xlateArg = UiArb.format("PARAMETER", in_out, position, 
                                                                  arg_name)  ;                 
                    }                    
                    ResultsTreeNode rtn = new ResultsTreeNode(xlateArg, status, msg);               
                    trtn.add(rtn);
                    rtn.setParent(trtn);
                }
            }
        } catch (SQLException e) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                     e.getStackTrace()[0].toString(), 
                                                                     e);
        } finally {
            if (rsw != null) {
                rsw.close();
            }
        }
    }

    /*
     * Finds the validation results for the implementation of interest
     */
    private void loadValidationResults(String utir_id, ResultsTreeNode trtn, Connection conn) {
        
        // Adds one node per validation result of an implementation, in index order, each carrying
        // its own duration.
        ResultSetWrapper rsw = null;
        HashMap<String, String> params = new HashMap<String, String>();
        try {
            DBUtil dbUtil = DBUtil.getInstance(conn); 
            dbUtil.setRaiseError(true);
            // The (+) outer join keeps validations that have no library entry; for those rows
            // lib_validation_name is null.
            String sql = 
                "select lib_validation_name,status,message,val_duration,index_no,val_type " +
                "from ut_test_impl_val_results r, ut_validations v, ut_lib_validations lv " +
                "where r.utir_id = :UTIR_ID and v.validation_id=r.val_id " +
                "and lv.lib_validation_id(+)=v.lib_validation_id order by index_no asc";
            params.put("UTIR_ID", utir_id);
            rsw = dbUtil.executeQuery(sql, params);
            if (rsw != null) {
                ResultSet rs = rsw.getResultSet();
                while (rs.next()) {
                    String libName = rs.getString(1);
                    String status = rs.getString(2);
                    String msg = rs.getString(3);
                    double dur = rs.getDouble(4);
                    // index_no is zero-based, so a stored 0 is shown as 1.
                    int valIndex = rs.getInt(5) + 1;
                    String valType = rs.getString(6);
                    
                    // A null name means no library entry matched, so the local-validation text is
                    // used.
                    if (null == libName) {
                        libName = ValidationArb.getString("LIB_LOCAL");
                    }
                    String label = 
                        ValidationArb.format("RESULTS_LABEL", valIndex, libName, 
                                                              valType);
                    String xlateLabel = UiArb.format("VALIDATION", label);
                    ResultsTreeNode rtn = 
                        new ResultsTreeNode(xlateLabel,
                                            status, msg, Double.valueOf(dur));
                    trtn.add(rtn);
                    rtn.setParent(trtn);
                    
                }
                
            }
        } catch (SQLException e) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, 
                                                                     e.getStackTrace()[0].toString(), 
                                                                     e);
        } finally {
            if (rsw != null) {
                rsw.close();
            }
        }
    }

}
