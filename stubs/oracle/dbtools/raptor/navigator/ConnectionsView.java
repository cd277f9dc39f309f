/* Stand-in for the host IDE's connections navigator: the named connections and their functions and procedures, with the host's menus on them (written from what this project registers with the host: its object actions and its connection listener). */
package oracle.dbtools.raptor.navigator;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import oracle.dbtools.raptor.dialogs.actions.XMLBasedObjectAction;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.DBObject;
import oracle.ide.Context;
import oracle.ide.docking.DockStation;
import oracle.ide.docking.DockingParam;
import oracle.ide.view.View;
import oracle.javatools.db.DBException;

/**
 * A tree of the named connections; a connection, when expanded, reads its schema's functions and
 * procedures from ALL_OBJECTS. A right click on one of them offers the registered
 * XMLBasedObjectActions of its type; on a connection it offers Rename...
 */
public final class ConnectionsView extends View {
    /**
     * In this stub the fixed query lists only the functions and procedures owned by the
     * connection's own user, in two folders; SQL Developer's connections tree also shows other
     * object types, such as tables, views and packages, and other users' schemas.
     */
    private static final String OBJECTS = "SELECT OWNER, OBJECT_TYPE, OBJECT_NAME FROM ALL_OBJECTS WHERE OWNER = USER"
        + " AND OBJECT_TYPE IN ('FUNCTION', 'PROCEDURE') ORDER BY OBJECT_NAME";
    private static ConnectionsView s_instance;

    private final DefaultMutableTreeNode _root = new DefaultMutableTreeNode("Connections");
    private final DefaultTreeModel _model = new DefaultTreeModel(_root, true);
    private final JTree _tree = new JTree(_model) {
        private static final long serialVersionUID = 1L;

        @Override
        public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row,
                                         boolean hasFocus) {
            Object o = ((DefaultMutableTreeNode) value).getUserObject();
            return o instanceof DBObject ? ((DBObject) o).getObjectName() : String.valueOf(o);
        }
    };
    private final JScrollPane _gui = new JScrollPane(_tree);

    private ConnectionsView() {
        for (String name : Connections.getInstance().getConnNames()) {
            _root.add(new DefaultMutableTreeNode(name));
        }
        _model.reload();
        _tree.setRootVisible(false);
        _tree.setShowsRootHandles(true);
        _tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent e) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
                if (node.getParent() == _root && node.getChildCount() == 0) {
                    load(node);
                }
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent e) {
            }
        });
        _tree.addMouseListener(new MouseAdapter() {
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

    /** View > Connections: docks the view beside the navigators and brings it to the front. */
    public static synchronized void show() {
        if (s_instance == null) {
            s_instance = new ConnectionsView();
        }
        DockStation.getDockStation().dock(s_instance, new DockingParam());
    }

    @Override
    public Component getGUI() {
        return _gui;
    }

    @Override
    public String getTitleName() {
        return "Connections";
    }

    /** Adds the Functions and Procedures folders of the connection, with the objects its user owns. */
    private void load(DefaultMutableTreeNode connection) {
        String name = Connections.ConnectionKey.createConnectionKey(Connections.STORE,
            (String) connection.getUserObject()).getQualifiedName();
        DefaultMutableTreeNode functions = new DefaultMutableTreeNode("Functions");
        DefaultMutableTreeNode procedures = new DefaultMutableTreeNode("Procedures");
        try (Statement s = Connections.getInstance().getConnection(name).createStatement();
             ResultSet rs = s.executeQuery(OBJECTS)) {
            while (rs.next()) {
                DBObject object = new DBObject(name, rs.getString(1), rs.getString(2), rs.getString(3), null, null);
                ("FUNCTION".equals(object.getObjectType()) ? functions : procedures)
                    .add(new DefaultMutableTreeNode(object, false));
            }
        } catch (DBException | SQLException e) {
            JOptionPane.showMessageDialog(_tree, e.getMessage(), getTitleName(), JOptionPane.ERROR_MESSAGE);
        }
        connection.add(functions);
        connection.add(procedures);
        _model.nodeStructureChanged(connection);
    }

    /** On the platform's popup trigger: selects the row under the mouse and shows its menu. */
    private void popup(MouseEvent e) {
        TreePath path = e.isPopupTrigger() ? _tree.getPathForLocation(e.getX(), e.getY()) : null;
        if (path == null) {
            return;
        }
        _tree.setSelectionPath(path);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        JPopupMenu menu = new JPopupMenu();
        if (node.getUserObject() instanceof DBObject) {
            DBObject object = (DBObject) node.getUserObject();
            Context context = getContext();
            for (XMLBasedObjectAction action : XMLBasedObjectAction.getActions(object.getObjectType())) {
                JMenuItem item = new JMenuItem(action.getTitle());
                try {
                    item.setEnabled(action.createAction(object).isEnabled(context));
                } catch (ReflectiveOperationException ex) {
                    item.setEnabled(false);
                }
                item.addActionListener(a -> {
                    try {
                        action.perform(object, context);
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalStateException(ex);
                    }
                });
                menu.add(item);
            }
        } else if (node.getParent() == _root) {
            // In this stub a connection's menu holds only Rename...; in SQL Developer a
            // connection's context menu also offers entries such as Connect, Disconnect and
            // Properties.
            JMenuItem rename = new JMenuItem("Rename...");
            rename.addActionListener(a -> rename(node));
            menu.add(rename);
        } else {
            return;
        }
        menu.show(_tree, e.getX(), e.getY());
    }

    /** Asks for the new name, renames the connection (saving the file, telling the listeners) and reloads its node. */
    private void rename(DefaultMutableTreeNode connection) {
        String oldName = (String) connection.getUserObject();
        Object input = JOptionPane.showInputDialog(_tree, "New name:", "Rename Connection",
            JOptionPane.QUESTION_MESSAGE, null, null, oldName);
        String newName = input == null ? "" : input.toString().trim();
        if (newName.isEmpty() || newName.equals(oldName)) {
            return;
        }
        try {
            Connections.getInstance().renameConnection(oldName, newName);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(_tree, ex.getMessage(), getTitleName(), JOptionPane.ERROR_MESSAGE);
            return;
        }
        connection.setUserObject(newName);
        connection.removeAllChildren();
        _model.nodeStructureChanged(connection);
    }
}
