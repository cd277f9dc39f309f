/* Stand-in for the host UI library's label helpers: '&' marks the mnemonic letter of a label (written from this project's callers). */
package oracle.bali.share.nls;

import java.awt.event.KeyEvent;

/** "&&" stands for a literal '&'. */
public class StringUtils {
    private StringUtils() {
    }

    /** The label without its mnemonic marker, e.g. "&Unit Test" gives "Unit Test". */
    public static String stripMnemonic(String label) {
        if (label == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(label.length());
        for (int i = 0; i < label.length(); i++) {
            char c = label.charAt(i);
            if (c == '&' && i + 1 < label.length()) {
                c = label.charAt(++i);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Key code of the letter after the marker (KeyEvent.VK_U for "&Unit Test"), or 0 without one. */
    public static int getMnemonicKeyCode(String label) {
        if (label != null) {
            for (int i = 0; i + 1 < label.length(); i++) {
                if (label.charAt(i) == '&') {
                    char c = label.charAt(++i);
                    if (c != '&') {
                        return KeyEvent.getExtendedKeyCodeForChar(c);
                    }
                }
            }
        }
        return 0;
    }
}
