/* Stand-in for the host IDE's tree explorer: a JTree over model elements that follows their UpdateMessages (written from this project's callers). */
package oracle.ide.explorer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import oracle.dbtools.raptor.BaseRaptorFilter;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.model.Observer;
import oracle.ide.model.Subject;
import oracle.ide.model.UpdateMessage;
import oracle.ideimpl.explorer.CustomTree;
import oracle.ideimpl.explorer.ExplorerNode;

/**
 * Shows a root element and, on expansion, the children its filter (or the element itself)
 * gives. It observes every shown Subject: added/removed children are passed to the node's
 * filter, a structure change reloads the node, anything else repaints it. Messages are handled
 * on the Swing thread, in the order they were sent.
 */
public class TreeExplorer implements Observer {
    private final Map<Class<?>, Class<? extends BaseRaptorFilter>> _filters;
    private final Map<Element, List<ExplorerNode>> _shown = new IdentityHashMap<>();
    private final ExplorerNode _root;
    private final DefaultTreeModel _model;
    private final CustomTree _tree;

    /** filters: filter class per element class (a subclass uses its nearest registered class). */
    public TreeExplorer(Element root, Map<Class<?>, Class<? extends BaseRaptorFilter>> filters) {
        _filters = filters;
        _root = newNode(root);
        _model = new DefaultTreeModel(_root);
        _tree = new CustomTree(_model);
        _tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                ensureLoaded((ExplorerNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        ensureLoaded(_root);
        _tree.expandPath(new TreePath(_root));
    }

    public JTree getJTree() {
        return _tree;
    }

    public DefaultTreeModel getTreeModel() {
        return _model;
    }

    public TNode getRoot() {
        return _root;
    }

    /** The filter registered for the node's element class, owned by the node; null if none. */
    public BaseRaptorFilter createFilter(TNode node) {
        Element data = node.getData();
        for (Class<?> c = data == null ? null : data.getClass(); c != null; c = c.getSuperclass()) {
            Class<? extends BaseRaptorFilter> filterClass = _filters.get(c);
            if (filterClass != null) {
                try {
                    BaseRaptorFilter filter = filterClass.getDeclaredConstructor().newInstance();
                    filter.setOwner(node);
                    return filter;
                } catch (ReflectiveOperationException ex) {
                    Logger.getLogger(TreeExplorer.class.getName()).log(Level.WARNING, ex.toString(), ex);
                    return null;
                }
            }
        }
        return null;
    }

    /** Adds a tree node for the element as the last child of parent. */
    public TNode addChild(Element child, TNode parent, DefaultTreeModel model) {
        ExplorerNode node = newNode(child);
        model.insertNodeInto(node, parent, parent.getChildCount());
        return node;
    }

    public void removeChild(TNode child, DefaultTreeModel model) {
        if (child.getParent() != null) {
            model.removeNodeFromParent(child);
        }
        forget((ExplorerNode) child);
    }

    /** Depth-first search of the loaded nodes under start (the root when null). */
    public TNode searchTNode(Element element, TNode start) {
        return search(element, start, false);
    }

    /** Breadth-first search of the loaded nodes under start (the root when null). */
    public TNode searchTNodeBreadthFirst(Element element, TNode start) {
        return search(element, start, true);
    }

    /** Loads the node's children if that has not been done yet. */
    public void ensureLoaded(TNode tnode) {
        ExplorerNode node = (ExplorerNode) tnode;
        if (node.isLoaded()) {
            return;
        }
        node.setLoaded(true);
        Element data = node.getData();
        if (data instanceof Node) {
            ((Node) data).ensureOpen();
        }
        BaseRaptorFilter filter = node.getChildFilter();
        Iterator<Element> children = filter != null ? filter.getChildren() : data == null ? null : data.getChildren();
        while (children != null && children.hasNext()) {
            addChild(children.next(), node, _model);
        }
        _model.nodeStructureChanged(node);
    }

    /**
     * Drops the children of a loaded node (closing its filter), loads them again and shows them
     * if the node is visible; children that were expanded are expanded again. A visible node not
     * loaded yet is loaded and shown.
     */
    public void refresh(TNode tnode) {
        ExplorerNode node = (ExplorerNode) tnode;
        if (!node.isLoaded()) {
            if (node == _root || _tree.isVisible(new TreePath(node.getPath()))) {
                expand(node);
            }
            return;
        }
        List<Element> expandedChildren = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            ExplorerNode child = (ExplorerNode) node.getChildAt(i);
            if (_tree.isExpanded(new TreePath(child.getPath()))) {
                expandedChildren.add(child.getData());
            }
            forget(child);
        }
        BaseRaptorFilter filter = node.getChildFilter();
        if (filter != null) {
            filter.closeChildren();
        }
        node.removeAllChildren();
        node.setLoaded(false);
        _model.nodeStructureChanged(node);
        ensureLoaded(node);
        TreePath path = new TreePath(node.getPath());
        if (node == _root || _tree.isVisible(path)) {
            _tree.expandPath(path);
            for (int i = 0; i < node.getChildCount(); i++) {
                ExplorerNode child = (ExplorerNode) node.getChildAt(i);
                if (expandedChildren.contains(child.getData())) {
                    _tree.expandPath(new TreePath(child.getPath()));
                }
            }
        }
    }

    /** Loads and expands the node in the tree. */
    public void expand(TNode node) {
        ensureLoaded(node);
        _tree.expandPath(new TreePath(((ExplorerNode) node).getPath()));
    }

    @Override
    public void update(final Object source, final UpdateMessage message) {
        SwingUtilities.invokeLater(() -> handle(source, message));
    }

    private void handle(Object source, UpdateMessage message) {
        List<ExplorerNode> nodes = _shown.get(source);
        if (nodes == null) {
            return;
        }
        for (ExplorerNode node : new ArrayList<>(nodes)) {
            if (node.getRoot() != _root) {
                continue;
            }
            int id = message.getMessageID();
            if (id == UpdateMessage.CHILDREN_ADDED) {
                childrenAdded(node, message);
            } else if (id == UpdateMessage.CHILDREN_REMOVED) {
                childrenRemoved(node, message);
            } else if (id == UpdateMessage.STRUCTURE_CHANGED) {
                refresh(node);
            } else {
                _model.nodeChanged(node);
            }
        }
    }

    private void childrenAdded(ExplorerNode node, UpdateMessage message) {
        if (!node.isLoaded()) {
            return;
        }
        BaseRaptorFilter filter = node.getChildFilter();
        if (filter != null) {
            filter.childrenAdded(message, node, this);
        } else {
            for (Object child : message.getAddObjects()) {
                if (child instanceof Element && childFor(node, child) == null) {
                    addChild((Element) child, node, _model);
                }
            }
        }
        if (node == _root) {
            _tree.expandPath(new TreePath(_root));
        }
    }

    /** Only children the node really shows are passed on. */
    private void childrenRemoved(ExplorerNode node, UpdateMessage message) {
        if (!node.isLoaded()) {
            return;
        }
        List<Object> present = new ArrayList<>();
        for (Object child : message.getRemoveObjects()) {
            if (childFor(node, child) != null) {
                present.add(child);
            }
        }
        if (present.isEmpty()) {
            return;
        }
        BaseRaptorFilter filter = node.getChildFilter();
        if (filter != null) {
            filter.childrenRemoved(new UpdateMessage(message.getMessageID(), message.getSource(), null, present), node, this);
        } else {
            for (Object child : present) {
                removeChild(childFor(node, child), _model);
            }
        }
    }

    private ExplorerNode childFor(ExplorerNode parent, Object element) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            ExplorerNode child = (ExplorerNode) parent.getChildAt(i);
            if (child.getData() == element) {
                return child;
            }
        }
        return null;
    }

    private TNode search(Element element, TNode start, boolean breadthFirst) {
        if (element == null) {
            return null;
        }
        ExplorerNode from = start == null ? _root : (ExplorerNode) start;
        Enumeration<TreeNode> all = breadthFirst ? from.breadthFirstEnumeration() : from.preorderEnumeration();
        while (all.hasMoreElements()) {
            ExplorerNode node = (ExplorerNode) all.nextElement();
            if (element.equals(node.getData())) {
                return node;
            }
        }
        return null;
    }

    private ExplorerNode newNode(Element element) {
        ExplorerNode node = new ExplorerNode(element, this);
        List<ExplorerNode> nodes = _shown.get(element);
        if (nodes == null) {
            nodes = new ArrayList<>();
            _shown.put(element, nodes);
            if (element instanceof Subject) {
                ((Subject) element).attach(this);
            }
        }
        nodes.add(node);
        return node;
    }

    /** Stops following the elements of the node and of everything below it. */
    private void forget(ExplorerNode node) {
        for (TreeNode t : Collections.list(node.depthFirstEnumeration())) {
            Element element = ((ExplorerNode) t).getData();
            List<ExplorerNode> nodes = _shown.get(element);
            if (nodes != null) {
                nodes.remove(t);
                if (nodes.isEmpty()) {
                    _shown.remove(element);
                    if (element instanceof Subject) {
                        ((Subject) element).detach(this);
                    }
                }
            }
        }
    }
}
