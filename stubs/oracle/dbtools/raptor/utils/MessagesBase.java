/* Stand-in for the host's message-bundle base class: loads the .properties bundle named by a
   subclass and answers text, formatted text, integer and image lookups (written from this project's callers). */
package oracle.dbtools.raptor.utils;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class MessagesBase {

    private final String bundleName;
    private final ResourceBundle bundle;

    /**
     * Loads the properties bundle with the given base name (e.g. "a.b.Name" reads /a/b/Name.properties,
     * plus locale variants) through the subclass's class loader. A missing bundle is logged, and
     * lookups then answer the key itself.
     */
    protected MessagesBase(String bundleName) {
        this.bundleName = bundleName;
        ResourceBundle b = null;
        try {
            ClassLoader loader = getClass().getClassLoader();
            b = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader,
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            log().log(Level.WARNING, "Message bundle not found: " + bundleName);
        }
        this.bundle = b;
    }

    /** Text for key; the key itself (and a log entry) when the bundle has no such entry. */
    protected String getStringImpl(String key) {
        if (bundle != null && key != null) {
            try {
                return bundle.getString(key);
            } catch (MissingResourceException e) {
                // fall through
            }
        }
        log().log(Level.WARNING, "Missing message " + key + " in " + bundleName);
        return key;
    }

    /** Text for key with {0}-style placeholders replaced by args (java.text.MessageFormat rules). */
    protected String formatImpl(String key, Object... args) {
        String pattern = getStringImpl(key);
        if (pattern == null) {
            return null;
        }
        try {
            return MessageFormat.format(pattern, args == null ? new Object[0] : args);
        } catch (IllegalArgumentException e) {
            log().log(Level.WARNING, "Bad message pattern for " + key + " in " + bundleName, e);
            return pattern;
        }
    }

    /** Entry for key read as an Integer, or null when absent or not a number. */
    protected Integer getIntegerImpl(String key) {
        String s = getStringImpl(key);
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Image for key: the stand-in host has no image files, so this is a blank 16x16 placeholder. */
    protected Image getImageImpl(String key) {
        return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
    }

    /** Icon for key: a blank 16x16 placeholder (see getImageImpl). */
    protected Icon getIconImpl(String key) {
        return new ImageIcon(getImageImpl(key));
    }

    private static Logger log() {
        return Logger.getLogger(MessagesBase.class.getName());
    }
}
