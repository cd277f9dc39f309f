/* Stand-in for the host's database-tool image bundle: icons by key, blank 16x16 placeholders (written from this project's callers). */
package oracle.dbtools.raptor.images;

import javax.swing.Icon;

import oracle.javatools.icons.OracleIcons;

/** getIcon(key) returns a blank icon. */
public class RaptorImagesArb {
    private RaptorImagesArb() {
    }

    public static Icon getIcon(String key) {
        return OracleIcons.getIcon(key);
    }
}
