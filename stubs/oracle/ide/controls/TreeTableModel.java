/* Stand-in for the host IDE's tree-table model: a TreeModel whose nodes also have column values (written from this project's callers). */
package oracle.ide.controls;

import javax.swing.tree.TreeModel;

/** Column 0 is the tree column when its class is TreeTableModel.class. */
public interface TreeTableModel extends TreeModel {
    int getColumnCount();

    String getColumnName(int column);

    Class<?> getColumnClass(int column);

    Object getValueAt(Object node, int column);
}
