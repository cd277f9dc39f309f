/* Stand-in for the host's result-grid cell renderer (written from this project's callers). */
package oracle.dbtools.raptor.controls.grid;

import javax.swing.table.DefaultTableCellRenderer;

/** Plain label renderer; subclasses adjust the value before calling super. */
public class ResultSetTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;

    public ResultSetTableCellRenderer() {
    }
}
