/*
 * Builds and handles the right-click menu of the unit-test navigator. menuWillShow picks the
 * actions to offer from the type of the selected node, update enables or disables three built-in
 * IDE commands in that view, and handleEvent sends each command id to a private handler. Most
 * handlers follow one path: read the first selected element, ask for a name in a small modal
 * dialog that reopens itself until the name is non-blank and unused, run a named repository query
 * under a connection lock and commit, then fire a structure-changed message so the tree reloads.
 * Open editors are then closed, renamed or reused to match the change. Exports run as background
 * tasks that write through an ExportManager and report the names it collected.
 */
package oracle.dbtools.unit_test.navigator;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Writer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import oracle.bali.share.nls.StringUtils;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskRunMode;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.dbtools.raptor.export.wizard.ExportWizArb;
import oracle.dbtools.raptor.images.RaptorImage;
import oracle.dbtools.raptor.navigator.DatabaseNavigatorResources;
import oracle.dbtools.raptor.report.navigatorV2.ReportNavigatorContextMenu;
import oracle.dbtools.raptor.report.navigatorV2.ReportNode;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.create_wizard.CreateWizMain;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.editor.SuiteItemPickerDialog;
import oracle.dbtools.unit_test.editor.UtEditor;
import oracle.dbtools.unit_test.editor.UtLibraryEditor;
import oracle.dbtools.unit_test.editor.UtLookupEditor;
import oracle.dbtools.unit_test.editor.UtSuiteEditor;
import oracle.dbtools.unit_test.editor.UtTestEditor;
import oracle.dbtools.unit_test.impexp.ExportListener;
import oracle.dbtools.unit_test.impexp.ExportManager;
import oracle.dbtools.unit_test.manage_objects.PurgeResultsDialog;
import oracle.dbtools.unit_test.manage_objects.SyncTestWizMain;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDefaultElement;
import oracle.dbtools.unit_test.navigator.nodes.UtDefaultFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueriesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueryElement;
import oracle.dbtools.unit_test.navigator.nodes.UtEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLibraryEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupCategoryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupNode;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupRootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtNestedSuiteNode;
import oracle.dbtools.unit_test.navigator.nodes.UtNestedSuitesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtParamElement;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupElement;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteTestNode;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteTestsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownElement;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestEditorNode;
import oracle.dbtools.unit_test.navigator.nodes.UtTestFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTestImplNode;
import oracle.dbtools.unit_test.navigator.nodes.UtTestNode;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationElement;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationsFolder;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.runner.Debugger;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.editor.OpenEditorOptions;
import oracle.ide.explorer.ExplorerContext;
import oracle.ide.explorer.TNode;
import oracle.ide.explorer.TreeExplorer;
import oracle.ide.help.HelpSystem;
import oracle.ide.model.Element;
import oracle.ide.model.Subject;
import oracle.ide.model.UpdateMessage;
import oracle.ide.navigator.NavigatorConstants;
import oracle.ide.navigator.NavigatorWindow;
import oracle.ide.view.View;
import oracle.ideimpl.explorer.CustomTree;
import oracle.ideimpl.explorer.ExplorerNode;
import oracle.javatools.db.DBException;
import oracle.javatools.dialogs.MessageDialog;

/**
 * Handler for all of the functionality available by right clicking in the navigator
 */
public class UtNavigatorContextMenu implements ContextMenuListener, Controller {
    /**
     * Shared by the static log helpers; the anonymous export tasks reach it through
     * UtNavigatorContextMenu.log, so one logger name covers every failure this menu records.
     */
    protected static final Logger LOGGER = Logger.getLogger(UtNavigatorContextMenu.class.getName());

    /**
     * Marks an exception as deliberately swallowed. The assertion is true for any argument,
     * including null, so it never fails and the method has no effect at run time; it only gives
     * the catch blocks in addImpl, addTest, addNestedSuite and the report opener something to
     * call.
     */
    protected static void ignore(Throwable e) {
        assert (e != null || null == e);
    }

    /**
     * Logs at WARNING. Used where a failure should not stop the menu, such as an editor's run
     * action throwing or an export task failing; repository updates call the two-argument form
     * with SEVERE instead.
     */
    protected static void log(Throwable e) {
        log(e, Level.WARNING);
    }

    protected static void log(Throwable e, Level level) {
        // Adds the top stack frame to the message so the log line shows where the exception came
        // from, for example a message "timeout" becomes "timeout - pkg.Cls.run(Cls.java:42)". A
        // null message is printed as "null". The exception must carry at least one stack frame,
        // because element 0 is read without a check.
        String msg = e.getMessage() + " - " + e.getStackTrace()[0].toString();
        LOGGER.log(level, msg, e);
    }

    /**
     * Selection captured by exportMultiple and read later by its background task rather than
     * passed in. Each multi-export overwrites it, so the task exports whatever selection was
     * stored when it runs.
     */
    Element[] els = null;

    /**
     * Set after the first menuWillShow has built the actions, so createActions runs once for this
     * instance; before that every static action field below is null.
     */
    private boolean _actionsMade = false;

    /**
     * The single controller attached to every action; update and handleEvent are only reached
     * through it.
     */
    private static UtNavigatorContextMenu _instance = null;

    /**
     * Get the singleton
     */
    public static synchronized UtNavigatorContextMenu getInstance() {
        // Lazy creation under the class lock. getAction calls this for every action it builds, so
        // the first call creates the instance and later calls return the same object.
        if (_instance == null) {
            _instance = new UtNavigatorContextMenu();
        }
        return _instance;
    }

    //refresh a folder
    static final int REFRESH_FOLDER_CMD_ID = Ide.findOrCreateCmdID("ut.refresh");
    /**
     * Each action field is assigned only by createActions, which menuWillShow calls on the first
     * menu display; handleEvent compares command ids and never reads these fields, so it works
     * even before they exist.
     */
    private static IdeAction refreshAction;
    //export multiple
    static final int EXPORT_MULTIPLE_CMD_ID = Ide.findOrCreateCmdID("ut.exportMultiple");
    /**
     * Offered only when more than one element is selected and every one of them is a test, suite
     * or one of the four library element types.
     */
    private static IdeAction exportMultiAction;

    //delete a test or test impl
    static final int DELETE_FOLDER_CMD_ID = Ide.findOrCreateCmdID("ut.delete");
    /**
     * One shared delete action with a blank label; menuWillShow sets the visible text per node
     * type (test, impl or suite) on the menu item it creates, and handleEvent sends it to delete
     * for all three.
     */
    private static IdeAction deleteAction;

    //add a test impl
    static final int ADD_IMPL_FOLDER_CMD_ID = Ide.findOrCreateCmdID("ut.addImpl");
    /**
     * Offered on a single test node; adds an implementation to that test after asking for its
     * name.
     */
    private static IdeAction addImplAction;

    //debug test impl
    static final int DEBUG_IMPL_CMD_ID = Ide.findOrCreateCmdID("ut.debugImpl");
    private static IdeAction debugImplAction;

    //rename test impl
    static final int RENAME_IMPL_CMD_ID = Ide.findOrCreateCmdID("ut.renameImpl");
    /**
     * Offered on a single implementation node next to delete and debug.
     */
    private static IdeAction renameImplAction;

    //create a test wizard
    static final int CREATE_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.createTest");
    private static IdeAction createTestAction;

    //run test
    static final int RUN_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.runTest");
    /**
     * Its menu item is disabled when the selected test has no implementations.
     */
    private static IdeAction runTestAction;

    //sync a test with what is on the schema
    static final int SYNC_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.syncTest");
    /**
     * Opens the sync wizard for the one selected test id.
     */
    private static IdeAction syncTestAction;

    //purge a test
    static final int PURGE_TEST_RESULTS_CMD_ID = Ide.findOrCreateCmdID("ut.purgeTestResults");
    /**
     * Purges stored results of the one selected test through the purge dialog.
     */
    private static IdeAction purgeTestResultsAction;

    //add a suite folder
    static final int ADD_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.addSuite");
    private static IdeAction addSuiteAction;

    //rename a suite folder
    static final int RENAME_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.renameSuite");
    private static IdeAction renameSuiteAction;

    //add a test to a suite
    static final int ADD_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.addTest");
    private static IdeAction addTestAction;

    //add a nested suite to a suite
    static final int ADD_NESTED_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.addNestedSuite");
    private static IdeAction addNestedSuiteAction;

    //remove a test from a suite
    static final int REMOVE_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.removeTest");
    private static IdeAction removeTestAction;

    //remove a nested suite from a suite
    static final int REMOVE_NESTED_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.removeNestedSuite");
    private static IdeAction removeNestedSuiteAction;

    //copy a test
    static final int COPY_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.copyTest");
    private static IdeAction copyTestAction;

    //rename a test
    static final int RENAME_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.renameTest");
    private static IdeAction renameTestAction;

    //export a test
    static final int EXPORT_TEST_CMD_ID = Ide.findOrCreateCmdID("ut.exportTest");
    private static IdeAction exportTestAction;

    //export a suite
    static final int EXPORT_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.exportSuite");
    private static IdeAction exportSuiteAction;

    //run a suite
    static final int RUN_SUITE_CMD_ID = Ide.findOrCreateCmdID("ut.runSuite");
    private static IdeAction runSuiteAction;

    //purge results from a suite
    static final int PURGE_SUITE_RESULTS_CMD_ID = Ide.findOrCreateCmdID("ut.purgeSuiteResults");
    private static IdeAction purgeSuiteResultsAction;

    //add startup code
    static final int ADD_LIB_STARTUP_CMD_ID = Ide.findOrCreateCmdID("ut.addLibStartup");
    private static IdeAction addLibStartupAction;

    //add teardown code
    static final int ADD_LIB_TEARDOWN_CMD_ID = Ide.findOrCreateCmdID("ut.addLibTeardown");
    private static IdeAction addLibTeardownAction;

    //add validation code
    static final int ADD_LIB_VALIDATION_CMD_ID = Ide.findOrCreateCmdID("ut.addLibValidation");
    private static IdeAction addLibValidationAction;

    //add dynamic value query code
    static final int ADD_LIB_DVQ_CMD_ID = Ide.findOrCreateCmdID("ut.addLibDvq");
    private static IdeAction addLibDvqAction;

    //delete startup code
    static final int DELETE_LIB_STARTUP_CMD_ID = Ide.findOrCreateCmdID("ut.deleteLibStartup");
    private static IdeAction deleteLibStartupAction;

    //delete teardown code
    static final int DELETE_LIB_TEARDOWN_CMD_ID = Ide.findOrCreateCmdID("ut.deleteLibTeardown");
    private static IdeAction deleteLibTeardownAction;

    //delete validation code
    static final int DELETE_LIB_VALIDATION_CMD_ID = Ide.findOrCreateCmdID("ut.deleteLibValidation");
    private static IdeAction deleteLibValidationAction;

    //delete dynamic value query code
    static final int DELETE_LIB_DVQ_CMD_ID = Ide.findOrCreateCmdID("ut.deleteLibDvq");
    private static IdeAction deleteLibDvqAction;

    //rename startup code
    static final int RENAME_LIB_STARTUP_CMD_ID = Ide.findOrCreateCmdID("ut.renameLibStartup");
    private static IdeAction renameLibStartupAction;

    //rename teardown code
    static final int RENAME_LIB_TEARDOWN_CMD_ID = Ide.findOrCreateCmdID("ut.renameLibTeardown");
    private static IdeAction renameLibTeardownAction;

    //rename validation code
    static final int RENAME_LIB_VALIDATION_CMD_ID = Ide.findOrCreateCmdID("ut.renameLibValidation");
    private static IdeAction renameLibValidationAction;

    //rename dynamic value query code
    static final int RENAME_LIB_DVQ_CMD_ID = Ide.findOrCreateCmdID("ut.renameLibDvq");
    private static IdeAction renameLibDvqAction;

    //copy startup code
    static final int COPY_LIB_STARTUP_CMD_ID = Ide.findOrCreateCmdID("ut.copyLibStartup");
    private static IdeAction copyLibStartupAction;

    //copy teardown code
    static final int COPY_LIB_TEARDOWN_CMD_ID = Ide.findOrCreateCmdID("ut.copyLibTeardown");
    private static IdeAction copyLibTeardownAction;

    //copy validation code
    static final int COPY_LIB_VALIDATION_CMD_ID = Ide.findOrCreateCmdID("ut.copyLibValidation");
    private static IdeAction copyLibValidationAction;

    //copy dynamic value query code
    static final int COPY_LIB_DVQ_CMD_ID = Ide.findOrCreateCmdID("ut.copyLibDvq");
    private static IdeAction copyLibDvqAction;

    //export startup code
    static final int EXPORT_LIB_STARTUP_CMD_ID = Ide.findOrCreateCmdID("ut.exportLibStartup");
    private static IdeAction exportLibStartupAction;

    //export teardown code
    static final int EXPORT_LIB_TEARDOWN_CMD_ID = Ide.findOrCreateCmdID("ut.exportLibTeardown");
    private static IdeAction exportLibTeardownAction;

