/*
 * Holds the message keys of the unit test add-in and offers static accessors that send every
 * lookup through one shared instance, which is bound to the bundle base name held in BUNDLE_NAME.
 * Callers pass a key constant to getString, get, format, getImage, getIcon or getInteger. Each of
 * these forwards the key unchanged to the matching Impl method that MessagesBase provides, called
 * on that single instance. The class keeps no state beyond that instance, and no setup call is
 * needed, because the instance exists as soon as the class is initialized.
 */
package oracle.dbtools.unit_test;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class UtAddinArb extends MessagesBase
{
	/**
	 * Every key constant's value is spelled exactly like its field name, so a call such as
	 * getString(MENU_UT) passes the text MENU_UT as the lookup key. Renaming a field while leaving
	 * its string alone keeps the lookup unchanged. Editing the string changes which bundle entry
	 * is read, so every such string has to stay in step with the bundle entries. The constants are
	 * in no particular order, and their placement has no effect.
	 */
	public static final String UT_DATATYPE_CONNECTION_CHOICE_LABEL="UT_DATATYPE_CONNECTION_CHOICE_LABEL";
	public static final String NULL_CATEGORY="NULL_CATEGORY";
	public static final String LIB_VALIDATION_TYPES="LIB_VALIDATION_TYPES";
	public static final String TEARDOWN_COPY_TITLE="TEARDOWN_COPY_TITLE";
	public static final String COPY_TEST="COPY_TEST";
	public static final String MENU_UT="MENU_UT";
	public static final String DROP_SYNS_TASK="DROP_SYNS_TASK";
	public static final String COPY_LIB_STARTUP="COPY_LIB_STARTUP";
	public static final String UT_DEMO_CONNECTION_CHOICE_TITLE="UT_DEMO_CONNECTION_CHOICE_TITLE";
	public static final String UT_RUNNER_CONNECTION_CHOICE_LABEL="UT_RUNNER_CONNECTION_CHOICE_LABEL";
	public static final String TEST_COPY_LABEL="TEST_COPY_LABEL";
	public static final String INVAL="INVAL";
	public static final String TITLE_NAME="TITLE_NAME";
	public static final String REFERENCED_LIB_ITEM_TITLE="REFERENCED_LIB_ITEM_TITLE";
	public static final String DELETE_RESULT_TITLE="DELETE_RESULT_TITLE";
	public static final String RENAME_STARTUP_TITLE="RENAME_STARTUP_TITLE";
	public static final String RENAME_SUITE_TITLE="RENAME_SUITE_TITLE";
	public static final String BAD_REPO="BAD_REPO";
	public static final String DETAILS="DETAILS";
	public static final String SUITE_LABEL="SUITE_LABEL";
	public static final String UNSET_REPO="UNSET_REPO";
	public static final String ADD_LIB_STARTUP="ADD_LIB_STARTUP";
	public static final String EMPTY_NAME_TITLE="EMPTY_NAME_TITLE";
	public static final String BAD_DATATYPE_TITLE="BAD_DATATYPE_TITLE";
	public static final String MAIN_LIBRARY="MAIN_LIBRARY";
	public static final String DECORATE_ROOT_LABEL_TASK="DECORATE_ROOT_LABEL_TASK";
	public static final String RENAME_LIB_TEARDOWN="RENAME_LIB_TEARDOWN";
	public static final String COPY_CANCELED="COPY_CANCELED";
	public static final String LOOKUP_EDITOR_TAB="LOOKUP_EDITOR_TAB";
	public static final String NO_RESOURCE="NO_RESOURCE";
	public static final String DEFAULT_REPO="DEFAULT_REPO";
	public static final String NEW_TEST_IMPL_NAME="NEW_TEST_IMPL_NAME";
	public static final String OVERVIEW="OVERVIEW";
	public static final String BAD_TEST_CONN_TITLE="BAD_TEST_CONN_TITLE";
	public static final String IMPL_TITLE="IMPL_TITLE";
	public static final String SHARED_REPOS_MUST_NOT_EXIST="SHARED_REPOS_MUST_NOT_EXIST";
	public static final String CONFIRM_DELETE_RESULT="CONFIRM_DELETE_RESULT";
	public static final String CREATE_TITLE="CREATE_TITLE";
	public static final String PARAMETER="PARAMETER";
	public static final String ADD_DVQ_TITLE="ADD_DVQ_TITLE";
	public static final String BAD_VERSION="BAD_VERSION";
	public static final String CATEGORY_TITLE="CATEGORY_TITLE";
	public static final String RUN_TEST="RUN_TEST";
	public static final String CREATE_REPO_TASK="CREATE_REPO_TASK";
	/**
	 * This success key has a matching start key, CREATE_SYNS_TASK, further down. The same task and
	 * task-succeeded pattern appears for the repository, demo, purge and drop-synonym tasks.
	 */
	public static final String CREATE_SYNS_TASK_SUCCEEDED="CREATE_SYNS_TASK_SUCCEEDED";
	public static final String TYPE="TYPE";
	public static final String REPO_MENU="REPO_MENU";
	public static final String RUN_FAILED="RUN_FAILED";
	public static final String COPY_LIB_VALIDATION="COPY_LIB_VALIDATION";
	public static final String NEW_LIBRARY_NAME="NEW_LIBRARY_NAME";
	public static final String RENAME_TEARDOWN_TITLE="RENAME_TEARDOWN_TITLE";
	public static final String NEW_LOOKUP_CATEGORY_NAME="NEW_LOOKUP_CATEGORY_NAME";
	public static final String ADD_STARTUP_TITLE="ADD_STARTUP_TITLE";
	public static final String ADD_DATATYPE="ADD_DATATYPE";
	public static final String REMOVE_TEST="REMOVE_TEST";
	public static final String EXPORT="EXPORT";
	public static final String RESULTS="RESULTS";
	public static final String RENAME_LIB_DVQ="RENAME_LIB_DVQ";
	public static final String ADD_NESTED_SUITE="ADD_NESTED_SUITE";
	public static final String SELECT_TABLE_TITLE="SELECT_TABLE_TITLE";
	public static final String PURGE_REPO_TASK_SUCCEEDED="PURGE_REPO_TASK_SUCCEEDED";
	public static final String OUTVAL="OUTVAL";
	public static final String BAD_SHARED_VERSION_QUERY="BAD_SHARED_VERSION_QUERY";
	public static final String MAIN_SUITE="MAIN_SUITE";
	public static final String CONFIRM_DROP_REPOS_TITLE="CONFIRM_DROP_REPOS_TITLE";
	public static final String REPO_MUST_NOT_EXIST="REPO_MUST_NOT_EXIST";
	public static final String NO_ACTION="NO_ACTION";
	public static final String UT_USER_ADMIN_CONNECTION_CHOICE_TITLE="UT_USER_ADMIN_CONNECTION_CHOICE_TITLE";
	public static final String UT_DEMO_CONNECTION_CHOICE_LABEL="UT_DEMO_CONNECTION_CHOICE_LABEL";
	public static final String COPY_LIB_TEARDOWN="COPY_LIB_TEARDOWN";
	public static final String ADMIN_ROOT="ADMIN_ROOT";
	public static final String SAVE_BUTTON="SAVE_BUTTON";
	public static final String LIB_TEARDOWN_TYPES="LIB_TEARDOWN_TYPES";
	public static final String USER_ROOT="USER_ROOT";
	public static final String DISCARD_INFO="DISCARD_INFO";
	public static final String CREATE_REPO_TASK_SUCCEEDED="CREATE_REPO_TASK_SUCCEEDED";
	public static final String DELETE_SUITE="DELETE_SUITE";
	public static final String DELETE_LIB_DVQ="DELETE_LIB_DVQ";
	public static final String CONNECTION_LOST="CONNECTION_LOST";
	public static final String RENAME_IMPL="RENAME_IMPL";
	public static final String IMPL_LABEL="IMPL_LABEL";
	public static final String BAD_TEST_CONN="BAD_TEST_CONN";
	public static final String MAIN_TEST="MAIN_TEST";
	public static final String SHOW_SHARED_REPO="SHOW_SHARED_REPO";
	public static final String NO_REPO_QUERY="NO_REPO_QUERY";
	public static final String COPY_PREFIX="COPY_PREFIX";
	public static final String UT_REPOSITORY_CONNECTION_CHOICE_TITLE="UT_REPOSITORY_CONNECTION_CHOICE_TITLE";
	public static final String LOOKUP_EDITOR_MENU="LOOKUP_EDITOR_MENU";
	public static final String SHARED_REPO_TITLE="SHARED_REPO_TITLE";
	public static final String CREATE_REPO="CREATE_REPO";
	public static final String CATEGORY_LABEL="CATEGORY_LABEL";
	public static final String VALIDATION_LABEL="VALIDATION_LABEL";
	public static final String UNSAVED_TITLE="UNSAVED_TITLE";
	public static final String REMOVE_NESTED_SUITE="REMOVE_NESTED_SUITE";
	public static final String BAD_DATATYPE="BAD_DATATYPE";
	public static final String COPY_LIB_DVQ="COPY_LIB_DVQ";
	public static final String MAIN_REPORT="MAIN_REPORT";
	public static final String ADD_SUITE="ADD_SUITE";
	public static final String RENAME_IMPL_TITLE="RENAME_IMPL_TITLE";
	public static final String VALIDATION_COPY_TITLE="VALIDATION_COPY_TITLE";
	public static final String RENAME_VALIDATION_TITLE="RENAME_VALIDATION_TITLE";
	public static final String DELETE_CATEGORY="DELETE_CATEGORY";
	public static final String UNSAVED_INFO="UNSAVED_INFO";
	public static final String RUN_TEARDOWN_LABEL="RUN_TEARDOWN_LABEL";
	public static final String REVERT_BUTTON="REVERT_BUTTON";
	public static final String EXPORT_SUCCEEDED="EXPORT_SUCCEEDED";
	public static final String DATATYPE="DATATYPE";
	public static final String DROP_SYNS_TASK_SUCCEEDED="DROP_SYNS_TASK_SUCCEEDED";
	public static final String ADD_TEST_ITEM_TAB_NAME="ADD_TEST_ITEM_TAB_NAME";
	public static final String RUN_STARTUP_LABEL="RUN_STARTUP_LABEL";
	public static final String IMPORT_SUCCEEDED="IMPORT_SUCCEEDED";
	public static final String DELETE_TITLE="DELETE_TITLE";
	public static final String DROP_REPO_TASK="DROP_REPO_TASK";
	public static final String DISCARD_TITLE="DISCARD_TITLE";
	public static final String SHARED_REPO_ACCESS_LOCAL="SHARED_REPO_ACCESS_LOCAL";
	public static final String ROOT_NODE="ROOT_NODE";
	public static final String ADV_BUTTON_TXT="ADV_BUTTON_TXT";
	public static final String NOT_REPO_USER="NOT_REPO_USER";
	public static final String SUCCESS="SUCCESS";
	public static final String RENAME_TEST="RENAME_TEST";
	public static final String UT_USER_ADMIN_CONNECTION_CHOICE_LABEL="UT_USER_ADMIN_CONNECTION_CHOICE_LABEL";
	public static final String RENAME_LIB_VALIDATION="RENAME_LIB_VALIDATION";
	public static final String USAGES="USAGES";
	public static final String DEBUG_IMPL="DEBUG_IMPL";
	public static final String CONFIRM_DROP_REPOS="CONFIRM_DROP_REPOS";
	public static final String STARTUP_COPY_TITLE="STARTUP_COPY_TITLE";
	public static final String CREATE_DEMO_TASK_SUCCEEDED="CREATE_DEMO_TASK_SUCCEEDED";
	public static final String CREATE_TEST="CREATE_TEST";
	public static final String SHARED_REPO_ACCESS_SHARED="SHARED_REPO_ACCESS_SHARED";
	public static final String PACKAGED_TITLE_NAME="PACKAGED_TITLE_NAME";
	public static final String CREATE_SYNS="CREATE_SYNS";
	public static final String STARTUP_LABEL="STARTUP_LABEL";
	public static final String INVALID_TEST_OP="INVALID_TEST_OP";
	public static final String RENAME_DVQ_TITLE="RENAME_DVQ_TITLE";
	public static final String DUPLICATE_TITLE="DUPLICATE_TITLE";
	public static final String SELECT_EXPORT_FILE="SELECT_EXPORT_FILE";
	public static final String PURGE_SUITE_RESULTS="PURGE_SUITE_RESULTS";
	public static final String LIB_DVQS="LIB_DVQS";
	public static final String RETURNS_ARG_NAME="RETURNS_ARG_NAME";
	public static final String DUPLICATE_TEST="DUPLICATE_TEST";
	public static final String CONFIRM_DELETE="CONFIRM_DELETE";
	public static final String CONFIRM_PURGE_REPOS="CONFIRM_PURGE_REPOS";
	public static final String CREATE_DEMO="CREATE_DEMO";
	public static final String LOOKUPS="LOOKUPS";
	public static final String LIB_STARTUP_TYPES="LIB_STARTUP_TYPES";
	public static final String EMPTY_NAME="EMPTY_NAME";
	public static final String DELETE_IMPL="DELETE_IMPL";
	public static final String UT_REPOSITORY_CONNECTION_CHOICE_LABEL="UT_REPOSITORY_CONNECTION_CHOICE_LABEL";
	public static final String SYNC_TEST="SYNC_TEST";
	public static final String DELETE_LIB_STARTUP="DELETE_LIB_STARTUP";
	public static final String CREATE_SYNS_TASK="CREATE_SYNS_TASK";
	public static final String REPO_MUST_EXIST="REPO_MUST_EXIST";
	public static final String PURGE_REPO="PURGE_REPO";
	public static final String DROP_REPO_TASK_SUCCEEDED="DROP_REPO_TASK_SUCCEEDED";
	public static final String ADD_SUITE_ITEM_TITLE="ADD_SUITE_ITEM_TITLE";
	public static final String ADD_TEARDOWN_TITLE="ADD_TEARDOWN_TITLE";
	public static final String REFERENCED_LIB_ITEM="REFERENCED_LIB_ITEM";
	public static final String RENAME_LIB_STARTUP="RENAME_LIB_STARTUP";
	/**
	 * This is a separate key from DROP_REPO_TASK_SUCCEEDED. It gives the drop-repository success
	 * case a message of its own when the shared repository is involved.
	 */
	public static final String DROP_REPO_TASK_SUCCEEDED_SHARED_REPO="DROP_REPO_TASK_SUCCEEDED_SHARED_REPO";
	public static final String EDITOR_MENU="EDITOR_MENU";
	public static final String ADD_NESTED_SUITE_ITEM_TAB_NAME="ADD_NESTED_SUITE_ITEM_TAB_NAME";
	public static final String PURGE_TEST_RESULTS="PURGE_TEST_RESULTS";
	public static final String RENAME_TEST_TITLE="RENAME_TEST_TITLE";
	public static final String ADD_IMPL="ADD_IMPL";
	public static final String DELETE_LIB_TEARDOWN="DELETE_LIB_TEARDOWN";
	public static final String IMPORT_FAILED="IMPORT_FAILED";
	public static final String ADD_LIB_TEARDOWN="ADD_LIB_TEARDOWN";
	public static final String NAV_NAME="NAV_NAME";
	public static final String NO_REPO="NO_REPO";
	public static final String UT_DATATYPE_CONNECTION_CHOICE_TITLE="UT_DATATYPE_CONNECTION_CHOICE_TITLE";
	public static final String MUST_BE_ADMIN="MUST_BE_ADMIN";
	public static final String RENAME_SUITE="RENAME_SUITE";
	public static final String CREATE_DEMO_TASK="CREATE_DEMO_TASK";
	public static final String RENAME_CATEGORY_TITLE="RENAME_CATEGORY_TITLE";
	public static final String DATATYPE_TITLE="DATATYPE_TITLE";
	public static final String DROP_REPO="DROP_REPO";
	public static final String PURGE_RESULTS="PURGE_RESULTS";
	public static final String DELETE_RESULT="DELETE_RESULT";
	public static final String SHARED_REPO_MUST_EXIST="SHARED_REPO_MUST_EXIST";
	public static final String ADD_LIB_DVQ="ADD_LIB_DVQ";
	public static final String RENAME_LOOKUP_CATEGORY="RENAME_LOOKUP_CATEGORY";
	public static final String UT_RUNNER_CONNECTION_CHOICE_TITLE="UT_RUNNER_CONNECTION_CHOICE_TITLE";
	public static final String IMPORT_FILE="IMPORT_FILE";
	public static final String TEST_COPY_TITLE="TEST_COPY_TITLE";
	public static final String IMPL_NAME_LABEL="IMPL_NAME_LABEL";
	public static final String SELECT_IMPORT_FILE="SELECT_IMPORT_FILE";
	public static final String DVQ_COPY_TITLE="DVQ_COPY_TITLE";
	public static final String BAD_VERSION_QUERY="BAD_VERSION_QUERY";
	public static final String EXPORT_FAILED="EXPORT_FAILED";
	public static final String NEW_SUITE_NAME="NEW_SUITE_NAME";
	public static final String REPOS_USER="REPOS_USER";
	public static final String LOCAL_REPO_MUST_EXIST="LOCAL_REPO_MUST_EXIST";
	public static final String PURGE_REPO_TASK="PURGE_REPO_TASK";
	public static final String SUITE_TITLE="SUITE_TITLE";
	public static final String MANAGE_USERS="MANAGE_USERS";
	public static final String DELETE_TEST="DELETE_TEST";
	public static final String NO_SHARED_REPO="NO_SHARED_REPO";
	public static final String RUN_SUITE="RUN_SUITE";
	public static final String UT_ACCELERATOR_CATEGORY="UT_ACCELERATOR_CATEGORY";
	public static final String BAD_CONNECTION="BAD_CONNECTION";
	public static final String ADD_CATEGORY="ADD_CATEGORY";
	public static final String TEARDOWN_LABEL="TEARDOWN_LABEL";
	public static final String EDIT_BUTTON="EDIT_BUTTON";
	public static final String ADD_TEST="ADD_TEST";
	public static final String DVQ_LABEL="DVQ_LABEL";
	public static final String DELETE_DATATYPE="DELETE_DATATYPE";
	public static final String ERROR="ERROR";
	public static final String CONNECT_REPO="CONNECT_REPO";
	public static final String REFRESH="REFRESH";
	public static final String ADD_VALIDATION_TITLE="ADD_VALIDATION_TITLE";
	public static final String DROP_SYNS="DROP_SYNS";
	public static final String CONFIRM_PURGE_REPOS_TITLE="CONFIRM_PURGE_REPOS_TITLE";
	public static final String DELETE_LIB_VALIDATION="DELETE_LIB_VALIDATION";
	public static final String ADD_LIB_VALIDATION="ADD_LIB_VALIDATION";

	/**
	 * The base name is the fully qualified name of this class, so the bundle it names sits in this
	 * same package. The trailing marker tells NLS tooling that this literal is a lookup name, not
	 * user-visible text to translate.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.UtAddinArb"; //$NON-NLS-1$

	/**
	 * Created eagerly during class initialization. BUNDLE_NAME is a compile-time constant, so it
	 * already holds its value when this initializer runs the constructor, even though both are
	 * static fields.
	 */
	private static final UtAddinArb INSTANCE = new UtAddinArb();

	/**
	 * The constructor is private, so INSTANCE is the only object of this class. Every static
	 * accessor below therefore works against the same bundle binding that this super call sets up.
	 */
	private UtAddinArb()
	{
		super(BUNDLE_NAME);
	}

	/**
	 * Takes one of the key constants above and returns whatever getStringImpl resolves for it on
	 * the shared instance. This method adds no caching or fallback of its own, so behaviour for an
	 * unknown or null key is whatever the inherited implementation does.
	 */
	public static String getString(final String key)
	{
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Forwards the key to getImageImpl on the shared instance. The key is passed through
	 * unchanged, in the same way the string lookup does.
	 */
	public static Image getImage(String key)
	{
		return INSTANCE.getImageImpl(key);
	}

	/**
	 * Passes the key and the replacement values to formatImpl. Calling it with no replacements
	 * passes an empty array, not null, because of how Java varargs work. For example,
	 * format(ERROR) reaches formatImpl with replacements of length 0.
	 */
	public static String format(String key, Object... replacements)
	{
		return INSTANCE.formatImpl(key, replacements);
	}

	/**
	 * Forwards the key to getIconImpl on the shared instance. The returned value is a Swing Icon,
	 * not the AWT Image that getImage returns.
	 */
	public static Icon getIcon(String key)
	{
		return INSTANCE.getIconImpl(key);
	}

	/**
	 * Returns a boxed Integer taken from getIntegerImpl. Callers that unbox the result into an int
	 * must expect whatever that method returns for a missing or non-numeric entry.
	 */
	public static Integer getInteger(String key)
	{
		return INSTANCE.getIntegerImpl(key);
	}

	/**
	 * Shortcut for getString().
	 * <p>
	 * Retrieve message associated with the argument key.
	 */
	public static String get(final String key)
	{
		// Delegates to getString, so get(key) and getString(key) always give the same result for
		// the same key.
		return getString(key);
	}

}
