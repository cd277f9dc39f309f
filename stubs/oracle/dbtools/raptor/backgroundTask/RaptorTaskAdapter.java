/* Stand-in for the host's background task listener adapter (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

/** A listener that ignores every event; subclasses override what they need. */
public class RaptorTaskAdapter implements RaptorTaskListener {
    public void taskFinished(RaptorTaskEvent event) {
    }

    public void taskFailed(RaptorTaskEvent event) {
    }

    public void taskCancelled(RaptorTaskEvent event) {
    }
}
