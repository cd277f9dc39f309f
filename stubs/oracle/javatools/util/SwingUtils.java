/* Stand-in for the host's Swing helpers (written from this project's callers). */
package oracle.javatools.util;

import javax.swing.SwingUtilities;

/** dispatch runs the task on the event thread: now if already there, else queued. */
public class SwingUtils {
    private SwingUtils() {
    }

    public static void dispatch(Runnable task) {
        if (SwingUtilities.isEventDispatchThread()) {
            task.run();
        } else {
            SwingUtilities.invokeLater(task);
        }
    }
}
