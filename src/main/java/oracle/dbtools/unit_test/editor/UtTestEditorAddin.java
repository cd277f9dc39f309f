/*
 * Registers UtTestEditor as the editor for test editor nodes, with its menu label taken from the
 * EDITOR_MENU resource string.
 */
package oracle.dbtools.unit_test.editor;

import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.UtTestEditorNode;
import oracle.ide.model.Element;
import oracle.ide.util.MenuSpec;

public class UtTestEditorAddin extends UtEditorAddin {

	@Override
	public Class<UtTestEditor> getEditorClass() {
		return UtTestEditor.class;
	}

	@Override
	public MenuSpec getMenuSpecification() {
		return new MenuSpec(UtAddinArb.getString("EDITOR_MENU"), null, null); //$NON-NLS-1$
	}

	@Override
	public float getEditorWeight(Element element) {
		// Returns 0.5 for a UtTestEditorNode and NaN for any other element.
		return (element instanceof UtTestEditorNode) ? 0.5F : Float.NaN;
	}

}
