/*
 * Editor node for startup, teardown, validation and dynamic value query elements, with scope
 * "sqldev.unit_test".
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.dbtools.unit_test.UtAddin;

public class UtLibraryEditorNode extends UtEditorNode {
    public UtLibraryEditorNode(UtDefaultElement element) {
        super(element, "sqldev.unit_test");
    }

    public Icon getIcon() {
        return UtAddin.libEditorIcon;
    }
}
