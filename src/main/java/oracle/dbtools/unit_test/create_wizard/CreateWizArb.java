/*
 * Holds the message keys used by the create-test wizard and resolves them through one eagerly
 * built bundle instance. The keys cover the step titles, the wizard image and title, and the
 * labels and notices for each panel. Each constant's value is its own bundle key. The static
 * methods forward to the MessagesBase implementation for strings, formatted text, images, icons
 * and integers.
 */
package oracle.dbtools.unit_test.create_wizard;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class CreateWizArb extends MessagesBase {
  // Step names
  public static final String SELECTOR_STEP = "SELECTOR_STEP";
  public static final String OPTIONS_STEP = "OPTIONS_STEP";
  public static final String STARTUP_STEP = "STARTUP_STEP";
  public static final String PARAMETERS_STEP = "PARAMETERS_STEP";
  public static final String VALIDATIONS_STEP = "VALIDATIONS_STEP";
  public static final String TEARDOWN_STEP = "TEARDOWN_STEP";
  public static final String SUMMARY_STEP = "SUMMARY_STEP";

  // Main image
  public static final String WIZ_IMAGE = "WIZ_IMAGE";

  // Main frame title
  public static final String MAIN_TITLE = "MAIN_TITLE";

  // Selector panel
  public static final String CANNOT_TEST_OPERATION = "CANNOT_TEST_OPERATION";

  // Options panel
  public static final String BROWSE_BUTTON_LABEL = "BROWSE_BUTTON_LABEL";
  /**
   * Also used by the summary text to name the chosen seeding option.
   */
  public static final String SEED_BUTTON_LABEL = "SEED_BUTTON_LABEL";
  public static final String NO_SEED_BUTTON_LABEL = "NO_SEED_BUTTON_LABEL";
  public static final String OPERATION_LABEL = "OPERATION_LABEL";
  public static final String OPERATION_FIELD_INITIAL_VALUE = "OPERATION_FIELD_INITIAL_VALUE";
  public static final String TEST_NAME_LABEL = "TEST_NAME_LABEL";
  // Startup panel
  public static final String STARTUP_LABEL = "STARTUP_LABEL";
  // Parameters panel
  public static final String PARAMETERS_LABEL = "PARAMETERS_LABEL";
  public static final String ARG_TYPE_NOT_SUPPORTED = "ARG_TYPE_NOT_SUPPORTED";
  public static final String RET_TYPE_NOT_SUPPORTED = "RET_TYPE_NOT_SUPPORTED";

  // Validations panel
  public static final String VALIDATIONS_LABEL = "VALIDATIONS_LABEL";

  // Teardown panel
  public static final String TEARDOWN_LABEL = "TEARDOWN_LABEL";

  // Summary panel
  public static final String CREATE_TEST_SUMMARY_NOTICE = "CREATE_TEST_SUMMARY_NOTICE";
  /**
   * Field labels in the summary text, each followed by ": " and the value.
   */
  public static final String CONNECTION_NOTICE = "CONNECTION_NOTICE";
  public static final String OPERATION_NOTICE = "OPERATION_NOTICE";
  public static final String TEST_NAME_NOTICE = "TEST_NAME_NOTICE";
  public static final String OPTION_NOTICE = "OPTION_NOTICE";
  public static final String EXPECTED_STATUS_NOTICE = "EXPECTED_STATUS_NOTICE";

  private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.create_wizard.CreateWizArb";
  /**
   * Built at class load, so every static accessor shares one instance.
   */
  private static final CreateWizArb INSTANCE = new CreateWizArb();
  
  private CreateWizArb() {
    super(BUNDLE_NAME);
  }
  
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  public static String get(String key) {
    return getString(key);
  }
  
  public static Image getImage(String key) {
    return INSTANCE.getImageImpl(key);
  }
  
  public static String format(String key, Object... args) {
    // Fills args into the text found for key, using the base class's formatting.
    return INSTANCE.formatImpl(key, args);
  }
  
  public static Icon getIcon(String key) {
    return INSTANCE.getIconImpl(key);
  }
  
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }
}
