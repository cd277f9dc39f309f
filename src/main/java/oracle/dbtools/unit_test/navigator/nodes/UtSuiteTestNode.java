package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

/**
 * A suite test node.
 */
public class UtSuiteTestNode extends UtDefaultElement 
{
    /**
     * The ID of the suite this test points to.
     */
    private String _suiteId;
    
    /**
     * The suite ID is not set here; it stays null until setSuiteId is called, so callers must set
     * it.
     */
    public UtSuiteTestNode(String friendlyName, String realName, Icon image)
    {
        super(friendlyName, realName, image);
    }
 
    /**
     * Suite test nodes never have children.
     */
    public boolean mayHaveChildren()
    {
        return false;
    }
    
    /**
     * Set the ID of the suite this test points to.
     */
    public void setSuiteId(String suiteId) {
        _suiteId = suiteId;
    }

    /**
     * Returns the ID of the suite.
     */
    public String getSuiteId() {
        return _suiteId;
    }
}
