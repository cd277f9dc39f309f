/* Stand-in for the database driver's connection interface (written from this project's callers). */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/** A connection of the stand-in database; the connections it hands out carry this interface. */
public interface OracleConnection extends Connection {

    /** Returns 0 when the database answers. */
    int pingDatabase() throws SQLException;
}
