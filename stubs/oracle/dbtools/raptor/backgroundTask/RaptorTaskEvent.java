/* Stand-in for the host's background task event (written from this project's callers). */
package oracle.dbtools.raptor.backgroundTask;

import java.util.EventObject;

/** Carries the descriptor (name, message) of the task that ended. */
public class RaptorTaskEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public RaptorTaskEvent(RaptorTaskDescriptor descriptor) {
        super(descriptor);
    }

    public RaptorTaskDescriptor getTaskDescriptor() {
        return (RaptorTaskDescriptor) getSource();
    }
}
