/*
 * Base node for unit-test tree items that keeps a name, a tooltip, an icon and a separate id. The
 * name serves as both the short and the long label, and the tooltip text is returned as given. It
 * reports that it may have children unless a subclass overrides that.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.ide.model.Node;
import oracle.ide.model.UpdateMessage;

public abstract class UtDefaultElement extends Node {
    /**
     * Independent of the name, and null until setId is called.
     */
    private String id;
    private String _name;
    private String _tip;
    private Icon _icon;
    
    /**
     * Both message ids are obtained once at class load from UpdateMessage.newMessageID, with keys
     * built from this class's name.
     */
    public static final int RELATION_NODE_CHANGED_MESSAGE_ID =
        UpdateMessage.newMessageID(UtDefaultElement.class.getName() + ".relationNodeChanged");
    public static final int RELATION_NODE_MODIFIED_MESSAGE_ID =
        UpdateMessage.newMessageID(UtDefaultElement.class.getName() + ".relationNodeModified");

    public UtDefaultElement(String name, String tip, Icon icon) { 
        _name = name;
        _tip = tip;
        _icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Icon getIcon() {
        return _icon;
    }

    public void setIcon(Icon icon) {
        this._icon = icon;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getTip() {
        return _tip;
    }

    public void setTip(String tip) {
        this._tip = tip;
    }

    public String getLongLabel() {
        return _name;
    }

    @Override
    public String getShortLabel() {
        return _name;
    }

    public String getToolTipText() {
        return _tip;
    }
    
    public boolean mayHaveChildren() {
        return true;
    }
}
