/* Stand-in for the host's background task listener (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

/** Told on the worker thread how a task ended. */
public interface RaptorTaskListener {
    void taskFinished(RaptorTaskEvent event);

    void taskFailed(RaptorTaskEvent event);

    void taskCancelled(RaptorTaskEvent event);
}
