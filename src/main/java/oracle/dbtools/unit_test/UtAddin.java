/*
 * Registers the unit test feature with the IDE at startup: URL handlers, a navigator, four editor
 * addins, editor actions and key bindings, a submenu under Tools and XML object actions, and then
 * it initializes the repository manager. Static fields hold state shared by every static method: a
 * lazily built repository manager, a data type connection provider, the config, a listener list
 * and the navigator manager. Opening a repository connects first, then checks that the repository
 * exists and is at the current version, and only then notifies listeners and loads the tree.
 * Closing disconnects, discards the manager, notifies listeners and clears the tree, while the UI
 * teardown methods hide dialogs, close unit test editors and clear the navigator tree.
 */
package oracle.dbtools.unit_test;

import java.awt.Dialog;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import oracle.bali.share.nls.StringUtils;
import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.dialogs.actions.XMLBasedObjectAction;
import oracle.dbtools.raptor.images.RaptorImage;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.editor.UtEditor;
import oracle.dbtools.unit_test.editor.UtLibraryEditorAddin;
import oracle.dbtools.unit_test.editor.UtLookupEditorAddin;
import oracle.dbtools.unit_test.editor.UtSuiteEditorAddin;
import oracle.dbtools.unit_test.editor.UtTestEditorAddin;
import oracle.dbtools.unit_test.navigator.UtNavigatorContextMenu;
import oracle.dbtools.unit_test.navigator.UtNavigatorManager;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.net.UtUrlFileSystemHelper;
import oracle.dbtools.unit_test.net.UtUrlStreamHandler;
import oracle.dbtools.unit_test.repository.RepositoryManager;
import oracle.ide.Addin;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.config.Preferences;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.controller.MenuManager;
import oracle.ide.controller.Menubar;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.net.URLFileSystem;
import oracle.ide.resource.IdeArb;
import oracle.javatools.icons.OracleIcons;
import oracle.javatools.util.SwingUtils;

public class UtAddin implements Addin {
	/**
	 * Built on demand by getRepositoryManager and set back to null by closeRepository, so after a
	 * close the next access builds a fresh, unconnected manager.
	 */
	private static UtRepositoryManager s_repositoryManager;
	private static UtDataTypeConnectionProvider s_datatypeConnectionProvider;
	private static UtConfig s_Config = null;
	/**
	 * Stays null until the first listener is added, so every method that notifies listeners checks
	 * it for null before looping.
	 */
	private static ArrayList<UtRepositoryStateListener> s_repositoryListeners;

	/**
	 * Assigned in initialize, so getNavigatorManager returns null until initialize has run.
	 */
	private static UtNavigatorManager s_utNavMgr;

	public static final String UT_MENU_ID = "UtMenu"; //$NON-NLS-1$
	
	/**
	 * Command ids passed to Ide.findOrCreateCmdID in createMenuItem, so each menu item's action is
	 * found or created under one of these strings.
	 */
	public static final String CREATE_REPO = "CreateUTRepository";  //$NON-NLS-1$
	public static final String DEFAULT_REPO = "DefaultUTRepository";  //$NON-NLS-1$
	public static final String UNSET_REPO = "UnsetUTRepository";  //$NON-NLS-1$
	public static final String DROP_REPO = "DropUTRepository";  //$NON-NLS-1$
	public static final String PURGE_RESULTS = "PurgeUTResults";  //$NON-NLS-1$
	public static final String PURGE_REPO = "PurgeUTRepository";  //$NON-NLS-1$
	public static final String SHOW_SHARED = "ShowShared";  //$NON-NLS-1$
	public static final String CREATE_SYNS = "CreateSynonyms";  //$NON-NLS-1$
	public static final String DROP_SYNS = "DropSynonyms";  //$NON-NLS-1$
	public static final String MANAGE_USERS = "ManageUsers";  //$NON-NLS-1$
	public static final String IMPORT_FILE = "ImportFile";  //$NON-NLS-1$
	public static final String CREATE_DEMO = "CreateDemo";  //$NON-NLS-1$

