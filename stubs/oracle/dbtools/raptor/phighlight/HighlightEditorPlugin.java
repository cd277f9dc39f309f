/* Stand-in for the host's SQL syntax-highlighting plugin (written from this project's callers). */
package oracle.dbtools.raptor.phighlight;

import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorPlugin;

/** The stand-in pane shows plain text; installing it changes nothing the code reads. */
public class HighlightEditorPlugin implements EditorPlugin {
    public HighlightEditorPlugin() {
    }

    public void install(BasicEditorPane pane) {
    }
}
