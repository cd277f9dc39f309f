/* Stand-in for the host's reference to a database object picked in the navigator (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import java.net.URL;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.model.Element;
import oracle.javatools.db.DBException;

/** A database object: its connection, schema, type (FUNCTION, PROCEDURE, MEMBER ...), name, URL and node. */
public class DBObject {

    private final String connectionName;
    private final String schemaName;
    private final String objectType;
    private final String objectName;
    private final URL url;
    private final Element element;

    public DBObject(String connectionName, String schemaName, String objectType, String objectName, URL url,
                    Element element) {
        this.connectionName = connectionName;
        this.schemaName = schemaName;
        this.objectType = objectType;
        this.objectName = objectName;
        this.url = url;
        this.element = element;
    }

    public String getConnectionName() {
        return connectionName;
    }

    /** The shared connection of the object's named connection; null when it cannot be opened. */
    public Connection getConnection() {
        try {
            return Connections.getInstance().getConnection(connectionName);
        } catch (DBException e) {
            Logger.getLogger(DBObject.class.getName()).log(Level.WARNING, e.getMessage(), e);
            return null;
        }
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectName() {
        return objectName;
    }

    public URL getURL() {
        return url;
    }

    public Element getElement() {
        return element;
    }
}
