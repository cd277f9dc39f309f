/* Stand-in for the host's shared icon set: every icon is a blank transparent 16x16 placeholder (written from this project's callers). */
package oracle.javatools.icons;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** getIcon(name) returns a blank icon carrying the name as its description. */
public class OracleIcons {
    private OracleIcons() {
    }

    public static Icon getIcon(String name) {
        ImageIcon icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        icon.setDescription(name);
        return icon;
    }
}
