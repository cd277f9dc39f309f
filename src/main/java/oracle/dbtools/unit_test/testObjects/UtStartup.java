/*
 * Represents one startup hook attached to a test or a suite, either as a reference to a library
 * item or as inline codehook XML. Setters and setStartupCodeHook mark it dirty. save merges it at
 * a given position in its owner's list and skips the write when nothing changed and the position
 * equals the last one saved. The import constructor reads the element that exportFields writes:
 * either a lib_id/lib_name pair or nested startup XML. exportRelated adds the referenced library
 * item to the same export.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.startup.IStartup;
import oracle.dbtools.unit_test.startup.StartupRegistry;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Class that represents a test startup hook
 */
public class UtStartup {
	
	private UtTest _test;			// Have a reference even though may be null
	private UtSuite _suite;	
	
	private String _startupId;
	/**
	 * Position from the last successful save, set to -1 on import so that a first save at any
	 * non-negative position writes.
	 */
	private int _savedIndexNo;
	private UtLibraryRef _libRef;
	private String _xml;
	private boolean _dirty = false;
	
	public UtStartup(final UtTest test, final UtSuite suite, final String startupId, final int indexNo,
			final UtLibraryRef libRef, final String xml, boolean dirty) {
		_suite = suite;
		_test = test;
		// A missing id gets a random UUID.
		_startupId = ((null == startupId) ? UUID.randomUUID().toString() : startupId);
		_savedIndexNo = indexNo;
		_libRef = libRef;
		_xml = xml;
		_dirty = dirty;
	}
	
	/**
	 * Import constructor. A missing id is logged but construction continues. Without lib_id the
	 * inline startup elements are read; with it, only the library reference is kept and _xml stays
	 * null.
	 */
	UtStartup(final XMLElement elem, final UtTest test, final UtSuite suite, final ImportContext context) {
		
		_test = test;
		_suite = suite;
		_savedIndexNo = -1;
		
		_startupId = elem.getAttribute("id");
		if (null == _startupId || _startupId.equals("")) {
			context.log(LoggerLevel.SEVERE, "unexpected null value");
		}
		
		String libId = elem.getAttribute("lib_id");
		if (null == libId || libId.equals("")) {
			
			// No library reference: read the inline startup codehooks.
			for (XMLElement xmlExportableElement : context.getNestedElements(elem, "startup")) {
				
				NodeList nameNodes = xmlExportableElement.getChildrenByTagName("name");
				// Only an element with exactly one name child is used, and that child's text is
				// the registry key. If several startup elements qualify, the XML of the last one
				// is kept.
				if (1 == nameNodes.getLength()) {
					
					String implKey = ((XMLElement)nameNodes.item(0)).getText();
					IStartup codehook = StartupRegistry.getInstanceFor(implKey);
					// An unknown key is logged and that element is skipped, leaving _xml as it
					// was.
					if (null == codehook) {
						context.log(LoggerLevel.SEVERE, "Invalid codehook type name: " + implKey);
						continue;
					}
					
					codehook.loadFromXmlElement(xmlExportableElement);
					_xml = codehook.getXml();
				}
			}
			
		} else {
			if (null == libId || libId.equals("")) {
				context.log(LoggerLevel.SEVERE, "unexpected null value");
			}
			
			String libName = elem.getAttribute("lib_name");
			_libRef = new UtLibraryRef(libId, libName);
		}
	}
	
	/**
	 * With a library ref, asks the export to include that library startup item as well. Inline
	 * hooks need nothing extra.
	 */
	void exportRelated(final ExportContext context) {
		if (null != _libRef) {
			context.exportRelatedLibStartup(_libRef.getLibId());
		}
	}
	
	/**
	 * void exportFields(XMLElement parent, ExportContext context).
	 * Exports field data for the startup hook.
	 * @param parent   parent exportable element
	 * @param context  the type specific export context
	 */
	void exportFields(final XMLElement parent, final ExportContext context) {

		// Library ref and inline XML are exclusive in the output, and the ref wins when both are
		// set. The inline body is written only when a hook can be built from _xml.
		XMLElement startupNode = context.createExportedElement(parent, "startup");
		startupNode.setAttribute("id", _startupId);
		if (null != _libRef) {
			startupNode.setAttribute("lib_id", _libRef.getLibId());
			startupNode.setAttribute("lib_name", _libRef.getName());
		} else if (null != _xml) {
			IStartup codehook = this.getStartupCodeHook();
			XMLElement xmlExportableElement = (null == codehook) ? null : codehook.getXmlElement();
			if (null != xmlExportableElement) {
				context.reparentExportedElement(startupNode, xmlExportableElement);
			}
		}
	}
	
	public String getStartupId() {
		return _startupId;
	}
	
	public boolean isDirty() {
		return _dirty;
	}
	
	public UtTest getTest() {
		return _test;
	}

