/*
 * Holds an editable one-column table of lookup values for a single category and datatype, and
 * writes them back to the repository. loadTableModel replaces the rows with values fetched through
 * UtUtils and records the category and datatype. saveTableModel later uses those two values to
 * delete the stored values and then merge each row back, all under one savepoint, committing only
 * if every merge reports an updated row. Cells can be edited only while the table flag is set and
 * the row's data type is supported. _category and _datatype stay null until loadTableModel runs,
 * so it must come before a save.
 */
package oracle.dbtools.unit_test.editor;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.AbstractTableModel;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.DataValue;
import oracle.dbtools.raptor.datatypes.xml.XMLUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.testObjects.ObjectUpdateException;
import oracle.dbtools.unit_test.testObjects.UtLookupItem;
import oracle.dbtools.unit_test.utils.UtUtils;

class LookupDetailTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;

	public static final int VALUE = 0;

	protected ArrayList<Object> columnNames = new ArrayList<Object>();

	protected Vector<UtLookupItem> dataVector = new Vector<>();

	private boolean _tableEditable;
	private String _datatype;
	private String _category;

	public LookupDetailTableModel() {
	}

	public void addColumn(Object arg0) {
		columnNames.add(arg0);
	}

	@Override
	public String getColumnName(int col) {
		return columnNames.get(col).toString();
	}

	/** @see javax.swing.table.TableModel#getColumnCount() */
	public int getColumnCount() {
		return columnNames.size();
	}

	public UtLookupItem getRow(int row) {
		return dataVector.get(row);
	}

	/** @see javax.swing.table.TableModel#getRowCount() */
	public int getRowCount() {
		return dataVector.size();
	}

	public void addRow(UtLookupItem item) {
		dataVector.add(item);
		fireTableDataChanged();
	}

	public void removeRow(int row) {
		// A row of -1, as a table returns when nothing is selected, is ignored; any other
		// out-of-range index makes Vector.remove throw.
		if (-1 != row) {
			dataVector.remove(row);
			fireTableDataChanged();
		}
	}

	public void clear() {
		// Both lists are replaced without firing an event; loadTableModel fires one after
		// refilling them.
		this.columnNames = new ArrayList<Object>();
		this.dataVector = new Vector<>();
	}

	/**
	 * @param editable
	 *            New editable state
	 */
	void setTableEditable(boolean editable) {
		_tableEditable = editable;
	}

	/**
	 * @return table is editable
	 */
	boolean isTableEditable() {
		return _tableEditable;
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		if (!isTableEditable()) {
			return false;
		}

		UtLookupItem itemAt = getRow(row);
		if (null != itemAt) {
			// The column is not checked because the model has a single column; editability depends
			// only on the row's data type.
			if (itemAt.getValue().getDataType().isSupported()) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
		UtLookupItem itemAt = dataVector.get(row);
		if (null != itemAt) {

			DataValue oldValue = itemAt.getValue();
			DataType dataType = oldValue.getDataType();
			// The edited object is converted through the row's existing DataType, so editing never
			// changes a row's type.
			DataValue newValue = dataType.getDataValue(aValue);

			// An edit that leaves the value equal fires nothing, so listeners that mark the editor
			// dirty are not triggered.
			if (!newValue.equals(oldValue)) {
				itemAt.setValue(newValue);
				fireTableCellUpdated(row, column);
			}
		}
	}

	@Override
	public Object getValueAt(int row, int column) {
		// The DataValue itself is returned, or null for a null row; the column is ignored.
		DataValue value = null;

		UtLookupItem itemAt = dataVector.get(row);
		if (null != itemAt) {
			value = itemAt.getValue();
		}
		return value;
	}

	public void loadTableModel(String category, String datatype) {
		clear();

		// The fetched vector becomes the row list as a whole, replacing the empty one set by
		// clear.
		dataVector = UtUtils.getLookupValues(category, datatype);
		addColumn("Value");

		_category = category;
		_datatype = datatype;

		fireTableDataChanged();
	}

	public void saveTableModel() throws ObjectUpdateException {
		Map<String, Object> params = new HashMap<>();
		Connection conn = UtAddin.getRepositoryManager().getConnection();

		// If the repository connection cannot be locked, nothing is saved and an
		// ObjectUpdateException is thrown.
		if (!Connections.getInstance().lock(conn)) {
			throw new ObjectUpdateException();
		}
		// savepoint stays null until setSavepoint succeeds, so the generic catch rolls back only
		// when there is a point to roll back to.
		Savepoint savepoint = null;
		try {
			DBUtil dbUtil = DBUtil.getInstance(conn);
			savepoint = conn.setSavepoint();
			String sql = UtUtils.getQuery("deleteLookupValues");
			params.clear();
			params.put("CATEGORY", _category);
			params.put("DATATYPE", _datatype);
			dbUtil.setRaiseError(false);
			// don't need to check for validity of the value as they will be
			// deleted
			dbUtil.executeUpdate(sql, params);

			sql = UtUtils.getQuery("mergeLookupValues");

			for (Iterator<UtLookupItem> iterator = dataVector.iterator(); iterator.hasNext();) {
				UtLookupItem item = iterator.next();
				params.clear();
				params.put("ID", item.getId());
				params.put("DATA_ID", item.getDataId());
				params.put("VALUE", XMLUtil.marshallDataValue(conn, item.getValue()));
				// Each merge runs with error raising switched back on. An update count of zero
				// counts as failure and rolls back to the savepoint, which also undoes the delete.
				dbUtil.setRaiseError(true);
				int updateCount = dbUtil.executeUpdate(sql, params);
				if (0 == updateCount) {
					conn.rollback(savepoint);
					throw new ObjectUpdateException();
				}
			}
			conn.commit();
		} catch (ObjectUpdateException exception) {
			throw exception;
		} catch (Exception exception) {
			// Any other failure is logged with its top stack frame as the message, rolled back if
			// a savepoint exists, and then wrapped.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE, exception.getStackTrace()[0].toString(), exception);
			if (null != savepoint) {
				try {
					conn.rollback(savepoint);
				} catch (SQLException e) {
					// A failed rollback is only logged, so the original exception is still the one
					// thrown.
					Logger.getLogger(getClass().getName()).log(Level.WARNING,
							e.getStackTrace()[0].toString(), e);
				}
			}
			throw new ObjectUpdateException(exception);
		} finally {
			// ensure lock is released
			Connections.getInstance().unlock(conn);
		}
	}
}
