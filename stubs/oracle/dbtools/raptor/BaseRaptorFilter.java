/* Stand-in for the host IDE's navigator child filter: loads and tracks the children of one tree node (written from this project's callers). */
package oracle.dbtools.raptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.model.Element;
import oracle.ide.model.UpdateMessage;

/**
 * One instance per tree node whose element class it is registered for. The tree asks it for the
 * node's children and passes it the children-added/-removed messages of the node's element.
 * It keeps a cache from key (see getKey) to tree node.
 */
public abstract class BaseRaptorFilter {
    private final Map<Object, TNode> _cache = new HashMap<>();
    private TNode _owner;

    /** The tree node whose children this filter gives. */
    public TNode getOwner() {
        return _owner;
    }

    public void setOwner(TNode owner) {
        _owner = owner;
    }

    /** The children to show; may be placeholders that later messages replace. */
    public abstract Iterator<Element> getChildren();

    /** The node's children are dropped (refresh): forget what was loaded. */
    public void closeChildren() {
        clearCache();
    }

    /** The owner's element got children: show them under root (the owner). */
    public abstract TNode childrenAdded(UpdateMessage message, TNode root, TreeExplorer explorer);

    /** Children of the owner's element went: drop their tree nodes under root (the owner). */
    public abstract TNode childrenRemoved(UpdateMessage message, TNode root, TreeExplorer explorer);

    /** Cache key of an element; null means the element is not cached. */
    protected Object getKey(Object data) {
        return data;
    }

    protected void cache(TNode node) {
        Object key = getKey(node.getData());
        if (key != null) {
            _cache.put(key, node);
        }
    }

    protected void uncache(TNode node) {
        Object key = getKey(node.getData());
        if (key != null) {
            _cache.remove(key);
        }
    }

    protected TNode lookup(Element element) {
        Object key = getKey(element);
        return key == null ? null : _cache.get(key);
    }

    protected void clearCache() {
        _cache.clear();
    }
}
