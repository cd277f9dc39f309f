/* Stand-in for the host's connection resolver used by DBUtil (written from this project's callers). */
package oracle.dbtools.db;

import java.sql.Connection;

/** Finds a connection by its name (the Connections stand-in is one). */
public interface ConnectionResolver {

    Connection getConnection(String name) throws Exception;
}
