/* Stand-in for the host IDE's database navigator strings (written from this project's callers). */
package oracle.dbtools.raptor.navigator;

import java.util.Map;

/** Labels of the database navigator; '&' marks the mnemonic. */
public final class DatabaseNavigatorResources {
    private static final Map<String, String> STRINGS = Map.of("OPEN_OBJECT_MENU", "&Open");

    private DatabaseNavigatorResources() {
    }

    /** The text for the key, or the key itself when unknown. */
    public static String getString(String key) {
        return STRINGS.getOrDefault(key, key);
    }
}
