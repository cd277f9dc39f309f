/*
 * Editor node for a test, built under a parent element with the test URL protocol and shown with
 * the add-in's test editor icon.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.net.UtUrlFileSystemHelper;

public class UtTestEditorNode extends UtEditorNode
{
    public UtTestEditorNode(UtDefaultElement parent)
    {
        super(parent, UtUrlFileSystemHelper.TEST_PROTOCOL);
    }

    public Icon getIcon()
    {
        return UtAddin.testEditorIcon;
    }
}
