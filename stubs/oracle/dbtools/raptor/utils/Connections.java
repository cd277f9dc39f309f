/* Stand-in for the host IDE's connection registry: the named connections of <ut.home>/connections.properties, opened on the stand-in database (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.raptor.connections.ConnectionEvent;
import oracle.dbtools.raptor.connections.ConnectionListener;
import oracle.javatools.db.DBException;
import oracle.javatools.db.ora.OracleDatabase;
import oracle.jdbc.StandInDatabase;
import oracle.jdeveloper.db.ConnectionException;

/**
 * Named connections. The file holds NAME.url (an H2 JDBC URL), NAME.user and NAME.password; a
 * connection is known by its plain NAME or its qualified name "IdeConnections#NAME". getConnection
 * gives the one shared connection of a name, getUniqueConnection a new one each time.
 */
public class Connections implements ConnectionResolver {

    /** The store of named connections. */
    public static final String STORE = "IdeConnections";

    private static Connections instance;

    private final Properties file = new Properties();
    private long loaded = Long.MIN_VALUE;
    private final Map<String, String> privates = new HashMap<>();
    private int privateCount;
    private final Map<String, Connection> shared = new HashMap<>();
    private final Map<Connection, String> names = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<Connection, ReentrantLock> locks = Collections.synchronizedMap(new WeakHashMap<>());
    private final List<ConnectionListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized Connections getInstance() {
        if (instance == null) {
            instance = new Connections();
        }
        return instance;
    }

    /** The key of a named connection in a store. */
    public static final class ConnectionKey {
        private final String qualifiedName;

        private ConnectionKey(String qualifiedName) {
            this.qualifiedName = qualifiedName;
        }

        public static ConnectionKey createConnectionKey(String store, String name) {
            return new ConnectionKey(store + "#" + name);
        }

        public String getQualifiedName() {
            return qualifiedName;
        }
    }

    /** The plain name of a (qualified) connection name. */
    public static String getDisplayName(String name) {
        return name != null && name.startsWith(STORE + "#") ? name.substring(STORE.length() + 1) : name;
    }

    /** The connections file, in the folder named by system property ut.home. */
    public static File getConnectionsFile() {
        String home = System.getProperty("ut.home", System.getProperty("user.home") + File.separator + ".ut-ide");
        return new File(home, "connections.properties");
    }

