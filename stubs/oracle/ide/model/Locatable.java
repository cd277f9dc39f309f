/* Stand-in for the host IDE's located-object interface (written from this project's callers). */
package oracle.ide.model;

import java.net.URL;

/** An object with a URL. */
public interface Locatable {

    URL getURL();
}
