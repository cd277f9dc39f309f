/* Stand-in for the host IDE's toolbar: a non-floating JToolBar of icon buttons bound to actions (written from this project's callers). */
package oracle.ide.controls;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Timer;

import oracle.ide.view.View;

/** Buttons show the action's name beside its (blank) icon; the tooltip is the name unless the action has a description. */
public class Toolbar extends JToolBar {
    private static final long serialVersionUID = 1L;

    /** As the host does on idle, the shown toolbar asks its actions to update their state. */
    private final Timer _updater = new Timer(300, e -> View.updateToolbarActions(this));

    public Toolbar() {
        setFloatable(false);
        setRollover(true);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        _updater.start();
    }

    @Override
    public void removeNotify() {
        _updater.stop();
        super.removeNotify();
    }

    /** A toggle button whose selection follows the action's Action.SELECTED_KEY value. */
    public JToggleButton addToggleButton(Action action) {
        JToggleButton b = new JToggleButton(action);
        b.setFocusable(false);
        tooltip(b, action);
        add(b);
        return b;
    }

    @Override
    protected JButton createActionComponent(Action action) {
        JButton b = super.createActionComponent(action);
        b.setHideActionText(false);
        b.setHorizontalTextPosition(JButton.TRAILING);
        b.setVerticalTextPosition(JButton.CENTER);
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
