/* Stand-in for the host IDE's data-type binding style: bind by position or by name (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** How a binding is tied to the statement. */
public enum BindingStyle {
    POSITION, NAME
}
