/*
 * Identity of a library item: an id plus a display name, and equality compares both. A null id is
 * replaced by a random UUID, so a new item has an id before its first save.
 */
package oracle.dbtools.unit_test.testObjects;

import java.util.UUID;

/**
 * Class that represents the identity reference
 * to a test library item.
 */
public class UtLibraryRef {
	
	private String _libId;
	private String _name;
	
	public UtLibraryRef(String libId, String name) {
		if (null == libId) {
			_libId = UUID.randomUUID().toString();
		} else {
			_libId = libId;
		}
		
		_name = name;
	}
	
	public void setLibId(String libId) {
		_libId = libId;
	}
	
	public String getLibId() {
		return _libId;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equal only when both id and name match, so a renamed item no longer equals a ref holding
		// its old name.
		boolean retval = obj != null && obj instanceof UtLibraryRef;
		if (retval) {
			UtLibraryRef libRef = (UtLibraryRef)obj;
			retval = _libId.equals(libRef._libId) && _name.equals(libRef._name);
		}
		
		return retval;
	}
}
