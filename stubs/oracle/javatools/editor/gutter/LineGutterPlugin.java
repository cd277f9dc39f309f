/* Stand-in for the host's code-editor line-number gutter (written from this project's callers). */
package oracle.javatools.editor.gutter;

import oracle.javatools.editor.BasicEditorPane;
import oracle.javatools.editor.EditorPlugin;

/** Line numbers are not drawn by the stand-in pane; installing it changes nothing the code reads. */
public class LineGutterPlugin implements EditorPlugin {
    public LineGutterPlugin() {
    }

    public void install(BasicEditorPane pane) {
    }
}
