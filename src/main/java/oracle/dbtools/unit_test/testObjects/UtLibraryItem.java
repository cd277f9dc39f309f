/*
 * Represents one reusable library codehook (startup, teardown, validation or dynamic value query)
 * as its library reference, implementing class name and XML body. The kind is never stored:
 * getKind derives it each time from the class name. getImplKey, createCodeHook and save all branch
 * on that kind to pick a registry or a named repository query. An item is built from fields,
 * loaded from the repository by kind and id under the shared connection lock, or read from an
 * import element. export writes that element back out, and save merges the row and commits.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.ResultSetWrapper;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.codehook.ICodeHook;
import oracle.dbtools.unit_test.editor.DynamicValueQuery;
import oracle.dbtools.unit_test.editor.UiArb;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.process_validation.IValidation;
import oracle.dbtools.unit_test.process_validation.ValidationRegistry;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class that represents a test library item
 * independent of it recompiled Codehook state.
 */
public class UtLibraryItem {
	
	/**
	 * getKind gives DYNAMIC_VALUE_QUERY for any loadable class that implements none of IStartup,
	 * ITeardown or IValidation.
	 */
	public enum Kind { STARTUP, TEARDOWN, VALIDATION, DYNAMIC_VALUE_QUERY };
	
	private UtLibraryRef _ref;
	private String _implClass;
	/**
	 * Serialized codehook content, passed to the hook through loadFromXml in createCodeHook and
	 * written as a CLOB by save.
	 */
	private String _xml;
	
	public UtLibraryItem(UtLibraryRef ref, String implClass, String xml) {
		_ref = ref;
		_implClass = implClass;
		_xml = xml;
	}
	
	public UtLibraryItem(String implClass, String id) {
		// The kind comes from resolving implClass. A class that cannot be resolved gives null,
		// which the next constructor maps to the validation query.
		this(getKind(implClass), id);
	}
	
	/**
	 * Loads the item by id with the lookup query for its kind, and a null kind falls back to
	 * libValidation. If the lock is not obtained or no row matches, the fields stay null.
	 */
	public UtLibraryItem(Kind kind, String id) {
		String queryName = null;
		if (null != kind) {
			switch (kind) {
			case STARTUP:
				queryName = "libStartup";
				break;
			case TEARDOWN:
				queryName = "libTeardown";
				break;
			case VALIDATION:
				queryName = "libValidation";
				break;
			case DYNAMIC_VALUE_QUERY:
				queryName = "libDynQuery";
				break;
			}
		} else {
			queryName = "libValidation";
		}
		
		load(queryName, id);
	}
	
	/**
	 * Builds the item from an imported libitem element. A missing id, name or class, and a name
	 * already used by another item, are logged as SEVERE but do not stop construction.
	 */
	public UtLibraryItem(ImportContext context) {
		XMLElement elem = context.getImportedElement();

		String id = elem.getAttribute("id");
		if (null == id || id.equals("")) {
			context.log(LoggerLevel.SEVERE, "unexpected null value");
		}
		
		String name = elem.getAttribute("name");
		if (null == name || name.equals("")) {
			context.log(LoggerLevel.SEVERE, "unexpected null value");
		}
		
		_ref = new UtLibraryRef(id, name);
		
		_implClass = elem.getAttribute("class");
		if (null == _implClass || _implClass.equals("")) {
			context.log(LoggerLevel.SEVERE, "unexpected null value");
		}
		
		// The first element child is taken as the exported codehook body. Text and other nodes are
		// skipped, and any later elements are ignored.
		XMLElement xmlExportedElement = null;
		NodeList nodes = elem.getChildNodes();
		int nodesLen = nodes.getLength();
		for (int idx = 0; idx < nodesLen; idx++) {
			Node node = nodes.item(idx);
			if (node instanceof XMLElement) { 
				xmlExportedElement = (XMLElement)node;
				break;
			}
		}

		// At this point the hook is created from _implClass alone and then refilled from the
		// exported element. Its serialized XML becomes _xml.
		ICodeHook codehook = this.createCodeHook();
		if (null != codehook) {
			codehook.loadFromXmlElement(xmlExportedElement);
			_xml = codehook.getXml();
		
			if (UtUtils.isLibNameUsed(id, codehook, name)) {
				context.log(LoggerLevel.SEVERE, "Library item name in use: " + name);
			}
		} else {
			context.log(LoggerLevel.SEVERE, "Invalid codehook type name");
		}
	}
	
