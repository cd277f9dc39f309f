/*
 * Runs a modal dialog for editing one code hook. A library panel lets the user pick a library
 * entry, subscribe to it, copy its values, or reset. The middle panel holds the hook's own editor
 * component, and a publish panel saves the hook's XML as a new named library item. loadLibraryRefs
 * fills a name-sorted map and the combo from the hook's candidate refs and reports the entry
 * matching the hook's current ref. That result fixes the initial state that reset restores and
 * that stateChanged compares against. Every control listener funnels into stateChanged, which
 * enables or disables controls. After a successful publish, refreshNavigator fires a structure
 * change on matching open navigator folders.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.codehook.CodeHookDefaults;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.navigator.nodes.RootFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtDynamicValueQueriesFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtLibraryFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtStartupsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtTeardownsFolder;
import oracle.dbtools.unit_test.navigator.nodes.UtValidationsFolder;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLibraryItem;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.Ide;
import oracle.ide.dialogs.OnePageWizardDialogFactory;
import oracle.ide.explorer.TNode;
import oracle.ide.model.Node;
import oracle.ide.model.UpdateMessage;
import oracle.javatools.dialogs.MessageDialog;

public class CodeHookEditor {
    /**
     * Subscribe, copy, reset and publish all change this hook in place rather than a copy.
     */
    private ICodeHook _codeHook;
    /**
     * May be null; runDialog then builds CodeHookDefaults with its no-argument constructor.
     */
    private CodeHookLookup _lookup;

    private JComboBox _subscribeNameCombo = new JComboBox();
    private JButton _copyButton = new JButton();
    private JCheckBox _subscribeCheck = new JCheckBox();
    private JButton _resetButton = new JButton();
    private JTextField _publishField = new JTextField("", 24);
    private JButton _publishButton = new JButton();

    /**
     * Keyed by library name. The TreeMap makes the combo list names in sorted order. A later
     * candidate with the same name replaces an earlier one, so only one entry per name is offered.
     */
    private TreeMap<String, NameComboEntry> _subscribeMap = new TreeMap<String, NameComboEntry>();
    /**
     * Set once in runDialog from the hook's ref at opening. Reset restores these two values, and
     * stateChanged enables reset only when the controls differ from them.
     */
    private boolean _initialSubscribeChecked;
    private NameComboEntry _initialSubscribeEntry;

    // null entry; shown as "" and never present in the map
    private NameComboEntry _nullEntry = new NameComboEntry();

    /**
     * Only stores its arguments; no UI exists until runDialog builds it.
     */
    public CodeHookEditor(ICodeHook codeHook, CodeHookLookup lookup) {
        _codeHook = codeHook;
        _lookup = lookup;
    }

    /**
     * Builds the whole UI, sets the initial enablement, and returns whatever the one-page dialog
     * factory returns.
     */
    public boolean runDialog() {

        JPanel corePanel = new JPanel(new GridBagLayout());

        JPanel libPanel = new JPanel();

        libPanel.setBorder(BorderFactory.createTitledBorder(UiArb.getString("LIBRARY_PANEL_LABEL")));

        _subscribeNameCombo.setPreferredSize(new Dimension(200, 20));
        UiUtils.nameForQA(_subscribeNameCombo, "SubscribeName");

        // matchedRef is null when the hook has no ref or its lib id is not among the candidates.
        // The dialog then starts on the blank entry, unsubscribed.
        NameComboEntry matchedRef = loadLibraryRefs();
        if (matchedRef == null) {
            _initialSubscribeEntry = _nullEntry;
            _initialSubscribeChecked = false;
        } else {
            _initialSubscribeEntry = matchedRef;
            _initialSubscribeChecked = true;
        }

        // Selecting another name, or leaving the combo, re-evaluates which controls are enabled.
        _subscribeNameCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stateChanged();
                }
            });
        _subscribeNameCombo.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    stateChanged();
                }
            });

        _copyButton.setText(UiArb.getString("COPY_BUTTON_LABEL"));
        _copyButton.setHorizontalTextPosition(SwingConstants.CENTER);
        _copyButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Copy loads the selected library item's values into the hook but leaves its
                    // library ref alone, so the hook stays unsubscribed. stateChanged enables copy
                    // only while subscribed or while the selected name is a key in the map.
                    NameComboEntry nce =
                        (NameComboEntry)_subscribeNameCombo.getSelectedItem();

                    // The library item is identified by the hook's class name plus the selected
                    // lib id. Its XML is what loadFromXml receives.
                    UtLibraryItem libItem =
                        new UtLibraryItem(_codeHook.getClass().getName(),
                                          nce.getLibRef().getLibId());
                    
                    _codeHook.loadFromXml(libItem.getXml());
                }
            });

        _subscribeCheck.setText(UiArb.getString("SUBSCRIBE_CHECK_LABEL"));
        _subscribeCheck.setBorderPainted(true);
        _subscribeCheck.setBorderPaintedFlat(true);
        _subscribeCheck.setSelected(_initialSubscribeChecked);
        // Checking subscribes: the ref is set and the hook's values are replaced from the library
        // item. Unchecking clears the ref and reloads the hook from its own getXml().
        _subscribeCheck.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (_subscribeCheck.isSelected()) {
                        NameComboEntry nce =
                            (NameComboEntry)_subscribeNameCombo.getSelectedItem();

                        UtLibraryRef ref = nce.getLibRef();
                        _codeHook.setLibraryRef(ref);
                        UtLibraryItem libItem =
                            new UtLibraryItem(_codeHook.getClass().getName(),
                                                      ref.getLibId());
                        // load values

                        _codeHook.loadFromXml(libItem.getXml());
                    }
                    else {
                        _codeHook.setLibraryRef(null);
                        // reload from the hook's own xml
                        _codeHook.loadFromXml(_codeHook.getXml());
                    }

                    // The new check state is applied last; for example, becoming subscribed locks
                    // the combo and disables publishing.
                    stateChanged();
                }
            });

        _resetButton.setText(UiArb.getString("RESET_BUTTON_LABEL"));
        _resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The two controls are restored, and the hook follows the checkbox as it does
                    // when the checkbox is clicked.
                    _subscribeCheck.setSelected(_initialSubscribeChecked);
                    // Setting the combo fires its action listener, so stateChanged runs here
                    // already, before the hook is reloaded.
                    _subscribeNameCombo.setSelectedItem(_initialSubscribeEntry);
                    // setSelected does not fire action listeners, so they are replayed by hand
                    // with the reset button's event. This runs the subscribe or unsubscribe branch
                    // for the restored state, and that branch ends in stateChanged.
                    for (ActionListener l: _subscribeCheck.getActionListeners())
                        l.actionPerformed(e);
                }
            });

        libPanel.add(_subscribeNameCombo, null);
        libPanel.add(_subscribeCheck, null);
        libPanel.add(_copyButton, null);
        libPanel.add(_resetButton, null);

        JPanel publishPanel = new JPanel();
        
        publishPanel.setBorder(BorderFactory.createTitledBorder(UiArb.getString("PUBLISH_PANEL_LABEL")));

        // Enter and every key release re-evaluate the publish button, so it follows the name as it
        // is typed.
        _publishField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    stateChanged();
                }
            });
        _publishField.addKeyListener(new KeyAdapter() {
                public void keyReleased(KeyEvent e) {
                    stateChanged();
                }
            });

        _publishButton.setText(UiArb.getString("PUBLISH_BUTTON_LABEL"));
        _publishButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The text is used as typed. stateChanged has already disabled this button for
                    // an empty name or one that is a key in the map.
                    String name = _publishField.getText();

                    // The new ref carries no lib id, only the typed name.
                    UtLibraryRef ref = new UtLibraryRef(null, name);

                    UtLibraryItem libItem =
                        new UtLibraryItem(ref, _codeHook.getClass().getName(), _codeHook.getXml());

                    try {
                        // A false result from save() is reported as a duplicate name. An
                        // ObjectUpdateException is shown with its own message under the hook's
                        // title. Either way the code below still rebuilds the list.
                        if (libItem.save()) {
                            // find open folders in nav and fire StructChange
                            refreshNavigator(libItem.getKind(), _codeHook.getHookName());

                            // subscribe to the newly published item
                            _codeHook.setLibraryRef(ref);

                            // setSelected fires no action listener, so the hook is not reloaded.
                            // It keeps its current values, and only the ref set just above links
                            // it to the new item.
                            _subscribeCheck.setSelected(true);

                            // Clearing the field means stateChanged will disable the publish
                            // button.
                            _publishField.setText("");
                        } else {
                            MessageDialog.error(Ide.getMainWindow(),
                                                UiArb.getString("DUPLICATE_LIB_NAME"),
                                                UiArb.getString("DUPLICATE_LIB_NAME_TITLE"),
                                                null);
                        }
                    } catch (ObjectUpdateException ex) {
                        MessageDialog.error(Ide.getMainWindow(),
                                            ex.getMessage(),
                                            _codeHook.getTitle(),
                                            null);
                    }

                    // to refresh libs available incl this one
                    loadLibraryRefs();
                    // loadLibraryRefs runs just before this on every outcome, rebuilding the map
                    // and combo and selecting the entry that matches the hook's ref. Its result is
                    // ignored, so the initial state used by reset stays the one captured on
                    // opening.
                    stateChanged();
                }
            });

        publishPanel.add(_publishField, null);
        publishPanel.add(_publishButton, null);

        // MAIN PANEL

        JPanel hookPanel = new JPanel(new GridBagLayout());
        // The hook panel is titled with the hook's name, the same name refreshNavigator matches
        // against folder labels.
        hookPanel.setBorder(BorderFactory.createTitledBorder(_codeHook.getHookName()));
        
        // set this up here just for the defaults
        CodeHookDefaults defaults = (_lookup != null) ? new CodeHookDefaults(_lookup) : new CodeHookDefaults();

        // The defaults come from the lookup when one was given, otherwise from CodeHookDefaults'
        // no-argument constructor.
        hookPanel.add(
            _codeHook.getComponent(defaults),
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                                   GridBagConstraints.CENTER,
                                   GridBagConstraints.BOTH,
                                   new Insets(0, 0, 0, 0), 0, 0));

        // The library panel sits in row 0 and the publish panel in row 2, both with zero weight.
        // The hook panel in row 1 has weight 1.0 and absorbs any resizing.
        corePanel.add(libPanel,
                      new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.NORTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
        corePanel.add(hookPanel,
                      new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                                             GridBagConstraints.CENTER,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));
        corePanel.add(publishPanel,
                      new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                             GridBagConstraints.SOUTHWEST,
                                             GridBagConstraints.BOTH,
                                             new Insets(0, 0, 0, 0), 0, 0));

        // Sets the initial enablement once everything exists, since no listener has fired yet.
        stateChanged();

        // The hook component, the title and the numeric argument go to the factory unchanged, and
        // its boolean is returned as is.
        return OnePageWizardDialogFactory.runDialog(
            corePanel,
            _codeHook.getComponent(defaults),
            _codeHook.getTitle(),
            3);
    }

    private NameComboEntry loadLibraryRefs() {
        // May be null when the hook is not subscribed.
        UtLibraryRef curRef = _codeHook.getLibraryRef();

        NameComboEntry matchedRef = null;

        UtLibraryRef[] libs = _codeHook.getCandidateLibraryRefs();

        // Cleared first because this also runs after a publish; otherwise stale entries would
        // remain alongside new ones.
        _subscribeMap.clear();
        for (UtLibraryRef ref: libs) {

            NameComboEntry nce = new NameComboEntry(ref);

            // Matching uses the lib id, not the name, while the map is keyed by name. If two
            // candidates share the id, the last one wins.
            if ((curRef != null) &&
                ref.getLibId().equals(curRef.getLibId()))
                matchedRef = nce;

            _subscribeMap.put(ref.getName(), nce);
        }

        _subscribeNameCombo.removeAllItems();

        // The blank entry is always the first item, so "no library" stays selectable.
        _subscribeNameCombo.addItem(_nullEntry);
            
        for (String nameKey: _subscribeMap.keySet())
            _subscribeNameCombo.addItem(_subscribeMap.get(nameKey));

        // A null matchedRef sets no selection. stateChanged treats a null selection as the blank
        // entry. After runDialog's first call, these combo changes fire the combo's listeners.
        _subscribeNameCombo.setSelectedItem(matchedRef);

        return matchedRef;
    }

    /**
     * Derives every control's enabled flag from three inputs: the check box, the combo selection,
     * and the publish text. Reset is also compared with the initial state.
     */
    private void stateChanged() {

        // TRACK STATE:
        //
        // field         states
        // subscribe     "" or names
        // copy button   enabled when subscribed or name selectable
        // subscribe     enabled when subscribe name set
        // reset         enabled when either item changes
        // publish       "" or names
        // publish button enabled when name set and not duplicate subscribable

        NameComboEntry nce = (NameComboEntry)_subscribeNameCombo.getSelectedItem();
        // A null selection is mapped to the blank entry, so subscribeName becomes "".
        if (nce == null)
            nce = _nullEntry;
        
        String subscribeName = nce.toString();
        
        boolean subscribeChecked = _subscribeCheck.isSelected();

        // While subscribed, the combo is locked and publishing is off. The check box stays enabled
        // so the user can unsubscribe, and copy stays available.
        if (subscribeChecked) {
            _subscribeNameCombo.setEnabled(false);
            _subscribeCheck.setEnabled(true);
            _copyButton.setEnabled(true);
            _publishButton.setEnabled(false);
            _publishField.setEnabled(false);
        } else {
            // With the blank entry selected there is no library to subscribe to or copy from.
            if (subscribeName.equals("")) {
                _subscribeNameCombo.setEnabled(true);
                _subscribeCheck.setEnabled(false);
                _copyButton.setEnabled(false);
            } else {
                // A name is usable only if it is a key in the map. The blank entry's "" never is.
                if (_subscribeMap.containsKey(subscribeName)) {
                    _subscribeNameCombo.setEnabled(true);
                    _subscribeCheck.setEnabled(true);
                    _copyButton.setEnabled(true);
                } else {
                    _subscribeNameCombo.setEnabled(true);
                    _subscribeCheck.setEnabled(false);
                    _copyButton.setEnabled(false);
                }
            }

            _publishField.setEnabled(true);

            String publicName = _publishField.getText();
            // Publishing needs a non-empty name that no candidate already uses. For example,
            // typing a name listed in the combo disables the button. The map's natural String
            // ordering makes the test exact and case-sensitive.
            if (publicName.equals("") ||
                _subscribeMap.containsKey(publicName))
                _publishButton.setEnabled(false);
            else
                _publishButton.setEnabled(true);
        }

        // NameComboEntry does not override equals, so this is an identity test. Entries rebuilt by
        // loadLibraryRefs are new objects and match the initial one only when both are the shared
        // blank entry.
        if (subscribeChecked == _initialSubscribeChecked &&
            nce.equals(_initialSubscribeEntry))
            _resetButton.setEnabled(false);
        else
            _resetButton.setEnabled(true);
    }
    
    /**
     * Looks only at the navigator root's direct children that are open library folders, and
     * searches each of them with refreshFolder.
     */
    private void refreshNavigator(UtLibraryItem.Kind kind, String hookName) {
        // Traverse the nodes of the navigator starting with Library
        // for any of the following which match _codeHook.getHookName(),
        // fire StructChange:
        //  - if Startup, Startups
        //  - if Teardown, Teardowns
        //  - if Validation, Validations
        //  - if DynamicValue, DynamicValues

        RootFolder rootFolder = RootFolder.getInstance();
        TNode rootTNode =
            UtAddin.getNavigatorManager().getNavigatorWindow().findTNode(rootFolder,
                                                                         null);

        for (Enumeration top = rootTNode.children(); top.hasMoreElements();) {
            TNode child = (TNode)top.nextElement();
            if (child.getData() instanceof UtLibraryFolder) {
                // only open folders
                if (((UtLibraryFolder)child.getData()).isOpen())
                    refreshFolder(kind, hookName, child);
            }
        }
    }

    /**
     * Recursive walk over open nodes only. A hook-type folder is a leaf of the search: it either
     * matches or stops the walk. Any other open folder has its children searched.
     */
    private void refreshFolder(UtLibraryItem.Kind kind,
                               String hookName,
                               TNode folder)
    {
        // Closed nodes and non-Node data are skipped along with their whole subtree.
        if (folder.getData() instanceof Node &&
            ((Node)folder.getData()).isOpen()) {

            Node folderNode = (Node)folder.getData();

            if (folderNode instanceof UtDynamicValueQueriesFolder ||
                folderNode instanceof UtStartupsFolder ||
                folderNode instanceof UtTeardownsFolder ||
                folderNode instanceof UtValidationsFolder) {

                // short labels match up with code hook names -
                // "Startup 1" == "Startup 1"
                if (!hookName.equals(folderNode.getShortLabel()))
                    return;

                // Both the label and the folder's class must agree with the item kind. For
                // example, kind STARTUP fires only on a UtStartupsFolder labelled with the hook
                // name; a UtTeardownsFolder with that label is left alone.
                switch (kind) {
                case DYNAMIC_VALUE_QUERY:
                    if (folderNode instanceof UtDynamicValueQueriesFolder)
                        UpdateMessage.fireStructureChanged(folderNode);
                    break;
                case STARTUP:
                    if (folderNode instanceof UtStartupsFolder)
                        UpdateMessage.fireStructureChanged(folderNode);
                    break;
                case TEARDOWN:
                    if (folderNode instanceof UtTeardownsFolder)
                        UpdateMessage.fireStructureChanged(folderNode);
                    break;
                case VALIDATION:
                    if (folderNode instanceof UtValidationsFolder)
                        UpdateMessage.fireStructureChanged(folderNode);
                    break;
                }
            } else {
                // A folder that is not a hook folder is only a container, so its children are
                // searched with the same kind and name.
                for (Enumeration children = folder.children(); children.hasMoreElements();)
                    refreshFolder(kind, hookName, (TNode)children.nextElement());
            }
        }
    }

    /**
     * The combo item type. It wraps one library ref, or none for the blank entry, and the combo
     * shows its toString.
     */
    private static class NameComboEntry {
        private UtLibraryRef _libRef;

        // entry with no name and no ref
        NameComboEntry() {
            _libRef = null;
        }

        NameComboEntry(UtLibraryRef libRef) {
            _libRef = libRef;
        }

        /**
         * Returns null for the blank entry instead of dereferencing the missing ref.
         */
        String getLibId() {
            return (_libRef != null) ? _libRef.getLibId() : null;
        }

        UtLibraryRef getLibRef() {
            return _libRef;
        }

        /**
         * The blank entry shows as "", which stateChanged uses to recognise "nothing chosen".
         */
        public String toString() {
            return (_libRef != null) ? _libRef.getName() : "";
        }
    }
}
