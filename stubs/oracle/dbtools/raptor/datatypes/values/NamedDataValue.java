/* Stand-in for the host IDE's data value carrying an argument name (written from this project's callers). */
package oracle.dbtools.raptor.datatypes.values;

import oracle.dbtools.raptor.datatypes.DataValue;

/** A DataValue with the name of its argument; equal to unnamed values of the same content. */
public class NamedDataValue extends DataValue {
    private final String name;

    protected NamedDataValue(String name, DataValue value) {
        super(value.getDataType(), value.getTypedValue());
        this.name = name;
    }

    /** The value named; null stays null, an already so named value is returned as is. */
    public static DataValue getNamedDataValue(String name, DataValue value) {
        if (value == null) {
            return null;
        }
        if (value instanceof NamedDataValue && java.util.Objects.equals(name, value.getName())) {
            return value;
        }
        return new NamedDataValue(name, value);
    }

    @Override
    public String getName() {
        return name;
    }
}
