/* Stand-in for the host's message dialogs: modal JOptionPane error/information/confirm boxes (written from this project's callers). */
package oracle.javatools.dialogs;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Every box is modal over parent and shown on the event thread, whichever thread asks. The help id is not shown. */
public class MessageDialog {
    private MessageDialog() {
    }

    public static void error(Component parent, String message, String title, String helpId) {
        show(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
    }

    public static void information(Component parent, String message, String title, String helpId) {
        show(parent, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
    }

    /** Yes/No; true for Yes. */
    public static boolean confirm(Component parent, String message, String title, String helpId) {
        return show(parent, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
            == JOptionPane.YES_OPTION;
    }

    /** As confirm; the flag (a default-answer hint) does not change the box here. */
    public static boolean confirm(Component parent, String message, String title, String helpId, boolean flag) {
        return confirm(parent, message, title, helpId);
    }

    /** Yes/No/Cancel: 1 for Yes, 0 for No, -1 for Cancel or closing the box. */
    public static int confirmOrCancel(Component parent, String message, String title, String helpId, boolean flag) {
        int answer = show(parent, message, title, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        return answer == JOptionPane.YES_OPTION ? 1 : answer == JOptionPane.NO_OPTION ? 0 : -1;
    }

    private static int show(Component parent, String message, String title, int options, int type) {
        AtomicInteger answer = new AtomicInteger(JOptionPane.CLOSED_OPTION);
        Runnable r = () -> {
            if (options == JOptionPane.DEFAULT_OPTION) {
                JOptionPane.showMessageDialog(parent, message, title, type);
                answer.set(JOptionPane.OK_OPTION);
            } else {
                answer.set(JOptionPane.showConfirmDialog(parent, message, title, options, type));
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException e) {
                throw new IllegalStateException(e.getCause());
            }
        }
        return answer.get();
    }
}
