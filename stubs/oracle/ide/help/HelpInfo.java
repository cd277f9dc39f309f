/* Stand-in for the host IDE's help topic reference (written from this project's callers). */
package oracle.ide.help;

/** Names the help topic of a window. */
public class HelpInfo {
    public HelpInfo(String topicId) {
    }
}