	/**
	 * Each icon is loaded once, when the class loads, and several constants share one image, for
	 * example suiteFolderIcon and suiteNodeIcon both use suitefolder.png.
	 */
	public static final Icon rootIcon = RaptorImage.getIcon("unittestroot.png"); //$NON-NLS-1$

	public static final Icon suiteFolderIcon = RaptorImage.getIcon("suitefolder.png"); //$NON-NLS-1$
	public static final Icon reportFolderIcon = RaptorImage.getIcon("reportroot.png"); //$NON-NLS-1$
	public static final Icon suiteNodeIcon = RaptorImage.getIcon("suitefolder.png"); //$NON-NLS-1$
	public static final Icon testFolderIcon = RaptorImage.getIcon("testfolder.png"); //$NON-NLS-1$
	public static final Icon testNodeIcon = RaptorImage.getIcon("testnode.png"); //$NON-NLS-1$
	public static final Icon testEditorIcon = RaptorImage.getIcon("testnode.png"); //$NON-NLS-1$
	public static final Icon testImplIcon = RaptorImage.getIcon("testimpl.png"); //$NON-NLS-1$

	public static final Icon libStartupTypesFolderIcon = RaptorImage.getIcon("libstartupsfolder.png"); //$NON-NLS-1$
	public static final Icon libTeardownTypesFolderIcon = RaptorImage.getIcon("libteardownsfolder.png"); //$NON-NLS-1$
	public static final Icon libValidationTypesFolderIcon = RaptorImage.getIcon("libvalidationfolder.png"); //$NON-NLS-1$
	public static final Icon libStartupsFolderIcon = RaptorImage.getIcon("libstartupsfolder.png"); //$NON-NLS-1$
	public static final Icon libTeardownsFolderIcon = RaptorImage.getIcon("libteardownsfolder.png"); //$NON-NLS-1$
	public static final Icon libValidationsFolderIcon = RaptorImage.getIcon("libvalidationfolder.png"); //$NON-NLS-1$
	public static final Icon libStartupIcon = RaptorImage.getIcon("libstartup.png"); //$NON-NLS-1$
	public static final Icon libTeardownIcon = RaptorImage.getIcon("libteardown.png"); //$NON-NLS-1$
	public static final Icon libValidationIcon = RaptorImage.getIcon("validateRegExp.png"); //$NON-NLS-1$
	public static final Icon libraryFolderIcon = RaptorImage.getIcon("libraryfolder.png"); //$NON-NLS-1$
	
	public static final Icon lookupFolderIcon = RaptorImage.getIcon("lookupfolder.png"); //$NON-NLS-1$
	public static final Icon lookupNodeIcon = RaptorImage.getIcon("datatypefolder.png"); //$NON-NLS-1$
	
	/**
	 * Unlike the constants around it, this holds an image file name, not a loaded Icon.
	 */
	public static final String menuIcon = "unittestroot.png"; //$NON-NLS-1$
	
	public static final Icon libEditorIcon = RaptorImage.getIcon("libeditor.png"); //$NON-NLS-1$
	
	public static final Icon navIcon = RaptorImage.getIcon("unittestroot.png"); //$NON-NLS-1$
	
	public static final Icon testParamIcon = RaptorImage.getIcon("testimpl.png"); //$NON-NLS-1$
	
	public static final Icon suiteEditorIcon = RaptorImage.getIcon("suites.png"); //$NON-NLS-1$
	
	public static final Icon lookupEditorIcon = RaptorImage.getIcon("lookupattribute.png"); //$NON-NLS-1$
	
