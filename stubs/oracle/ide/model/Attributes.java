/* Stand-in for the host IDE's element attribute set (written from this project's callers). */
package oracle.ide.model;

/** A set of attribute flags (see ElementAttributes for the flags; nothing here reads them, so they are not kept). */
public class Attributes {
    public void set(int attribute) {
    }
}
