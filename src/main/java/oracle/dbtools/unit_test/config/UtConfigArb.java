/*
 * Gives static access to the message bundle of the unit-test preferences page through one eagerly
 * built instance, whose MessagesBase methods resolve strings, formatted text, images, icons and
 * integers by key.
 */
package oracle.dbtools.unit_test.config;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class UtConfigArb extends MessagesBase {
  // Tab panel
  public static final String UT_CONFIG_PANEL = "UT_CONFIG_PANEL";

  // Input lookup category
  public static final String INPUT_LOOKUP_LABEL = "INPUT_LOOKUP_LABEL";
 
  
  private static final String BUNDLE_NAME = "oracle.dbtools.unit_test.config.UtConfigArb";
  /**
   * Created at class load, so every static accessor shares one bundle lookup object.
   */
  private static final UtConfigArb INSTANCE = new UtConfigArb();
  
  private UtConfigArb() {
    super(BUNDLE_NAME);
  }
  
  public static String getString(String key) {
    return INSTANCE.getStringImpl(key);
  }

  /**
   * Shorter alias of getString with identical results.
   */
  public static String get(String key) {
    return getString(key);
  }
  
  public static Image getImage(String key) {
    return INSTANCE.getImageImpl(key);
  }
  
  public static String format(String key, Object... args) {
    return INSTANCE.formatImpl(key, args);
  }
  
  public static Icon getIcon(String key) {
    return INSTANCE.getIconImpl(key);
  }
  
  public static Integer getInteger(String key) {
    return INSTANCE.getIntegerImpl(key);
  }
}
