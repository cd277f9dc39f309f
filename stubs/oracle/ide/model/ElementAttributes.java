/* Stand-in for the host IDE's element attribute flags (written from this project's callers). */
package oracle.ide.model;

/** Attribute flags of model elements. */
public class ElementAttributes extends Attributes {
    /** The element's selection becomes the selection of its container view. */
    public static final int SELECTION_CONTAINER = 1;
    /** The element's editor may be closed. */
    public static final int CLOSEABLE = 2;
}
