/* Stand-in for the host's resource locator: every classpath location of a resource folder
   (written from this project's callers). */
package oracle.dbtools.util;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class Resource {

    /** URLs of every classpath location of path (e.g. "a/b/reports"), or null when there is none. */
    public static URL[] getPath(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = Resource.class.getClassLoader();
        }
        try {
            List<URL> urls = Collections.list(loader.getResources(p));
            return urls.isEmpty() ? null : urls.toArray(new URL[0]);
        } catch (IOException e) {
            return null;
        }
    }
}
