/* Stand-in for the host IDE's data-type conversion error (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** Thrown when a value cannot be converted to a data type. */
public class DataTypeIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    public DataTypeIllegalArgumentException(String message) {
        super(message);
    }

    public DataTypeIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
