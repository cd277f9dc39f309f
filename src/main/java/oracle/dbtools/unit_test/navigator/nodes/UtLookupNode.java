/*
 * Leaf element for a lookup that carries a category and a datatype, each with its own id, and
 * never reports children. The pair getters wrap an id and a text into PairElement values built
 * fresh on each call.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.dbtools.raptor.controls.celleditor.PairElement;

public class UtLookupNode extends UtDefaultElement {
    private String _datatype;
    private String _category;
    private String _cat_id;
    private String _datatype_id;

    public String getCategory() {
        return _category;
    }

    public void setCategory(String _category) {
        this._category = _category;
    }

    public String getDataTypeId() {
        return _datatype_id;
    }

    public void setDataTypeId(String _datatype_id) {
        this._datatype_id = _datatype_id;
    }

    public String getCatId() {
        return _cat_id;
    }

    public void setCatId(String _cat_id) {
        this._cat_id = _cat_id;
    }

    public String getDatatype() {
        return _datatype;
    }

    /**
     * Pairs the element id from getId with the datatype text.
     */
    public PairElement getDatatypePair() {
        return new PairElement(getId(), getDatatype());
    }

    /**
     * Pairs the category id with the category text; either may be null if it was never set.
     */
    public PairElement getCategoryPair() {
        return new PairElement(getCatId(), getCategory());
    }

    public void setDatatype(String _datatype) {
        this._datatype = _datatype;
    }

    public UtLookupNode(String name, String tip, Icon icon) {
        super(name, tip, icon);
    }

    @Override
    public boolean mayHaveChildren() {
        return false;
    }
}
