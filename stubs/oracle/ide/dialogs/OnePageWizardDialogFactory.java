/* Stand-in for the host IDE's one-page dialog factory: wraps a panel in a modal OK/Cancel dialog (written from this project's callers). */
package oracle.ide.dialogs;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.ide.Ide;

/** buttons is a mask of JEWTDialog.BUTTON_* (3 = OK and Cancel). */
public class OnePageWizardDialogFactory {
    private OnePageWizardDialogFactory() {
    }

    /** Shows content in an OK/Cancel dialog; true when closed with OK. */
    public static boolean runDialog(Component content, Component focus, String title) {
        return runDialog(content, focus, title, JEWTDialog.BUTTON_OK | JEWTDialog.BUTTON_CANCEL);
    }

    public static boolean runDialog(Component content, Component focus, String title, int buttons) {
        return createJEWTDialog(content, focus, title, buttons).runDialog();
    }

    /** A dialog over the main window holding content, with focus given to focus. */
    public static JEWTDialog createJEWTDialog(Component content, Component focus, String title, int buttons) {
        return createJEWTDialog(null, content, focus, title, buttons);
    }

    /** As above, owned by the window of parent (the main window when parent is null). */
    public static JEWTDialog createJEWTDialog(Component parent, Component content, Component focus,
                                              String title, int buttons) {
        JEWTDialog dialog = new JEWTDialog(ownerOf(parent), content, title, buttons);
        dialog.setInitialFocus(focus);
        return dialog;
    }

    static Window ownerOf(Component parent) {
        Component c = parent != null ? parent : Ide.getMainWindow();
        if (c == null) {
            return null;
        }
        return c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
    }
}
