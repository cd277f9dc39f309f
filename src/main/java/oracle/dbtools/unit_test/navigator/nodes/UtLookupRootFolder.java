/*
 * Folder node type for the lookups section, behaving exactly like UtDefaultFolder.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtLookupRootFolder extends UtDefaultFolder {
    public UtLookupRootFolder(String displayText, String tooltipText, Icon icon) {
        super(displayText, tooltipText, icon);
    }
}
