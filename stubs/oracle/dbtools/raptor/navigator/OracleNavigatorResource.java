/* Stand-in for the host IDE's database navigator images and labels (written from this project's callers). */
package oracle.dbtools.raptor.navigator;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Map;

/** Folder labels of the object tree; images are blank 16x16 placeholders. */
public final class OracleNavigatorResource {
    private static final Map<String, String> STRINGS = Map.of(
            "SCHEMAS_LABEL", "Other Users",
            "PACKAGE_LABEL", "Packages",
            "PROCEDURE_LABEL", "Procedures",
            "FUNCTION_LABEL", "Functions");

    private OracleNavigatorResource() {
    }

    /** The label for the key, or the key itself when unknown. */
    public static String getString(String key) {
        return STRINGS.getOrDefault(key, key);
    }

    /** A blank transparent 16x16 image (any key). */
    public static Image getImage(String key) {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }
}
