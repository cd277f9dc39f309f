/* Stand-in for the host IDE's model node: a located, observable, openable element (written from this project's callers). */
package oracle.ide.model;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the model objects: has a URL, observers, an open state (open() runs openImpl once,
 * close() runs closeImpl) and a dirty flag. Its data is itself.
 */
public class Node implements Element, Subject, Locatable, Dirtyable {
    private final List<Observer> _observers = new CopyOnWriteArrayList<>();
    private URL _url;
    private Attributes _attributes;
    private volatile boolean _open;
    private boolean _dirty;

    @Override
    public Object getData() {
        return this;
    }

    /** The last part of the URL path, or "" without a URL. */
    @Override
    public String getShortLabel() {
        if (_url == null) {
            return "";
        }
        String path = _url.getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public String toString() {
        return getShortLabel();
    }

    @Override
    public URL getURL() {
        return _url;
    }

    public void setURL(URL url) {
        _url = url;
    }

    public Attributes getAttributes() {
        if (_attributes == null) {
            _attributes = new ElementAttributes();
        }
        return _attributes;
    }

    public boolean isOpen() {
        return _open;
    }

    public void open() throws IOException {
        if (!_open) {
            _open = true;
            openImpl();
        }
    }

    /** Opens the node, logging a failure instead of throwing it. */
    public void ensureOpen() {
        try {
            open();
        } catch (IOException ex) {
            Logger.getLogger(Node.class.getName()).log(Level.WARNING, ex.getMessage(), ex);
        }
    }

    public void close() throws IOException {
        if (_open) {
            _open = false;
            closeImpl();
        }
    }

    protected void openImpl() throws IOException {
    }

    protected void closeImpl() throws IOException {
    }

    @Override
    public boolean isDirty() {
        return _dirty;
    }

    @Override
    public void markDirty(boolean dirty) {
        _dirty = dirty;
    }

    @Override
    public void attach(Observer observer) {
        if (!_observers.contains(observer)) {
            _observers.add(observer);
        }
    }

    @Override
    public void detach(Observer observer) {
        _observers.remove(observer);
    }

    @Override
    public void notifyObservers(Object source, UpdateMessage message) {
        for (Observer observer : _observers) {
            observer.update(source, message);
        }
    }
}
