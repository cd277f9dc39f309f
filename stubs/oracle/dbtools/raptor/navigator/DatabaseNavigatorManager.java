/* Stand-in for the host IDE's database (connections) navigator manager (written from this project's callers). */
package oracle.dbtools.raptor.navigator;

import oracle.ide.navigator.NavigatorManager;
import oracle.ide.navigator.NavigatorWindow;

/** The connections navigator. This host has none (its Connections view, ConnectionsView, is a plain view): its window is never open. */
public final class DatabaseNavigatorManager extends NavigatorManager {
    private static final DatabaseNavigatorManager INSTANCE = new DatabaseNavigatorManager();

    private DatabaseNavigatorManager() {
    }

    public static DatabaseNavigatorManager getInstance() {
        return INSTANCE;
    }

    /** Null: the stand-in host has no connections navigator window. */
    @Override
    public NavigatorWindow getNavigatorWindow() {
        return null;
    }
}
