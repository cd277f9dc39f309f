/* Stand-in for the host IDE's data-type parameter: a named, typed, directed argument (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** An argument or variable that a binding ties to a statement. */
public interface DataParameter {
    String getName();

    BindingMode getMode();

    DataType getDataType();
}
