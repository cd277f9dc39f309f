/* Stand-in for the host's query result holder (written from this project's callers). */
package oracle.dbtools.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** A result set with the statement it came from; close() closes both, once. */
public class ResultSetWrapper {

    private final Statement statement;
    private final ResultSet resultSet;
    private boolean closed;

    public ResultSetWrapper(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public synchronized void close() {
        if (!closed) {
            closed = true;
            try {
                resultSet.close();
                statement.close();
            } catch (SQLException e) {
                // nothing left to release
            }
        }
    }
}