	/**
	 * Method called to intialise the addIn.
	 * @see oracle.ide.Addin#initialize()
	 */
	@Override
	public void initialize() {
		/* Make the unit test url stream handler known for oracle.ide.net.URLs */
		URLFileSystem.addURLStreamHandlerFactory(new UtUrlStreamHandler());

		// Sets up the URL Helpers for all the types of URLs that UT uses
		URLFileSystem.registerHelper("sqldev.unit_test", new UtUrlFileSystemHelper()); //$NON-NLS-1$
		URLFileSystem.registerHelper("sqldev.unit_test", new UtUrlFileSystemHelper()); //$NON-NLS-1$
		URLFileSystem.registerHelper("sqldev.unit_test", new UtUrlFileSystemHelper()); //$NON-NLS-1$
		
		// Add the Unit Test Navigator
		s_utNavMgr = new UtNavigatorManager();
		// The context menu listener is attached before the manager's own initialize call.
		s_utNavMgr.addContextMenuListener(new UtNavigatorContextMenu(), null);
		s_utNavMgr.initialize();
		
		// Add the Unit Test editors
		EditorManager.getEditorManager().registerDynamic(new UtTestEditorAddin());
		// Each registerDynamic call hands the editor manager one more editor addin, one for each
		// of tests, suites, libraries and lookups.
		EditorManager.getEditorManager().registerDynamic(new UtSuiteEditorAddin());
		EditorManager.getEditorManager().registerDynamic(new UtLibraryEditorAddin());
		EditorManager.getEditorManager().registerDynamic(new UtLookupEditorAddin());
		
		// Add accelerators for the editor
		String category = UtAddinArb.getString("UT_ACCELERATOR_CATEGORY"); //$NON-NLS-1$
		// Each call finds or creates the action for an editor command id in the accelerator
		// category and gives it a label and icon, and the key bindings for these ids are read from
		// the accelerators file loaded just below.
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Pin"), category, IdeArb.getString(28), null, null, OracleIcons.getIcon("pin.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Refresh"), category, UtAddinArb.getString("REFRESH"), null, null, OracleIcons.getIcon("refresh.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Run"), category, UtAddinArb.getString("RUN_TEST"), null, null, OracleIcons.getIcon("run.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Debug"), category, UtAddinArb.getString("DEBUG_IMPL"), null, null, OracleIcons.getIcon("debug.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Edit"), category, IdeArb.getString(79), null, null, OracleIcons.getIcon("edit.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Commit"), category, ConnectionArb.getString("RDEP_COMMIT"), null, null, OracleIcons.getIcon("commit.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$
		IdeAction.get(Ide.findOrCreateCmdID("UnitTestEditor.Rollback"), category, ConnectionArb.getString("RDEP_ROLLBACK"), null, null, OracleIcons.getIcon("rollback.png"), null, true); //$NON-NLS-1$ //$NON-NLS-2$
		// The bindings file is read as a resource through this class's class loader, so it must be
		// packaged with the addin.
		Ide.getKeyStrokeContextRegistry().addAcceleratorDefinitionFile(getClass().getClassLoader(), "/oracle/dbtools/unit_test/editor/accelerators.xml"); //$NON-NLS-1$

		// Add the UT menu
		addUtMenu();
		
		// Register the XML based object actions
		XMLBasedObjectAction.registerPackage("oracle.dbtools.unit_test.actions.xml"); //$NON-NLS-1$
		// The repository manager is initialized last, after the navigator, editors, menu and
		// actions exist, and getRepositoryManager creates it here if it has not been built yet.
		getRepositoryManager().initialize();
	}
	
