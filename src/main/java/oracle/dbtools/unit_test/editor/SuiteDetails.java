/*
 * Builds and manages the panel that edits one suite. Each call to updateUI throws away the
 * previous contents and rebuilds them from a UtSuite: the subclass toolbar goes at the top, and a
 * scrollable center holds a startup-hook table, a teardown-hook table, a coverage checkbox and a
 * table of suite items. Every table model and the checkbox report changes through markDirty, which
 * is ignored until the rebuild finishes. commit copies the UI state back into the suite and saves
 * it. rollback rebuilds the panel from a fresh UtSuite with the same id.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.codehook.CodeHookLookup;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupArb;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.teardown.TeardownArb;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtSuite;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;

public abstract class SuiteDetails extends JPanel {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Receives the dirty flag and is asked whether the panel may be edited.
	 */
	private UtSuiteEditor _editor;
	private UtSuite _suite;
	/**
	 * Set by markDirty and cleared by saveImpl and revertImpl; both methods do nothing while it is
	 * false.
	 */
	private boolean _unsavedChanges;

	/**
	 * Created once and emptied on each rebuild, so the same scroll pane can be added back to the
	 * panel every time.
	 */
	private JPanel _panelCenter = new ScrollableJPanel();
	private JScrollPane _scrollPane  = new JScrollPane(_panelCenter);


	private StartupListTableModel _startupListTableModel;
	private ListTablePanel<IStartup> _startupPanel;	
	
	private TeardownListTableModel _teardownListTableModel;
	private ListTablePanel<ITeardown> _teardownPanel;	
	
	private JCheckBox _coverageCheckBox;
	
	private ListTablePanel<UtSuite.SuiteItem> _itemsTablePanel;
	private SuiteItemListTableModel _itemsTableModel;	
	
	// safeguard to ignore updates to dirty flag while UI fields are being set. 
	private boolean _initialized;

	public SuiteDetails(UtSuiteEditor editor) {
		_editor = editor;
	}

	/**
	 * After a rollback this returns the newly constructed suite, not the one passed to the first
	 * updateUI.
	 */
	UtSuite getSuite() {
		return _suite;
	}

	/**
	 * May return null, in which case updateUI adds no toolbar.
	 */
	protected abstract Toolbar getToolbar();

	
	/**
	 * Rebuilds the whole panel for the given suite and leaves it marked as initialized, with
	 * toolbar actions and editability refreshed.
	 */
	@SuppressWarnings({ "unchecked" })
	public void updateUI(UtSuite suite) {
		_suite = suite;
		
		// Must come before the models are filled, because setRowList and the other setup calls can
		// fire the listeners added below, and those must not mark a freshly loaded suite dirty.
		setInitialized(false);

		// Removes the toolbar and scroll pane left by a previous call, so repeated calls don't
		// stack components.
		this.removeAll();
		this.validate();
		this.repaint();

		setLayout(new BorderLayout());

		Toolbar toolbar = getToolbar();
		if (null != toolbar) {
			add(toolbar, BorderLayout.NORTH);
		}
	     _panelCenter.removeAll();
	     
	     // Supplies only the owner name, which is read from _suite at call time; the three list
	     // getters return null.
	     CodeHookLookup codeHookLookup = new CodeHookLookup() {
			@Override
			public String getOwnerName() {
				return _suite.getSuiteName();
			}
			
			@Override
			public List<IValidation> getValidations() {
				return null;
			}
			
			@Override
			public List<IStartup> getStartups() {
				return null;
			}
			
			@Override
			public List<ITeardown> getTeardowns() {
				return null;
			}};
	     
	    // Adding a startup row creates one hook from the registry for the "NONE" entry and returns
	    // it as a one-element list.
	    _startupListTableModel = new StartupListTableModel(codeHookLookup) {
			private static final long serialVersionUID = 1L;
			@Override
			protected List<IStartup> add() {
				IStartup addedObject = StartupRegistry.getInstanceFor(StartupArb.getString("NONE"));
				addedObject.loadFromXml(null);
				List<IStartup> retValue = new ArrayList<IStartup>();
				retValue.add(addedObject);
				return retValue;
			}
		};
		_startupListTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				markDirty(true);				
			}
		});
		_startupListTableModel.setRowList(suite.getStartupCodeHooks());
		_startupPanel = new ListTablePanel<IStartup>(_startupListTableModel);
		_startupPanel.setName("startupPanel");
		
		
		_teardownListTableModel = new TeardownListTableModel(codeHookLookup) {
			private static final long serialVersionUID = 1L;
			@Override
			protected List<ITeardown> add() {
				ITeardown addedObject = TearDownRegistry.getInstanceFor(TeardownArb.getString("NONE"));
				addedObject.loadFromXml(null);
				List<ITeardown> retValue = new ArrayList<ITeardown>();
				retValue.add(addedObject);
				return retValue;
			}
		};
		_teardownListTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				markDirty(true);				
			}
		});
		_teardownListTableModel.setRowList(suite.getTeardownCodeHooks());
		_teardownPanel = new ListTablePanel<ITeardown>(_teardownListTableModel);
		_teardownPanel.setName("teardownPanel");
		
		_coverageCheckBox = new JCheckBox(UiArb.getString("CODE_COVERAGE_LABEL"), _suite.getCoverage());
		_coverageCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				markDirty(true);
			}
		});
		
		List<UtSuite.SuiteItem> items = suite.getItems();
		// Adding an item opens the picker for the current suite id with both tabs; if the user
		// cancels, the dialog's lists were cleared on open, so an empty list comes back.
		_itemsTableModel = new SuiteItemListTableModel() {
			@Override
			protected List<UtSuite.SuiteItem> add() {
				SuiteItemPickerDialog dialog = new SuiteItemPickerDialog();
				dialog.runDialog(_suite.getSid(), SuiteItemPickerDialog.Tabs.BOTH);				
				return dialog.getSuiteItems();
			}
		};		
		_itemsTableModel.addTableModelListener(new TableModelListener() {
			@Override
			public void tableChanged(TableModelEvent e) {
				markDirty(true);				
			}
		});
		_itemsTableModel.setRowList(items);
		_itemsTablePanel = new ListTablePanel<UtSuite.SuiteItem>(_itemsTableModel);
		// make sure the type column is wide enough to display whichever
		// is wider, test or suite icon.
		int testIconWidth = UtAddin.testNodeIcon.getIconWidth();
		int suiteIconWidth = UtAddin.suiteNodeIcon.getIconWidth();
		int maxWidth = testIconWidth > suiteIconWidth ? testIconWidth : suiteIconWidth;
		// Caps the icon column at the wider of the two icons plus 4 pixels; for example, icons 16
		// and 20 wide give a maximum of 24.
		_itemsTablePanel.getTable().getColumnModel().getColumn(SuiteItemListTableModel.TYPE).setMaxWidth(maxWidth + 4);
		setColumnWidth(SuiteItemListTableModel.STARTUP, UiArb.getString("SUITE_DO_STARTUP_LBL"));
		setColumnWidth(SuiteItemListTableModel.TEARDOWN, UiArb.getString("SUITE_DO_TEARDOWN_LBL"));
		setColumnWidth(SuiteItemListTableModel.CASE_COUNT, UiArb.getString("SUITE_NUM_IMPLS_LBL"));
		_itemsTablePanel.setBorder(new LineBorder(Color.LIGHT_GRAY));

        GroupLayout layout = new GroupLayout(_panelCenter);
        _panelCenter.setLayout(layout);
        
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Every component shares one horizontal span, while the vertical group stacks them top to
        // bottom in the order listed.
        layout.setHorizontalGroup(layout.createParallelGroup()
				.addGroup(layout.createSequentialGroup().addComponent(_startupPanel))
				.addGroup(layout.createSequentialGroup().addComponent(_teardownPanel))
				.addComponent(_coverageCheckBox)
				.addComponent(_itemsTablePanel)
				);
        layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(_startupPanel))	
				.addGroup(layout.createParallelGroup().addComponent(_teardownPanel))	
				.addComponent(_coverageCheckBox)
				.addComponent(_itemsTablePanel));        
        
        add(_scrollPane, BorderLayout.CENTER);

		this.invalidate();
		this.validate();
		
		// Set only after every model and the checkbox hold the suite's values; from here on, any
		// change marks the editor dirty.
		setInitialized(true);
		toggleButtons();
	}
	


	// set a column width based on the provided label text...
	private void setColumnWidth(int columnNumber, String text) {
		JLabel label = new JLabel(text);
		double newWidth = label.getPreferredSize().getWidth() + 5;
		_itemsTablePanel.getTable().getColumnModel().getColumn(columnNumber).setMaxWidth((int) newWidth + 25);
		_itemsTablePanel.getTable().getColumnModel().getColumn(columnNumber).setMinWidth((int) newWidth);
	}
	
	/**
	 * Refreshes the toolbar's action states and then applies the editor's current editability to
	 * all inputs.
	 */
	private void toggleButtons() {
		View.updateToolbarActions(getToolbar());
		setEditable(_editor.isEditable());
	}

	void setEditable(boolean editable) {
		// The four inputs are built together in updateUI, so one null check covers calls made
		// before the first rebuild.
		if (null != _startupPanel) {
			_itemsTablePanel.setEditable(editable);	
			_startupPanel.setEditable(editable);
			_teardownPanel.setEditable(editable);		
			_coverageCheckBox.setEnabled(editable);
		}
	}
	
	void stopEditing() {
		_itemsTablePanel.stopEditing();
	}
	
	/**
	 * Stops editing first so a cell still being edited reaches the items row list before saveImpl
	 * reads it.
	 */
	void commit() throws ObjectUpdateException {
		// be sure to save any edits 
		stopEditing();
		saveImpl();
	}	
	
	/**
	 * Writes the hooks, the coverage flag and the items into the suite, then saves it. If save
	 * throws, _unsavedChanges stays true and the UI keeps the edits.
	 */
	private void saveImpl() throws ObjectUpdateException {
		if (_unsavedChanges) {
			_suite.setStartupCodeHooks(_startupListTableModel.getRowList());
			_suite.setTeardownCodeHooks(_teardownListTableModel.getRowList());
			_suite.setCoverage(_coverageCheckBox.isSelected());
			_suite.setItems(_itemsTableModel.getRowList());
			_suite.save(true);
			_unsavedChanges = false;
			toggleButtons();
		}
	}

	void rollback() {
		revertImpl();
	}

	/**
	 * Clears the flag first, then replaces the suite with a new UtSuite for the same id and
	 * rebuilds every field from it.
	 */
	private void revertImpl() {
		if (_unsavedChanges) {
			_unsavedChanges = false;
			String id = _suite.getSid();
			_suite = new UtSuite(id);
			updateUI(_suite);
		}
	}

	
	private boolean isInitialized() {
		return _initialized;
	}

	private void setInitialized(boolean initialized) {
		this._initialized = initialized;
	}	

    /**
     * Has no effect while a rebuild is in progress. Afterwards it forwards the value to the
     * editor, records it locally and refreshes the buttons.
     */
    private void markDirty(boolean value) {
		if (this.isInitialized()) {
			_editor.markDirty(value);
			_unsavedChanges = value;
			toggleButtons();
		}
	}
}
