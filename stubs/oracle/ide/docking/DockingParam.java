/* Stand-in for the host IDE's docking placement (written from this project's callers). */
package oracle.ide.docking;

/** Where to dock: tabbed with another dockable, or next to one (neither is kept, the dock is one tab area). */
public class DockingParam {
    public void setTabbedWith(Dockable dockable) {
    }

    public void setPosition(Dockable relativeTo, int side, int offset) {
    }
}
