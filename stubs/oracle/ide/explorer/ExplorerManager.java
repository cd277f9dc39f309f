/* Stand-in for the host IDE's structure-explorer manager (written from this project's callers). */
package oracle.ide.explorer;

import oracle.ide.layout.ViewId;

/** The host's structure explorer. This host has none, so there is no manager. */
public abstract class ExplorerManager {

    /** Null: the stand-in host runs no structure explorer. */
    public static ExplorerManager getExplorerManager() {
        return null;
    }

    /** The view id of the explorer's default window. */
    public abstract ViewId getDefaultViewId();
}
