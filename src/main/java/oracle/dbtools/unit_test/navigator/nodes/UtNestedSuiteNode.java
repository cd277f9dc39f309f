package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

/**
 * A nested test suite node.
 */
public class UtNestedSuiteNode extends UtDefaultElement
{
    /**
     * The ID of the suite this nested suite node points to.
     */
    private String _suiteId;
    
    /**
     * Builds a leaf node; the suite it refers to is set afterwards through setSuiteId.
     */
    public UtNestedSuiteNode(String friendlyName, String realName, Icon primaryIcon)
    {
        super(friendlyName, realName, primaryIcon);
    }

    /**
     * Nested suite nodes never have children.
     */
    public boolean mayHaveChildren()
    {
        return false;
    }

    /**
     * The ID is not set by the constructor, so it stays null until this is called.
     */
    public void setSuiteId(String suiteId) {
        this._suiteId = suiteId;
    }

    public String getSuiteId() {
        return _suiteId;
    }
}
