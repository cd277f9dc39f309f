/* Stand-in for the host IDE's tree cell data: icon, text, tooltip and a user object (written from this project's callers). */
package oracle.ide.controls.tree;

import javax.swing.Icon;

/** What a CustomJTree row shows, plus the caller's own object. */
public class JTreeCellData {
    private final Icon _icon;
    private final String _text;
    private String _toolTipText;
    private boolean _textEnabled = true;
    private Object _userObject;

    public JTreeCellData(Icon icon, String text) {
        _icon = icon;
        _text = text;
    }

    public Icon getIcon() {
        return _icon;
    }

    public String getText() {
        return _text;
    }

    public String getToolTipText() {
        return _toolTipText;
    }

    public void setToolTipText(String text) {
        _toolTipText = text;
    }

    public boolean isTextEnabled() {
        return _textEnabled;
    }

    /** A disabled text is drawn greyed. */
    public void setTextEnabled(boolean enabled) {
        _textEnabled = enabled;
    }

    public Object getUserObject() {
        return _userObject;
    }

    public void setUserObject(Object userObject) {
        _userObject = userObject;
    }

    @Override
    public String toString() {
        return _text;
    }
}
