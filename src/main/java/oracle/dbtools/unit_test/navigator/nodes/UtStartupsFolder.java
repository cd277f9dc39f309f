/*
 * Folder node for startups that passes its names and icon straight to the default folder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtStartupsFolder extends UtDefaultFolder {
    public UtStartupsFolder(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
