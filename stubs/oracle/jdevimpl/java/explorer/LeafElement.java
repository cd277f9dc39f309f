/* Stand-in for the host IDE's plain leaf element (written from this project's callers). */
package oracle.jdevimpl.java.explorer;

import javax.swing.Icon;

import oracle.ide.model.Element;

/** A childless tree entry with a label, tooltip and icon. */
public class LeafElement implements Element {
    private final String _label;
    private final String _toolTip;
    private final Icon _icon;

    public LeafElement(String label, String toolTip, Icon icon) {
        _label = label;
        _toolTip = toolTip;
        _icon = icon;
    }

    @Override
    public Object getData() {
        return this;
    }

    @Override
    public String getShortLabel() {
        return _label;
    }

    @Override
    public String getToolTipText() {
        return _toolTip;
    }

    @Override
    public Icon getIcon() {
        return _icon;
    }

    @Override
    public String toString() {
        return _label;
    }
}
