/* Stand-in for the host's privileged-statement runner (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdeveloper.db.ConnectionException;

/** Runs statements that need an administrator's privileges. */
public final class RunPrivilegedScript {

    private RunPrivilegedScript() {
    }

    /**
     * A connection with the given user's and role's privileges to the database of a named connection.
     * Every user of the stand-in database is an administrator, so this is a new connection of the
     * named connection itself; null when it cannot be opened.
     */
    public static Connection getConnection(String connectionName, String user, String role) {
        try {
            return Connections.getInstance().getUniqueConnection(connectionName);
        } catch (ConnectionException e) {
            Logger.getLogger(RunPrivilegedScript.class.getName()).log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    /** Runs the statements in order and commits; the first failure is thrown. true when all ran. */
    public static boolean runWithPreview(String[] statements, Connection connection) throws SQLException {
        try (Statement s = connection.createStatement()) {
            for (String sql : statements) {
                s.execute(sql);
            }
        }
        if (!connection.getAutoCommit()) {
            connection.commit();
        }
        return true;
    }
}
