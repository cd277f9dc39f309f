/* Stand-in for the database server: opens H2 (MODE=Oracle) sessions, maps user to schema, creates the dictionary views and DBMS_* routines the project reads. */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Opens sessions of the stand-in database. A session of user X works in schema X (created when
 * missing and the user may). A new database gets the dictionary views, the roles the project names,
 * and the DBMS_LOCK routines (real named locks, kept in this JVM, released when a session closes),
 * DBMS_UTILITY.GET_HASH_VALUE and DBMS_XMLGEN (contexts giving a query's rows as XML).
 */
public final class StandInDatabase {

    private StandInDatabase() {
    }

    static {
        // the server of H2's automatic mixed mode (see h2Url) answers on this machine only
        if (System.getProperty("h2.bindAddress") == null) {
            System.setProperty("h2.bindAddress", "127.0.0.1");
        }
    }

    /** Bumped when the dictionary changes, so older databases get the new one. */
    private static final String MARKER = "STANDIN_DICTIONARY_3";

    /** The original database's type name for an H2 type name (column DATA_TYPE of the information schema). */
    private static String oracleType(String col) {
        // H2's TIMESTAMP types come out as DATE here, whereas Oracle's own dictionary names
        // TIMESTAMP arguments TIMESTAMP; every numeric H2 type, floating ones included, is shown
        // as NUMBER.
        return "CASE WHEN " + col + " IN ('INTEGER','BIGINT','SMALLINT','TINYINT','NUMERIC','DECIMAL','DECFLOAT',"
            + "'DOUBLE PRECISION','REAL') THEN 'NUMBER' WHEN " + col + " = 'CHARACTER VARYING' THEN 'VARCHAR2'"
            + " WHEN " + col + " = 'CHARACTER' THEN 'CHAR' WHEN " + col + " LIKE 'TIMESTAMP%' OR " + col
            + " = 'DATE' THEN 'DATE' WHEN " + col + " = 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN " + col
            + " = 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN " + col + " = 'BOOLEAN' THEN 'PL/SQL BOOLEAN' ELSE " + col
            + " END";
    }

    /** OVERLOAD of a routine R: its number when the name has several (H2 names them NAME_1, NAME_2 ...). */
    private static final String OVERLOAD = "CASE WHEN (SELECT COUNT(*) FROM INFORMATION_SCHEMA.ROUTINES X"
        + " WHERE X.ROUTINE_SCHEMA = R.ROUTINE_SCHEMA AND X.ROUTINE_NAME = R.ROUTINE_NAME) > 1"
        + " THEN SUBSTRING(R.SPECIFIC_NAME, LENGTH(R.ROUTINE_NAME) + 2) END";

    /** Routines R the stand-in has no declared arguments for (functions created from PL/SQL have them). */
    private static final String UNDESCRIBED = "R.ROUTINE_SCHEMA <> 'INFORMATION_SCHEMA' AND NOT EXISTS (SELECT 1"
        + " FROM PUBLIC.STANDIN_ARGUMENTS S WHERE S.OWNER = R.ROUTINE_SCHEMA AND S.OBJECT_NAME = R.ROUTINE_NAME)";

    /** Role grants: H2's, and those recorded where H2 passed over a role the grantee already held. */
    private static final String RIGHTS = "(SELECT GRANTEE, GRANTEDROLE FROM INFORMATION_SCHEMA.RIGHTS"
        + " WHERE GRANTEDROLE IS NOT NULL UNION SELECT GRANTEE, PRIVILEGE FROM PUBLIC.STANDIN_PRIVS WHERE KIND = 'ROLE')";

    /** The dictionary views: name and query. */
    private static final String[][] VIEWS = {
        {"ALL_USERS", "SELECT USER_NAME USERNAME, 0 USER_ID, CAST(NULL AS DATE) CREATED FROM INFORMATION_SCHEMA.USERS"},
        {"USER_TABLES", "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = CURRENT_USER"
            + " AND TABLE_TYPE = 'BASE TABLE'"},
        {"ALL_OBJECTS", "SELECT TABLE_SCHEMA OWNER, TABLE_NAME OBJECT_NAME, CASE TABLE_TYPE WHEN 'VIEW' THEN 'VIEW'"
            + " ELSE 'TABLE' END OBJECT_TYPE, 'VALID' STATUS, 0 OBJECT_ID FROM INFORMATION_SCHEMA.TABLES"
            + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"
            + " UNION ALL SELECT SYNONYM_SCHEMA, SYNONYM_NAME, 'SYNONYM', 'VALID', 0 FROM INFORMATION_SCHEMA.SYNONYMS"
            + " UNION ALL SELECT DISTINCT ROUTINE_SCHEMA, ROUTINE_NAME, ROUTINE_TYPE, 'VALID', 0"
            + " FROM INFORMATION_SCHEMA.ROUTINES WHERE ROUTINE_SCHEMA <> 'INFORMATION_SCHEMA'"},
        {"ALL_ARGUMENTS", "SELECT OWNER, OBJECT_NAME, CAST(NULL AS VARCHAR) PACKAGE_NAME, 0 OBJECT_ID, OVERLOAD,"
            + " 1 SUBPROGRAM_ID, ARGUMENT_NAME, POSITION, SEQUENCE, 0 DATA_LEVEL, DATA_TYPE, 'N' DEFAULTED,"
            + " CAST(NULL AS INT) DEFAULT_LENGTH, IN_OUT, CAST(NULL AS INT) DATA_LENGTH, CAST(NULL AS INT) DATA_PRECISION,"
            + " CAST(NULL AS INT) DATA_SCALE, CAST(NULL AS INT) RADIX, CAST(NULL AS VARCHAR) CHARACTER_SET_NAME,"
            + " CAST(NULL AS VARCHAR) TYPE_OWNER, CAST(NULL AS VARCHAR) TYPE_NAME, CAST(NULL AS VARCHAR) TYPE_SUBNAME,"
            + " CAST(NULL AS VARCHAR) TYPE_LINK, REPLACE(DATA_TYPE, 'PL/SQL ', '') PLS_TYPE, 0 CHAR_LENGTH,"
            + " CAST(NULL AS VARCHAR) CHAR_USED FROM ("
            + "SELECT OWNER, OBJECT_NAME, CAST(NULL AS VARCHAR) OVERLOAD, ARGUMENT_NAME, POSITION, POSITION + 1 SEQUENCE,"
            + " DATA_TYPE, IN_OUT FROM PUBLIC.STANDIN_ARGUMENTS"
            + " UNION ALL SELECT R.ROUTINE_SCHEMA, R.ROUTINE_NAME, " + OVERLOAD + ", P.PARAMETER_NAME, P.ORDINAL_POSITION,"
            + " P.ORDINAL_POSITION + CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN 1 ELSE 0 END, " + oracleType("P.DATA_TYPE")
            + ", 'IN' FROM INFORMATION_SCHEMA.ROUTINES R JOIN INFORMATION_SCHEMA.PARAMETERS P"
            + " ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME WHERE " + UNDESCRIBED
            + " UNION ALL SELECT R.ROUTINE_SCHEMA, R.ROUTINE_NAME, " + OVERLOAD + ", NULL,"
            + " CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN 0 ELSE 1 END, CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN 1 ELSE 0 END,"
            + " CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN " + oracleType("R.DATA_TYPE") + " END,"
            + " CASE R.ROUTINE_TYPE WHEN 'FUNCTION' THEN 'OUT' ELSE 'IN' END FROM INFORMATION_SCHEMA.ROUTINES R"
            + " WHERE " + UNDESCRIBED + " AND (R.ROUTINE_TYPE = 'FUNCTION' OR NOT EXISTS (SELECT 1"
            + " FROM INFORMATION_SCHEMA.PARAMETERS P WHERE P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA"
            + " AND P.SPECIFIC_NAME = R.SPECIFIC_NAME)))"},
        {"ALL_SYNONYMS", "SELECT SYNONYM_SCHEMA OWNER, SYNONYM_NAME, SYNONYM_FOR_SCHEMA TABLE_OWNER,"
            + " SYNONYM_FOR TABLE_NAME, CAST(NULL AS VARCHAR) DB_LINK FROM INFORMATION_SCHEMA.SYNONYMS"},
        {"DBA_ROLES", "SELECT ROLE_NAME ROLE FROM INFORMATION_SCHEMA.ROLES WHERE ROLE_NAME <> 'PUBLIC'"},
        {"DBA_ROLE_PRIVS", "SELECT G.GRANTEE, G.GRANTEDROLE GRANTED_ROLE, CASE WHEN EXISTS (SELECT 1"
            + " FROM PUBLIC.STANDIN_PRIVS S WHERE S.GRANTEE = G.GRANTEE AND S.KIND = 'ADMIN'"
            + " AND S.PRIVILEGE = G.GRANTEDROLE) THEN 'YES' ELSE 'NO' END ADMIN_OPTION, 'YES' DEFAULT_ROLE FROM " + RIGHTS
            + " G"},
        {"USER_ROLE_PRIVS", "SELECT GRANTEE USERNAME, GRANTED_ROLE, ADMIN_OPTION, DEFAULT_ROLE"
            + " FROM PUBLIC.DBA_ROLE_PRIVS WHERE GRANTEE = CURRENT_USER"},
        // a view may not hold a recursive query (H2 cannot reopen the database), so roles nest 3 deep
        {"SESSION_ROLES", "SELECT G1.GRANTEDROLE ROLE FROM " + RIGHTS + " G1 WHERE G1.GRANTEE = CURRENT_USER"
            + " UNION SELECT G2.GRANTEDROLE FROM " + RIGHTS + " G1 JOIN " + RIGHTS + " G2 ON G2.GRANTEE = G1.GRANTEDROLE"
            + " WHERE G1.GRANTEE = CURRENT_USER UNION SELECT G3.GRANTEDROLE FROM " + RIGHTS + " G1 JOIN " + RIGHTS
            + " G2 ON G2.GRANTEE = G1.GRANTEDROLE JOIN " + RIGHTS + " G3 ON G3.GRANTEE = G2.GRANTEDROLE"
            + " WHERE G1.GRANTEE = CURRENT_USER"},
        {"DBA_TAB_PRIVS", "SELECT GRANTEE, DECODE(TABLE_SCHEMA, 'PUBLIC', 'SYS', TABLE_SCHEMA) OWNER, TABLE_NAME,"
            + " DECODE(TABLE_SCHEMA, 'PUBLIC', 'SYS', TABLE_SCHEMA) GRANTOR, PRIVILEGE_TYPE PRIVILEGE,"
            + " 'NO' GRANTABLE FROM INFORMATION_SCHEMA.TABLE_PRIVILEGES UNION ALL SELECT GRANTEE, OWNER, OBJECT_NAME,"
            + " OWNER, PRIVILEGE, 'NO' FROM PUBLIC.STANDIN_PRIVS WHERE KIND = 'EXECUTE'"},
        {"USER_SYS_PRIVS", "SELECT GRANTEE USERNAME, PRIVILEGE, 'NO' ADMIN_OPTION FROM PUBLIC.STANDIN_PRIVS"
            + " WHERE KIND = 'SYSTEM' AND GRANTEE = CURRENT_USER"},
        {"ALL_TAB_COLUMNS", "SELECT TABLE_SCHEMA OWNER, TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
            + " WHERE TABLE_SCHEMA <> 'INFORMATION_SCHEMA'"},
        {"ALL_CONSTRAINTS", "SELECT TABLE_SCHEMA OWNER, CONSTRAINT_NAME, DECODE(CONSTRAINT_TYPE, 'PRIMARY KEY', 'P',"
            + " 'UNIQUE', 'U', 'FOREIGN KEY', 'R', 'C') CONSTRAINT_TYPE, TABLE_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS"},
        {"ALL_CONS_COLUMNS", "SELECT TABLE_SCHEMA OWNER, CONSTRAINT_NAME, TABLE_NAME, COLUMN_NAME"
            + " FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE"},
        {"ROLE_SYS_PRIVS", "SELECT GRANTEE ROLE, PRIVILEGE, 'NO' ADMIN_OPTION FROM PUBLIC.STANDIN_PRIVS"
            + " WHERE KIND = 'SYSTEM' AND GRANTEE IN (SELECT ROLE_NAME FROM INFORMATION_SCHEMA.ROLES)"},
    };

    /** Names of the dictionary views (grants on them are qualified with their schema). */
    static final Set<String> DICTIONARY = new TreeSet<>();

    static {
        for (String[] view : VIEWS) {
            DICTIONARY.add(view[0]);
        }
    }

    /** The statements that set up a new database. */
    private static String[] setUpStatements() {
        String[] head = {
            "CREATE TABLE IF NOT EXISTS PUBLIC.STANDIN_PRIVS(GRANTEE VARCHAR(128), KIND VARCHAR(16),"
                + " PRIVILEGE VARCHAR(128), OWNER VARCHAR(128), OBJECT_NAME VARCHAR(128))",
            "CREATE TABLE IF NOT EXISTS PUBLIC.STANDIN_ARGUMENTS(OWNER VARCHAR(128), OBJECT_NAME VARCHAR(128),"
                + " POSITION INT, ARGUMENT_NAME VARCHAR(128), DATA_TYPE VARCHAR(128), IN_OUT VARCHAR(8))",
            "CREATE ROLE IF NOT EXISTS CONNECT", "CREATE ROLE IF NOT EXISTS RESOURCE", "CREATE ROLE IF NOT EXISTS DBA",
            "CREATE ROLE IF NOT EXISTS SELECT_CATALOG_ROLE",
            "CREATE SCHEMA IF NOT EXISTS DBMS_LOCK",
            "CREATE ALIAS IF NOT EXISTS DBMS_LOCK.REQUEST FOR \"oracle.jdbc.StandInDatabase.request\"",
            "CREATE ALIAS IF NOT EXISTS DBMS_LOCK.RELEASE FOR \"oracle.jdbc.StandInDatabase.release\"",
            "CREATE SCHEMA IF NOT EXISTS DBMS_UTILITY",
            "CREATE ALIAS IF NOT EXISTS DBMS_UTILITY.GET_HASH_VALUE FOR \"oracle.jdbc.StandInDatabase.getHashValue\"",
            "CREATE SCHEMA IF NOT EXISTS DBMS_XMLGEN",
            "CREATE ALIAS IF NOT EXISTS DBMS_XMLGEN.NEWCONTEXT FOR \"oracle.jdbc.StandInDatabase.newContext\"",
            "CREATE ALIAS IF NOT EXISTS DBMS_XMLGEN.SETMAXROWS FOR \"oracle.jdbc.StandInDatabase.setMaxRows\"",
            "CREATE ALIAS IF NOT EXISTS DBMS_XMLGEN.GETXML FOR \"oracle.jdbc.StandInDatabase.getXml\"",
            "CREATE ALIAS IF NOT EXISTS DBMS_XMLGEN.GETNUMROWSPROCESSED FOR"
                + " \"oracle.jdbc.StandInDatabase.getNumRowsProcessed\"",
            "CREATE ALIAS IF NOT EXISTS DBMS_XMLGEN.CLOSECONTEXT FOR \"oracle.jdbc.StandInDatabase.closeContext\"",
        };
        String[] all = new String[head.length + 2 * VIEWS.length + 1];
        System.arraycopy(head, 0, all, 0, head.length);
        int i = head.length;
        for (String[] view : VIEWS) {
            // Several views give fixed values where Oracle's give real ones: USER_ID and OBJECT_ID
            // are 0, CREATED is null, STATUS is always VALID, GRANTABLE is always NO, DEFAULT_ROLE
            // is always YES and DEFAULTED is always N.
            all[i++] = "CREATE OR REPLACE VIEW PUBLIC." + view[0] + " AS " + view[1];
            all[i++] = "GRANT SELECT ON PUBLIC." + view[0] + " TO PUBLIC";
        }
        all[i] = "CREATE CONSTANT IF NOT EXISTS PUBLIC." + MARKER + " VALUE 1";
        return all;
    }

    /** The H2 URL of a connection's URL (also accepts the original driver's "jdbc:oracle:thin:" + H2 URL rest). */
    public static String h2Url(String url) {
        String u = url.trim();
        if (u.startsWith("jdbc:oracle:thin:")) {
            u = u.substring("jdbc:oracle:thin:".length());
            u = u.startsWith("jdbc:") ? u : "jdbc:h2:" + (u.startsWith("h2:") ? u.substring(3) : u);
        }
        if (u.startsWith("jdbc:h2:") && !u.toUpperCase(Locale.ROOT).contains(";MODE=")) {
            u += ";MODE=Oracle";
        }
        // a file database opened by several processes at once (./ut-ide and ./ututil), as the server allows
        if (u.startsWith("jdbc:h2:file:") && !u.toUpperCase(Locale.ROOT).contains(";AUTO_SERVER=")) {
            u += ";AUTO_SERVER=TRUE";
        }
        return u;
    }

    /** Opens a session as user. */
    public static OracleConnection open(String url, String user, String password) throws SQLException {
        Properties info = new Properties();
        info.setProperty("user", user == null ? "" : user);
        info.setProperty("password", password == null ? "" : password);
        Connection c = new org.h2.Driver().connect(h2Url(url), info);
        if (c == null) {
            throw new SQLException("No suitable driver for " + url, "08001");
        }
        try {
            String session = setUp(c);
            return Wrappers.connection(c, session);
        } catch (SQLException | RuntimeException e) {
            c.close();
            throw e;
        }
    }

    /** Creates the dictionary if needed, moves the session to the user's schema; returns the session key. */
    private static String setUp(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("SET NON_KEYWORDS VALUE");
            String user = one(s, "SELECT CURRENT_USER FROM DUAL");
            boolean admin = "TRUE".equalsIgnoreCase(one(s,
                "SELECT IS_ADMIN FROM INFORMATION_SCHEMA.USERS WHERE USER_NAME = CURRENT_USER"));
            String quoted = "\"" + user.replace("\"", "\"\"") + "\"";
            if (admin && one(s, "SELECT CONSTANT_NAME FROM INFORMATION_SCHEMA.CONSTANTS WHERE CONSTANT_NAME = '"
                    + MARKER + "'") == null) {
                synchronized (StandInDatabase.class) {
                    for (String sql : setUpStatements()) {
                        s.execute(sql);
                    }
                    // the user who creates the database is its DBA
                    s.execute("GRANT DBA TO " + quoted);
                }
            }
            if (admin) {
                s.execute("CREATE SCHEMA IF NOT EXISTS " + quoted + " AUTHORIZATION " + quoted);
            }
            if (one(s, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = CURRENT_USER") != null) {
                s.execute("SET SCHEMA " + quoted);
                s.execute("SET SCHEMA_SEARCH_PATH " + quoted + ", PUBLIC");
            }
            return sessionKey(c);
        }
    }

    private static String one(Statement s, String sql) throws SQLException {
        try (ResultSet rs = s.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String sessionKey(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            return one(s, "SELECT COALESCE(DATABASE_PATH(), DATABASE()) || '#' || SESSION_ID() FROM DUAL");
        }
    }

    private static String databaseKey(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            return one(s, "SELECT COALESCE(DATABASE_PATH(), DATABASE()) FROM DUAL");
        }
    }

    // ---- DBMS_LOCK: named exclusive locks owned by sessions ----

    private static final Map<String, String> HANDLES = new HashMap<>();
    private static final Map<String, String> OWNERS = new HashMap<>();
    private static long nextHandle = 1073741824L;

    /** DBMS_LOCK.ALLOCATE_UNIQUE: the handle of the named lock (the same for the same name). */
    static synchronized String allocateUnique(Connection c, String lockName) throws SQLException {
        String lock = databaseKey(c) + "#" + lockName;
        for (Map.Entry<String, String> e : HANDLES.entrySet()) {
            if (e.getValue().equals(lock)) {
                return e.getKey();
            }
        }
        // Handles here are the lock numbers themselves and never expire, and no commit happens;
        // Oracle's ALLOCATE_UNIQUE takes an expiration period and commits the session's open
        // transaction.
        String handle = Long.toString(nextHandle++);
        HANDLES.put(handle, lock);
        return handle;
    }

    /** DBMS_LOCK.REQUEST: 0 granted, 1 timeout, 4 already owned, 5 illegal handle. Every mode is exclusive. */
    public static int request(Connection c, String handle, int mode, int timeoutSeconds) throws SQLException {
        String session = sessionKey(c);
        long end = System.currentTimeMillis() + timeoutSeconds * 1000L;
        synchronized (StandInDatabase.class) {
            String lock = handle == null ? null : HANDLES.get(handle);
            if (lock == null) {
                return 5;
            }
            // No deadlock check is made and the mode is read nowhere: where Oracle's REQUEST
            // returns 2 for a deadlock or 3 for a parameter error, two sessions waiting on each
            // other's locks here wait out their timeouts and each get 1.
            while (true) {
                String owner = OWNERS.get(lock);
                if (owner == null) {
                    OWNERS.put(lock, session);
                    return 0;
                }
                if (owner.equals(session)) {
                    return 4;
                }
                long wait = end - System.currentTimeMillis();
                if (wait <= 0) {
                    return 1;
                }
                try {
                    StandInDatabase.class.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 1;
                }
            }
        }
    }

    /** DBMS_LOCK.RELEASE: 0 released, 4 not owned, 5 illegal handle. */
    public static int release(Connection c, String handle) throws SQLException {
        String session = sessionKey(c);
        synchronized (StandInDatabase.class) {
            String lock = handle == null ? null : HANDLES.get(handle);
            if (lock == null) {
                return 5;
            }
            // Only 0, 4 and 5 come back here; Oracle's RELEASE can also return 3 for a parameter
            // error.
            if (!session.equals(OWNERS.get(lock))) {
                return 4;
            }
            OWNERS.remove(lock);
            StandInDatabase.class.notifyAll();
            return 0;
        }
    }

    /** Releases the locks of a session that ends. */
    static void releaseSession(String session) {
        synchronized (StandInDatabase.class) {
            if (OWNERS.values().removeIf(session::equals)) {
                StandInDatabase.class.notifyAll();
            }
        }
    }

    // ---- DBMS_UTILITY ----

    /** DBMS_UTILITY.CANONICALIZE: unquoted parts upper-cased, quoted parts kept without quotes. */
    static String canonicalize(String name, int length) throws SQLException {
        if (name == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String part : SqlText.split(name, '.')) {
            if (out.length() > 0) {
                out.append('.');
            }
            if (part.startsWith("\"") && part.endsWith("\"") && part.length() > 1) {
                out.append(part, 1, part.length() - 1);
            } else if (part.matches("[A-Za-z][\\w$#]*")) {
                out.append(part.toUpperCase(Locale.ROOT));
            } else {
                throw new SQLException("ORA-00931: missing identifier", "42000", 931);
            }
        }
        return out.length() > length ? out.substring(0, length) : out.toString();
    }

    /** DBMS_UTILITY.GET_HASH_VALUE: a hash of the text in base .. base + size - 1. */
    public static long getHashValue(String name, long base, long size) {
        // Java's String.hashCode drives the value, so the numbers differ from those Oracle's
        // GET_HASH_VALUE gives for the same text.
        return base + Math.floorMod((name == null ? "" : name).hashCode(), size);
    }

    /**
     * DBMS_UTILITY.NAME_RESOLVE of a table or view (the current schema's when the name has none):
     * schema, part1 (its name), part2, dblink, part1_type (2, a table) and object_number.
     */
    static Object[] nameResolve(Connection c, String name) throws SQLException {
        String canonical = canonicalize(name, Integer.MAX_VALUE);
        int dot = canonical.lastIndexOf('.');
        try (java.sql.PreparedStatement ps = c.prepareStatement("SELECT TABLE_SCHEMA, TABLE_NAME"
                + " FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = COALESCE(?, CURRENT_SCHEMA) AND TABLE_NAME = ?")) {
            ps.setString(1, dot < 0 ? null : canonical.substring(0, dot));
            ps.setString(2, canonical.substring(dot + 1));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new SQLException("ORA-06564: object " + name + " does not exist", "42000", 6564);
                }
                // object_number is always 0 and only tables and views resolve, with no synonym
                // lookup; Oracle's NAME_RESOLVE also resolves synonyms and stored code and gives
                // the object's real number.
                return new Object[] {rs.getString(1), rs.getString(2), null, null, 2, 0};
            }
        }
    }

    // ---- DBMS_XMLGEN: a context holds the rows of its query, each as a ROW element ----

    private static final class XmlContext {
        final List<String> rows;
        int next;
        int maxRows = Integer.MAX_VALUE;
        int processed;

        XmlContext(List<String> rows) {
            this.rows = rows;
        }
    }

    private static final Map<Integer, XmlContext> CONTEXTS = new HashMap<>();
    private static int nextContext = 1;

    /** DBMS_XMLGEN.NEWCONTEXT: runs the query and keeps its rows; returns the context's handle. */
    public static int newContext(Connection c, String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder(" <ROW>\n");
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    if (value != null) {
                        String tag = md.getColumnLabel(i);
                        row.append("  <").append(tag).append('>').append(value.replace("&", "&amp;")
                            .replace("<", "&lt;").replace(">", "&gt;")).append("</").append(tag).append(">\n");
                    }
                }
                rows.add(row.append(" </ROW>\n").toString());
            }
        }
        // Context numbers are shared by every session in this JVM, and a context outlives its
        // session until CLOSECONTEXT; in Oracle a DBMS_XMLGEN context belongs to the session that
        // opened it.
        synchronized (CONTEXTS) {
            CONTEXTS.put(nextContext, new XmlContext(rows));
            return nextContext++;
        }
    }

    private static XmlContext context(int ctx) throws SQLException {
        XmlContext x = CONTEXTS.get(ctx);
        if (x == null) {
            throw new SQLException("ORA-19010: invalid DBMS_XMLGEN context " + ctx, "42000", 19010);
        }
        return x;
    }

    /** DBMS_XMLGEN.SETMAXROWS: the rows one GETXML gives at most. */
    public static void setMaxRows(int ctx, int maxRows) throws SQLException {
        synchronized (CONTEXTS) {
            context(ctx).maxRows = maxRows;
        }
    }

    /** DBMS_XMLGEN.GETXML: the next rows as a ROWSET document; null when none are left. */
    public static String getXml(int ctx) throws SQLException {
        synchronized (CONTEXTS) {
            XmlContext x = context(ctx);
            int end = (int) Math.min(x.rows.size(), (long) x.next + x.maxRows);
            x.processed = end - x.next;
            if (x.processed == 0) {
                return null;
            }
            // The document is returned as a String, where Oracle's GETXML returns a CLOB.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<ROWSET>\n");
            for (; x.next < end; x.next++) {
                xml.append(x.rows.get(x.next));
            }
            return xml.append("</ROWSET>\n").toString();
        }
    }

    /** DBMS_XMLGEN.GETNUMROWSPROCESSED: the rows the last GETXML gave. */
    public static int getNumRowsProcessed(int ctx) throws SQLException {
        synchronized (CONTEXTS) {
            return context(ctx).processed;
        }
    }

    /** DBMS_XMLGEN.CLOSECONTEXT. */
    public static void closeContext(int ctx) throws SQLException {
        synchronized (CONTEXTS) {
            context(ctx);
            CONTEXTS.remove(ctx);
        }
    }
}
