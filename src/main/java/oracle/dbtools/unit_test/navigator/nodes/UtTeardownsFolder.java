/*
 * Folder node for teardowns that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtTeardownsFolder extends UtDefaultFolder {
    public UtTeardownsFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
