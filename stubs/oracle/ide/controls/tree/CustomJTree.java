/* Stand-in for the host IDE's JTree over JTreeCellData rows (written from this project's callers). */
package oracle.ide.controls.tree;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/** Shows the icon, text and tooltip of each node's JTreeCellData. */
public class CustomJTree extends JTree {
    private static final long serialVersionUID = 1L;

    public CustomJTree(TreeModel model) {
        super(model);
        setCellRenderer(new CellDataRenderer());
    }

    public void enableToolTips(boolean enable) {
        if (enable) {
            ToolTipManager.sharedInstance().registerComponent(this);
        } else {
            ToolTipManager.sharedInstance().unregisterComponent(this);
        }
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        JTreeCellData data = path == null ? null : cellData(path.getLastPathComponent());
        return data == null ? null : data.getToolTipText();
    }

    private static JTreeCellData cellData(Object node) {
        if (node instanceof DefaultMutableTreeNode
                && ((DefaultMutableTreeNode) node).getUserObject() instanceof JTreeCellData) {
            return (JTreeCellData) ((DefaultMutableTreeNode) node).getUserObject();
        }
        return null;
    }

    private static class CellDataRenderer extends DefaultTreeCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
            JTreeCellData data = cellData(value);
            if (data != null) {
                setText(data.getText());
                if (data.getIcon() != null) {
                    setIcon(data.getIcon());
                }
                setEnabled(data.isTextEnabled());
            }
            return this;
        }
    }
}
