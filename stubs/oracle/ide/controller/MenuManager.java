/* Stand-in for the host IDE's menu lookup (written from this project's callers). */
package oracle.ide.controller;

import javax.swing.JMenu;

import oracle.ide.Ide;

/** Finds the top-level menus of the main menu bar by name ("File", "View", "Tools"). */
public final class MenuManager {
    private MenuManager() {
    }

    /** The top-level menu of that name, created at the end of the menu bar if it does not exist. */
    public static JMenu getJMenu(String name) {
        return Ide.getMenubar().getMenu(name);
    }
}