	/**
	 * Builds the unit test submenu and fills it with items whose actions all share one controller.
	 * Items given the same position value form one group, and each MenuConstants.increment call
	 * starts a new group, as the separator comments mark. In order the groups are: default
	 * repository and unset repository, purge results, create, drop, purge and demo, import, manage
	 * users, and show shared with create and drop synonyms.
	 */
	private void addUtMenu() {
		// Get a reference to the main menu
		Menubar menubar;
		// A NullPointerException from Ide.getMenubar is taken to mean the IDE is not available.
		// Both that case and a null menubar become an IllegalStateException, which leaves
		// initialize without finishing.
		try {
			menubar = Ide.getMenubar();
			if (menubar == null) {
				throw new IllegalStateException("Menu is unavailable - cannot initialise"); //$NON-NLS-1$
			}
		} catch (NullPointerException e) {
			throw new IllegalStateException("Ide is unavailable - cannot initialise"); //$NON-NLS-1$
		}

		// create a controller to be used on new menu items
		UtController controller = new UtController();

		// create our top level menu
		String stripTitle = UtAddinArb.getString("MENU_UT"); //$NON-NLS-1$
		// The looked-up text carries a mnemonic marker: stripMnemonic removes it for the visible
		// title and getMnemonicKeyCode takes out the key code.
		JMenu myJMenu = new JMenu(StringUtils.stripMnemonic(stripTitle));
		myJMenu.setMnemonic(StringUtils.getMnemonicKeyCode(stripTitle));
		myJMenu.setIcon(navIcon);

		// add the menu to the Tools menu
		JMenu addinMenu = MenuManager.getJMenu("Tools"); //$NON-NLS-1$
		// The submenu goes into the Tools menu at the position MenuConstants.decrement gives from
		// the addins section, and that section is then sorted by name, so where it lands among the
		// other entries depends on its title.
		menubar.add(myJMenu, addinMenu,
				MenuConstants.decrement(MenuConstants.SECTION_TOOLS_ADDINS));
		menubar.sortSectionByName(addinMenu,
				MenuConstants.decrement(MenuConstants.SECTION_TOOLS_ADDINS));

		// create our sub menus
		float position = 1.0F;

		String stripDefault = UtAddinArb.getString("DEFAULT_REPO"); //$NON-NLS-1$
		JMenuItem item = createMenuItem(menubar, controller, DEFAULT_REPO, 
										StringUtils.stripMnemonic(stripDefault),
										StringUtils.getMnemonicKeyCode(stripDefault));
		menubar.add(item, myJMenu, position);
		
		position = 1.0F;

		String stripUnsetRepo = UtAddinArb.getString("UNSET_REPO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, UNSET_REPO, 
										StringUtils.stripMnemonic(stripUnsetRepo),
										StringUtils.getMnemonicKeyCode(stripUnsetRepo));
		menubar.add(item, myJMenu, position);

		// separator
		position = MenuConstants.increment(position);
		
		String purgeResults = UtAddinArb.getString("PURGE_RESULTS"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, PURGE_RESULTS, 
										StringUtils.stripMnemonic(purgeResults),
										StringUtils.getMnemonicKeyCode(purgeResults));
		menubar.add(item, myJMenu, position);
		
		position = MenuConstants.increment(position);
		
		String stripCreate = UtAddinArb.getString("CREATE_REPO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, CREATE_REPO, 
				                        StringUtils.stripMnemonic(stripCreate),
				                        StringUtils.getMnemonicKeyCode(stripCreate));
		menubar.add(item, myJMenu, position);	
		
		String stripDrop = UtAddinArb.getString("DROP_REPO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, DROP_REPO, 
				                        StringUtils.stripMnemonic(stripDrop),
				                        StringUtils.getMnemonicKeyCode(stripDrop));
		menubar.add(item, myJMenu, position);
		
		String stripPurge = UtAddinArb.getString("PURGE_REPO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, PURGE_REPO, 
												StringUtils.stripMnemonic(stripPurge),
												StringUtils.getMnemonicKeyCode(stripPurge));
		menubar.add(item, myJMenu, position);
		
		String stripDemo = UtAddinArb.getString("CREATE_DEMO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, CREATE_DEMO, 
												StringUtils.stripMnemonic(stripDemo),
												StringUtils.getMnemonicKeyCode(stripDemo));
		menubar.add(item, myJMenu, position);
		
		String stripImport = UtAddinArb.getString("IMPORT_FILE"); //$NON-NLS-1$
		// The increment runs after the text lookup but before the item is built, so import gets a
		// group of its own after the create, drop, purge and demo group.
		position = MenuConstants.increment(position);
		item = createMenuItem(menubar, controller, IMPORT_FILE, 
				                        StringUtils.stripMnemonic(stripImport),
				                        StringUtils.getMnemonicKeyCode(stripImport));
		menubar.add(item, myJMenu, position);
		
		

		// separator
		position = MenuConstants.increment(position);
		
		String stripManageUsers = UtAddinArb.getString("MANAGE_USERS"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, MANAGE_USERS,
				                        StringUtils.stripMnemonic(stripManageUsers),
				                        StringUtils.getMnemonicKeyCode(stripManageUsers));
		menubar.add(item, myJMenu, position);
		
		// separator
		position = MenuConstants.increment(position);
		// The text key SHOW_SHARED_REPO differs from the command id SHOW_SHARED, which is the one
		// used for the action.
		String stripShowShared = UtAddinArb.getString("SHOW_SHARED_REPO"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, SHOW_SHARED,
										StringUtils.stripMnemonic(stripShowShared),
										StringUtils.getMnemonicKeyCode(stripShowShared));
		menubar.add(item, myJMenu, position);	
		
		String stripCreateSyns = UtAddinArb.getString("CREATE_SYNS"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, CREATE_SYNS,
										StringUtils.stripMnemonic(stripCreateSyns),
										StringUtils.getMnemonicKeyCode(stripCreateSyns));
		menubar.add(item, myJMenu, position);	
		
		String stripDropSyns = UtAddinArb.getString("DROP_SYNS"); //$NON-NLS-1$
		item = createMenuItem(menubar, controller, DROP_SYNS,
										StringUtils.stripMnemonic(stripDropSyns),
										StringUtils.getMnemonicKeyCode(stripDropSyns));
		menubar.add(item, myJMenu, position);	
		
	}

