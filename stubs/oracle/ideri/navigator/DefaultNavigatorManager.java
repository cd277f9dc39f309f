/* Stand-in for the host IDE's default navigator manager: filters, context menu listeners, the show action and the docked window (written from this project's callers). */
package oracle.ideri.navigator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.BaseRaptorFilter;
import oracle.ide.Context;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.docking.DockStation;
import oracle.ide.docking.DockingParam;
import oracle.ide.help.HelpInfo;
import oracle.ide.layout.ViewId;
import oracle.ide.model.Element;
import oracle.ide.model.Node;
import oracle.ide.navigator.NavigatorManager;
import oracle.ide.navigator.NavigatorWindow;

/**
 * Subclasses name the window (getDefaultName, getViewCategory), make it (createNavigatorWindow)
 * and the action that shows it (createShowNavigatorAction). initialize() makes that action show
 * the window in the main window's dock.
 */
public abstract class DefaultNavigatorManager extends NavigatorManager {
    private final Map<Class<?>, Class<? extends BaseRaptorFilter>> _filters = new HashMap<>();
    private final List<ContextMenuListener> _menuListeners = new ArrayList<>();
    private NavigatorWindow _window;
    private IdeAction _showAction;

    protected abstract IdeAction createShowNavigatorAction();

    protected abstract NavigatorWindow createNavigatorWindow();

    protected abstract String getDefaultName();

    protected abstract String getViewCategory();

    /** Children of elements of ownerType (or a subclass) are loaded by a new filterType. */
    public void registerFilter(Class<?> ownerType, Class<? extends BaseRaptorFilter> filterType, Object unused) {
        _filters.put(ownerType, filterType);
    }

    /** The listener fills the window's right-click menu. */
    public void addContextMenuListener(ContextMenuListener listener, Object unused) {
        _menuListeners.add(listener);
    }

    List<ContextMenuListener> getContextMenuListeners() {
        return _menuListeners;
    }

    Map<Class<?>, Class<? extends BaseRaptorFilter>> getFilters() {
        return _filters;
    }

    /** Hooks the show action up: invoking it docks and shows the window. */
    public void initialize() {
        getShowAction().addController(new Controller() {
            @Override
            public boolean handleEvent(IdeAction action, Context context) {
                showNavigatorWindow();
                return true;
            }

            @Override
            public boolean update(IdeAction action, Context context) {
                action.setEnabled(true);
                return true;
            }
        });
    }

    public synchronized IdeAction getShowAction() {
        if (_showAction == null) {
            _showAction = createShowNavigatorAction();
        }
        return _showAction;
    }

    /** Made on first request. */
    @Override
    public synchronized NavigatorWindow getNavigatorWindow() {
        if (_window == null) {
            _window = createNavigatorWindow();
        }
        return _window;
    }

    /** Docks the window in the main window (once) and brings it to the front. */
    public void showNavigatorWindow() {
        NavigatorWindow window = getNavigatorWindow();
        DockStation.getDockStation().dock(window, createNavigatorDockingParam());
    }

    protected DockingParam createNavigatorDockingParam() {
        return new DockingParam();
    }

    /** A window over root; showRoot: the root is a visible node; style is not used by this host. */
    protected NavigatorWindow createNavigatorWindow(Element root, boolean showRoot, int style) {
        Context context = Context.newIdeContext(root instanceof Node ? (Node) root : null);
        ViewId viewId = new ViewId(getViewCategory(), getDefaultName());
        DefaultNavigatorWindow window = createNavigatorWindow(context, viewId);
        window.setViewId(viewId);
        window.setManager(this, root, showRoot);
        return window;
    }

    protected DefaultNavigatorWindow createNavigatorWindow(Context context, ViewId viewId) {
        return new DefaultNavigatorWindow(context, viewId.getId());
    }

    /** Help topic of the window, or null. */
    public HelpInfo getHelpInfo() {
        return null;
    }
}
