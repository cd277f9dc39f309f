/* Stand-in for the host IDE's data-type value type selector (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** Which representation of a data type's values is meant; only the default one exists here. */
public enum ValueType {
    DEFAULT
}
