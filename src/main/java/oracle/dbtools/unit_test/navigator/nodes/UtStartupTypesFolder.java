/*
 * Folder node for startup types that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtStartupTypesFolder extends UtDefaultFolder {
    public UtStartupTypesFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
