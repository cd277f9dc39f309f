/* Stand-in for the host IDE's navigator manager (written from this project's callers). */
package oracle.ide.navigator;

/** Owns one navigator window. */
public abstract class NavigatorManager {
    private static NavigatorManager s_workspaceManager;

    /** The manager's window, or null when it has none. */
    public abstract NavigatorWindow getNavigatorWindow();

    /** Makes the manager the one of the main (workspace) navigator. */
    public static void setWorkspaceNavigatorManager(NavigatorManager manager) {
        s_workspaceManager = manager;
    }
}
