/* Stand-in for the host IDE's per-protocol URL helper (written from this project's callers). */
package oracle.ide.net;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/** Answers file-system questions for the URLs of one protocol; registered with URLFileSystem. */
public class URLFileSystemHelper {
    /** Last modification time, in ms; 0 when unknown. */
    public long lastModified(URL url) {
        if ("file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI()).lastModified();
            } catch (URISyntaxException | IllegalArgumentException e) {
                return 0L;
            }
        }
        return 0L;
    }
}
