/*
 * Holds the string keys for teardown messages and exposes static lookups that forward each call to
 * one shared instance of this MessagesBase subclass. The instance is created once with this
 * class's own bundle name. Every accessor hands its key, and for format its arguments, to the
 * matching ...Impl method of that instance.
 */
package oracle.dbtools.unit_test.teardown;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class TeardownArb extends MessagesBase {


    /**
     * Each constant's value equals its own name, so the key handed to the shared instance is the
     * constant text itself; changing a value changes the key that is looked up.
     */
    public static final String SUCCESS_TITLE = "SUCCESS_TITLE";
    public static final String TEARDOWN_LABEL = "TEARDOWN_LABEL";
    public static final String GENERATED_QUERY_LABEL = "GENERATED_QUERY_LABEL";
    public static final String SELECT_SUCCESS_MESSAGE = "SELECT_SUCCESS_MESSAGE";
    public static final String SELECT_FAILED_MESSAGE = "SELECT_FAILED_MESSAGE";
    public static final String NONE = "NONE";
    public static final String EDIT_BUTTON_LABEL = "EDIT_BUTTON_LABEL";
    public static final String ROW_IDENTIFIER_LABEL = "ROW_IDENTIFIER_LABEL";
    public static final String TABLE_RESTORE_TEARDOWN_NAME = "TABLE_RESTORE_TEARDOWN_NAME";
    public static final String SOURCE_TABLE_LABEL = "SOURCE_TABLE_LABEL";
    public static final String TABLE_DROP_TEARDOWN_NAME = "TABLE_DROP_TEARDOWN_NAME";
    public static final String CHECK_BUTTON_LABEL = "CHECK_BUTTON_LABEL";
    public static final String PLSQL_TEARDOWN_TEMPLATE = "PLSQL_TEARDOWN_TEMPLATE";
    public static final String CONDITION_LABEL = "CONDITION_LABEL";
    public static final String BROWSE_BUTTON_LABEL = "BROWSE_BUTTON_LABEL";
    public static final String NO_PRIMARY_KEY = "NO_PRIMARY_KEY";
    public static final String TARGET_TABLE_LABEL = "TARGET_TABLE_LABEL";
    public static final String DROP_TEMP_TABLE = "DROP_TEMP_TABLE";
    public static final String FAILED_TITLE = "FAILED_TITLE";
    public static final String TABLE_LABEL = "TABLE_LABEL";
    public static final String CODE_TEARDOWN_NAME = "CODE_TEARDOWN_NAME";
    public static final String SELECT_TABLE_TITLE = "SELECT_TABLE_TITLE";
    public static final String EDIT_CONDITION_TITLE = "EDIT_CONDITION_TITLE";


    /**
     * Fully qualified name passed to the superclass constructor; it matches this class's own
     * package and name.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.teardown.TeardownArb";
      /**
       * Created during class initialization, so every static accessor below works on this one
       * object; the private constructor keeps any other instance from being made.
       */
      private static final TeardownArb INSTANCE = new TeardownArb();

    private TeardownArb() {
        super(BUNDLE_NAME);
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Short alias for getString; both return the same result for the same key.
     */
    public static String get(String key) {
        return getString(key);
    }

    public static Image getImage(String key) {
        return INSTANCE.getImageImpl(key);
    }

    /**
     * The varargs arguments pass through unchanged to formatImpl, together with the key.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Icon getIcon(String key) {
        return INSTANCE.getIconImpl(key);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
