/* Stand-in for the host IDE's element attribute set (written from this project's callers). */
package oracle.ide.model;

/** A set of attribute flags (see ElementAttributes for the flags). */
public class Attributes {
    private int _flags;

    public void set(int attribute) {
        _flags |= attribute;
    }

    public boolean isSet(int attribute) {
        return (_flags & attribute) == attribute;
    }
}
