/* Stand-in for the host IDE's default navigator window: a tree explorer in a scroll pane, with a right-click menu (written from this project's callers). */
package oracle.ideri.navigator;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.explorer.ExplorerContext;
import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.model.Element;
import oracle.ide.navigator.NavigatorWindow;

/**
 * The tree is made on first use, over the element its manager gives (else the context's node).
 * Its context holds the selected elements and, as ExplorerContext.TNODES, their tree nodes.
 * A right click asks the manager's ContextMenuListeners to fill a ContextMenu and shows it.
 */
public class DefaultNavigatorWindow extends NavigatorWindow {
    private final Context _initialContext;
    private final String _name;
    private DefaultNavigatorManager _manager;
    private Element _root;
    private boolean _showRoot = true;
    private TreeExplorer _explorer;
    private JScrollPane _gui;

    public DefaultNavigatorWindow(Context context, String name) {
        _initialContext = context;
        _name = name;
    }

    void setManager(DefaultNavigatorManager manager, Element root, boolean showRoot) {
        _manager = manager;
        _root = root;
        _showRoot = showRoot;
    }

    @Override
    public synchronized TreeExplorer getTreeExplorer() {
        if (_explorer == null) {
            Element root = _root != null ? _root : _initialContext.getNode();
            _explorer = new TreeExplorer(root, _manager != null ? _manager.getFilters() : Collections.emptyMap());
            JTree tree = _explorer.getJTree();
            tree.setRootVisible(_showRoot);
            tree.addFocusListener(new FocusAdapter() {
                @Override
                public void focusGained(FocusEvent e) {
                    Ide.setActiveView(DefaultNavigatorWindow.this);
                }
            });
            tree.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    popup(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    popup(e);
                }
            });
        }
        return _explorer;
    }

    @Override
    public Component getGUI() {
        if (_gui == null) {
            _gui = new JScrollPane(getTreeExplorer().getJTree());
        }
        return _gui;
    }

    /** This window, the selected elements and their tree nodes. */
    @Override
    public Context getContext() {
        List<TNode> nodes = new ArrayList<>();
        List<Element> elements = new ArrayList<>();
        TreePath[] paths = getTreeExplorer().getJTree().getSelectionPaths();
        if (paths != null) {
            for (TreePath path : paths) {
                TNode node = (TNode) path.getLastPathComponent();
                nodes.add(node);
                elements.add(node.getData());
            }
        }
        Context context = new Context(this, elements.toArray(new Element[0]));
        context.setProperty(ExplorerContext.TNODES, nodes.toArray(new TNode[0]));
        return context;
    }

    @Override
    public String getTitleName() {
        return _name;
    }

    /** On the platform's popup trigger: selects the row under the mouse and shows the menu. */
    private void popup(MouseEvent e) {
        if (!e.isPopupTrigger() || _manager == null) {
            return;
        }
        JTree tree = getTreeExplorer().getJTree();
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null) {
            return;
        }
        if (!tree.isPathSelected(path)) {
            tree.setSelectionPath(path);
        }
        Ide.setActiveView(this);
        ContextMenu menu = new ContextMenu();
        for (ContextMenuListener listener : _manager.getContextMenuListeners()) {
            menu.addContextMenuListener(listener);
        }
        menu.show(getContext(), tree, e.getX(), e.getY());
    }
}
