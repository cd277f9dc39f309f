/* Stand-in for the host IDE's key map of one context (written from this project's callers). */
package oracle.ide.keyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Command id -> its key bindings, in the order defined. */
public class KeyStrokeMap {
    private final Map<Integer, List<KeyStrokes>> _bindings = new LinkedHashMap<Integer, List<KeyStrokes>>();

    void add(int commandId, KeyStrokes keys) {
        _bindings.computeIfAbsent(Integer.valueOf(commandId), k -> new ArrayList<KeyStrokes>()).add(keys);
    }

    /** The bindings of a command (empty list when none). */
    public List<KeyStrokes> getKeyStrokesFor(int commandId) {
        List<KeyStrokes> l = _bindings.get(Integer.valueOf(commandId));
        return l == null ? Collections.<KeyStrokes>emptyList() : Collections.unmodifiableList(l);
    }

    Map<Integer, List<KeyStrokes>> getBindings() {
        return _bindings;
    }
}
