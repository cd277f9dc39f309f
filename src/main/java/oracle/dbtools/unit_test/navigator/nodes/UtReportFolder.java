/*
 * Report folder node built on the IDE's default container type, with a constructor that takes two
 * names and an icon.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.ide.model.DefaultContainer;

public class UtReportFolder extends DefaultContainer 
{
    public UtReportFolder(String friendlyName, String realName, Icon image)
    {
    }
 
}
