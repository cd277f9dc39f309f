/* Stand-in for the host IDE's help system (written from this project's callers). */
package oracle.ide.help;

import java.awt.Component;

import javax.swing.JComponent;

/** There is no help content here: a topic is only recorded on the component (client property "helpTopic"). */
public class HelpSystem {
    private static final HelpSystem INSTANCE = new HelpSystem();

    public static HelpSystem getHelpSystem() {
        return INSTANCE;
    }

    public void registerTopic(Component component, String topicId) {
        if (component instanceof JComponent) {
            ((JComponent) component).putClientProperty("helpTopic", topicId);
        }
    }
}