	public void export(ExportContext context) {
		XMLElement elem = context.createExportedElement("libitem");
		
		elem.setAttribute("id", _ref.getLibId());
		elem.setAttribute("name", _ref.getName());
		elem.setAttribute("class", _implClass);
		
		ICodeHook codehook = this.createCodeHook();
		// createCodeHook returns null when the class cannot be resolved; the codehook body is
		// then left out of the export.
		XMLElement xmlExportableElement = (null != codehook) ? codehook.getXmlElement() : null;
		if (null != xmlExportableElement) {
			context.reparentExportedElement(elem, xmlExportableElement);
		}
	}
	
	public void setLibRef(UtLibraryRef libRef) {
		_ref = libRef;
	}
	
	public UtLibraryRef getRef() {
		return _ref;
	}

	public void setImplClass(String implClass) {
		_implClass = implClass;
	}
	
	public String getImplClass() {
		return _implClass;
	}
	
	public void setXml(String xml) {
		_xml = xml;
	}
	
	public String getXml() {
		return _xml;
	}
	
	/**
	 * Derived on every call by class lookup, so changing the class through setImplClass also
	 * changes the kind.
	 */
	public Kind getKind() {
		return UtLibraryItem.getKind(_implClass);
	}
	
	/**
	 * Returns the key used by the kind's registry. A dynamic value query has no registry, so a
	 * localized display name is returned instead. A null kind gives null.
	 */
	public String getImplKey() {
		String retval = null;
		Kind kind = this.getKind();
		if (null != kind) {
			switch (kind) {
			case STARTUP:
				retval = StartupRegistry.getKeyFor(_implClass);
				break;
			case TEARDOWN:
				retval = TearDownRegistry.getKeyFor(_implClass);
				break;
			case VALIDATION:
				retval = ValidationRegistry.getKeyFor(_implClass);
				break;
			case DYNAMIC_VALUE_QUERY:
				retval = UiArb.getString("DVQ_NAME");
				break;
			}
		}

		return retval;
	}
	
	/**
	 * Creates a fresh hook for this item. Registry kinds are looked up by getImplKey, and a
	 * dynamic value query is constructed directly. The hook gets no library ref and no owner id,
	 * and is then loaded from _xml. A null kind returns null.
	 */
	public ICodeHook createCodeHook() {
		ICodeHook retval = null;
		Kind kind = this.getKind();
		if (null != kind) {
			switch (kind) {
			case STARTUP:
				retval = StartupRegistry.getInstanceFor(this.getImplKey());
				break;
			case TEARDOWN:
				retval = TearDownRegistry.getInstanceFor(this.getImplKey());
				break;
			case VALIDATION:
				retval = ValidationRegistry.getInstanceFor(this.getImplKey());
				break;
			case DYNAMIC_VALUE_QUERY:
				retval = new DynamicValueQuery();
				break;
			}
			
			retval.setLibraryRef(null);
			retval.setOwnerId(null);
			retval.loadFromXml(_xml);
		}
		
		return retval;
	}
	
