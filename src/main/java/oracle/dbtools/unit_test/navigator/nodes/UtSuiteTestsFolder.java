/*
 * Folder node for the tests of one suite that keeps the suite's ID, set in the constructor and
 * read back through a getter.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtSuiteTestsFolder extends UtDefaultFolder {
    private String _suiteId;
    
    public UtSuiteTestsFolder(String friendlyName, String realName, Icon image, String suiteId) {
        super(friendlyName, realName, image);
        _suiteId = suiteId;
    }
    
    public String getSuiteId() {
        return _suiteId;
    }
}
