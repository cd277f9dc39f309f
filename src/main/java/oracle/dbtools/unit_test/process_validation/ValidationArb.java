/*
 * Supplies localized resources for the process validation package from the resource bundle named
 * by BUNDLE_NAME. The static methods all delegate to one private instance, which is built when the
 * class initializes and handles each lookup through its MessagesBase methods. Callers pass one of
 * the key constants below, or any other bundle key, to getString, format, getImage, getIcon or
 * getInteger.
 */
package oracle.dbtools.unit_test.process_validation;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class ValidationArb extends MessagesBase 
{
  /**
   * The value of each key constant is its own name, so the bundle must hold an entry under exactly
   * that text for the lookup to find it.
   */
  public final static String SUCCESS_TITLE = "SUCCESS_TITLE";
  public final static String RESULTSET_COMPARE_NAME = "RESULTSET_COMPARE_NAME";
  public final static String LIB_LOCAL = "LIB_LOCAL";
  public final static String BOOLEAN_FUNCTION_NAME = "BOOLEAN_FUNCTION_NAME";
  public final static String RESULTSET_COMPARE_NOTE = "RESULTSET_COMPARE_NOTE";
  public final static String RESULTS_LABEL = "RESULTS_LABEL";
  public final static String RESULT_SET_COMPARE_CHECK_FAILED = "RESULT_SET_COMPARE_CHECK_FAILED";
  public final static String SOURCE_QUERY_LABEL = "SOURCE_QUERY_LABEL";
  public final static String QUERY_ROWS_NAME = "QUERY_ROWS_NAME";
  public final static String QUERY_ROWS_CHECK_FAILED = "QUERY_ROWS_CHECK_FAILED";
  public final static String CODE_VALIDATION_NAME = "CODE_VALIDATION_NAME";
  public final static String SELECT_SUCCESS_MESSAGE = "SELECT_SUCCESS_MESSAGE";
  public final static String VALIDATION_LABEL = "VALIDATION_LABEL";
  public final static String QUERY_NO_ROWS_CHECK_FAILED = "QUERY_NO_ROWS_CHECK_FAILED";
  public final static String SELECT_FAILED_MESSAGE = "SELECT_FAILED_MESSAGE";
  public final static String QUERY_RET_NO_ROWS_TEMPLATE = "QUERY_RET_NO_ROWS_TEMPLATE";
  public final static String TABLE_COMPARE_NAME = "TABLE_COMPARE_NAME";
  public final static String NONE = "NONE";
  public final static String EDIT_BUTTON_LABEL = "EDIT_BUTTON_LABEL";
  public final static String SOURCE_TABLE_LABEL = "SOURCE_TABLE_LABEL";
  public final static String TABLE_COMPARE_NOTE = "TABLE_COMPARE_NOTE";
  public final static String CHECK_BUTTON_LABEL = "CHECK_BUTTON_LABEL";
  public final static String QUERY_NO_ROWS_NAME = "QUERY_NO_ROWS_NAME";
  public final static String BROWSE_BUTTON_LABEL = "BROWSE_BUTTON_LABEL";
  public final static String TARGET_TABLE_LABEL = "TARGET_TABLE_LABEL";
  public final static String BOOLEAN_CODE_TEMPLATE = "BOOLEAN_CODE_TEMPLATE";
  public final static String FAILED_TITLE = "FAILED_TITLE";
  public final static String PLSQL_CODE_TEMPLATE = "PLSQL_CODE_TEMPLATE";
  public final static String BOOLEAN_CHECK_FAILED = "BOOLEAN_CHECK_FAILED";
  public final static String QUERY_RET_ROWS_TEMPLATE = "QUERY_RET_ROWS_TEMPLATE";
  public final static String TABLE_COMPARE_CHECK_FAILED = "TABLE_COMPARE_CHECK_FAILED";
  public final static String EDIT_QUERY_TITLE = "EDIT_QUERY_TITLE";
  public final static String EDIT_CONDITION_TITLE = "EDIT_CONDITION_TITLE";
  public final static String TARGET_QUERY_LABEL = "TARGET_QUERY_LABEL";

  /**
   * The constructor is private, so the only instance is INSTANCE, which is bound to this class's
   * bundle.
   */
  private ValidationArb() {
    super(BUNDLE_NAME);
  }

  /**
   * This is a compile-time constant, so its value is already set when INSTANCE is constructed on
   * the next line during class initialization.
   */
  private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.process_validation.ValidationArb"; //$NON-NLS-1$
  /**
   * The instance is created eagerly, once, when the class initializes, and every static accessor
   * shares it.
   */
  private static final ValidationArb INSTANCE = new ValidationArb();
  
  /**
   * Get java.lang.String
   * @param aKey
   * @return 
   */
  public static String getString(String aKey) {
      // The MessagesBase implementation on the shared instance does the lookup, so what happens
      // for an unknown key is decided there.
      return INSTANCE.getStringImpl(aKey);
  }
    
  /**
   * Get java.lang.String
   * @param aKey
   * @return 
   */
  public static String get(String aKey) {
      // Short alias that gives the same result as getString for the same key.
      return getString(aKey);
  }
    
  /**
   * Get java.awt.Image
   * @param aKey
   * @return 
   */
  public static Image getImage(String aKey) {
      // Image resources are resolved through the same bundle, using the key given.
      return INSTANCE.getImageImpl(aKey);
  }
    
  /**
   * Format a String
   * @param aKey
   * @param args
   * @return
   */
  public static String format(String aKey,Object ... args) {
      // The varargs are passed on as one array, so format(key) with no arguments hands formatImpl
      // an empty array.
      return INSTANCE.formatImpl(aKey,args);
  }
    
  /**
   * Get javax.swing.Icon
   * @param aKey
   * @return 
   */
  public static Icon getIcon(String aKey) {
      // Icon lookup also goes through the shared bundle instance.
      return INSTANCE.getIconImpl(aKey);
  }
  
  /**
   * Get java.lang.Integer
   * @param aKey
   * @return 
   */
  public static Integer getInteger(String aKey) {
      // Integer values are read from the bundle by key in the same way.
      return INSTANCE.getIntegerImpl(aKey);
  } 
}
