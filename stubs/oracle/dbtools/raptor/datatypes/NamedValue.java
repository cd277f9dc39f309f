/* Stand-in for the host IDE's name/value pair used for type components (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** A name with a value, e.g. a component name with its type metadata. */
public class NamedValue {
    public NamedValue(String name, Object value) {
    }
}
