/* Stand-in for the database driver's prepared statement interface (written from this project's callers). */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** A prepared statement whose :NAME binds can also be set by name (every occurrence of the name). */
public interface OraclePreparedStatement extends PreparedStatement {

    void setStringAtName(String name, String value) throws SQLException;

    void setIntAtName(String name, int value) throws SQLException;
}
