/* Stand-in for the host's code-editor document: a plain text document named after a file (written from this project's callers). */
package oracle.javatools.editor;

import javax.swing.text.PlainDocument;

/** The file name only tells the editor the kind of text (e.g. "foo.plsql"). */
public class BasicDocument extends PlainDocument {
    private static final long serialVersionUID = 1L;

    public BasicDocument(String fileName) {
    }
}
