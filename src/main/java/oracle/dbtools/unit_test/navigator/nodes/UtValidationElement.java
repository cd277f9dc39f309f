/*
 * Navigator element for a validation entry that passes its names and icon to the base element and
 * always reports no children.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtValidationElement extends UtDefaultElement {
    public UtValidationElement(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
    
    public boolean mayHaveChildren() {
        return false;
    }
}
