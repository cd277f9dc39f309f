/* Stand-in for the host IDE's command action (written from this project's callers). */
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import oracle.ide.Context;
import oracle.ide.view.View;

/**
 * A Swing Action bound to a command id. get() returns the one shared action of a command id;
 * newLocalAction() gives a private copy (e.g. for one editor). Firing it builds the context and
 * asks the controllers, latest added first, to handle it; update() asks them to set its state.
 */
public class IdeAction extends AbstractAction {
    private static final long serialVersionUID = 1L;
    private static final Map<Integer, IdeAction> s_actions = new HashMap<Integer, IdeAction>();

    private final int _cmdId;
    private final String _category;
    private final Object _owner;
    private final List<Controller> _controllers = new CopyOnWriteArrayList<Controller>();

    protected IdeAction(int cmdId, String name, String category, Integer mnemonic, Icon icon,
                        boolean enabled, Object owner) {
        super(name, icon);
        _cmdId = cmdId;
        _category = category;
        _owner = owner;
        if (mnemonic != null) {
            putValue(MNEMONIC_KEY, mnemonic);
        }
        setEnabled(enabled);
    }

    public static IdeAction get(int cmdId, String name, Integer mnemonic) {
        return get(cmdId, null, name, null, mnemonic, null, null, true);
    }

    /** The shared action of cmdId, created with these values on first request. */
    public static synchronized IdeAction get(int cmdId, String cmdClass, String name, String category,
                                             Integer mnemonic, Icon icon, Object data, boolean enabled) {
        IdeAction action = s_actions.get(Integer.valueOf(cmdId));
        if (action == null) {
            action = new IdeAction(cmdId, name, category, mnemonic, icon, enabled, null);
            s_actions.put(Integer.valueOf(cmdId), action);
        }
        return action;
    }

    /** As above, with an accessible name for the action. */
    public static IdeAction get(int cmdId, String cmdClass, String name, String category, Integer mnemonic,
                                Icon icon, String accessibleName, Object data, boolean enabled) {
        IdeAction action = get(cmdId, cmdClass, name, category, mnemonic, icon, data, enabled);
        if (accessibleName != null && accessibleName.length() > 0) {
            action.putValue(LONG_DESCRIPTION, accessibleName);
        }
        return action;
    }

    /** A copy with the same command, name and icon but its own controllers, owned by owner (e.g. an editor). */
    public IdeAction newLocalAction(Object owner) {
        return new IdeAction(_cmdId, (String) getValue(NAME), _category,
                             (Integer) getValue(MNEMONIC_KEY), (Icon) getValue(SMALL_ICON),
                             isEnabled(), owner);
    }

    public int getCommandId() {
        return _cmdId;
    }

    public void addController(Controller controller) {
        if (controller != null && !_controllers.contains(controller)) {
            _controllers.add(controller);
        }
    }

    public void removeController(Controller controller) {
        _controllers.remove(controller);
    }

    public void setName(String name) {
        putValue(NAME, name);
    }

    /** Selected state of a toggle action. */
    public void setState(boolean state) {
        putValue(SELECTED_KEY, Boolean.valueOf(state));
    }

    public void putValueDirectly(String key, Object value) {
        putValue(key, value);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        performAction();
    }

    /** Fires the action in the current context (its owner view's, else the active view's). */
    public boolean performAction() {
        return performAction(currentContext());
    }

    /** Dispatches to the controllers (latest first), then to the context view's controller; then updates. */
    public boolean performAction(Context context) {
        boolean handled = false;
        for (int i = _controllers.size() - 1; i >= 0 && !handled; i--) {
            handled = _controllers.get(i).handleEvent(this, context);
        }
        if (!handled && context.getView() != null && context.getView().getController() != null) {
            handled = context.getView().getController().handleEvent(this, context);
        }
        updateAction(context);
        return handled;
    }

    /** Updates the state for the current context. */
    public boolean updateAction() {
        return updateAction(currentContext());
    }

    /** Asks the controllers (latest first) to update this action; true when one did. */
    public boolean updateAction(Context context) {
        for (int i = _controllers.size() - 1; i >= 0; i--) {
            if (_controllers.get(i).update(this, context)) {
                return true;
            }
        }
        return false;
    }

    private Context currentContext() {
        if (_owner instanceof View) {
            return ((View) _owner).getContext();
        }
        return Context.newIdeContext();
    }
}
