/* Stand-in for the host IDE's code-editor factory (written from this project's callers). */
package oracle.ide.ceditor.keymap;

import oracle.javatools.editor.BasicEditorPane;

/** Makes editor panes that are not tied to a file. */
public class EditorFactory {
    private EditorFactory() {
    }

    public static BasicEditorPane createStandaloneEditorPane() {
        return new BasicEditorPane();
    }
}
