/* Stand-in for the host IDE's report node (written from this project's callers). */
package oracle.dbtools.raptor.report.navigatorV2;

import oracle.ide.model.Node;

/** A navigator leaf for one report. */
public class ReportNode extends Node {
    private final Report _report;

    public ReportNode(Report report) {
        _report = report;
    }

    public Report getReport() {
        return _report;
    }

    @Override
    public String getShortLabel() {
        return _report.getName();
    }
}
