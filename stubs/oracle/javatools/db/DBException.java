/* Stand-in for the host's database-access exception, usually wrapping a SQLException (written from this project's callers). */
package oracle.javatools.db;

/** Thrown when a database object or connection cannot be reached; getCause() holds the driver error. */
public class DBException extends Exception {
    private static final long serialVersionUID = 1L;

    public DBException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public DBException(String message, Throwable cause) {
        super(message, cause);
    }
}
