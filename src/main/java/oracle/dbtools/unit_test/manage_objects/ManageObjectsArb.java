/*
 * Gives static access to the localized strings, images, icons and integers of the manage-objects
 * resource bundle. Each public constant is a lookup key whose value equals its own name. Every
 * static method forwards to the matching inherited implementation method on one eagerly built
 * private instance, so callers never construct this class.
 */
package oracle.dbtools.unit_test.manage_objects;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class ManageObjectsArb extends MessagesBase {
	public static final String NEW_SIG_NOTICE = "NEW_SIG_NOTICE";
	public static final String SELECTION_PANEL_TITLE = "SELECTION_PANEL_TITLE";
	public static final String ARG_INFO_DELETED_NOTICE = "ARG_INFO_DELETED_NOTICE";
	public static final String PURGE_ALL_TITLE = "PURGE_ALL_TITLE";
	public static final String ALL_RESULTS = "ALL_RESULTS";
	public static final String PURGE_TEST_TITLE = "PURGE_TEST_TITLE";
	public static final String PURGE_SUITE_TITLE = "PURGE_SUITE_TITLE";
	public static final String MAIN_TITLE = "MAIN_TITLE";
	public static final String MATCH_BY_POSITION = "MATCH_BY_POSITION";
	public static final String TREE_ROOT_INITIAL_VALUE = "TREE_ROOT_INITIAL_VALUE";
	public static final String MATCH_BY_NAME = "MATCH_BY_NAME";
	public static final String CURRENT_SIG_PANEL_TITLE = "CURRENT_SIG_PANEL_TITLE";
	public static final String CURRENT_SIG_NOTICE = "CURRENT_SIG_NOTICE";
	public static final String ARG_INFO_ADDED_NOTICE = "ARG_INFO_ADDED_NOTICE";
	public static final String TEST_MODIFIED_NOTICE = "TEST_MODIFIED_NOTICE";
	public static final String SELECTOR_STEP = "SELECTOR_STEP";
	public static final String RESULTS_BEFORE = "RESULTS_BEFORE";
	public static final String SUMMARY_STEP = "SUMMARY_STEP";
	public static final String WIZ_IMAGE = "WIZ_IMAGE";
	public static final String NEW_SIG_PANEL_TITLE = "NEW_SIG_PANEL_TITLE";
	public static final String OWNER_CHANGED_NOTICE = "OWNER_CHANGED_NOTICE";
	public static final String SYNC_NOTICE = "SYNC_NOTICE";
	public static final String RESET_BUTTON = "RESET_BUTTON";
	public static final String SOURCE_CONN_CHANGED_NOTICE = "SOURCE_CONN_CHANGED_NOTICE";
	public static final String OBJECT_NAME_CHANGED_NOTICE = "OBJECT_NAME_CHANGED_NOTICE";
	public static final String NEW_SIG_DEFAULT = "NEW_SIG_DEFAULT";
	
	/**
	 * Bundle base name, the same as this class's fully qualified name. It is handed to the
	 * MessagesBase constructor and used for every later lookup.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.manage_objects.ManageObjectsArb";  

	/**
	 * Created when the class loads, so the static accessors can use it without a null check or
	 * synchronization.
	 */
	private static final ManageObjectsArb INSTANCE = new ManageObjectsArb();
	
	/**
	 * Private, so INSTANCE is the only object of this type.
	 */
	private ManageObjectsArb() {
		super(BUNDLE_NAME);
	}
	
	public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
	}
	//uses getString, just alias for shorter name
	public static String get(String key) {
        return getString(key);
	}
	public static Image getImage(String key) {
        return INSTANCE.getImageImpl(key);
	}
	/**
	 * Looks up the pattern stored under key and fills in args through the inherited formatImpl.
	 */
	public static String format(String key, Object... args) {
        return INSTANCE.formatImpl(key, args);
	}
	public static Icon getIcon(String key) {
        return INSTANCE.getIconImpl(key);
	}
	/**
	 * Reads the entry under key as an Integer through getIntegerImpl, for bundle values that hold
	 * numbers rather than text.
	 */
	public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
	}
}
