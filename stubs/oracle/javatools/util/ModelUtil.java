/* Stand-in for the host's null-safe comparison helpers (written from this project's callers). */
package oracle.javatools.util;

import java.util.Objects;

/** Two nulls are equal; a null and a non-null are different. */
public class ModelUtil {
    private ModelUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean areDifferent(Object a, Object b) {
        return !Objects.equals(a, b);
    }
}
