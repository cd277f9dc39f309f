/*
 * Navigator element for a startup entry that passes its names and icon to the base element and
 * never allows children.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtStartupElement extends UtDefaultElement {
    public UtStartupElement(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
    
    public boolean mayHaveChildren() {
        return false;
    }
}
