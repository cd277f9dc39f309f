/* Stand-in for the host IDE's utility methods (written from this project's callers). */
package oracle.ide.util;

/** The host reads and writes its files in UTF-8. */
public final class IdeUtil {
    private IdeUtil() {
    }

    public static String getIdeEncoding() {
        return "UTF-8";
    }
}
