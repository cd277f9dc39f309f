package oracle.dbtools.unit_test.startup;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

/**
 * Startup ARB class.
 * Provides access to the startup messages.
 */
public class StartupArb extends MessagesBase {
    
    // define the names of each of the resource keys
    public static final String SUCCESS_TITLE = "SUCCESS_TITLE";
    /**
     * Each constant equals its key string, so callers can pass these names to getString instead of
     * literals.
     */
    public static final String QUERY_LABEL = "QUERY_LABEL";
    public static final String GENERATED_QUERY_LABEL = "GENERATED_QUERY_LABEL";
    public static final String SELECT_SUCCESS_MESSAGE = "SELECT_SUCCESS_MESSAGE";
    public static final String SELECT_FAILED_MESSAGE = "SELECT_FAILED_MESSAGE";
    public static final String NONE = "NONE";
    public static final String EDIT_BUTTON_LABEL = "EDIT_BUTTON_LABEL";
    public static final String SOURCE_TABLE_LABEL = "SOURCE_TABLE_LABEL";
    public static final String CHECK_BUTTON_LABEL = "CHECK_BUTTON_LABEL";
    public static final String CONDITION_LABEL = "CONDITION_LABEL";
    public static final String BROWSE_BUTTON_LABEL = "BROWSE_BUTTON_LABEL";
    public static final String TARGET_TABLE_LABEL = "TARGET_TABLE_LABEL";
    public static final String TABLE_COPY_STARTUP_NAME = "TABLE_COPY_STARTUP_NAME";
    public static final String PLSQL_STARTUP_TEMPLATE = "PLSQL_STARTUP_TEMPLATE";
    public static final String FAILED_TITLE = "FAILED_TITLE";
    public static final String CODE_STARTUP_NAME = "CODE_STARTUP_NAME";
    public static final String STARTUP_LABEL = "STARTUP_LABEL";
    public static final String EDIT_QUERY_TITLE = "EDIT_QUERY_TITLE";
    public static final String EDIT_CONDITION_TITLE = "EDIT_CONDITION_TITLE";

    // private packaging details for ARB functionality.
    private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.startup.StartupArb";
    /**
     * Created eagerly when the class loads; the bundle named above must be on the classpath or
     * class initialisation fails.
     */
    private static final StartupArb INSTANCE = new StartupArb();

    /**
     * Private constructor.
     * This initiates ARB functionality.
     */
    private StartupArb() {
        // Private so all access goes through the static wrappers on the single instance.
        super(BUNDLE_NAME);
    }

    /**
     * Wrapper around arb access.
     * Provides an API to simplify access.
     * @param key The key of the message to return
     * @return the string associated with the key.
     */
    public static String getString(String key) { return INSTANCE.getStringImpl(key); }

    /**
     * Wrapper around getString.
     * @param key the key of the message to return.
     * @return the string associated with the key.
     */
    public static String get(String key) { return getString(key); }

    /**
     * Wrapper around arb access.
     * @param key the key of the image to return.
     * @return the image associated with the key.
     */
    public static Image getImage(String key) { return INSTANCE.getImageImpl(key); }

    /**
     * Wrapper around arb access.
     * @param key the key of the message template to return.
     * @param args the variable arguments.
     * @return the formatted string.
     */
    public static String format(String key, Object... args) {
      // The varargs array is passed through unchanged as the template arguments.
      return INSTANCE.formatImpl(key, args);
    }

    /**
     * Wrapper around arb access.
     * @param key the key of the message icon to return.
     * @return the icon associated with the key.
     */
    public static Icon getIcon(String key) { return INSTANCE.getIconImpl(key); }

    /**
     * Wrapper around arb access.
     * @param key the key of the integer message to return.
     * @return the integer associated with the key.
     */
    public static Integer getInteger(String key) { return INSTANCE.getIntegerImpl(key); }
}
