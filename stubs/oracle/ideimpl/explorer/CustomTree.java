/* Stand-in for the host IDE's navigator JTree (written from this project's callers). */
package oracle.ideimpl.explorer;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import oracle.ide.explorer.TNode;
import oracle.ide.model.Element;

/** A JTree over TNodes that shows each element's label, icon and tooltip. */
public class CustomTree extends JTree {

    public CustomTree(TreeModel model) {
        super(model);
        setCellRenderer(new ElementRenderer());
        ToolTipManager.sharedInstance().registerComponent(this);
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        TreePath path = getPathForLocation(event.getX(), event.getY());
        if (path != null && path.getLastPathComponent() instanceof TNode) {
            Element element = ((TNode) path.getLastPathComponent()).getData();
            return element == null ? null : element.getToolTipText();
        }
        return null;
    }

    /** Label and icon come from the node's element. */
    private static class ElementRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                boolean expanded, boolean leaf, int row, boolean focus) {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, focus);
            if (value instanceof TNode && ((TNode) value).getData() != null) {
                Element element = ((TNode) value).getData();
                setText(element.getShortLabel());
                if (element.getIcon() != null) {
                    setIcon(element.getIcon());
                }
            }
            return this;
        }
    }
}
