/*
 * Supplies the children of each unit-test navigator folder and node, loading them lazily from the
 * repository connection. The first getChildren call after a reset returns a single placeholder and
 * queues a background task whose doWork runs loadChildren. loadChildren branches on the type of
 * the owner's data: it runs a named SQL query from NavSql.xml through loadTree, reads a code-hook
 * registry, or builds fixed sub-folders. m_children is the shared cached list; childrenAdded and
 * childrenRemoved keep it and the tree in step, and closeChildren drops it so the next getChildren
 * reloads. Query work locks the repository connection and unlocks it in a finally block.
 */
package oracle.dbtools.unit_test.navigator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.BaseRaptorFilter;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.navigator.AbstractConnectionNode;
import oracle.dbtools.raptor.navigator.DummyElement;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.navigator.nodes.AbstractLoadChildrenTask;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueriesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueryElement;
import oracle.dbtools.unit_test.navigator.nodes.UtLibraryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupCategoryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupRootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtNestedSuiteNode;
import oracle.dbtools.unit_test.navigator.nodes.UtNestedSuitesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtParamElement;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupElement;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteTestNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteTestsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownElement;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestImplNode;
import oracle.dbtools.unit_test.navigator.nodes.UtTestNode;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationElement;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationsFolder;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.model.Element;
import oracle.ide.model.Locatable;
import oracle.ide.model.Node;
import oracle.ide.model.UpdateMessage;

/**
 * Relies on the base filter's cache, lookup, uncache, clearCache and getOwner to map elements to
 * tree nodes and to reach the node being expanded.
 */
public class UtNavFilter extends BaseRaptorFilter {
    /**
     * Cached children of the owner node. Null means not yet loaded or closed, so getChildren
     * starts a fresh load. While add is the only way in, it holds no duplicates.
     */
    private List<Element> m_children;

    private String getQuery(String key) {
        // Resolves the SQL text for a key from the NavSql.xml resource, passing the repository
        // connection to the lookup. Each call resolves the query again rather than keeping it.
        return QueryXMLSupport.getQueryXMLSupport("/oracle/dbtools/unit_test/navigator/NavSql.xml").getQuery(key, UtAddin.getRepositoryManager().getConnection()).getSql();
    }

    @SuppressWarnings("unchecked")
    public TNode childrenAdded(UpdateMessage message, final TNode root, TreeExplorer explorer) {
        // The raw cast is needed because getAddObjects is not typed as a list of elements. A
        // non-Element entry would only fail with ClassCastException inside the loop.
        List<Element> list = (List<Element>) (List) message.getAddObjects();
        for (final Element child : list) {
            // Records the child in m_children before the tree is touched, so a later iteration of
            // getChildren includes it.
            add(child);
            TNode node = explorer.addChild(child, root, explorer.getTreeModel());
            // Caches the new tree node under the element's key so that childrenRemoved can find it
            // through lookup without a tree search.
            cache(node);
            // The returned filter is discarded; the call only makes the new node obtain its child
            // filter now.
            node.getChildFilter();
        }
        return root;
    }

    private void add(Element object) {
        // Does nothing while m_children is null, since the next getChildren reloads the full list
        // from the repository anyway.
        if (m_children != null) {
            if (!m_children.contains(object)) {
                m_children.add(object);
            }
        }
    }

    public TNode childrenRemoved(UpdateMessage event, final TNode root, TreeExplorer explorer) {
        List<Object> list = event.getRemoveObjects();
        for (Object child : list) {
            Element element = (Element) child;
            remove(element);
            // Tries the cache first and falls back to a breadth-first search under root when the
            // node was never cached, for example when getKey returned null for a non-Locatable
            // element.
            TNode node = lookup(element);
            if (node == null) {
                node = explorer.searchTNodeBreadthFirst((Element) child, root);
            }
            // An element that is neither cached nor found under root is skipped without error.
            if (node != null) {
                explorer.removeChild(node, explorer.getTreeModel());
                uncache(node);
            }
        }
        return root;
    }

    private void remove(Element object) {
        // Same rule as add: an unloaded list stays null and is not created here.
        if (m_children != null) {
            if (m_children.contains(object)) {
                m_children.remove(object);
            }
        }
    }

    public void closeChildren() {
        if (m_children != null) {
            // Clearing and nulling the list makes the next getChildren start a new background
            // load. clearCache also forgets every element-to-node mapping.
            m_children.clear();
            m_children = null;
        }
        clearCache();
    }

    public Iterator<Element> getChildren() {
        if (m_children == null) {
            // Returns at once with the placeholder list. The real children come from the
            // background task, not from this iterator.
            m_children = doLoadChildrenTask();
        }
        return m_children.iterator();
    }

