/* Stand-in for the host's data-import texts: only the keys this project reads (written from this project's callers). */
package oracle.dbtools.raptor.data;

import java.util.Map;

/** getString(key): the text, or the key itself when unknown. */
public class DataImportArb {
    private static final Map<String, String> TEXTS = Map.of("DATA_FILE_IMPORT_LABEL", "Import from File");

    private DataImportArb() {
    }

    public static String getString(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
