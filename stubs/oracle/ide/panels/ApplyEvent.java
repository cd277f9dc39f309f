/* Stand-in for the host IDE's commit event passed to CommitListener (written from this project's callers). */
package oracle.ide.panels;

import java.util.EventObject;

/** Fired by a wizard or dialog when it is finished or cancelled. */
public class ApplyEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public ApplyEvent(Object source) {
        super(source);
    }
}
