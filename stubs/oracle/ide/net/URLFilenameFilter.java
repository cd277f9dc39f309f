/* Stand-in for the host IDE's URL name filter (written from this project's callers). */
package oracle.ide.net;

import java.net.URL;

/** Chooses entries of a URL folder: dir is the folder, name the entry's name. */
public interface URLFilenameFilter {
    boolean accept(URL dir, String name);
}
