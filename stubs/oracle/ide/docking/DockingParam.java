/* Stand-in for the host IDE's docking placement (written from this project's callers). */
package oracle.ide.docking;

/** Where to dock: tabbed with another dockable, or next to one (side and distance are kept, the dock is one tab area). */
public class DockingParam {
    private Dockable _tabbedWith;
    private Dockable _relativeTo;
    private int _side;
    private int _offset;

    public void setTabbedWith(Dockable dockable) {
        _tabbedWith = dockable;
    }

    public void setPosition(Dockable relativeTo, int side, int offset) {
        _relativeTo = relativeTo;
        _side = side;
        _offset = offset;
    }
}
