/* Stand-in for the host IDE's settable data-type connection provider with change events (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.Connection;
import java.sql.SQLException;

/** Holds one connection (set at creation or later) and fires property changes for subclasses. */
public class LockableDataTypeConnectionProvider<C extends Connection> implements DataTypeConnectionProvider<C> {
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private C connection;

    /** Provider whose connection is set later, of the given connection class. */
    public LockableDataTypeConnectionProvider(Class<C> connectionClass) {
    }

    /** Provider over a given connection. */
    public LockableDataTypeConnectionProvider(C connection) {
        this.connection = connection;
    }

    public C getDataTypeConnection() {
        return peekDataTypeConnection();
    }

    /** The held connection, or null once it is closed. */
    public C getValidDataTypeConnection() {
        C c = peekDataTypeConnection();
        try {
            if (c != null && c.isClosed()) {
                return null;
            }
        } catch (SQLException e) {
            return null;
        }
        return c;
    }

    /** The held connection without any lookup. */
    public C peekDataTypeConnection() {
        return connection;
    }

    public void setDataTypeConnection(C connection) {
        this.connection = connection;
    }

    public C getNLSConnection() {
        return peekNLSConnection();
    }

    /** NLS settings come from the data-type connection unless a subclass says otherwise. */
    public C peekNLSConnection() {
        return peekDataTypeConnection();
    }

    public C getValidNLSConnection() {
        return getValidDataTypeConnection();
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener l) {
        changes.addPropertyChangeListener(property, l);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener l) {
        changes.removePropertyChangeListener(property, l);
    }

    protected void firePropertyChange(String property, Object oldValue, Object newValue) {
        changes.firePropertyChange(property, oldValue, newValue);
    }
}
