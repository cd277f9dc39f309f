package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

/**
 * A lookup category; its children are the category's datatypes.
 */
public class UtLookupCategoryFolder extends UtDefaultElement {
    private String _category;

    /**
     * The category is not given here; it stays null until setCategory is called.
     */
    public UtLookupCategoryFolder(String name, String tip, Icon icon) {
        super(name, tip, icon);
    }

    public void setCategory(String category) {
        this._category = category;
    }
}
