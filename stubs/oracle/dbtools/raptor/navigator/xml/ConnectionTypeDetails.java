/* Stand-in for the host IDE's per-connection-type details (written from this project's callers). */
package oracle.dbtools.raptor.navigator.xml;

import java.sql.Connection;

import oracle.dbtools.raptor.nls.DefaultNLSProvider;

/** What a kind of connection provides; the stand-in database is one kind. */
public final class ConnectionTypeDetails {
    private static final ConnectionTypeDetails INSTANCE = new ConnectionTypeDetails();

    private ConnectionTypeDetails() {
    }

    /** The details of the connection's type (the type name is not needed: there is one). */
    public static ConnectionTypeDetails getTypeDetails(String type, Connection conn) {
        return INSTANCE;
    }

    /** The NLS (formatting) provider for the connection. */
    public DefaultNLSProvider getNLSProvider(Connection conn) {
        return new DefaultNLSProvider(conn);
    }
}
