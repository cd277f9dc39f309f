/* Stand-in for the host IDE's navigator constants and menu helpers (written from this project's callers). */
package oracle.ide.navigator;

import oracle.ide.controller.ContextMenu;

/** Helpers for navigator context menus. */
public final class NavigatorConstants {

    private NavigatorConstants() {
    }

    /**
     * Removes the host's "New" item from a navigator context menu. This host puts no such item
     * into the menu, so there is nothing to remove.
     */
    public static void removeNewMenuItem(ContextMenu menu) {
    }
}
