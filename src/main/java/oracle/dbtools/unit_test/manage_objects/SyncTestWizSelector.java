/*
 * Implements the first wizard step, where the user picks the PL/SQL operation a test should now
 * call. A PLSQLOperationSelector lists connections and operations. Its callbacks rebuild the
 * shared upgrade controller whenever an operation is picked, show the resulting new signature, and
 * enable Next only when that controller needs an upgrade. The step preselects the operation the
 * test already targets, and the Reset button returns to it. The match-by choice is passed in when
 * a controller is created and is pushed to an existing controller whenever the combo changes.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.dbtools.unit_test.testObjects.UpgradeController;
import oracle.dbtools.unit_test.testObjects.UtTest;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.ide.Ide;
import oracle.ide.panels.TraversableContext;

class SyncTestWizSelector extends SyncTestWizPanel
{

    // UI components
    private PLSQLOperationSelector _opSelector;
    private JTextField _signatureField;
    private JButton _resetButton;
    private JTextField _newSignatureField;
    /**
     * Item 0 is match by name and item 1 is match by position; the code derives the by-name flag
     * by testing the index against 0.
     */
    private JComboBox _matchByCombo;

    
    public SyncTestWizSelector()
    {
    }


    /**
     * Rebuilds the test's current target as a PLSQLOperation and asks the selector to select it,
     * returning whether that worked; callers use the result to enable Reset. A test with no object
     * call targets a standalone operation named by its object name. Otherwise the object name is
     * the package and the object call is the operation, so object name P with call F becomes
     * package P, operation F.
     */
    private boolean selectDefaultOperation()
    {
        // Extract the existing test signature details from the test.
        UtTest test = getWizContext().getTest();
        String pkgName = null;
        String operation = null;
        
        // Build the PLSQLOperation object for the test.
        String objectCall = test.getObjectCall();
        String objectName = test.getObjectName();
        if (objectCall == null)
        {
            operation = objectName;
        }
        else
        {
            pkgName = objectName;
            operation = objectCall;
        }
        
        // Only object type FUNCTION sets the function flag; any other type is treated as a
        // procedure.
        PLSQLOperation plsOp =
            new PLSQLOperation(test.getObjectOwner(), pkgName, operation, test.getObjectType().equals("FUNCTION"), null, test.getOverload());

        // Select the existing test in the operation selector.
        return _opSelector.setSelectedOperation(plsOp);
    }

    
    /**
     * The UI is built only on the first entry, so returning from the summary keeps the earlier
     * selection and controller. Back stays disabled because this is the first step.
     */
    @Override
    public void onEntry(TraversableContext dataContext)
    {
        // Base class.
        super.onEntry(dataContext);

        // Initialize UI.
        if (_opSelector == null)
            initUI();
        
        // Enable buttons.
        UpgradeController upgController = getWizContext().getUpgradeController();
        enableButtons(false, (upgController != null) && upgController.upgradeRequired());
        
    }

    
    public Object getExitTransition()
    {
        return "SUMMARY_TRANS";
    }
    

    /**
     * Builds the step's components under a wait cursor, which the finally block restores even if
     * construction throws.
     */
    private void initUI()
    {
        // Set wait cursor.
        Cursor oldCursor = Ide.getMainWindow().getCursor();
        Ide.getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        try
        {
            // Create the operation selector.
            UtTest test = getWizContext().getTest();
            // The selector starts on the test's source connection. Its callbacks refer to
            // _resetButton, _matchByCombo and _newSignatureField, which are only assigned later in
            // this method.
            _opSelector = new PLSQLOperationSelector(this, test.getSourceConName(),
                new PLSQLOperationSelector.SelectionListener() {
                
                    @Override
                    public void onSelectConnection(String connName)
                    {
                        // A null connection name leaves nothing to select, so the default
                        // operation is tried only for a real connection.
                        if (connName != null)
                            _resetButton.setEnabled(selectDefaultOperation());
                    }

                    @Override
                    public boolean onSelectOperation(PLSQLOperation plsOperation)
                    {
                        // When an operation is selected, create the upgrade controller.
                        UpgradeController upgController = null;
                        if (plsOperation != null)
                        {
                            // Reverses the mapping in selectDefaultOperation: a packaged operation
                            // stores the package as object name and the operation as object call,
                            // while a standalone one sets only the object name.
                            String testType = plsOperation.isFunction() ? "FUNCTION" : "PROCEDURE";
                            String objectCall = null;
                            String objectName = null;
                            String pkgName = plsOperation.getPackage();
                            if (pkgName != null)
                            {
                                objectName = pkgName;
                                objectCall = plsOperation.getOperation();
                            }
                            else
                            {
                                objectName = plsOperation.getOperation();
                            }
                            
                            // The match-by flag is true when the combo shows item 0, the by-name
                            // choice.
                            upgController = getWizContext().getTest().createUpgradeController(objectName, objectCall, testType, plsOperation.getSchema(),
                                plsOperation.getOverload(), _opSelector.getCurrentConnectionName(), (_matchByCombo.getSelectedIndex() == 0));
                            
                            // Check for unsupported parameter types.
                            if (!UtUtils.checkForUnsupportedParamTypes(SyncTestWizSelector.this, _opSelector.getCurrentConnectionName(), upgController.getNewTest()))
                                return false;
                        }
                        
                        // Update UI.
                        if (upgController != null)
                            _newSignatureField.setText(upgController.getNewTest().getTestCall());
                        // If the parameter-type check fails, the method has already returned
                        // false, leaving the previous controller and signature text in place. A
                        // null operation stores a null controller, which disables Next, while the
                        // new-signature field keeps its last text.
                        getWizContext().setUpgradeController(upgController);
                        enableButtons(false, (upgController != null) && upgController.upgradeRequired());
                        
                        return true;
                    }
                    
                }
            );

            // Select current operation as the default.
            if (_opSelector.getCurrentConnectionName() != null)
            {
                // Deferred to the event queue so it runs after this method has created
                // _resetButton, which receives selectDefaultOperation's result; calling it
                // directly here would find that field still null.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run()
                    {
                        _resetButton.setEnabled(selectDefaultOperation());
                    }    
                });
            }
            
            // Lay out components.
            setLayout(new GridBagLayout());
            
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new GridBagLayout());
            topPanel.setBorder(BorderFactory.createTitledBorder(ManageObjectsArb.getString("CURRENT_SIG_PANEL_TITLE")));
            // The step is three stacked titled panels: the current signature, the selection area
            // (the only one that takes extra height), and the new signature.
            add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            _signatureField = new JTextField(test.getTestCall());
            _signatureField.setEditable(false);
            topPanel.add(_signatureField, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));

            JPanel bottomPanel = new JPanel();
            bottomPanel.setLayout(new GridBagLayout());
            bottomPanel.setBorder(BorderFactory.createTitledBorder(ManageObjectsArb.getString("SELECTION_PANEL_TITLE")));
            add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 0, 0, 0), 0, 0));

            _resetButton = new JButton(ManageObjectsArb.getString("RESET_BUTTON"));
            _resetButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    _resetButton.setEnabled(selectDefaultOperation());
                }
            });

            _matchByCombo = new JComboBox(new String[] { ManageObjectsArb.getString("MATCH_BY_NAME"),
                                                        ManageObjectsArb.getString("MATCH_BY_POSITION") });
            _matchByCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent arg0)
                {
                    // Changing the match mode updates the existing controller rather than building
                    // a new one; with no controller yet, the choice is read when one is created.
                    UpgradeController upgController = getWizContext().getUpgradeController();
                    if (upgController != null)
                        upgController.setMatchByName(_matchByCombo.getSelectedIndex() == 0);
                }
            });

            bottomPanel.add(_resetButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            bottomPanel.add(_matchByCombo, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            bottomPanel.add(_opSelector.getConnectionSelector(), new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
            // The operation tree spans all three columns under the reset button, match combo and
            // connection selector, and takes the extra space.
            bottomPanel.add(_opSelector.getOperationTree(), new GridBagConstraints(0, 1, 3, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));

            JPanel newSigPanel = new JPanel();
            newSigPanel.setLayout(new GridBagLayout());
            newSigPanel.setBorder(BorderFactory.createTitledBorder(ManageObjectsArb.getString("NEW_SIG_PANEL_TITLE")));
            add(newSigPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            _newSignatureField = new JTextField(ManageObjectsArb.getString("NEW_SIG_DEFAULT"));
            _newSignatureField.setEditable(false);
            newSigPanel.add(_newSignatureField, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            
            // Enable buttons.
            UpgradeController upgController = getWizContext().getUpgradeController();
            enableButtons(false, (upgController != null) && upgController.upgradeRequired());
        }
        finally
        {
            // Restore the previous cursor.
            Ide.getMainWindow().setCursor(oldCursor);
        }
    }
    
}
