/* Stand-in for the host's database preferences (written from this project's callers). */
package oracle.dbtools.raptor.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Database display settings: <ut.home>/preferences.properties, with defaults (NULLDISPLAY = "(null)"). */
public final class DBConfig {

    private static DBConfig instance;

    private final Properties defaults = new Properties();

    private DBConfig() {
        defaults.setProperty("NULLDISPLAY", "(null)");
    }

    public static synchronized DBConfig getInstance() {
        if (instance == null) {
            instance = new DBConfig();
        }
        return instance;
    }

    public String getString(String key) {
        Properties p = new Properties(defaults);
        String home = System.getProperty("ut.home", System.getProperty("user.home") + File.separator + ".ut-ide");
        File f = new File(home, "preferences.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                // the defaults apply
            }
        }
        return p.getProperty(key);
    }
}
