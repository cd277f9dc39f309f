/* Stand-in for the host's database-object view of a named connection (written from this project's callers). */
package oracle.javatools.db.ora;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.javatools.db.DBException;

/** A named connection, its JDBC connection and its user (which is also its schema). */
public class OracleDatabase {
    private final String _connectionName;
    private final Connection _connection;

    public OracleDatabase(String connectionName, Connection connection) {
        _connectionName = connectionName;
        _connection = connection;
    }

    public String getConnectionName() {
        return _connectionName;
    }

    public Connection getConnection() {
        return _connection;
    }

    /** The connected user, as the database reports it. */
    public String getUserName() throws DBException {
        try {
            return _connection.getMetaData().getUserName();
        } catch (SQLException e) {
            throw new DBException(e);
        }
    }
}
