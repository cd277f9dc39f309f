/* Stand-in for the host IDE's key map to Swing input map adapter (written from this project's callers). */
package oracle.ide.keyboard;

import java.util.List;
import java.util.Map;

import javax.swing.InputMap;

/** Turns a context's bindings into an InputMap: key stroke -> command id (Integer), the ActionMap key. */
public final class MultiMapAdapter {
    private MultiMapAdapter() {
    }

    /** Single-stroke bindings of the context's local key map. */
    public static InputMap getLocalMap(KeyStrokeOptions options, KeyStrokeContext context) {
        InputMap map = new InputMap();
        for (Map.Entry<Integer, List<KeyStrokes>> e : options.getLocalKeyMap(context).getBindings().entrySet()) {
            for (KeyStrokes keys : e.getValue()) {
                if (keys.getLength() == 1) {
                    map.put(keys.getKeyStroke(0), e.getKey());
                }
            }
        }
        return map;
    }
}
