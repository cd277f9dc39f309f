/* Stand-in for the host IDE's editor addin: names an editor class and weighs which elements it edits (written from this project's callers). */
package oracle.ide.editor;

import oracle.ide.model.Element;
import oracle.ide.util.MenuSpec;

/** Registered with EditorManager.registerDynamic; the addin with the lowest non-NaN weight for a node wins. */
public abstract class EditorAddin {
    public EditorAddin() {
    }

    public abstract Class<? extends Editor> getEditorClass();

    /** NaN means "cannot edit this element". */
    public abstract float getEditorWeight(Element element);

    public MenuSpec getMenuSpecification() {
        return null;
    }

    /** Host attributes of this editor kind; none by default. */
    public Object getAttribute(Object key) {
        return null;
    }
}
