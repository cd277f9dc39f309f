/* Stand-in for the host's background task (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Work run by RaptorTaskManager on its worker thread: doWork() computes the result; a
 * TaskException (or any exception) ends the task as failed. The descriptor's listeners are told
 * on the worker thread.
 */
public abstract class RaptorTask<T> {
    private final RaptorTaskDescriptor _descriptor;
    private volatile T _result;

    protected RaptorTask(String name, boolean cancellable, IRaptorTaskRunMode runMode) {
        _descriptor = new RaptorTaskDescriptor(name);
    }

    protected abstract T doWork() throws TaskException;

    public RaptorTaskDescriptor getDescriptor() {
        return _descriptor;
    }

    /** The message shown for the task and passed to listeners. */
    public void setMessage(String message) {
        _descriptor.setMessage(message);
    }

    public void setCancellable(boolean cancellable) {
    }

    public void setPausable(boolean pausable) {
    }

    /** What doWork returned (null before it finished or when it failed). */
    public T getResult() {
        return _result;
    }

    /** Runs doWork and tells the listeners how it ended. */
    final void run() {
        boolean ok;
        try {
            _result = doWork();
            ok = true;
        } catch (Throwable t) {
            ok = false;
            if (_descriptor.getMessage() == null) {
                Throwable c = t instanceof TaskException && t.getCause() != null ? t.getCause() : t;
                _descriptor.setMessage(c.getLocalizedMessage() != null ? c.getLocalizedMessage() : c.toString());
            }
            Logger.getLogger(RaptorTask.class.getName()).log(Level.FINE, "Task failed: " + _descriptor.getName(), t);
        }
        RaptorTaskEvent event = new RaptorTaskEvent(_descriptor);
        for (RaptorTaskListener l : _descriptor.getListeners()) {
            try {
                if (ok) {
                    l.taskFinished(event);
                } else {
                    l.taskFailed(event);
                }
            } catch (RuntimeException e) {
                Logger.getLogger(RaptorTask.class.getName()).log(Level.WARNING, "Task listener failed", e);
            }
        }
    }
}
