/* Stand-in for the host IDE's connection listener (written from this project's callers). */
package oracle.dbtools.raptor.connections;

/** Told about named connections being added, removed, renamed, modified, opened and closed. */
public interface ConnectionListener {

    void connectionAdded(ConnectionEvent event);

    void connectionRemoved(ConnectionEvent event);

    void connectionRenamed(ConnectionEvent event);

    void connectionModified(ConnectionEvent event);

    void connectionOpened(ConnectionEvent event);

    void connectionClosed(ConnectionEvent event);
}
