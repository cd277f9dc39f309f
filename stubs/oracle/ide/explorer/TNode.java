/* Stand-in for the host IDE's navigator tree node (written from this project's callers). */
package oracle.ide.explorer;

import javax.swing.tree.MutableTreeNode;

import oracle.dbtools.raptor.BaseRaptorFilter;
import oracle.ide.model.Element;

/** A node of a TreeExplorer's tree, showing one model element. */
public interface TNode extends MutableTreeNode {

    /** The model element this tree node shows. */
    Element getData();

    /** The filter that loads this node's children, or null when the element lists its own. */
    BaseRaptorFilter getChildFilter();
}
