/* Stand-in for the host IDE's data-type name helper (written from this project's callers). */
package oracle.dbtools.raptor.utils;

/** Helpers for data type names. */
public final class DataTypesUtil {
    private DataTypesUtil() {
    }

    /** A type name in its usual form: trimmed, single spaces, upper case ("varchar2 " gives "VARCHAR2"); null stays null. */
    public static String reformatDataTypeString(String dataType) {
        if (dataType == null) {
            return null;
        }
        return dataType.trim().replaceAll("\\s+", " ").toUpperCase();
    }
}
