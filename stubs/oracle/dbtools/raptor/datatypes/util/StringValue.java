/* Stand-in for the host IDE's display text of a data value (written from this project's callers). */
package oracle.dbtools.raptor.datatypes.util;

/** Text form of a value; a null text stands for an SQL NULL. */
public class StringValue {
    public static final String NULL_TEXT = "(null)";

    private final String value;

    public StringValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && java.util.Objects.equals(value, ((StringValue) o).value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value == null ? NULL_TEXT : value;
    }
}
