/* Stand-in for the host IDE's key binding options (written from this project's callers). */
package oracle.ide.keyboard;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** The active key binding contexts; listeners hear when the set of bindings changed. */
public class KeyStrokeOptions {
    private final Set<KeyStrokeContext> _contexts = new LinkedHashSet<KeyStrokeContext>();
    private final List<ChangeListener> _listeners = new CopyOnWriteArrayList<ChangeListener>();
    private static final KeyStrokeMap EMPTY = new KeyStrokeMap();

    public synchronized void addContext(KeyStrokeContext context) {
        _contexts.add(context);
    }

    public synchronized void removeContext(KeyStrokeContext context) {
        _contexts.remove(context);
    }

    /** Applies contexts added or removed since the last call: tells the change listeners. */
    public void solvePostponedMaps() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener l : _listeners) {
            l.stateChanged(event);
        }
    }

    /** The bindings of an active context (empty for a context not added). */
    public synchronized KeyStrokeMap getLocalKeyMap(KeyStrokeContext context) {
        return _contexts.contains(context) ? context.getKeyMap() : EMPTY;
    }

    public void addChangeListener(ChangeListener listener) {
        _listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        _listeners.remove(listener);
    }
}
