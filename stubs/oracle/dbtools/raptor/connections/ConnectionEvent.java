/* Stand-in for the host IDE's connection event (written from this project's callers). */
package oracle.dbtools.raptor.connections;

/** A change of a named connection: its (qualified) name, and its old name for a rename. */
public class ConnectionEvent {

    private final String connectionName;
    private final String oldName;

    public ConnectionEvent(String connectionName, String oldName) {
        this.connectionName = connectionName;
        this.oldName = oldName;
    }

    public String getConnectionName() {
        return connectionName;
    }

    public String getOldName() {
        return oldName;
    }
}
