/* Stand-in for the host's connection-store helper (written from this project's callers). */
package oracle.dbtools.raptor.standalone.connection;

import java.util.Properties;

import oracle.dbtools.raptor.utils.Connections;
import oracle.jdbc.StandInDatabase;

/** Adds named connections to the store. */
public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    /**
     * Adds (or replaces) a named connection from its properties: user, password, and url or
     * customUrl (stored as the stand-in database's URL). The store name is ignored (there is one
     * store); saveConnections writes it.
     */
    public static void addConnToStore(String name, Properties info, String store) {
        String url = StandInDatabase.h2Url(info.getProperty("url", info.getProperty("customUrl")));
        Connections.getInstance().addConnection(name, url, info.getProperty("user"), info.getProperty("password"));
    }
}
