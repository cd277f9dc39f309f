/*
 * Navigator element for a teardown entry that passes its names and icon to the base element and
 * never allows children.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtTeardownElement extends UtDefaultElement {
    public UtTeardownElement(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
    
    public boolean mayHaveChildren() {
        return false;
    }
}
