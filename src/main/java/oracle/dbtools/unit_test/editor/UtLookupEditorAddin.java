/*
 * Registers UtLookupEditor as the editor for lookup editor nodes, with its menu label taken from
 * the LOOKUP_EDITOR_MENU resource string.
 */
package oracle.dbtools.unit_test.editor;

import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.UtLookupEditorNode;
import oracle.ide.model.Element;
import oracle.ide.util.MenuSpec;

public class UtLookupEditorAddin extends UtEditorAddin {

	@Override
	public Class<UtLookupEditor> getEditorClass() {
		return UtLookupEditor.class;
	}

	@Override
	public MenuSpec getMenuSpecification() {
		return new MenuSpec(UtAddinArb.getString("LOOKUP_EDITOR_MENU"), null, null); //$NON-NLS-1$
	}

	@Override
	public float getEditorWeight(Element element) {
		// Returns 0.5 for a UtLookupEditorNode and NaN for any other element.
		return (element instanceof UtLookupEditorNode) ? 0.5F : Float.NaN;
	}

}
