/*
 * Pairs a JTable with a column of add, remove and move buttons driven by a ListTableModel. The
 * constructor builds the components, binds the model to the table and wires each button to one of
 * the model's actions. Every selection change then re-evaluates those actions, so the buttons
 * enable and disable with the selection. Editing state is delegated to the model, and the panel
 * cancels or commits an active cell edit when asked.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListTablePanel<T> extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * Order matters: jbInit creates the table that initializeData hands to the model, and
     * updateView needs the actions collected there.
     */
    public ListTablePanel(ListTableModel<T> model) {
        super();
        setName("ListTablePanel");
        _tableModel = model;
        jbInit();
        initializeData();
        updateView();
    }

    public ListTableModel<T> getListTableModel() {
        return _tableModel;
    }

    public void setListTableModel(ListTableModel<T> model) {
        if (null == model)
            throw new NullPointerException();
        // A different model rebinds the table and buttons to that model's actions; passing the
        // current model again does nothing.
        if (_tableModel != model) {
            _tableModel = model;
            initializeData();
            updateView();
        }
    }

    private void jbInit() {
        _addBtn = new JButton();
        _removeBtn = new JButton();
        _firstBtn = new JButton();
        _prevBtn = new JButton();
        _nextBtn = new JButton();
        _lastBtn = new JButton();
        // The viewport asks for the table's full preferred size, so the scroll pane requests room
        // for every row and column.
        _table = new JTable() {
            /** The serialVersionUID. */
            private static final long serialVersionUID = 1L;

            public Dimension getPreferredScrollableViewportSize() {
                return getPreferredSize();
            }
        };
        _table.setName("ListTable");
        // In order to correctly use the preferred size of a table, the table
        // should be in a scroll pane with column header showing. Table header might be empty.
        JScrollPane tablePane = new JScrollPane();
        tablePane.setName("ListTablePane");
        tablePane.setViewportView(_table);

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, the buttons are stacked in one column on the left, followed by the table
        // pane, which starts at its preferred width and may grow.
        layout.setHorizontalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup()
                          .addComponent(_addBtn)
                          .addComponent(_removeBtn)
                          .addComponent(_firstBtn)
                          .addComponent(_prevBtn)
                          .addComponent(_nextBtn)
                          .addComponent(_lastBtn))
                .addComponent(tablePane, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                              Short.MAX_VALUE));

        // The flexible gaps above and below the buttons center them vertically beside the table.
        layout.setVerticalGroup(layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                                 Short.MAX_VALUE)
                .addComponent(_addBtn)
                .addComponent(_removeBtn)
                .addComponent(_firstBtn)
                .addComponent(_prevBtn)
                .addComponent(_nextBtn)
                .addComponent(_lastBtn)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
                                 Short.MAX_VALUE))
                .addComponent(tablePane));

        initializeListeners();
    }

    /**
     * The listener sits on the table's selection model, which JTable.setModel keeps, so it still
     * works after the table model is replaced.
     */
    private void initializeListeners() {
        _table.getSelectionModel()
              .addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent event) {
                updateView();
            }
        });
    }

    /**
     * The model must be set on the table before setTable, because setTable installs column
     * tooltips from the table's columns, and those are created from the model.
     */
    private void initializeData() {
        _table.setModel(_tableModel);
        _tableModel.setTable(_table);

        AbstractAction action = _tableModel.getAddAfterSelectedAction();
        _addBtn.setAction(action);
        _addBtn.setName("ListTable.Add");
        _actions.add(action);

        action = _tableModel.getRemoveSelectedAction();
        _removeBtn.setAction(action);
        _removeBtn.setName("ListTable.Remove"); 
        _actions.add(action);

        action = _tableModel.getMoveSelectedFirstAction();
        _firstBtn.setAction(action);
        _firstBtn.setName("ListTable.First");
        _actions.add(action);

        action = _tableModel.getMoveSelectedPreviousAction();
        _prevBtn.setAction(action);
        _prevBtn.setName("ListTable.Previous");
        _actions.add(action);

        action = _tableModel.getMoveSelectedNextAction();
        _nextBtn.setAction(action);
        _nextBtn.setName("ListTable.Next");
        _actions.add(action);

        action = _tableModel.getMoveSelectedLastAction();
        _lastBtn.setAction(action);
        _lastBtn.setName("ListTable.Last");
        _actions.add(action);
    }

    /**
     * Each action computes isEnabled live from the model. Passing that value to setEnabled stores
     * it and fires a change when it differs, which updates the bound buttons.
     */
    private void updateView() {
        for (Action p_action : _actions)
            p_action.setEnabled(p_action.isEnabled());
    }

    public void setEditable(boolean editable) {
        if (isEditable() != editable) {
            _tableModel.setEditable(editable);
            // When leaving edit mode, any open cell editor is cancelled and its uncommitted value
            // is dropped.
            if (!editable) {
                if (null != _table && null != _table.getCellEditor())
                    _table.getCellEditor().cancelCellEditing();
            }
            updateView();
        }
    }

    /**
     * Commits the cell being edited, if any. If the editor rejects its value, the call throws
     * IllegalArgumentException, so callers can stop before reading the row list.
     */
    void stopEditing() {
        boolean stopped = true;
        if (null != _table && null != _table.getCellEditor())
            stopped = _table.getCellEditor().stopCellEditing();
        if (!stopped)
            throw new IllegalArgumentException();
    }

    public boolean isEditable() {
        return _tableModel.isEditable();
    }

    public JTable getTable() {
        return _table;
    }

    private ListTableModel<T> _tableModel;
    private JButton _addBtn;
    private JButton _removeBtn;
    private JButton _firstBtn;
    private JButton _prevBtn;
    private JButton _nextBtn;
    private JButton _lastBtn;

    private JTable _table;
    private List<Action> _actions = new ArrayList<Action>();

}
