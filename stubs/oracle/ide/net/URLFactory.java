/* Stand-in for the host IDE's URL factory (written from this project's callers). */
package oracle.ide.net;

import java.net.MalformedURLException;
import java.net.URL;

/** Makes URLs, also of the protocols registered through URLFileSystem.addURLStreamHandlerFactory. */
public final class URLFactory {
    private URLFactory() {
    }

    /** protocol:path (e.g. "sqldev.unit_test:UtTestEditorNode/x"); null if it cannot be made. */
    public static URL newURL(String protocol, String path) {
        try {
            return new URL(protocol, "", -1, path, URLFileSystem.handlerFor(protocol));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The entry name inside the folder URL dir; null if it cannot be made. */
    public static URL newURL(URL dir, String name) {
        try {
            return new URL(dir, name);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
