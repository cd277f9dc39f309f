/*
 * Gives static access to localized strings, images, icons and integers from the bundle named by
 * BUNDLE_NAME. One private instance is created when the class loads, and each static method
 * delegates to the matching MessagesBase implementation method on it. Each public constant is a
 * key whose value equals its name, so getString(DIALOG_TITLE) looks up "DIALOG_TITLE".
 */
package oracle.dbtools.unit_test.manage_user;

import java.awt.Image;

import javax.swing.Icon;

import oracle.dbtools.raptor.utils.MessagesBase;

public class UserStrings extends MessagesBase
{
  public static final String NO_ROLES = "NO_ROLES";
  public static final String ADMIN_TAB = "ADMIN_TAB";
  public static final String NO_ADMIN_ADMIN = "NO_ADMIN_ADMIN";
  public static final String NO_ADMIN_PERM = "NO_ADMIN_PERM";
  public static final String DIALOG_TITLE = "DIALOG_TITLE";
  public static final String NO_READ_PERM = "NO_READ_PERM";
  public static final String INFO_TITLE = "INFO_TITLE";
  public static final String NO_SELECT = "NO_SELECT";
  public static final String USER_TAB = "USER_TAB";
  public static final String INSUFFICIENT_ROLE_PRIVS = "INSUFFICIENT_ROLE_PRIVS";
  public static final String NO_USER_PERM = "NO_USER_PERM";
  public static final String WITH_ADMIN = "WITH_ADMIN";
  public static final String NO_BASIC_PRIVS = "NO_BASIC_PRIVS";

  private static final String BUNDLE_NAME =
    "oracle.dbtools.unit_test.manage_user.UserStrings";
  /**
   * Built once at class load; the private constructor keeps other code from creating more
   * instances.
   */
  private static final UserStrings INSTANCE = new UserStrings();

  private UserStrings()
  {
    super(BUNDLE_NAME);
  }

  public static String getString(String key)
  {
    return INSTANCE.getStringImpl(key);
  }
  /**
   * Alias that returns exactly what getString returns for the same key.
   */
  public static String get(String key)
  {
    return getString(key);
  }

  public static Image getImage(String key)
  {
    return INSTANCE.getImageImpl(key);
  }

  /**
   * Passes the key and the varargs arguments unchanged to formatImpl.
   */
  public static String format(String key, Object... arguments)
  {
    return INSTANCE.formatImpl(key, arguments);
  }

  public static Icon getIcon(String key)
  {
      return INSTANCE.getIconImpl(key);
  }

  public static Integer getInteger(String key)
  {
      return INSTANCE.getIntegerImpl(key);
  }
}
