/*
 * Leaf element for a dynamic value query; it opens in the library editor and never reports
 * children.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtDynamicValueQueryElement extends UtDefaultElement {
    public UtDynamicValueQueryElement(String name, String tip, Icon icon) {
        super(name, tip, icon);
    }

    @Override
    public boolean mayHaveChildren() {
        return false;
    }
}
