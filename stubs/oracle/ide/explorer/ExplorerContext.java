/* Stand-in for the host IDE's explorer context helper (written from this project's callers). */
package oracle.ide.explorer;

import oracle.ide.Context;

/** Reads the tree nodes a navigator window put into a Context. */
public final class ExplorerContext {
    /** Context property holding the selected TNode[] of a navigator tree. */
    public static final String TNODES = "ExplorerContext.TNODES";

    private ExplorerContext() {
    }

    /** The one selected tree node, or null when none or several are selected. */
    public static TNode getSingleTNode(Context context) {
        Object nodes = context == null ? null : context.getProperty(TNODES);
        if (nodes instanceof TNode[] && ((TNode[]) nodes).length == 1) {
            return ((TNode[]) nodes)[0];
        }
        return null;
    }
}
