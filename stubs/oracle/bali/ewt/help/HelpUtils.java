/* Stand-in for the host's help id utility (written from this project's callers). */
package oracle.bali.ewt.help;

import java.awt.Component;

import oracle.ide.help.HelpSystem;

/** Records a help id on a component; there is no help content to show. */
public final class HelpUtils {
    private HelpUtils() {
    }

    public static void setHelpID(Component component, String helpId) {
        HelpSystem.getHelpSystem().registerTopic(component, helpId);
    }
}
