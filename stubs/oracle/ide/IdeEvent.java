/* Stand-in for the host IDE's lifecycle event (written from this project's callers). */
package oracle.ide;

import java.util.EventObject;

/** Event passed to IdeListeners; the source is the Ide class. */
public class IdeEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public IdeEvent(Object source) {
        super(source);
    }
}
