/* Stand-in for the host IDE's menu description (written from this project's callers). */
package oracle.ide.util;

import javax.swing.Icon;

/** Label, mnemonic and icon of a menu that an editor contributes. */
public class MenuSpec {
    /**
     * This stub ignores all three arguments, unlike the host's MenuSpec.
     */
    public MenuSpec(String label, Integer mnemonic, Icon icon) {
    }
}
