/* Stand-in for the host IDE's exit command (written from this project's callers). */
package oracle.ide.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;

/** Exits the host (File > Exit, closing the main window) unless a shutdown hook vetoes. */
public final class ExitCommand {
    private static final List<ShutdownHook> s_hooks = new CopyOnWriteArrayList<ShutdownHook>();

    private ExitCommand() {
    }

    public static void addShutdownHook(ShutdownHook hook) {
        s_hooks.add(hook);
    }

    public static void removeShutdownHook(ShutdownHook hook) {
        s_hooks.remove(hook);
    }

    /** Asks every hook; if none vetoes, shuts them down, tells the IdeListeners, closes the window and exits. */
    public static boolean exit() {
        for (ShutdownHook hook : s_hooks) {
            if (!hook.canShutdown()) {
                return false;
            }
        }
        for (ShutdownHook hook : s_hooks) {
            hook.shutdown();
        }
        Ide.fireMainWindowClosing();
        IdeMainWindow window = Ide.getMainWindow();
        if (window != null) {
            window.dispose();
        }
        System.exit(0);
        return true;
    }
}
