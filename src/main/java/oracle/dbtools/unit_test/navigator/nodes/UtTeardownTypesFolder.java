/*
 * Folder node for teardown types that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtTeardownTypesFolder extends UtDefaultFolder {
    public UtTeardownTypesFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
