/* Stand-in for the host IDE's dialog/wizard launcher: runs a dialog modally (written from this project's callers). */
package oracle.ide.dialogs;

import oracle.bali.ewt.dialog.JEWTDialog;

/** Shows a dialog modally and reports whether it was accepted (OK/Finish). */
public class WizardLauncher {
    private WizardLauncher() {
    }

    public static boolean runDialog(JEWTDialog dialog) {
        return dialog.runDialog();
    }
}
