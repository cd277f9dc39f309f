/* Stand-in for the host's background task manager (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;

/** Runs added tasks one after another on a worker thread; the main window's status line names the running one. */
public class RaptorTaskManager {
    private static final RaptorTaskManager INSTANCE = new RaptorTaskManager();

    private final ExecutorService _worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "RaptorTask worker");
        t.setDaemon(true);
        return t;
    });

    public static RaptorTaskManager getInstance() {
        return INSTANCE;
    }

    /** Queues the task; it runs after the tasks added before it. */
    public void addTask(RaptorTask<?> task) {
        _worker.execute(() -> {
            status(task.getDescriptor().getName());
            try {
                task.run();
            } finally {
                status(null);
            }
        });
    }

    private static void status(String text) {
        IdeMainWindow window = Ide.getMainWindow();
        if (window != null) {
            SwingUtilities.invokeLater(() -> window.setStatus(text));
        }
    }
}
