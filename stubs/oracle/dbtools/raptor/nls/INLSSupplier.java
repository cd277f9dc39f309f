/* Stand-in for the host IDE's supplier of per-connection NLS settings (written from this project's callers). */
package oracle.dbtools.raptor.nls;

import java.sql.Connection;

/** Gives the NLS provider of a connection, or of a named connection. */
public interface INLSSupplier {
    NLSProvider getNLSProvider(Connection conn);

    NLSProvider getNLSProvider(String connectionName);
}
