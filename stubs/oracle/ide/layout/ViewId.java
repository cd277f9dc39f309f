/* Stand-in for the host IDE's view identifier (written from this project's callers). */
package oracle.ide.layout;

import java.util.Objects;

/** Identifies a view by a type (its category) and an id unique within it. */
public class ViewId {
    private final String _type;
    private final String _id;

    public ViewId(String type, String id) {
        _type = type;
        _id = id;
    }

    public String getId() {
        return _id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ViewId && Objects.equals(_type, ((ViewId) o)._type) && Objects.equals(_id, ((ViewId) o)._id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(_type, _id);
    }

    @Override
    public String toString() {
        return _type + "." + _id;
    }
}
