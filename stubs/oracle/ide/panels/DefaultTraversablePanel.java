/* Stand-in for the host IDE's wizard/preferences page: a JPanel told when it is entered and left (written from this project's callers). */
package oracle.ide.panels;

import javax.swing.JPanel;

/** A page; onExit may veto leaving by throwing, getExitTransition names the next wizard state. */
public class DefaultTraversablePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public DefaultTraversablePanel() {
    }

    public void onEntry(TraversableContext context) {
    }

    public void onExit(TraversableContext context) throws TraversalException {
    }

    /** Transition taken by Next; null means none (final page). */
    public Object getExitTransition() {
        return null;
    }

    /**
     * Ignored in this stub; the host keeps the help id for the page.
     */
    public void setHelpID(String helpID) {
    }
}
