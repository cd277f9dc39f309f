/* Stand-in for the host IDE's connection node; the project only uses its exception wrapper (written from this project's callers). */
package oracle.dbtools.raptor.navigator;

/** A navigator node of a database connection. */
public abstract class AbstractConnectionNode {

    /** Carries a failure out of a child load; its cause is the real error. */
    public static class ExceptionWrapper extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}
