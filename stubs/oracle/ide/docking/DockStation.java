/* Stand-in for the host IDE's dock station (written from this project's callers). */
package oracle.ide.docking;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.layout.ViewId;
import oracle.ide.view.View;

/** Keeps the docked windows and shows each as a tab of the main window's left dock. */
public class DockStation {
    private static final DockStation INSTANCE = new DockStation();
    private final List<Dockable> _docked = new ArrayList<Dockable>();

    public static DockStation getDockStation() {
        return INSTANCE;
    }

    /** Docks the window (once) and brings its tab to the front; headless it is only recorded. */
    public synchronized void dock(Dockable dockable, DockingParam param) {
        if (!_docked.contains(dockable)) {
            _docked.add(dockable);
        }
        IdeMainWindow window = Ide.getMainWindow();
        if (window == null) {
            return;
        }
        JTabbedPane dock = window.getDockPane();
        Component gui = dockable.getGUI();
        int index = dock.indexOfComponent(gui);
        if (index < 0) {
            dock.addTab(dockable.getTabName(), dockable.getTabIcon(), gui);
            index = dock.indexOfComponent(gui);
        }
        dock.setSelectedIndex(index);
        activated(gui);
    }

    /** The docked window with this id, or null. */
    public synchronized Dockable findDockable(ViewId id) {
        if (id == null) {
            return null;
        }
        for (Dockable d : _docked) {
            if (id.equals(d.getViewId())) {
                return d;
            }
        }
        return null;
    }

    /** Called when a dock tab is selected: its view becomes the active view. */
    public synchronized void activated(Component gui) {
        for (Dockable d : _docked) {
            if (d.getGUI() == gui && d instanceof View) {
                Ide.setActiveView((View) d);
            }
        }
    }
}
