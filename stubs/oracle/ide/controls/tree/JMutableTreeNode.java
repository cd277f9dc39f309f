/* Stand-in for the host IDE's mutable tree node (written from this project's callers). */
package oracle.ide.controls.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/** A plain mutable tree node; its user object is usually a JTreeCellData. */
public class JMutableTreeNode extends DefaultMutableTreeNode {
    private static final long serialVersionUID = 1L;

    public JMutableTreeNode(Object userObject) {
        super(userObject);
    }
}
