/* Stand-in for the host IDE's open-editor request: the context to open plus flags (written from this project's callers). */
package oracle.ide.editor;

import oracle.ide.Context;

/** What EditorManager.openEditor opens: the context's node, in a tab. */
public class OpenEditorOptions {
    private final Context _context;

    public OpenEditorOptions(Context context) {
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * The flags are ignored in this stub, unlike the host IDE, which applies them when it opens
     * the editor.
     */
    public void setFlags(int flags) {
    }
}
