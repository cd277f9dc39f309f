/* Stand-in for the host's background task descriptor (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Name, current message and listeners of one task. */
public class RaptorTaskDescriptor {
    private final String _name;
    private volatile String _message;
    private final List<RaptorTaskListener> _listeners = new CopyOnWriteArrayList<RaptorTaskListener>();

    RaptorTaskDescriptor(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    /** The message the task set (on failure, the error's if it set none); may be null. */
    public String getMessage() {
        return _message;
    }

    void setMessage(String message) {
        _message = message;
    }

    public void addListener(RaptorTaskListener listener) {
        _listeners.add(listener);
    }

    List<RaptorTaskListener> getListeners() {
        return _listeners;
    }
}
