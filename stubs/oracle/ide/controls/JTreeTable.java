/* Stand-in for the host IDE's tree table: a JTable whose first column draws a JTree over the rows (written from this project's callers). */
package oracle.ide.controls;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.TreePath;

/** Rows are the tree's visible rows; clicking in the tree column expands and collapses nodes. */
public class JTreeTable extends JTable {
    private static final long serialVersionUID = 1L;
    private final TreeRenderer _tree;

    public JTreeTable(TreeTableModel model) {
        _tree = new TreeRenderer(model);
        setModel(new Adapter(model, _tree));
        setDefaultRenderer(TreeTableModel.class, _tree);
        setShowGrid(false);
        _tree.setRowHeight(getRowHeight());
    }

    public JTree getTree() {
        return _tree;
    }

    @Override
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (_tree != null) {
            _tree.setRowHeight(rowHeight);
        }
    }

    /** Presses in the tree column go to the tree too, so its handles expand and collapse. */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        int col = columnAtPoint(e.getPoint());
        if (col >= 0 && getColumnClass(col) == TreeTableModel.class && e.getID() == MouseEvent.MOUSE_PRESSED
            && SwingUtilities.isLeftMouseButton(e)) {
            Rectangle cell = getCellRect(0, col, true);
            int row = rowAtPoint(e.getPoint());
            TreePath path = _tree.getPathForRow(row);
            Rectangle bounds = path == null ? null : _tree.getRowBounds(row);
            int x = e.getX() - cell.x;
            if (bounds != null && (x < bounds.x || e.getClickCount() == 2)) {
                if (_tree.isExpanded(path)) {
                    _tree.collapsePath(path);
                } else {
                    _tree.expandPath(path);
                }
            }
        }
        super.processMouseEvent(e);
    }

    /** The tree, painted one row at a time as the tree column's renderer. */
    private final class TreeRenderer extends JTree implements TableCellRenderer {
        private static final long serialVersionUID = 1L;
        private int _visibleRow;

        TreeRenderer(TreeTableModel model) {
            super(model);
            setRootVisible(true);
            setOpaque(false);
        }

        @Override
        public void setBounds(int x, int y, int w, int h) {
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        @Override
        public void paint(Graphics g) {
            g.translate(0, -_visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            _visibleRow = row;
            return this;
        }
    }

    /** Table view of the tree's visible rows; refreshed on expansion and model changes. */
    private static final class Adapter extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private final TreeTableModel _model;
        private final JTree _tree;

        Adapter(TreeTableModel model, JTree tree) {
            _model = model;
            _tree = tree;
            tree.addTreeExpansionListener(new TreeExpansionListener() {
                public void treeExpanded(TreeExpansionEvent e) {
                    fireTableDataChanged();
                }

                public void treeCollapsed(TreeExpansionEvent e) {
                    fireTableDataChanged();
                }
            });
            // the tree updates its rows first (it registered earlier), then the table follows
            model.addTreeModelListener(new TreeModelListener() {
                public void treeNodesChanged(TreeModelEvent e) {
                    later();
                }

                public void treeNodesInserted(TreeModelEvent e) {
                    later();
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                    later();
                }

                public void treeStructureChanged(TreeModelEvent e) {
                    later();
                }
            });
        }

        private void later() {
            SwingUtilities.invokeLater(this::fireTableDataChanged);
        }

        public int getRowCount() {
            return _tree.getRowCount();
        }

        public int getColumnCount() {
            return _model.getColumnCount();
        }

        @Override
        public String getColumnName(int column) {
            return _model.getColumnName(column);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return _model.getColumnClass(column);
        }

        public Object getValueAt(int row, int column) {
            TreePath path = _tree.getPathForRow(row);
            return path == null ? null : _model.getValueAt(path.getLastPathComponent(), column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    }
}
