/*
 * Sets up the unit-test navigator window in the IDE. The constructor routes child loading for each
 * unit-test folder and node type to UtNavFilter, and the overrides supply the show action, title,
 * window class, view category, View menu entry, docking position and help topic. The window opens
 * on the RootFolder instance. Docking places it as a tab beside the database navigator when that
 * window exists, otherwise next to the explorer view.
 */
package oracle.dbtools.unit_test.navigator;

import oracle.bali.share.nls.StringUtils;
import oracle.dbtools.raptor.RaptorExtensionConstants;
import oracle.dbtools.raptor.images.RaptorImage;
import oracle.dbtools.raptor.navigator.DatabaseNavigatorManager;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueriesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLibraryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupCategoryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupRootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtNestedSuitesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteTestsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestImplNode;
import oracle.dbtools.unit_test.navigator.nodes.UtTestNode;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationTypesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationsFolder;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuConstants;
import oracle.ide.controller.MenuManager;
import oracle.ide.controller.Menubar;
import oracle.ide.docking.DockStation;
import oracle.ide.docking.Dockable;
import oracle.ide.docking.DockingParam;
import oracle.ide.explorer.ExplorerManager;
import oracle.ide.help.HelpInfo;
import oracle.ide.layout.ViewId;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ideri.navigator.DefaultNavigatorManager;
import oracle.ideri.navigator.DefaultNavigatorWindow;

public class UtNavigatorManager extends DefaultNavigatorManager {

    private static final String UT_NAVIGATOR_WINDOW_ID = "UtNavigatorWindow";
    private static final String UT_NAV_CMD = "UtNavigator.SHOW_NAVIGATOR";
    /**
     * Found or created once, when the class loads. createShowNavigatorAction builds the show
     * action on this command id.
     */
    private static final int UT_NAV_CMD_ID = Ide.findOrCreateCmdID(UT_NAV_CMD);

    private static final String		TITLE_NAME		= "Unit Test";	// Default and Product title
    private static final String		PACKAGED_TITLE_NAME = "PL/SQL Unit Test";



    public UtNavigatorManager() {
        // Each data class registered here needs a matching branch in UtNavFilter.loadChildren. A
        // registered class with no branch gets an empty child list.
        registerFilter(UtSuiteFolder.class, UtNavFilter.class, null);
        registerFilter(UtSuiteNode.class, UtNavFilter.class, null);
        registerFilter(UtTestFolder.class, UtNavFilter.class, null);
        registerFilter(UtTestNode.class, UtNavFilter.class, null);
        registerFilter(UtTestImplNode.class, UtNavFilter.class, null);
        registerFilter(UtLibraryFolder.class, UtNavFilter.class, null);
        registerFilter(UtStartupTypesFolder.class, UtNavFilter.class, null);
        registerFilter(UtNestedSuitesFolder.class, UtNavFilter.class, null);
        registerFilter(UtSuiteTestsFolder.class, UtNavFilter.class, null);
        registerFilter(UtTeardownTypesFolder.class, UtNavFilter.class, null);
        registerFilter(UtValidationTypesFolder.class, UtNavFilter.class, null);
        registerFilter(UtStartupsFolder.class, UtNavFilter.class, null);
        registerFilter(UtTeardownsFolder.class, UtNavFilter.class, null);
        registerFilter(UtValidationsFolder.class, UtNavFilter.class, null);
        registerFilter(UtDynamicValueQueriesFolder.class, UtNavFilter.class, null);
        registerFilter(UtLookupRootFolder.class, UtNavFilter.class, null);
        registerFilter(UtLookupCategoryFolder.class, UtNavFilter.class, null);
    }

    private static String getNavigatorLabel() {
        // Stand-alone mode uses the shorter title; otherwise the longer one is used.
        return RaptorExtensionConstants.isStandAlone() ? TITLE_NAME : PACKAGED_TITLE_NAME;
    }

    protected IdeAction createShowNavigatorAction() {
        String name = UtAddinArb.getString("NAV_NAME");
        // The mnemonic marker is stripped from the localized name for the label, and its key code
        // becomes the action's mnemonic.
        return IdeAction.get(UT_NAV_CMD_ID, null, StringUtils.stripMnemonic(name), null,
                Integer.valueOf(StringUtils.getMnemonicKeyCode(name)), RaptorImage.getIcon("unittestroot.png"),
                null, true);
    }

    protected NavigatorWindow createNavigatorWindow() {
        // The tree's root data is the shared RootFolder instance.
        return createNavigatorWindow(RootFolder.getInstance(), true, 0);
    }

    @Override
    protected DefaultNavigatorWindow createNavigatorWindow(Context context, ViewId viewID) {
        // Windows created for a saved view are UtNavigatorWindow, keyed by the view id string.
        return new UtNavigatorWindow(context, viewID.getId());
    }

    protected String getDefaultName() {
        return getNavigatorLabel();
    }

    protected String getViewCategory() {
        return UT_NAVIGATOR_WINDOW_ID;
    }

    @Override
    public void initialize() {
        // Runs the base initialization before the show action is fetched and added to the menu.
        super.initialize();
        IdeAction action = getShowAction();
        Menubar menubar = Ide.getMenubar();
        // Adds the show action to the View menu's navigator section, with the weight constant used
        // for the connection navigator entry.
        menubar.add(
                menubar.createMenuItem(action, MenuConstants.WEIGHT_VIEW_CONNECTION_NAVIGATOR),
                MenuManager.getJMenu("View"),
                MenuConstants.SECTION_VIEW_NAVIGATOR);
    }

    protected DockingParam createNavigatorDockingParam()
    {
        DockingParam param = new DockingParam();
        // Looks up the database navigator's window; null means it has not been created.
        NavigatorManager dnm = DatabaseNavigatorManager.getInstance();
        NavigatorWindow currentDBNavigatorWindow = dnm.getNavigatorWindow();
        // If the Database Navigator has been opened and docked then add this window to be a tabbed window with it.
        if (currentDBNavigatorWindow != null)
        {
            param.setTabbedWith(currentDBNavigatorWindow);
        }
        else
        {
            // If the Database Explorer is running, dock us next to it.
            ExplorerManager em = ExplorerManager.getExplorerManager();
            // Stays null when no explorer manager exists, so the position is then given with no
            // dockable.
            Dockable preferredRelativeTo = null;
            if (em != null)
            {
                ViewId explorerView = em.getDefaultViewId();
                preferredRelativeTo = DockStation.getDockStation().findDockable(explorerView);
            }
            param.setPosition(
                    preferredRelativeTo,
                    2,
                    0);
            // This manager becomes the workspace navigator manager only when the window is not
            // tabbed with the Database Navigator and no workspace navigator manager is set.
            if (NavigatorManager.getWorkspaceNavigatorManager() == null)
            {
                NavigatorManager.setWorkspaceNavigatorManager(this);
            }
        }
        return param;
    }

    @Override
    public HelpInfo getHelpInfo() {
        // Topic id opened for F1 help on this navigator.
        return new HelpInfo("f1_unittesting_html");
    }

}
