/* Stand-in for the host IDE's navigator manager (written from this project's callers). */
package oracle.ide.navigator;

/** Owns one navigator window. */
public abstract class NavigatorManager {
    private static NavigatorManager workspaceNavigatorManager;

    /** The manager's window, or null when it has none. */
    public abstract NavigatorWindow getNavigatorWindow();

    /** Makes the manager the one of the main (workspace) navigator. */
    public static void setWorkspaceNavigatorManager(NavigatorManager manager) {
        workspaceNavigatorManager = manager;
    }

    /** The manager of the main (workspace) navigator, or null when none is set. */
    public static NavigatorManager getWorkspaceNavigatorManager() {
        return workspaceNavigatorManager;
    }
}
