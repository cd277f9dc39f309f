/*
 * Generic Swing table model over a list of row objects; subclasses map one row object to its cells
 * and decide editability. The model also keeps the JTable passed to setTable and uses that table's
 * contiguous row selection to move, remove and insert rows in its own copy of the list. Each
 * operation is exposed as an AbstractAction whose isEnabled is computed from the editable flag and
 * the current selection. setTable has to be called before setEditable or any selection-based call,
 * since those read the stored table.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import oracle.javatools.icons.OracleIcons;

public abstract class ListTableModel<T> extends AbstractTableModel {

    /**
     * columnNames is required. columnTips may be null, but if given it must hold exactly one tip
     * per column.
     */
    public ListTableModel(String[] columnNames, String[] columnTips) {
        if (null == columnNames)
            throw new NullPointerException("Programmer Error: columnNames must not be null");
        _columnNames = columnNames;
        if (null != columnTips) {
            if (columnTips.length != columnNames.length)
                throw new IllegalArgumentException("Programmer Error: columnTips/columnNames length must macth");    

            _columnTips = columnTips;
        }
    }

    public void setRowList(List<T> rowList) {
        // The list is copied, so later moves and removals never touch the caller's list;
        // getRowList returns this internal copy.
        _rowList = new ArrayList<T>(rowList);
        fireTableDataChanged();
    }

    public List<T> getRowList() {
        return _rowList;
    }

    /** Return the value of the given column for the given row. */
    protected abstract Object getValueAt(T row, int column);

    /** Set the value of the given column for the given row. */
    protected abstract void setValueAt(Object value, T row, int column);

    /** Is the cell in this row and column editable. */
    protected abstract boolean isCellEditable(T row, int column);

    public int getColumnCount() {
        return _columnNames.length;
    }

    public Class<?> getColumnClass(int columnIndex) {
        // Once rows are set, each column's class is the runtime class of the first row's value in
        // it. The first row therefore decides the renderer and editor type for the whole column.
        return null == _rowList? super.getColumnClass(columnIndex): getValueAt(0, columnIndex).getClass();
    }
    
    public String getColumnName(int column) {
        return _columnNames[column];
    }

    public int getRowCount() {
        return null == _rowList? 0: _rowList.size();
    }

    public Object getValueAt(int rowIndex, int colIndex) {
        return getValueAt(_rowList.get(rowIndex), colIndex);
    }

    public void setValueAt(Object value, int rowIndex, int colIndex) {
        setValueAt(value, _rowList.get(rowIndex), colIndex);
        fireTableCellUpdated(rowIndex, colIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Read-only mode overrides the subclass: no cell is editable while the model is not
        // editable.
        return isEditable()? isCellEditable(_rowList.get(rowIndex), columnIndex): false;
    }

    public int getSelectedRow() {
        return _table.getSelectedRow();
    }

    public int getSelectedRowCount() {
        return _table.getSelectedRowCount();
    }

    public void setEditable(boolean editable) {
        // Row selection follows the editable flag, so a read-only table takes no selection and the
        // selection-based actions stay disabled.
        if (_editable != editable) {
            _editable = editable;
            _table.setRowSelectionAllowed(editable);
        }
    }

    public boolean isEditable() {
        return _editable;
    }

    /**
     * Hook for new rows. The default returns an empty list, which makes the add action do nothing;
     * subclasses return the rows to insert.
     */
    protected List<T> add() {
        return new ArrayList<T>();
    }
    
    public void setTable(JTable table) {
        _table = table;

        // columns cannot be reordered via the table header
        JTableHeader header = _table.getTableHeader();
        header.setReorderingAllowed(false);

        // row selection is only allowed while editable
        _table.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        // With single interval selection set just above, the selection is always one contiguous
        // block, which IndexRange and every move action depend on.
        _table.setRowSelectionAllowed(isEditable());

        // important so that cell editor changes are committed if focus is lost (eg. via clicking other UI component)
        _table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        
       // tool tips for columns
       setUpColumnToolTips(_table);
    }
    
        
    /**
     * Header mouse listener that shows a per-column tooltip. Tips are keyed by the TableColumn
     * object, not by index.
     */
    private class ColumnHeaderToolTips extends MouseMotionAdapter {
    TableColumn curCol;
    Map tips = new HashMap();

     public void setToolTip(TableColumn col, String tooltip) {  
      if (tooltip == null) {
         tips.remove(col);
      } else {
         tips.put(col, tooltip);
      }
     }

     /**
      * The header tooltip is only reset when the pointer enters a different column. Over empty
      * header space the index is -1 and col stays null, so the lookup yields null and clears the
      * tip.
      */
     public void mouseMoved(MouseEvent evt) {
        JTableHeader header = (JTableHeader)evt.getSource();
        TableColumnModel colModel = header.getTable().getColumnModel();
        int index = colModel.getColumnIndexAtX(evt.getX());
        TableColumn col = null;
        if (index >= 0) {
           col = colModel.getColumn(index);
        }
        if (col != curCol) {
           header.setToolTipText((String)tips.get(col));
           curCol = col;
       }
     }
    } 
        
   /**
    * Does nothing when no tips were given, because _columnTips then stays empty. Tips are matched
    * to columns by view index at setup time.
    */
   public void setUpColumnToolTips(JTable table) {
      if(0 < _columnTips.length) {
       JTableHeader header = table.getTableHeader();
       ColumnHeaderToolTips tips = new ColumnHeaderToolTips();
       for(int col=0; col<table.getColumnCount(); col++) {
           tips.setToolTip(table.getColumnModel().getColumn(col), _columnTips[col]);
       }
       header.addMouseMotionListener(tips);
      } 
    } 
    
   
    /**
     * A contiguous selection stored as first index and count. With no selection, min is -1, size
     * is 0 and max is -1. Example: min 2 and size 3 give max 4.
     */
    private class IndexRange {
        private int _min = -1;
        private int _size;

        public IndexRange(int index, int size) {
            _min = index;
            _size = size;
        }

        public int min() {
            return _min;
        }

        public int max() {
            return 0 == _size? -1: _min + _size - 1;
        }

        public int size() {
            return _size;
        }
    }

    /**
     * getSelectedRow returns the lowest selected index, which under single interval selection is
     * the start of the block.
     */
    private IndexRange getRowSelection() {
        return new IndexRange(_table.getSelectedRow(), _table.getSelectedRowCount());
    }

    public AbstractAction getMoveSelectedFirstAction() {
        return new AbstractAction("", OracleIcons.getIcon("first.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                moveSelectedFirst();
            }
            public boolean isEnabled() {
                return isMovePrevFirstEnabled();
            }
            
        };
    }
    
    /**
     * False when nothing is selected (min -1) or when the block already starts at row 0.
     */
    private boolean isMovePrevFirstEnabled() {
        return isEditable() && 0 < getRowSelection().min();
    }
    
    /**
     * Repeatedly takes the last selected row and inserts it at 0, which keeps the block's order.
     * Example: rows a,b,c,d,e with c,d selected (2..3); removing index 3 gives d,a,b,c,e, then
     * removing index 3 again gives c,d,a,b,e. fireTableDataChanged clears the JTable selection, so
     * the block is reselected as 0..1.
     */
    private void moveSelectedFirst() {
        if (isMovePrevFirstEnabled()) {
            IndexRange range = getRowSelection();
            for (int i = range.size(); 0 < i; --i)
                _rowList.add(0, _rowList.remove(range.max()));
            fireTableDataChanged();
            _table.setRowSelectionInterval(0, range.size() - 1);
        }
    }

    public AbstractAction getMoveSelectedPreviousAction() {
        return new AbstractAction("", OracleIcons.getIcon("previous.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                moveSelectedPrevious();
            }
            
            public boolean isEnabled() {
                return isMovePrevFirstEnabled();
            }
        };
    }
    
    /**
     * Moves the row just above the block to just below it. Example: a,b,c,d,e with c,d selected; b
     * is removed (a,c,d,e) and inserted at the old max 3, giving a,c,d,b,e, and the selection
     * becomes 1..2.
     */
    private void moveSelectedPrevious() {
        if (isMovePrevFirstEnabled()) {
            IndexRange range = getRowSelection();
            _rowList.add(range.max(), _rowList.remove(range.min() - 1));
            fireTableDataChanged();
            _table.setRowSelectionInterval(range.min() - 1, range.max() - 1);
        }
    }
    
    public AbstractAction getMoveSelectedNextAction() {
        return new AbstractAction("", OracleIcons.getIcon("next.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                moveSelectedNext();
            }

            public boolean isEnabled() {
                return isMoveNextLastEnabled();
            }
        };
    }
    
    /**
     * False when nothing is selected or when the block already ends at the last row.
     */
    private boolean isMoveNextLastEnabled() {
        IndexRange range = getRowSelection();
        return isEditable() && 0 < range.size() && range.max() < _rowList.size() - 1;
    }

    /**
     * Mirror of the previous move. Example: a,b,c,d,e with b,c selected (1..2); d is removed from
     * index 3 and inserted at 1, giving a,d,b,c,e, and the selection becomes 2..3.
     */
    private void moveSelectedNext() {
        if (isMoveNextLastEnabled()) {
            IndexRange range = getRowSelection();
            _rowList.add(range.min(), _rowList.remove(range.max() + 1));
            fireTableDataChanged();
            _table.setRowSelectionInterval(range.min() + 1, range.max() + 1);
        }
    }

        public AbstractAction getMoveSelectedLastAction() {
        return new AbstractAction("", OracleIcons.getIcon("last.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                moveSelectedLast();
            }
            
            public boolean isEnabled() {
                return isMoveNextLastEnabled();
            }
        };
    }

    /**
     * Each pass removes the row at min, which after the previous removal is the next selected row,
     * and appends it. Example: a,b,c,d,e with b,c selected gives a,c,d,e,b, then a,d,e,b,c; the
     * selection becomes the last two rows, 3..4.
     */
    private void moveSelectedLast() {
        if (isMoveNextLastEnabled()) {
            IndexRange range = getRowSelection();
            for (int i = range.size(); 0 < i; --i)
                 _rowList.add(_rowList.remove(range.min()));
            fireTableDataChanged();
            int max = _rowList.size() - 1;
            int min = max - (range.size() - 1);
            _table.setRowSelectionInterval(min, max);
        }
    }
    
    public AbstractAction getRemoveSelectedAction() {
        return new AbstractAction("", OracleIcons.getIcon("delete.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                removeSelected();
            }
            
            public boolean isEnabled() {
                return isEditable() && 0 < getRowSelection().size();
            }
        };
    }

    /**
     * Removing at min size times deletes the whole block, because later rows slide down into min
     * after each removal. No selection is restored afterwards.
     */
    private void removeSelected() {
        IndexRange range = getRowSelection();
        if (0 < range.size()) {
            for (int i = range.size(); 0 < i; --i)
                _rowList.remove(range.min());
            fireTableDataChanged();
        }
    }

    public AbstractAction getAddAfterSelectedAction() {
        return new AbstractAction("", OracleIcons.getIcon("add.png")) {
            public void actionPerformed(ActionEvent actionEvent) {
                addAfterSelected();
            }
            
            public boolean isEnabled() {
                return isEditable();
            }
        };
    }

    /**
     * New rows go right after the selected block, or at the end when nothing is selected. Example:
     * five rows with 1..2 selected are inserted at 3; the old block keeps its indexes and is
     * reselected. With no selection, min is -1, so nothing is reselected.
     */
    private void addAfterSelected() {
        List<T> newRowList = add();
        if (0 < newRowList.size()) {
            boolean empty = 0 == _rowList.size();
            
            IndexRange range = getRowSelection();
            int n = _rowList.size();
            if (0 < range.size() && range.max() < n)
                n = range.max() + 1;
            
            _rowList.addAll(n, newRowList);
            fireTableDataChanged();
            // invalidate in case a scroll bar pops up or goes away
            if (empty)
                _table.invalidate();
            int min = range.min();
            int max = range.max();
            if (-1 != min)
                _table.setRowSelectionInterval(min, max);
        }
    }

    private List<T> _rowList;
    private String[] _columnNames = new String[0];
    private String[] _columnTips = new String[0];
    private boolean _editable;
    private JTable _table;
    
}