    //export validation code
    static final int EXPORT_LIB_VALIDATION_CMD_ID = Ide.findOrCreateCmdID("ut.exportLibValidation");
    private static IdeAction exportLibValidationAction;

    //export dynamic value query code
    static final int EXPORT_LIB_DVQ_CMD_ID = Ide.findOrCreateCmdID("ut.exportLibDvq");
    private static IdeAction exportLibDvqAction;

    //add category
    static final int ADD_INPUT_CATEGORY = Ide.findOrCreateCmdID("ut.addCategory");
    /**
     * Lookup actions work on the lookup tree: categories are added under the lookup root, data
     * types are added to and removed from a category.
     */
    private static IdeAction addCategoryAction;

    //delete category
    static final int DELETE_INPUT_CATEGORY = Ide.findOrCreateCmdID("ut.delCategory");
    private static IdeAction delCategoryAction;

    //rename category
    static final int RENAME_INPUT_CATEGORY = Ide.findOrCreateCmdID("ut.renameCategory");
    private static IdeAction renCategoryAction;

    //add datatype
    static final int ADD_INPUT_DATATYPE = Ide.findOrCreateCmdID("ut.addDataType");
    private static IdeAction addDatatypeAction;

    //delete datatype
    static final int DELETE_INPUT_DATATYPE = Ide.findOrCreateCmdID("ut.delDataType");
    private static IdeAction delDatatypeAction;

    //open element
    static final int OPEN_ELEMENT_CMD_ID = Ide.findOrCreateCmdID("ut.openElement");
    /**
     * Created separately in createActions with a label taken from the database navigator resources
     * rather than this add-in's bundle.
     */
    private static IdeAction openElementAction;