	/**
	 * Returns false without touching the database when the kind is unknown, and throws
	 * ObjectUpdateException when the connection lock is not obtained.
	 */
	public boolean save() throws ObjectUpdateException {
		boolean retval = false;
		String mergeQueryName = null;
		Kind kind = this.getKind();
		
		if (null != kind) {
			switch (kind) {
			case STARTUP:
				mergeQueryName = "mergeLibStartup";
				break;
			case TEARDOWN:
				mergeQueryName = "mergeLibTeardown";
				break;
			case VALIDATION:
				mergeQueryName = "mergeLibValidation";
				break;
			case DYNAMIC_VALUE_QUERY:
				mergeQueryName = "mergeLibDynQuery";
				break;
			}
		}
		
		if (null != mergeQueryName) {
			HashMap<String,Object> col = new HashMap<String,Object>();
			Connection conn = UtAddin.getRepositoryManager().getConnection();
			if (Connections.getInstance().lock(conn)) {
				Savepoint sp = null;
				try {
					// The savepoint means a zero-row merge or an SQL error undoes only what this
					// merge wrote.
					sp = conn.setSavepoint();
					DBUtil util = DBUtil.getInstance(conn);
					String merge = UtUtils.getQuery(mergeQueryName);
					col.put("LIB_ID", _ref.getLibId());
					col.put("NAME", _ref.getName());
					col.put("CLASS", _implClass);
					col.put("XML", UtUtils.asClob(conn, _xml));
					util.setRaiseError(true);
					int count = util.executeUpdate(merge, col);
					// A merge that touches no row counts as a failure: it is undone and reported
					// as ObjectUpdateException rather than returned as false.
					if (0 == count) {
						conn.rollback(sp);
						throw new ObjectUpdateException();
					} else {
						conn.commit();
						retval = (0 < count);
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
					// The lock is released on every path, including the ones that throw.
					Connections.getInstance().unlock(conn);
				}
			} else {
				throw new ObjectUpdateException();
			}
		}
		
		return retval;
	}
	
	/**
	 * Checks run in the order STARTUP, TEARDOWN, VALIDATION, so a class implementing both IStartup
	 * and ITeardown is a STARTUP. A class that cannot be found is logged and gives null.
	 */
	private static Kind getKind(String implClass) {
		Kind retval = null;
		try {
			Class<?> c = Class.forName(implClass);
			if (IStartup.class.isAssignableFrom(c)) {
				retval = Kind.STARTUP;
			} else if (ITeardown.class.isAssignableFrom(c)) {
				retval = Kind.TEARDOWN;
			} else if (IValidation.class.isAssignableFrom(c)) {
				retval = Kind.VALIDATION;
			} else {
				retval = Kind.DYNAMIC_VALUE_QUERY;
			}
		} catch (ClassNotFoundException ex) {
			Logger.getLogger(UtLibraryItem.class.getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
		}
		
		return retval;
	}
	
	/**
	 * Looks up rows by id under the connection lock. If several rows come back, the last one's
	 * name, class and XML win. SQL errors are logged and leave the fields as far as they were set.
	 * The result set is closed and the lock released in both cases, and without the lock nothing
	 * is read.
	 */
	private void load(String queryName, String libId) {
		ResultSetWrapper rsw = null;
		HashMap<String,Object> col = new HashMap<String,Object>();
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		if (Connections.getInstance().lock(conn)) {
			try {
				DBUtil util = DBUtil.getInstance(conn);
				util.setRaiseError(false);
				String lookupQuery = UtUtils.getQuery(queryName);
				col.put("ID", libId);
				rsw = util.executeOracleQuery(lookupQuery, col);
				// A null wrapper from the query leaves the item unloaded.
				if (null != rsw) {
					ResultSet rs = rsw.getResultSet();
					while (rs.next()) {
						_ref = new UtLibraryRef(libId, rs.getString("NAME"));
						_implClass = rs.getString("CLASS");
						_xml = rs.getString("XML");
					}
				}
			} catch (SQLException ex) {
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getStackTrace()[0].toString(), ex);
			} finally {
				if (null != rsw) {
					rsw.close();
				}
				Connections.getInstance().unlock(conn);
			}
		}
	}
}
