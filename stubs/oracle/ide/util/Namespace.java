/* Stand-in for the host IDE's named value set handed to wizards (written from this project's callers). */
package oracle.ide.util;

import java.util.HashMap;

/** Values shared by the pages of a wizard, by name. */
public class Namespace extends HashMap<String, Object> {
    private static final long serialVersionUID = 1L;
}
