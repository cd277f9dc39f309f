package oracle.dbtools.unit_test.utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.controls.ConnectionSelectorUI;
import oracle.dbtools.raptor.controls.DBObjectSearch;
import oracle.dbtools.raptor.controls.FilePanelAcc;
import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.xml.XMLUtil;
import oracle.dbtools.raptor.navigator.net.DBURLFormatHelper;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.XMLHelper;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.create_wizard.CreateWizArb;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.manage_user.UserUtils;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.testObjects.UtArguments;
import oracle.dbtools.unit_test.testObjects.UtLookupItem;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.ide.Ide;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.dialogs.WizardLauncher;
import oracle.javatools.db.DBException;
import oracle.javatools.dialogs.MessageDialog;
import oracle.jdbc.OracleConnection;
import oracle.jdeveloper.db.ConnectionException;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public abstract class UtUtils {
    // cannot be instantiated
    private UtUtils() { }

    /**
     * Reads the who columns (created on/by, updated on/by) of a row
     *
     * @param theTable table to query
     * @param theWhereColumn column in table to check
     * @param theValue value in column
     * @return row whoColumns
     */
    public static UtWhoObject getWho(String theTable, String theWhereColumn, String theValue) {
        ResultSetWrapper rsw = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        UtWhoObject who = null;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        // Every repository read below follows one pattern: lock the shared repository connection,
        // query, then unlock in finally. If lock() returns false, the query is skipped and the
        // method returns its initial value, here null.
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                // Table and column names are concatenated into the SQL text because bind variables
                // cannot name identifiers. Only the compared value is bound, through :ID.
                String query =
                        "select created_on,created_by,updated_on,updated_by from " + theTable + " where " +
                        theWhereColumn + " = :ID";
                valueMap.put("ID", theValue);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) { // paranoia
                    ResultSet rs = rsw.getResultSet();
                    // If several rows match, the last row read wins. If no row matches, who stays
                    // null.
                    while (rs.next()) { // only expect 1
                        who =
 new UtWhoObject(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                    }
                }
            } catch (SQLException e) {
                // UtUtils.class.getClass() is java.lang.Class, so this logger is named
                // "java.lang.Class", not UtUtils. The other handlers below that use this form log
                // under that same name.
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                // Unlocking in finally releases the lock even when the query throws. The result
                // set is closed before the unlock.
                Connections.getInstance().unlock(_conn);
            }
        }
        return who;
    }

    /**
     * Keeps removing trailing ';' until none are left.
     * @param sqlStatements input string
     * @return sqlStatements with trailing ';' removed
     */
    public static String removeTrailingSemiColons(String sqlStatements) {
        // Whitespace is trimmed on every pass, so "a ; ;" becomes "a". A null argument throws
        // NullPointerException.
        String trimmedStatements = sqlStatements.trim();
        if (trimmedStatements.endsWith(";")) {
            // This recurses once per trailing semicolon, so input ending in ";;;" recurses three
            // levels deep.
            trimmedStatements =
                    removeTrailingSemiColons(trimmedStatements.substring(0, trimmedStatements.length() - 1));
        }
        return trimmedStatements;
    }

    /**
     * Obtains a unique datatype Connection to the database vended by raptor.
     * 
     * @param theConnectionName -- name of connection to retrieve, if null display a UI for
     *                              user to choose a connection
     * @return - the requested Connection
     */
    public static Connection getDataConnection(String theConnectionName) {
        String qualName = theConnectionName;
        // A null name opens the picker. The picker may also return null on cancel, and
        // getUniqueConnection then returns null.
        if (qualName == null) {
            // no name given, let the user pick one
            qualName = uiPickDataConnection(qualName);
        }
        return getUniqueConnection(qualName);
    }

    /**
     * Obtains a unique test runner Connection to the database vended by raptor,
     * with auto commit switched off.
     * 
     * @param theConnectionName -- name of connection to retrieve, if null display a UI for
     *                              user to choose a connection
     * @return - the requested Connection
     */
    public static Connection getRunnerConnection(String theConnectionName) {
        String qualName = theConnectionName;
        if (qualName == null) {
            // no name given, let the user pick one
            qualName =
                            uiPickConnection(true, UtAddinArb.get("UT_RUNNER_CONNECTION_CHOICE_TITLE"),
                                                                          UtAddinArb.get("UT_RUNNER_CONNECTION_CHOICE_LABEL"));
        }
        // This is a fresh unique connection, not a shared one, so turning off auto commit affects
        // only this runner.
        Connection conn = getUniqueConnection(qualName);
        if (conn != null) {
            try {
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                // keep the connection's current commit mode
            }
        }
        return conn;
    }

    // get a new runner connection under the same name as the provided connection
    public static Connection checkRunnerConnection(Connection possibleRunnerConnection) {
        String qualName = null;
        if (possibleRunnerConnection != null) {
            // The name comes from the registry first and falls back to the hash map. If neither
            // knows the connection, qualName is null and the user is prompted.
            qualName = getDbQualName(possibleRunnerConnection);
        }
        // The connection passed in is never reused. A new unique connection is always requested
        // under its name.
        return getRunnerConnection(qualName);
    }

    /**
     * Let the user choose a data type connection
     * 
     * @param theConnectionName connection selected initially
     * @return name of the chosen connection
     */
    public static String uiPickDataConnection(String theConnectionName) {
        // allowEmpty is true, so the selector may return null when nothing is chosen.
        boolean allowEmpty = true;
        String qualName =
                ConnectionSelectorUI.getConnection(UtAddinArb.get("UT_DATATYPE_CONNECTION_CHOICE_TITLE"),
                                                   UtAddinArb.get("UT_DATATYPE_CONNECTION_CHOICE_LABEL"),
                                                   theConnectionName, allowEmpty, true);
        return qualName;
    }

    public static String uiPickConnection(boolean allowempty, String title, String label) {
        return ConnectionSelectorUI.getConnection(title, label, null, allowempty, true);
    }

    /**
     * This map is keyed by hashCode() and never cleared, so it grows with every unique connection
     * handed out. Two connections with the same hash code would overwrite each other's names.
     */
    private static Map<Integer, String> _connectionNameMap = new HashMap<Integer, String>(); // connection hash code to connection name

    private static Connection getUniqueConnection(String theConnectionName) {
        Connection _conn = null;
        if (null != theConnectionName) { // paranoia, careful of npe
            try {
                _conn = Connections.getInstance().getUniqueConnection(theConnectionName);
                if (null != _conn) {
                    // store name associated with given connection
                    _connectionNameMap.put(_conn.hashCode(), theConnectionName);
                }
            } catch (ConnectionException e) {
                Logger.getLogger(UtUtils.class.getName()).log(Level.SEVERE, logString(e), e);
                // The failure is both logged and shown to the user, and null is returned.
                String message = e.getLocalizedMessage();
                MessageDialog.error(Ide.getMainWindow(), message, UtAddinArb.get("ERROR"), null);
            }
        }
        return _conn;
    }

    // return the associated name field of this connection
    public static String getDbQualName(Connection theConnection) {
        String qualName = null;
        // The registry lookup takes priority, and the local map is only consulted as a fallback. A
        // null theConnection throws at hashCode().
        qualName = Connections.getInstance().getConnectionName(theConnection);
        if (null == qualName) {
            qualName = _connectionNameMap.get(theConnection.hashCode()); // may still be null
        }
        return qualName;
    }


    /**
     * Get the selected query from the Object Sql XML file.
     *
     * @param theName name if the query
     * @return query requested
     */
    public static String getQuery(String theName) {
        // ObjectSql.xml is the named-query catalogue that all getQuery callers look up by name.
        QueryXMLSupport queryXMLSupport =
            QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/testObjects/ObjectSql.xml");
        // The retry repeats the identical call. If it still yields null, the next line throws
        // NullPointerException.
        if (queryXMLSupport == null) {
            queryXMLSupport =
                    QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/testObjects/ObjectSql.xml");
        }
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        // The repository connection is passed along with the name, presumably so the returned SQL
        // text can be chosen for that connection. getSql() throws if no query of that name exists.
        return queryXMLSupport.getQuery(theName, _conn).getSql();
    }

    /**
     * Return the connection name associated with the test implementation.
     * 
     * @param theUtiId test implementation identifier
     * @return qual name of the connection
     */
    public static String getTestImplConnectionName(String theUtiId) {
        String connection = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getTestImplConnectionName");
                valueMap.put("ID", theUtiId);
                // This yields null when the query returns no row, and also when the lock was not
                // obtained.
                connection = dbutil.executeReturnOneCol(query, valueMap);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return connection;
    }

    /**
     * Return the connection name associated with the test.
     * 
     * @param theUtId test identifier
     * @return qual name of the connection
     */
    public static String getTestConnectionName(String theUtId) {
        String connection = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getTestConnectionName");
                valueMap.put("ID", theUtId);
                connection = dbutil.executeReturnOneCol(query, valueMap);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return connection;
    }

    /**
     * Return the connection name associated with the suite.
     * 
     * @param theUtsId suite identifier
     * @return qual name of the connection
     */
    public static String getSuiteConnectionName(String theUtsId) {
        String connection = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getSuiteConnectionName");
                valueMap.put("ID", theUtsId);
                connection = dbutil.executeReturnOneCol(query, valueMap);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return connection;
    }

    /**
     * Checks the name of the specified test against the names in the repository.
     * 
     * @param theName name of the test
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isTestNameUsed(String theName) {
        // The default is true, so a failed lock or a null result reports the name as taken. This
        // blocks reuse when the check cannot run.
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("testExistCheck");
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                // Only an explicit count of "0" means the name is free.
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Checks if the specified name exists in the repository for a test other than the given one.
     * 
     * @param theUtId id of the test
     * @param theName name of the test
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isTestNameUsed(String theUtId, String theName) {
        // The test's own id is bound as well as the name, presumably so a rename can exclude that
        // test from the check. Null or failure still counts as used.
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("testExistIdCheck");
                valueMap.put("ID", theUtId);
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Returns count of the currently saved code hooks of the given kind
     * 
     * @param theLibCode code hook giving the kind
     * @return number of saved code hooks
     */
    public static int getLibCount(ICodeHook theLibCode) {
        // count stays 0 when the lock fails or the query returns null.
        int count = 0;
        String query = null;
        // The instanceof order matters for a hook that implements more than one of these
        // interfaces. Any hook that is not one of the first three kinds counts as a validation.
        if (theLibCode instanceof IStartup) {
            query = "libStartupCount";
        } else if (theLibCode instanceof ITeardown) {
            query = "libTeardownCount";
        } else if (theLibCode instanceof DynamicValueQuery) {
            query = "libDynQueryCount";
        } else {
            query = "libValidationCount";
        }
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = dbutil.executeReturnOneCol(getQuery(query), valueMap);
                if (rv != null) {
                    // A non-numeric result throws NumberFormatException to the caller. It is not
                    // caught here.
                    count = Integer.valueOf(rv);
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return count;
    }

    /** 
     * Checks whether a code hook name is already used
     * 
     * @param theLibHook     Hook type (start, teardown, validation or dynamic value query)
     * @param theName        code hook name
     * @return usage status
     */
    public static boolean isLibNameUsed(ICodeHook theLibHook, String theName) {
        boolean isUsed = true;
        String query = null;
        if (theLibHook instanceof IStartup) {
            query = "libStartupExistCheck";
        } else if (theLibHook instanceof ITeardown) {
            query = "libTeardownExistCheck";
        } else if (theLibHook instanceof DynamicValueQuery) {
            query = "libDynQueryExistCheck";
        } else {
            query = "libValidationExistCheck";
        }
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(getQuery(query), valueMap);
                // Unlike the test and suite name checks, a null result here means unused. Only a
                // failed lock still leaves this returning true.
                if ((rv == null) || rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /** 
     * Checks whether a code hook name is already used by another code hook
     * 
     * @param theId          id of the code hook requesting a name
     * @param theLibHook     Hook type (start, teardown, validation or dynamic value query)
     * @param theName        code hook name
     * @return usage status
     */
    public static boolean isLibNameUsed(String theId, ICodeHook theLibHook, String theName) {
        boolean isUsed = true;
        String query = null;
        if (theLibHook instanceof IStartup) {
            query = "libStartupExistIdCheck";
        } else if (theLibHook instanceof ITeardown) {
            query = "libTeardownExistIdCheck";
        } else if (theLibHook instanceof DynamicValueQuery) {
            query = "libDynQueryExistIdCheck";
        } else {
            query = "libValidationExistIdCheck";
        }
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                valueMap.put("ID", theId);
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(getQuery(query), valueMap);
                // The same rule applies here: null or "0" means free. The own id is bound
                // alongside the name.
                if ((rv == null) || rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Returns number of saved suites
     * 
     * @return number of suites
     */
    public static int getSuiteCount() {
        return runReposQueryReturningInt("suiteCount");
    }

    /**
     * Checks if a suite exists with the passed in name
     * 
     * @param theName name of the suite
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isSuiteNameUsed(String theName) {
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("suiteExistCheck");
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Checks if another suite exists with the passed in name
     * 
     * @param theId id of the suite
     * @param theName name of the suite
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isSuiteNameUsed(String theId, String theName) {
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("suiteExistIdCheck");
                valueMap.put("ID", theId);
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * This is shared by the get*Id lookups. It returns null when the lock fails or no row matches.
     */
    private static String runReposQueryReturningString(String theQueryName, HashMap<String, String> theBindMap) {
        String value = null;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                value = dbutil.executeReturnOneCol(getQuery(theQueryName), theBindMap);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return value;
    }

    /**
     * Get the ID of the passed in suite name
     * 
     * @param theName name of the suite
     * @return id of the suite
     */
    public static String getSuiteId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getSuiteId", valueMap);
    }

    /**
     * Get the ID of the passed in test name
     * 
     * @param theName name of the test
     * @return id of the test
     */
    public static String getTestId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getTestId", valueMap);
    }

    /**
     * Get the ID of the passed in lib start name
     * 
     * @param theName name of the lib start
     * @return id of the lib start
     */
    public static String getLibStartupId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getLibStartupId", valueMap);
    }

    /**
     * Get the ID of the passed in lib tear down name
     * 
     * @param theName name of the lib tear down
     * @return id of the lib tear down
     */
    public static String getLibTeardownId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getLibTeardownId", valueMap);
    }

    /**
     * Get the ID of the passed in lib validation name
     * 
     * @param theName name of the lib validation
     * @return id of the lib validation
     */
    public static String getLibValidationId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getLibValidationId", valueMap);
    }

    /**
     * Get the ID of the passed in dynamic value query name
     * 
     * @param theName name of the query call
     * @return id of the query call
     */
    public static String getLibDynamicValueQueryId(String theName) {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("NAME", theName);
        return runReposQueryReturningString("getLibDynQueryId", valueMap);
    }

    /**
     * This is used for the parameterless count queries. It returns 0 on a failed lock or a null
     * result, and throws on a non-numeric one.
     */
    private static int runReposQueryReturningInt(String theQueryName) {
        int value = 0;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = dbutil.executeReturnOneCol(getQuery(theQueryName), valueMap);
                if (rv != null) {
                    value = Integer.valueOf(rv);
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return value;
    }

    /**
     * Returns the canonicalization of the passed in string
     * Example input: "BasicTest"
     * Example return: "BASICTEST"
     * 
     * @param theName string to canonicalize
     * @return canonicalized string, or the input if the call fails
     */
    public static String getCanonicalizedName(String theName) {
        // name stays null only when the lock is not obtained. A SQL failure falls back to the raw
        // input.
        String name = null;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                String sql =
                    "DECLARE canon_name VARCHAR2(128);" + " BEGIN" +
                    " DBMS_UTILITY.CANONICALIZE(?, canon_name, 128);" + " ? := canon_name;" + " END;";
                try {
                    CallableStatement stmt = _conn.prepareCall(sql);
                    try {
                        stmt.setString(1, theName);
                        stmt.registerOutParameter(2, Types.VARCHAR);
                        stmt.execute();
                        name = stmt.getString(2);
                    } finally {
                        // The statement is closed before the outer catch runs, so no statement is
                        // left open on failure.
                        stmt.close();
                    }
                } catch (SQLException e) {
                    name = theName;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return name;
    }

    /**
     * Returns the currently connected user
     * 
     * @param theConn database connection
     * @return current username
     */
    public static String getUserName(Connection theConn) {
        String username = null;
        if (Connections.getInstance().lock(theConn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(theConn);
                // A null bind list is passed because the getUser query takes no binds.
                username = dbutil.executeReturnOneCol(getQuery("getUser"), (List) null);
            } finally {
                Connections.getInstance().unlock(theConn);
            }
        }
        return username;
    }

    /**
     * Returns the number of lookup categories
     * 
     * @return number of lookup categories
     */
    public static int getLookupCategoryCount() {
        return runReposQueryReturningInt("lookupCategoryCount");
    }

    /**
     * Returns if the lookup category name is already used
     * 
     * @param theName category name
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isCategoryNameUsed(String theName) {
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("checkLookupCategoryExists");
                valueMap.put("NAME", theName);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Returns if the lookup data type of a category is already used
     * 
     * @param theTypeString data type name
     * @param theCatId category id
     * @return false if the query reports "0", otherwise true
     */
    public static boolean isDatatypeNameUsed(String theTypeString, String theCatId) {
        boolean isUsed = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("checkLookupDatatypeExists");
                valueMap.put("TYPE_STRING", theTypeString);
                valueMap.put("CAT_ID", theCatId);
                String rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv != null) && rv.equals("0")) {
                    isUsed = false;
                } else {
                    isUsed = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return isUsed;
    }

    /**
     * Returns if the session has the admin role
     * 
     * @return admin status
     */
    public static boolean isAdmin() {
        // rv is never read. The method returns either false or the role check.
        boolean rv = true;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        // With no repository connection at all, the answer is false rather than the pessimistic
        // true used by the name checks.
        if (_conn == null) {
            return false;
        }

        return UserUtils.sessionHasAdminRole(_conn);
    }

    /**
     * Returns if the session has the user role
     * 
     * @return current user status
     */
    public static boolean isUser() {
        boolean rv = true;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        return UserUtils.sessionHasUserRole(_conn);
    }

    /**
     * Returns if the repository user has the admin role enabled
     * 
     * @return user admin status
     */
    public static boolean isAdminRoleEnabled() {
        boolean enabled = true;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                // Setting raise-error to false keeps this helper from raising errors on a failed
                // query. A missing or "0" result then reads as not enabled.
                dbutil.setRaiseError(false);
                String rv = null;
                rv = dbutil.executeReturnOneCol(getQuery("isAdmin"), (List) null);
                if ((rv == null) || rv.equals("0")) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return enabled;
    }

    /**
     * Returns if the repository user has the user role enabled
     * 
     * @return user status
     */
    public static boolean isUserRoleEnabled() {
        boolean enabled = true;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                // Unlike isAdminRoleEnabled, raise-error is not turned off here.
                String rv = null;
                rv = dbutil.executeReturnOneCol(getQuery("isUser"), (List) null);
                if ((rv == null) || rv.equals("0")) {
                    enabled = false;
                } else {
                    enabled = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return enabled;
    }

    /**
     * Return if all required grants are valid
     * 
     * @return valid grants status
     */
    public static boolean isGrantsValid() {
        boolean valid = false;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                dbutil.setRaiseError(false);
                String rv = dbutil.executeReturnOneCol(getQuery("checkGrants"), (List) null);
                // A count of 69 or less counts as invalid, so more than 69 is required. A
                // non-numeric value throws and is caught as invalid.
                if ((rv == null) || (Integer.valueOf(rv).intValue() <= 69)) {
                    valid = false;
                } else {
                    valid = true;
                }
            } catch (Exception e) {
                valid = false;
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return valid;
    }

    /**
     * Return if all required synonyms are valid
     * 
     * @return valid synonyms status
     */
    public static boolean isSynonymsValid() {
        boolean valid = false;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                dbutil.setRaiseError(false);
                String rv = dbutil.executeReturnOneCol(getQuery("checkSynonyms"), (List) null);
                if ((rv == null) || rv.equals("0")) {
                    valid = false;
                } else {
                    valid = true;
                }
            } catch (Exception e) {
                valid = false;
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return valid;
    }

    /**
     * Returns if the repository is a local repository
     * 
     * @return local repos status
     */
    public static boolean isLocalRepos() {
        boolean local = false;
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn == null) {
            return false;
        }

        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                dbutil.setRaiseError(false);
                String rv = dbutil.executeReturnOneCol(getQuery("isLocalRepos"), (List) null);
                if ((rv == null) || rv.equals("0")) {
                    local = false;
                } else {
                    local = true;
                }
            } catch (Exception e) {
                local = false;
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return local;
    }

    /**
     * Retuns if the passed in validation id is currently used by a test
     * 
     * @param theId     validation id to check
     * @return          usage status
     */
    public static boolean isValidationUsed(String theId) {
        boolean used = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = null;
                String query = getQuery("isValidationUsed");
                valueMap.put("VAL_ID", theId);
                rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv == null) || rv.equals("0")) {
                    used = false;
                } else {
                    used = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return used;
    }

    /**
     * Checks if the passed in name is currently used as a test implementation name
     * 
     * @param theName name to check
     * @param theUtId id of the test
     * @return usage status
     */
    public static boolean isImplNameUsed(String theName, String theUtId) {
        boolean used = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = null;
                String query = getQuery("testImplExistCheck");
                valueMap.put("NAME", theName);
                valueMap.put("ID", theUtId);
                rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv == null) || rv.equals("0")) {
                    used = false;
                } else {
                    used = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return used;
    }

    /**
     * Checks if the passed in id is currently used as a return value
     * 
     * @param theId   id to check
     * @param theType type of id suite or test
     * @return usage status
     */
    public static boolean isReturnUsed(String theId, String theType) {
        boolean used = true;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = null;
                String query = null;
                // theType must be exactly "test" or "suite". A null theType throws, and any other
                // value returns false before any query runs.
                if (theType.equals("test")) {
                    query = getQuery("testReturnCheck");
                } else if (theType.equals("suite")) {
                    query = getQuery("suiteReturnCheck");
                } else {
                    // Returning inside the try still runs the finally block, so the lock is
                    // released.
                    return false;
                }
                valueMap.put("ID", theId);

                rv = dbutil.executeReturnOneCol(query, valueMap);
                if ((rv == null) || rv.equals("0")) {
                    used = false;
                } else {
                    used = true;
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return used;
    }

    /**
     * Returns the number of implementations defined for a test
     * @param theUtId test id
     * @return count implementation
     */
    public static int getTestImplCount(String theUtId) {
        int count = 0;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String rv = null;
                String query = getQuery("testImplCount");
                valueMap.put("ID", theUtId);
                rv = dbutil.executeReturnOneCol(query, valueMap);
                // A null or non-numeric result leaves count at 0.
                try {
                    count = Integer.parseInt(rv);
                } catch (NumberFormatException e) {
                    // DO NOTHING
                }
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return count;
    }

    /**
     * Return test implementation inputs for a test or suite
     * 
     * @param theType       test or suite
     * @param theId         id of the test or suite
     * @param theArgument   argument name
     * @return              list of inputs
     */
    public static ArrayList<String> getInputList(String theType, String theId, String theArgument) {
        ResultSetWrapper rsw = null;
        ArrayList<String> inputs = new ArrayList<String>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getInputs");
                valueMap.put("ID", theId);
                valueMap.put("TYPE", theType);
                valueMap.put("ARG", theArgument);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        inputs.add(rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        return inputs;
    }

    /**
     * Return test implementation outputs for a test or suite
     * 
     * @param theType       test or suite
     * @param theId         id of the test or suite
     * @param theArgument   argument name
     * @return              list of outputs
     */
    public static ArrayList<String> getOutputList(String theType, String theId, String theArgument) {
        ResultSetWrapper rsw = null;
        ArrayList<String> outputs = new ArrayList<String>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getOutputs");
                valueMap.put("ID", theId);
                valueMap.put("TYPE", theType);
                valueMap.put("ARG", theArgument);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        outputs.add(rs.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        return outputs;
    }

    /**
     * Gets a list of all ID and Names for lookup categories
     * 
     * @return List of name/id pairs
     */
    public static List<PairElement> getLookupCategories(PairElement current) {
        ResultSetWrapper rsw = null;
        List<PairElement> nameMap = new ArrayList<PairElement>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (_conn != null) {
            if (Connections.getInstance().lock(_conn)) {
                try {
                    DBUtil dbutil = DBUtil.getInstance(_conn);
                    String query = getQuery("getLookupCategories");
                    if (current == null) {
                        // A null name is bound when no current element exists. How the query
                        // treats that null is set in the query text.
                        valueMap.put("NAME", null);
                    } else {
                        valueMap.put("NAME", current.getName());
                    }
                    rsw = dbutil.executeOracleQuery(query, valueMap);
                    if (rsw != null) {
                        ResultSet rs = rsw.getResultSet();
                        while (rs.next()) {
                            nameMap.add(new PairElement(rs.getString(1), rs.getString(2)));
                        }
                    }
                } catch (SQLException e) {
                    Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
                } finally {
                    if (rsw != null) {
                        rsw.close();
                    }
                    Connections.getInstance().unlock(_conn);
                }
            }
        }
        // The current element is appended after the query rows even if the query already returned
        // it, so it may appear twice. It is also added when the lookup fails.
        if (current != null) {
            nameMap.add(current);
        }

        return nameMap;
    }

    /**
     * Returns a ID/Name pair for passed in category
     * 
     * @param theId lookup category id
     * @return pair for category id
     */
    public static PairElement getLookupCategoryPair(String theId) {
        ResultSetWrapper rsw = null;
        PairElement pair = null;
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getLookupCategoryPair");
                valueMap.put("CAT_ID", theId);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    // If several rows match, the last row wins. If none match, the result is null.
                    while (rs.next()) {
                        pair = new PairElement(rs.getString(1), rs.getString(2));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        return pair;
    }

    /**
     * Return a writer to write contents in.  If fileBaseName is not null 
     * use that for default name
     * 
     * @param String fileBaseName -- may be null
     * @return writer, or null if no file was chosen or it cannot be opened
     */
    public static Writer getExportFileWriter(String fileBaseName) {
        OutputStreamWriter writer = null;
        ImpexpFile impexpF =
                        getImpexpFile(true, UtAddinArb.getString("SELECT_EXPORT_FILE"), fileBaseName);
        if (impexpF != null) {
            try {
                // The encoding comes from the chooser's encoding panel. An unsupported encoding or
                // unwritable file is logged, and null is returned.
                writer =
                        new OutputStreamWriter(new FileOutputStream(impexpF.fileName), impexpF.encoding);
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            }
        }
        return writer;
    }

    /**
     * Return a reader to load contents from.  If fileBaseName is not null use that 
     * for default name
     * @param String fileBaseName -- may be null
     * @return reader, or null if no file was chosen or it cannot be opened
     */
    public static Reader getImportFileReader(String fileBaseName) {
        InputStreamReader reader = null;
        ImpexpFile impexpF =
                        getImpexpFile(false, UtAddinArb.getString("SELECT_IMPORT_FILE"), fileBaseName);
        if (impexpF != null) {
            try {
                reader =
                        new InputStreamReader(new FileInputStream(impexpF.fileName), impexpF.encoding);
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            }
        }
        return reader;
    }
    // used for import /exprt file selection
    private static class ImpexpFile {
        private String fileName;
        private String encoding;
    }

    /**
     * Lets the user choose a file for export or import, starting in the last used
     * directory or the user's home directory, and remembers the chosen directory.
     * 
     * @param isSave -- true if looking up export file 
     * @param fileSelectTitle -- name of the file selection window
     * @param fileBaseName -- requested base filename, may be null
     * @return chosen file and encoding, or null if the user did not approve
     */
    private static ImpexpFile getImpexpFile(boolean isSave, String fileSelectTitle, String fileBaseName) {

        if (fileBaseName != null) {
            // Strip out some special characters that may have been used.
            fileBaseName =
fileBaseName.replace("\\", "").replace("/", "").replace(":", "").replace("*", "").replace("?", "").replace("\"", "").replace("<", "").replace(">", "").replace("|", "");
        }
        ImpexpFile impexpF = null;

        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(new FileNameExtensionFilter("XML Files", "xml"));
        fc.setDialogTitle(fileSelectTitle);

        UtConfig uc = UtAddin.getConfig();
        String exportDir = uc.getString("EXPORTDIR");
        // An unset or empty EXPORTDIR falls back to the user's home directory.
        if (exportDir == null || exportDir.equals("")) {
            exportDir = System.getProperty("user.home");
        }
        String initPath = exportDir + File.separator;
        String initFileName;

        if (fileBaseName != null) {
            initFileName = initPath + fileBaseName + ".xml";
        } else {
            // When no base name is given, "*.xml" is used as the initial selection, which
            // pre-fills the chooser's name field with a wildcard.
            initFileName = initPath + "*.xml";
        }

        try {
            fc.setSelectedFile(new File(initFileName));
        } catch (Exception e) {
            // The retry repeats the same call, so a second failure propagates to the caller.
            fc.setSelectedFile(new File(initFileName));
        }

        fc.setAccessory(new FilePanelAcc());
        int returnVal = 0;
        if (isSave) {
            returnVal = fc.showSaveDialog(Ide.getMainWindow());
        } else {
            returnVal = fc.showOpenDialog(Ide.getMainWindow());
        }

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            impexpF = new ImpexpFile();

            String fullFileName = fc.getSelectedFile().toString();
            // idx is -1 when the path has no separator. substring(0, -1) then throws, although
            // chooser results are normally absolute paths.
            int idx = fullFileName.lastIndexOf(File.separator);
            // This substring starts at the separator, so fileName begins with it, for example
            // "/tests.xml".
            String fileName = fullFileName.substring(idx);
            // The chosen directory is saved for the next dialog, even when this dialog's file is
            // later rejected.
            uc.setString("EXPORTDIR", fullFileName.substring(0, idx));
            // ".xml" is only appended when the name has no dot at all. For example, "run.v2" is
            // kept as is, and "run" becomes "run.xml".
            if (fileName.lastIndexOf(".") > -1) {
                impexpF.fileName = fc.getSelectedFile().toString();
            } else {
                impexpF.fileName = fc.getSelectedFile().toString() + ".xml";
            }

            // The accessory set earlier in this method is always a FilePanelAcc, so this cast
            // holds.
            impexpF.encoding = ((FilePanelAcc)fc.getAccessory()).getEncoding();
        }
        return impexpF;
    }

    /**
     * Gets a sorted list of datatype name value pairs
     * 
     * @see oracle.dbtools.unit_test.UtDataTypeFactory#getSupportedTypeMetadata(Class<?>)
     * 
     * @return list of name value pairs
     */
    public static ArrayList<PairElement> getDataTypePairs() {

        ArrayList<PairElement> dataTypePairs = new ArrayList<PairElement>();
        UtDataTypeFactory dataTypeFactory = UtDataTypeFactory.getInstance();

        Map<?, ?> metadata = dataTypeFactory.getSupportedTypeMetadata(OracleConnection.class);
        // sort by key
        TreeMap<?, ?> sortedTypes = new TreeMap<>(metadata);
        for (Object value : sortedTypes.values()) {
            TypeMetadata column_metadata = (TypeMetadata) value;
            String dataTypeColLabel = column_metadata.get_data_type();
            Integer dataTypeCode = column_metadata.get_type_code();
            if (dataTypeColLabel != null) {
                // The label is read before this substitution, so the pair keeps the label "REF
                // CURSOR" while column_metadata changes.
                if (dataTypeColLabel.equals("REF CURSOR")) {
                    // use "PL/SQL CURSOR_FOR" as implementation type of a REF CURSOR
                    Map<TypeMetadata.Attribute, String> changes =
                        new HashMap<TypeMetadata.Attribute, String>();
                    changes.put(TypeMetadata.Attribute.IMPL_DATA_TYPE, "PL/SQL CURSOR_FOR");
                    column_metadata = UtDataTypeFactory.getTypeMetadata(column_metadata, changes);
                }
                // Raw "PL/SQL CURSOR_FOR" entries, syntax synonyms and incomplete types are left
                // out of the list. The substituted REF CURSOR metadata may itself be dropped by
                // the synonym or incomplete checks.
                if (dataTypeColLabel.equals("PL/SQL CURSOR_FOR") ||
                    column_metadata.isSyntaxSynonym() || column_metadata.isIncomplete()) {
                    continue;
                }
                // The key of each pair is the numeric type code as a string, and the value is the
                // label.
                dataTypePairs.add(new PairElement(String.valueOf(dataTypeCode), dataTypeColLabel));
            }
        }
        return dataTypePairs;
    }

    /**
     * Gets the allowed datatype name value pairs for a given category
     * 
     * @return list of name value pairs
     */
    public static ArrayList<PairElement> getLookupDataTypePairs(PairElement theElement, PairElement theType) {
        ResultSetWrapper rsw = null;
        ArrayList<PairElement> nameMap = new ArrayList<PairElement>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getLookupDatatypes");
                // theElement must not be null, or this line throws before any query runs.
                valueMap.put("CAT_NAME", theElement.getName());
                if (theType != null) {
                    valueMap.put("DATA_NAME", theType.getName());
                } else {
                    valueMap.put("DATA_NAME", null);
                }
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        nameMap.add(new PairElement(rs.getString(1), rs.getString(2)));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        if (theType != null) {
            // As with the categories, the given type is appended after the query rows, even if
            // they already contain it.
            nameMap.add(theType);
        }
        return nameMap;
    }

    /**
     * Delete a lookup category
     * 
     * @param theId
     */
    public static void deleteLookupCatogory(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate(" begin " + " DELETE FROM UT_LOOKUP_CATEGORIES WHERE ID = :ID;" +
                                     " end;", binds);
                // The commit happens only if the delete succeeded. On SQLException nothing is
                // committed or rolled back here.
                _conn.commit();
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * Delete a lookup data type
     * 
     * @param theId
     */
    public static void deleteLookupDatatype(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate(" begin " + " DELETE FROM UT_LOOKUP_DATATYPES WHERE ID = :ID;" +
                                     " end;", binds);

                _conn.commit();
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * Drops a test implementation
     * 
     * @param theId
     */
    public static void deleteTestImpl(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate(" begin " + " delete from ut_test_impl where uti_id = :ID;" +
                                     " end;", binds);
                _conn.commit();
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * Drops a test
     * 
     * @param theId
     */
    public static void deleteTest(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate("begin " + " delete from ut_test where ut_id = :ID; " +
                                     " end; ", binds);
                _conn.commit();
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * Drops a suite
     * 
     * @param theId
     */
    public static void deleteSuite(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate("begin " + " delete from UT_SUITE where UT_SID  = :ID; " +
                                     " end; ", binds);
                _conn.commit();
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * deletes a test result
     * 
     * @param theId
     */
    public static void purgeTestResult(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate("begin " + " delete from UT_TEST_RESULTS where UTR_ID = :ID; " +
                                     " end; ", binds);
                _conn.commit();
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * deletes a suite result
     * 
     * @param theId
     */
    public static void purgeSuiteResult(String theId) {
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                Map<String, String> binds = new HashMap<String, String>();
                binds.put("ID", theId);
                dbutil.executeUpdate("begin " + " delete from UT_SUITE_RESULTS where UTSR_ID = :ID; " +
                                     " end; ", binds);
                _conn.commit();
            } catch (Exception e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
    }

    /**
     * Returns the value at the give path and node
     * 
     * @param theXml    xml string
     * @param theChild  name of the child
     * @param theNode   name of the node
     * @return value of the node
     */
    public static String getXmlValue(String theXml, String theChild, String theNode) {
        DOMParser parser = new DOMParser();
        parser.setPreserveWhitespace(false);
        try {
            // Returning inside the try is still ordinary control flow, so a null XML returns ""
            // before any parsing.
            if (theXml == null)
                return "";
            parser.parse(new InputSource(new StringReader(theXml)));
        } catch (Exception e) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
        }
        // After a parse failure the parser may still hold a document or null. Every path that is
        // not found returns "".
        XMLDocument docCaps = parser.getDocument();

        if (docCaps != null) {
            Node node = XMLHelper.getChildNode(docCaps, theChild);
            if (node != null) {
                return XMLHelper.getNodeValue(node, theNode);
            }
            return "";
        }
        return "";
    }

    /**
     * Return the selected table name
     * 
     * @return table name, schema qualified unless owned by the connected user
     */
    public static String selectTableName() {
        String tableName = null;
        try {
            String filter = "TABLE";
            UtDataTypeConnectionProvider udtcp = UtAddin.getDataTypeConnectionProvider();
            // A remembered data type connection is reused. Otherwise the user picks one, and the
            // choice is remembered for later calls.
            String qualName = udtcp.peekDataTypeConnectionQualName(); // may be null
            if (null == qualName) {
                // prompt user for connection
                qualName = uiPickDataConnection(qualName);
                if (null == qualName) { // user canceled
                    return null; 
                }
                udtcp.setDataTypeConnectionQualName(qualName);
            }
            Connection dbc = null;
            try {
                dbc = Connections.getInstance().getConnection(qualName);
            } catch (DBException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
                String message = null;
                // The cause's message is preferred, because it often holds the underlying driver
                // error.
                Throwable cause = e.getCause();
                if (cause != null) {
                    message = cause.getLocalizedMessage();
                } else {
                    message = e.getLocalizedMessage();
                }
                MessageDialog.error(Ide.getMainWindow(), message, UtAddinArb.get("ERROR"), null);
            }
            if (dbc == null) {
                return null;
            }

            DBObjectSearch conPanel = new DBObjectSearch();
            conPanel.setConn(qualName);
            conPanel.setType(filter);
            JList list = conPanel.getList();
            // Single selection is required because only getSelectedValue() is read below.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            conPanel.init();
            JComboBox schemaList = conPanel.getJComboBox();
            UiUtils.nameForQA(schemaList, "Schema");
            JEWTDialog dlg =
OnePageWizardDialogFactory.createJEWTDialog(conPanel, null, UtAddinArb.getString("SELECT_TABLE_TITLE"),
                                            3);
            dlg.setOKButtonEnabled(true);
            if (WizardLauncher.runDialog(dlg)) {
                URL selectedObj = (URL)list.getSelectedValue();
                if (selectedObj != null) {
                    // qualify with the schema unless the connected user owns the table
                    String owner = UtUtils.getUserName(Connections.getInstance().getConnection(qualName));
                    String schema = DBURLFormatHelper.getSchema(selectedObj);
                    // The identifiers are wrapped in double quotes, so their case is kept exactly
                    // as the dictionary reports it. For example, a table T in the user's own
                    // schema becomes "T", and otherwise it becomes "S"."T".
                    if (owner != null && schema != null && owner.equals(schema)) {
                        tableName = "\"" + DBURLFormatHelper.getName(selectedObj) + "\"";
                    } else {
                        tableName =
                                "\"" + schema + "\"" + "." + "\"" + DBURLFormatHelper.getName(selectedObj) +
                                "\"";
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            MessageDialog.error(Ide.getMainWindow(), logString(e), UtAddinArb.get("ERROR"), null);
        }
        return tableName;
    }

    /**
     * Get all lookup values for a given category and type from the repository.
     *
     * @param theCategory parent category name
     * @param theDataType data type linked to the category
     * @return list of lookup values for the given category and data type 
     */
    public static Vector<UtLookupItem> getLookupValues(String theCategory, String theDataType) {
        // A missing category falls back to the configured LOOKUP_CATEGORY. If that config entry is
        // null, this throws.
        if (theCategory == null || theCategory.equals("")) {
            UtConfig uc = UtConfig.getInstance();
            PairElement category = uc.getPairElement(UtConfig.LOOKUP_CATEGORY);
            theCategory = category.getName();
        }
        ResultSetWrapper rsw = null;
        Vector<UtLookupItem> nameMap = new Vector<UtLookupItem>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getLookupValues");
                valueMap.put("CATEGORY", theCategory);
                valueMap.put("DATATYPE", theDataType);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        String valueId = rs.getString(1);
                        String dataId = rs.getString(2);
                        //add in CLOB values
                        Clob myClob = rs.getClob(3);
                        String typeId = rs.getString(4);
                        // A row whose value cannot be unmarshalled is logged and skipped, while
                        // the remaining rows are still read.
                        try {
                            UtDataTypeConnectionProvider udtcp = UtAddin.getDataTypeConnectionProvider();
                            // The type metadata and data type are resolved again for every row,
                            // although they depend only on theDataType.
                            TypeMetadata type_metadata =
                                    UtDataTypeFactory.getInstance().getTypeMetadata(udtcp, theDataType);
                            DataValue dataValue = XMLUtil.unmarshallDataValue(myClob,
                                    UtDataTypeFactory.getInstance().getDataType(udtcp, type_metadata));
                            nameMap.add(new UtLookupItem(theCategory, theDataType, typeId, valueId,
                                                         dataId, dataValue));
                        } catch (Exception e) {
                            Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.SEVERE,
                                                                                     logString(e), e);
                        }
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        return nameMap;
    }

    /**
     * Returns a count of available lookup values for types within a given category.
     * 
     * @param theCategory   category to check
     * @return data type to count
     */
    public static HashMap<String, String> getLookupCounts(String theCategory) {
        if (theCategory == null || theCategory.equals("")) {
            UtConfig uc = UtConfig.getInstance();
            PairElement category = uc.getPairElement(UtConfig.LOOKUP_CATEGORY);
            theCategory = category.getName();
        }
        ResultSetWrapper rsw = null;
        HashMap<String, String> nameMap = new HashMap<String, String>();
        Map<String, String> valueMap = new HashMap<String, String>();
        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                String query = getQuery("getLookupCounts");
                valueMap.put("CATEGORY", theCategory);
                rsw = dbutil.executeOracleQuery(query, valueMap);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        // The map goes from the data type in column 1 to the count in column 2,
                        // both kept as strings. A duplicate type keeps the last count.
                        nameMap.put(rs.getString(1), rs.getString(2));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, logString(e), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                Connections.getInstance().unlock(_conn);
            }
        }
        return nameMap;
    }

    public static void popupMessage(Component theComponent, String theTitle, String theMessage) {
        JTextArea errorText = new JTextArea();
        // A null message is shown as empty text instead of throwing.
        errorText.setText(theMessage == null ? "" : theMessage);
        errorText.setEditable(false);
        //Add text area to scroll pane
        JScrollPane scroller = new JScrollPane(errorText);
        JPanel fpanel = new JPanel(new BorderLayout());
        fpanel.add(scroller, BorderLayout.CENTER);
        JEWTDialog dlg =
            OnePageWizardDialogFactory.createJEWTDialog(theComponent, fpanel, null, theTitle,
16);
        dlg.setDefaultButton(16);
        // The minimum size keeps a short message from collapsing the dialog.
        dlg.setMinimumSize(new Dimension(300, 120));
        WizardLauncher.runDialog(dlg);
    }

    /**
     * full message of exception, with the whole stack trace
     * 
     * @param e
     * @return
     * 
     * @see also {@link #logString}
     */
    public static String asString(Exception e) {
        return asString(e, true);
    }

    /**
     * abbreviated message of exception for writing to the log. 
     * 
     * @param e
     * @return
     * 
     * @see also {@link #asString}
     */
    public static String logString(Exception e) {
        return asString(e, false);
    }

    /**
     * In short form only the first stack frame is appended, which keeps log lines to two lines. A
     * null exception yields null.
     */
    private static String asString(Exception e, boolean full) {
        String result = null;
        if (null != e) {
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(": ").append(e.getLocalizedMessage());
            for (StackTraceElement ste : e.getStackTrace()) {
                sb.append('\n').append('\t').append(ste.toString());
                if (!full) {
                    break;
                }
            }
            result = sb.toString();
        }
        return result;
    }

    public static Clob asClob(Connection conn, String aString) throws SQLException {
        Clob clob = null;
        if (null != aString) {
            // A session-duration temporary CLOB on conn lives until it is freed or the session
            // ends. A null string gives null and creates no CLOB.
            clob = CLOB.createTemporary(conn, false, CLOB.DURATION_SESSION);
            // CLOB positions are 1-based, so writing at 1 starts from the first character.
            clob.setString(1, aString);
        }
        return clob;
    }

    public static boolean checkForUnsupportedParamTypes(Component theComponent, String theConnectionName,
                                                        UtTest theTestCode) {
        int unsupportedCount = 0;
        StringBuffer errorString = new StringBuffer();
        errorString.append("\n");

        Connection conn = null;
        try {
            conn =
            Connections.getInstance().getConnection(theConnectionName);
        } catch (Exception e) {
            // e.getStackTrace()[0] throws if the exception carries no stack trace.
            Logger.getLogger(UtUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(),
                                                          e);
        }
        for (UtArguments arg : theTestCode.getCallableArgumentsSorted()) {
            boolean isSupported = false;
            // Without a connection, every argument is counted as unsupported.
            if (null != conn) {
                isSupported =
                        UtDataTypeFactory.getInstance().isSupportedType(conn, arg.get_type_metadata());
            }
            if (!isSupported) {
                String name = arg.get_argument_name();
                String type = arg.get_data_type();
                unsupportedCount++;
                // An argument with no name is reported with the return-type message rather than
                // the argument message.
                if (name != null) {
                    errorString.append(CreateWizArb.format("ARG_TYPE_NOT_SUPPORTED", type, name));
                } else {
                    errorString.append(CreateWizArb.format("RET_TYPE_NOT_SUPPORTED", type));
                }
                errorString.append("\n");
            }
        }
        if (unsupportedCount > 0) {

            String objectCall = theTestCode.getObjectCall();
            // The object name is used when there is no full object call.
            if (objectCall == null) {
                objectCall = theTestCode.getObjectName();
            }
            errorString.append(CreateWizArb.format("CANNOT_TEST_OPERATION", objectCall, unsupportedCount));
            MessageDialog.error(theComponent, errorString.toString(), UtAddinArb.getString("ERROR"), null);
            return false;
        }
        return true;
    }

    //Get the ut user associated with the shared repository
    public static String getSharedRepositoryOwner() {
        String owner = null;
        HashMap<String, String> valueMap = new HashMap<String, String>();

        Connection _conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(_conn)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(_conn);
                owner = dbutil.executeReturnOneCol(UtUtils.getQuery("GetSharedRepoOwner"), valueMap);
            } finally {
                Connections.getInstance().unlock(_conn);
            }
        }
        return owner;
    }

    public static boolean isTestableOperation(Connection theConnection, String theSchema, String theOp,
                                              String thePackage) {
        boolean isValid = false;
        String queryName = null;
        HashMap<String, String> valueMap = new HashMap<String, String>();


        valueMap.put("SCHEMA", theSchema);
        valueMap.put("OP", theOp);

        // A null or empty package selects the standalone query, and PACKAGE is then left unbound.
        if (thePackage != null && !thePackage.equals("")) {
            queryName = "IsValidPackagedOp";
            valueMap.put("PACKAGE", thePackage);
        } else {
            queryName = "IsValidStandaloneOp";
        }

        if (Connections.getInstance().lock(theConnection)) {
            try {
                DBUtil dbutil = DBUtil.getInstance(theConnection);
                String count = dbutil.executeReturnOneCol(UtUtils.getQuery(queryName), valueMap);
                // Only a count of exactly "1" is accepted. Zero matches and multiple matches both
                // count as not testable.
                isValid = count != null && count.equals("1");
            } finally {
                Connections.getInstance().unlock(theConnection);
            }
        }
        return isValid;
    }
}
