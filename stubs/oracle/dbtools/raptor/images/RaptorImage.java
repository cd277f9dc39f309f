/* Stand-in for the host's database-tool image set: blank transparent 16x16 icons (written from this project's callers). */
package oracle.dbtools.raptor.images;

import javax.swing.Icon;

import oracle.javatools.icons.OracleIcons;

/** getIcon(name) and getInstance() give blank placeholder icons. */
public class RaptorImage {
    private static final Icon BLANK = OracleIcons.getIcon("blank");

    private RaptorImage() {
    }

    public static Icon getIcon(String name) {
        return OracleIcons.getIcon(name);
    }

    /** The default (blank) icon. */
    public static Icon getInstance() {
        return BLANK;
    }
}
