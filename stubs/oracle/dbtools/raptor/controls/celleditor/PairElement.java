/* Stand-in for the host's id/name pair used in combo boxes (written from this project's callers). */
package oracle.dbtools.raptor.controls.celleditor;

import java.util.Objects;

/** An id with its display name; toString() is the name, so combos show it. */
public class PairElement {
    private final String _id;
    private final String _name;

    public PairElement(String id, String name) {
        _id = id;
        _name = name;
    }

    public String getID() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /** Equal when id and name are, so a combo finds a pair made anew among its items. */
    @Override
    public boolean equals(Object o) {
        return o instanceof PairElement && Objects.equals(_id, ((PairElement)o)._id)
            && Objects.equals(_name, ((PairElement)o)._name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_id, _name);
    }
}
