/*
 * Editor node for a suite, built under a parent element with the suite URL protocol and shown with
 * the add-in's suite editor icon.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.dbtools.unit_test.UtAddin;
import oracle.dbtools.unit_test.net.UtUrlFileSystemHelper;

public class UtSuiteEditorNode extends UtEditorNode
{
    public UtSuiteEditorNode(UtDefaultElement parent)
    {
        super(parent,UtUrlFileSystemHelper.SUITE_PROTOCOL);
    }


    public Icon getIcon()
    {
        return UtAddin.suiteEditorIcon;
    }
}
