/* Stand-in helper of the database stand-in: wraps H2's JDBC objects so they carry the driver interfaces and speak the original database's SQL as far as the project needs. */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Dynamic proxies over H2's connection, statements and result sets. Statements translate the
 * original database's SQL (SqlText.translate), run anonymous blocks with PlsqlBlock, map :NAME
 * binds to positions (the *AtName setters set every position of a name), and hand on the rest to H2.
 */
final class Wrappers {

    private Wrappers() {
    }

    private static final ClassLoader LOADER = Wrappers.class.getClassLoader();

    /** H2's error code for a bind whose type it cannot tell. */
    static final int UNKNOWN_DATA_TYPE = 50004;

    /** Wraps an H2 connection; session is the key of its DBMS_LOCK locks. */
    static OracleConnection connection(Connection h2, String session) {
        return (OracleConnection) Proxy.newProxyInstance(LOADER, new Class<?>[] {OracleConnection.class},
            new ConnectionHandler(h2, session));
    }

    /** Calls the same method on the target, unwrapping the invocation exception. */
    private static Object forward(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** equals/hashCode/toString of a proxy: identity. Returns null when method is none of them. */
    private static Object identity(Object proxy, Method method, Object[] args, Object target) {
        switch (method.getName()) {
            case "equals":
                return args != null && args.length == 1 && proxy == args[0] ? Boolean.TRUE
                    : (args != null && args.length == 1 ? Boolean.FALSE : null);
            case "hashCode":
                return args == null ? System.identityHashCode(proxy) : null;
            case "toString":
                return args == null ? "StandIn:" + target : null;
            default:
                return null;
        }
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection h2;
        private final String session;

        ConnectionHandler(Connection h2, String session) {
            this.h2 = h2;
            this.session = session;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object id = identity(proxy, method, args, h2);
            if (id != null) {
                return id;
            }
            switch (method.getName()) {
                case "pingDatabase":
                    // Any timeout argument is ignored and H2 gets a fixed 5 seconds; the result is
                    // only 0 or -1, while the real driver has further result codes, such as one
                    // for a timeout.
                    return h2.isValid(5) ? 0 : -1;
                case "createClob":
                    // The new CLOB is empty and held in this JVM, not tied to this connection; the
                    // real driver's createClob gives a temporary LOB in the database.
                    return new oracle.sql.CLOB("");
                case "createStatement":
                    return statement(Statement.class, forward(h2, method, args), (OracleConnection) proxy, null, false);
                case "prepareStatement":
                case "prepareCall":
                    try {
                        return prepare((OracleConnection) proxy, method, args);
                    } catch (SQLException e) {
                        return failed(e, (OracleConnection) proxy);
                    }
                case "close":
                    StandInDatabase.releaseSession(session);
                    // as the original database on a normal disconnect: open work is committed
                    try {
                        if (!h2.isClosed() && !h2.getAutoCommit()) {
                            h2.commit();
                        }
                    } finally {
                        h2.close();
                    }
                    return null;
                case "unwrap":
                    return ((Class<?>) args[0]).isInstance(proxy) ? proxy : forward(h2, method, args);
                case "isWrapperFor":
                    return ((Class<?>) args[0]).isInstance(proxy) || (Boolean) forward(h2, method, args);
                default:
                    return forward(h2, method, args);
            }
        }

        private Object prepare(OracleConnection proxy, Method method, Object[] args) throws Throwable {
            String sql = (String) args[0];
            String routineCall = PlsqlBlock.routineCall(sql);
            if (routineCall != null || SqlText.isBlock(sql)) {
                // a call escape of a routine with OUT arguments that only the block runner provides runs as a block
                SqlText.Binds binds = SqlText.positional(routineCall != null ? routineCall : sql);
                return block(new PlsqlBlock(binds.sql), proxy, h2, binds);
            }
            List<String> statements = SqlText.translate(sql, StandInDatabase.DICTIONARY);
            if (statements.size() != 1) {
                return block(new PlsqlBlock(statements), proxy, h2, null);
            }
            SqlText.Binds binds = SqlText.positional(statements.get(0));
            Object[] h2Args = args.clone();
            h2Args[0] = binds.sql;
            Class<?> type = method.getName().equals("prepareCall") ? CallableStatement.class : PreparedStatement.class;
            Object prepared;
            try {
                prepared = forward(h2, method, h2Args);
            } catch (SQLException e) {
                if (e.getErrorCode() != UNKNOWN_DATA_TYPE || binds.names.isEmpty()) {
                    throw e;
                }
                // H2 must know a bind's type where the original database takes any (e.g. select ? id from dual)
                h2Args[0] = SqlText.castBinds(binds.sql);
                prepared = forward(h2, method, h2Args);
            }
            return statement(type, prepared, proxy, binds, FOR_UPDATE.matcher(binds.sql).find());
        }
    }

    /**
     * A statement whose SQL H2 refused when preparing it: as with the original driver, which does not
     * parse at prepare, the error comes when the statement runs (setters and close still work).
     */
    private static Object failed(SQLException error, OracleConnection connection) {
        boolean[] closed = new boolean[1];
        return Proxy.newProxyInstance(LOADER, new Class<?>[] {CallableStatement.class, OraclePreparedStatement.class},
            (proxy, method, args) -> {
                Object id = identity(proxy, method, args, error);
                if (id != null) {
                    return id;
                }
                String name = method.getName();
                if (name.startsWith("set") && method.getReturnType() == void.class
                        || name.equals("registerOutParameter") || name.equals("clearParameters")) {
                    return null;
                }
                switch (name) {
                    case "close":
                        closed[0] = true;
                        return null;
                    case "isClosed":
                        return closed[0];
                    case "getConnection":
                        return connection;
                    default:
                        throw error;
                }
            });
    }

    /** A statement proxy over an H2 statement; prepared ones carry OraclePreparedStatement. */
    private static Object statement(Class<?> type, Object h2, OracleConnection connection, SqlText.Binds binds,
                                    boolean forUpdate) {
        Class<?>[] types = type == Statement.class ? new Class<?>[] {type}
            : new Class<?>[] {type, OraclePreparedStatement.class};
        return Proxy.newProxyInstance(LOADER, types, new StatementHandler((Statement) h2, connection, binds, forUpdate));
    }

    private static final class StatementHandler implements InvocationHandler {
        private final Statement h2;
        private final OracleConnection connection;
        private final SqlText.Binds binds;
        private final boolean forUpdate;
        /** Set while a call runs and after it failed: its OUT parameters then read as NULL. */
        private boolean callFailed;

        StatementHandler(Statement h2, OracleConnection connection, SqlText.Binds binds, boolean forUpdate) {
            this.h2 = h2;
            this.connection = connection;
            this.binds = binds;
            this.forUpdate = forUpdate;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object id = identity(proxy, method, args, h2);
            if (id != null) {
                return id;
            }
            String name = method.getName();
            if (name.endsWith("AtName")) {
                setAtName(name, args);
                return null;
            }
            // A CLOB is bound as its text, so the column gets the characters rather than a LOB
            // locator as the real driver binds.
            if (args != null && args.length >= 2 && args[0] instanceof Integer && args[1] instanceof oracle.sql.CLOB
                    && name.startsWith("set")) {
                ((PreparedStatement) h2).setString((Integer) args[0], args[1].toString());
                return null;
            }
            if (args != null && args.length == 1 && args[0] instanceof String && name.startsWith("execute")
                    || name.equals("addBatch") && args != null && args.length == 1) {
                return executeText(proxy, method, args);
            }
            if (h2 instanceof CallableStatement && args == null && name.matches("execute|executeUpdate")) {
                callFailed = true;
                Object result = forward(h2, method, args);
                callFailed = false;
                return result;
            }
            if (callFailed && (name.equals("wasNull")
                    || name.startsWith("get") && method.getDeclaringClass() == CallableStatement.class)) {
                return name.equals("wasNull") ? Boolean.TRUE : convert(null, method.getReturnType());
            }
            switch (name) {
                case "getConnection":
                    return connection;
                case "executeQuery":
                case "getResultSet":
                case "getGeneratedKeys":
                    return resultSet(forward(h2, method, args), forUpdate);
                default:
                    return forward(h2, method, args);
            }
        }

        private void setAtName(String name, Object[] args) throws Throwable {
            if (binds == null || binds.positions((String) args[0]).isEmpty()) {
                throw new SQLException("ORA-17087: bind name not found: " + args[0]);
            }
            for (int position : binds.positions((String) args[0])) {
                PreparedStatement ps = (PreparedStatement) h2;
                Object value = args[1];
                if (name.equals("setIntAtName")) {
                    ps.setInt(position, (Integer) value);
                } else {
                    ps.setObject(position, value);
                }
            }
        }

        /** Statement.execute*(sql) and addBatch(sql): the SQL is translated, a block is run here. */
        private Object executeText(Object proxy, Method method, Object[] args) throws Throwable {
            String sql = (String) args[0];
            List<String> statements = SqlText.isBlock(sql) ? null : SqlText.translate(sql, StandInDatabase.DICTIONARY);
            if (statements != null && statements.size() == 1) {
                Object[] h2Args = args.clone();
                h2Args[0] = statements.get(0);
                Object result = forward(h2, method, h2Args);
                return method.getName().equals("executeQuery")
                    ? resultSet(result, FOR_UPDATE.matcher(statements.get(0)).find()) : result;
            }
            if (method.getName().equals("addBatch") || method.getName().equals("executeQuery")) {
                throw new SQLFeatureNotSupportedException("not a query: " + sql);
            }
            Connection c = h2.getConnection();
            (statements == null ? new PlsqlBlock(sql) : new PlsqlBlock(statements)).run(c, null);
            return method.getReturnType() == boolean.class ? (Object) Boolean.FALSE
                : method.getReturnType() == long.class ? (Object) 0L : (Object) 0;
        }
    }

    /** A result set proxy carrying OracleResultSet; getClob of a SELECT ... FOR UPDATE gives writable LOBs. */
    static Object resultSet(Object h2, boolean forUpdate) {
        if (h2 == null) {
            return null;
        }
        ResultSet rs = (ResultSet) h2;
        return Proxy.newProxyInstance(LOADER, new Class<?>[] {OracleResultSet.class}, (proxy, method, args) -> {
            Object id = identity(proxy, method, args, h2);
            if (id != null) {
                return id;
            }
            if (method.getName().equals("getOracleObject")) {
                // The value is H2's Java object, not one of the oracle.sql datum types the real
                // driver's getOracleObject returns.
                return rs.getObject((Integer) args[0]);
            }
            if (forUpdate && method.getName().equals("getClob")) {
                int column = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
                return locator(rs, column);
            }
            return forward(h2, method, args);
        });
    }

    private static final Pattern FOR_UPDATE = Pattern.compile("\\bFOR\\s+UPDATE\\b", Pattern.CASE_INSENSITIVE);

    /**
     * The LOB in a column of the current row, as the original database hands out a locator: writing to
     * it updates the row (found by its table's primary key, which the query must select).
     */
    private static oracle.sql.CLOB locator(ResultSet rs, int column) throws SQLException {
        java.sql.ResultSetMetaData md = rs.getMetaData();
        String schema = md.getSchemaName(column);
        String table = md.getTableName(column);
        Connection c = rs.getStatement().getConnection();
        StringBuilder where = new StringBuilder();
        List<Object> keys = new java.util.ArrayList<>();
        try (ResultSet pk = c.getMetaData().getPrimaryKeys(null, schema, table)) {
            while (pk.next()) {
                where.append(where.length() == 0 ? " WHERE " : " AND ").append(quote(pk.getString("COLUMN_NAME")))
                    .append(" = ?");
                keys.add(rs.getObject(pk.getString("COLUMN_NAME")));
            }
        }
        if (keys.isEmpty()) {
            throw new SQLException("cannot write a LOB of " + table + ": it has no primary key");
        }
        String update = "UPDATE " + quote(schema) + "." + quote(table) + " SET " + quote(md.getColumnName(column))
            + " = ?" + where;
        return new oracle.sql.CLOB(rs.getString(column), text -> {
            try (PreparedStatement ps = c.prepareStatement(update)) {
                ps.setString(1, text);
                for (int i = 0; i < keys.size(); i++) {
                    ps.setObject(i + 2, keys.get(i));
                }
                ps.executeUpdate();
            }
        });
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * A callable/prepared statement that runs a PlsqlBlock: binds (by position, or by name for :NAME
     * binds) are kept here, and the values the block assigned to them are read back.
     */
    private static Object block(PlsqlBlock block, OracleConnection connection, Connection h2, SqlText.Binds binds) {
        Object[] in = new Object[block.getBindCount() + 1];
        Object[][] out = new Object[1][];
        boolean[] state = new boolean[2]; // closed, last value read was null
        return Proxy.newProxyInstance(LOADER, new Class<?>[] {CallableStatement.class, OraclePreparedStatement.class},
            (proxy, method, args) -> {
                Object id = identity(proxy, method, args, block);
                if (id != null) {
                    return id;
                }
                String name = method.getName();
                List<Integer> named = args != null && args.length > 0 && args[0] instanceof String && binds != null
                    ? binds.positions((String) args[0]) : null;
                if (named != null && named.isEmpty() && name.matches("set.*|get.*|registerOutParameter")) {
                    throw new SQLException("ORA-17087: no bind named " + args[0] + " in the block", "99999", 17087);
                }
                boolean indexed = named != null || args != null && args.length > 0 && args[0] instanceof Integer;
                if (name.startsWith("set") && indexed && args.length >= 2) {
                    for (int position : named != null ? named : List.of((Integer) args[0])) {
                        in[position] = name.startsWith("setNull") ? null : args[1];
                    }
                    return null;
                }
                if (name.startsWith("get") && indexed && args.length == 1) {
                    int position = named == null ? (Integer) args[0] : named.get(0);
                    Object value = out[0] == null ? null : out[0][position];
                    state[1] = value == null;
                    return convert(value, method.getReturnType());
                }
                switch (name) {
                    case "registerOutParameter":
                        // Registration is accepted and dropped: getters read whatever the block
                        // assigned to a position, without the type checks the real driver makes on
                        // registered OUT parameters.
                        return null;
                    case "execute":
                    case "executeUpdate":
                    case "executeLargeUpdate":
                        if (args != null) {
                            break;
                        }
                        out[0] = block.run(h2, in);
                        return name.equals("execute") ? (Object) Boolean.FALSE
                            : name.equals("executeUpdate") ? (Object) 1 : (Object) 1L;
                    case "wasNull":
                        return state[1];
                    case "clearParameters":
                        java.util.Arrays.fill(in, null);
                        return null;
                    case "close":
                        state[0] = true;
                        return null;
                    case "isClosed":
                        return state[0];
                    case "getConnection":
                        return connection;
                    case "getUpdateCount":
                        return -1;
                    case "getMoreResults":
                        return false;
                    // These settings are accepted and dropped, so a block here never times out,
                    // while the real driver honours a query timeout.
                    case "setQueryTimeout":
                    case "setFetchSize":
                    case "setEscapeProcessing":
                    case "setPoolable":
                        return null;
                    default:
                        break;
                }
                throw new SQLFeatureNotSupportedException(name + " is not supported on an anonymous block");
            });
    }

    /** An OUT value as the getter's return type. */
    private static Object convert(Object value, Class<?> type) throws SQLException {
        if (type == String.class) {
            return value == null ? null : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
                : value.toString();
        }
        if (type == java.sql.Clob.class) {
            return value == null || value instanceof java.sql.Clob ? value : new oracle.sql.CLOB(value.toString());
        }
        if (type.isPrimitive() && type != boolean.class) {
            Number n = value == null ? 0 : value instanceof Number ? (Number) value : new BigDecimal(value.toString());
            if (type == int.class) {
                return n.intValue();
            } else if (type == long.class) {
                return n.longValue();
            } else if (type == double.class) {
                return n.doubleValue();
            } else if (type == float.class) {
                return n.floatValue();
            } else if (type == short.class) {
                return n.shortValue();
            }
            return n.byteValue();
        }
        if (type == boolean.class) {
            return value != null && (value instanceof Boolean ? (Boolean) value : !"0".equals(value.toString()));
        }
        if (type == BigDecimal.class && value != null && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        if (value == null || type.isInstance(value)) {
            return value;
        }
        if (type == java.sql.Timestamp.class && value instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        throw new SQLException("cannot read a " + value.getClass().getSimpleName() + " as " + type.getSimpleName());
    }
}
