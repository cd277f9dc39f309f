/*
 * Holds one lookup category row (id, category, datatype, value) and merges it into the repository.
 * Every setter marks the object dirty. save skips the database for a clean object unless forced,
 * and clears the flag after a successful merge.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.utils.UtUtils;

/**
 * Class that represents a lookup category.
 */
public class UtLookup {
	
	private String _id;
	private String _category;
	private String _datatype;
	private String _value;
	/**
	 * Starts false, so an object fresh from the constructor counts as saved. For example,
	 * save(false) returns true without writing until a setter runs.
	 */
	private boolean _dirty = false;
	
	public String getId() {
		return _id;
	}
	
	public void setId(String id) {
		_dirty = true;
		_id = id;
	}
	
	public String getCategory() {
		return _category;
	}
	
	public void setCategory(String category) {
		_dirty = true;
		_category = category;
	}
	
	public String getDatatype() {
		return _datatype;
	}
	
	public void setDatatype(String datatype) {
		_dirty = true;
		_datatype = datatype;
	}
	
	public String getValue() {
		return _value;
	}
	
	public void setValue(String value) {
		_dirty = true;
		_value = value;
	}
	
	public UtLookup(final String id, final String category, final String datatype, 
			final String value) {
		_id = id;
		_category = category;
		_datatype = datatype;
		_value = value;
	}
	
	/**
	 * boolean save()
	 * <p>
	 * Persist the lookup category.
	 * <p>
	 * return		true if the lookup is persisted.
	 * @throws 		ObjectUpdateException
	 */
	public boolean save(boolean forceSave) throws ObjectUpdateException {
		boolean retval = false;
		
		// The early exit reports success for an unchanged object, and forceSave bypasses it.
		if (false == forceSave && false == _dirty) {
			return true;
		}
		
		HashMap<String,Object> col = new HashMap<String,Object>();
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		// If the connection lock is not obtained, nothing is written and false is returned.
		if (Connections.getInstance().lock(conn)) {
			Savepoint sp = null;
			try {
				sp = conn.setSavepoint();
				DBUtil util = DBUtil.getInstance(conn);
				String merge = UtUtils.getQuery("mergeCategory");
				col.put("LU_ID", _id);
				col.put("CATEGORY", _category);
				col.put("DATATYPE", _datatype);
				col.put("VALUE", _value);
				util.setRaiseError(true);
				int count = util.executeUpdate(merge, col);
				// A merge that touches no row is undone to the savepoint and thrown as a failure.
				// The dirty flag stays set, so a later save tries again.
				if (0 == count) {
					conn.rollback(sp);
					throw new ObjectUpdateException();
				} else {
					retval = (0 < count);
					_dirty = false;
					conn.commit();
				}
			} catch (SQLException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
				if (null != sp){
					try {
						conn.rollback(sp);
					} catch (SQLException inner) {
						Logger.getLogger(this.getClass().getName()).log(Level.WARNING, inner.getStackTrace()[0].toString(), inner);
					}
				}
				throw new ObjectUpdateException(ex);
			} finally {
				Connections.getInstance().unlock(conn);
			}
		}
		
		return retval;
	}
}