    /** The file's entries, read again when the file changed. */
    private synchronized Properties entries() {
        File f = getConnectionsFile();
        if (f.lastModified() != loaded) {
            file.clear();
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    file.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read " + f, e);
                }
            }
            loaded = f.lastModified();
        }
        return file;
    }

    /** The (plain) names of the named connections, in name order. */
    public synchronized String[] getConnNames() {
        List<String> result = new ArrayList<>();
        for (String key : entries().stringPropertyNames()) {
            if (key.endsWith(".url")) {
                result.add(key.substring(0, key.length() - 4));
            }
        }
        Collections.sort(result);
        return result.toArray(new String[0]);
    }

    /** Adds or replaces a named connection (url, user, password); saveConnections writes the file. */
    public synchronized void addConnection(String name, String url, String user, String password) {
        String plain = getDisplayName(name);
        boolean known = entries().containsKey(plain + ".url");
        file.setProperty(plain + ".url", url);
        file.setProperty(plain + ".user", user == null ? "" : user);
        file.setProperty(plain + ".password", password == null ? "" : password);
        fire(known ? ConnectionListener::connectionModified : ConnectionListener::connectionAdded,
            new ConnectionEvent(STORE + "#" + plain, null));
    }

    /** Writes the named connections to the file. */
    public synchronized void saveConnections() throws IOException {
        File f = getConnectionsFile();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            file.store(out, "Named connections: NAME.url, NAME.user, NAME.password");
        }
        loaded = f.lastModified();
    }

    /** Renames a named connection, writes the file and fires connectionRenamed (new and old qualified name). */
    public synchronized void renameConnection(String oldName, String newName) throws IOException {
        String from = getDisplayName(oldName);
        String to = getDisplayName(newName);
        for (String part : new String[] {".url", ".user", ".password"}) {
            file.setProperty(to + part, (String) entries().remove(from + part));
        }
        saveConnections();
        fire(ConnectionListener::connectionRenamed, new ConnectionEvent(STORE + "#" + to, STORE + "#" + from));
    }

    /** The plain name behind a plain, qualified or private name. */
    private synchronized String plainName(String name) {
        return getDisplayName(privates.getOrDefault(name, name));
    }

    /** ConnName (plain name), url, user, password, SavePassword of a connection; null if unknown. */
    public synchronized Properties getConnectionInfo(String name) {
        if (name == null) {
            return null;
        }
        String plain = plainName(name);
        String url = entries().getProperty(plain + ".url");
        if (url == null) {
            return null;
        }
        Properties info = new Properties();
        info.setProperty("ConnName", plain);
        info.setProperty("url", url);
        info.setProperty("user", file.getProperty(plain + ".user", ""));
        info.setProperty("password", file.getProperty(plain + ".password", ""));
        info.setProperty("SavePassword", "true");
        return info;
    }

    private synchronized Connection open(String name) throws SQLException {
        Properties info = getConnectionInfo(name);
        if (info == null) {
            throw new SQLException("Unknown connection: " + name, "08001");
        }
        Connection c = StandInDatabase.open(info.getProperty("url"), info.getProperty("user"),
            info.getProperty("password"));
        names.put(c, privates.containsKey(name) ? name : STORE + "#" + plainName(name));
        return c;
    }

    /** The shared connection of a name, opened when needed. */
    @Override
    public Connection getConnection(String name) throws DBException {
        boolean opened = false;
        Connection c;
        synchronized (this) {
            String key = privates.containsKey(name) ? name : STORE + "#" + plainName(name);
            c = shared.get(key);
            try {
                if (c == null || c.isClosed()) {
                    c = open(name);
                    shared.put(key, c);
                    opened = true;
                }
            } catch (SQLException e) {
                throw new DBException(e.getMessage(), e);
            }
        }
        if (opened) {
            fire(ConnectionListener::connectionOpened, new ConnectionEvent(getConnectionName(c), null));
        }
        return c;
    }

    /** A new physical connection of a name. */
    public Connection getUniqueConnection(String name) throws ConnectionException {
        try {
            return open(name);
        } catch (SQLException e) {
            throw new ConnectionException(e.getMessage(), e);
        }
    }

    /** The (qualified) name a connection was opened under; null for connections not handed out here. */
    public String getConnectionName(Connection c) {
        return c == null ? null : names.get(c);
    }

    /** A private name for a connection of its own to the named connection; closeConnection ends it. */
    public synchronized String createPrivateConnection(String name) {
        String privateName = STORE + "#" + plainName(name) + "#private" + (++privateCount);
        privates.put(privateName, name);
        return privateName;
    }

    public synchronized boolean isConnectionOpen(String name) {
        Connection c = shared.get(privates.containsKey(name) ? name : STORE + "#" + plainName(name));
        try {
            return c != null && !c.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Closes the shared connection of a name (and forgets a private name). */
    public void closeConnection(String name) {
        Connection c;
        synchronized (this) {
            String key = privates.containsKey(name) ? name : STORE + "#" + plainName(name);
            c = shared.remove(key);
            privates.remove(name);
        }
        if (c != null) {
            try {
                c.close();
            } catch (SQLException e) {
                // already gone
            }
            fire(ConnectionListener::connectionClosed, new ConnectionEvent(name, null));
        }
    }

    /** The database object of a named connection; null when no name is given (nothing chosen yet). */
    public Object getDatabase(String name) throws DBException {
        if (name == null || name.isEmpty()) {
            return null;
        }
        return new OracleDatabase(plainName(name), getConnection(name));
    }

    /** Takes the connection's re-entrant lock (waits for it); false only for a null connection. */
    public boolean lock(Connection c) {
        if (c == null) {
            return false;
        }
        locks.computeIfAbsent(c, k -> new ReentrantLock()).lock();
        return true;
    }

    /** Releases the lock if this thread holds it. */
    public void unlock(Connection c) {
        ReentrantLock lock = c == null ? null : locks.get(c);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    private void fire(BiConsumer<ConnectionListener, ConnectionEvent> call, ConnectionEvent event) {
        for (ConnectionListener listener : listeners) {
            call.accept(listener, event);
        }
    }
}
