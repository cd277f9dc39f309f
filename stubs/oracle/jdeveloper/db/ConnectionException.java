/* Stand-in for the host IDE's connection failure exception (written from this project's callers). */
package oracle.jdeveloper.db;

/** A named connection could not be opened. */
public class ConnectionException extends Exception {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
