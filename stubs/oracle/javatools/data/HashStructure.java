/* Stand-in for the host's hierarchical property map (written from this project's callers). */
package oracle.javatools.data;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Named string values plus named child structures. Every change is reported to the change
 * listener of the root structure (the preferences use it to save their file).
 */
public class HashStructure {
    private final Map<String, Object> _map = new LinkedHashMap<String, Object>();
    private final HashStructure _parent;
    private Runnable _changeListener;

    protected HashStructure(HashStructure parent) {
        _parent = parent;
    }

    public static HashStructure newInstance() {
        return new HashStructure(null);
    }

    /** Called after each change of this structure or any child (only one listener, on the root). */
    public void setChangeListener(Runnable listener) {
        _changeListener = listener;
    }

    /** The child structure of that name, created if missing. */
    public synchronized HashStructure getOrCreateHashStructure(String key) {
        Object o = _map.get(key);
        if (!(o instanceof HashStructure)) {
            o = new HashStructure(this);
            _map.put(key, o);
        }
        return (HashStructure) o;
    }

    /** A string value, a child HashStructure, or null. */
    public synchronized Object getObject(String key) {
        return _map.get(key);
    }

    public synchronized Set<String> keySet() {
        return new LinkedHashSet<String>(_map.keySet());
    }

    public String getString(String key) {
        Object o = getObject(key);
        return o instanceof String ? (String) o : null;
    }

    public String getString(String key, String defaultValue) {
        String s = getString(key);
        return s != null ? s : defaultValue;
    }

    public int getInt(String key, int defaultValue) {
        String s = getString(key);
        if (s != null) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                // not a number: the default applies
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String s = getString(key);
        return s != null ? Boolean.parseBoolean(s.trim()) : defaultValue;
    }

    /** Stores value; null removes the key. */
    public void putString(String key, String value) {
        synchronized (this) {
            if (value == null) {
                _map.remove(key);
            } else {
                _map.put(key, value);
            }
        }
        changed();
    }

    public void putInt(String key, int value) {
        putString(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    /** Removes every value and child. */
    public void clear() {
        synchronized (this) {
            _map.clear();
        }
        changed();
    }

    private void changed() {
        HashStructure root = this;
        while (root._parent != null) {
            root = root._parent;
        }
        if (root._changeListener != null) {
            root._changeListener.run();
        }
    }
}
