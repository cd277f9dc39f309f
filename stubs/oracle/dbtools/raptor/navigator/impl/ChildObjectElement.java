/* Stand-in for the host IDE's element of a database object's child (e.g. a package member) (written from this project's callers). */
package oracle.dbtools.raptor.navigator.impl;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Element;

/** A child of a database object, described by named properties (NAME, OVERLOAD, MEMBER_TYPE...). */
public class ChildObjectElement implements Element {
    private final Map<String, Object> _properties = new HashMap<>();

    public Object getProperty(String name) {
        return _properties.get(name);
    }

    @Override
    public Object getData() {
        return this;
    }

    @Override
    public String getShortLabel() {
        return String.valueOf(getProperty("NAME"));
    }
}
