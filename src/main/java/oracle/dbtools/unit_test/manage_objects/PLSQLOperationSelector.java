/*
 * Presents a database connection chooser and a lazily loaded tree of PL/SQL packages, procedures
 * and functions from which one operation can be picked. Choosing a connection looks up its
 * database, rebuilds the whole tree and reports the connection name to the SelectionListener.
 * Clicking an operation node asks the listener to accept it, and the selection goes back to the
 * last accepted one when the listener refuses. Folder nodes carry TreeNodeLoader objects that run
 * a named query on first expansion and swap a placeholder child for the results.
 * setSelectedOperation walks the same tree by label, expanding each level so its children load
 * before they are searched.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.controls.ConnectionSelectorUI;
import oracle.dbtools.raptor.controls.DBConnectionComboBox;
import oracle.dbtools.raptor.navigator.OracleNavigatorResource;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.ExceptionHandler;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.controls.tree.CustomJTree;
import oracle.ide.controls.tree.JMutableTreeNode;
import oracle.ide.controls.tree.JTreeCellData;
import oracle.javatools.db.DBException;
import oracle.javatools.db.ora.OracleDatabase;
import oracle.javatools.icons.OracleIcons;

/**
 * Owns the combo box and the scroll pane that hosts the tree; callers place both components
 * themselves through getConnectionSelector and getOperationTree.
 */
public class PLSQLOperationSelector {

    /**
     * Callback for the owner. onSelectOperation returns false to veto a pick, and the tree then
     * restores the previous accepted selection.
     */
    public static abstract class SelectionListener {
        public abstract void onSelectConnection(String connName);
        public abstract boolean onSelectOperation(PLSQLOperation operation);
    }

    /**
     * Used only to switch to the wait cursor while a folder's children are queried.
     */
    private Component          _container;
    private SelectionListener  _listener;
    private DBConnectionComboBox _connectionSelector;
    /**
     * Database for the chosen connection; when it is null, initTree shows a single placeholder
     * root and no folders.
     */
    private OracleDatabase        _db; 
    /**
     * Replaced by a new tree on every initTree call, so listeners and selection never carry over
     * between connections.
     */
    private CustomJTree           _tree;
    private JScrollPane           _sp;
    /**
     * Path of the last operation node the listener accepted, used to undo a vetoed selection.
     */
    private TreePath              _selectedPath = null;

