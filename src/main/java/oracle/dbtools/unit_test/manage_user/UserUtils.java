/*
 * Checks and manages the UT_REPO_ADMINISTRATOR and UT_REPO_USER database roles and grants or
 * revokes them for named users. Each query method locks the connection through Connections, runs
 * SQL looked up by name in UserSql.xml through DBUtil, and unlocks in a finally block. If the lock
 * is refused, it returns its default: false, null or an empty list. ensureRolesSetup walks an
 * ordered chain of checks; at the first failing step it shows a message, runs a privileged script
 * on one cached SYSDBA connection, and restarts the chain. That cached connection is closed when
 * ensureRolesSetup returns.
 */
package oracle.dbtools.unit_test.manage_user;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.RunPrivilegedScript;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.javatools.dialogs.MessageDialog;

/**
 * Holds only static members; the private constructor together with abstract keeps callers from
 * creating or subclassing it.
 */
public abstract class UserUtils {    
    
    private UserUtils() {
        
    }
    
    /**
     * Returns the SQL text stored under queryName in the UserSql.xml resource. When conn is null,
     * the repository manager's connection is passed to the lookup instead.
     */
    public static String getQuery(Connection conn, String queryName) {
        return QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/manage_user/UserSql.xml")
        .getQuery(queryName, conn != null ? conn : UtAddin.getRepositoryManager().getConnection()).getSql();
    }
  
    
    /**
     * Returns true if the isDBA query gives anything other than "0". Only when it gives "0" does
     * basic_privs_check run, judged by the same rule: isDBA "0" then basic_privs_check "3" gives
     * true. Returns false when the lock is refused.
     */
    public static boolean basicPrivsCheck(Connection conn) {
        boolean go;
        boolean ret = false;
        String tmpStr;
        DBUtil dbu;
            
        // Every method that takes this lock releases it in finally, so an exception from a query
        // cannot leave the connection locked for other callers.
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                tmpStr = dbu.executeReturnOneCol(getQuery(conn, "isDBA"), (List) null);
                if (tmpStr.equals("0")) {
                    ret = false;
                } else {
                    ret = true;
                }
                
                if (!ret) {
                    tmpStr = dbu.executeReturnOneCol(getQuery(conn, "basic_privs_check"), (List) null);
                    if (tmpStr.equals("0")) {
                        ret = false;
                    } else {
                        ret = true;
                    }
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        return ret;
    }
  
    /**
     * Returns whatever DBUtil.execute reports for role_check; the rows are not read here, unlike
     * roleCountCheck, which reads the same query's single column.
     */
    public static boolean roleSelectCheck(Connection conn) {
        boolean go;
        boolean ret = false;
        DBUtil dbu;
            
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                ret = dbu.execute(getQuery(conn, "role_check"), (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        
        return ret;
    }
  
    /**
     * True only when role_check's single column is exactly the string "2"; for example "1" or "3"
     * gives false.
     */
    public static boolean roleCountCheck(Connection conn) {
        boolean ret = false;
        boolean go;
        DBUtil dbu;
        String tmpStr;
       
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                tmpStr = dbu.executeOracleReturnOneCol(getQuery(conn, "role_check"), (Map) null);
                if (tmpStr.equals("2")) {
                    ret = true;
                } else {
                    ret = false;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        return ret;
    }
  
    /**
     * Returns DBUtil.execute's result for the priv_user query without reading any rows.
     */
    public static boolean canReadUserInfo(Connection conn) {
        boolean ret = false;
        boolean go;
        DBUtil dbu;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                ret =  dbu.execute(getQuery(conn, "priv_user"), (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }        
        }  
        
        return ret;
    }
  
    /**
     * Error raising is turned off on the DBUtil instance before the query, and a null result is
     * handled: both null and "0" give false, and any other value gives true.
     */
    public static boolean sessionHasAdminRole(Connection conn) {
        DBUtil dbu = null;
        boolean ret = false;
        boolean go;
        String tmpStr;
        Map binds = new HashMap();
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                dbu.setRaiseError(false);
                tmpStr = dbu.executeReturnOneCol(getQuery(conn, "sessionHasAdminRole"),binds);
                if (tmpStr == null || tmpStr.equals("0")) {
                    ret = false;
                } else {
                    ret = true;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }    
        
        return ret;
    }
    
    /**
     * Same steps as sessionHasAdminRole, with the sessionHasUserRole query.
     */
    public static boolean sessionHasUserRole(Connection conn) {
        DBUtil dbu = null;
        boolean ret = false;
        boolean go;
        String tmpStr;
        Map binds = new HashMap();
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                dbu.setRaiseError(false);
                tmpStr = dbu.executeReturnOneCol(getQuery(conn, "sessionHasUserRole"),binds);
                if (tmpStr == null || tmpStr.equals("0")) {
                    ret = false;
                } else {
                    ret = true;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }    
        
        return ret;
    }
  
    /**
     * Returns the single column of get_user, or null when the lock is refused. The methods below
     * use it as the default user name.
     */
    public static String getUser(Connection conn) {
        DBUtil dbu = null;
        String tmpStr = null;
        boolean go;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                tmpStr = dbu.executeReturnOneCol(getQuery(conn, "get_user"), (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }               
        }
        return tmpStr;
    }
  
    /**
     * anAdmin selects the isAdminAdmin query, otherwise isUserAdmin; the name is bound as
     * USERNAME, and any result other than "0" counts as membership.
     */
    public static boolean isAdminUser(Connection conn, String username, boolean anAdmin) {
        DBUtil dbu = null;
        String tmpStr = null, sqlStr;
        boolean ret = false;
        Map binds = new HashMap();
        boolean go;
        
        // A null or empty name falls back to the current user. This lookup runs before this method
        // locks, so getUser's own lock and unlock never nest inside this one. If no user name
        // comes back, the result is false.
        if ( username == null || username.equals("") ) {
            username = getUser(conn);
            if (username == null) {
                return false;
            }
        }
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                if (anAdmin) {
                    sqlStr = getQuery(conn, "isAdminAdmin");
                } else {
                    sqlStr = getQuery(conn, "isUserAdmin");
                }

                // The map key has to match the bind name used in the query text.
                binds.put("USERNAME", username);
                tmpStr = dbu.executeReturnOneCol(sqlStr, binds);
                if (tmpStr.equals("0")) {
                    ret = false;
                } else {
                    ret = true;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            } 
        }
        return ret;
    }
  
    /**
     * Grants UT_REPO_USER to the named user, or to the current user when the name is null or
     * empty. Returns DBUtil.execute's result, or false if no name or lock is obtained.
     */
    public static boolean grantUser(Connection conn, String username, boolean withAdmin) {
        DBUtil dbu;
        boolean ret = false;
        String tmpStr;
        boolean go;
        
        if ( username == null || username.equals("") ) {
            username = getUser(conn);
            if (username == null) {
                return false;
            }
        } 
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                // quotes are doubled so the name cannot leave the quoted identifier
                tmpStr = "grant UT_REPO_USER to \"" + username.replace("\"", "\"\"") + "\"";
                // Adding the admin option lets the grantee grant the role to others in turn.
                if (withAdmin) {
                    tmpStr = tmpStr + " with admin option";
                }
                ret = dbu.execute(tmpStr, (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }            
        } 
        
        return ret;
    }
  
    /**
     * Revokes UT_REPO_USER with the same quoting and name fallback as grantUser; the name stays a
     * quoted identifier, so its case must match the stored user name.
     */
    public static boolean revokeUser(Connection conn, String username) {
        DBUtil dbu;
        boolean ret = false;
        boolean go;
        
        if ( username == null || username.equals("") ) {
            username = getUser(conn);
            if (username == null) {
                return false;
            }
        } 
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                ret = dbu.execute("revoke UT_REPO_USER from \"" + username.replace("\"", "\"\"") + "\"", (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        return ret;
    }
  
    /**
     * Same steps as grantUser, but for UT_REPO_ADMINISTRATOR, run on the caller's connection
     * rather than the SYSDBA one.
     */
    public static boolean grantAdmin(Connection conn, String username, boolean withAdmin) {
        DBUtil dbu;
        boolean ret = false;
        String tmpStr;
        boolean go;
        
        if ( username == null || username.equals("") ) {
            username = getUser(conn);
            if (username == null) {
                return false;
            }
        } 
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                // Doubling embedded quotes keeps the name inside one quoted identifier; for
                // example a"b becomes "a""b".
                tmpStr = "grant UT_REPO_ADMINISTRATOR to \"" + username.replace("\"", "\"\"") + "\"";
                if (withAdmin) {
                    tmpStr = tmpStr + " with admin option";
                }
                ret = dbu.execute(tmpStr, (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        return ret;
    }
  
    /**
     * Revokes UT_REPO_ADMINISTRATOR, with the same name fallback and quoting as revokeUser.
     */
    public static boolean revokeAdmin(Connection conn, String username) {
        DBUtil dbu;
        boolean ret = false;
        boolean go;
        
        if (username == null || username.equals("") )  {
            username = getUser(conn);
            if (username == null) {
                return false;
            }
        }  
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                ret = dbu.execute("revoke UT_REPO_ADMINISTRATOR from \"" + username.replace("\"", "\"\"") + "\"", (List) null);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        } 
        
        return ret;
    }
  
    /**
     * Collects column 1 of each repo_users row in order. On SQLException, a warning is logged and
     * the names read so far are returned.
     */
    public static List<String> getUsers(Connection conn) {
        DBUtil dbu;
        ResultSetWrapper rs = null;
        List<String> ret = new LinkedList<String>();
        boolean go;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                rs = dbu.executeOracleQuery(getQuery(conn, "repo_users"), null);
                if (rs != null) {
                    ResultSet resultSet = rs.getResultSet();
                    while (resultSet.next()) {
                        ret.add(resultSet.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                // The result set is closed before the lock is released, so the cursor is gone
                // before another caller can use the connection.
                if (rs != null) {
                    rs.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
        
        return ret;
    }
  
    /**
     * Same steps as getUsers, with the repo_admins query.
     */
    public static List<String> getAdmins(Connection conn) {
        DBUtil dbu;
        ResultSetWrapper rs = null;
        List<String> ret = new LinkedList<String>();
        boolean go;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                rs = dbu.executeOracleQuery(getQuery(conn, "repo_admins"), null);
                if (rs != null) {
                    ResultSet resultSet = rs.getResultSet();
                    while (resultSet.next()) {
                        ret.add(resultSet.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                if (rs != null) {
                    rs.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
        
        return ret;
    }
  
    
    /**
     * Same steps as getUsers, with the non_user query.
     */
    public static List<String> getNonUsers(Connection conn) {
        DBUtil dbu;
        ResultSetWrapper rs = null;
        List<String> ret = new LinkedList<String>();
        boolean go;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                rs = dbu.executeOracleQuery(getQuery(conn, "non_user"),null);
                if (rs != null) {
                    ResultSet resultSet = rs.getResultSet();
                    while (resultSet.next()) {
                        ret.add(resultSet.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                if (rs != null) {
                    rs.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
        
        return ret;
    }
  
    /**
     * Same steps as getUsers, with the non_admin query.
     */
    public static List<String> getNonAdmins(Connection conn) {
        DBUtil dbu;
        ResultSetWrapper rs = null;
        List<String> ret = new LinkedList<String>();
        boolean go;
        
        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                rs = dbu.executeOracleQuery(getQuery(conn,"non_admin"),null);
                if (rs != null) {
                    ResultSet resultSet = rs.getResultSet();
                    while (resultSet.next()) {
                        ret.add(resultSet.getString(1));
                    }
                }
            } catch (SQLException e) {
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                if (rs != null) {
                    rs.close();
                }
                Connections.getInstance().unlock(conn);
            }
        }
        
        return ret;
    }    
  
    
    /**
     * Runs the check chain, then, if the repository manager is connected, reinitializes its
     * connection so role changes take effect. It reinitializes a second time only when the chain
     * succeeded and expandRolePrivs returned true. The finally block closes the SYSDBA connection
     * that any grant step may have opened, even when an exception escapes.
     */
    public static boolean ensureRolesSetup(Connection conn, String aConnName) {
        boolean ret = false;

        try {
            ret = ensureRolesSetupInt(conn, aConnName);
            if (UtAddin.getRepositoryManager().isConnected()) {
                UtAddin.getRepositoryManager().initializeConnection();
                if (ret) {
                    if (expandRolePrivs()) {
                        UtAddin.getRepositoryManager().initializeConnection();
                    }
                }
            }
        } finally {
            UserUtils.closeSysConn();
        }
        
        return ret;
    }
  
    /**
     * Runs the checks in this order: basic privileges, role select, a role count of "2", user info
     * readable, then role membership. The first failing check shows a message and runs its fix on
     * the SYSDBA connection; if the fix returns true, the method recurses from the top, so every
     * earlier check runs again. If a fix returns false, the result is false.
     */
    private static boolean ensureRolesSetupInt(Connection conn, String aConnName) {
        boolean ret = false;
       
        if (basicPrivsCheck(conn)) {
            if (roleSelectCheck(conn)) {
                if (roleCountCheck(conn)) {
                    if (canReadUserInfo(conn)) {
                        // Membership in the admin role is tried first, then the user role; either
                        // one ends the chain with true.
                        if (isAdminUser(conn, getUser(conn), true)) {
                            ret = true;
                        } else if (isAdminUser(conn, getUser(conn), false)) {
                            ret = true;
                        } else {
                            MessageDialog.information(Ide.getMainWindow(), 
                                UserStrings.getString("NO_ADMIN_PERM"), 
                                UserStrings.getString("INFO_TITLE"),
                                null);
                            // The two-argument grantAdmin runs on the SYSDBA connection and grants
                            // with admin option to the current user, unlike the public
                            // three-argument version.
                            if (grantAdmin(conn, aConnName)) {
                                ret = ensureRolesSetupInt(conn, aConnName);
                            }              
                        }
                    } else {
                        MessageDialog.information(Ide.getMainWindow(), 
                            UserStrings.getString("NO_ADMIN_PERM"), 
                            UserStrings.getString("INFO_TITLE"),
                            null);
                        // An unreadable priv_user query gets the same fix as missing membership:
                        // granting UT_REPO_ADMINISTRATOR.
                        if (grantAdmin(conn, aConnName)) {
                            ret = ensureRolesSetupInt(conn, aConnName);
                        }
                    }
                } else {
                    MessageDialog.information(Ide.getMainWindow(), 
                        UserStrings.getString("NO_ROLES"), 
                        UserStrings.getString("INFO_TITLE"),
                        null);
                    // When the role count is wrong, the whole role set is created, and the chain
                    // then starts again from the basic privilege check.
                    if (createRoles(conn, aConnName)) {
                        ret = ensureRolesSetupInt(conn, aConnName);
                    }
                }   
            } else {
                MessageDialog.information(Ide.getMainWindow(), 
                    UserStrings.getString("NO_SELECT"), 
                    UserStrings.getString("INFO_TITLE"), 
                    null);
                // grantSelect grants select on dba_roles and dba_role_privs, then the chain
                // restarts.
                if (grantSelect(conn, aConnName)) {
                    ret = ensureRolesSetupInt(conn, aConnName);
                }
            }
        } else {
            MessageDialog.information(Ide.getMainWindow(), 
                UserStrings.getString("NO_BASIC_PRIVS"), 
                UserStrings.getString("INFO_TITLE"), 
                null);
            // Basic privileges come first because every later check queries the database as this
            // user.
            if (grantBasicPrivs(conn, aConnName)) {
                ret = ensureRolesSetupInt(conn, aConnName);
            }
        }       
        return ret;
    }
  
    /**
     * Works on the repository manager's connection and name rather than on parameters. If
     * expand_role_check gives "2", the result is false and nothing is granted. Any other value,
     * null included, shows a message and runs four grants through the SYSDBA connection. If the
     * lock is refused, ret stays false and nothing is granted. A true result makes
     * ensureRolesSetup reinitialize the repository connection again.
     */
    public static boolean expandRolePrivs(){
        Connection conn;
        String connName;
        DBUtil dbu;
        String tmpStr;
        boolean ret = false;
        boolean go;
        
        conn = UtAddin.getRepositoryManager().getConnection();
        connName = UtAddin.getRepositoryManager().getName();

        go = Connections.getInstance().lock(conn);
        if (go) {
            try {
                dbu = DBUtil.getInstance(conn);
                tmpStr = dbu.executeOracleReturnOneCol(getQuery(conn, "expand_role_check"), (Map) null);
                if (tmpStr != null && tmpStr.equals("2")) {
                    ret = false;
                } else {
                     ret = true;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
    
        if (ret) {
            MessageDialog.information(Ide.getMainWindow(), 
                UserStrings.getString("INSUFFICIENT_ROLE_PRIVS"), 
                UserStrings.getString("INFO_TITLE"), 
                null);
            ret = false;
            
            // These are the same four grants that createRoles issues for dba_tab_privs and
            // dbms_lock.
            String[] sqls = {
                "grant select on dba_tab_privs to UT_REPO_ADMINISTRATOR",
                "grant select on dba_tab_privs to UT_REPO_USER",
                "grant execute on dbms_lock to UT_REPO_ADMINISTRATOR",
                "grant execute on dbms_lock to UT_REPO_USER"};
             try {
                 Connection sysConn = UserUtils.getConnection(connName);
                 if (sysConn != null) {
                     ret = RunPrivilegedScript.runWithPreview(sqls, sysConn );
                 } 
                 ret = true;
            } catch (SQLException e) {
                Logger.getLogger(UserUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            }
        }
        
        return ret;
    }
    
    // SYSDBA connection shared by the privileged scripts, closed by closeSysConn()
    private static Connection sysConn = null;
    /**
     * Opens a connection as sys with the SYSDBA role, based on the named connection, on first use
     * and caches it. Later calls return the cached one even for a different aConnName until
     * closeSysConn clears it. A null result is not cached, so the next call tries again.
     */
    private static Connection getConnection(String aConnName) {
        if (sysConn == null) {
            sysConn = RunPrivilegedScript.getConnection(aConnName, "sys", "SYSDBA");
        }
        return sysConn;
    }
    
    /**
     * Errors on close are ignored. The field is reset to null either way, so the next
     * getConnection opens a fresh session.
     */
    private static void closeSysConn() {
        if (sysConn != null) {
            try {
                sysConn.close();
            } catch (SQLException e) {}
            sysConn = null;
        }
    }
    
    
    /**
     * Grants connect, resource and create view to the current user through runWithPreview. Returns
     * its result, or false when no SYSDBA connection is available or a SQLException is raised.
     */
    private static boolean grantBasicPrivs(Connection conn, String aConnName) {
        String[] sqls = {"grant connect, resource, create view to \"" + getUser(conn) + "\""};
        try {
            boolean ret = false;
            Connection sysConn = UserUtils.getConnection(aConnName);
            if (sysConn != null) {
                ret = RunPrivilegedScript.runWithPreview(sqls, sysConn );
            }
            return ret;
        } catch (SQLException e) {
            Logger.getLogger(UserUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            return false;
        }
    }
 
    /**
     * Grants UT_REPO_ADMINISTRATOR with admin option to the current user. The result comes from
     * the same steps as grantBasicPrivs.
     */
    private static boolean grantAdmin(Connection conn, String aConnName) {
        String[] sqls = {"grant UT_REPO_ADMINISTRATOR to \"" + getUser(conn) + "\" with admin option"};
        try {
            boolean ret = false;
            Connection sysConn = UserUtils.getConnection(aConnName);
            if (sysConn != null) {
                ret = RunPrivilegedScript.runWithPreview(sqls, sysConn );
            }
            return ret;
        } catch (SQLException e) {
            Logger.getLogger(UserUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            return false;
        }
    }
  
    /**
     * Runs getUser once for each statement, so the current user name is fetched twice.
     */
    private static boolean grantSelect(Connection conn, String aConnName ) {        
        String[] sqls = {
            "grant select on dba_roles to \"" + getUser(conn) + "\"",
            "grant select on dba_role_privs to \"" + getUser(conn) + "\""};
        try {
            boolean ret = false;
            Connection sysConn = UserUtils.getConnection(aConnName);
            if (sysConn != null) {
                ret = RunPrivilegedScript.runWithPreview(sqls, sysConn );
            }
            return ret;
        } catch (SQLException e) {
            Logger.getLogger(UserUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            return false;
        }
    }
  
    /**
     * The roles are created before anything is granted to them. UT_REPO_USER is granted to
     * UT_REPO_ADMINISTRATOR, so administrators also hold the user role. The last statement makes
     * the current user an administrator, so the membership check can pass when the chain restarts.
     */
    private static boolean createRoles(Connection conn, String aConnName) {
        String[] sqls = {
            "create role UT_REPO_ADMINISTRATOR",
            "create role UT_REPO_USER",
            "grant create public synonym,drop public synonym to UT_REPO_ADMINISTRATOR",
            "grant select on dba_role_privs to UT_REPO_USER",
            "grant select on dba_role_privs to UT_REPO_ADMINISTRATOR",
            "grant select on dba_roles to UT_REPO_ADMINISTRATOR",
            "grant select on dba_roles to UT_REPO_USER",
            "grant select on dba_tab_privs to UT_REPO_ADMINISTRATOR",
            "grant select on dba_tab_privs to UT_REPO_USER",
            "grant execute on dbms_lock to UT_REPO_ADMINISTRATOR",
            "grant execute on dbms_lock to UT_REPO_USER",
            "grant UT_REPO_USER to UT_REPO_ADMINISTRATOR with admin option",
            "grant UT_REPO_ADMINISTRATOR to \"" + getUser(conn) + "\" with admin option"};
        // False comes back when no SYSDBA connection is available or a SQLException is raised;
        // otherwise the result is what runWithPreview reports.
        try {
            boolean ret = false;
            Connection sysConn = UserUtils.getConnection(aConnName);
            if (sysConn != null) {
                ret = RunPrivilegedScript.runWithPreview(sqls, sysConn );
            }
            return ret;
        } catch (SQLException e) {
            Logger.getLogger(UserUtils.class.getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            return false;
        }
    }
  
}
