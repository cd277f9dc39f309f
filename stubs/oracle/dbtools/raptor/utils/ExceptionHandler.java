/* Stand-in for the host's error reporter: logs an exception and shows it in an error dialog
   (only logs when there is no display) (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import java.awt.GraphicsEnvironment;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class ExceptionHandler {

    /** Logs t and, when a display exists, shows its message in an error dialog (queued on the EDT, never blocks the caller). */
    public static void handleException(Throwable t) {
        if (t == null) {
            return;
        }
        Logger.getLogger(ExceptionHandler.class.getName()).log(Level.SEVERE, String.valueOf(t.getMessage()), t);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        final String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE));
    }
}
