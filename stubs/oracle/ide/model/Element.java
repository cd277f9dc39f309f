/* Stand-in for the host IDE's model element: anything shown in a navigator tree (written from this project's callers). */
package oracle.ide.model;

import java.util.Iterator;

import javax.swing.Icon;

/**
 * An item of the navigator model. The tree shows its label, icon and tooltip, and asks it for
 * children when it has no filter.
 */
public interface Element {

    /** The object this element stands for; most elements are their own data. */
    Object getData();

    String getShortLabel();

    default String getLongLabel() {
        return getShortLabel();
    }

    default String getToolTipText() {
        return null;
    }

    default Icon getIcon() {
        return null;
    }

    /** Whether the tree should offer to expand this element. */
    default boolean mayHaveChildren() {
        return false;
    }

    /** The element's own children, or null when it keeps none. */
    default Iterator<Element> getChildren() {
        return null;
    }
}
