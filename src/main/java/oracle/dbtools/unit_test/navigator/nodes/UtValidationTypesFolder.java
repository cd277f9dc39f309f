/*
 * Folder node for validation types that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtValidationTypesFolder extends UtDefaultFolder {
    public UtValidationTypesFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