	/**
	 * Finds or creates the IdeAction for commandId, labelled with the title, and wraps it in a
	 * JMenuItem whose mnemonic comes from the caller's value.
	 */
	private JMenuItem createMenuItem(Menubar menubar, Controller controller,
									String commandId, String title,
									int mnemonic) {
		IdeAction action = IdeAction.get(Ide.findOrCreateCmdID(commandId),
				null, StringUtils.stripMnemonic(title),
				IdeMainWindow.ACTION_CATEGORY_VIEW,
				StringUtils.getMnemonicKeyCode(title), null, null, true);
		// The shared controller is attached to the action, so the command for this item is passed
		// to it.
		action.addController(controller);
		
		
		JMenuItem item = new JMenuItem(action);
		item.setMnemonic(mnemonic);
		
		return item;
	}

	public static UtNavigatorManager getNavigatorManager() {
		return s_utNavMgr;
	}

	/**
	 * The list is created on the first add, and duplicates are not filtered, so a listener added
	 * twice is notified twice on each open and close.
	 */
	public static void addRepositoryStateListener(UtRepositoryStateListener listener) {
		if (s_repositoryListeners == null) {
			s_repositoryListeners = new ArrayList<UtRepositoryStateListener>();
		}
		s_repositoryListeners.add(listener);
	}
	
	/**
	 * Creates the manager on first use, so callers such as isRepositoryOpen and isReposPingable
	 * always get an instance, even right after closeRepository has set the field to null.
	 */
	public static UtRepositoryManager getRepositoryManager() {
		if (s_repositoryManager == null) {
			s_repositoryManager = new UtRepositoryManager();
		}
		return s_repositoryManager;
	}
	
	public static UtDataTypeConnectionProvider getDataTypeConnectionProvider() {
		if (s_datatypeConnectionProvider == null) {
			s_datatypeConnectionProvider = new UtDataTypeConnectionProvider();
		}
		return s_datatypeConnectionProvider;
	}
	
	public static boolean isRepositoryOpen() {
		return getRepositoryManager().isConnected();
	}

	/**
	 * A default counts as defined when the repository name in the config is anything other than
	 * the empty string.
	 */
	public static boolean defaultDefined() {
		return !getConfig().getRepository().equals(""); //$NON-NLS-1$
	}
	
	/*
	 * Returns the name of the open repository connection, or null when
	 * no repository is connected.
	 */
	public static String getRepositoryConnectionName() {
		String name = null;
		if(getRepositoryManager().isConnected()){
			name = getRepositoryManager().getName();
		}
		return name;
	}

