/* Stand-in for the host IDE's editor base class: a view shown in a tab of the main window, bound to a Context (written from this project's callers). */
package oracle.ide.editor;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.Context;
import oracle.ide.view.View;

/** Base of every editor; EditorManager creates it, sets its context, opens it and puts getGUI() in a tab. */
public abstract class Editor extends View {
    private Context _context;
    private final Map<String, Object> _attributes = new HashMap<String, Object>();

    public Editor() {
    }

    /** Called once after the context is set, before the GUI is placed in a tab. */
    public void open() {
    }

    /** Called when the editor's tab is closed. */
    public void close() {
    }

    /** Called each time the editor's tab is brought to the front. */
    public void editorShown() {
    }

    public Context getContext() {
        return _context;
    }

    public void setContext(Context context) {
        _context = context;
    }

    /** Hints to the host, e.g. "scrollable" = FALSE: the GUI is not wrapped in a scroll pane. */
    public void setEditorAttribute(String key, Object value) {
        _attributes.put(key, value);
    }

    public Object getEditorAttribute(String key) {
        return _attributes.get(key);
    }
}
