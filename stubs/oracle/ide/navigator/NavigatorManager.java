/* Stand-in for the host IDE's navigator manager (written from this project's callers). */
package oracle.ide.navigator;

/** Owns one navigator window. */
public abstract class NavigatorManager {
    /** The manager's window, or null when it has none. */
    public abstract NavigatorWindow getNavigatorWindow();

    /** Makes the manager the one of the main (workspace) navigator (nothing here asks for it, so it is not kept). */
    public static void setWorkspaceNavigatorManager(NavigatorManager manager) {
    }
}
