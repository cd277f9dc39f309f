/*
 * Navigator element for a parameter that passes its names and icon to the base element and always
 * reports that it has no children.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

public class UtParamElement extends UtDefaultElement 
{
    public UtParamElement(String friendlyName, String realName, Icon image)
    {
        super(friendlyName, realName, image);
    }
    
    public boolean mayHaveChildren()
    {
    	return false;
    }
 
}
