/* Stand-in for the host IDE's navigator window: a dockable view holding a tree explorer (written from this project's callers). */
package oracle.ide.navigator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.model.Element;
import oracle.ide.view.View;

/** A view showing a model tree. */
public abstract class NavigatorWindow extends View {

    public abstract TreeExplorer getTreeExplorer();

    /** Loads and expands the node; with select, it also becomes the selection. */
    public void expand(TNode node, boolean select) {
        if (node == null) {
            return;
        }
        getTreeExplorer().expand(node);
        if (select) {
            TreePath path = new TreePath(((DefaultMutableTreeNode) node).getPath());
            getTreeExplorer().getJTree().setSelectionPath(path);
        }
    }

    /** The tree node showing the element, searched under start (the root when null). */
    public TNode findTNode(Element element, TNode start) {
        return getTreeExplorer().searchTNode(element, start);
    }
}
