/* Stand-in for the host's connection message bundle: only the texts this project looks up
   (written from this project's callers). */
package oracle.dbtools.raptor;

import java.util.Map;

public class ConnectionArb {

    private static final Map<String, String> TEXTS = Map.of(
            "RDEP_COMMIT", "Commit",
            "RDEP_ROLLBACK", "Rollback");

    /** Text for key, or the key itself when unknown. */
    public static String getString(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
