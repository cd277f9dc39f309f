/* Stand-in for the host IDE's navigator tree node implementation (written from this project's callers). */
package oracle.ideimpl.explorer;

import javax.swing.tree.DefaultMutableTreeNode;

import oracle.dbtools.raptor.BaseRaptorFilter;
import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.model.Element;

/**
 * A tree node whose user object is a model element. Its children are loaded by its
 * TreeExplorer on first expansion, through the filter registered for the element's class.
 */
public class ExplorerNode extends DefaultMutableTreeNode implements TNode {
    private final TreeExplorer _explorer;
    private BaseRaptorFilter _filter;
    private boolean _filterMade;
    private boolean _loaded;

    public ExplorerNode(Element data, TreeExplorer explorer) {
        super(data);
        _explorer = explorer;
    }

    @Override
    public Element getData() {
        return (Element) getUserObject();
    }

    /** Made on first use by the explorer, from the filter class registered for the element. */
    @Override
    public BaseRaptorFilter getChildFilter() {
        if (!_filterMade) {
            _filterMade = true;
            _filter = _explorer.createFilter(this);
        }
        return _filter;
    }

    /** Whether the children have been asked for since the last refresh. */
    public boolean isLoaded() {
        return _loaded;
    }

    public void setLoaded(boolean loaded) {
        _loaded = loaded;
    }

    /** Before loading, the element decides; once loaded, a node without children is a leaf. */
    @Override
    public boolean isLeaf() {
        if (_loaded) {
            return getChildCount() == 0;
        }
        Element data = getData();
        return data == null || !data.mayHaveChildren();
    }

    @Override
    public String toString() {
        Element data = getData();
        return data == null ? "" : String.valueOf(data.getShortLabel());
    }
}
