/*
 * A panel for a scroll pane: the viewport size starts from the panel's preferred size, the panel
 * is stretched or narrowed to the viewport's width and it keeps its own height, so only vertical
 * scrolling appears.
 */
package oracle.dbtools.unit_test.editor;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * Details panel placed in a JScrollPane: it follows the viewport's width and scrolls vertically.
 */
public class ScrollableJPanel extends JPanel implements Scrollable {
    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        // Paging moves one full visible height, or one full width for a horizontal bar.
        return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
