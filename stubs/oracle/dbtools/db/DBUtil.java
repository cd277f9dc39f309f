/* Stand-in for the host's SQL helper: runs statements with binds by name on one connection (written from this project's callers). */
package oracle.dbtools.db;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.SqlText;

/**
 * One instance per connection. Statements bind every :NAME from the map (keys without the colon,
 * any case; keys the SQL does not use are ignored; null and NULL_VALUE bind NULL), or the binds in
 * order from a list. An error is kept as getLastException(); with setRaiseError(true) (sticky) the
 * SQLException itself reaches the caller (these methods do not declare it), otherwise the call
 * returns null, 0 or false.
 */
public class DBUtil {

    /** Binds a NULL. */
    public static final Object NULL_VALUE = new Object() {
        @Override
        public String toString() {
            return "NULL";
        }
    };

    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());
    private static final Map<Connection, DBUtil> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    private static ConnectionResolver resolver;

    private final Connection connection;
    private boolean raiseError;
    private SQLException lastException;

    protected DBUtil(Connection connection) {
        this.connection = connection;
    }

    public static DBUtil getInstance(Connection connection) {
        return INSTANCES.computeIfAbsent(connection, DBUtil::new);
    }

    /** The instance of a named connection, found through the connection resolver. */
    public static DBUtil getInstance(String connectionName) {
        try {
            ConnectionResolver r = resolver != null ? resolver : oracle.dbtools.raptor.utils.Connections.getInstance();
            return getInstance(r.getConnection(connectionName));
        } catch (Exception e) {
            throw new IllegalStateException("cannot open connection " + connectionName, e);
        }
    }

    public static ConnectionResolver getConnectionResolver() {
        return resolver;
    }

    public static void setConnectionResolver(ConnectionResolver connectionResolver) {
        resolver = connectionResolver;
    }

    /** The database version, e.g. getDbVersion(c).toIntArray()[0] is the major version. */
    public static Version getDbVersion(Connection connection) {
        try {
            return new Version(connection.getMetaData().getDatabaseMajorVersion(),
                connection.getMetaData().getDatabaseMinorVersion());
        } catch (SQLException e) {
            return new Version(0, 0);
        }
    }

    /** A database version. */
    public static final class Version {
        private final int[] parts;

        Version(int... parts) {
            this.parts = parts;
        }

        public int[] toIntArray() {
            return parts.clone();
        }
    }

    public void setRaiseError(boolean raise) {
        this.raiseError = raise;
    }

    /** The error of the last call, or null. */
    public SQLException getLastException() {
        return lastException;
    }

    public ResultSetWrapper executeOracleQuery(String sql, Map<String, ?> binds) {
        lastException = null;
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, binds, null);
            return new ResultSetWrapper(ps, ps.executeQuery());
        } catch (SQLException e) {
            close(ps);
            return fail(e, null);
        }
    }

    public ResultSetWrapper executeQuery(String sql, Map<String, ?> binds) {
        return executeOracleQuery(sql, binds);
    }

    /** A statement with its binds set, not yet run (null after an error). */
    public PreparedStatement prepareExecute(String sql, Map<String, ?> binds) {
        lastException = null;
        try {
            return prepare(sql, binds, null);
        } catch (SQLException e) {
            return fail(e, null);
        }
    }

    /** The update count (0 after an error). */
    public int executeUpdate(String sql, Map<String, ?> binds) {
        lastException = null;
        try (PreparedStatement ps = prepare(sql, binds, null)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            return fail(e, 0);
        }
    }

    /** true when the statement ran without error. */
    public boolean execute(String sql, List<?> binds) {
        lastException = null;
        try (PreparedStatement ps = prepare(sql, null, binds)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            return fail(e, false);
        }
    }

    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, (Map<String, ?>) null);
    }

    /** Column 1 of row 1 as text, or null. */
    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        return oneColumn(sql, binds, null);
    }

    public String executeReturnOneCol(String sql, List<?> binds) {
        return oneColumn(sql, null, binds);
    }

    public String executeOracleReturnOneCol(String sql, Map<String, ?> binds) {
        return oneColumn(sql, binds, null);
    }

    private String oneColumn(String sql, Map<String, ?> map, List<?> list) {
        lastException = null;
        try (PreparedStatement ps = prepare(sql, map, list); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return fail(e, null);
        }
    }

    /** Prepares sql with its :NAME binds set from the map, or its binds set in order from the list. */
    private PreparedStatement prepare(String sql, Map<String, ?> map, List<?> list) throws SQLException {
        SqlText.Binds binds = SqlText.positional(sql);
        Map<String, Object> values = new HashMap<>();
        if (map != null) {
            map.forEach((k, v) -> values.put(k.toUpperCase(Locale.ROOT), v));
        }
        PreparedStatement ps = connection.prepareStatement(binds.sql);
        try {
            for (int i = 0; i < binds.names.size(); i++) {
                String name = binds.names.get(i);
                if (list != null && i < list.size()) {
                    bind(ps, i + 1, list.get(i));
                } else if (name != null && values.containsKey(name)) {
                    bind(ps, i + 1, values.get(name));
                }
            }
            return ps;
        } catch (SQLException | RuntimeException e) {
            close(ps);
            throw e;
        }
    }

    private static void bind(PreparedStatement ps, int position, Object value) throws SQLException {
        if (value == null || value == NULL_VALUE) {
            ps.setNull(position, Types.VARCHAR);
        } else if (value instanceof oracle.sql.CLOB) {
            ps.setString(position, value.toString());
        } else if (value instanceof Clob) {
            ps.setClob(position, (Clob) value);
        } else if (value instanceof Boolean) {
            ps.setInt(position, (Boolean) value ? 1 : 0);
        } else {
            ps.setObject(position, value);
        }
    }

    private static void close(PreparedStatement ps) {
        try {
            if (ps != null) {
                ps.close();
            }
        } catch (SQLException e) {
            // nothing left to release
        }
    }

    private <T> T fail(SQLException e, T result) {
        lastException = e;
        LOGGER.log(Level.FINE, e.getMessage(), e);
        if (raiseError) {
            DBUtil.<RuntimeException>raise(e);
        }
        return result;
    }

    /** Throws the SQLException as it is, though the calling methods do not declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }
}
