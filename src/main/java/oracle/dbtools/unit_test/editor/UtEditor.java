/*
 * Supplies a base IDE editor for unit-test repository elements: subclasses provide init, commit,
 * rollback and updateContent, and this class wraps them with toolbar actions, an edit lock on the
 * repository, dirty tracking, data-connection selection and keyboard shortcuts. open must run
 * before the editor is used: it registers a shutdown hook, picks a default connection, installs
 * the keystroke listener and only then calls init; close resolves pending edits and undoes that
 * setup. Commit, rollback and refresh share one sequence: release the lock, change the content,
 * clear the dirty flag, take the lock again and call editorShown. The dirty flag lives on the
 * editor node taken from the context, not in this class.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.dbtools.raptor.ConnectionArb;
import oracle.dbtools.raptor.controls.DBConnectionComboBox;
import oracle.dbtools.raptor.images.RaptorImagesArb;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.locking.LockManager;
import oracle.dbtools.unit_test.navigator.nodes.UtDefaultElement;
import oracle.dbtools.unit_test.navigator.nodes.UtEditorNode;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.cmd.ExitCommand;
import oracle.ide.cmd.ShutdownHook;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.editor.Editor;
import oracle.ide.keyboard.KeyStrokeContext;
import oracle.ide.keyboard.KeyStrokeOptions;
import oracle.ide.keyboard.KeyStrokes;
import oracle.ide.keyboard.MultiMapAdapter;
import oracle.ide.model.Dirtyable;
import oracle.ide.model.UpdateMessage;
import oracle.ide.resource.IdeArb;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.icons.OracleIcons;

public abstract class UtEditor extends Editor implements Dirtyable {
    /**
     * The single component handed to the IDE by getGUI; the input map from updateKeyMap and the
     * action map from setupAcceleratorToolTip are both installed on it, so its shortcuts work
     * while any child has focus.
     */
    private JPanel _panel = new JPanel();
    protected JPanel getEditorPanel() {
        return _panel;
    }

    /**
     * Lets the IDE exit only when canUpdateContent returns true, so unsaved edits are saved or
     * discarded first, and a cancelled prompt or a failed save stops the exit. open adds the hook
     * and close removes it.
     */
    private ShutdownHook myShutdownHook = new ShutdownHook() {
        @Override
        public boolean canShutdown() {
            return canUpdateContent();
        }

        @Override
        public void shutdown() {
        }
    };
    /**
     * Kept in a field so close can remove the same listener instance that open added.
     */
    private ChangeListener myKeystrokeChangeListener;
    private Icon _pinIcon;
    private Icon _pinnedIcon;

    public UtEditor() {
        super();
        // Runs in the constructor, so the attribute is already set before the editor is opened.
        initializeUtEditorAttributes();
    }

    protected abstract void init();

    /**
     * Final so the order can't change: the shutdown hook, default connection and key map are all
     * ready before the subclass's init runs.
     */
    public final void open() {
        ExitCommand.addShutdownHook(myShutdownHook);

        // Only a missing connection is filled in, from the name the provider already holds; a name
        // set before open is kept.
        if (null == _dataConnectionQualName) {
            setDataConnectionQualName(UtAddin.getDataTypeConnectionProvider().peekDataTypeConnectionQualName());
        }

        // KeyStrokeOptions
        KeyStrokeOptions kso = Ide.getSettings().getKeyStrokeOptions();
        myKeystrokeChangeListener = new ChangeListener() {
            public void stateChanged(final ChangeEvent event) {
                // Reacts only to events whose source is the settings object this listener was
                // registered on.
                if (event.getSource() == kso) {
                    updateKeyMap(kso);
                }
            }
        };
        kso.addChangeListener(myKeystrokeChangeListener);
        // Applies the current bindings at once, because the listener only fires on later changes.
        updateKeyMap(kso);

        init();
    }

    @Override
    public void close() {
        // Pending edits are resolved first, and commit or rollback takes the lock again when it
        // finishes; the release that follows drops the lock for good before the listeners are
        // removed.
        handlePendingEdits();

        releaseEditLock();

        Ide.getSettings().getKeyStrokeOptions().removeChangeListener(myKeystrokeChangeListener);
        ExitCommand.removeShutdownHook(myShutdownHook);

        super.close();
    }

    public final Component getGUI() {
        return getEditorPanel();
    }

    public void update(Object object, UpdateMessage updateMessage) {}

    /**
     * Dirty state is delegated to the editor node, so it is shared by anything else that holds the
     * same node.
     */
    public boolean isDirty() {
        return getEditorNode().isDirty();
    }

    public void markDirty(boolean b) {
        getEditorNode().markDirty(b);
    }

    /**
     * The command ID is shared by every instance, while newLocalAction(this) gives each editor its
     * own action and state.
     */
    private static final int PIN_EDITOR_CMD_ID =
        Ide.findOrCreateCmdID("UnitTestEditor.Pin");
    private boolean _pinned;
    private IdeAction _pinAction;
    /**
     * Built lazily on first call. Each click flips the pinned flag, copies it to the action's
     * state and then calls update, which swaps the icon between the pin and pinned images.
     */
    protected IdeAction getPinToggleAction() {
        if (null == _pinAction) {
            _pinIcon = OracleIcons.getIcon("pin.png");
            _pinnedIcon = RaptorImagesArb.getIcon("PINNED");
            _pinAction =
                    IdeAction.get(PIN_EDITOR_CMD_ID, null, IdeArb.getString(28),
                                  null, null, _pinIcon, null, true).newLocalAction(this);
            // Needs the finished action, because it reads the action's command ID to look up its
            // shortcut.
            setupAcceleratorToolTip(_pinAction);
            _pinAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (PIN_EDITOR_CMD_ID == commandId) {
                        setPinned(!isPinned());
                        action.setState(isPinned());
                        update(action, context);
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (PIN_EDITOR_CMD_ID == commandId) {
                        if (isPinned()) {
                            action.putValue(Action.SMALL_ICON, _pinnedIcon);
                        } else {
                            action.putValue(Action.SMALL_ICON, _pinIcon);
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // Syncs the toggle state and icon with the flag before the action is first shown.
            _pinAction.setState(isPinned());
            _pinAction.updateAction();
        }
        return _pinAction;
    }

    private void setPinned(boolean pinned) {
        _pinned = pinned;
    }
    public boolean isPinned() {
        return _pinned;
    }

    private static final int REFRESH_EDITOR_CMD_ID =
        Ide.findOrCreateCmdID("UnitTestEditor.Refresh");
    private IdeAction _refreshAction;
    /**
     * Built lazily. A refresh goes ahead only if canUpdateContent allows it, so unsaved edits are
     * saved or discarded first, and cancelling leaves the content as it is.
     */
    protected IdeAction getRefreshAction() {
        if (null == _refreshAction) {
            _refreshAction =
                    IdeAction.get(REFRESH_EDITOR_CMD_ID, null, UtAddinArb.getString("REFRESH"), null, null,
                                  OracleIcons.getIcon("refresh.png"), null, true).newLocalAction(this);
            setupAcceleratorToolTip(_refreshAction);
            _refreshAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (REFRESH_EDITOR_CMD_ID == commandId) {
                        if (canUpdateContent()) {
                            refresh();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (REFRESH_EDITOR_CMD_ID == commandId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _refreshAction;
    }

    static final int RUN_EDITOR_CMD_ID = Ide.findOrCreateCmdID("UnitTestEditor.Run");
    private IdeAction _runAction;
    /**
     * Does nothing by default; subclasses override it to run the element with the connection the
     * run action opens.
     */
    protected void run(Connection conn) {
    }
    /**
     * Returns null until getRunAction(String) has created the action.
     */
    public IdeAction getRunAction() {
        return _runAction ;
    }
    /**
     * The tooltip text is passed in and set as the action's name, since IdeAction.get is given no
     * label here. After the first call the text is ignored.
     */
    protected IdeAction getRunAction(String runTooltip) {
        if (null == _runAction) {
            _runAction =
                    IdeAction.get(RUN_EDITOR_CMD_ID, null, null, null, null,
                                  OracleIcons.getIcon("run.png"), null, true).newLocalAction(this);
            _runAction.setName(runTooltip);
            setupAcceleratorToolTip(_runAction);
            _runAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (RUN_EDITOR_CMD_ID == commandId) {
                        if (canUpdateContent()) {
                            // Opens a runner connection for the currently selected data
                            // connection; when none comes back, nothing runs, yet the event still
                            // counts as handled.
                            Connection conn = UtUtils.getRunnerConnection(getDataConnectionQualName());
                            if (null != conn) {
                                run(conn);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (RUN_EDITOR_CMD_ID == commandId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _runAction;
    }

    private static final int DEBUG_EDITOR_CMD_ID = Ide.findOrCreateCmdID("UnitTestEditor.Debug");
    private IdeAction _debugAction;
    /**
     * Does nothing by default; subclasses override it to debug with the runner connection.
     */
    protected void debug(Connection conn) {
    }
    /**
     * Works like the run action: unsaved edits are resolved first, then debug gets a runner
     * connection only when one can be opened.
     */
    protected IdeAction getDebugAction() {
        if (null == _debugAction) {
            _debugAction = IdeAction.get(DEBUG_EDITOR_CMD_ID, null, UtAddinArb.getString("DEBUG_IMPL"), null, null,
                             OracleIcons.getIcon("debug.png"), null, true).newLocalAction(this);
            setupAcceleratorToolTip(_debugAction);
            _debugAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (DEBUG_EDITOR_CMD_ID == commandId) {
                        if (canUpdateContent()) {
                            Connection conn = UtUtils.getRunnerConnection(getDataConnectionQualName());
                            if (null != conn) {
                                debug(conn);
                            }
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (DEBUG_EDITOR_CMD_ID == commandId) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _debugAction;
    }

    /**
     * Locks the element's ID in the repository. When the lock is refused, an information dialog is
     * shown and the flag is left as it was, so after a release the editor stays read-only.
     */
    protected void obtainEditLock() {
        if (LockManager.getInstance().lock(UtAddin.getRepositoryManager().getConnection(), getElementId())) {
            setHaveEditLock(true);
        } else {
            MessageDialog.information(Ide.getMainWindow(), UiArb.getString("CANT_GET_LOCK"),
                                      UiArb.getString("CANT_GET_LOCT_TITLE"),
                                      "f1_unabletogetlock_html");
        }
    }

    /**
     * Calls unlock only while the lock is held, and clears the flag only if unlock succeeds, so a
     * failed unlock leaves the editor still marked as holding the lock.
     */
    protected void releaseEditLock() {
        if (haveEditLock() &&
            LockManager.getInstance().unlock(UtAddin.getRepositoryManager().getConnection(), getElementId())) {
            setHaveEditLock(false);
        }
    }

    private boolean _haveEditLock = false;
    protected boolean haveEditLock() {
        return _haveEditLock;
    }
    protected void setHaveEditLock(boolean haveEditLock) {
        _haveEditLock = haveEditLock;
    }

    /**
     * The editor counts as editable exactly while it holds the repository lock.
     */
    boolean isEditable() {
        return haveEditLock();
    }

    private static final int EDIT_CMD_ID =
        Ide.findOrCreateCmdID("UnitTestEditor.Edit");
    private IdeAction _editAction;
    /**
     * Enabled only while the editor is read-only. Pressing it runs refresh, which reloads the
     * content and tries to obtain the lock again, so this is how a read-only editor retries
     * getting the lock.
     */
    protected IdeAction getEditAction() {
        if (null == _editAction) {
            _editAction =
                    IdeAction.get(EDIT_CMD_ID, null, IdeArb.getString(79), null, null,
                                  OracleIcons.getIcon("edit.png"), null, true).newLocalAction(this);
            setupAcceleratorToolTip(_editAction);
            _editAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (EDIT_CMD_ID == commandId) {
                        refresh();
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (EDIT_CMD_ID == commandId) {
                        action.setEnabled(!isEditable());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _editAction;
    }

    private static final int COMMIT_CHANGES_CMD_ID =
        Ide.findOrCreateCmdID("UnitTestEditor.Commit");
    private IdeAction _commitAction;
    /**
     * Built lazily; the update method below enables commit only when the editor holds the lock and
     * has unsaved changes.
     */
    protected IdeAction getCommitAction() {
        if (null == _commitAction) {
            _commitAction =
                    IdeAction.get(COMMIT_CHANGES_CMD_ID, null, ConnectionArb.getString("RDEP_COMMIT"), null, null,
                                  OracleIcons.getIcon("commit.png"), null, true).newLocalAction(this);
            setupAcceleratorToolTip(_commitAction);
            _commitAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (COMMIT_CHANGES_CMD_ID == commandId) {
                        doCommit();
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (COMMIT_CHANGES_CMD_ID == commandId) {
                        action.setEnabled(isEditable() && isDirty());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _commitAction;
    }

    private static final int ROLLBACK_CHANGES_CMD_ID =
        Ide.findOrCreateCmdID("UnitTestEditor.Rollback");
    private IdeAction _rollbackAction;
    /**
     * Qualified name of the selected data connection; it stays null until open or
     * setDataConnectionQualName fills it in.
     */
    private String _dataConnectionQualName;

    /**
     * When dirty, the edits are thrown away through doRollback; otherwise the lock is taken again
     * and the editor is re-shown without calling rollback. Like commit, it is enabled only when
     * editable and dirty.
     */
    protected IdeAction getRollbackAction() {
        if (null == _rollbackAction) {
            _rollbackAction =
                    IdeAction.get(ROLLBACK_CHANGES_CMD_ID, null, ConnectionArb.getString("RDEP_ROLLBACK"), null, null,
                                  OracleIcons.getIcon("rollback.png"), null, true).newLocalAction(this);
            setupAcceleratorToolTip(_rollbackAction);
            _rollbackAction.addController(new Controller() {
                public boolean handleEvent(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (ROLLBACK_CHANGES_CMD_ID == commandId) {
                        if (isDirty()) {
                            doRollback();
                        } else {
                            releaseEditLock();
                            obtainEditLock();
                            editorShown();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }

                public boolean update(IdeAction action, Context context) {
                    final int commandId = action.getCommandId();

                    if (ROLLBACK_CHANGES_CMD_ID == commandId) {
                        action.setEnabled(isEditable() && isDirty());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
        return _rollbackAction;
    }

    protected String getDataConnectionQualName() {
        return _dataConnectionQualName;
    }

    /**
     * Property name fired when the data connection changes; the toolbar combo listens for it.
     */
    protected static final String DB_QUAL_NAME = "DB_QUAL_NAME";

    /**
     * A value equal to the current one, including null to null, is ignored and fires nothing. A
     * new value also seeds the shared provider when it holds no name yet. Example: changing from
     * null to "A" stores "A", sets the provider to "A" if it was empty, and fires DB_QUAL_NAME
     * with old null and new "A".
     */
    public void setDataConnectionQualName(String dataConnectionQualName) {
        if (!areEqual(dataConnectionQualName, _dataConnectionQualName)) {
            String oldValue = _dataConnectionQualName;
            _dataConnectionQualName = dataConnectionQualName;

            UtDataTypeConnectionProvider dcp = UtAddin.getDataTypeConnectionProvider();
            if (null == dcp.peekDataTypeConnectionQualName()) {
                dcp.setDataTypeConnectionQualName(_dataConnectionQualName);
            }

            firePropertyChange(DB_QUAL_NAME, oldValue, _dataConnectionQualName);
        }
    }

    /**
     * Equality that allows nulls: two nulls are equal, and a null is never equal to a non-null.
     */
    private boolean areEqual(Object o1, Object o2) {
        if (null == o1) {
            if (null == o2) {
                return true;
            } else {
                return false;
            }
        } else {
            return o1.equals(o2);
        }
    }

    /**
     * Combo-to-editor direction: a newly selected item becomes the editor's connection, and the
     * combo is told to show it if its own current name differs. If that causes another selection
     * event, the repeated name is equal to the stored one, so setDataConnectionQualName fires
     * nothing and the cycle ends.
     */
    private class ConnComboListener implements ItemListener {
        private DBConnectionComboBox _combo;
        public ConnComboListener(DBConnectionComboBox dbcb) {
            _combo = dbcb;
        }
        public void itemStateChanged(ItemEvent e) {
            switch (e.getStateChange()) {
            case ItemEvent.SELECTED: {
                // Assumes the combo's items are connection names held as Strings; any other item
                // type throws ClassCastException.
                String connName = (String)e.getItem();
                switchDataConnection(connName);
                if (!connName.equals(_combo.getCurrentConnectionName())) {
                    _combo.setCurrentConnection(connName);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    /**
     * Editor-to-combo direction: registered for this editor's DB_QUAL_NAME property, it moves the
     * combo to the new name whenever the setter fires.
     */
    private class DataTypeConnectionListener implements PropertyChangeListener {
        private DBConnectionComboBox _combo;
        public DataTypeConnectionListener(DBConnectionComboBox dbcb) {
            _combo = dbcb;
        }
        public void propertyChange(PropertyChangeEvent evt) {
            String connName = (String)evt.getNewValue();
            _combo.setCurrentConnection(connName);
        }
    }

    /**
     * Hook for subclasses that need more than storing the name; the combo listener calls it on
     * every selection.
     */
    protected void switchDataConnection(String dataConnectionQualName) {
        setDataConnectionQualName(dataConnectionQualName);
    }

    /**
     * Listeners are keyed by property name, and events carry this editor as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport =
        new PropertyChangeSupport(this);

    public void addPropertyChangeListener(String s,
                                          PropertyChangeListener
                                          propertyChangeListener) {
        propertyChangeSupport.addPropertyChangeListener(s,
                                                        propertyChangeListener);
    }

    public void firePropertyChange(String s, Object oldValue,
                                   Object newValue) {
        propertyChangeSupport.firePropertyChange(s, oldValue, newValue);
    }

    public void removePropertyChangeListener(String s,
                                             PropertyChangeListener
                                             propertyChangeListener) {
        propertyChangeSupport.removePropertyChangeListener(s,
                                                           propertyChangeListener);
    }

    /**
     * Horizontal glue pushes the hidden panel, a 10-pixel gap and the combo to the right end of
     * the toolbar. The combo starts on the current connection name and is linked both ways through
     * ConnComboListener and DataTypeConnectionListener.
     */
    protected void addConnectionCombo(Toolbar toolbar) {
        toolbar.addSeparator();
        toolbar.add(Box.createHorizontalGlue());
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);

        toolbar.add(panel);
        panel.setVisible(false);

        toolbar.add(Box.createHorizontalStrut(10));

        DBConnectionComboBox connCombo = new DBConnectionComboBox();
        connCombo.setCurrentConnection(_dataConnectionQualName);
        addPropertyChangeListener(DB_QUAL_NAME,
                                  new DataTypeConnectionListener(connCombo));
        JComboBox jComboBox = connCombo.getJComboBox();

        jComboBox.addItemListener(new ConnComboListener(connCombo));

        // Gives the combo a fixed name so automated UI tests can find it.
        UiUtils.nameForQA(jComboBox, "DataConnection");

        toolbar.add(jComboBox);
    }

    /**
     * Resource path that also serves as the key used to look up this editor's keystroke context.
     */
    public static final String ACCEL_FILE = "/oracle/dbtools/unit_test/editor/accelerators.xml";
    static {
        // Runs once, when the class loads, so every editor shares one registered context.
        registerKeyStrokeContext(Ide.getSettings().getKeyStrokeOptions());
    }

    /**
     * The context's node must be a UtEditorNode; any other node type makes this cast throw
     * ClassCastException.
     */
    public UtEditorNode getEditorNode() {
        return (UtEditorNode)getContext().getNode();
    }

    public UtDefaultElement getElementNode() {
        return getEditorNode().getElement();
    }

    public String getElementId() {
        return getElementNode().getId();
    }

    public String getElementName() {
        return getElementNode().getName();
    }

    /**
     * Subclasses write the edited element to the repository here; doCommit calls it while the edit
     * lock is still held.
     */
    protected abstract void commit() throws ObjectUpdateException;

    /**
     * Any exception is logged, and the rest of the sequence is skipped, so a failed commit leaves
     * the editor dirty and still locked. canUpdateContent relies on that dirty flag to detect the
     * failure.
     */
    private void doCommit() {
        try {
            commit();
            releaseEditLock();
            markDirty(false);
            obtainEditLock();
            this.editorShown();
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, UtUtils.asString(e));
        }
    }

    protected abstract void rollback();

    /**
     * Unlike commit, the lock is released before rollback runs; if rollback throws, the editor is
     * left dirty and without the lock.
     */
    private void doRollback() {
        try {
            releaseEditLock();
            rollback();
            // Normally rollback won't fire update
            markDirty(false);
            obtainEditLock();
            this.editorShown();
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, UtUtils.asString(e));
        }
    }

    /**
     * The reload is marked as not started by the user, and the lock is cycled so it is held again
     * afterwards; exceptions are only logged.
     */
    public void refresh() {
        try {
            releaseEditLock();
            updateContent(false);
            // Normally updateContent won't fire update
            markDirty(false);
            obtainEditLock();
            this.editorShown();
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.WARNING, UtUtils.asString(e));
        }
    }

    /**
     * The flag tells subclasses whether the user asked for the reload; refresh always passes
     * false.
     */
    protected abstract void updateContent(boolean userInitiated);

    /**
     * Returns false if stopEditing fails or the user cancels the dialog; a save or discard choice
     * resolves the edits and returns true even when stopEditing failed, unless the save leaves the
     * editor dirty because the commit failed. Choices are 1 save, 0
     * discard and -1 cancel.
     */
    public boolean canUpdateContent() {
        boolean bCanUpdateContent = true;
        try {
            // Lets a subclass push edits still open in its widgets into the model before the dirty
            // check; a failure makes the result false, but the prompt below is still shown when
            // the editor is dirty.
            stopEditing();
        } catch (Exception e) {
            bCanUpdateContent = false;
        }
        if (isDirty()) {
            int choice =
                MessageDialog.confirmOrCancel(Ide.getMainWindow(),
                                              UtAddinArb.format("UNSAVED_INFO", getElementName()),
                                              UtAddinArb.getString("UNSAVED_TITLE"),
                                              null, true);
            switch (choice) {
                // save ( commit and continue )
                case 1:
                    doCommit();
                    // doCommit swallows its exceptions, so a dirty editor after it returns is the
                    // only sign that the save failed.
                    if (isDirty()) {
                        bCanUpdateContent = false;
                    }
                    break;
                // discard ( throw away changes and continue )
                case 0:
                    doRollback();
                    break;
                // cancel ( cancel current operation )
                case -1:
                    bCanUpdateContent = false;
                    break;
            }
        }
        return bCanUpdateContent;
    }

    /**
     * Subclasses override this to finish in-progress edits; throwing makes canUpdateContent return
     * false.
     */
    protected void stopEditing() {
        // NOOP
    }

    /**
     * The user is prompted only when the repository responds. The dialog offers only yes or no, so
     * closing can't be cancelled here: yes commits and no rolls back.
     */
    private void handlePendingEdits() {
        if (UtAddin.isReposPingable() && isDirty()) {
            boolean yes =
                MessageDialog.confirm(Ide.getMainWindow(),
                                      UtAddinArb.format("UNSAVED_INFO", getElementName()),
                                      UtAddinArb.getString("UNSAVED_TITLE"),
                                      null);

            if (yes) {
                doCommit();
            } else {
                doRollback();
            }
        }
    }

    /**
     * Looks up the first key sequence bound to the action's command in this editor's context. Each
     * stroke adds its modifier text plus "+" and its key text, so a single Ctrl and R binding
     * gives the suffix " (Ctrl+R)". Strokes are joined with no separator, and the last stroke
     * becomes the accelerator. Actions without a binding get no suffix and are left out of the
     * action map.
     */
    private void setupAcceleratorToolTip(IdeAction action) {
        List l =
            Ide.getSettings().getKeyStrokeOptions().getLocalKeyMap(getKeyStrokeContext()).getKeyStrokesFor(action.getCommandId());
        if (l != null && l.size() > 0) {
            KeyStrokes ks = (KeyStrokes)l.get(0);
            StringBuffer sb = new StringBuffer(20);
            sb.append(" (");
            for (int i = 0; i < ks.getLength(); ++i) {
                KeyStroke key = ks.getKeyStroke(i);
                if (key != null) {
                    String modifiersText = KeyEvent.getKeyModifiersText(key.getModifiers());
                    if (modifiersText != null && modifiersText.length() > 0) {
                        sb.append(modifiersText);
                        sb.append("+");
                    }

                    sb.append(KeyEvent.getKeyText(key.getKeyCode()));

                    action.putValueDirectly(Action.ACCELERATOR_KEY, key);
                }
            }
            sb.append(")"); // NOI18N
            action.putValueDirectly("last-tooltip-suffix", sb.toString());
            // Registers the action under its command ID so the input map set by updateKeyMap can
            // dispatch the shortcut to it.
            getEditorPanel().getActionMap().put(action.getCommandId(), action);
        }
    }

    private void updateKeyMap(KeyStrokeOptions kso) {
        updateKeyMap(getEditorPanel(), kso);
    }

    /**
     * Guards against re-entry when setting the input map triggers another keymap update.
     */
    private boolean updatingKeyMap;

    /**
     * Uses the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map, so shortcuts work whenever focus is
     * anywhere inside the editor panel.
     */
    private void updateKeyMap(JComponent comp,
                                     final KeyStrokeOptions kso) {
        if (!updatingKeyMap) {
            updatingKeyMap = true;
            comp.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT,
                             MultiMapAdapter.getLocalMap(kso, getKeyStrokeContext()));
            updatingKeyMap = false;
        }
    }

    private static KeyStrokeContext getKeyStrokeContext() {
        return Ide.getKeyStrokeContextRegistry().getContext(ACCEL_FILE);
    }

    /**
     * Removing the context before adding it keeps it from being registered twice;
     * solvePostponedMaps then resolves the key maps that were waiting on it.
     */
    private static void registerKeyStrokeContext(KeyStrokeOptions kso) {
        KeyStrokeContext context = getKeyStrokeContext();
        kso.removeContext(context);
        kso.addContext(context);
        kso.solvePostponedMaps();
    }

    private void initializeUtEditorAttributes() {
        setEditorAttribute("scrollable", Boolean.FALSE);
    }
}
