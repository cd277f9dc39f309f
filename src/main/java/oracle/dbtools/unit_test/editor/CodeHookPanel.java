package oracle.dbtools.unit_test.editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.javatools.icons.OracleIcons;

/**
 * Panel that shows one code hook as a subtype combo, an optional apply checkbox, an edit button
 * and a read-only description, and publishes changes as CODE_HOOK property events.
 */
public class CodeHookPanel extends JPanel {
	private static final long serialVersionUID = 1L;
    private ICodeHook _codeHook;
    private CodeHookLookup _lookup;
    private JComboBox _subtypeCB;
    private JCheckBox _applyCB;
    private JButton _editBtn;
    private JTextArea _description;
    private UtLibraryRef _libRef;
    private boolean _initialized;
    private boolean _editable;
    public static final String CODE_HOOK = "CODE_HOOK";
    
    /**
     * Create a panel to display a given code hook
     * @throws {@link NullPointerException} if the hook is null
     */
    public CodeHookPanel(ICodeHook hook, CodeHookLookup lookup) {
        if (null == hook)
            throw new NullPointerException();
        _codeHook = hook;
        _lookup = lookup;
        // Controls must exist before initializeData fills them and updateView sets their states,
        // so these three calls keep this order.
        jbInit();
        initializeData();
        // _editable starts false, so a new panel has its combo, checkbox and edit button disabled
        // until setEditable(true) is called.
        updateView();
    }
    
    /**
     * Get the code hook associated with this panel
     */
    public ICodeHook getCodeHook() {
        return _codeHook;
    }
    
    /**
     * Set the code hook
     * @throws {@link NullPointerException} if hook is null
     */
    public void setCodeHook(ICodeHook hook) {
        if (null == hook)
            throw new NullPointerException();
        // Reloading happens only for a different instance; passing the same hook again does not
        // refresh the controls.
        if (_codeHook != hook) {
            _codeHook = hook;
            initializeData();
        }
    }

    /**
     * Create and initialize controls
     */
    private void jbInit() {
        setName(_codeHook.getTitle() + "CodeHookPanel");

        // The combo list is fixed from the first hook; a later hook with other subtype names still
        // shows this list.
        _subtypeCB = new JComboBox(_codeHook.getHookSubtypeNames().toArray());
        UiUtils.nameForQA(_subtypeCB, "Subtype", _codeHook.getTitle());
        _applyCB = new JCheckBox(UiArb.getString("CODE_HOOK_PANEL_APPLY"), _codeHook.isEnabled());
        _description = new JTextArea();
        _description.setEditable(false);
        _description.setBorder(BorderFactory.createEmptyBorder());
        _description.setEnabled(false);
        _editBtn = new JButton(OracleIcons.getIcon("edit.png"));
        _editBtn.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        String editButtonName = UiUtils.formatNameForQA(_codeHook.getTitle(), "EditButton");
        _editBtn.setName(editButtonName);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);

