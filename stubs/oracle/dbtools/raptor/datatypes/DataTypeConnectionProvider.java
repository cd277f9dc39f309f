/* Stand-in for the host IDE's supplier of the connections that data types use (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

/** Gives the connection that values are bound on and the one that supplies NLS settings. */
public interface DataTypeConnectionProvider<C extends Connection> {
    C getDataTypeConnection();

    /** The data-type connection, replaced first when it has been closed. */
    C getValidDataTypeConnection();

    C getNLSConnection();

    C getValidNLSConnection();
}
