/* Stand-in for the host's background task run modes (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

/** How a task shows its progress: optionally in a modal dialog, or in the status line. Both run on the worker thread. */
public enum IRaptorTaskRunMode {
    MODAL_OPTIONAL,
    IDE_STATUSBAR
}
