/*
 * Gives the unit-test editor's user interface one place to look up text, images, icons and
 * integers from a single message bundle. The public String constants are lookup keys, and each
 * key's value is spelled exactly like its constant name. Every static accessor forwards to one
 * shared instance that is built from BUNDLE_NAME. The actual lookup work is done by the inherited
 * MessagesBase methods. No object state changes after class initialization, so callers need no
 * setup before using any accessor.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class UiArb extends MessagesBase {
		
	/**
	 * Each key's value equals its own name. A new key added here therefore needs an entry under
	 * that same text in the bundle, or its lookup will not match.
	 */
	public static final String UT_RESULT ="UT_RESULT";
	public static final String OPERATION ="OPERATION";
	public static final String PARAMETER ="PARAMETER";
	public static final String SUITE_NESTED_SUITE_TIP ="SUITE_NESTED_SUITE_TIP";
	public static final String ANY ="ANY";
	public static final String TEARDOWNS ="TEARDOWNS";
	public static final String SUITE_DO_TEARDOWN_TIP ="SUITE_DO_TEARDOWN_TIP";
	public static final String PARAM_PANEL_DYNAMIC_VALUE_QUERY ="PARAM_PANEL_DYNAMIC_VALUE_QUERY";
	public static final String SUITE_NUM_IMPLS_TIP ="SUITE_NUM_IMPLS_TIP";
	public static final String SUITE_DO_STARTUP_TIP ="SUITE_DO_STARTUP_TIP";
	public static final String PUBLISH_LABEL ="PUBLISH_LABEL";
	
	public static final String DUPLICATE_LIB_NAME_TITLE = "DUPLICATE_LIB_NAME_TITLE";
	public static final String IMPLEMENTATION ="IMPLEMENTATION";
	public static final String PUBLISH_BUTTON_LABEL ="PUBLISH_BUTTON_LABEL";
	public static final String PARAM_PANEL_TESTOUT ="PARAM_PANEL_TESTOUT";
	public static final String SUITE_ITEM_LBL ="SUITE_ITEM_LBL";
	public static final String SUCCESS ="SUCCESS";
	public static final String NO_SHARING_LABEL ="NO_SHARING_LABEL";
	public static final String SUITE_NESTED_SUITE_LBL ="SUITE_NESTED_SUITE_LBL";
	public static final String SUITE_NESTED_SUITES_TAB ="SUITE_NESTED_SUITES_TAB";
	public static final String RESET_BUTTON_LABEL ="RESET_BUTTON_LABEL";
	public static final String SUITE_DO_TEARDOWN_LBL ="SUITE_DO_TEARDOWN_LBL";
	public static final String COPY_BUTTON_LABEL ="COPY_BUTTON_LABEL";
	public static final String CODE_COVERAGE_LABEL ="CODE_COVERAGE_LABEL";
	public static final String PARAM_PANEL_DATATYPES ="PARAM_PANEL_DATATYPES";
	public static final String SUITE_NUM_IMPLS_LBL ="SUITE_NUM_IMPLS_LBL";
	public static final String SUITE_DO_STARTUP_LBL ="SUITE_DO_STARTUP_LBL";
	public static final String VALIDATION ="VALIDATION";
	public static final String SNAPSHOT_LABEL ="SNAPSHOT_LABEL";
	
	public static final String SUBSCRIBE_LABEL = "SUBSCRIBE_LABEL";
	public static final String SUITE_TESTS_TAB ="SUITE_TESTS_TAB";
	public static final String CANT_GET_LOCK ="CANT_GET_LOCK";
	public static final String STARTUPS ="STARTUPS";
	public static final String REFERENCED_VALIDATION ="REFERENCED_VALIDATION";
	public static final String RUN_ON ="RUN_ON";
	public static final String PUBLISH_PANEL_LABEL ="PUBLISH_PANEL_LABEL";
	public static final String RESULTS_STATUS ="RESULTS_STATUS";
	public static final String SHARING_TITLE ="SHARING_TITLE";
	public static final String EXCEPTION ="EXCEPTION";
	public static final String RESULTS_MESSAGE ="RESULTS_MESSAGE";
	public static final String SUBSCRIBE_CHECK_LABEL ="SUBSCRIBE_CHECK_LABEL";
	
	public static final String CODE_HOOK_PANEL_APPLY = "CODE_HOOK_PANEL_APPLY";
	public static final String PARAM_PANEL_INPUT ="PARAM_PANEL_INPUT";
	
	public static final String DUPLICATE_LIB_NAME = "DUPLICATE_LIB_NAME";

	public static final String PARAM_PANEL_LOOKUP_CATEGORY ="PARAM_PANEL_LOOKUP_CATEGORY";
	
	public static final String COVERAGE_RUN_ON ="COVERAGE_RUN_ON";
	public static final String SHARING_LABEL = "SHARING_LABEL";
	public static final String REFERENCED_VALIDATION_TITLE ="REFERENCED_VALIDATION_TITLE";
	public static final String PARAM_PANEL_PARAMETER ="PARAM_PANEL_PARAMETER";
	public static final String PARAM_PANEL_INOUT ="PARAM_PANEL_INOUT";
	public static final String PARAM_PANEL_RESULT ="PARAM_PANEL_RESULT";
	public static final String LIBRARY_USAGES ="LIBRARY_USAGES";
	public static final String DVQ_LABEL ="DVQ_LABEL";
	public static final String ERROR_MESSAGE ="ERROR_MESSAGE";
	public static final String BAD_DATATYPE ="BAD_DATATYPE";
	public static final String RESULTS_DURATION ="RESULTS_DURATION";
	public static final String DVQ_NAME = "DVQ_NAME";
	public static final String CANT_GET_LOCT_TITLE ="CANT_GET_LOCT_TITLE";
	
	public static final String RESULTS_TEST_RUN ="RESULTS_TEST_RUN";
	public static final String LIBRARY_PANEL_LABEL ="LIBRARY_PANEL_LABEL";
	public static final String SUITE_ITEM_TIP ="SUITE_ITEM_TIP";
	/**
	 * This name matches this class's package and simple name, and it is handed to the MessagesBase
	 * constructor to pick the bundle that every accessor below reads.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.editor.UiArb"; //$NON-NLS-1$
	/**
	 * Created once while the class initializes. The static methods take no receiver and all reach
	 * the bundle through this object, so the bundle is bound once per class load.
	 */
	private static final UiArb INSTANCE = new UiArb();

	/**
	 * Private so that INSTANCE stays the only object of this class. Passing BUNDLE_NAME up here is
	 * what ties every later lookup to that one bundle.
	 */
	private UiArb() {
		super(BUNDLE_NAME);
	}

	/**
	 * Forwards the key unchanged to the inherited getStringImpl on the shared instance and returns
	 * whatever it yields.
	 */
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Shorter alias that calls getString, so both names give the same result for the same key.
	 */
	public static String get(String key) {
		return getString(key);
	}

	/**
	 * Forwards to the inherited getImageImpl, using the key to name an image entry rather than a
	 * text entry.
	 */
	public static Image getImage(String key) {
		return INSTANCE.getImageImpl(key);
	}

	/**
	 * The varargs are passed on as one array. A call with no extra arguments passes an empty
	 * array, not null.
	 */
	public static String format(String key, Object... args) {
		return INSTANCE.formatImpl(key, args);
	}
	/**
	 * Same forwarding pattern as getImage, but through getIconImpl, so the result is a Swing Icon.
	 */
	public static Icon getIcon(String key) {
		return INSTANCE. getIconImpl(key);
	}
	/**
	 * Forwards to the inherited getIntegerImpl. The return type is the boxed Integer, so callers
	 * that unbox it should expect an object, not a primitive.
	 */
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}

}
