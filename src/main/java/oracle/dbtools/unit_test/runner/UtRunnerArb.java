/*
 * Exposes the unit test runner's localized messages, numbers, images and icons through static
 * methods backed by one shared instance bound to a resource bundle name. The string constants are
 * the keys callers pass to these methods, and each constant's value equals its own name. Every
 * static lookup delegates to the matching Impl method that this class inherits from MessagesBase,
 * called on that single instance.
 */
package oracle.dbtools.unit_test.runner;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class UtRunnerArb extends MessagesBase {

public static final String VALIDATION_IGNORED = "VALIDATION_IGNORED";

public static final String DQV_NO_VALUES = "DQV_NO_VALUES";

public static final String DEBUG_NO_CONN = "DEBUG_NO_CONN";

public static final String DEBUG_RESULTS = "DEBUG_RESULTS";

public static final String UT_RUNNING = "UT_RUNNING";

public static final String DEBUG_NORUN = "DEBUG_NORUN";

public static final String UT_TASK_NAME = "UT_TASK_NAME";

public static final String NONE = "NONE";

public static final String UT_ASSERT_DETAIL = "UT_ASSERT_DETAIL";

public static final String DEBUG_HEADER = "DEBUG_HEADER";

public static final String DEBUG_CODE = "DEBUG_CODE";

public static final String UT_SUCCESS = "UT_SUCCESS";

public static final String UT_TASK_FAIL = "UT_TASK_FAIL";

public static final String UT_VALIDATION_NAME = "UT_VALIDATION_NAME";

public static final String UT_HOOK_IDENT = "UT_HOOK_IDENT";

public static final String UT_TEARDOWN_NAME = "UT_TEARDOWN_NAME";

public static final String DEBUG_NO_IMPL = "DEBUG_NO_IMPL";

public static final String UT_STARTUP_NAME = "UT_STARTUP_NAME";

public static final String DEBUG_NO_ERROR = "DEBUG_NO_ERROR";

public static final String UT_WARNING = "UT_WARNING";

public static final String UT_ERROR = "UT_ERROR";

public static final String OUT_VALUE_IGNORED = "OUT_VALUE_IGNORED";

public static final String UT_VALUE_DETAIL = "UT_VALUE_DETAIL";

public static final String UT_ASSERT_EXCEPTION_DETAIL = "UT_ASSERT_EXCEPTION_DETAIL";

public static final String DQV_ERROR = "DQV_ERROR";

public static final String DEBUG_BINDS = "DEBUG_BINDS";

public static final String PROFILER_NOT_INSTALLED = "PROFILER_NOT_INSTALLED";


/**
 * Resource bundle base name, which matches this class's fully qualified name; it is handed to
 * MessagesBase when the single instance is built.
 */
private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.runner.UtRunnerArb"; //$NON-NLS-1$
/**
 * Private so that INSTANCE is the only object; callers go through the static methods instead.
 */
private UtRunnerArb() {
  super(BUNDLE_NAME);
}

/**
 * Created during class initialization, so every static method below can use it without a null
 * check.
 */
private static final UtRunnerArb INSTANCE = new UtRunnerArb();
/**
 * Looks up the message for key and fills in args, following the substitution rules of
 * MessagesBase.formatImpl.
 */
public static String format(String key, Object... args) {
  return INSTANCE.formatImpl(key, args);
}
public static String getString(String key) {
  return INSTANCE.getStringImpl(key);
}
/**
 * Short alias of getString that gives the same result for the same key.
 */
public static String get(String key) {
  return getString(key);
}
public static Integer getInteger(String key) {
  return INSTANCE.getIntegerImpl(key);
}
public static Image getImage(String name) {
  return INSTANCE.getImageImpl(name);
}
public static Icon getIcon(String key) {
  return INSTANCE.getIconImpl(key);
}
}
