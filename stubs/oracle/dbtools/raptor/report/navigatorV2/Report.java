/* Stand-in for the host IDE's report definition (written from this project's callers). */
package oracle.dbtools.raptor.report.navigatorV2;

import java.util.Map;

/**
 * A named SQL query shown as a table. A drill-down report would have a parent report and bind
 * values; the reports of this host have neither, so those are ignored.
 */
public class Report {
    private final String _name;
    private final String _sql;

    public Report(String name, String sql) {
        _name = name;
        _sql = sql;
    }

    public String getName() {
        return _name;
    }

    public String getSql() {
        return _sql;
    }

    public void setParent(Report parent) {
    }

    /** Values for the query's :NAME binds. */
    public void setQueriesBindMap(Map<String, Object> binds) {
    }
}