    public PLSQLOperationSelector(Component container,
                                  String defaultConnectionName,
                                  SelectionListener listener) {
        _container = container;
        _listener = listener;
        _connectionSelector = new DBConnectionComboBox();
        _sp = new JScrollPane();
        _sp.setMinimumSize(new Dimension(200, 200));
        // The provider's stored name takes priority; the default is used only when none is stored,
        // and it is then written back so the provider holds it too.
        UtDataTypeConnectionProvider dataTypeConnectionProvider = UtAddin.getDataTypeConnectionProvider();
        String currentName = dataTypeConnectionProvider.peekDataTypeConnectionQualName();
        if ((currentName == null) && (defaultConnectionName != null)) {
            currentName = defaultConnectionName;
            dataTypeConnectionProvider.setDataTypeConnectionQualName(defaultConnectionName);
        }
        // With no name from either source the combo gets an empty string instead of null.
        if (currentName == null) {
            _connectionSelector.setCurrentConnection("");
        } else {
            _connectionSelector.setCurrentConnection(currentName);
        }
        JComboBox jComboBox = _connectionSelector.getJComboBox();
        // This listener only records the picked name; the tree rebuild for a later change comes
        // from the listener added below.
        jComboBox.addItemListener(new ConnComboListener(_connectionSelector));
        UiUtils.nameForQA(jComboBox, "Connection");
        // The static SELECTOR_ACTIVE flag stays true only while the database is looked up and the
        // tree is built; finally resets it even when the lookup throws.
        try {
            ConnectionSelectorUI.SELECTOR_ACTIVE = true;
            _db = getDatabase(_connectionSelector.getCurrentConnectionName());
            initTree();
        } catch (DBException e) {
            // A wrapped cause is reported when it is an Exception, otherwise the DBException
            // itself.
            Throwable cause = e.getCause();
            ExceptionHandler.handleException(cause instanceof Exception ? (Exception)cause : e);
        } finally {
            ConnectionSelectorUI.SELECTOR_ACTIVE = false;
        }
        // Registered after the first build so that setting the initial connection above does not
        // trigger a second rebuild or notify the listener.
        _connectionSelector.getJComboBox().addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    switch (event.getStateChange()) {
                        // DESELECTED events fall through the switch and are ignored, so each
                        // change rebuilds the tree once, for the new item.
                        case ItemEvent.SELECTED:
                            try {
                                ConnectionSelectorUI.SELECTOR_ACTIVE = true;
                                String connName = _connectionSelector.getCurrentConnectionName();
                                _db = getDatabase(connName);
                                initTree();
                                // The listener hears about the connection only after the new tree
                                // is in place, so it may query or select in it straight away.
                                if (_listener != null) {
                                    _listener.onSelectConnection(connName);
                                }
                            } catch (Exception e) {
                                Throwable cause = e.getCause();
                                ExceptionHandler.handleException(cause instanceof Exception ? (Exception)cause : e);
                            } finally {
                                ConnectionSelectorUI.SELECTOR_ACTIVE = false;
                            }
                    }
                }
            });
    }

    public Component getConnectionSelector() {
        return _connectionSelector.getJComboBox();
    }

    public Component getOperationTree () {
        return _sp;
    }

    public String getCurrentConnectionName() {
        return _connectionSelector.getCurrentConnectionName();
    }

    public void setCurrentConnectionName(String connName) {
        _connectionSelector.setCurrentConnection(connName);
    }

    public String[] getConnectionNames() {
        return _connectionSelector.getConnNames();
    }

    /**
     * Returns null when nothing is selected or the selected node holds no PLSQLOperation, such as
     * a folder, schema or placeholder node.
     */
    public PLSQLOperation getSelectedOperation() {
        PLSQLOperation operation = null;
        TreePath selectionPath = _tree.getSelectionPath();
        if (selectionPath != null) {
            Object lastPathObj = selectionPath.getLastPathComponent();
            if ((lastPathObj != null) && (lastPathObj instanceof JMutableTreeNode)) {
                operation = getPLSQLOperation((JMutableTreeNode)lastPathObj);
            }
        }
        return operation;
    }

    /**
     * Returns true only when the exact operation node was found and selected; on a partial match
     * the deepest matching folder is selected instead, and any exception is logged and gives
     * false.
     */
    public boolean setSelectedOperation(PLSQLOperation operation) {
        boolean found = false;
        try {
            JMutableTreeNode rootNode = (JMutableTreeNode)_tree.getModel().getRoot();
            TreePath rootPath = new TreePath(rootNode);
            TreePath schemaPath = null;
            String dbUser = _db.getUserName();
            // The root node stands for the connection user's own schema, so a matching schema is
            // searched directly under the root; any other schema is looked for under the Schemas
            // folder.
            if (operation.getSchema().equals(dbUser)) {
                schemaPath = rootPath;
            } else {
                TreePath schemasPath = findChildNode(rootPath, getRaptorLabel("SCHEMAS_LABEL"), null);
                if (schemasPath != null) {
                    schemaPath = findChildNode(schemasPath, operation.getSchema(), null);
                } else {
                    _tree.setSelectionPath(schemasPath);
                    _tree.scrollPathToVisible(schemasPath);
                }
            }
            // Which folder is searched depends on the operation: a package name leads to the
            // Packages folder, otherwise isFunction chooses between Functions and Procedures.
            if (schemaPath != null) {
                if (operation.getPackage() != null) {
                    TreePath packagesPath = findChildNode(schemaPath, getRaptorLabel("PACKAGE_LABEL"), null);
                    found = selectPackageOperation(packagesPath, operation);
                } else if (operation.isFunction()) {
                    TreePath functionsPath = findChildNode(schemaPath, getRaptorLabel("FUNCTION_LABEL"), null);
                    found = selectStandaloneOperation(functionsPath, operation);
                } else {
                    TreePath proceduresPath = findChildNode(schemaPath, getRaptorLabel("PROCEDURE_LABEL"), null);
                    found = selectStandaloneOperation(proceduresPath, operation);
                }
            }
        } catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
        }
        return found;
    }

    /**
     * Overloaded package members share a name, so the operation itself is passed as the match
     * object and the node whose stored operation equals it is chosen. If the operation is not
     * found the package node is selected, and if the package is not found the Packages folder is.
     */
    private boolean selectPackageOperation (TreePath packagesPath, PLSQLOperation operation) {
        boolean found = false;
        TreePath packagePath = findChildNode(packagesPath, operation.getPackage(), null);
        if (packagePath != null) {
            TreePath packageOpPath = findChildNode(packagePath, operation.getOperation(), operation);
            if (packageOpPath != null) {
                _tree.setSelectionPath(packageOpPath);
                _tree.scrollPathToVisible(packageOpPath);
                found = true;
            } else {
                _tree.setSelectionPath(packagePath);
                _tree.scrollPathToVisible(packagePath);
            }
        } else {
            _tree.setSelectionPath(packagesPath);
            _tree.scrollPathToVisible(packagesPath);
        }
        return found;
    }

    /**
     * Standalone procedures and functions are matched by name alone; a miss leaves the parent
     * folder selected and visible.
     */
    private boolean selectStandaloneOperation(TreePath parentPath, PLSQLOperation operation) {
        boolean found = false;
        TreePath opPath = findChildNode(parentPath, operation.getOperation(), null);
        if (opPath != null) {
            _tree.setSelectionPath(opPath);
            _tree.scrollPathToVisible(opPath);
            found = true;
        } else {
            _tree.setSelectionPath(parentPath);
            _tree.scrollPathToVisible(parentPath);
        }
        return found;
    }

    /**
     * Finds the first child whose cell text equals text and, when toCheck is given, whose stored
     * user object equals it. Returns null if none matches.
     */
    private TreePath findChildNode(TreePath parentPath, String text, Object toCheck) {
        // Expanding first fires treeWillExpand, which loads children lazily, so the loop below
        // sees real nodes rather than the placeholder.
        _tree.expandPath(parentPath);
        TreePath childPath = null;
        JMutableTreeNode parentNode = (JMutableTreeNode)parentPath.getLastPathComponent();
        int childCount = parentNode.getChildCount();
        for (int i=0; i<childCount; i++) {
            JMutableTreeNode childNode = (JMutableTreeNode)parentNode.getChildAt(i);
            // Every child is assumed to carry JTreeCellData, which holds once the loader has
            // replaced the placeholder.
            JTreeCellData cellData = (JTreeCellData)childNode.getUserObject();
            if (text.equals(cellData.getText())) {
                if ((toCheck == null) ||
                    (toCheck.equals(cellData.getUserObject()))) {
                    childPath = parentPath.pathByAddingChild(childNode);
                    break;
                }
            }
        }
        return childPath;
    }

    /**
     * Removes one pair of surrounding double quotes: a quoted SCOTT comes back as SCOTT, and a
     * lone quote character is left alone because the length must exceed one.
     */
    private String stripQuotes(String s) {
        if (s.startsWith("\"") && s.endsWith("\"") && 
            (s.length() > 1)) {
            s = s.substring(1, s.length()-1);
        }
        return s;
    }

    private OracleDatabase getDatabase(String connName) throws DBException {
        return (OracleDatabase)Connections.getInstance().getDatabase(connName);
    }

    /**
     * Returns null for nodes without a loader, such as operation nodes, so expanding them does
     * nothing.
     */
    private TreeNodeLoader  getTreeNodeLoader(JMutableTreeNode node) {
        TreeNodeLoader loader = null;
        JTreeCellData cellData = (JTreeCellData)node.getUserObject();
        Object userObject = cellData.getUserObject();
        if (userObject instanceof TreeNodeLoader) {
            loader = (TreeNodeLoader)userObject;
        }
        return loader;
    }

    /**
     * Tolerates nodes whose user object is not JTreeCellData, such as the placeholder and the
     * no-connection root, and returns null for them.
     */
    private PLSQLOperation getPLSQLOperation(JMutableTreeNode node) {
        PLSQLOperation operation = null;
        Object nodeObject = node.getUserObject();
        Object userObject = (nodeObject instanceof JTreeCellData) ? ((JTreeCellData)nodeObject).getUserObject() : null;
        if (userObject instanceof PLSQLOperation) {
            operation = (PLSQLOperation)userObject;
        }
        return operation;
    }

    private JMutableTreeNode createLoadableTreeNode(Icon icon, String name, String toolTip, TreeNodeLoader loader) {
        JTreeCellData nodeCellData = new JTreeCellData(icon, name);
        nodeCellData.setTextEnabled(true);
        nodeCellData.setToolTipText(toolTip);
        nodeCellData.setUserObject(loader);
        JMutableTreeNode newNode = new JMutableTreeNode(nodeCellData);
        // Placeholder child keeps the node expandable until its children are loaded
        newNode.add(new JMutableTreeNode("Loading...."));
        return newNode;
    }

    /**
     * Leaf node with no placeholder child, so it is never expandable; the operation is kept as the
     * cell's user object for selection and lookup.
     */
    private JMutableTreeNode createOperationTreeNode(Icon icon, String name, String toolTip, PLSQLOperation operation) {
        JTreeCellData nodeCellData = new JTreeCellData(icon, name);
        nodeCellData.setTextEnabled(true);
        nodeCellData.setToolTipText(toolTip);
        nodeCellData.setUserObject(operation);
        return new JMutableTreeNode(nodeCellData);
    }

    /**
     * Node with no user object in its cell data, so it never loads children and never counts as an
     * operation.
     */
    private JMutableTreeNode createSimpleTreeNode(Icon icon, String name, String toolTip) {
        JTreeCellData nodeCellData = new JTreeCellData(icon, name);
        nodeCellData.setTextEnabled(true);
        nodeCellData.setToolTipText(toolTip);
        return new JMutableTreeNode(nodeCellData);
    }

    private Icon getRaptorIcon(String resourceKey) {
        return new ImageIcon(OracleNavigatorResource.getImage(resourceKey));
    }

    private String getRaptorLabel(String resourceKey) {
        return OracleNavigatorResource.getString(resourceKey);
    }

    /**
     * Adds the Packages, Procedures and Functions folders in that order, each with a loader scoped
     * to schema. setSelectedOperation finds these folders by the same resource labels used here.
     */
    private JMutableTreeNode createSchemaTreeNode(Icon icon, String name, String schema) {
        JMutableTreeNode node = createSimpleTreeNode(icon, name, name);
        node.add(createLoadableTreeNode(getRaptorIcon("PACKAGE_FOLDER_ICON"),
                                        getRaptorLabel("PACKAGE_LABEL"),
                                        getRaptorLabel("PACKAGE_LABEL"),
                                        new PackagesTreeNodeLoader(schema)));
        node.add(createLoadableTreeNode(getRaptorIcon("PROCEDURE_FOLDER_ICON"),
                                        getRaptorLabel("PROCEDURE_LABEL"),
                                        getRaptorLabel("PROCEDURE_LABEL"),
                                        new ProceduresTreeNodeLoader(schema)));
        node.add(createLoadableTreeNode(getRaptorIcon("FUNCTION_FOLDER_ICON"),
                                        getRaptorLabel("FUNCTION_LABEL"),
                                        getRaptorLabel("FUNCTION_LABEL"),
                                        new FunctionsTreeNodeLoader(schema)));
        return node;
    }

    /**
     * Re-entrancy guard: restoring or clearing the selection inside the listener fires
     * valueChanged again, and the flag makes that nested call return without asking the listener a
     * second time.
     */
    private boolean _inValueChangedListener = false;
    
    /**
     * Builds a fresh model and tree and installs it in the scroll pane. The root is the user's own
     * schema, labelled with the connection name, and a Schemas folder listing the other schema
     * users is appended after its three object folders.
     */
    private void initTree() throws DBException {
        DefaultMutableTreeNode node = null;
        if (_db == null) {
            node = new JMutableTreeNode(ManageObjectsArb.getString("TREE_ROOT_INITIAL_VALUE"));
        } else {
            // The quotes are stripped so that the loaders bind the plain schema name into their
            // queries.
            String schema = stripQuotes(_db.getUserName());
            node = createSchemaTreeNode(getRaptorIcon("ORACLE_CONNECTION_ICON"),
                                                    _db.getConnectionName(), schema);
            JMutableTreeNode schemasNode = createLoadableTreeNode(getRaptorIcon("SCHEMAS_FOLDER_ICON"),
                                                    getRaptorLabel("SCHEMAS_LABEL"),
                                                    getRaptorLabel("SCHEMAS_LABEL"),
                                                    new SchemasTreeNodeLoader(schema));
            node.add(schemasNode);
        }
        DefaultTreeModel model = new DefaultTreeModel(node);
        _tree = new CustomJTree(model);
        _tree.enableToolTips(true);
        _tree.addTreeWillExpandListener(new TreeWillExpandListener() {
                // A SQLException during loading is only logged, and the expansion still proceeds.
                public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
                    try {
                        JMutableTreeNode parentNode = (JMutableTreeNode)event.getPath().getLastPathComponent();
                        TreeNodeLoader loader = getTreeNodeLoader(parentNode);
                        if (loader != null) {
                            loader.ensureChildrenLoaded(parentNode);
                        }
                    } catch (SQLException e) {
                        Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                    }
                }

                // Collapsing needs no action; loaded children stay in the model and are not
                // queried again.
                public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
                }
            });
        _tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent event) {
                    if (!_inValueChangedListener) {
                        _inValueChangedListener = true;
                        try {
                            JMutableTreeNode selNode = (JMutableTreeNode)event.getPath().getLastPathComponent();
                            PLSQLOperation operation = getPLSQLOperation(selNode);
                            // Selecting a non-operation node neither calls the listener nor
                            // changes _selectedPath.
                            if (operation != null) {
                                // With no listener set, every operation selection is accepted.
                                boolean ok = (_listener != null) ? _listener.onSelectOperation(operation) : true;
                                if (ok) {
                                    _selectedPath = event.getPath();
                                } else {
                                    // Without an earlier accepted path the vetoed selection is
                                    // simply cleared.
                                    if (_selectedPath != null) {
                                        _tree.setSelectionPath(_selectedPath);
                                    } else {
                                        _tree.clearSelection();
                                    }
                                }
                            }
                        } finally {
                            _inValueChangedListener = false;
                        }
                    }
                }
            });
        _sp.setViewportView(_tree);
    }

    /**
     * Each lazy node gets its own loader instance, whose flag makes it query at most once per tree
     * build.
     */
    private abstract class TreeNodeLoader {
        private boolean _childrenLoaded = false;
        private String  _schema;

        TreeNodeLoader(String schema) {
            _schema = schema;
        }

        /**
         * The wait cursor is restored in finally, so a failed query does not leave it busy.
         */
        void ensureChildrenLoaded(JMutableTreeNode parentNode) throws SQLException {
            if (!_childrenLoaded) {
                Cursor currentCursor = _container.getCursor();
                _container.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                try {
                    // Remove the bogus child we added to make the node expandable
                    JMutableTreeNode bogusChild = (JMutableTreeNode)((DefaultTreeModel)_tree.getModel()).getChild(parentNode, 0);
                    ((DefaultTreeModel)_tree.getModel()).removeNodeFromParent(bogusChild);
                    // Loaded children are appended through the model, which notifies the tree of
                    // each insertion.
                    loadChildren(parentNode, _schema);
                    _childrenLoaded = true;
                } finally {
                    _container.setCursor(currentCursor);
                }
            }
        }

        /**
         * Implementations append child nodes to parentNode; schema is the value the loader was
         * created with.
         */
        abstract void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException;

        /**
         * Runs the named query with SCHEMA bound and collects its NAME column in row order. When
         * the connection lock cannot be taken, the list comes back empty and the folder shows no
         * children.
         */
        List<String> queryObjectNames(String queryName, String schema) throws SQLException {
            ArrayList<String> list = new ArrayList<String>();
            Connection conn = _db.getConnection();
            if (Connections.getInstance().lock(conn)) {
                ResultSetWrapper rs = null;
                try {
                    DBUtil dbUtil = DBUtil.getInstance(conn);
                    // Error raising is turned off, so a failing query is expected to give a null
                    // wrapper, which the check below handles, rather than an exception.
                    dbUtil.setRaiseError(false);
                    String query = UtUtils.getQuery(queryName);
                    HashMap<String, String> bindMap = new HashMap<String, String>();
                    bindMap.put("SCHEMA", schema);
                    rs = dbUtil.executeOracleQuery(query, bindMap);
                    if (rs != null) {
                        ResultSet innerRS = rs.getResultSet();
                        while (innerRS.next()) {
                            list.add(innerRS.getString("NAME"));
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    Connections.getInstance().unlock(conn);
                }
            }
            return list;
        }
    }

    private class SchemasTreeNodeLoader extends TreeNodeLoader {
        SchemasTreeNodeLoader(String schema) {
            super(schema);
        }

        /**
         * Each schema found gets its own full schema node with lazy Packages, Procedures and
         * Functions folders, so deeper levels load only when opened.
         */
        void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException {
            List<String> schemas = queryObjectNames("schemaUsers", schema);
            for (String userName : schemas) {
                JMutableTreeNode userNode = createSchemaTreeNode(OracleIcons.getIcon("user.png"), userName, userName);
                ((DefaultTreeModel)_tree.getModel()).insertNodeInto(userNode, parentNode, parentNode.getChildCount());
            }
        }
    }

    private class ProceduresTreeNodeLoader extends TreeNodeLoader {
        ProceduresTreeNodeLoader(String schema) {
            super(schema);
        }

        /**
         * Each name becomes an operation with no package and not marked as a function; its name
         * doubles as the label, tooltip and signature.
         */
        void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException {
            List<String> procs = queryObjectNames("schemaProcedures", schema);
            for (String s : procs) {
                JMutableTreeNode procedureNode = createOperationTreeNode(getRaptorIcon("PROCEDURE_ICON"),
                                                                         s, s,
                                                                         new PLSQLOperation(schema, null, s, false, s, null));
                ((DefaultTreeModel)_tree.getModel()).insertNodeInto(procedureNode, parentNode, parentNode.getChildCount());
            }             
        }
    }

    private class FunctionsTreeNodeLoader extends TreeNodeLoader {
        FunctionsTreeNodeLoader(String schema) {
            super(schema);
        }

        /**
         * Same as procedures, but each operation is flagged as a function so setSelectedOperation
         * looks for it under the Functions folder.
         */
        void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException {
            List<String> funcs = queryObjectNames("schemaFunctions", schema);
            for (String s : funcs) {
                JMutableTreeNode funcNode = createOperationTreeNode(getRaptorIcon("FUNCTION_ICON"),
                                                                         s, s,
                                                                         new PLSQLOperation(schema, null, s, true, s, null));
                ((DefaultTreeModel)_tree.getModel()).insertNodeInto(funcNode, parentNode, parentNode.getChildCount());
            }             
        }
    }

    private class PackagesTreeNodeLoader extends TreeNodeLoader {
        PackagesTreeNodeLoader(String schema) {
            super(schema);
        }

        /**
         * Package names have quotes stripped before use, and each package gets its own lazy loader
         * for its member operations.
         */
        void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException {
            List<String> packageNames = queryObjectNames("schemaPackages", schema);
            for (String packageName : packageNames) {
                packageName = stripQuotes(packageName);
                JMutableTreeNode packageNode = createLoadableTreeNode(OracleIcons.getIcon("plsql_package.png"),
                                                                      packageName, packageName, 
                                                                      new PackageOperationTreeNodeLoader(schema, packageName));
                ((DefaultTreeModel)_tree.getModel()).insertNodeInto(packageNode, parentNode, parentNode.getChildCount());
            }             
        }
    }

    /**
     * Loads the procedures and functions of one package, one node per overload.
     */
    private class PackageOperationTreeNodeLoader extends TreeNodeLoader {
        private String _package;
        
        PackageOperationTreeNodeLoader(String schema, String packageName) {
            super(schema);
            _package = packageName;
        }

        /**
         * Accumulates one overload of a package member: the argument strings as "name type" and
         * the return type, if any.
         */
        class PackageOp {
            String opName = null;
            String overload = null;
            String retType = null;
            ArrayList<String> args = new ArrayList<String>();
        }

        /**
         * Returns null, not an empty list, when the lock is not taken or the query yields no
         * wrapper; loadChildren checks for that.
         */
        private List<PLSQLOperation> queryPackagePLSQLOperations(String schema, String packageName) throws SQLException {
            ArrayList<PLSQLOperation> list = null;
            Connection conn = _db.getConnection();
            if (Connections.getInstance().lock(conn)) {
                ResultSetWrapper rs = null;
                try {
                    DBUtil dbUtil = DBUtil.getInstance(conn);
                    dbUtil.setRaiseError(false);
                    String query = UtUtils.getQuery("packageOperations");
                    HashMap<String, String> bindMap = new HashMap<String, String>();
                    bindMap.put("SCHEMA", schema);
                    bindMap.put("PACKAGE", packageName);
                    rs = dbUtil.executeOracleQuery(query, bindMap);
                    if (rs != null) {
                        ResultSet innerRS = rs.getResultSet();
                        PackageOp currentOp = null;
                        String opName;
                        String argName;
                        String dataType;
                        String overload;
                        ArrayList<PackageOp> opList = new ArrayList<PackageOp>();
                        while (innerRS.next()) {
                            opName = innerRS.getString("OP_NAME");
                            argName = innerRS.getString("ARG_NAME");
                            dataType = innerRS.getString("DATA_TYPE");
                            overload = innerRS.getString("OVERLOAD");
                            // A new entry starts whenever the name or the overload value changes,
                            // including a change between null and non-null. Rows for one overload
                            // must therefore arrive consecutively, or that overload is split into
                            // several entries.
                            if ((currentOp == null) ||
                                (!currentOp.opName.equals(opName)) ||
                                ((currentOp.overload == null) && (overload != null)) ||
                                ((currentOp.overload != null) && (!currentOp.overload.equals(overload)))) {
                                currentOp = new PackageOp();
                                currentOp.opName = opName;
                                currentOp.overload = overload;
                                opList.add(currentOp);
                            }
                            // Rows with no data type add nothing but may still start an entry,
                            // such as a procedure without arguments. A typed row without an
                            // argument name is taken as the return type.
                            if ((dataType != null) && (!dataType.equals(""))) {
                                if ((argName != null) && (!argName.equals(""))) {
                                    currentOp.args.add(argName + ' ' + dataType);
                                } else {
                                    currentOp.retType = dataType;
                                }
                            }
                        }
                        // Now generate our list based on our PackageOp list
                        list = new ArrayList<PLSQLOperation>(opList.size());
                        StringBuffer sb;
                        // For rows (F, A, NUMBER, 1) and (F, no name, VARCHAR2, 1) this builds "F
                        // ( A NUMBER ) return VARCHAR2" as a function. A member with no arguments
                        // and no return type becomes just its name, as a procedure.
                        for (PackageOp pkgOp : opList) {
                            sb = new StringBuffer();
                            sb.append(pkgOp.opName);
                            if (pkgOp.args.size() > 0) {
                                sb.append(" ( ");
                                sb.append(pkgOp.args.get(0));
                                for (int i=1; i<pkgOp.args.size(); i++) {
                                    sb.append(", ");
                                    sb.append(pkgOp.args.get(i));
                                }
                                sb.append(" )");
                            }
                            if (pkgOp.retType != null) {
                                sb.append(" return " + pkgOp.retType);
                            }
                            // Having a return type is what marks an entry as a function.
                            list.add(new PLSQLOperation(schema, packageName, pkgOp.opName, (pkgOp.retType != null), sb.toString(), pkgOp.overload));
                        }
                    }
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                    Connections.getInstance().unlock(conn);
                }
            }
            return list;
        }

        /**
         * The tooltip puts "function " or "procedure " before the signature, and the node label is
         * the bare operation name, so overloads show identical labels.
         */
        void loadChildren(JMutableTreeNode parentNode, String schema) throws SQLException {
            List<PLSQLOperation> operations = queryPackagePLSQLOperations(schema, _package);
            if (operations == null) {
                return;
            }
            for (PLSQLOperation operation : operations) {
                Icon icon = (operation.isFunction()) ?  getRaptorIcon("FUNCTION_ICON") : getRaptorIcon("PROCEDURE_ICON");
                String tooltip = (operation.isFunction()) ?  "function " : "procedure ";
                tooltip += operation.getSignature();
                JMutableTreeNode operationNode = createOperationTreeNode(icon, operation.getOperation(), tooltip, operation);
                ((DefaultTreeModel)_tree.getModel()).insertNodeInto(operationNode, parentNode, parentNode.getChildCount());
            }             
        }
    }
    
    /**
     * Stores each newly selected connection name in the data type connection provider, where a
     * later constructor call picks it up as the starting connection.
     */
    private class ConnComboListener implements ItemListener {

        private DBConnectionComboBox _connectionSelector;

        public ConnComboListener(DBConnectionComboBox connectionSelector) {
            super();
            _connectionSelector = connectionSelector;
        }

        @Override
        public void itemStateChanged(ItemEvent itemEvent) {
            switch (itemEvent.getStateChange()) {
            case ItemEvent.SELECTED:
                // The item is cast to String, so the combo is expected to hold connection names.
                String newConn = (String)itemEvent.getItem();
                UtAddin.getDataTypeConnectionProvider().setDataTypeConnectionQualName(newConn);
                _connectionSelector.setCurrentConnection(newConn);
                break;
            case ItemEvent.DESELECTED:
                break;
            }
        }


    }
    
}
