/* Stand-in for the host IDE's add-in contract (written from this project's callers). */
package oracle.ide;

/** An extension the host creates once and initializes after its main window and menu bar exist. */
public interface Addin {
    void initialize();
}
