/*
 * Folder node for the unit-test navigator with display text, a tooltip and an icon, stored through
 * protected setters from the constructor. Its data object is the folder itself, and both labels
 * and toString return the display text.
 */
package oracle.dbtools.unit_test.navigator.nodes;

import javax.swing.Icon;

import oracle.ide.model.DefaultContainer;

public class UtDefaultFolder extends DefaultContainer {
    protected String displayText;
    protected String tooltipText;
    protected Icon icon;

    public UtDefaultFolder (String displayText, String tooltipText, Icon icon) {
        setDisplayText(displayText);
        setTooltipText(tooltipText);
        setIcon(icon);
    }

    protected void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    protected void setTooltipText (String tooltipText) {
        this.tooltipText = tooltipText;
    }

    protected void setIcon(Icon icon) {
        this.icon = icon;
    }

    @Override
    public Object getData() {
        return this;
    }

    @Override
    public String getShortLabel() {
        return displayText;
    }


    public String getLongLabel() {
        return getShortLabel();
    }

    public Icon getIcon() {
        return icon;
    }

    public String getToolTipText() {
        // The tooltip is hidden when it is null or equal to the display text; a folder built with
        // ("Tests", "Tests", icon) shows none.
        return (tooltipText == null || tooltipText.equals(displayText)) ? null : tooltipText;
    }


    public String toString() {
        return getShortLabel();
    }
}
