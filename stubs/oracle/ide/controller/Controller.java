/* Stand-in for the host IDE's action controller (written from this project's callers). */
package oracle.ide.controller;

import oracle.ide.Context;

/** Handles an IdeAction and decides its enabled state; each returns true when it dealt with the action. */
public interface Controller {
    boolean handleEvent(IdeAction action, Context context);

    boolean update(IdeAction action, Context context);
}
