/* Stand-in for the host's named query (written from this project's callers). */
package oracle.dbtools.raptor.query;

/** One query of a query file. */
public class Query {

    private final String sql;

    public Query(String sql) {
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }
}
