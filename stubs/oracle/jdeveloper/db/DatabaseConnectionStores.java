/* Stand-in for the host IDE's connection stores (written from this project's callers). */
package oracle.jdeveloper.db;

import java.io.IOException;

import oracle.dbtools.raptor.utils.Connections;

/** The one store of named connections, the connections file. */
public final class DatabaseConnectionStores {

    private static final DatabaseConnectionStores INSTANCE = new DatabaseConnectionStores();

    private DatabaseConnectionStores() {
    }

    public static DatabaseConnectionStores getInstance() {
        return INSTANCE;
    }

    public Store getStore(String name) {
        return new Store();
    }

    /** A store: saveConnections writes the connections file. */
    public static final class Store {
        public void saveConnections() throws IOException {
            Connections.getInstance().saveConnections();
        }
    }
}
