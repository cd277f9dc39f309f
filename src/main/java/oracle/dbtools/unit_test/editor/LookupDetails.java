/*
 * A Swing panel edits the lookup values of one category and datatype pair through a
 * LookupDetailTableModel. updateUI rebuilds the whole panel: the editor's toolbar, add and remove
 * buttons whose actions compute their own enabled state, and a JTable that picks cell editors and
 * renderers per row from each DataValue. Model change events mark this panel and its
 * UtLookupEditor dirty, but only once initialization has finished, so the initial load does not
 * count as an edit. commit ends any active cell edit and saves when there are unsaved changes;
 * rollback discards them by rebuilding from the stored values.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtDataTypeConnectionProvider;
import oracle.dbtools.unit_test.UtDataTypeFactory;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupNode;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLookupItem;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.ide.controls.Toolbar;
import oracle.ide.view.View;
import oracle.javatools.icons.OracleIcons;

public class LookupDetails extends JPanel  {
	private static final long serialVersionUID = 1L;
	
	private PairElement         _category;
	private PairElement         _datatype;
	
	private UtLookupEditor      _editor;
	private JTable              _table;
	private LookupDetailTableModel _tm;
	/**
	 * Set by markDirty and cleared by saveLookup and revertLookups; both methods do nothing while
	 * it is false.
	 */
	private boolean            _unsavedChanges;
	/**
	 * Refilled on every updateUI; toggleButtons walks it to refresh each button's enabled state.
	 */
	private List<Action>       _actions = new ArrayList<>();
	private Toolbar            _toolbar;
	
	/**
	 * The panel and its scroll pane are created once and reused; updateUI replaces only the
	 * panel's children.
	 */
	private JPanel             _panelCenter = new ScrollableJPanel();
	private JScrollPane         _scrollPane = new JScrollPane(_panelCenter);
	
	/**
	 * Kept false during updateUI so events fired while the table loads do not mark the panel
	 * dirty.
	 */
	private boolean _initialized;
		
	/**
	 * Nothing is built here; the panel stays empty until updateUI is called.
	 */
	public LookupDetails(UtLookupEditor editor, UtLookupNode node) {
		_editor = editor;
		_category = node.getCategoryPair();
		_datatype = node.getDatatypePair();
	}
	
	public PairElement getCategory() {
		return _category;
	}
	
	public PairElement getDatatype() {
		return _datatype;
	}
	
	public void updateUI(PairElement category, PairElement datatype) {
		setInitialized(false);
		_category = category;
		_datatype = datatype;
		
		removeAll();
		invalidate();
		this.setLayout(new BorderLayout());
		
		_toolbar = _editor.getToolbar();
		this.add(_toolbar, BorderLayout.NORTH);

		_panelCenter.removeAll();
		_panelCenter.setLayout(new GridBagLayout());
		_actions.clear();
		
		JButton buttonAdd = new JButton();
		AbstractAction addAction = getAddRowAction();
		buttonAdd.setAction(addAction);
		buttonAdd.setName("ListTable.Add");
		_actions.add(addAction);
		
		JButton buttonRemove = new JButton();
		AbstractAction removeAction = getRemoveRowAction();
		buttonRemove.setAction(removeAction);
		buttonRemove.setName("ListTable.Remove");
		_actions.add(removeAction);

		_panelCenter.add(buttonAdd,
				new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
		_panelCenter.add(buttonRemove,
				new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.NONE, new Insets(5, 10, 0, 10), 0, 0));
		
		// A new model is built on each rebuild, so rows that were never saved are dropped.
		_tm = new LookupDetailTableModel();
		_tm.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				markDirty(true);
			}
		});
		// loadTableModel fires a data-changed event while _initialized is still false, so
		// markDirty ignores it.
		_tm.loadTableModel(_category.getName(), _datatype.getName());
		_table = new JTable(_tm) {
			
			private static final long serialVersionUID = 1L;
			
			@Override
			public Dimension getPreferredScrollableViewportSize() {
				// The table asks for its full preferred size, so the outer scroll pane does the
				// scrolling.
				return getPreferredSize();
			}

			@Override
			public TableCellEditor getCellEditor(int row, int column) {
				TableCellEditor editor = null;
				DataValue dataValue = (DataValue) _tm.getValueAt(row, column);
				if (null != dataValue) {
					// When the row has no value, null is returned.
					editor = UiUtils.getTableCellEditor(dataValue);
				}
				return editor;
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				TableCellRenderer renderer = null;
				DataValue dataValue = (DataValue) _tm.getValueAt(row, column);
				if (null != dataValue) {
					renderer = UiUtils.getTableCellRenderer(dataValue);
				}				
				
				// Falls back to JTable's default renderer when UiUtils offers none for the value.
				if (null == renderer) {
					renderer = super.getCellRenderer(row, column);
				}
				
				return renderer;
			}
			
		};
		// Ends a half-finished cell edit when focus leaves the table, for example to the toolbar.
		_table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		_table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				toggleButtons();
			}
		});
		_panelCenter.add(_table,
				new GridBagConstraints(1, 1, 3, 3, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		this.add(_scrollPane, BorderLayout.CENTER);

		validate();
		repaint();
		
		// Applied after the model and table exist, so the editable flag reaches the new model and
		// the buttons.
		setEditable(_editor.isEditable());
		setInitialized(true);
	}
	
	/**
	 * @param editable
	 *            New editable state
	 */
	void setEditable(boolean editable) {
		if (null != _tm) {
			_tm.setTableEditable(editable);
		}
		
		// Switching to read-only cancels an edit in progress and discards its text.
		if (!editable) {
			if (null != _table && null != _table.getCellEditor()) {
				_table.getCellEditor().cancelCellEditing();
			}
		}
		toggleButtons();
	}
	
	private void toggleButtons() {
		View.updateToolbarActions(_editor.getToolbar());
		for (Iterator<Action> iterator = _actions.iterator(); iterator.hasNext();) {
			Action action = iterator.next();
			// isEnabled is computed from the editor and the selection; passing it to setEnabled
			// stores that result and fires the property change that makes the bound button
			// refresh.
			action.setEnabled(action.isEnabled());
		}
	}

	void commit() throws ObjectUpdateException {
		// Don't want to cancel editor
		boolean editorNullOrOK = true;
		// Editing is stopped rather than cancelled so the typed value reaches the model before
		// saving.
		if (null != _table && null != _table.getCellEditor()) {
			editorNullOrOK = _table.getCellEditor().stopCellEditing();
		}
		
		if (editorNullOrOK) {
			saveLookup();
		} else {
			// If the editor refuses to stop, for instance on input it rejects, nothing is saved.
			throw new IllegalArgumentException();
		}
	}	

	private void saveLookup() throws ObjectUpdateException {
		if (_unsavedChanges) {
			if (null != _tm) {
				// When saveTableModel throws, _unsavedChanges stays true, so a later commit tries
				// again.
				_tm.saveTableModel();
			}
			_unsavedChanges = false;
			toggleButtons();
		}
	}
	
	void rollback() {
		revertLookups();
	}
	
	private void revertLookups() {
		if (_unsavedChanges) {
			// Cleared before updateUI reloads the rows from the repository; the reload runs
			// uninitialized, so it does not set the flag again.
			_unsavedChanges = false;
			if (null != _tm) {
				updateUI(_category, _datatype);
			}
		}
	}

	private boolean isInitialized() {
		return _initialized;
	}

	private void setInitialized(boolean initilized) {
		_initialized = initilized;
	}
	
	private void markDirty(boolean dirty) {
		// Events that arrive before updateUI finishes are ignored.
		if (isInitialized()) {
			_editor.markDirty(dirty);
			_unsavedChanges = dirty;
			toggleButtons();
		}
	}

	public AbstractAction getRemoveRowAction() {
		return new AbstractAction("", OracleIcons.getIcon("delete.png")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				removeSelected();
			}

			/** @see javax.swing.Action#isEnabled() */
			@Override
			public boolean isEnabled() {
				// Enabled only while the editor is editable and at least one row is selected.
				return _editor.isEditable() && 0 < _table.getSelectedRowCount();
			}
		};
	}
	
	private void removeSelected() {
		int[] selectedRows = _table.getSelectedRows();
		ArrayList<Integer> rows = new ArrayList<>();
		for (int row : selectedRows) {
			rows.add(row);
		}
		// remove from highest to lowest so indexes are not disturbed
		Collections.sort(rows);
		// For a selection of 1, 3 and 4 the order is 4, 3, 1; removing 1 first would shift the
		// other two rows to 2 and 3.
		Collections.reverse(rows);
		for (Integer row : rows) {
			// Each removal fires a data-changed event, which marks the panel dirty.
			_tm.removeRow(row);
		}
	}

	public AbstractAction getAddRowAction() {
		return new AbstractAction("", OracleIcons.getIcon("add.png")) {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent arg0) {
				addRow();
			}

			/** @see javax.swing.Action#isEnabled() */
			@Override
			public boolean isEnabled() {
				return _editor.isEditable();
			}
		};
	}
	
	private void addRow() {
		UtDataTypeConnectionProvider connProvider = UtAddin.getDataTypeConnectionProvider();
		// The type metadata is looked up by datatype name among the supported types.
		TypeMetadata typeMD = (TypeMetadata) UtDataTypeFactory.getInstance().getSupportedTypeMetadata(connProvider).get(_datatype.getName());
		DataType dataType = UtDataTypeFactory.getInstance().getDataType(connProvider, typeMD);
		DataValue dataValue = dataType.getDataValue(null);
		
		// The new item gets an empty value, a random UUID and the type's default SQL type code as
		// a string.
		UtLookupItem item = new UtLookupItem(_category.getID(), _datatype.getName(), String.valueOf(dataType.getSqlDataType(ValueType.DEFAULT)),UUID.randomUUID().toString(), _datatype.getID(), dataValue);
		// Adding fires a data-changed event, which marks the panel dirty.
		_tm.addRow(item);
	}
}
