/* Stand-in for the host IDE's extension registry (written from this project's callers). */
package oracle.ide;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/** Gives each extension a private folder under <ut.home>/system/<extension id>/. */
public class ExtensionRegistry {
    private static final ExtensionRegistry INSTANCE = new ExtensionRegistry();

    public static ExtensionRegistry getExtensionRegistry() {
        return INSTANCE;
    }

    /** URL of the extension's folder (created if missing), ending with a slash. */
    public URL getSystemDirectory(String extensionId) {
        File dir = new File(new File(Ide.getHome(), "system"), extensionId);
        dir.mkdirs();
        try {
            return dir.toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
    }
}
