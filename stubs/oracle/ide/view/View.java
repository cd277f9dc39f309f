/* Stand-in for the host IDE's view: a GUI component with a toolbar, a context and a controller (written from this project's callers). */
package oracle.ide.view;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.docking.Dockable;
import oracle.ide.layout.ViewId;

/** Base of navigator windows and editor panels; a docked view shows its GUI in the main window. */
public abstract class View implements Dockable {
    private ViewId _viewId;

    public abstract Component getGUI();

    /** The view's toolbar, or null. */
    public Toolbar getToolbar() {
        return null;
    }

    /** Controller for actions fired while this view is active, or null. */
    public Controller getController() {
        return null;
    }

    /** The context of this view; views with a selection override this to fill it in. */
    public Context getContext() {
        return new Context(this);
    }

    public String getTitleName() {
        return getClass().getSimpleName();
    }

    public String getTabName() {
        return getTitleName();
    }

    public Icon getTabIcon() {
        return null;
    }

    public ViewId getViewId() {
        return _viewId;
    }

    public void setViewId(ViewId viewId) {
        _viewId = viewId;
    }

    /** Asks every IdeAction on the toolbar's buttons to update its enabled/selected state. */
    public static void updateToolbarActions(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        for (Component c : toolbar.getComponents()) {
            if (c instanceof AbstractButton) {
                Action a = ((AbstractButton) c).getAction();
                if (a instanceof IdeAction) {
                    ((IdeAction) a).updateAction();
                }
            }
        }
    }
}
