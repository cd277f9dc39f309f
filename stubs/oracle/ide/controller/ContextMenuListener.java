/* Stand-in for the host IDE's context menu listener (written from this project's callers). */
package oracle.ide.controller;

import oracle.ide.Context;

/** Fills a ContextMenu before it shows, and may take the default action (double click) on a context. */
public interface ContextMenuListener {
    void menuWillShow(ContextMenu menu);

    void menuWillHide(ContextMenu menu);

    boolean handleDefaultAction(Context context);
}
