/* Stand-in for the host IDE's wait cursor (written from this project's callers). */
package oracle.ide;

import java.awt.Cursor;

/** show()/hide() pairs may nest; the main window shows the wait cursor while any is open. */
public class WaitCursor {
    private int _depth;

    public synchronized void show() {
        if (_depth++ == 0) {
            set(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    public synchronized void hide() {
        if (_depth > 0 && --_depth == 0) {
            set(Cursor.getDefaultCursor());
        }
    }

    private static void set(Cursor cursor) {
        IdeMainWindow window = Ide.getMainWindow();
        if (window != null) {
            window.setCursor(cursor);
        }
    }
}
