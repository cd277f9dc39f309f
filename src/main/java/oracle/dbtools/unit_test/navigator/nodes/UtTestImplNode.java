/*
 * Navigator element for a test implementation that keeps every behaviour of the base element.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtTestImplNode extends UtDefaultElement {
    public UtTestImplNode(String friendlyName, String realName, Icon image) {
        super(friendlyName, realName, image);
    }
}
