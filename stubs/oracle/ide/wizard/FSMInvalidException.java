/* Stand-in for the host IDE's wizard state-machine error: the built machine is inconsistent (written from this project's callers). */
package oracle.ide.wizard;

/** Thrown by FSMBuilder.getFSM when a state or transition target is missing. */
public class FSMInvalidException extends Exception {
    private static final long serialVersionUID = 1L;

    public FSMInvalidException(String message) {
        super(message);
    }
}
