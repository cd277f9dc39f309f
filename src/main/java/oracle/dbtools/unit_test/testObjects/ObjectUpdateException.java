/*
 * Checked exception whose four constructors each forward to the matching Exception constructor: no
 * detail, message and cause, message only, or cause only.
 */
package oracle.dbtools.unit_test.testObjects;

public class ObjectUpdateException extends Exception {

    public ObjectUpdateException() {
        super();
    }

    public ObjectUpdateException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectUpdateException(String message) {
        super(message);
    }

    public ObjectUpdateException(Throwable cause) {
        super(cause);
    }
}