    /**
     * Cache key: the element's URL for Locatable data, otherwise null, which leaves the element
     * findable only by tree search.
     */
    protected Object getKey(Object data) {
        if (data instanceof Locatable) {
            return ((Locatable) data).getURL();
        }
        return null;
    }


    /**
     * Runs the named query, binding suiteId as ID when it is not null, and maps column 2 to column
     * 1 of each row. With rows (A, 7) and (B, 7) the result is {7=B}, because later rows overwrite
     * earlier ones with the same key. Keys keep the order of the rows, so children built from it
     * follow the query's order. If the connection lock cannot be taken, the map comes back empty
     * and nothing is logged.
     */
    private HashMap<String, String> loadTree(String relativePath, String suiteId) {
        // The runtime type is LinkedHashMap so that iteration keeps row order, even though the
        // declared type is HashMap.
        HashMap<String,String> suites = new LinkedHashMap<String, String>();
        ResultSetWrapper rsw = null;
        HashMap params = new HashMap();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil util = DBUtil.getInstance(conn);
                // Asks DBUtil to raise query errors rather than suppress them.
                util.setRaiseError(true);
                String sql = getQuery(relativePath);
                // Top-level queries such as suite and test pass null and get no ID bind.
                if (suiteId != null) {
                    params.put("ID", suiteId);
                }
                rsw = util.executeOracleQuery(sql, params);
                if (rsw != null) {
                    ResultSet rs = rsw.getResultSet();
                    while (rs.next()) {
                        suites.put(rs.getString(2), rs.getString(1));
                    }
                }

            } catch (SQLException e) {
                // Logs at WARNING with the first stack frame as the message. Rows read before the
                // failure stay in the returned map.
                Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                if (rsw != null) {
                    rsw.close();
                }
                // Runs in finally so the lock is released after an error as well as after success.
                Connections.getInstance().unlock(conn);
            }
        }
        return suites;
    }

    private  List<Element> doLoadChildrenTask() {
        // Read here, on the calling thread, and handed to the task as its node.
        Node data = (Node) getOwner().getData();
        final AbstractLoadChildrenTask task = new AbstractLoadChildrenTask(data) {

            @Override
            protected List<Element> doWork() throws TaskException{
                List<Element> tasks = new ArrayList<Element>();
                try {
                    // Runs when the task manager executes the task, not during getChildren.
                    return loadChildren();
                } catch (Exception e) {
                    Throwable te = e;
                    // An ExceptionWrapper is unwrapped so the TaskException carries the underlying
                    // cause; any other exception is wrapped as it is.
                    if ((Object) e instanceof AbstractConnectionNode.ExceptionWrapper) {
                        te = e.getCause();
                    }
                    throw new TaskException(te);
                }
            }

            @Override
            public String getConnectionName() {
                // Ties the task to the repository connection's name.
                return UtAddin.getRepositoryConnectionName();
            }
        };
        // The task is queued later on the Swing event thread, so getChildren has already returned
        // the placeholder list before loading starts.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                RaptorTaskManager.getInstance().addTask(task);
            }

        });
        // placeholder child shown until the background task delivers the real children
        List<Element> r = new ArrayList<Element>();
        r.add(DummyElement.INSTANCE);
        return r;
    }

    /**
     * Builds the real child list for the owner's data type. Each branch matches one data class,
     * and a type with no branch yields an empty list. Row-driven branches use loadTree's map,
     * whose key is column 2 and becomes the element id, while the value from column 1 is passed as
     * both of the first two constructor arguments.
     */
    private List<Element> loadChildren() {
        HashMap<String,String> suites = new HashMap<String, String>();
        List<Element> children = new ArrayList<Element>();
        TNode owner = getOwner();

        // A filter with no owner yields no children.
        if (null == owner)
            return children;

        if (owner.getData() instanceof UtSuiteFolder) {
            suites = loadTree("suite", null);
            for(String key: suites.keySet()) {
                // Example: a row (Smoke, 42) gives a suite node with both labels Smoke and id 42.
                UtSuiteNode suite = new UtSuiteNode(suites.get(key), suites.get(key), UtAddin.suiteNodeIcon);
                suite.setId(key);
                children.add(suite);
            }
        } else if (owner.getData() instanceof UtSuiteNode) {
            // A suite node runs no query of its own. It always gets the same two folders, each
            // carrying the suite id for their own loads.
            String suiteId = ((UtSuiteNode)owner.getData()).getId();
            //nested suites folder
            UtNestedSuitesFolder suitesFolder = new UtNestedSuitesFolder(UtAddinArb.getString("MAIN_SUITE"), UtAddinArb.getString("MAIN_SUITE"), UtAddin.suiteFolderIcon, suiteId);
            children.add(suitesFolder);
            //suite tests folder
            UtSuiteTestsFolder testsFolder = new UtSuiteTestsFolder(UtAddinArb.getString("MAIN_TEST"), UtAddinArb.getString("MAIN_TEST"), UtAddin.testFolderIcon, suiteId);
            children.add(testsFolder);
        } else if (owner.getData() instanceof UtNestedSuitesFolder) {
            String suiteId = ((UtNestedSuitesFolder)owner.getData()).getSuiteId();
            // The parent suite id binds as ID, and each nested suite also records that parent id.
            suites = loadTree("nested_suite", suiteId);
            for(String key: suites.keySet()) {
                UtNestedSuiteNode suite = new UtNestedSuiteNode(suites.get(key), suites.get(key), UtAddin.suiteNodeIcon);
                suite.setId(key);
                suite.setSuiteId(suiteId);
                children.add(suite);
            }
        } else if (owner.getData() instanceof UtSuiteTestsFolder) {
            String suiteId = ((UtSuiteTestsFolder)owner.getData()).getSuiteId();
            // The suite's id selects its tests, and each test node also keeps the suite id.
            suites = loadTree("suite_test", suiteId);
            for(String key: suites.keySet()) {
                UtSuiteTestNode suite = new UtSuiteTestNode(suites.get(key), suites.get(key), UtAddin.testNodeIcon);
                suite.setId(key);
                suite.setSuiteId(suiteId);
                children.add(suite);
            }
        } else if (owner.getData() instanceof UtTestFolder) {
            suites = loadTree("test", null);
            for(String key: suites.keySet()) {
                UtTestNode test = new UtTestNode(suites.get(key), suites.get(key), UtAddin.testNodeIcon);
                test.setId(key);
                children.add(test);
            }
        } else if (owner.getData() instanceof UtTestNode) {
            // The test node's id selects its implementations; in the next branch an
            // implementation's id selects its parameters.
            suites = loadTree("test_impl", ((UtTestNode)owner.getData()).getId());
            for(String key: suites.keySet()) {
                UtTestImplNode impl = new UtTestImplNode(suites.get(key), suites.get(key), UtAddin.testImplIcon);
                impl.setId(key);
                children.add(impl);
            }
        } else if (owner.getData() instanceof UtTestImplNode) {
            suites = loadTree("test_param", ((UtTestImplNode)owner.getData()).getId());
            for(String key: suites.keySet()) {
                UtParamElement param = new UtParamElement(suites.get(key), suites.get(key), UtAddin.testParamIcon);
                param.setId(key);
                children.add(param);
            }

        } else if (owner.getData() instanceof UtLookupRootFolder) {
            suites = loadTree("lookup_categories", null);
            for(String key: suites.keySet()) {
                UtLookupCategoryFolder category = new UtLookupCategoryFolder(suites.get(key), suites.get(key), UtAddin.lookupFolderIcon);
                category.setId(key);
                // The category name is stored as well as being used for both labels.
                category.setCategory(suites.get(key));
                children.add(category);
            }
        } else if (owner.getData() instanceof UtLookupCategoryFolder) {
            // Unlike the other query branches, this one reads five columns per row directly
            // instead of going through loadTree. It keeps the same lock, WARNING logging and
            // unlock in finally, and a failed lock leaves the list empty.
            String cat = ((UtLookupCategoryFolder)owner.getData()).getId();
            ResultSetWrapper rsw = null;
            HashMap params = new HashMap();
            Connection conn = UtAddin.getRepositoryManager().getConnection();
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil util = DBUtil.getInstance(conn);
                    util.setRaiseError(true);
                    String sql = getQuery("lookup_cat_datatypes");
                    params.put("ID", cat);

                    rsw = util.executeOracleQuery(sql, params);
                    if (rsw != null) {
                        ResultSet rs = rsw.getResultSet();
                        while (rs.next()) {
                            // Column 5 is both the label and the datatype; columns 1 to 4 give the
                            // id, category id, category and datatype id.
                            UtLookupNode lookup = new UtLookupNode(rs.getString(5), rs.getString(5), UtAddin.lookupNodeIcon);
                            lookup.setId(rs.getString(1));
                            lookup.setCatId(rs.getString(2));
                            lookup.setCategory(rs.getString(3));
                            lookup.setDataTypeId(rs.getString(4));
                            lookup.setDatatype(rs.getString(5));
                            children.add(lookup);
                        }
                    }

                } catch (SQLException e) {
                    Logger.getLogger(UtUtils.class.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
                } finally {
                    if (rsw != null) {
                        rsw.close();
                    }
                    Connections.getInstance().unlock(conn);
                }
            }
        } else if (owner.getData() instanceof UtLibraryFolder) {
            // The library folder always gets the same four type folders, in this order.
            UtStartupTypesFolder startupsFolder = new UtStartupTypesFolder(UtAddinArb.getString("LIB_STARTUP_TYPES"), UtAddinArb.getString("LIB_STARTUP_TYPES"), UtAddin.libStartupTypesFolderIcon);
            children.add(startupsFolder);
            UtTeardownTypesFolder teardownsFolder = new UtTeardownTypesFolder(UtAddinArb.getString("LIB_TEARDOWN_TYPES"), UtAddinArb.getString("LIB_TEARDOWN_TYPES"), UtAddin.libTeardownTypesFolderIcon);
            children.add(teardownsFolder);
            UtValidationTypesFolder validationsFolder = new UtValidationTypesFolder(UtAddinArb.getString("LIB_VALIDATION_TYPES"), UtAddinArb.getString("LIB_VALIDATION_TYPES"), UtAddin.libValidationTypesFolderIcon);
            children.add(validationsFolder);
            UtDynamicValueQueriesFolder dvqsFolder = new UtDynamicValueQueriesFolder(UtAddinArb.getString("LIB_DVQS"), UtAddinArb.getString("LIB_DVQS"), UtAddin.libStartupTypesFolderIcon);
            children.add(dvqsFolder);
        } else if (owner.getData() instanceof UtStartupTypesFolder) {
            List<String> startupKeys = StartupRegistry.getLovValues();
            for (String key : startupKeys) {
                ICodeHook hook = StartupRegistry.getInstanceFor(key);
                // Only keys whose hook exists and returns a component for default settings get a
                // folder; other keys are left out of the tree.
                if ((hook != null) && (hook.getComponent(new CodeHookDefaults()) != null)) {
                    UtStartupsFolder startups = new UtStartupsFolder(key, key, UtAddin.libStartupsFolderIcon);
                    children.add(startups);
                }
            }
        } else if (owner.getData() instanceof UtTeardownTypesFolder) {
            List<String> teardownKeys = TearDownRegistry.getLovValues();
            for (String key : teardownKeys) {
                ICodeHook hook = TearDownRegistry.getInstanceFor(key);
                if ((hook != null) && (hook.getComponent(new CodeHookDefaults()) != null)) {
                    UtTeardownsFolder teardowns = new UtTeardownsFolder(key, key, UtAddin.libTeardownsFolderIcon);
                    children.add(teardowns);
                }
            }
        } else if (owner.getData() instanceof UtValidationTypesFolder) {
            List<String> validationKeys = ValidationRegistry.getLovValues();
            for (String key : validationKeys) {
                ICodeHook hook = ValidationRegistry.getInstanceFor(key);
                if ((hook != null) && (hook.getComponent(new CodeHookDefaults()) != null)) {
                    UtValidationsFolder validations = new UtValidationsFolder(key, key, UtAddin.libValidationsFolderIcon);
                    children.add(validations);
                }
            }
        } else if (owner.getData() instanceof UtStartupsFolder) {
            // The folder's short label is its registry key. The class name registered for that key
            // binds as ID, so the query selects library entries of that hook class.
            String type = StartupRegistry.getClassFor(((UtStartupsFolder) owner.getData()).getShortLabel()).getName();
            suites = loadTree("lib_startups", type);
            for(String key: suites.keySet()) {
                UtStartupElement startup = new UtStartupElement(suites.get(key), suites.get(key), UtAddin.libStartupIcon);
                startup.setId(key);
                children.add(startup);
            }
        } else if (owner.getData() instanceof UtTeardownsFolder) {
            String type = TearDownRegistry.getClassFor(((UtTeardownsFolder) owner.getData()).getShortLabel()).getName();
            suites = loadTree("lib_teardowns", type);
            for(String key: suites.keySet()) {
                UtTeardownElement teardown = new UtTeardownElement(suites.get(key), suites.get(key), UtAddin.libTeardownIcon);
                teardown.setId(key);
                children.add(teardown);
            }
        } else if (owner.getData() instanceof UtValidationsFolder) {
            String type = ValidationRegistry.getClassFor(((UtValidationsFolder) owner.getData()).getShortLabel()).getName();
            suites = loadTree("lib_validations", type);
            for(String key: suites.keySet()) {
                UtValidationElement validation = new UtValidationElement(suites.get(key), suites.get(key), UtAddin.libValidationIcon);
                validation.setId(key);
                children.add(validation);
            }
        } else if (owner.getData() instanceof UtDynamicValueQueriesFolder) {
            // Binds the DynamicValueQuery class name as ID, the same way the hook folders bind
            // their class names.
            suites = loadTree("lib_dyn_queries", DynamicValueQuery.class.getName());
            for(String key: suites.keySet()) {
                UtDynamicValueQueryElement query = new UtDynamicValueQueryElement(suites.get(key), suites.get(key), UtAddin.libStartupIcon);
                query.setId(key);
                children.add(query);
            }
        }

        return children;
    }
}
