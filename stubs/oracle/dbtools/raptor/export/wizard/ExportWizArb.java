/* Stand-in for the host's export-wizard texts: only the keys this project reads (written from this project's callers). */
package oracle.dbtools.raptor.export.wizard;

import java.util.Map;

/** getString(key): the text, or the key itself when unknown. */
public class ExportWizArb {
    private static final Map<String, String> TEXTS = Map.of("FILE_TYPE", "Export to File");

    private ExportWizArb() {
    }

    public static String getString(String key) {
        return TEXTS.getOrDefault(key, key);
    }
}