    /**
     * Builds every action and registers the singleton as its controller. Labels come from the
     * add-in's resource bundle, except delete, which starts blank, and open, which uses the
     * database navigator's text. Runs once, from the first menuWillShow, so actions are not
     * created until the unit-test menu is first shown.
     */
    static void createActions() {
        //add category/datatype
        addCategoryAction = getAction(ADD_INPUT_CATEGORY, UtAddinArb.getString("ADD_CATEGORY"), "");
        // Each getAction call below both creates the action for its command id and attaches the
        // singleton, so a command shown in the menu always reaches handleEvent here.
        addDatatypeAction = getAction(ADD_INPUT_DATATYPE, UtAddinArb.getString("ADD_DATATYPE"), "");

        //refresh
        refreshAction = getAction(REFRESH_FOLDER_CMD_ID, UtAddinArb.getString("REFRESH"), "");

        //export multiple
        exportMultiAction = getAction(EXPORT_MULTIPLE_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //delete
        deleteAction = getAction(DELETE_FOLDER_CMD_ID, "", "");

        //add impl
        addImplAction = getAction(ADD_IMPL_FOLDER_CMD_ID, UtAddinArb.getString("ADD_IMPL"), "");

        //debug impl
        debugImplAction = getAction(DEBUG_IMPL_CMD_ID, UtAddinArb.getString("DEBUG_IMPL"), "");

        //rename impl
        renameImplAction = getAction(RENAME_IMPL_CMD_ID, UtAddinArb.getString("RENAME_IMPL"), "");

        //create test
        createTestAction = getAction(CREATE_TEST_CMD_ID, UtAddinArb.getString("CREATE_TEST"), "");

        //run test
        runTestAction = getAction(RUN_TEST_CMD_ID, UtAddinArb.getString("RUN_TEST"), "");

        //sync test
        syncTestAction = getAction(SYNC_TEST_CMD_ID, UtAddinArb.getString("SYNC_TEST"), "");

        //purge test results
        purgeTestResultsAction = getAction(PURGE_TEST_RESULTS_CMD_ID, UtAddinArb.getString("PURGE_TEST_RESULTS"), "");

        //add suite
        addSuiteAction = getAction(ADD_SUITE_CMD_ID, UtAddinArb.getString("ADD_SUITE"), "");

        //rename suite
        renameSuiteAction = getAction(RENAME_SUITE_CMD_ID, UtAddinArb.getString("RENAME_SUITE"), "");

        //add test
        addTestAction = getAction(ADD_TEST_CMD_ID, UtAddinArb.getString("ADD_TEST"), "");

        //add a nested suite
        addNestedSuiteAction = getAction(ADD_NESTED_SUITE_CMD_ID, UtAddinArb.getString("ADD_NESTED_SUITE"), "");

        //remove a nested suite
        removeNestedSuiteAction = getAction(REMOVE_NESTED_SUITE_CMD_ID, UtAddinArb.getString("REMOVE_NESTED_SUITE"), "");

        //remove test
        removeTestAction = getAction(REMOVE_TEST_CMD_ID, UtAddinArb.getString("REMOVE_TEST"), "");

        //copy test
        copyTestAction = getAction(COPY_TEST_CMD_ID, UtAddinArb.getString("COPY_TEST"), "");

        //rename test
        renameTestAction = getAction(RENAME_TEST_CMD_ID, UtAddinArb.getString("RENAME_TEST"), "");

        //export
        exportTestAction = getAction(EXPORT_TEST_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //export
        exportSuiteAction = getAction(EXPORT_SUITE_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //run suite
        runSuiteAction = getAction(RUN_SUITE_CMD_ID, UtAddinArb.getString("RUN_SUITE"), "");

        //purge results
        purgeSuiteResultsAction = getAction(PURGE_SUITE_RESULTS_CMD_ID, UtAddinArb.getString("PURGE_SUITE_RESULTS"), "");

        //add startup
        addLibStartupAction = getAction(ADD_LIB_STARTUP_CMD_ID, UtAddinArb.getString("ADD_LIB_STARTUP"), "");

        //add teardown
        addLibTeardownAction = getAction(ADD_LIB_TEARDOWN_CMD_ID, UtAddinArb.getString("ADD_LIB_TEARDOWN"), "");

        //add validation
        addLibValidationAction = getAction(ADD_LIB_VALIDATION_CMD_ID, UtAddinArb.getString("ADD_LIB_VALIDATION"), "");

        //add dynamic value query
        addLibDvqAction = getAction(ADD_LIB_DVQ_CMD_ID, UtAddinArb.getString("ADD_LIB_DVQ"), "");

        //delete startup
        deleteLibStartupAction = getAction(DELETE_LIB_STARTUP_CMD_ID, UtAddinArb.getString("DELETE_LIB_STARTUP"), "");

        //delete teardown
        deleteLibTeardownAction = getAction(DELETE_LIB_TEARDOWN_CMD_ID, UtAddinArb.getString("DELETE_LIB_TEARDOWN"), "");

        //delete validation
        deleteLibValidationAction = getAction(DELETE_LIB_VALIDATION_CMD_ID, UtAddinArb.getString("DELETE_LIB_VALIDATION"), "");

        //delete dynamic value query
        deleteLibDvqAction = getAction(DELETE_LIB_DVQ_CMD_ID, UtAddinArb.getString("DELETE_LIB_DVQ"), "");

        //rename startup
        renameLibStartupAction = getAction(RENAME_LIB_STARTUP_CMD_ID, UtAddinArb.getString("RENAME_LIB_STARTUP"), "");

        //rename teardown
        renameLibTeardownAction = getAction(RENAME_LIB_TEARDOWN_CMD_ID, UtAddinArb.getString("RENAME_LIB_TEARDOWN"), "");

        //rename validation
        renameLibValidationAction = getAction(RENAME_LIB_VALIDATION_CMD_ID, UtAddinArb.getString("RENAME_LIB_VALIDATION"), "");

        //rename dynamic value query
        renameLibDvqAction = getAction(RENAME_LIB_DVQ_CMD_ID, UtAddinArb.getString("RENAME_LIB_DVQ"), "");

        //copy startup
        copyLibStartupAction = getAction(COPY_LIB_STARTUP_CMD_ID, UtAddinArb.getString("COPY_LIB_STARTUP"), "");

        //copy teardown
        copyLibTeardownAction = getAction(COPY_LIB_TEARDOWN_CMD_ID, UtAddinArb.getString("COPY_LIB_TEARDOWN"), "");

        //copy validation
        copyLibValidationAction = getAction(COPY_LIB_VALIDATION_CMD_ID, UtAddinArb.getString("COPY_LIB_VALIDATION"), "");

        //copy dynamic value query
        copyLibDvqAction = getAction(COPY_LIB_DVQ_CMD_ID, UtAddinArb.getString("COPY_LIB_DVQ"), "");

        //export
        exportLibStartupAction = getAction(EXPORT_LIB_STARTUP_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //export
        exportLibTeardownAction = getAction(EXPORT_LIB_TEARDOWN_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //export
        exportLibValidationAction = getAction(EXPORT_LIB_VALIDATION_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        //export
        exportLibDvqAction = getAction(EXPORT_LIB_DVQ_CMD_ID, UtAddinArb.getString("EXPORT"), "");

        // The lookup delete and rename actions use their own bundle keys, while the four library
        // exports above share the plain EXPORT label with the test, suite and multiple exports.
        delDatatypeAction = getAction(DELETE_INPUT_DATATYPE, UtAddinArb.getString("DELETE_DATATYPE"), "");
        delCategoryAction = getAction(DELETE_INPUT_CATEGORY, UtAddinArb.getString("DELETE_CATEGORY"), "");
        renCategoryAction = getAction(RENAME_INPUT_CATEGORY, UtAddinArb.getString("RENAME_LOOKUP_CATEGORY"), "");

        // Uses the three-argument IdeAction.get: the menu text has its mnemonic marker stripped
        // for the label, and the same text's mnemonic key code is passed as the third argument.
        // This form does not go through getAction, so the controller is attached on the next line.
        openElementAction = IdeAction.get(OPEN_ELEMENT_CMD_ID,
                                          StringUtils.stripMnemonic(DatabaseNavigatorResources.getString("OPEN_OBJECT_MENU")),
                                          new Integer(StringUtils.getMnemonicKeyCode(DatabaseNavigatorResources.getString("OPEN_OBJECT_MENU"))));
        // Without this, choosing Open would not reach handleEvent.
        openElementAction.addController(getInstance());
    }

    /**
     * Looks up or creates the action for the command id with the given label, the RaptorImage
     * instance and the accessible name, then attaches the singleton so the IDE calls its update
     * and handleEvent for this command.
     */
    private static IdeAction getAction(int cmdId, String label, String accessibleName) {
        IdeAction action =
            IdeAction.get(cmdId, null, label, null, null, RaptorImage.getInstance(), accessibleName, null, true);
        action.addController(getInstance());
        return action;
    }

    /**
     * Declines the default action for every node; opening on click is done by the mouse listener
     * from attachMouseListener instead.
     */
    public boolean handleDefaultAction(Context context) {
        return false;
    }

    /**
     * Nothing to undo: menuWillShow builds the menu items afresh on each display.
     */
    public void menuWillHide(ContextMenu cm) {
    }

    // 20, 82 and 77 are built-in IDE command ids
    public boolean update(IdeAction action, Context context) {
        // Acts only when the context's view is the unit-test navigator; in any other view it
        // returns false so other controllers decide. Command 20 is enabled when the first selected
        // element is a test, impl or suite, and disabled for any other first element or an empty
        // selection. Commands 82 and 77 are disabled in this view. Returning true tells the IDE
        // the state was set here.
        Element[] selection = context.getSelection();
        if (context.getView() instanceof UtNavigatorWindow) {
            if (selection.length > 0) {

                // Only the first element's type counts: a suite followed by a folder still enables
                // command 20, and delete then skips the folder.
                if ((selection[0] instanceof UtTestNode) || (selection[0] instanceof UtTestImplNode) ||
                    (selection[0] instanceof UtSuiteNode)) {
                    if (action.getCommandId() == 20) {
                        action.setEnabled(true);
                        return true;
                    }
                } else {
                    if (action.getCommandId() == 20) {
                        action.setEnabled(false);
                        return true;
                    }
                }
            } else {

                if (action.getCommandId() == 20) {
                    action.setEnabled(false);
                    return true;
                }

            }

            // Reached for every command other than 20, whether or not anything is selected.
            if (action.getCommandId() == 82) {
                action.setEnabled(false);
                return true;
            }
            if (action.getCommandId() == 77) {
                action.setEnabled(false);
                return true;
            }
        }

        // Outside this navigator, or for any other command id, the action's state is left to the
        // IDE.
        return false;
    }


    /**
     * Fills the context menu for the current selection in the unit-test navigator and does nothing
     * for other views. Multi-selections and empty selections get a short fixed menu; a single
     * selection gets Open if allowed, Refresh on folders, and one group of node-specific actions.
     */
    public void menuWillShow(ContextMenu cm) {
        // Creating the actions here rather than at class load means the bundle strings are read
        // only when the menu is first used.
        if (!_actionsMade) {
            createActions();
            _actionsMade = true;
        }
        Context context = cm.getContext();

        Element[] selection = context.getSelection();
        if (context.getView() instanceof UtNavigatorWindow) {
            //clear out existing stuff
            boolean export = true;
            // Covers both empty and multiple selections. The IDE's New item is removed and Refresh
            // is added, plus Export when every selected element is a test, suite or library
            // element. An empty selection leaves export true after a loop with no iterations, so
            // it gets both items too.
            if (selection.length != 1) {
                NavigatorConstants.removeNewMenuItem(cm);
                for (Element element : selection) {
                    // Stops scanning at the first element that cannot be exported, since one such
                    // element is enough to drop the Export item.
                    if (!export) {
                        break;
                    } else {
                        if (!((element instanceof UtTestNode) || (element instanceof UtSuiteNode) ||
                              (element instanceof UtStartupElement) || (element instanceof UtTeardownElement) ||
                              (element instanceof UtValidationElement) ||
                              (element instanceof UtDynamicValueQueryElement))) {
                            export = false;
                        }
                    }
                }
                if (export) {
                    cm.add(cm.createMenuItem(refreshAction));
                    cm.add(cm.createMenuItem(exportMultiAction));
                    // Returning here keeps the single-selection items below off a multi-selection
                    // menu.
                    return;
                } else {
                    cm.add(cm.createMenuItem(refreshAction));
                    return;
                }
            }
            // From here exactly one element is selected, so selection[0] is the whole selection.
            NavigatorConstants.removeNewMenuItem(cm);
            // Open appears only when canOpenElement agrees. For a test with no implementations
            // that call also expands the test's node in the navigator, so building the menu can
            // change the tree.
            if (selection[0] instanceof UtDefaultElement) {
                if (canOpenElement((UtDefaultElement)selection[0])) {
                    cm.add(cm.createMenuItem(openElementAction));
                }
            }

            // Folders and the root get Refresh in addition to any folder-specific item added by
            // the chain below.
            if ((selection[0] instanceof UtDefaultFolder) || (selection[0] instanceof RootFolder)) {
                cm.add(cm.createMenuItem(refreshAction));
            }

            // At most one branch of this chain runs, chosen by the selected node's class, and it
            // adds that node type's group of actions.
            if (selection[0] instanceof UtTestFolder) {
                cm.add(cm.createMenuItem(createTestAction));
            } else if (selection[0] instanceof UtTestNode) {
                UtTestNode node = (UtTestNode)selection[0];
                // The shared delete action is given test-specific text here; the same action
                // appears as DELETE_IMPL and DELETE_SUITE text on other node types.
                JMenuItem deleteItem = cm.createMenuItem(deleteAction);
                deleteItem.setText(UtAddinArb.getString("DELETE_TEST"));
                cm.add(deleteItem);
                cm.add(cm.createMenuItem(renameTestAction));
                cm.add(cm.createMenuItem(copyTestAction));
                cm.add(cm.createMenuItem(addImplAction));
                JMenuItem runItem = cm.createMenuItem(runTestAction);
                // Queried each time the menu opens. For example, a test with 0 implementations
                // shows Run greyed out, while 1 or more enables it.
                int impCount = UtUtils.getTestImplCount(node.getId());
                runItem.setEnabled(impCount > 0);
                cm.add(runItem);
                cm.add(cm.createMenuItem(purgeTestResultsAction));
                cm.add(cm.createMenuItem(syncTestAction));
                cm.add(cm.createMenuItem(exportTestAction));
            } else if (selection[0] instanceof UtTestImplNode) {
                JMenuItem deleteImpl = cm.createMenuItem(deleteAction);
                deleteImpl.setText(UtAddinArb.getString("DELETE_IMPL"));
                cm.add(deleteImpl);
                cm.add(cm.createMenuItem(renameImplAction));
                cm.add(cm.createMenuItem(debugImplAction));
            } else if (selection[0] instanceof UtSuiteFolder) {
                cm.add(cm.createMenuItem(addSuiteAction));
            } else if (selection[0] instanceof UtLookupRootFolder) {
                cm.add(cm.createMenuItem(addCategoryAction));
            } else if (selection[0] instanceof UtLookupCategoryFolder) {
                // A category offers delete, add data type and rename; the data types inside it
                // offer only delete.
                cm.add(cm.createMenuItem(delCategoryAction));
                cm.add(cm.createMenuItem(addDatatypeAction));
                cm.add(cm.createMenuItem(renCategoryAction));
            } else if (selection[0] instanceof UtLookupNode) {
                cm.add(cm.createMenuItem(delDatatypeAction));
            } else if (selection[0] instanceof UtSuiteNode) {
                JMenuItem deleteItem = cm.createMenuItem(deleteAction);
                deleteItem.setText(UtAddinArb.getString("DELETE_SUITE"));
                cm.add(deleteItem);
                cm.add(cm.createMenuItem(renameSuiteAction));
                cm.add(cm.createMenuItem(runSuiteAction));
                cm.add(cm.createMenuItem(purgeSuiteResultsAction));
                cm.add(cm.createMenuItem(exportSuiteAction));
            } else if (selection[0] instanceof UtNestedSuitesFolder) {
                cm.add(cm.createMenuItem(addNestedSuiteAction));
            } else if (selection[0] instanceof UtSuiteTestsFolder) {
                cm.add(cm.createMenuItem(addTestAction));
            } else if (selection[0] instanceof UtSuiteTestNode) {
                cm.add(cm.createMenuItem(removeTestAction));
            } else if (selection[0] instanceof UtNestedSuiteNode) {
                cm.add(cm.createMenuItem(removeNestedSuiteAction));
            } else if (selection[0] instanceof UtStartupsFolder) {
                cm.add(cm.createMenuItem(addLibStartupAction));
            } else if (selection[0] instanceof UtTeardownsFolder) {
                cm.add(cm.createMenuItem(addLibTeardownAction));
            } else if (selection[0] instanceof UtValidationsFolder) {
                cm.add(cm.createMenuItem(addLibValidationAction));
            } else if (selection[0] instanceof UtDynamicValueQueriesFolder) {
                cm.add(cm.createMenuItem(addLibDvqAction));
            } else if (selection[0] instanceof UtStartupElement) {
                // The four library kinds (startup, teardown, validation, dynamic value query) each
                // get delete, rename, copy and export in the same order, each bound to its own
                // command so handleEvent knows the kind.
                cm.add(cm.createMenuItem(deleteLibStartupAction));
                cm.add(cm.createMenuItem(renameLibStartupAction));
                cm.add(cm.createMenuItem(copyLibStartupAction));
                cm.add(cm.createMenuItem(exportLibStartupAction));
            } else if (selection[0] instanceof UtTeardownElement) {
                cm.add(cm.createMenuItem(deleteLibTeardownAction));
                cm.add(cm.createMenuItem(renameLibTeardownAction));
                cm.add(cm.createMenuItem(copyLibTeardownAction));
                cm.add(cm.createMenuItem(exportLibTeardownAction));
            } else if (selection[0] instanceof UtValidationElement) {
                cm.add(cm.createMenuItem(deleteLibValidationAction));
                cm.add(cm.createMenuItem(renameLibValidationAction));
                cm.add(cm.createMenuItem(copyLibValidationAction));
                cm.add(cm.createMenuItem(exportLibValidationAction));
            } else if (selection[0] instanceof UtDynamicValueQueryElement) {
                cm.add(cm.createMenuItem(deleteLibDvqAction));
                cm.add(cm.createMenuItem(renameLibDvqAction));
                cm.add(cm.createMenuItem(copyLibDvqAction));
                cm.add(cm.createMenuItem(exportLibDvqAction));
            }
        }
    }

    /**
     * Runs each selected test through run(). The flag is raised only for the duration of each
     * call, so editorIsEditing matches any open editor of that test whatever implementation it
     * shows, and the flag is lowered again before the next test.
     */
    private void runTest(Context context) {
        Element[] selection = context.getSelection();
        for (Element element : selection) {
            if (element instanceof UtTestNode) {
                _editorIsEditingDisableExactTestImplMatch = true;
                run((UtTestNode)element);
                _editorIsEditingDisableExactTestImplMatch = false;
            }
        }
    }

    /**
     * Casts the first element directly; the menu offers sync only on a single test node.
     */
    private void syncTest(Context context) {
        Element[] selection = context.getSelection();
        SyncTestWizMain.launch(((UtTestNode)selection[0]).getId());
    }

    /**
     * Hands the one selected test id to the purge dialog, which owns the confirmation and
     * deletion.
     */
    private void purgeTestResults(Context context) {
        Element[] selection = context.getSelection();
        PurgeResultsDialog.purgeTest(((UtTestNode)selection[0]).getId());

    }

    /**
     * Same as purgeTestResults, keyed by the selected suite id.
     */
    private void purgeSuiteResults(Context context) {
        Element[] selection = context.getSelection();
        PurgeResultsDialog.purgeSuite(((UtSuiteNode)selection[0]).getId());

    }

    /**
     * Opens the element's editor, or reuses one, and triggers that editor's own run action.
     * Nothing happens when canOpenElement refuses, when openElement yields no editor (for example,
     * a test whose connection could not be resolved), or when the editor has no run action. An
     * exception from the run action is logged at WARNING and not shown to the user.
     */
    private void run(UtDefaultElement element) {
        if (canOpenElement(element)) {
            UtEditor editor = openElement(element, false);
            if (null == editor)
                return;
            IdeAction action = editor.getRunAction();
            if (null != action) {
                try {
                    action.performAction();
                } catch (Exception e) {
                    log(e);
                }
            }
        }
    }

    /**
     * Launches the create-test wizard with no preset, then reloads the selected folder once launch
     * returns so a new test shows up.
     */
    private void createTest(Context context) {
        CreateWizMain.launch(null);
        refreshTreeNode(context);
    }

    /**
     * Runs every selected suite in turn; non-suite elements in the selection are skipped. Unlike
     * runTest, exact implementation matching stays in force.
     */
    private void runSuite(Context context) {
        Element[] selection = context.getSelection();
        for (Element element : selection) {
            if (element instanceof UtSuiteNode) {
                run((UtSuiteNode)element);
            }
        }
    }

    /**
     * For each selected implementation, resolves its stored connection name through
     * verifyDataConnectionQualName, which may substitute the data-type connection or return null
     * after an error dialog; null skips that implementation. A runner connection is then opened
     * for the name, and when one is returned a debugger starts on a freshly loaded UtTestImpl.
     */
    private void debugImpl(Context context) {
        Element[] selection = context.getSelection();
        for (Element element : selection) {
            if (element instanceof UtTestImplNode) {
                String connName = verifyDataConnectionQualName(UtUtils.getTestImplConnectionName(((UtTestImplNode)element).getId()));
                if (connName == null)
                    continue;
                Connection conn = UtUtils.getRunnerConnection(connName);
                if (null != conn)
                    new Debugger(conn).debugImpl(new UtTestImpl(((UtTestImplNode)element).getId()));
            }

        }
    }


    /**
     * Asks for a new name prefilled with the current one, stores it with the renameImpl query
     * keyed by the implementation id, then renames the tree node and reloads its parent folder.
     */
    private void renameImpl(Context context) {
        Element[] selection = context.getSelection();
        UtTestImplNode node = (UtTestImplNode)selection[0];
        UtTestImpl impl = new UtTestImpl(node.getId());
        String implName =
                getImplName(UtAddinArb.getString("RENAME_IMPL_TITLE"), impl.getName(), impl.getUtId());
        // Cancel returns null from getImplName, and nothing is changed.
        if (implName == null) {
            return;
        }
        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        // The repository connection is shared, so the update runs only while the lock is held. The
        // finally block releases it even when the query or commit throws. When the lock cannot be
        // taken nothing is written, yet the node is still renamed below.
        if (Connections.getInstance().lock(conn)) {

            try {
                DBUtil du = DBUtil.getInstance(conn);
                // Makes SQL failures surface here as exceptions, so the catch logs them at SEVERE.
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("renameImpl");

                binds.put("ID", impl.getUtiId());
                binds.put("NAME", implName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        // The node name is set directly so the tree shows the new name right after the parent
        // refresh.
        node.setName(implName);
        refreshParentTreeNode(context);

        // Now repopulate any opened editors with the new values
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtSuiteEditor) {
                UtSuiteEditor testEditor = (UtSuiteEditor)editor;
                if (testEditor.getElementId().equals(impl.getUtId())) {
                    UtTestEditorNode tenode = (UtTestEditorNode)testEditor.getContext().getNode();
                    tenode.setViewedObject(node);
                }
            }
        }

        return;

    }

    /**
     * Refreshes the single selected tree node in the navigator's explorer, then resets the root
     * folder if that is what is selected. When the context has no single tree node, the explorer
     * refresh is skipped and only the root check runs.
     */
    private void refreshNode(Context context) {
        TNode nodes = ExplorerContext.getSingleTNode(context);
        if (null != nodes) {
            View view = context.getView();
            if (view instanceof NavigatorWindow) {
                ((NavigatorWindow)view).getTreeExplorer().refresh(nodes);
            }
        }

        Element[] selection = context.getSelection();
        if (selection.length > 0) {
            if (selection[0] instanceof RootFolder) {
                RootFolder root = (RootFolder)selection[0];
                root.reset();
            }
        }

    }


    /**
     * Asks once for confirmation, then removes each selected test, implementation or suite; other
     * element types in the selection are ignored. Each removal ends by refreshing the selection's
     * parent folder, so a multi-selection fires one refresh per removed element.
     */
    private void delete(Context context) {
        if (!MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE"),
                                   UtAddinArb.getString("DELETE_TITLE"), null, true))
            return;
        Element[] selection = context.getSelection();
        for (Element element : selection) {
            if (element instanceof UtTestNode) {
                UtTestNode node = (UtTestNode)element;
                deleteNode(context, node);

            } else if (element instanceof UtTestImplNode) {
                deleteImpl(context, (UtTestImplNode)element);
            } else if (element instanceof UtSuiteNode) {
                deleteSuite(context, (UtSuiteNode)element);
            }
        }

    }

    /**
     * Deletes the suite in the repository first, then closes any suite editor whose element id is
     * the suite id, then reloads the parent folder.
     */
    private void deleteSuite(Context context, UtSuiteNode node) {
        UtUtils.deleteSuite(node.getId());
        //close any open editors
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtSuiteEditor) {
                UtSuiteEditor testEditor = (UtSuiteEditor)editor;
                if (testEditor.getElementId().equals(node.getId())) {
                    // Each matching editor is closed in its own call with a one-element list.
                    List<Editor> close = new ArrayList<Editor>();
                    close.add(testEditor);
                    EditorManager.getEditorManager().closeEditors(close);
                }
            }
        }
        refreshParentTreeNode(context);

    }

    /**
     * Matches editors by test id, so deleting a test closes every open editor of that test,
     * whichever implementation it shows.
     */
    private void deleteNode(Context context, UtTestNode node) {
        UtUtils.deleteTest(node.getId());
        //close any open editors for this test node
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtTestEditor) {
                UtTestEditor testEditor = (UtTestEditor)editor;
                if (testEditor.getUtId().equals(node.getId())) {
                    List<Editor> close = new ArrayList<Editor>();
                    close.add(testEditor);
                    EditorManager.getEditorManager().closeEditors(close);
                }
            }
        }
        refreshParentTreeNode(context);
    }

    /**
     * Matches editors by implementation id, so only editors showing this implementation close;
     * other editors of the same test stay open.
     */
    private void deleteImpl(Context context, UtTestImplNode node) {
        UtUtils.deleteTestImpl(node.getId());
        //close any open editors for this test impl
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtTestEditor) {
                UtTestEditor testEditor = (UtTestEditor)editor;
                if (testEditor.getUtiId().equals(node.getId())) {
                    List<Editor> close = new ArrayList<Editor>();
                    close.add(testEditor);
                    EditorManager.getEditorManager().closeEditors(close);
                }
            }
        }
        refreshParentTreeNode(context);
    }

