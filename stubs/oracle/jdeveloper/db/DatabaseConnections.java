/* Stand-in for the host IDE's connection-properties registry (written from this project's callers). */
package oracle.jdeveloper.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.raptor.utils.Connections;
import oracle.jdbc.StandInDatabase;

/** The properties of named connections. */
public final class DatabaseConnections {

    private static final DatabaseConnections INSTANCE = new DatabaseConnections();

    private DatabaseConnections() {
    }

    public static DatabaseConnections getInstance() {
        return INSTANCE;
    }

    /** ConnName, url, user, password, SavePassword of a named connection; null if unknown. */
    public Properties getProperties(String name) {
        return Connections.getInstance().getConnectionInfo(name);
    }

    /** Opens and closes a connection with these properties (user, password, url or customUrl). */
    public void testConnection(Properties info) throws ConnectionException {
        String url = info.getProperty("url", info.getProperty("customUrl"));
        try (Connection c = StandInDatabase.open(url, info.getProperty("user"), info.getProperty("password"))) {
            c.isValid(5);
        } catch (SQLException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }
}
