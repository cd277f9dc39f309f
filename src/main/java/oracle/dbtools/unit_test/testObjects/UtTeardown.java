/*
 * Represents one teardown step owned by a unit test or suite. It holds either a reference to a
 * shared library teardown or inline code-hook XML. It is built from arguments or from an imported
 * XML element, written back out by exportRelated and exportFields, turned into a registered
 * ITeardown by getTeardownCodeHook, and stored through a merge query in save. The setters set
 * _dirty; a successful save clears it and records the index, and these two decide whether later
 * saves reach the database.
 */
package oracle.dbtools.unit_test.testObjects;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.utils.Connections;
import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.impexp.ExportContext;
import oracle.dbtools.unit_test.impexp.ImportContext;
import oracle.dbtools.unit_test.impexp.LoggerLevel;
import oracle.dbtools.unit_test.teardown.ITeardown;
import oracle.dbtools.unit_test.teardown.TearDownRegistry;
import oracle.dbtools.unit_test.utils.UtUtils;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class UtTeardown
{
	private UtTest _test;
	private UtSuite _suite;
	private String _teardownId;
	/**
	 * Position last written to the repository; imported teardowns start at -1, so their first save
	 * with a non-negative index always writes.
	 */
	private int _savedIndexNo;
	private UtLibraryRef _libRef;
	private String _xml;
	private boolean _dirty = false;

	public UtTeardown(UtTest test, UtSuite suite, String teardownId, int indexNo, UtLibraryRef libRef, String aXml, boolean isDirty)
	{
		_test = test;
		_suite = suite;
		// A null id is replaced by a random UUID, so the repository row and any code hook get an
		// owner id.
		_teardownId = teardownId != null ? teardownId: UUID.randomUUID().toString();
		_savedIndexNo = indexNo;
		_libRef = libRef;
		_xml = aXml;
		_dirty = isDirty;
	}
	
	UtTeardown(XMLElement teardown_elem, UtTest test, UtSuite suite, ImportContext context)
	{
		_test = test;
		_suite = suite;
		_savedIndexNo = -1;
		_teardownId = teardown_elem.getAttribute("id");
		// A missing id is only logged; construction goes on with that empty or null value.
		if (_teardownId == null || _teardownId.equals(""))
			context.log(LoggerLevel.SEVERE, "unexpected null value");

		String libId = teardown_elem.getAttribute("lib_id");
		// Without lib_id the teardown is inline: each nested teardown element with exactly one
		// name child is resolved through the registry, and each valid one overwrites _xml, so the
		// last one wins.
		if (libId == null || libId.equals("")) 
		{
			// inline code hook nested under the teardown element
			List<XMLElement> teardownProps = context.getNestedElements(teardown_elem, "teardown");
			for (XMLElement propElem : teardownProps)
			{
				NodeList nameNList = propElem.getChildrenByTagName("name");
				if (nameNList.getLength() == 1)
				{
					XMLElement nameElem = (XMLElement)nameNList.item(0);
					String codeHookName = nameElem.getText();
					ITeardown codeHook = TearDownRegistry.getInstanceFor(codeHookName);
					if (codeHook == null)
					{
						context.log(LoggerLevel.SEVERE, "Invalid codehook type name: " + codeHookName);
						// Unknown hook names are skipped, leaving _xml as the earlier value or
						// null.
						continue;
					}
					codeHook.loadFromXmlElement(propElem);
					_xml = codeHook.getXml();
				}
			}
		}
		else
		{
			if (libId == null || libId.equals("")) 
				context.log(LoggerLevel.SEVERE, "unexpected null value");

			String libName = teardown_elem.getAttribute("lib_name");
			_libRef = new UtLibraryRef(libId, libName);
		}
	}

	void exportRelated(ExportContext ctx)
	{
		if (_libRef != null)
		{
            // The referenced library teardown is exported as well, so the lib_id written below can
            // be resolved on import.
            ctx.exportRelatedLibTeardown(_libRef.getLibId());
		}
	}

	void exportFields(XMLElement ut_teardowns_elem, ExportContext ctx)
	{
		XMLElement teardown_elem = ctx.createExportedElement(ut_teardowns_elem, "teardown");
		teardown_elem.setAttribute("id", _teardownId);
		// A library reference takes precedence over inline XML, the same choice save makes.
		if (_libRef != null)
		{
			teardown_elem.setAttribute("lib_id", _libRef.getLibId());
			teardown_elem.setAttribute("lib_name", _libRef.getName());
		}
		else if (_xml != null)
		{
			ITeardown codehook = getTeardownCodeHook();
			XMLElement xml_elem = codehook != null ? codehook.getXmlElement() : null;
			if (xml_elem != null)
			{
				ctx.reparentExportedElement(teardown_elem, xml_elem);
			}
		}
	}

	public String getTeardownId()
	{
		return _teardownId;
	}

	public boolean isDirty()
	{
		return _dirty;
	}

	public UtTest getTest()
	{
		return _test;
	}

	public UtSuite getSuite()
	{
		return _suite;
	}

	public void setLibraryRef(UtLibraryRef libRef)
	{
		_libRef = libRef;
		_dirty = true;
	}

	public UtLibraryRef getLibraryRef()
	{
		return _libRef;
	}

	public void setXml(String xml)
	{
		_xml = xml;
		_dirty = true;
	}

	public String getXml()
	{
		return _xml;
	}

	public ITeardown getTeardownCodeHook()
	{
		String keyName = null;
		// The class value is mapped to a registry key first; if that yields null or empty, the
		// name element of the XML is used as the key.
		String className = UtUtils.getXmlValue(getXml(), "teardown", "class");
		if (className != null)
			keyName = TearDownRegistry.getKeyFor(className);

		if (keyName == null || keyName.equals(""))
			keyName = UtUtils.getXmlValue(getXml(), "teardown", "name");

		if (keyName != null && !keyName.equals(""))
		{
			ITeardown codehook = TearDownRegistry.getInstanceFor(keyName);
			if (codehook == null)
				return null;
			// Owner id and library reference are set before loadFromXml.
			codehook.setOwnerId(getTeardownId());
			codehook.setLibraryRef(getLibraryRef());
			codehook.loadFromXml(getXml());
			return codehook;
		}
		return null;
	}

	public void setTeardownCodeHook(ITeardown teardown)
	{
		String teardownXml = teardown.getXml();
		// Setters are called only on a real change, so passing back an unchanged hook (for
		// example, both XML values null) leaves _dirty false.
		if (_xml == null && teardownXml != null || _xml != null && !_xml.equals(teardownXml))
		{
			setXml(teardownXml);
		}
		UtLibraryRef libRef = teardown.getLibraryRef();
		if (_libRef == null && libRef != null || _libRef != null && !_libRef.equals(libRef))
		{
			setLibraryRef(libRef);
		}
	}

	boolean save(int index_no, boolean force) throws ObjectUpdateException
	{
		// When not forced, clean and at the same index, nothing is written and true is returned.
		if (force || _dirty || index_no != _savedIndexNo)
		{
			boolean saved = false;
			Map<String, Object> vals = new HashMap<String, Object>();
			Connection conn = UtAddin.getRepositoryManager().getConnection();
			// If the connection lock cannot be taken, nothing is written, state is unchanged and
			// false is returned.
			if (Connections.getInstance().lock(conn))
			{
				try
				{
					DBUtil dbUtil = DBUtil.getInstance(conn);
					String query = UtUtils.getQuery("mergeTeardown");
					if (_test == null)
			            vals.put("UT_ID", null);
			        else
			            vals.put("UT_ID", _test.getId());
			        if (_suite == null)
			            vals.put("UT_SID", null);
			        else
			            vals.put("UT_SID", _suite.getSid());
					vals.put("TEARDOWN_ID", _teardownId);
					vals.put("INDEX_NO", index_no);
					// Exactly one of LIB_TEARDOWN_ID and TEARDOWN gets a real value; the other is
					// set to the database null marker.
					if (_libRef != null)
					{
						vals.put("LIB_TEARDOWN_ID", _libRef.getLibId());
						vals.put("TEARDOWN", DBUtil.NULL_VALUE);
					}
					else
					{
						vals.put("LIB_TEARDOWN_ID", DBUtil.NULL_VALUE);
						vals.put("TEARDOWN", UtUtils.asClob(conn, _xml));
					}
					dbUtil.setRaiseError(true);

					int rowsMerged = dbUtil.executeUpdate(query, vals);
					// Zero merged rows throws, so whenever execution goes past this check, saved
					// is true.
					if (0 == rowsMerged)
					{
						throw new ObjectUpdateException();
					}

					saved = rowsMerged > 0;
	
					// Index and dirty flag are updated only after a successful merge, so a failed
					// save is retried next time.
					_savedIndexNo = index_no;
					_dirty = false;
				}
				catch (SQLException e)
				{
					Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
					throw new ObjectUpdateException(e);
				}
				finally
				{
					// The lock is released whether the merge succeeds or throws.
					Connections.getInstance().unlock(conn);
				}
			}
			return saved;
		}
		return true;
	}
}
