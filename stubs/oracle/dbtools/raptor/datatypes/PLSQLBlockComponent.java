/* Stand-in for the host IDE's PL/SQL block component names used by the block builder (written from this project's callers). */
package oracle.dbtools.raptor.datatypes;

/** Parts of a generated block: a header before BEGIN, code before the call, the called name. */
public enum PLSQLBlockComponent {
    Prototype, PreCallBlocks, Call
}
