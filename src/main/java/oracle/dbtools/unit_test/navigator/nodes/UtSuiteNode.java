/*
 * Navigator element for a test suite that takes all of its behaviour, including whether it may
 * have children, from the base element.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

/**
 * A test suite node.
 */
public class UtSuiteNode extends UtDefaultElement
{
    public UtSuiteNode(String friendlyName, String realName, Icon primaryIcon)
    {
        super(friendlyName, realName, primaryIcon);
    }

}
