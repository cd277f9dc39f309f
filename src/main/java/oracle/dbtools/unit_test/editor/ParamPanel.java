/*
 * Swing panel that edits one test implementation's parameters: a lookup-category combo on top, the
 * parameter table in the centre, and below it a dynamic-value-query row and an expected-result
 * row. updateUI binds a UtTestImpl and rebuilds the layout, each section pairing a builder that
 * creates its widgets with an initializer that copies data from the bound implementation into
 * them. The category combo, query row and expected-result row are created only once, while the
 * table and its model are recreated on every rebuild. Edits in the table, the status combo, the
 * error-code field or the query dialog are reported as a "PARAMS" property change, but only while
 * the _initialized flag is set, so loading data during a rebuild stays silent. Callers toggle
 * editing with setEditable and read values back through getExpectedStatus, getExpectedErrorCode,
 * getInputValues and getResultValues.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import oracle.dbtools.raptor.controls.celleditor.PairElement;
import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.unit_test.config.UtConfig;
import oracle.dbtools.unit_test.testObjects.DetailTableObject;
import oracle.dbtools.unit_test.testObjects.UtArguments;
import oracle.dbtools.unit_test.testObjects.UtLibraryRef;
import oracle.dbtools.unit_test.testObjects.UtTestImpl;
import oracle.dbtools.unit_test.testObjects.UtTestImplArgs;
import oracle.dbtools.unit_test.utils.UiUtils;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.javatools.icons.OracleIcons;

@SuppressWarnings("rawtypes")
public class ParamPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Implementation being edited; null until updateUI is called, and each initializer skips
     * loading data while it is null.
     */
    private UtTestImpl _testImpl;
    private TestDetailTableModel _model;
    /**
     * Besides the table and combos, this flag decides whether the error-code field can ever be
     * enabled in updateExpectedResultUI.
     */
    private boolean _editable;
    /**
     * Gate checked by firePropertyChange: false during a rebuild so that values set by code are
     * not reported as user edits.
     */
    private boolean _initialized;
    private JLabel _categoryLabel;
    private JComboBox _categoryCombo;
    private Container _queryUI;
    private JLabel _queryLabel;
    private JTextArea _query;
    private JTable _table;
    /**
     * When true, the table gets a header whose tooltip for each column is that column's header
     * value.
     */
    private boolean _tableHeaderTooltips;
    private JComboBox _stat;
    private JTextField _errCode;
    private JLabel _errLabel;
    private Component _parameterTableUI;
    private Container _expectedResultUI;
    private JLabel _expectedResultLabel;
    
    public ParamPanel() {
        _stat = null;
        _errCode = null;
        _errLabel = null;
        setName("ParamPanel");
    }

    public ParamPanel(boolean tableHeaderTooltips) {
        this();
        _tableHeaderTooltips = tableHeaderTooltips;
  }
    
	/**
	 * The initialized flag is cleared before anything is rebuilt, so listeners triggered while
	 * widgets are filled (status combo selection, model rows) raise no PARAMS event; it is
	 * restored only after layout is validated.
	 */
	public void updateUI(UtTestImpl impl) {
		_testImpl = impl;
		setInitialized(false);
		removeAll();
		invalidate();
		setLayout(new BorderLayout());
		updateParamPanel();
		validate();
		repaint();
		setInitialized(true);
	}
	/**
	 * When true, the red, orange and yellow helpers below wrap components in coloured line borders
	 * to make the layout visible; when false they leave borders untouched.
	 */
	private static boolean DEBUG_LAYOUT = false;
	private JButton _editBtn;

	/**
	 * Each get...UI call must run before its initialize...Data call, because the initializers
	 * write into widgets the builders create. Then the category row goes north, the table scroll
	 * pane in the centre, and a two-column GridBag grid south.
	 */
	private void updateParamPanel() {
		removeAll();
		invalidate();
		initializeCategoryUI();
		initializeCategoryData();
		getDynamicValueQueryUI();
		initializeDynamicValueQueryData();
		getParameterTableUI();
		initializeParameterTableData();
		getExpectedResultUI();
		initializeExpectedResultData();


		setLayout(new BorderLayout());
		JPanel grid = new JPanel(new FlowLayout(FlowLayout.TRAILING));

		grid.add(_categoryLabel);
		grid.add(_categoryCombo);
		redBorder(grid);
		add(grid, BorderLayout.NORTH);
		redBorder((JComponent) _parameterTableUI);
		add(_parameterTableUI, BorderLayout.CENTER);
		JPanel bottomPanel = new JPanel(new GridBagLayout());
	      Insets zeroInsets = new Insets(0,0,0,0);
	      orangeBorder(_queryLabel);
	      orangeBorder((JComponent) _queryUI);
	      orangeBorder(_expectedResultLabel);
	      orangeBorder((JComponent) _expectedResultUI);
		// Grid rows: row 1 is the query label and query, row 2 the expected-result label and
		// widgets, row 3 a glue spanning both columns.
		bottomPanel.add(_queryLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, 
		          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		bottomPanel.add(_queryUI, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 
		          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, zeroInsets, 0, 0));
		// The 8-pixel top inset and NORTH anchor keep this label level with the top of its row,
		// which may be taller than the label.
		Insets labelInsets = new Insets(8,0,0,0);
      bottomPanel.add(_expectedResultLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
	          GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, labelInsets, 0, 0));
		// A vertical weight of 0.5 here against 1.0 on the glue below splits spare height between
		// the two, the glue taking twice as much.
		bottomPanel.add(_expectedResultUI, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.5, 
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, zeroInsets, 0, 0));
		Component glue = Box.createGlue();
		bottomPanel.add(glue, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, 
              GridBagConstraints.CENTER, GridBagConstraints.BOTH, zeroInsets, 0, 0));
		orangeBorder((JComponent) glue);
		redBorder(bottomPanel);
		add(bottomPanel, BorderLayout.SOUTH);
		validate();

	}

	/**
	 * Built only on first call, so later rebuilds keep the same combo and its current selection.
	 * The initial selection is the configured LOOKUP_CATEGORY element; a non-editable JComboBox
	 * ignores a selection that is not one of its items.
	 */
	private void initializeCategoryUI() {
		if (null == _categoryCombo) {
			_categoryLabel = new JLabel(UiArb.getString("PARAM_PANEL_LOOKUP_CATEGORY"));
			List lookupCategories = UtUtils.getLookupCategories(null);
			_categoryCombo = new JComboBox(lookupCategories.toArray());
			PairElement pe = UtConfig.getInstance().getPairElement("LOOKUP_CATEGORY");
			_categoryCombo.setSelectedItem(pe);

			_categoryLabel.setLabelFor(_categoryCombo);
			
		}
	}

	private void initializeCategoryData() {
	}

	/**
	 * Built once: an edit button to the left of a read-only, transparent, word-wrapping text area
	 * that shows the query's description rather than its XML.
	 */
	private Container getDynamicValueQueryUI() {
		if (null == _queryUI) {

			_editBtn = new JButton(OracleIcons.getIcon("edit.png"));
			_editBtn.setName("DynamicValueQuery.EditButton");
			_editBtn.setBorder(BorderFactory.createEmptyBorder());
			_editBtn.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					runEditDialog();
				}
			});
			yellowBorder(_editBtn);
			_query = new JTextArea();
			_query.setBorder(BorderFactory.createEmptyBorder());
	        _query.setLineWrap(true);
	        _query.setWrapStyleWord(true);
			_query.setEditable(false);
			_query.setOpaque(false);
			yellowBorder(_query);
			_queryLabel = new JLabel(UiArb.getString("PARAM_PANEL_DYNAMIC_VALUE_QUERY"));
			_queryLabel.setLabelFor(_query);
			yellowBorder(_queryLabel);

			_queryUI = new JPanel(new BorderLayout());
			_queryUI.setName("queryUI");
			_queryUI.add(_editBtn, BorderLayout.WEST); 
			_queryUI.add(_query, BorderLayout.CENTER);

		}
		return _queryUI;
	}

	/**
	 * Seeds the dialog from the stored query XML when present; when there is neither XML nor a
	 * library reference it starts from the implementation's template code. A library reference, if
	 * any, is passed in either way.
	 */
	protected void runEditDialog() {
		DynamicValueQuery dvq = new DynamicValueQuery();
		String dynamicQuery = _testImpl.getDynamicQuery();
      UtLibraryRef libraryRef = _testImpl.getDynamicQueryLibRef();
		if (dynamicQuery!=null) {
			dvq.loadFromXml(dynamicQuery);
		} else if ( libraryRef==null) {
			String templateDynamicQuery = _testImpl.getTemplateDynamicQuery();
			dvq.setTemplateCode(templateDynamicQuery);
		}
		if (libraryRef!=null) {
			dvq.setLibraryRef(libraryRef);
		}
		CodeHookEditor editor = new CodeHookEditor(dvq, null);
		boolean ok = editor.runDialog();
		// After OK, the stored XML is rewritten when it was absent, differs from the dialog's XML,
		// or the dialog's description is empty.
		if (ok) {
			String dynamicValueQuery=null;
			String dynamicValueQueryXML=null;
			
			dynamicValueQuery = dvq.getDescription();
			dynamicValueQueryXML = dvq.getXml();
			if (dynamicQuery==null || 
					!dynamicQuery.equals(dynamicValueQueryXML) || 
					dynamicValueQuery==null ||
					dynamicValueQuery.length()==0) {
				// An empty XML or an empty description clears the query to null, so a query with
				// no description is never stored.
				if (dynamicValueQueryXML.length()==0 || dynamicValueQuery==null || dynamicValueQuery.length()==0) {
					dynamicValueQueryXML = null;
				}
					
				// Example: nothing stored and the dialog returns an empty description, so the XML
				// becomes null; both are null, and nothing is written or reported.
				if (dynamicQuery!=null || dynamicValueQueryXML!=null) {
					_testImpl.setDynamicQuery(dynamicValueQueryXML);
					initializeDynamicValueQueryData();
					firePropertyChange();
				}
			}
			// now check to see if the library changed
			
			UtLibraryRef dynamicQueryLibRef = dvq.getLibraryRef();
			// Covers a reference newly set, and any change from an existing one, including its
			// removal to null.
			if ((libraryRef==null && dynamicQueryLibRef!=null) || (libraryRef!=null && !libraryRef.equals(dynamicQueryLibRef))) {
				_testImpl.setDynamicQueryLibRef(dynamicQueryLibRef);
				if (isInitialized()) {
						firePropertyChange();
				}
			}
			
		}
	}

	/**
	 * Shows the description parsed from the stored query XML, or empty text when there is none.
	 */
	private void initializeDynamicValueQueryData() {
		if (_testImpl != null) {
			if (null == _testImpl.getDynamicQuery()) {
				_query.setText("");
			} else {
				DynamicValueQuery dvq = new DynamicValueQuery();
				dvq.loadFromXml(_testImpl.getDynamicQuery());
				_query.setText(dvq.getDescription());
			}
		}   
	}

	/**
	 * True when query XML is stored; it switches value columns to placeholder rendering and is
	 * passed to the model in setEditable.
	 */
	private boolean isDynamic() {
		return null!= _testImpl && null!=_testImpl.getDynamicQuery();
	}

	/**
	 * Unlike the other builders this runs in full on every call, so each rebuild discards the
	 * previous model, table and any cell editor. Headers are set by fixed model column indices.
	 */
	private Component getParameterTableUI() {
      _model = new TestDetailTableModel();
      _model.setColumn(TestDetailTableModel.PARAMETER, UiArb.getString("PARAM_PANEL_PARAMETER"));
      _model.setColumn(TestDetailTableModel.DATATYPE, UiArb.getString("PARAM_PANEL_DATATYPES"));
      _model.setColumn(TestDetailTableModel.TYPE, UiArb.getString("PARAM_PANEL_INOUT"));
      _model.setColumn(TestDetailTableModel.INVAL, UiArb.getString("PARAM_PANEL_INPUT"));
      _model.setColumn(TestDetailTableModel.OUTVAL, UiArb.getString("PARAM_PANEL_RESULT"));
      _model.setColumn(TestDetailTableModel.TEST_OUTVAL, UiArb.getString("PARAM_PANEL_TESTOUT"));
      
		// Every model change is reported as a PARAMS event, still subject to the initialized gate,
		// so clearing and refilling rows during a rebuild stays silent.
		_model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent tableModelEvent) {
				firePropertyChange();
			}
		});

      _table = new JTable() {
         private static final long serialVersionUID = 1L;

         @Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}
		@Override
		public TableCellEditor getCellEditor(int row, int column) {
			TableCellEditor result = null;
			UtTestImplArgs args = getArgs(row);         
			if (null != args && _model.isDataValueColumn(column)) {
	            DataValue dv = (DataValue) _model.getValueAt(row, column);
	            if (null == dv) {
					dv = args.getDataType().getDataValue(null);
				}

	            result = UiUtils.getTableCellEditor(dv, args.getChoices(_categoryCombo.getSelectedItem().toString()));

			}
			if (null == result) {
	            result = super.getCellEditor(row, column);
			}
			return result;
		}

		@Override
		public TableCellRenderer getCellRenderer(int row, int column) {
            TableCellRenderer result = null;
            UtTestImplArgs args = getArgs(row);
            if (null != args) {
            	// dynamic values are shown as disabled placeholders named after the parameter
            	if (isDynamic() && _model.isDataValueColumn(column)) {
            		return new DefaultTableCellRenderer() {
            			private static final long serialVersionUID = 1L;

            			@Override
            			public Component getTableCellRendererComponent(JTable table,
            					Object value, boolean isSelected, boolean hasFocus, int row,
            					int column) {
            				// Example: parameter P1 shows "P1", or "P1$" in a column whose
            				// selector is result; a return value shows "RETURNS" or "RETURNS$".
            				// Cells holding an empty string stay blank.
            				if (!"".equals(value)) {  
                                UtTestImplArgs.ValueSelector selector = _model.getValueSelector(column);
                                String strResult = args.getName();
                                if (BindingMode.RETURN == args.getMode()) {
                                	strResult = "RETURNS";
                                }
                                if (UtTestImplArgs.ValueSelector.result == selector) {
                                	strResult+="$";
                                }
            					value = strResult;            						
            				}
            				Component tableCellRendererComponent = super
            					.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            				tableCellRendererComponent.setEnabled(false);
            				return tableCellRendererComponent;
            			}
            			
            		};
            	} else if (_model.isDataValueColumn(column)) {
                    Object value = _model.getValueAt(row, column);
                	if (value instanceof DataValue) {
                		result = UiUtils.getTableCellRenderer((DataValue) value);
                	}
                }
            }
			if (null == result) {
	            result = super.getCellRenderer(row, column);
			}
            return result ;
        }

		// Returns the parameter of the row's object, or null when the model has no row object at
		// that index.
		private UtTestImplArgs getArgs(int row) {
			DetailTableObject rowObject = _model.getRow(row);
			if (rowObject==null) {
				return null;
			}
			UtTestImplArgs parm = rowObject.getParm();
			if (!parm.getDataType().isSupported()) {
			}
			return parm;
		}
		};
	    // The replacement header reuses the column model of the existing header, so columns and
	    // their header values are unchanged.
	    if (_tableHeaderTooltips) {
	        _table.setTableHeader(new JTableHeader(_table.getTableHeader()
	                .getColumnModel()) {
	        @Override
			public String getToolTipText(MouseEvent e) {
	            java.awt.Point p = e.getPoint();
	            int index = columnAtPoint(p);
	            return (String) getColumnModel().getColumn(index)
	                    .getHeaderValue();
	        }
	        });
		}
			      // Allowing both row and column selection under SINGLE_SELECTION lets the user
			      // select exactly one cell.
			      _table.setModel(_model);
			      _table.setColumnSelectionAllowed(true);
			      _table.setRowSelectionAllowed(true);
			      _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				      _table.setName("parameterTable");
				      JScrollPane jScrollPane1 = new javax.swing.JScrollPane();
				      jScrollPane1.setViewportView(_table);
			      _parameterTableUI = jScrollPane1;
			      _parameterTableUI.setName("parameterTableUI");
		return _parameterTableUI;
	}

	/**
	 * Rows are rebuilt from scratch: one row per callable argument of the test, in sorted order,
	 * paired with the implementation's parameter stored under that argument's id. The table stays
	 * empty when no implementation is bound.
	 */
	private void initializeParameterTableData() {
		_model.clear();
		if (_testImpl != null) {
			List<UtArguments> callableArgumentsSorted = _testImpl.getTest().getCallableArgumentsSorted();
			for (UtArguments a : callableArgumentsSorted) {
						UtTestImplArgs uargs = _testImpl.getParameters().get(a.getArgId());
					DetailTableObject row = new DetailTableObject(a,
								uargs);
					_model.addRow(row);
				
			}
		}
	}
	
	/**
	 * Built once: a SUCCESS/EXCEPTION status combo, an 8-column error-code field and its label. A
	 * status change reports an event and re-evaluates enabling; each key release in the field
	 * reports an event.
	 */
	private Component getExpectedResultUI() {
		if (null == _expectedResultUI) {
			_stat = new JComboBox();
			_expectedResultLabel= new JLabel(UiArb.getString("UT_RESULT"));
			 _expectedResultLabel.setLabelFor(_stat);
			 yellowBorder(_expectedResultLabel);
			_stat.addItem(UiArb.getString("SUCCESS"));
			_stat.addItem(UiArb.getString("EXCEPTION"));
			_stat.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent e) {
					firePropertyChange();
					updateExpectedResultUI();
				}
			});
			yellowBorder(_stat);
			
			// Whatever is set here is overwritten by initializeExpectedResultData on each rebuild.
			_errCode = new JTextField(8);
			if(_testImpl != null)
				_errCode.setText(_testImpl.getExpectedErrorCode());
			
			_errCode.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {					
				}

				public void keyReleased(KeyEvent e) {
					firePropertyChange();				
				}

				public void keyTyped(KeyEvent e) {
				}
			});
			_errCode.setName("ErrorCode");
			yellowBorder(_errCode);
			_errLabel = new JLabel(UiArb.getString("ERROR_MESSAGE"));
			yellowBorder(_errLabel);
			_expectedResultUI = new JPanel(new FlowLayout(FlowLayout.LEADING));
			_expectedResultUI.add(_stat);
			_expectedResultUI.add(_errCode);
			_expectedResultUI.add(_errLabel);
			_expectedResultUI.setName("expectedResultUI");
		}
		return _expectedResultUI;
	}
	/**
	 * A missing or empty status selects SUCCESS, and a missing or empty error code shows the
	 * localized ANY text, so getExpectedErrorCode then returns that text rather than an empty
	 * string. Enabling is re-evaluated last.
	 */
	private void initializeExpectedResultData() {
		if (_testImpl != null) {
			if (_testImpl.getExpectedStatus() == null || _testImpl.getExpectedStatus().equals(""))
				_stat.setSelectedItem(UiArb.getString("SUCCESS"));
			else
				_stat.setSelectedItem(_testImpl.getExpectedStatus());
			
			if (_testImpl.getExpectedErrorCode() == null || _testImpl.getExpectedErrorCode().equals(""))
				_errCode.setText(UiArb.getString("ANY"));
			else
				_errCode.setText(_testImpl.getExpectedErrorCode());
		}
		updateExpectedResultUI();
	}
	
	/**
	 * The error-code field and label are enabled only when the panel is editable and EXCEPTION is
	 * selected; for example, editable with SUCCESS leaves both disabled.
	 */
	private void updateExpectedResultUI() {
		if(_editable) {
			if (_stat.getSelectedItem().toString().equals(UiArb.getString("EXCEPTION"))) {
				_errCode.setEnabled(true);
				_errLabel.setEnabled(true);
			}
			else {
				_errCode.setEnabled(false);
				_errLabel.setEnabled(false);
			}
		}
		else {
			_errCode.setEnabled(false);
			_errLabel.setEnabled(false);
		}
	}

	public String getExpectedStatus() {
		return _stat.getSelectedItem().toString();
	}

	public String getExpectedErrorCode() {
		return _errCode.getText();
	}

	/**
	 * Maps each row's parameter name to its input value; rows sharing a name collapse to the last
	 * one. The map is sized by the row count.
	 */
	public HashMap<String, Object> getInputValues() {
		int size = _model.getRowCount();
		HashMap<String, Object> values = new HashMap<String, Object>(size);
		for (int i = 0; i < size; ++i) {
			UtTestImplArgs args = _model.getRow(i).getParm();
			values.put(args.getName(), args.getInput());
		}
		return values;
	}

	/**
	 * Same as getInputValues but collects each parameter's result value.
	 */
	public HashMap<String, Object> getResultValues() {
		int size = _model.getRowCount();
		HashMap<String, Object> values = new HashMap<String, Object>(size);
		for (int i = 0; i < size; ++i) {
			UtTestImplArgs args = _model.getRow(i).getParm();
			values.put(args.getName(), args.getResult());
		}
		return values;
	}

	/**
	 * Pushes the flag and the current dynamic state into the model, then toggles the other widgets
	 * if they exist; a null status combo means the UI has not been built yet. Switching editing
	 * off cancels any cell edit in progress, discarding its value.
	 */
	public void setEditable(boolean editable) {
		_editable = editable;
		if (null != _model) {
			_model.setTableEditable(editable);
			_model.setDynamic(isDynamic());
		}
		if (null != _stat) {
			_stat.setEnabled(editable);
			_queryLabel.setEnabled(editable);
			_editBtn.setEnabled(editable);
			_categoryCombo.setEnabled(editable);
			
			updateExpectedResultUI();
		}
		
		if (!editable && null != _table && null != _table.getCellEditor()) {
			_table.getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * Commits any active cell edit, throwing IllegalArgumentException when the editor refuses to
	 * stop, so callers learn that the pending value was not accepted.
	 */
	void stopEditing() {
		boolean stopped = true;
		if (null != _table && null != _table.getCellEditor()) {
			stopped = _table.getCellEditor().stopCellEditing();
		}
		if (!stopped) {
			throw new IllegalArgumentException();
		}
	}

	private boolean isInitialized() {
		return _initialized;
	}

	private void setInitialized(boolean initialized) {
		_initialized = initialized;
	}

	/**
	 * The old value is null and the new value is the panel, so listeners are always notified;
	 * property-change support skips only events whose old and new values are equal and non-null.
	 */
	private void firePropertyChange() {
		if (isInitialized()) {
			firePropertyChange("PARAMS", null, this);
		}
	}

	/**
	 * Renderer that wraps another: for each cell it builds a new panel holding a fixed label
	 * followed by the delegate's component.
	 */
	class ResultRenderer extends JPanel implements TableCellRenderer {
		JLabel label = new JLabel("Wibble");
		TableCellRenderer renderer;

		ResultRenderer(TableCellRenderer renderer) {
			this.renderer = renderer;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JPanel p = new JPanel();
			p.add(label);
			p.add(renderer.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column));
			return p;
		}

	}
	/**
	 * Each border helper keeps the component's existing border and only adds a coloured outer line
	 * when DEBUG_LAYOUT is set.
	 */
	private void redBorder(JComponent c) {
		if (DEBUG_LAYOUT) {
			c.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(Color.RED), c.getBorder()));
		}
	}

	
	private void orangeBorder(JComponent c) {
		if (DEBUG_LAYOUT) {
			c.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(Color.ORANGE), c.getBorder()));
		}
	}

	private void yellowBorder(JComponent c) {
		if (DEBUG_LAYOUT) {
			c.setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder(Color.YELLOW), c.getBorder()));
		}
	}
}
