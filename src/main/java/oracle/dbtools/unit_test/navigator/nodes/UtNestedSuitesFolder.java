/*
 * Folder node in the navigator tree that holds the ID of a suite, given once at construction and
 * only readable afterwards.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtNestedSuitesFolder extends UtDefaultFolder {
	private String _suiteId;

	public UtNestedSuitesFolder(String friendlyName, String realName, Icon primaryIcon, String suiteId) {
		super(friendlyName, realName, primaryIcon);
		_suiteId = suiteId;
	}

	public String getSuiteId() {
		return _suiteId;
	}
}
