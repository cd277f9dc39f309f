/* Stand-in for the host IDE's dockable window contract (written from this project's callers). */
package oracle.ide.docking;

import java.awt.Component;

import javax.swing.Icon;

import oracle.ide.layout.ViewId;

/** Something the DockStation can show as a tab in the main window's left dock. */
public interface Dockable {
    Component getGUI();

    String getTabName();

    Icon getTabIcon();

    ViewId getViewId();
}
