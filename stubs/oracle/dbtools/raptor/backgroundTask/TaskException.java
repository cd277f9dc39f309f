/* Stand-in for the host's background task failure (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

/** Thrown by RaptorTask.doWork to end the task as failed. */
public class TaskException extends Exception {
    private static final long serialVersionUID = 1L;

    public TaskException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
