/*
 * Registers UtSuiteEditor as the editor for suite editor nodes, with its menu label taken from the
 * EDITOR_MENU resource string.
 */
package oracle.dbtools.unit_test.editor;

import oracle.dbtools.unit_test.UtAddinArb;
import oracle.dbtools.unit_test.navigator.nodes.UtSuiteEditorNode;
import oracle.ide.model.Element;
import oracle.ide.util.MenuSpec;

public class UtSuiteEditorAddin extends UtEditorAddin {

	@Override
	public Class<UtSuiteEditor> getEditorClass() {
		return UtSuiteEditor.class;
	}

	@Override
	public MenuSpec getMenuSpecification() {
		return new MenuSpec(UtAddinArb.getString("EDITOR_MENU"), null, null); //$NON-NLS-1$
	}

	@Override
	public float getEditorWeight(Element element) {
		// Returns 0.5 for a UtSuiteEditorNode and NaN for any other element.
		return (element instanceof UtSuiteEditorNode) ? 0.5F : Float.NaN;
	}

}