	public UtSuite getSuite() {
		return _suite;
	}

	public void setLibraryRef(UtLibraryRef ref) {
		_libRef = ref;
		_dirty = true;
	}
	
	public UtLibraryRef getLibraryRef() {
		return _libRef;
	}
	
	public void setXml(final String xml) {
		_xml = xml;
		_dirty = true;
	}
	
	public String getXml() {
		return _xml;
	}
	
	/**
	 * IStartup getStartupCodeHook()
	 * <p>
	 * Return the startup hook instance based on the content class id.
	 */
	public IStartup getStartupCodeHook() {
		IStartup retval = null;
		
		String key = null;
		// The registry key comes from the class value mapped through the registry. It falls back
		// to the name value when no class is given or the class maps to no key. For example, XML
		// with only a name value uses that name directly as the key.
		String className = UtUtils.getXmlValue(this.getXml(), "startup", "class");
		if (null != className) {
			key = StartupRegistry.getKeyFor(className);
		}
		if (null == key || key.equals("")) {
			key = UtUtils.getXmlValue(this.getXml(), "startup", "name");
		}
		if (null != key && !key.equals("")) {
			// A key unknown to the registry yields null here, which is returned as is.
			retval = StartupRegistry.getInstanceFor(key);
			// The hook is tied to this startup's id and library ref before its content is loaded.
			if (null != retval) {
				retval.setOwnerId(this.getStartupId());
				retval.setLibraryRef(this.getLibraryRef());
				retval.loadFromXml(this.getXml());
			}
		}
		
		return retval;
	}
	
	/**
	 * void setStartupCodeHook(IStartup codehook)
	 * <p>
	 * Updates the startup content from the codehook
	 * changes if necessary.
	 */
	public void setStartupCodeHook(final IStartup codehook) {
		// Each setter runs only when the hook's value differs, so handing back an unchanged hook
		// leaves the startup clean. A null XML or ref from the hook does replace a non-null one.
		String xml = codehook.getXml();
		if ((null == _xml && null != xml) || (null != _xml && !_xml.equals(xml))) {
			this.setXml(xml);
		}
		UtLibraryRef ref = codehook.getLibraryRef();
		if ((null == _libRef && null != ref) || (null != _libRef && !_libRef.equals(ref))) {
			this.setLibraryRef(ref);
		}
	}
	
	/**
	 * Example: after save(2, false) succeeds, another save(2, false) returns true with no write,
	 * while save(3, false) writes at index 3.
	 */
	boolean save(int indexNo, boolean forceSave) throws ObjectUpdateException {
		boolean retval = false;
		
		// A changed position in the owner's list also forces a write, even when the content is
		// unchanged.
		if (false == forceSave && false == _dirty && indexNo == _savedIndexNo) {
			return true;
		}

		HashMap<String,Object> col = new HashMap<String,Object>();
		Connection conn = UtAddin.getRepositoryManager().getConnection();
		// If the lock is not obtained, nothing is written and false is returned.
		if (Connections.getInstance().lock(conn)) {
			try {
				DBUtil util = DBUtil.getInstance(conn);
				String merge = UtUtils.getQuery("mergeStartup");
				// A missing owner is written as a null id, so only the test column or the suite
				// column identifies the owner.
				if (null == _test) {
					col.put("UT_ID", null);
				} else {
					col.put("UT_ID", _test.getId());
				}
				if (null == _suite) {
					col.put("UT_SID", null);
				} else {
					col.put("UT_SID", _suite.getSid());
				}
				col.put("STARTUP_ID", _startupId);
				col.put("INDEX_NO", indexNo);
				// The library id column and the inline XML column are filled alternately, and the
				// unused one gets DBUtil.NULL_VALUE.
				if (null != _libRef) {
					col.put("LIB_STARTUP_ID", _libRef.getLibId());
					col.put("STARTUP", DBUtil.NULL_VALUE);
				} else {
					col.put("LIB_STARTUP_ID", DBUtil.NULL_VALUE);
					col.put("STARTUP", UtUtils.asClob(conn, _xml));
				}
				util.setRaiseError(true);
				int count = util.executeUpdate(merge, col);
				// Zero rows counts as a failure. Otherwise the saved position and the clean state
				// are recorded, and the next unchanged save at the same index is skipped.
				if (0 == count) {
					throw new ObjectUpdateException();
				} else {
					retval = (0 < count);
					_savedIndexNo = indexNo;
					_dirty = false;
				}
			} catch (SQLException ex) {
				// SQL errors are logged with their message and rethrown wrapped, and the lock is
				// released in finally.
				Logger.getLogger(this.getClass().getName()).log(Level.WARNING, ex.getLocalizedMessage(), ex);
				throw new ObjectUpdateException(ex);
			} finally {
				Connections.getInstance().unlock(conn);
			}
		}
		
		return retval;
	}
}
