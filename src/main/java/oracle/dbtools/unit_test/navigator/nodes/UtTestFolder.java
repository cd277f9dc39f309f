/*
 * Folder node for tests that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtTestFolder extends UtDefaultFolder {
    public UtTestFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
