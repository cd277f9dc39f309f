/*
 * Editor node for lookup elements. Both labels read the LOOKUP_EDITOR_TAB text, a space, then
 * category "/" datatype, for example "<tab text> Cat/NUMBER". It casts its element to
 * UtLookupNode, so it must wrap one.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.UtAddinArb;

public class UtLookupEditorNode extends UtEditorNode {

    @Override
    public String getLongLabel() {
        return UtAddinArb.getString("LOOKUP_EDITOR_TAB") + " " + ((UtLookupNode) getElement()).getCategory() + "/" + ((UtLookupNode) getElement()).getDatatype();
    }

    @Override
    public String getShortLabel() {
        return UtAddinArb.getString("LOOKUP_EDITOR_TAB") + " " + ((UtLookupNode) getElement()).getCategory() + "/" + ((UtLookupNode) getElement()).getDatatype();
    }

    public UtLookupEditorNode(UtDefaultElement element) {
        super(element, "sqldev.unit_test");
    }

    public Icon getIcon() {
        return UtAddin.lookupEditorIcon;
    }

}