        // The apply checkbox is built in both cases but only laid out when the hook can be
        // enabled, so it is never shown otherwise.
        if (_codeHook.isEnablable() ){
            layout.setHorizontalGroup(
                layout.createParallelGroup()
                    .addComponent(_subtypeCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_applyCB)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(_editBtn)
                        .addComponent(_description))
            );
            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addComponent(_subtypeCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(_applyCB)
                    .addGroup(layout.createParallelGroup()
                        .addComponent(_editBtn)
                        .addComponent(_description))
            );
        } else {
            layout.setHorizontalGroup(
                layout.createParallelGroup()
                    .addComponent(_subtypeCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(_editBtn)
                        .addComponent(_description))
            );
            layout.setVerticalGroup(
                layout.createSequentialGroup()
                    .addComponent(_subtypeCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createParallelGroup()
                        .addComponent(_editBtn)
                        .addComponent(_description))
            );
        }
        
        initializeListeners();
    }

    /**
     * Attach listeners to controls
     */
    private void initializeListeners() {
        _subtypeCB.addItemListener(new  java.awt.event.ItemListener() {
            // Remembers the item from the DESELECTED event so reselecting the same subtype does
            // not swap the hook.
            Object oldItem;
            
            public void itemStateChanged(ItemEvent e) {
                // Ignores selection events fired while initializeData sets the combo, so loading
                // data never replaces the hook.
                if (!isInitialized())
                    return;
                if (e.getStateChange() == ItemEvent.DESELECTED)
                    oldItem = e.getItem();
                else {
                    String item = e.getItem().toString();
                    if (!item.equals(oldItem)) {
                        // Kept so a cancelled edit dialog can put the previous hook back.
                        final ICodeHook oldHook = _codeHook; //For rollback
                        _codeHook = _codeHook.getInstanceFor(item);
                        // The new instance takes over the owner id so it stays attached to the
                        // same owner as the hook it replaces.
                        _codeHook.setOwnerId(oldHook.getOwnerId());
                        _applyCB.setSelected(_codeHook.isEnabled());
                        if (hasEditor())
                            //Defer the dialog, so as not to interfere with this event
                            SwingUtilities.invokeLater(new Runnable(){
                                @Override
                                public void run() {
                                    if (!runEditDialog()) {
                                        // On cancel the old hook is restored through setCodeHook,
                                        // which reselects its name in the combo with events
                                        // suppressed.
                                        setCodeHook(oldHook);
                                    }
                                }
                            });
                        else {
                            setDescription(_codeHook.getDescription());
                            setLibraryRef(_codeHook.getLibraryRef());
                        }
                    }
                }
            }
        });
        
        _editBtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                runEditDialog();
            }
        });
        
        _applyCB.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // Writes straight to the hook without a property change event.
                _codeHook.setEnabled(_applyCB.isSelected());
            }});
    }

    /**
     * Initialize control values
     */
    private void initializeData() {
        // While false, setDescription, setLibraryRef and runEditDialog update state without firing
        // CODE_HOOK events and item events are dropped.
        setInitialized(false);
        
        _subtypeCB.setSelectedItem(_codeHook.getHookName());
        _applyCB.setSelected(_codeHook.isEnabled());
        
        setDescription(_codeHook.getDescription());
        setLibraryRef(_codeHook.getLibraryRef());
        
        setInitialized(true);
    }
    
    /**
     * Update control states, based on data and edit value
     */
    private void updateView() {
        _editBtn.setVisible(hasEditor());
        _editBtn.setEnabled(isEditable());
        _subtypeCB.setEnabled(isEditable());
        _applyCB.setEnabled(isEditable());
    }

    /**
     * Determine if the associated code hook has a custom editor
     */
    private boolean hasEditor() {
        return _codeHook.canGetComponent();
    }

    /**
     * True after the class has finished initialization
     */
    private boolean isInitialized() {
        return _initialized;
    }
    
    /**
     * Update initialized flag. If true, changes to the component will trigger property changed events
     */
    private void setInitialized(boolean initialized) {
        _initialized = initialized;
    }
    
    /**
     * Determine if this panel is editable
     */
    private boolean isEditable() {
        return _editable;
    }
    
    /**
     * Update the edit state of this panel
     */
    public void setEditable(boolean editable) {
        _editable = editable;
        updateView();
    }
    
    /**
     * Display the associated code hook's edit dialog.
     * This method is intended to support the edit button/action.
     * If the dialog is not accepted, the code hook is restored from its previous XML.
     * @return the result of the edit dialog
     */
    private boolean runEditDialog() {
        // Snapshot taken before the dialog so a cancelled edit can be undone with loadFromXml.
        String xml = _codeHook.getXml();
        boolean result = new CodeHookEditor(_codeHook, _lookup).runDialog();
        if (result) {
            setDescription(_codeHook.getDescription());
            setLibraryRef(_codeHook.getLibraryRef());
            if (isInitialized()) //Only publish if the class is fully initialized
                firePropertyChange();
        } else
            _codeHook.loadFromXml(xml);
        return result;
    }
    
    /**
     * Update the description field.
     * This will update the description control and fire a change event
     * (if the class is fully initialized)
     */
    private void setDescription(String description) {
        String oldValue = _description.getText();
        String newValue = description;
        // Throws NullPointerException if the hook returns a null description.
        if (!newValue.equals(oldValue)) {
            _description.setText(newValue);
            if (isInitialized()) {
                updateView();
                firePropertyChange();
            }
        }
    }
    
    /**
     * Update the library reference field.
     * This will fire a change event (if the class is fully initialized)
     */
    private void setLibraryRef(UtLibraryRef ref) {
        // Changing from a non-null reference to null counts as a change; null to null does not.
        if ((_libRef == null && ref != null) ||
            (_libRef != null && !_libRef.equals(ref)))
        {
            _libRef = ref;
            if (isInitialized()) //Only publish if the class is fully initialized
                firePropertyChange();
        }
    }
    
    /**
     * Publish a change event for CODE_HOOK
     */
    protected void firePropertyChange() {
        // The old value is null so every call is delivered, even when the hook instance is
        // unchanged.
        firePropertyChange(CODE_HOOK, null, _codeHook);
    }

    /** {@inheritDoc} */
    @Override
    public void requestFocus() {
        _subtypeCB.requestFocus();
    }
    
    /** {@inheritDoc} */
    @Override
    public boolean isFocusable() {
        // Focus is passed on to the subtype combo through requestFocus instead of resting on the
        // panel.
        return false;
    }
}
