/* Stand-in for the database driver's result set interface (written from this project's callers). */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/** A result set of the stand-in database. */
public interface OracleResultSet extends ResultSet {

    /** The column value as the database's own object (here: the plain JDBC object). */
    Object getOracleObject(int column) throws SQLException;
}
