/* Stand-in for the host IDE's panel traversal veto: thrown by a page to stay on it (written from this project's callers). */
package oracle.ide.panels;

/** The message is shown to the user and the dialog stays on the page. */
public class TraversalException extends Exception {
    private static final long serialVersionUID = 1L;

    public TraversalException(String message) {
        super(message);
    }
}