	/**
	 * The old manager closes its connection before the field is cleared, so the next
	 * getRepositoryManager call builds a new one. Listeners are told after that, and the navigator
	 * tree is cleared last.
	 */
	public static void closeRepository() {
		getRepositoryManager().closeConnection();
		s_repositoryManager = null;
		if (s_repositoryListeners != null) {
			for (UtRepositoryStateListener listener:s_repositoryListeners) {
				listener.repositoryClosed();
			}
		}
		RootFolder.getInstance().clearTree();
    }
	
	public static void openRepository(String name) {
		// When the connection fails, nothing else happens: no listener is called and the tree
		// keeps its state.
		boolean connected = getRepositoryManager().openConnectionNoChecks(name);
		if (connected) {
			// A repository that is missing, or whose version is not current, leaves the tree
			// cleared and listeners not told. Only a repository that exists and is current
			// notifies listeners with its name and loads the tree, and reset runs in all three
			// connected cases.
			if (!RepositoryManager.doesRepositoryExist(getRepositoryManager().getConnection())) {
				// Tree is invalid
				RootFolder.getInstance().clearTree();
			}else if (!RepositoryManager.isCurrentVersion(getRepositoryManager().getConnection())){
				// Tree is invalid
				RootFolder.getInstance().clearTree();
			}else {
				if (s_repositoryListeners != null) {
					for (UtRepositoryStateListener listener:s_repositoryListeners) {
						listener.repositoryOpened(name);
					}
				}
				RootFolder.getInstance().loadTree();
			}
			RootFolder.getInstance().reset();
		}
	}
	
	public static boolean isReposPingable() {
		return getRepositoryManager().isReposPingable();
	}
	
	/**
	 * The config is built once from the IDE preferences and cached, so later calls return the same
	 * object.
	 */
	public static UtConfig getConfig()  {
		if (s_Config == null) {
			s_Config = UtConfig.getInstance(Preferences.getPreferences());
		}
		return s_Config;
	}

	/**
	 * Closes all dialogs, windows and editors associated with UnitTest
	 */
	public static void closeAllUnitTestUI() {
		// First close any dialogs (in case a dialog is open on an editor)
		closeDialogs(Window.getOwnerlessWindows());
		// Close any unit test editors
		closeAllEditors();
		// Clear the navigator tree
		RootFolder.getInstance().clearTree();
	}

	/**
	 * Wraps closeAllUnitTestUI in a Runnable handed to SwingUtils.dispatch rather than running it
	 * directly in the caller.
	 */
	public static void closeAllUnitTestUIDefer() {
		SwingUtils.dispatch(new Runnable() {
			@Override
			public void run() {
				closeAllUnitTestUI();
			}
		});
	}

	public static void closeAllEditors() {
 	    // Editors are first filtered into a separate list and then closed in one closeEditors
 	    // call, so the loop over allEditors finishes before any editor is closed, and editors that
 	    // are not unit test editors stay open.
 	    ArrayList<Editor> utEditors = new ArrayList<Editor>();
        List<Editor> allEditors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : allEditors) {
            if (editor instanceof UtEditor) {
            	utEditors.add(editor);
            }
        }
        EditorManager.getEditorManager().closeEditors(utEditors);
	}
	
	/**
	 * Wraps closeAllEditors in a Runnable handed to SwingUtils.dispatch, the same way
	 * closeAllUnitTestUIDefer does for the full teardown.
	 */
	public static void closeAllEditorsDefer() {
		SwingUtils.dispatch(new Runnable() {
			@Override
			public void run() {
				closeAllEditors();
			}
		});
	}
	
	/**
	 * Works depth first: each window's owned windows are handled before the window itself, so a
	 * dialog opened from another dialog is hidden first. Only visible Dialog instances are hidden
	 * with setVisible(false), other windows are left as they are, and an empty array ends the
	 * recursion.
	 */
	private static void closeDialogs(Window[] windows) {
		for (Window window : windows) {
			closeDialogs(window.getOwnedWindows());
			if (window instanceof Dialog && window.isVisible()) {
				window.setVisible(false);
			}
		}
	}
}
