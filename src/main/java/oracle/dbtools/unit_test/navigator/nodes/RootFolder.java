/*
 * Maintains the single root node of the unit-test navigator and fills it in the background
 * according to the repository connection state. openImpl does nothing until externalInit has been
 * called. After that it shows a placeholder child and queues a task that rebuilds the children: a
 * reports folder plus test, suite, library and lookup folders for a current repository, or a
 * single message leaf when the repository is outdated or not connected. getShortLabel adds the
 * connection's display name and admin or user tags, built in another background task whenever the
 * connection name changes. reset clears these cached values so they are computed again.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.navigator.DummyElement;
import oracle.dbtools.raptor.report.navigatorV2.Folder;
import oracle.dbtools.raptor.report.navigatorV2.FolderNode;
import oracle.dbtools.raptor.report.navigatorV2.ReportXMLUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.raptor.utils.XLIFFHelper;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.dbtools.util.Resource;
import oracle.ide.model.DefaultContainer;
import oracle.ide.model.Element;
import oracle.ide.model.ElementAttributes;
import oracle.ide.model.UpdateMessage;
import oracle.ide.net.URLFileSystem;
import oracle.ide.net.URLFilenameFilter;
import oracle.jdevimpl.java.explorer.LeafElement;

public class RootFolder extends DefaultContainer {
    static protected final Logger LOGGER = Logger.getLogger(RootFolder.class.getName());

    /**
     * Logs at WARNING with a message that joins the exception text to its first stack frame with "
     * - ".
     */
    protected static void log(Throwable e) {
        final String msg = e.getMessage() + " - " + e.getStackTrace()[0].toString();
        Logger.getLogger(RootFolder.class.getName()).log(Level.WARNING, msg, e);
    }

    /**
     * Creates the singleton on first request; synchronized so that concurrent first calls cannot
     * build two instances.
     */
    public static synchronized RootFolder getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RootFolder();
        }
        return INSTANCE;
    }

    private RootFolder() {
        getAttributes().set(ElementAttributes.SELECTION_CONTAINER);
    }

    // forces admin/user status and the label to be recomputed
    public synchronized void reset() {
        // Zero flags make getAdmin and getUser query UtUtils again. The null name makes
        // getShortLabel treat the current connection as new and start another label task, and the
        // attribute-changed message prompts the tree to ask for the label again.
        _adminGood = 0;
        _userGood = 0;
        _qualName = null;
        UpdateMessage.fireAttributeChanged(RootFolder.getInstance(), null);
    }
    
    private boolean _admin;
    /**
     * Stays 0 until getAdmin has cached UtUtils.isAdmin, then becomes 1; only reset puts it back
     * to 0.
     */
    private int _adminGood = 0;
    private boolean getAdmin() {
        if (_adminGood == 0) {
            _admin = UtUtils.isAdmin();
            _adminGood = 1;
        }
        return _admin;
    }
    
    private boolean _user;
    /**
     * Same caching scheme as _adminGood, applied to UtUtils.isUser.
     */
    private int _userGood = 0;
    private boolean getUser() {
        if (_userGood == 0) {
            _user = UtUtils.isUser();
            _userGood = 1;
        }
        return _user;
    }
    
    /**
     * Connection name the current label was built for; comparing against it stops every
     * getShortLabel call from starting a new label task.
     */
    private String _qualName;
    /**
     * Starts as the plain ROOT_NODE text and is replaced by the background label task.
     */
    private String _shortLabel = UtAddinArb.getString("ROOT_NODE");
    
    @Override
    public String getShortLabel() {

        // With no repository connection the label falls back to plain ROOT_NODE and the cached
        // name is cleared, so reconnecting to the same connection builds the decorated label
        // again.
        final String qualName = UtAddin.getRepositoryConnectionName();
        if (null == qualName) {
            _qualName = null;
            _shortLabel = UtAddinArb.getString("ROOT_NODE");
        } else {
            // Only a changed name starts a task. This call returns the old label at once; the task
            // later stores the new one and fires attribute-changed so the tree asks again.
            if (!qualName.equals(_qualName)) {
                _qualName = qualName;
                final RaptorTask<Void> task =
                        new RaptorTask<Void>(UtAddinArb.getString("DECORATE_ROOT_LABEL_TASK"), true, IRaptorTaskRunMode.IDE_STATUSBAR) {
                            @Override
                            protected Void doWork() throws TaskException {
                                try {
                                    // Example: for a connection displayed as DEV where both checks
                                    // pass, the label becomes the ROOT_NODE text + " - DEV " + the
                                    // ADMIN_ROOT text + " " + the USER_ROOT text.
                                    String shortLabel = Connections.getDisplayName(qualName);
                                    // The first call after a reset runs UtUtils.isAdmin here on
                                    // the task, not on the thread that asked for the label.
                                    if (getAdmin()) {
                                        shortLabel = shortLabel + " " + UtAddinArb.getString("ADMIN_ROOT");
                                    }
                                    if (getUser()) {
                                        shortLabel = shortLabel + " " + UtAddinArb.getString("USER_ROOT");
                                    }
                                    _shortLabel = UtAddinArb.getString("ROOT_NODE") + " - " + shortLabel;
                                    UpdateMessage.fireAttributeChanged(RootFolder.getInstance(), null);
                                } catch (Exception ex) {
                                    // On failure the top stack frame is logged, the RUN_FAILED
                                    // text becomes the task message and the exception is rethrown
                                    // as TaskException. _shortLabel keeps its old value, and
                                    // because _qualName was already updated, no new task starts
                                    // for this name until reset or a different connection.
                                    Logger.getLogger(getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
                                    setMessage(UtAddinArb.format("RUN_FAILED", ex.getLocalizedMessage()));
                                    throw new TaskException(ex);
                                }
                                return null;
                            }
                        };
                RaptorTaskManager.getInstance().addTask(task);
            }
        }
        return _shortLabel;
    }

    public Icon getIcon() {
        return UtAddin.rootIcon;
    }

    /**
     * Replaces all children with the single CONNECT_REPO leaf and fires a structure change so the
     * tree redraws.
     */
    public void clearTree() {
        removeAll();
        add(new LeafElement(UtAddinArb.getString("CONNECT_REPO"), UtAddinArb.getString("CONNECT_REPO"), null));
        UpdateMessage.fireStructureChanged(this);
    }

    /**
     * One parser and one XLIFF helper are shared by every addPackage call; the helper's base
     * document name is set again for each XML file.
     */
    ReportXMLUtil xmlUtil = new ReportXMLUtil();
    XLIFFHelper xliff = new XLIFFHelper();

    /**
     * Lists every .xml resource under each location that Resource.getPath returns for the package
     * and parses each one into defContainer. A null location array means there are no reports, and
     * the method returns quietly. A parse failure propagates to the caller, but the reader is
     * still closed first.
     */
    private void addPackage(String packageName, DefaultContainer defContainer) throws Exception {
        URLFilenameFilter ff = new URLFilenameFilter() {
            @Override
            public boolean accept(URL url, String name) {
                return name.endsWith(".xml");
            }
        };
        // Example: "oracle.dbtools.unit_test.reports" becomes "oracle/dbtools/unit_test/reports",
        // and this slash form is also what parseXML receives.
        packageName = packageName.replaceAll("\\.", "\\/");
        URL[] pkgurlarr = Resource.getPath(packageName);
        if (pkgurlarr == null) {
            return;
        }
        for (URL pkgurl : pkgurlarr) {
            URL[] xmlFiles = URLFileSystem.list(pkgurl, ff);
            for (URL xmlFile : xmlFiles) {
                InputStreamReader reader = null;
                try {
                    InputStream is = URLFileSystem.openInputStream(xmlFile);
                    reader = new InputStreamReader(is, "UTF-8");
                    // base document name is the path after the jar or classes directory
                    if (xmlFile.toString().contains(".jar!")) {
                        // Example: for a URL ending in
                        // "x.jar!/oracle/dbtools/unit_test/reports/a.xml" the name is
                        // "/oracle/dbtools/unit_test/reports/a.xml", the text after the last
                        // ".jar!" (5 characters).
                        String docname = xmlFile.toString().substring(xmlFile.toString().lastIndexOf(".jar!") + 5);
                        xliff.setBaseDocName(docname);
                    } else {
                        // For a directory URL everything after the last "classes" is kept, so
                        // ".../classes/oracle/a.xml" gives "/oracle/a.xml".
                        int start = 7; // length of "classes"
                        String docname = xmlFile.toString().substring(xmlFile.toString().lastIndexOf("classes") + start);
                        xliff.setBaseDocName(docname);
                    }
                    xmlUtil.parseXML(defContainer, reader, false, packageName, xliff);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception e) {
                            log(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds only a node that is already open: it clears the children and then runs openImpl
     * again.
     */
    public void loadTree() {

        if (!isOpen()) {
            return;
        }
        removeAll(true);
        openImpl();
    }

    /**
     * Closing drops every child; they come back only through openImpl.
     */
    public void closeImpl() {
        removeAll();
    }

    /**
     * Stays false until externalInit, which UtNavigatorWindow calls once when its GUI is first
     * built.
     */
    private boolean _initialized;

    public void externalInit() {
        _initialized = true;
        openImpl();
    }

    protected void openImpl() {
        
        if (!_initialized) {
            return;
        }
      // The placeholder is added and announced first so the tree shows a child while the task
      // runs; the task's removeAll(true) takes it out again.
      add(DummyElement.INSTANCE);
      UpdateMessage.fireChildAdded(this, DummyElement.INSTANCE);
      // Collects the new children in a list, adds them to this folder at the end and returns the
      // same list.
      AbstractLoadChildrenTask task = new AbstractLoadChildrenTask(this) {
          @Override
          protected List<Element> doWork() {
              List<Element> children = new ArrayList<Element>();
              try {
                  // remove all children and add all children based on connection
                  // properties
                  removeAll(true);
                  // Full content needs both an open repository and a connection that passes
                  // RepositoryManager.isCurrentVersion.
                  final Connection conn = UtAddin.getRepositoryManager().getConnection();
                  if (UtAddin.isRepositoryOpen() && RepositoryManager.isCurrentVersion(conn)) {

                      // The reports folder is a non-editable FolderNode at "sqldev.reports:/" plus
                      // the MAIN_REPORT text, with its own icon, and is filled from the report XML
                      // resources.
                      final Folder reportFolder = new Folder(UtAddinArb.getString("MAIN_REPORT"), UtAddinArb.getString("MAIN_REPORT"));
                      URL relUrl = new URL("sqldev.reports:/" + UtAddinArb.getString("MAIN_REPORT"));
                      FolderNode rootReportsNode = new FolderNode(relUrl, reportFolder) {
                          public Icon getIcon() { 
                              return UtAddin.reportFolderIcon; 
                          }
                      };
                      rootReportsNode.setEditable(false);

                      // add main reports that are always visible if connected to a current repository
                      String reportPackage = "oracle.dbtools.unit_test.reports";
                      addPackage(reportPackage, rootReportsNode);
                      // Added in this order: reports, tests, suites, library, lookups.
                      children.add(rootReportsNode);
                      children.add(new UtTestFolder(UtAddinArb.getString("MAIN_TEST"), UtAddinArb.getString("MAIN_TEST"), UtAddin.testFolderIcon) );
                      children.add(new UtSuiteFolder(UtAddinArb.getString("MAIN_SUITE"), UtAddinArb.getString("MAIN_SUITE"), UtAddin.suiteFolderIcon) );
                      children.add(new UtLibraryFolder(UtAddinArb.getString("MAIN_LIBRARY"), UtAddinArb.getString("MAIN_LIBRARY"), UtAddin.libraryFolderIcon));
                      children.add(new UtLookupRootFolder(UtAddinArb.getString("LOOKUPS"), UtAddinArb.getString("LOOKUPS"), UtAddin.lookupFolderIcon));

                      } else {
                      // test if we are connected to repo that is not latest version
                          if (UtAddin.isRepositoryOpen() && !RepositoryManager.isCurrentVersion(conn)) {
                          // add one row to root that tells repo version is out of date
                          children.add(new LeafElement(UtAddinArb.getString("BAD_VERSION"), UtAddinArb.getString("BAD_VERSION"), null));
                          } else {

                              // test if no open repo
                              if (!UtAddin.isRepositoryOpen()) {
                             // then connect if connect details exist
                              if (UtAddin.defaultDefined()) {
                                  // With no open repository but a default one configured, the task
                                  // tries to open it. A successful open adds no children in this
                                  // pass, while a failed one adds the CONNECT_REPO leaf.
                                  UtAddin.openRepository(UtAddin.getConfig().getRepository());
                                  // test if open worked
                                  if (!UtAddin.isRepositoryOpen()) {
                                      children.add(new LeafElement(UtAddinArb.getString("CONNECT_REPO"), UtAddinArb.getString("CONNECT_REPO"), null));
                                      }
                              // else add one row to root that tells no repo connected and must do connect to repository
                              } else {
                                  children.add(new LeafElement(UtAddinArb.getString("CONNECT_REPO"), UtAddinArb.getString("CONNECT_REPO"), null));
                          }
                              } else {
                              children.add(new LeafElement(UtAddinArb.getString("CONNECT_REPO"), UtAddinArb.getString("CONNECT_REPO"), null));
                          }
                      }
                  }
              } catch (Exception ex) {
                  // Any exception is only logged, and the children gathered so far are still
                  // added. For example, an addPackage failure leaves the list empty because the
                  // reports folder is added only after its parse.
                  log(ex);
              }
              
              for (Element child : children) {
                  add(child);
              }
              return children;
          }
      };
      // Queued rather than run inline, so openImpl returns at once with only the placeholder
      // present.
      RaptorTaskManager.getInstance().addTask(task);
    }

    /**
     * Singleton for getInstance, created on the first request.
     */
    private static RootFolder INSTANCE;
}
