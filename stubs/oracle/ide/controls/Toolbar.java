/* Stand-in for the host IDE's toolbar: a non-floating JToolBar of icon buttons bound to actions (written from this project's callers). */
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/** Buttons show the action's icon; the tooltip is the action's name unless it has a description. */
public class Toolbar extends JToolBar {
    private static final long serialVersionUID = 1L;

    public Toolbar() {
        setFloatable(false);
        setRollover(true);
    }

    /** A toggle button whose selection follows the action's Action.SELECTED_KEY value. */
    public JToggleButton addToggleButton(Action action) {
        JToggleButton b = new JToggleButton(action);
        b.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        b.setFocusable(false);
        tooltip(b, action);
        add(b);
        return b;
    }

    @Override
    protected JButton createActionComponent(Action action) {
        JButton b = super.createActionComponent(action);
        b.setHideActionText(action.getValue(Action.SMALL_ICON) != null);
        b.setFocusable(false);
        tooltip(b, action);
        return b;
    }

    private static void tooltip(javax.swing.AbstractButton b, Action action) {
        if (action.getValue(Action.SHORT_DESCRIPTION) == null && action.getValue(Action.NAME) != null) {
            b.setToolTipText(String.valueOf(action.getValue(Action.NAME)));
        }
    }
}
