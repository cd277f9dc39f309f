/* Stand-in for the host IDE's report opener (written from this project's callers). */
package oracle.dbtools.raptor.report.navigatorV2;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import oracle.dbtools.raptor.utils.Connections;
import oracle.ide.Ide;

/** Opens a report: runs its SQL on a named connection and shows the rows in a dialog with a Close button. */
public class ReportNavigatorContextMenu {
    private static final ReportNavigatorContextMenu INSTANCE = new ReportNavigatorContextMenu();

    public static ReportNavigatorContextMenu getInstance() {
        return INSTANCE;
    }

    /**
     * Runs the report's SQL on the connection and shows the result as a table in a modal dialog;
     * a failure is shown as an error message. newWindow does not matter here: each report gets
     * its own dialog.
     */
    public void openReport(ReportNode node, boolean newWindow, String connectionName) {
        Report report = node.getReport();
        try {
            DefaultTableModel rows = query(report.getSql(), connectionName);
            JDialog dialog = new JDialog(Ide.getMainWindow(), report.getName(), true);
            JTable table = new JTable(rows);
            table.setAutoCreateRowSorter(true);
            dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
            JButton close = new JButton("Close");
            close.addActionListener(e -> dialog.dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            buttons.add(close);
            dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
            dialog.setSize(700, 400);
            dialog.setLocationRelativeTo(Ide.getMainWindow());
            dialog.setVisible(true);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(Ide.getMainWindow(), String.valueOf(ex.getMessage()), report.getName(),
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    /** The rows of the query, with the column labels as header. */
    private DefaultTableModel query(String sql, String connectionName) throws Exception {
        if (connectionName == null) {
            throw new SQLException("No connection to run the report on.");
        }
        Connection conn = Connections.getInstance().getConnection(connectionName);
        if (!Connections.getInstance().lock(conn)) {
            throw new SQLException("The connection is busy.");
        }
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            ResultSetMetaData meta = rs.getMetaData();
            Vector<String> columns = new Vector<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            Vector<Vector<Object>> data = new Vector<>();
            while (rs.next()) {
                Vector<Object> row = new Vector<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(rs.getObject(i));
                }
                data.add(row);
            }
            return new DefaultTableModel(data, columns) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
        } finally {
            Connections.getInstance().unlock(conn);
        }
    }
}
