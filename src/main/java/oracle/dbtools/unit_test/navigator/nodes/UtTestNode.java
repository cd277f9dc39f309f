/*
 * Navigator element for a globally saved test that takes all of its behaviour, including children
 * handling, from the base element.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

/**
 * A globally saved test.
 */
public class UtTestNode extends UtDefaultElement 
{
	
    public UtTestNode(String friendlyName, String realName, Icon image)
    {
        super(friendlyName, realName, image);
    }
    
}
