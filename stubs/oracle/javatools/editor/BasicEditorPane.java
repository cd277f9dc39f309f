/* Stand-in for the host's code-editor pane: a plain-text JEditorPane in a monospaced font that takes plugins (written from this project's callers). */
package oracle.javatools.editor;

import java.awt.Font;

import javax.swing.JEditorPane;

/** Code text pane; installPlugin hands the pane to each plugin. */
public class BasicEditorPane extends JEditorPane {
    private static final long serialVersionUID = 1L;

    public BasicEditorPane() {
        setContentType("text/plain");
        setDocument(new BasicDocument("untitled.txt"));
        setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
    }

    public void installPlugin(EditorPlugin plugin) {
        plugin.install(this);
    }
}
