/* Stand-in for the host IDE's numbered UI strings (written from this project's callers). */
package oracle.ide.resource;

import java.util.HashMap;
import java.util.Map;

/** The host's shared strings, by number; only those the code asks for. */
public final class IdeArb {
    private static final Map<Integer, String> STRINGS = new HashMap<Integer, String>();

    static {
        STRINGS.put(28, "Pin");   // editor pin toggle
        STRINGS.put(79, "Edit");  // editor edit action
    }

    private IdeArb() {
    }

    /** The string numbered id, or "#id" if there is none. */
    public static String getString(int id) {
        String s = STRINGS.get(Integer.valueOf(id));
        return s != null ? s : "#" + id;
    }
}
