/*
 * Shows, for one library item, a tree of the tests and suites that use it, read from the
 * repository database. updateUI rebuilds the whole panel on each call: the toolbar goes on top,
 * then a root node with one leaf per test name followed by one leaf per suite name. Each leaf
 * carries its icon in a UsagesValue, which UsagesRenderer draws. The inner UsagesView supplies the
 * toolbar and keeps its refresh controller attached to the editor's refresh action while the panel
 * is visible; that controller asks the editor to update its content.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;
import oracle.javatools.icons.OracleIcons;

/**
 * A panel for library usages tree view.
 */
public class LibraryUsages extends JPanel {
  private static final long serialVersionUID = 1L;

  /**
   * IDE view whose GUI is the enclosing panel; it owns the toolbar holding the editor's pin and
   * refresh actions.
   */
  class UsagesView extends View {

    private Toolbar _toolbar;

    /**
     * Handles the shared refresh action for this panel by calling back into the editor.
     */
    private Controller myRefreshController = new Controller() {
      public boolean handleEvent(IdeAction ideAction, Context context) {
        _editor.updateContent(false, true);
        return true;
      }
      public boolean update(IdeAction ideAction, Context context) {
        return true;
      }
    };

    /**
     * Uses _editor, so the outer constructor must assign it before creating this view. The
     * controller is attached at once, then detached and reattached as the panel is hidden and
     * shown. The toolbar actions are updated after each change so their state follows.
     */
    UsagesView() {
       // register the refresh controller only while the panel is shown
       LibraryUsages.this.addComponentListener(new ComponentAdapter() {
         public void componentShown(ComponentEvent e) {
           _editor.getRefreshAction().addController(myRefreshController);
           updateToolbarActions(getToolbar());
         }
         public void componentHidden(ComponentEvent e) {
           _editor.getRefreshAction().removeController(myRefreshController);
           updateToolbarActions(getToolbar());
         }
       });
       _editor.getRefreshAction().addController(myRefreshController);
       updateToolbarActions(getToolbar());
    }

    public Component getGUI() {
      return LibraryUsages.this;
    }

    /**
     * Built once and reused, so every updateUI call re-adds the same toolbar instance. Its buttons
     * are named under the prefix LibraryUsages.
     */
    public Toolbar getToolbar() {
      if (null == _toolbar) {
        _toolbar = new Toolbar();
        _toolbar.addToggleButton(_editor.getPinToggleAction());
        _toolbar.add(_editor.getRefreshAction());
        UiUtils.nameButtonsForQA(_toolbar, "LibraryUsages");        
      }
      return _toolbar;
    }

  }

  /**
   * The tree nodes value, holding the icon and the tree node text.
   */
  class UsagesValue {
    private Icon   _icon;
    private String _label;

    /**
     * Construct a usage value object.
     *
     * @param icon The icon
     * @param label The label
     */
    UsagesValue(Icon icon, String label) {
      _icon = icon;
      _label = label;
    }

    Icon getIcon() {
      return _icon;
    }

    public String toString() {
      return _label;
    }
  }

  /**
   * The tree cell renderer that can load icons.
   */
  class UsagesRenderer extends DefaultTreeCellRenderer {
    /**
     * A node holding a UsagesValue gets that value's test or suite icon. Any other node gets the
     * unit test icon; here that is only the root, whose user object is a plain string.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
      super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
      if (node.getUserObject() instanceof UsagesValue)
        setIcon(((UsagesValue) node.getUserObject()).getIcon());
      else
        setIcon(OracleIcons.getIcon("unit_test.png"));

      return this;
    }
  }

  /**
   * Construct a panel for the tree.
   *
   * @param editor The library editor
   */
  public LibraryUsages(UtLibraryEditor editor) {
    super();

    // Must come before UsagesView is built, because that constructor reads the editor's refresh
    // action.
    _editor = editor;
    _view = new UsagesView();
  }

  /**
   * Update the UI for the library item in focus.
   *
   * @param item The library item.
   */
  public void updateUI(UtLibraryItem item) {
    // Drops the previous toolbar placement and tree, so repeated calls do not stack components.
    removeAll();
    invalidate();

    setLayout(new BorderLayout());
    add(_view.getToolbar(), BorderLayout.NORTH);

    Icon icon;
    UsagesRenderer renderer = new UsagesRenderer();
    icon = OracleIcons.getIcon("unit_test.png");
    renderer.setOpenIcon(icon);
    renderer.setClosedIcon(icon);

    // The root label is looked up through UiArb under LIBRARY_USAGES. The root is always shown,
    // even when no usages are found.
    DefaultMutableTreeNode root = new DefaultMutableTreeNode(UiArb.getString("LIBRARY_USAGES"),
                                                             true);
    DefaultMutableTreeNode node = null;
    ResultSetWrapper rSet = null;
    HashMap bindings = new HashMap();

    Connection connection = UtAddin.getRepositoryManager().getConnection();
    // Database work runs only if the connection lock is obtained; otherwise the tree holds just
    // the root. Once taken, the lock is released in the finally block whatever happens.
    if (Connections.getInstance().lock(connection)) {
      try {
        DBUtil util = DBUtil.getInstance(connection);
        util.setRaiseError( true );
        String sql;

        // Collect the test's library item usages

        sql = UtUtils.getQuery("libItemTestUsages"); 

        // Both queries take the library id as the LIB_ID bind value.
        bindings.put("LIB_ID", item.getRef().getLibId());
        rSet = util.executeOracleQuery( sql, bindings );

        if (null != rSet) {
          try {
            ResultSet res = rSet.getResultSet();

            while (res.next()) {
              UsagesValue userObject = new UsagesValue(UtAddin.testNodeIcon, res.getString("NAME"));
              // allowsChildren false makes each usage a leaf.
              node = new DefaultMutableTreeNode(userObject, false);

              root.add(node);
            }
          }
          finally {
            // The cursor is closed even if reading a row fails.
            rSet.close();
          }
        }

        // Collect the suite's library item usages

        sql = UtUtils.getQuery("libItemSuiteUsages"); 

        // Same key and value again; the map is reused for the second query.
        bindings.put("LIB_ID", item.getRef().getLibId());
        rSet = util.executeOracleQuery( sql, bindings );

        if (null != rSet) {
          try {
            ResultSet res = rSet.getResultSet();

            while (res.next()) {
              UsagesValue userObject = new UsagesValue(UtAddin.suiteNodeIcon, res.getString("NAME"));
              node = new DefaultMutableTreeNode(userObject, false);

              root.add(node);
            }
          }
          finally {
            rSet.close();
          }
        }
      }
      catch (SQLException ex) {
        // The top stack frame becomes the log message. Nodes added before the failure stay in the
        // tree; for example, all test usages remain when only the suite query fails.
        Logger.getLogger(getClass().getName()).log(Level.WARNING,
                                                   ex.getStackTrace()[0].toString(),
                                                   ex);
      }
      finally {
        Connections.getInstance().unlock(connection);
      }
    }
    
    // A new tree is built on every call, and revalidate and repaint make the replaced children
    // appear.
    JTree tree = new JTree(root);
    tree.setCellRenderer(renderer);
    add(tree, BorderLayout.WEST);
    revalidate();
    repaint();

  }

  private UtLibraryEditor _editor;
  private UsagesView _view;
}