    /**
     * Proposes the test's next implementation name, creates the implementation on the loaded
     * UtTest and saves it. A failed save is swallowed, and the folder is reloaded whether or not
     * anything was added.
     */
    private void addImpl(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtTestNode) {
            UtTest test = new UtTest(((UtTestNode)selection[0]).getId());
            String implName = getImplName(UtAddinArb.getString("IMPL_TITLE"), test.getNextImplName(), test.getId());
            if (implName != null) {
                //create and save
                test.createTestImpl(implName, null, null);
                try {
                    test.save(false);
                } catch (ObjectUpdateException e) {
                    ignore(e);
                }
            }
        }
        refreshTreeNode(context);
    }

    //ask for a name for an impl
    private String getImplName(String title, String defaultName, String testId) {

        // Shows a one-field modal dialog. On OK, a blank name or a name this test already uses
        // shows an error and reopens the dialog by recursion, prefilled with what was typed; on
        // cancel it returns null. The name is returned untrimmed, but blank is judged after
        // trimming: for example "  " gives the EMPTY_NAME error and a new dialog containing "  ".
        JPanel panel = new JPanel(new GridBagLayout());

        // Stays null, so the text field receives the initial focus in every name dialog of this
        // class.
        JComponent focus = null;
        JTextField source = new JTextField(defaultName);

        // Label in column 0 at its natural size; the field in column 1 has weight 1.0 and
        // HORIZONTAL fill, so it takes all the extra width.
        panel.add(new JLabel(UtAddinArb.getString("IMPL_NAME_LABEL")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        // The help page is chosen by comparing the title: the add title gets the
        // add-implementation page, any other title the rename page.
        if (title.equals(UtAddinArb.getString("IMPL_TITLE")))
            HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_impl_dialog_html");
        else
            HelpSystem.getHelpSystem().registerTopic(panel, "f1_rename_impl_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);
        if (runDialog == true) {
            if (source.getText().trim().equals("")) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("EMPTY_NAME"),
                                    UtAddinArb.getString("EMPTY_NAME_TITLE"), null);
                return getImplName(title, source.getText(), testId);
            } else if (UtUtils.isImplNameUsed(source.getText(), testId)) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getImplName(title, source.getText(), testId);
            } else {
                return source.getText();
            }
        } else {
          return null;
        }
    }

    //get a suite name
    private String getSuiteName(String title, String defaultName) {
        // Same dialog pattern for suites; a null default becomes "NEW SUITE". The text is trimmed
        // before the blank and duplicate checks and returned trimmed, for example " Smoke "
        // returns "Smoke". On a retry the untrimmed text is refilled.
        JPanel panel = new JPanel(new GridBagLayout());

        JComponent focus = null;
        JTextField source;
        if (defaultName == null) {
            source = new JTextField("NEW SUITE");
        } else {
            source = new JTextField(defaultName);
        }

        panel.add(new JLabel(UtAddinArb.getString("SUITE_LABEL")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_suite_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);
        if (runDialog == true) {
            String newName = source.getText().trim();
            if (newName.equals("")) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("EMPTY_NAME"),
                                    UtAddinArb.getString("EMPTY_NAME_TITLE"), null);
                return getSuiteName(title, source.getText());
            } else if (UtUtils.isSuiteNameUsed(newName)) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getSuiteName(title, source.getText());
            } else {
                return newName;
            }
        } else {
          return null;
        }
    }

    //get a category name
    private String getCategoryName(String title, String defaultName) {
        // Same pattern for lookup categories, but the duplicate check comes before the blank
        // check, so a blank entry is first looked up by isCategoryNameUsed. The trimmed text is
        // returned.
        JPanel panel = new JPanel(new GridBagLayout());

        JComponent focus = null;
        JTextField source;

        source = new JTextField(defaultName);

        panel.add(new JLabel(UtAddinArb.getString("CATEGORY_LABEL")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_category_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);
        if (runDialog == true) {
            String newName = source.getText().trim();
            if (UtUtils.isCategoryNameUsed(newName)) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getCategoryName(title, source.getText());
            } else if (source.getText().trim().equals("")) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("NULL_CATEGORY"),
                                    UtAddinArb.getString("NULL_CATEGORY"), null);
                return getCategoryName(title, source.getText());
            } else {
                return source.getText().trim();
            }
        } else {
          return null;
        }
    }

    //get a datatype name
    private PairElement getDatatypeName(String defaultName, String catId) {
        // Offers only the data types the category does not yet have: the full list from
        // getDataTypePairs minus every pair whose name matches an existing entry of the category.
        // For example, all = {NUMBER, DATE} with the category holding {DATE} shows only NUMBER.
        // Returns the chosen pair, or null on cancel.
        JPanel panel = new JPanel(new GridBagLayout());

        JComponent focus = null;
        String title = UtAddinArb.getString("DATATYPE_TITLE");

        ArrayList<PairElement> datatypes = UtUtils.getDataTypePairs();
        ArrayList<PairElement> cur = UtUtils.getLookupDataTypePairs(UtUtils.getLookupCategoryPair(catId), null);
        // Removes from a clone so the nested loop keeps iterating the original list unchanged;
        // removing from it during iteration would throw.
        ArrayList<PairElement> allowable = (ArrayList<PairElement>)datatypes.clone();
        for (PairElement curElement : cur) {
            for (PairElement element : datatypes) {
                if (curElement.getName().equals(element.getName())) {
                    allowable.remove(element);
                }
            }
        }

        // The combo holds PairElement objects, so getSelectedItem below returns a pair, not a
        // string.
        JComboBox source = new JComboBox(allowable.toArray());
        UiUtils.nameForQA(source, "DataType");
        // A non-editable combo keeps its selection unless the given object is one of its items;
        // addDatatype passes null, so the first allowable type stays selected.
        if (defaultName != null) {
            source.setSelectedItem(defaultName);
        }

        panel.add(new JLabel(UtAddinArb.getString("DATATYPE")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_datatype_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);

        if (runDialog == true) {
            // Rechecks the chosen type against the repository by name and reopens the dialog on a
            // match.
            if (UtUtils.isDatatypeNameUsed(((PairElement)source.getSelectedItem()).getName(), catId)) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getDatatypeName((String)source.getSelectedItem(), catId);
            } else {
                return (PairElement)source.getSelectedItem();
            }
        } else {
          return null;
        }
    }

    //get a name for a library item
    private String getLibItemName(String title, String label, String defaultName, ICodeHook hook) {
        // Same pattern for library items, with the label supplied by the caller. A null default
        // becomes "NEW ITEM". Uniqueness is checked per code-hook kind through isLibNameUsed, and
        // the trimmed name is returned.
        JPanel panel = new JPanel(new GridBagLayout());

        JComponent focus = null;
        JTextField source;
        if (defaultName == null) {
            source = new JTextField("NEW ITEM");
        } else {
            source = new JTextField(defaultName);
        }

        panel.add(new JLabel(label),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_add_lib_item_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);
        if (runDialog == true) {
            String newName = source.getText().trim();
            if (newName.equals("")) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("EMPTY_NAME"),
                                    UtAddinArb.getString("EMPTY_NAME_TITLE"), null);
                return getLibItemName(title, label, source.getText(), hook);
            } else if (UtUtils.isLibNameUsed(hook, newName)) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getLibItemName(title, label, source.getText(), hook);
            } else {
                return newName;
            }
        } else {
          return null;
        }
    }

    //get a name for a test (copying or renaming a test)
    private String getTestName(String title, String defaultName) {

        // Same pattern for test names when copying or renaming. A null default gives an empty
        // field. Blank is judged after trimming, but the duplicate check and the returned value
        // use the text as typed.
        JPanel panel = new JPanel(new GridBagLayout());

        JComponent focus = null;
        JTextField source;
        if (defaultName == null) {
            source = new JTextField();
        } else {
            source = new JTextField(defaultName);
        }

        panel.add(new JLabel(UtAddinArb.getString("TEST_COPY_LABEL")),
                  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                         new Insets(1, 1, 0, 0), 0, 0));
        panel.add(source,
                  new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                         new Insets(1, 1, 0, 0), 0, 0));
        HelpSystem.getHelpSystem().registerTopic(panel, "f1_copy_test_dialog_html");
        boolean runDialog = OnePageWizardDialogFactory.runDialog(panel, (focus == null) ? source : focus, title);
        if (runDialog == true) {
            if (source.getText().trim().equals("")) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("EMPTY_NAME"),
                                    UtAddinArb.getString("EMPTY_NAME_TITLE"), null);
                return getTestName(title, source.getText());
            } else if (UtUtils.isTestNameUsed(source.getText())) {
                MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("DUPLICATE_TEST"),
                                    UtAddinArb.getString("DUPLICATE_TITLE"), null);
                return getTestName(title, source.getText());
            } else {
                return source.getText();
            }
        } else {
          return null;
        }
    }

    /**
     * Proposes COPY_PREFIX, a space and the original name, then runs the copyTest query with the
     * old test id and the new name; the copy itself is made by that query alone, and nothing is
     * built in memory here.
     */
    private void copyTest(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtTestNode) {
            String oldUtId = ((UtTestNode)selection[0]).getId();
            String newName =
                getTestName(UtAddinArb.getString("TEST_COPY_TITLE"),
                            UtAddinArb.getString("COPY_PREFIX") + " " + ((UtTestNode)selection[0]).getName());
            // Cancel leaves the repository and the tree untouched.
            if (newName == null) {
                return;
            }
            //copy it
            Map binds = new HashMap<String, Object>();
            Connection conn = UtAddin.getRepositoryManager().getConnection();
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil du = DBUtil.getInstance(conn);
                    du.setRaiseError(true);
                    String sql = UtUtils.getQuery("copyTest");

                    binds.put("OLD_UT_ID", oldUtId);
                    binds.put("NEW_NAME", newName);

                    du.executeUpdate(sql, binds);
                    conn.commit();
                } catch (Exception e) {
                    log(e, Level.SEVERE);
                } finally {
                    Connections.getInstance().unlock(conn);
                }
            }

            // The new test sits beside the original, so its parent folder is reloaded.
            refreshParentTreeNode(context);
        }
    }

    /**
     * Renames the selected test with the renameTest query keyed by the test id, renames the tree
     * node, reloads the parent folder, and points each open editor of that test at the renamed
     * node.
     */
    private void renameTest(Context context) {
        Element[] selection = context.getSelection();
        UtTestNode node = (UtTestNode)selection[0];
        UtTest test = new UtTest(node.getId());
        String testName = getTestName(UtAddinArb.getString("RENAME_TEST_TITLE"), test.getTestName());
        if (testName == null) {
            return;
        }
        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("renameTest");

                binds.put("ID", test.getId());
                binds.put("NAME", testName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        node.setName(testName);
        refreshParentTreeNode(context);

        // Now repopulate any opened editors with the new values
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtTestEditor) {
                UtTestEditor testEditor = (UtTestEditor)editor;
                // Test editors are matched on their test id, so every open implementation view of
                // the test follows the rename.
                if (testEditor.getUtId().equals(test.getId())) {
                    UtTestEditorNode tenode = (UtTestEditorNode)testEditor.getContext().getNode();
                    tenode.setViewedObject(node);
                }
            }
        }

        return;
    }

    /**
     * Opens the output writer on the calling thread, named after the test, before the task starts;
     * the task then only writes. When getExportFileWriter returns null the task does nothing and
     * sets no message. Otherwise it shows a wait cursor, exports by test id, closes the manager,
     * restores the cursor and reports the names collected by the listener. Any exception sets
     * EXPORT_FAILED and is logged at WARNING.
     */
    private void exportTest(Context context) {
        Element[] selection = context.getSelection();
        UtTestNode node = (UtTestNode)selection[0];
        final String id = ((UtTestNode)selection[0]).getId();
        final Writer writer = UtUtils.getExportFileWriter(node.getName());
        // Built with the MODAL_OPTIONAL run mode and started through the repository manager's
        // runTask at the end of the method.
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            // The previous cursor is saved first and restored in the outer
                            // finally, so it comes back even when the export throws.
                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportTestById(id, exportListener);
                                } finally {
                                    // Closing in an inner finally releases the writer even on a
                                    // failed export; the outer catch then still reports the
                                    // failure.
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            // The message lists each exported name on its own line, as built by
                            // ExportListenerImpl.getObjectList.
                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);
    }

    /**
     * Same task pattern as exportTest, keyed by the suite id and naming the file after the suite.
     */
    private void exportSuite(Context context) {
        Element[] selection = context.getSelection();
        UtSuiteNode node = (UtSuiteNode)selection[0];
        final String id = ((UtSuiteNode)selection[0]).getId();
        final Writer writer = UtUtils.getExportFileWriter(node.getName());
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportSuiteById(id, exportListener);
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);
    }

    /**
     * Exports all selected items into one file whose writer is named from "UtExport". Unlike the
     * single exports it exports by name, not by id, and elements of other types in the stored
     * selection are skipped. The selection is kept in the els field, where the task reads it.
     */
    private void exportMultiple(Context context) {
        els = context.getSelection();
        final Writer writer = UtUtils.getExportFileWriter("UtExport");
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    // Each element is exported through the ExportManager call for
                                    // its kind, all into the same writer, so one file holds the
                                    // whole selection.
                                    for (Element element : els) {
                                        if (element instanceof UtTestNode) {
                                            exportManager.exportTest(((UtTestNode)element).getName(), exportListener);
                                        } else if (element instanceof UtSuiteNode) {
                                            exportManager.exportSuite(((UtSuiteNode)element).getName(), exportListener);
                                        } else if (element instanceof UtStartupElement) {
                                            exportManager.exportLibStartup(((UtStartupElement)element).getName(),
                                                                           exportListener);
                                        } else if (element instanceof UtTeardownElement) {
                                            exportManager.exportLibTeardown(((UtTeardownElement)element).getName(),
                                                                            exportListener);
                                        } else if (element instanceof UtValidationElement) {
                                            exportManager.exportLibValidation(((UtValidationElement)element).getName(),
                                                                              exportListener);
                                        } else if (element instanceof UtDynamicValueQueryElement) {
                                            exportManager.exportLibDynamicValueQuery(((UtDynamicValueQueryElement)element).getName(),
                                                                                     exportListener);
                                        }
                                    }
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);
    }

    /**
     * Collects the names of exported objects in a TreeSet, so the report is sorted and lists a
     * name once even if the export manager reports it twice.
     */
    static class ExportListenerImpl implements ExportListener {

        private TreeSet<String> objectNames = new TreeSet<String>();

        public void onExportTest(UtTest test) {
            objectNames.add(test.getTestName());
        }

        public void onExportSuite(UtSuite suite) {
            objectNames.add(suite.getSuiteName());
        }

        public void onExportLibraryItem(UtLibraryItem libraryItem) {
            objectNames.add(libraryItem.getRef().getName());
        }

        /**
         * Puts each name on its own indented line, for example {A, B} gives "\n  A\n  B"; an empty
         * set gives the empty string.
         */
        String getObjectList() {
            StringBuffer sb = new StringBuffer();
            for (String name : objectNames) {
                sb.append("\n  ");
                sb.append(name);
            }
            return sb.toString();
        }

    }

    /**
     * Renames the selected suite with the renameSuite query keyed by the suite's sid, renames the
     * node, reloads the parent, and points each open editor of that suite at the renamed node.
     */
    private void renameSuite(Context context) {
        Element[] selection = context.getSelection();
        UtSuiteNode node = (UtSuiteNode)selection[0];
        UtSuite suite = new UtSuite(node.getId());
        String suiteName = getSuiteName(UtAddinArb.getString("RENAME_SUITE_TITLE"), suite.getSuiteName());
        if (suiteName == null) {
            return;
        }
        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("renameSuite");

                binds.put("ID", suite.getSid());
                binds.put("NAME", suiteName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        node.setName(suiteName);
        refreshParentTreeNode(context);

        // Now repopulate any opened editors with the new values
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtSuiteEditor) {
                UtSuiteEditor testEditor = (UtSuiteEditor)editor;
                if (testEditor.getElementId().equals(suite.getSid())) {
                    UtSuiteEditorNode tenode = (UtSuiteEditorNode)testEditor.getContext().getNode();
                    tenode.setViewedObject(node);
                }
            }
        }

        return;
    }

    /**
     * Renames a lookup category with the renameLookupCategory query, and on success also stores
     * the new id and name pair under LOOKUP_CATEGORY in UtConfig. Then the folder is renamed, its
     * parent reloaded, and each open lookup editor whose node belongs to this category gets the
     * new category name.
     */
    private void renameLookupCategory(Context context) {
        Element[] selection = context.getSelection();
        UtLookupCategoryFolder folder = (UtLookupCategoryFolder)selection[0];
        String catName = getCategoryName(UtAddinArb.getString("RENAME_CATEGORY_TITLE"), folder.getName());
        if (catName == null) {
            return;
        }
        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("renameLookupCategory");

                binds.put("ID", folder.getId());
                binds.put("NAME", catName);

                du.executeUpdate(sql, binds);
                conn.commit();


                // Inside the try after the commit, so the config only changes once the repository
                // update has succeeded.
                final PairElement pair = new PairElement(folder.getId(), catName);
                UtConfig.getInstance().setPairElement("LOOKUP_CATEGORY", pair);

            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        folder.setName(catName);
        refreshParentTreeNode(context);

        // Now repopulate any opened editors with the new values
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtLookupEditor) {
                UtLookupEditor testEditor = (UtLookupEditor)editor;
                // The category is found through the editor node's element, since lookup editors
                // store the category on the node rather than on the editor.
                UtLookupNode node = (UtLookupNode)((UtLookupEditorNode)testEditor.getContext().getNode()).getElement();
                if (node.getCatId().equals(folder.getId())) {
                    UtLookupEditorNode tenode = (UtLookupEditorNode)testEditor.getContext().getNode();
                    ((UtLookupNode)tenode.getElement()).setCategory(catName);
                    node.setCategory(catName);
                    tenode.setViewedObject(node);
                }
            }
        }

        return;
    }

    /**
     * The default name is numbered one past the current suite count, for example 3 suites gives
     * NEW_SUITE_NAME formatted with 4. If that name is taken, getSuiteName's duplicate check makes
     * the user choose another.
     */
    private void addSuite(Context context) {
        int suiteCount = UtUtils.getSuiteCount();
        suiteCount++;
        String defaultName = UtAddinArb.format("NEW_SUITE_NAME", suiteCount);
        String suiteName = getSuiteName(UtAddinArb.getString("SUITE_TITLE"), defaultName);
        if (suiteName == null) {
            return;
        }

        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("mergeSuite");

                // A random UUID becomes the new suite's id, and coverage is stored as the string
                // "0".
                binds.put("UT_SID", UUID.randomUUID().toString());
                binds.put("COVERAGE", "0");
                binds.put("NAME", suiteName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        refreshTreeNode(context);

    }

    /**
     * Same as addSuite for lookup categories: the default is numbered one past the category count,
     * and a random UUID becomes the id.
     */
    private void addCategory(Context context) {
        int categoryCount = UtUtils.getLookupCategoryCount();
        categoryCount++;
        String defaultName = UtAddinArb.format("NEW_LOOKUP_CATEGORY_NAME", categoryCount);
        String catName = getCategoryName(UtAddinArb.getString("CATEGORY_TITLE"), defaultName);
        if (catName == null) {
            return;
        }

        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery("mergeLookupCategory");

                binds.put("ID", UUID.randomUUID().toString());
                binds.put("NAME", catName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        refreshTreeNode(context);

    }

    /**
     * Adds a data type to the selected category. The type is picked through getDatatypeName from
     * those the category lacks; each chosen pair is written with the mergeLookupDatatype query and
     * the category folder is reloaded.
     */
    private void addDatatype(Context context) {
        UtLookupCategoryFolder folder = (UtLookupCategoryFolder)context.getSelection()[0];

        String defaultName = null;

        ArrayList<PairElement> datatypes = null;
        if (null != defaultName) {
            ArrayList<PairElement> all = UtUtils.getDataTypePairs();
            ArrayList<PairElement> cur = UtUtils.getLookupDataTypePairs(UtUtils.getLookupCategoryPair(folder.getId()), null);
            datatypes = (ArrayList<PairElement>)all.clone();
            StringBuilder allowable = new StringBuilder();
            for (PairElement pair2 : all)
                allowable.append(pair2.getName()).append(", ").append(pair2.getID()).append('\n');
            if (null == allowable.toString()) {

            }

            for (PairElement curElement : cur) {
                for (PairElement element : all) {
                    if (curElement.getName().equals(element.getName())) {
                        datatypes.remove(element);
                    }
                }
            }
        } else {

            // Cancel returns null, and nothing is written.
            PairElement datatypeName = getDatatypeName(null, folder.getId());
            if (datatypeName == null)
                return;
            datatypes = new ArrayList<PairElement>(1);
            datatypes.add(datatypeName);

        }

        // Each pair is written in its own locked update and commit with a fresh UUID, the category
        // id and the type's id and name.
        for (PairElement datatypePair : datatypes) {

            Map binds = new HashMap<String, Object>();
            Connection conn = UtAddin.getRepositoryManager().getConnection();
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil du = DBUtil.getInstance(conn);
                    du.setRaiseError(true);
                    String sql = UtUtils.getQuery("mergeLookupDatatype");

                    binds.put("ID", UUID.randomUUID().toString());
                    binds.put("CAT_ID", folder.getId());
                    binds.put("TYPE_ID", datatypePair.getID());
                    binds.put("TYPE_STRING", datatypePair.getName());

                    du.executeUpdate(sql, binds);
                    conn.commit();
                } catch (Exception e) {
                    log(e, Level.SEVERE);
                } finally {
                    Connections.getInstance().unlock(conn);
                }
            }
        }
        refreshTreeNode(context);

    }

    /**
     * Opens the picker limited to tests for the folder's suite. On OK the suite is loaded, each
     * picked item appended and the suite saved; a failed save is swallowed, and the folder is
     * reloaded in every case, including cancel.
     */
    private void addTest(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtSuiteTestsFolder) {
            String suiteId = ((UtSuiteTestsFolder)selection[0]).getSuiteId();
            SuiteItemPickerDialog dialog = new SuiteItemPickerDialog();
            //only tests
            if (dialog.runDialog(suiteId, SuiteItemPickerDialog.Tabs.TESTS_ONLY)) {
                //set up suite
                UtSuite suite = new UtSuite(suiteId);
                //add what they picked and save
                for (UtSuite.SuiteItem item : dialog.getSuiteItems()) {
                    suite.addItem(item);
                }
                try {
                    suite.save(false);
                } catch (ObjectUpdateException e) {
                    ignore(e);
                }
            }
        }
        refreshTreeNode(context);
    }

    /**
     * Same as addTest with the picker limited to suites, so the picked suites become nested items
     * of the folder's suite.
     */
    private void addNestedSuite(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtNestedSuitesFolder) {
            String suiteId = ((UtNestedSuitesFolder)selection[0]).getSuiteId();
            SuiteItemPickerDialog dialog = new SuiteItemPickerDialog();
            //only suites
            if (dialog.runDialog(suiteId, SuiteItemPickerDialog.Tabs.SUITES_ONLY)) {
                //set up suite
                UtSuite suite = new UtSuite(suiteId);
                //add what they picked and save
                for (UtSuite.SuiteItem item : dialog.getSuiteItems()) {
                    suite.addItem(item);
                }
                try {
                    suite.save(false);
                } catch (ObjectUpdateException e) {
                    ignore(e);
                }
            }
        }

        refreshTreeNode(context);
    }

    /**
     * Binds the parent suite id and the selected test's id to the removeSuiteTest query, then
     * reloads the folder that held the node.
     */
    private void removeTest(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtSuiteTestNode) {
            String suiteId = ((UtSuiteTestNode)selection[0]).getSuiteId();
            String testId = ((UtSuiteTestNode)selection[0]).getId();
            Map binds = new HashMap<String, Object>();
            Connection conn = UtAddin.getRepositoryManager().getConnection();
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil du = DBUtil.getInstance(conn);
                    du.setRaiseError(true);
                    String sql = UtUtils.getQuery("removeSuiteTest");

                    binds.put("SUITE_ID", suiteId);
                    binds.put("TEST_ID", testId);

                    du.executeUpdate(sql, binds);
                    conn.commit();
                } catch (Exception e) {
                    log(e, Level.SEVERE);
                } finally {
                    Connections.getInstance().unlock(conn);
                }
            }
            refreshParentTreeNode(context);


        }
    }

    /**
     * Same as removeTest for a nested suite, binding the parent suite id and the nested suite id
     * to removeNestedSuite.
     */
    private void removeNestedSuite(Context context) {
        Element[] selection = context.getSelection();
        if (selection[0] instanceof UtNestedSuiteNode) {
            String suiteId = ((UtNestedSuiteNode)selection[0]).getSuiteId();
            String nestedId = ((UtNestedSuiteNode)selection[0]).getId();
            Map binds = new HashMap<String, Object>();
            Connection conn = UtAddin.getRepositoryManager().getConnection();
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil du = DBUtil.getInstance(conn);
                    du.setRaiseError(true);
                    String sql = UtUtils.getQuery("removeNestedSuite");

                    binds.put("SUITE_ID", suiteId);
                    binds.put("NESTED_SUITE_ID", nestedId);

                    du.executeUpdate(sql, binds);
                    conn.commit();
                } catch (Exception e) {
                    log(e, Level.SEVERE);
                } finally {
                    Connections.getInstance().unlock(conn);
                }
            }
            refreshParentTreeNode(context);


        }
    }

    /**
     * The folder's short label chooses the startup implementation from StartupRegistry; that hook
     * supplies the name counter, the stored class name and the initial XML in addLibItem.
     */
    private void addLibStartup(Context context) {
        Element[] selection = context.getSelection();
        String shortLabel = ((UtStartupsFolder)selection[0]).getShortLabel();
        IStartup startup = StartupRegistry.getInstanceFor(shortLabel);
        addLibItem(context, UtAddinArb.getString("ADD_STARTUP_TITLE"), UtAddinArb.getString("STARTUP_LABEL"),
                   "mergeLibStartup", startup);
    }

    /**
     * Same as addLibStartup, with the teardown implementation chosen from TearDownRegistry by the
     * folder's short label.
     */
    private void addLibTeardown(Context context) {
        Element[] selection = context.getSelection();
        String shortLabel = ((UtTeardownsFolder)selection[0]).getShortLabel();
        ITeardown teardown = TearDownRegistry.getInstanceFor(shortLabel);
        addLibItem(context, UtAddinArb.getString("ADD_TEARDOWN_TITLE"), UtAddinArb.getString("TEARDOWN_LABEL"),
                   "mergeLibTeardown", teardown);
    }

    /**
     * Same as addLibStartup, with the validation implementation chosen from ValidationRegistry by
     * the folder's short label.
     */
    private void addLibValidation(Context context) {
        Element[] selection = context.getSelection();
        String shortLabel = ((UtValidationsFolder)selection[0]).getShortLabel();
        IValidation validation = ValidationRegistry.getInstanceFor(shortLabel);
        addLibItem(context, UtAddinArb.getString("ADD_VALIDATION_TITLE"), UtAddinArb.getString("VALIDATION_LABEL"),
                   "mergeLibValidation", validation);
    }

    /**
     * Dynamic value queries have no registry; a new DynamicValueQuery is the hook every time.
     */
    private void addLibDvq(Context context) {
        ICodeHook dvq = new DynamicValueQuery();
        addLibItem(context, UtAddinArb.getString("ADD_DVQ_TITLE"), UtAddinArb.getString("DVQ_LABEL"), "mergeLibDynQuery",
                   dvq);
    }

    /**
     * Shared by the four add-library actions, with the merge query named by the caller.
     */
    private void addLibItem(Context context, String title, String label, String query, ICodeHook hook) {
        //get how many there are to prefill the default name
        int defaultNameNumber = UtUtils.getLibCount(hook);
        // For example, 2 existing items of this hook kind give NEW_LIBRARY_NAME formatted with 3
        // and the hook's name.
        defaultNameNumber++;
        //name it with the next number and the hook name
        String defaultName = UtAddinArb.format("NEW_LIBRARY_NAME", defaultNameNumber, hook.getHookName());
        String itemName = getLibItemName(title, label, defaultName, hook);
        if (itemName == null) {
            return;
        }

        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery(query);

                // A new random UUID is the item id; the hook's class name and its XML are stored
                // so the item can be rebuilt as that hook type later.
                binds.put("LIB_ID", UUID.randomUUID().toString());
                binds.put("NAME", itemName);
                binds.put("CLASS", hook.getClass().getName());
                binds.put("XML", hook.getXml());

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        refreshTreeNode(context);
    }

    /**
     * Each delete-library action passes its kind's "referenced" count query, its delete query and
     * the element id to deleteLibItem.
     */
    private void deleteLibStartup(Context context) {
        Element[] selection = context.getSelection();
        String id = ((UtStartupElement)selection[0]).getId();
        deleteLibItem(context, "referencedLibStartup", "deleteLibStartup", id);
    }

    private void deleteLibTeardown(Context context) {
        Element[] selection = context.getSelection();
        String id = ((UtTeardownElement)selection[0]).getId();
        deleteLibItem(context, "referencedLibTeardown", "deleteLibTeardown", id);
    }

    private void deleteLibValidation(Context context) {
        Element[] selection = context.getSelection();
        String id = ((UtValidationElement)selection[0]).getId();
        deleteLibItem(context, "referencedLibValidation", "deleteLibValidation", id);
    }

    private void deleteLibDvq(Context context) {
        Element[] selection = context.getSelection();
        String id = ((UtDynamicValueQueryElement)selection[0]).getId();
        deleteLibItem(context, "referencedLibDvq", "deleteLibDvq", id);
    }

    /**
     * Asks for confirmation, closes every lookup editor whose details belong to this category,
     * then deletes the category and reloads the parent. Editors close before the deletion here,
     * whereas tests and suites are deleted first.
     */
    private void deleteLookupCategory(Context context) {
        if (!MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE"),
                                   UtAddinArb.getString("DELETE_TITLE"), null, true))
            return;
        Element[] selection = context.getSelection();
        UtLookupCategoryFolder folder = (UtLookupCategoryFolder)selection[0];

        //close any manage items
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtLookupEditor) {
                UtLookupEditor libEditor = (UtLookupEditor)editor;
                if (libEditor.getDetails().getCategory().getID().equals(folder.getId())) {
                    List<Editor> close = new ArrayList<Editor>();
                    close.add(libEditor);
                    EditorManager.getEditorManager().closeEditors(close);
                }
            }

        }

        UtUtils.deleteLookupCatogory(folder.getId());
        refreshParentTreeNode(context);
    }

    /**
     * Same as deleteLookupCategory for one data type; editors are matched on their details' data
     * type id.
     */
    private void deleteLookupDatatype(Context context) {
        if (!MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE"),
                                   UtAddinArb.getString("DELETE_TITLE"), null, true))
            return;
        Element[] selection = context.getSelection();
        UtLookupNode node = (UtLookupNode)selection[0];

        //close any manage items
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtLookupEditor) {
                UtLookupEditor libEditor = (UtLookupEditor)editor;
                if (libEditor.getDetails().getDatatype().getID().equals(node.getId())) {
                    List<Editor> close = new ArrayList<Editor>();
                    close.add(libEditor);
                    EditorManager.getEditorManager().closeEditors(close);
                }
            }

        }

        UtUtils.deleteLookupDatatype(node.getId());
        refreshParentTreeNode(context);
    }

    /**
     * Deletes a library item only when nothing uses it, in two locked steps. First the referenced
     * query returns a count, and only the exact string "0" clears referenced. Any other value, or
     * failing to take the lock, leaves referenced true and shows the referenced-item error; for
     * example "2" means an error dialog and nothing deleted. This first step has no catch, so a
     * query exception leaves the method after the lock is released.
     */
    private void deleteLibItem(Context context, String referencedQuery, String deleteQuery, String id) {
        if (!MessageDialog.confirm(Ide.getMainWindow(), UtAddinArb.getString("CONFIRM_DELETE"),
                                   UtAddinArb.getString("DELETE_TITLE"), null, true))
            return;
        boolean referenced = true;
        //first ensure not referenced anywhere
        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                String sql = UtUtils.getQuery(referencedQuery);

                binds.put("ID", id);

                String val = du.executeReturnOneCol(sql, binds);
                if (val.equals("0")) {
                    referenced = false;
                }
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }

        //can not delete a library item if it is referenced
        if (referenced) {
            MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("REFERENCED_LIB_ITEM"),
                                UtAddinArb.getString("REFERENCED_LIB_ITEM_TITLE"), null);
        } else {

            //delete it
            Map binds2 = new HashMap<String, Object>();
            // A second lock on the same connection, taken after the first was released in its
            // finally.
            if (Connections.getInstance().lock(conn)) {
                try {
                    DBUtil du = DBUtil.getInstance(conn);
                    du.setRaiseError(true);
                    String sql = UtUtils.getQuery(deleteQuery);

                    binds2.put("ID", id);

                    du.executeUpdate(sql, binds2);
                    conn.commit();
                } catch (Exception e) {
                    log(e, Level.SEVERE);
                } finally {
                    Connections.getInstance().unlock(conn);
                }
            }

            //close any manage items
            List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
            // After a successful or failed delete attempt, open library editors of this item id
            // are closed and the parent folder reloaded.
            for (Editor editor : editors) {
                if (editor instanceof UtLibraryEditor) {
                    UtLibraryEditor libEditor = (UtLibraryEditor)editor;
                    if (libEditor.getElementId().equals(id)) {
                        List<Editor> close = new ArrayList<Editor>();
                        close.add(libEditor);
                        EditorManager.getEditorManager().closeEditors(close);
                    }
                }

            }

            refreshParentTreeNode(context);
        }
    }

    /**
     * Each rename-library action wraps the element's id in a UtLibraryItem of its kind and passes
     * its own rename query.
     */
    private void renameLibStartup(Context context) {
        Element[] selection = context.getSelection();
        UtStartupElement element = (UtStartupElement)selection[0];
        renameLibItem(context, UtAddinArb.getString("RENAME_STARTUP_TITLE"), UtAddinArb.getString("STARTUP_LABEL"),
                      "renameLibStartup", element,
                      new UtLibraryItem(UtLibraryItem.Kind.STARTUP, element.getId()));
    }

    private void renameLibTeardown(Context context) {
        Element[] selection = context.getSelection();
        UtTeardownElement element = (UtTeardownElement)selection[0];
        renameLibItem(context, UtAddinArb.getString("RENAME_TEARDOWN_TITLE"), UtAddinArb.getString("TEARDOWN_LABEL"),
                      "renameLibTeardown", element,
                      new UtLibraryItem(UtLibraryItem.Kind.TEARDOWN, element.getId()));
    }

    private void renameLibValidation(Context context) {
        Element[] selection = context.getSelection();
        UtValidationElement element = (UtValidationElement)selection[0];
        renameLibItem(context, UtAddinArb.getString("RENAME_VALIDATION_TITLE"),
                      UtAddinArb.getString("VALIDATION_LABEL"), "renameLibValidation", element,
                      new UtLibraryItem(UtLibraryItem.Kind.VALIDATION, element.getId()));
    }

    private void renameLibDvq(Context context) {
        Element[] selection = context.getSelection();
        UtDynamicValueQueryElement element = (UtDynamicValueQueryElement)selection[0];
        renameLibItem(context, UtAddinArb.getString("RENAME_DVQ_TITLE"), UtAddinArb.getString("DVQ_LABEL"),
                      "renameLibDvq", element,
                      new UtLibraryItem(UtLibraryItem.Kind.DYNAMIC_VALUE_QUERY, element.getId()));
    }

    /**
     * The hook from createCodeHook is used only so getLibItemName checks the new name among items
     * of the same kind. The query binds LIB_ID from the item's reference and the new name; then
     * the node is renamed, the parent reloaded and matching library editors pointed at the node.
     */
    private void renameLibItem(Context context, String title, String label, String query, UtDefaultElement node,
                               UtLibraryItem libItem) {
        ICodeHook hook = libItem.createCodeHook();
        String itemName = getLibItemName(title, label, libItem.getRef().getName(), hook);
        if (itemName == null) {
            return;
        }

        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery(query);

                binds.put("LIB_ID", libItem.getRef().getLibId());
                binds.put("NAME", itemName);

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        node.setName(itemName);
        refreshParentTreeNode(context);

        // Now repopulate any opened editors with the new values
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        for (Editor editor : editors) {
            if (editor instanceof UtLibraryEditor) {
                UtLibraryEditor testEditor = (UtLibraryEditor)editor;
                if (testEditor.getElementId().equals(libItem.getRef().getLibId())) {
                    UtLibraryEditorNode tenode = (UtLibraryEditorNode)testEditor.getContext().getNode();
                    tenode.setViewedObject(node);
                }
            }
        }

        return;
    }

    /**
     * The startup implementation is looked up by the item's stored implementation key, so the
     * copy's name is checked among items of the original's kind.
     */
    private void copyLibStartup(Context context) {
        Element[] selection = context.getSelection();
        UtStartupElement element = (UtStartupElement)selection[0];
        UtLibraryItem libItem = new UtLibraryItem(UtLibraryItem.Kind.STARTUP, element.getId());
        IStartup startup = StartupRegistry.getInstanceFor(libItem.getImplKey());

        copyLibItem(context, UtAddinArb.getString("STARTUP_COPY_TITLE"), UtAddinArb.getString("STARTUP_LABEL"),
                    "mergeLibStartup", libItem, startup);
    }

    private void copyLibTeardown(Context context) {
        Element[] selection = context.getSelection();
        UtTeardownElement element = (UtTeardownElement)selection[0];
        UtLibraryItem libItem = new UtLibraryItem(UtLibraryItem.Kind.TEARDOWN, element.getId());
        ITeardown teardown = TearDownRegistry.getInstanceFor(libItem.getImplKey());

        copyLibItem(context, UtAddinArb.getString("TEARDOWN_COPY_TITLE"), UtAddinArb.getString("TEARDOWN_LABEL"),
                    "mergeLibTeardown", libItem, teardown);
    }

    private void copyLibValidation(Context context) {
        Element[] selection = context.getSelection();
        UtValidationElement element = (UtValidationElement)selection[0];
        UtLibraryItem libItem = new UtLibraryItem(UtLibraryItem.Kind.VALIDATION, element.getId());
        IValidation validation = ValidationRegistry.getInstanceFor(libItem.getImplKey());

        copyLibItem(context, UtAddinArb.getString("VALIDATION_COPY_TITLE"), UtAddinArb.getString("VALIDATION_LABEL"),
                    "mergeLibValidation", libItem, validation);
    }

    private void copyLibDvq(Context context) {
        Element[] selection = context.getSelection();
        UtDynamicValueQueryElement element = (UtDynamicValueQueryElement)selection[0];
        UtLibraryItem libItem = new UtLibraryItem(UtLibraryItem.Kind.DYNAMIC_VALUE_QUERY, element.getId());
        ICodeHook dvq = new DynamicValueQuery();

        copyLibItem(context, UtAddinArb.getString("DVQ_COPY_TITLE"), UtAddinArb.getString("DVQ_LABEL"),
                    "mergeLibDynQuery", libItem, dvq);
    }

    /**
     * The default name is COPY_PREFIX, a space and the original name. The copy gets a new UUID but
     * keeps the original's implementation class and XML, whereas addLibItem takes both from a
     * fresh hook.
     */
    private void copyLibItem(Context context, String title, String label, String query, UtLibraryItem libItem,
                             ICodeHook hook) {
        String defaultName = UtAddinArb.getString("COPY_PREFIX") + " " + libItem.getRef().getName();
        String itemName = getLibItemName(title, label, defaultName, hook);
        if (itemName == null) {
            return;
        }

        Map binds = new HashMap<String, Object>();
        Connection conn = UtAddin.getRepositoryManager().getConnection();
        if (Connections.getInstance().lock(conn)) {
            try {
                DBUtil du = DBUtil.getInstance(conn);
                du.setRaiseError(true);
                String sql = UtUtils.getQuery(query);

                binds.put("LIB_ID", UUID.randomUUID().toString());
                binds.put("NAME", itemName);
                binds.put("CLASS", libItem.getImplClass());
                // asClob needs the live connection, which is why the XML is converted inside the
                // locked block.
                binds.put("XML", UtUtils.asClob(conn, libItem.getXml()));

                du.executeUpdate(sql, binds);
                conn.commit();
            } catch (Exception e) {
                log(e, Level.SEVERE);
            } finally {
                Connections.getInstance().unlock(conn);
            }
        }
        // The copy sits beside the original, so the parent folder is reloaded.
        refreshParentTreeNode(context);
    }

    /**
     * Same task pattern as exportTest: writer named after the element, exported by the element's
     * id, names reported on success.
     */
    private void exportLibStartup(Context context) {
        Element[] selection = context.getSelection();
        UtStartupElement element = (UtStartupElement)selection[0];
        final String id = element.getId();
        final Writer writer = UtUtils.getExportFileWriter(element.getName());
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportLibStartupById(id, exportListener);
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);
    }

    /**
     * Same export task as exportLibStartup for a teardown element.
     */
    private void exportLibTeardown(Context context) {
        Element[] selection = context.getSelection();
        UtTeardownElement element = (UtTeardownElement)selection[0];
        final String id = element.getId();
        final Writer writer = UtUtils.getExportFileWriter(element.getName());
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportLibTeardownById(id, exportListener);
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);
    }


    /**
     * Same export task as exportLibStartup for a validation element.
     */
    private void exportLibValidation(Context context) {
        Element[] selection = context.getSelection();
        UtValidationElement element = (UtValidationElement)selection[0];
        final String id = element.getId();
        final Writer writer = UtUtils.getExportFileWriter(element.getName());
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportLibValidationById(id, exportListener);
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);

    }

    /**
     * Same export task as exportLibStartup for a dynamic value query element.
     */
    private void exportLibDvq(Context context) {
        Element[] selection = context.getSelection();
        UtDynamicValueQueryElement element = (UtDynamicValueQueryElement)selection[0];
        final String id = element.getId();
        final Writer writer = UtUtils.getExportFileWriter(element.getName());
        RaptorTask<Void> task =
            new RaptorTask<Void>(ExportWizArb.getString("FILE_TYPE"), true, IRaptorTaskRunMode.MODAL_OPTIONAL) {
                protected Void doWork() throws TaskException {
                    try {
                        if (writer != null) {
                            ExportManager exportManager = new ExportManager(writer);
                            ExportListenerImpl exportListener = new ExportListenerImpl();

                            Cursor oldCursor = Ide.getMainWindow().getCursor();
                            Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            try {
                                try {
                                    exportManager.exportLibDynamicValueQueryById(id, exportListener);
                                } finally {
                                    exportManager.close();
                                }
                            } finally {
                                Ide.getMainWindow().setCursor(oldCursor);
                            }

                            setMessage(UtAddinArb.format("EXPORT_SUCCEEDED", exportListener.getObjectList()));
                        }

                    } catch (Exception ioe) {
                        setMessage(UtAddinArb.getString("EXPORT_FAILED"));
                        UtNavigatorContextMenu.log(ioe);
                    }
                    return null;
                }

            };

        UtAddin.getRepositoryManager().runTask(task);

    }


    /**
     * Handle the actions from the menu
     */
    public boolean handleEvent(IdeAction command, Context context) {


        // Dispatches by command id. Branches without their own return fall through to the final
        // return true; only an unmatched id returns false, leaving the command to other
        // controllers. Built-in command 20, enabled by update for tests, impls and suites, is
        // treated the same as the menu's delete action.
        int cmd = command.getCommandId();
        if (cmd == REFRESH_FOLDER_CMD_ID) {
            refreshNode(context);
            return true;
        } else if (cmd == DELETE_FOLDER_CMD_ID || cmd == 20) {
            delete(context);
            return true;
        } else if (cmd == ADD_IMPL_FOLDER_CMD_ID) {
            addImpl(context);
            return true;
        } else if (cmd == DEBUG_IMPL_CMD_ID) {
            debugImpl(context);
            return true;
        } else if (cmd == RENAME_IMPL_CMD_ID) {
            renameImpl(context);
        } else if (cmd == RUN_TEST_CMD_ID) {
            runTest(context);
        } else if (cmd == SYNC_TEST_CMD_ID) {
            syncTest(context);
        } else if (cmd == PURGE_TEST_RESULTS_CMD_ID) {
            purgeTestResults(context);
        } else if (cmd == CREATE_TEST_CMD_ID) {
            createTest(context);
        } else if (cmd == RUN_SUITE_CMD_ID) {
            runSuite(context);
        } else if (cmd == PURGE_SUITE_RESULTS_CMD_ID) {
            purgeSuiteResults(context);
        } else if (cmd == ADD_SUITE_CMD_ID) {
            addSuite(context);
        } else if (cmd == RENAME_SUITE_CMD_ID) {
            renameSuite(context);
        } else if (cmd == ADD_TEST_CMD_ID) {
            addTest(context);
        } else if (cmd == ADD_NESTED_SUITE_CMD_ID) {
            addNestedSuite(context);
        } else if (cmd == REMOVE_NESTED_SUITE_CMD_ID) {
            removeNestedSuite(context);
        } else if (cmd == REMOVE_TEST_CMD_ID) {
            removeTest(context);
        } else if (cmd == COPY_TEST_CMD_ID) {
            copyTest(context);
        } else if (cmd == RENAME_TEST_CMD_ID) {
            renameTest(context);
        } else if (cmd == EXPORT_TEST_CMD_ID) {
            exportTest(context);
        } else if (cmd == EXPORT_SUITE_CMD_ID) {
            exportSuite(context);
        } else if (cmd == ADD_LIB_STARTUP_CMD_ID) {
            addLibStartup(context);
        } else if (cmd == ADD_LIB_TEARDOWN_CMD_ID) {
            addLibTeardown(context);
        } else if (cmd == ADD_LIB_VALIDATION_CMD_ID) {
            addLibValidation(context);
        } else if (cmd == ADD_LIB_DVQ_CMD_ID) {
            addLibDvq(context);
        } else if (cmd == DELETE_LIB_STARTUP_CMD_ID) {
            deleteLibStartup(context);
        } else if (cmd == DELETE_LIB_TEARDOWN_CMD_ID) {
            deleteLibTeardown(context);
        } else if (cmd == DELETE_LIB_VALIDATION_CMD_ID) {
            deleteLibValidation(context);
        } else if (cmd == DELETE_LIB_DVQ_CMD_ID) {
            deleteLibDvq(context);
        } else if (cmd == RENAME_LIB_STARTUP_CMD_ID) {
            renameLibStartup(context);
        } else if (cmd == RENAME_LIB_TEARDOWN_CMD_ID) {
            renameLibTeardown(context);
        } else if (cmd == RENAME_LIB_VALIDATION_CMD_ID) {
            renameLibValidation(context);
        } else if (cmd == RENAME_LIB_DVQ_CMD_ID) {
            renameLibDvq(context);
        } else if (cmd == COPY_LIB_STARTUP_CMD_ID) {
            copyLibStartup(context);
        } else if (cmd == COPY_LIB_TEARDOWN_CMD_ID) {
            copyLibTeardown(context);
        } else if (cmd == COPY_LIB_VALIDATION_CMD_ID) {
            copyLibValidation(context);
        } else if (cmd == COPY_LIB_DVQ_CMD_ID) {
            copyLibDvq(context);
        } else if (cmd == EXPORT_LIB_STARTUP_CMD_ID) {
            exportLibStartup(context);
        } else if (cmd == EXPORT_LIB_TEARDOWN_CMD_ID) {
            exportLibTeardown(context);
        } else if (cmd == EXPORT_LIB_VALIDATION_CMD_ID) {
            exportLibValidation(context);
        } else if (cmd == EXPORT_LIB_DVQ_CMD_ID) {
            exportLibDvq(context);
        } else if (cmd == ADD_INPUT_CATEGORY) {
            addCategory(context);
            return true;
        } else if (cmd == ADD_INPUT_DATATYPE) {
            addDatatype(context);
            return true;
        } else if (cmd == DELETE_INPUT_DATATYPE) {
            deleteLookupDatatype(context);
            return true;
        } else if (cmd == DELETE_INPUT_CATEGORY) {
            deleteLookupCategory(context);
            return true;
        } else if (cmd == RENAME_INPUT_CATEGORY) {
            renameLookupCategory(context);
            return true;
        } else if (cmd == EXPORT_MULTIPLE_CMD_ID) {
            exportMultiple(context);
            return true;
        } else if (cmd == OPEN_ELEMENT_CMD_ID) {
            // The wait cursor is hidden in finally even if opening throws. The cast holds because
            // menuWillShow offers Open only when the single selected element is a
            // UtDefaultElement.
            try {
                Ide.getWaitCursor().show();
                Element[] selection = context.getSelection();
                openElement((UtDefaultElement)selection[0], false);
            } finally {
                Ide.getWaitCursor().hide();
            }
            return true;
        } else {
            return false;
        }
        // Reached by every branch that has no return of its own.
        return true;
    }

    /**
     * Finds the first JTree inside the component and adds a listener that opens the clicked
     * element on a plain left click. A click on an implementation or parameter node opens the
     * element that owns it, with the implementation name recorded by getParentNode. A report node
     * is opened through the report navigator instead.
     */
    public void attachMouseListener(Component c) {
        JTree tree = findTree(c);
        tree.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // Plain left click only: shift or control clicks extend the selection and open
                // nothing.
                if ((e.getButton() == MouseEvent.BUTTON1) && !e.isShiftDown() && !e.isControlDown() &&
                    e.getSource() instanceof CustomTree) {
                    // An existing selection with a user object is required, but the element opened
                    // comes from the row under the mouse, not from the selection.
                    if (((CustomTree)e.getSource()).getLastSelectedPathComponent() != null) {
                        if (((ExplorerNode)((CustomTree)e.getSource()).getLastSelectedPathComponent()).getUserObject() !=
                            null) {
                            // Null when the click lands outside every row.
                            TreePath path = ((CustomTree)e.getSource()).getPathForLocation(e.getX(), e.getY());
                            if (null == path)
                                return;
                            ExplorerNode selNode = (ExplorerNode)path.getLastPathComponent();
                            // Also sets _implName when the click was on an implementation or below
                            // one, which decides the implementation a test editor shows.
                            ExplorerNode parent = getParentNode(selNode);
                            if (null == parent) {
                                return;
                            }

                            final Element element = (Element)parent.getUserObject();
                            if (element instanceof UtDefaultElement) {
                                UtDefaultElement node = (UtDefaultElement)element;
                                if (canOpenElement(node)) {
                                    try {
                                        Ide.getWaitCursor().show();
                                        openElement(node, false);
                                    } finally {
                                        Ide.getWaitCursor().hide();
                                    }
                                }
                            } else if (element instanceof ReportNode) {
                                ((ReportNode)element).getReport().setParent(null);
                                ((ReportNode)element).getReport().setQueriesBindMap(null);
                                // Before opening, the report's parent and bind map are cleared so
                                // none remain from an earlier opening.
                                try {
                                    Ide.getWaitCursor().show();
                                    String connString = UtAddin.getRepositoryConnectionName();
                                    if (null != connString) {
                                        try {
                                            // The returned connection is discarded; a DBException
                                            // only means no connection, and the report is opened
                                            // anyway with the name.
                                            Connections.getInstance().getConnection(connString);
                                        } catch (DBException ex) {
                                            // no connection
                                            ignore(ex);
                                        }
                                    }
                                    ReportNavigatorContextMenu.getInstance().openReport(((ReportNode)element), false,
                                                                                        connString);
                                } finally {
                                    Ide.getWaitCursor().hide();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /*
     * walks up past impl and parameter nodes, remembering the impl name
     */
    private ExplorerNode getParentNode(ExplorerNode node) {
        // Walks from an implementation or parameter node up to the first ancestor of another type,
        // storing the last implementation name passed. For example, a parameter under
        // implementation A under test T returns T's node with _implName set to A. A node of any
        // other type returns itself and leaves _implName unchanged.
        Element element = (Element)node.getUserObject();
        if (element instanceof UtTestImplNode) {
            _implName = ((UtTestImplNode)element).getName();
            return getParentNode((ExplorerNode)node.getParent());
        } else if (element instanceof UtParamElement) {
            return getParentNode((ExplorerNode)node.getParent());
        } else {
            return node;
        }
    }

    // while set, any editor of the same element counts as editing it, whatever impl it shows
    private boolean _editorIsEditingDisableExactTestImplMatch;
    /**
     * Implementation name from the last tree click, read by editorIsEditing and showEditor to pick
     * which implementation a test editor shows; it stays set across later clicks on other node
     * types.
     */
    private String _implName = null;

    /**
     * A test, directly or inside a suite, with zero implementations cannot be opened; its node is
     * found in the last active unit-test navigator and expanded to show the empty folder, and
     * false is returned. Every other element returns true.
     */
    private boolean canOpenElement(UtDefaultElement element) {
        if (element instanceof UtTestNode || element instanceof UtSuiteTestNode) {
            if (UtUtils.getTestImplCount(element.getId()) == 0) {
                NavigatorWindow selectedWindow = Ide.getLastActiveNavigator();
                if (null != selectedWindow && selectedWindow instanceof UtNavigatorWindow) {
                    TreeExplorer treeExplorer = selectedWindow.getTreeExplorer();
                    TNode root = treeExplorer.getRoot();
                    TNode toUpdate = treeExplorer.searchTNode(element, root);
                    // Done only when the last active navigator is the unit-test one; otherwise
                    // nothing is expanded but false is still returned.
                    selectedWindow.expand(toUpdate, false);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Chooses an editor for the element. Unless forceNewWindow is set, open UtEditors able to show
     * the node are scanned: one already editing this element is reused unchanged. Otherwise the
     * first unpinned, clean editor becomes the candidate, and the other unpinned editors go to a
     * fallback list. Pinned editors are never taken. With no candidate, each fallback editor is
     * shown in turn until one reports canUpdateContent. A reused editor is pointed at the element
     * and URL, and showEditor then opens it.
     */
    private UtEditor openElement(UtDefaultElement element, boolean forceNewWindow) {
        UtEditorNode node = UtEditorNode.createUtEditorNode(element);
        // Null when no editor node type exists for this element, in which case nothing opens.
        if (null == node)
            return null;
        UtEditor editor = null;
        boolean sameEditor = false; // whether we reused a previous editor
        List<Editor> editors = EditorManager.getEditorManager().getAllEditors();
        if (!forceNewWindow && editors.size() > 0) {
            List<Editor> close = new ArrayList<Editor>();
            for (Editor candidate : editors) {
                if (candidate instanceof UtEditor && editorSupports(candidate, node)) {
                    UtEditor utEditor = (UtEditor)candidate;

                    if (editorIsEditing(utEditor, element)) {
                        editor = utEditor;
                        sameEditor = true;
                        break;
                    }
                    if (!utEditor.isPinned()) {
                        // The first clean unpinned editor is kept; every later unpinned one, or
                        // any dirty one, is only a fallback.
                        if (null == editor && !utEditor.isDirty()) {
                            editor = utEditor;
                        } else {
                            close.add(utEditor);
                        }

                    }
                }
            }
            // Only when no clean unpinned editor exists is the fallback list used, so it then
            // holds the dirty unpinned editors.
            if (null == editor) {
                // reuse the first remaining unpinned editor that can update its content
                for (Editor c : close) {
                    UtEditor utEditor = (UtEditor)c;
                    // Each fallback editor is brought up without loading data before
                    // canUpdateContent is asked.
                    showEditor(utEditor.getEditorNode(), false);
                    if (utEditor.canUpdateContent()) {
                        editor = utEditor;
                        break;
                    }
                }
            }
        }

        if (null != editor) {
            UtEditorNode editorNode = editor.getEditorNode();
            // An editor already showing the element keeps its viewed object and URL.
            if (sameEditor == false) {
                editorNode.setViewedObject(element);
                editorNode.setURL(node.getURL());
            }
            node = editorNode;
        }
        // Data is loaded only for a new or repurposed editor, so an editor already showing the
        // element keeps its current content.
        return showEditor(node, !sameEditor);
    }

    /**
     * The editor addin returns NaN as the weight for an element its editor type cannot display.
     */
    private boolean editorSupports(Editor candidate, Element element) {
        return !Float.isNaN(EditorManager.getEditorManager().getEditorAddin(candidate.getClass())
                .getEditorWeight(element));
    }

    /**
     * Matches on element id. Unless runTest raised the flag, a test editor must also show the
     * implementation named by _implName; for example, an editor on test T showing A with _implName
     * B does not match, so another editor is chosen.
     */
    private boolean editorIsEditing(UtEditor utEditor, UtDefaultElement element) {
        boolean result = element.getId().equals(utEditor.getElementId());
        if (!_editorIsEditingDisableExactTestImplMatch && result) {
            // test editors must also show the same impl
            if (utEditor instanceof UtTestEditor)
                result = ((UtTestEditor)utEditor).getImplName().equals(_implName);
        }
        return result;
    }

    /**
     * Returns the name unchanged when it is null or known to Connections. Otherwise it falls back
     * to the data-type connection: a stored name Connections no longer knows is cleared, and if
     * none remains an error dialog appears. The result is the provider's qualified name when
     * getDataTypeConnection returns a connection, else null.
     */
    private String verifyDataConnectionQualName(String connectionQualName) {
        if (null != connectionQualName) {
            if (null == Connections.getInstance().getConnectionInfo(connectionQualName)) {
                UtDataTypeConnectionProvider provider = UtAddin.getDataTypeConnectionProvider();
                String contextQualConnectionName = provider.peekDataTypeConnectionQualName();
                if (contextQualConnectionName != null) {
                    if (null == Connections.getInstance().getConnectionInfo(contextQualConnectionName)) {
                        provider.setDataTypeConnectionQualName(null);
                        contextQualConnectionName = null;
                    }
                }
                if (null == contextQualConnectionName) {
                    MessageDialog.error(Ide.getMainWindow(), UtAddinArb.getString("BAD_TEST_CONN"),
                                        UtAddinArb.getString("BAD_TEST_CONN_TITLE"), null);
                }
                // Asked even after the error dialog, so a connection the provider can supply at
                // this point is still used.
                if (null != provider.getDataTypeConnection()) {
                    connectionQualName = provider.getDataTypeConnectionQualName();
                } else
                    connectionQualName = null;
            }
        }
        return connectionQualName;
    }

    /**
     * Opens the editor for the node. When setupOfData is set, the test's or suite's stored
     * connection name is looked up and verified first; a test with no usable connection is not
     * opened, and null is returned. After opening, the data connection is set when known, then a
     * test editor loads the implementation named by _implName and any other editor refreshes.
     */
    private UtEditor showEditor(UtEditorNode node, boolean setupOfData) {
        Context context = Context.newIdeContext(node);
        OpenEditorOptions options = new OpenEditorOptions(context);
        // Flags value 1 is handed to OpenEditorOptions unchanged.
        options.setFlags(1);
        String connName = null;
        if (setupOfData) {

            if (node instanceof UtTestEditorNode) {
                connName = UtUtils.getTestConnectionName(((UtDefaultElement)node.getElement()).getId());
            }
            if (node instanceof UtSuiteEditorNode) {
                connName = UtUtils.getSuiteConnectionName(((UtDefaultElement)node.getElement()).getId());
            }
            connName = verifyDataConnectionQualName(connName);
            // Suites still open without a connection; only test editors need one to load their
            // implementation.
            if (node instanceof UtTestEditorNode && null == connName)
                return null;
        }
        UtEditor editor = (UtEditor)EditorManager.getEditorManager().openEditor(options);
        if (setupOfData) {
            if (null != connName) {
                editor.setDataConnectionQualName(connName);
            }
            if (editor instanceof UtTestEditor)
                ((UtTestEditor)editor).updateContent(_implName, true);
            else
                editor.refresh();
        }
        return editor;
    }

    /**
     * Searches depth-first using the list as a stack: removeLast takes the most recently added
     * child, so the last child's subtree is searched first. Returns the first JTree met, or null
     * when there is none.
     */
    private static JTree findTree(Component c) {
        LinkedList<Component> toCheck = new LinkedList<Component>();
        toCheck.add(c);
        while (!toCheck.isEmpty()) {
            Component cmp = toCheck.removeLast();
            if (cmp instanceof JTree) {
                return (JTree)cmp;
            } else if (cmp instanceof Container) {
                Container cont = (Container)cmp;
                toCheck.addAll(Arrays.asList(cont.getComponents()));
            }
        }

        return null;
    }

    /**
     * Fires a structure change on the context's element when it is a Subject, otherwise on the
     * root folder, so the folder the action was invoked on reloads its children.
     */
    private void refreshTreeNode(Context context) {
        Subject sub = null;
        Element element = context.getElement();
        if (element instanceof Subject) {
            sub = (Subject)element;
        } else {
            sub = RootFolder.getInstance();
        }
        UpdateMessage.fireStructureChanged(sub);
    }

    /**
     * Uses the explorer nodes stored in the context. With exactly one node whose parent is a TNode
     * holding a Subject, that parent reloads; for example, after renaming a test its test folder
     * refreshes.
     */
    private void refreshParentTreeNode(Context context) {
        Subject sub = null;
        TNode[] nodes = (TNode[])context.getProperty("ExplorerContext.TNODES");
        if (nodes.length == 1) {
            TNode node = nodes[0];
            if (node.getParent() instanceof TNode) {
                Element parent = ((TNode)node.getParent()).getData();
                if (parent instanceof Subject) {
                    sub = (Subject)parent;
                }
            }
        }

        //if for some reason we can't focus it on the parent, refresh the root node
        if (sub == null) {
            // A multi-selection, a top-level node or a parent that is not a Subject reloads the
            // whole tree from the root instead.
            sub = RootFolder.getInstance();
        }
        UpdateMessage.fireStructureChanged(sub);
    }

}
