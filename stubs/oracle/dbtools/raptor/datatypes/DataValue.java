/* Stand-in for the host IDE's typed data value: compared by value, shown as text, written as an SQL literal (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

import oracle.dbtools.raptor.datatypes.util.StringValue;

/** A value of a DataType; NULL is a value too (equal to any NULL of the same kind). */
public class DataValue {
    private final DataType dataType;
    private final Object typedValue;

    protected DataValue(DataType dataType, Object typedValue) {
        this.dataType = dataType;
        this.typedValue = typedValue;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The Java value (BigDecimal, String, Timestamp, Boolean), or null. */
    public Object getTypedValue() {
        return typedValue;
    }

    public boolean isNull() {
        return typedValue == null;
    }

    /** The value as shown to the user (NLS formatted); a NULL shows as "(null)". */
    public StringValue getStringValue() {
        return new StringValue(dataType.display(typedValue));
    }

    /** Name of the argument the value belongs to, if any. */
    public String getName() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DataValue)) {
            return false;
        }
        DataValue other = (DataValue) o;
        if (dataType.getKind() != other.dataType.getKind()) {
            return false;
        }
        if (typedValue == null || other.typedValue == null) {
            return typedValue == other.typedValue;
        }
        return dataType.valuesEqual(typedValue, other.typedValue);
    }

    @Override
    public int hashCode() {
        return typedValue == null ? dataType.getKind().hashCode() : dataType.valueHash(typedValue);
    }

    /** The value as an SQL literal, e.g. 42, 'it''s', NULL. */
    @Override
    public String toString() {
        return dataType.literal(typedValue);
    }
}
