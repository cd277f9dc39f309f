/* Stand-in for the host's code-editor plugin contract: something installed into a BasicEditorPane (written for this project's callers). */
package oracle.javatools.editor;

/** Told the pane it was installed into. */
public interface EditorPlugin {
    void install(BasicEditorPane pane);
}
