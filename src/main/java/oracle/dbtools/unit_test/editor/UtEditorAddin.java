/*
 * Base editor add-in whose editors can't be duplicated, aren't reopened at startup and return
 * false for the restorable-from-url attribute; other attributes go to the superclass.
 */
package oracle.dbtools.unit_test.editor;

import oracle.ide.editor.EditorAddin;

public abstract class UtEditorAddin extends EditorAddin {
    public UtEditorAddin() {
        super();
    }

    @Override
    public Object getAttribute(Object key) {
        if ("restorable-from-url".equals(key)) {
            return Boolean.FALSE;
        }

        return super.getAttribute(key);
    }

    public boolean isDuplicable() {
        return false;
    }

    public boolean restoreAtStartup() {
        return false;
    }
}
