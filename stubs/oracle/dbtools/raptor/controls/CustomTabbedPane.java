/* Stand-in for the host's tabbed panel: a JPanel holding a JTabbedPane (written from this project's callers). */
package oracle.dbtools.raptor.controls;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** Tabs with icon-first addTab, selection by index and an index lookup by panel. */
public class CustomTabbedPane extends JPanel {
    private static final long serialVersionUID = 1L;
    private final JTabbedPane _tabs = new JTabbedPane();

    public CustomTabbedPane() {
        super(new BorderLayout());
        add(_tabs, BorderLayout.CENTER);
    }

    public void addTab(Icon icon, String title, Component component) {
        _tabs.addTab(title, icon, component);
    }

    /** Index of the tab showing component, or -1. */
    public int getPanelIndex(Component component) {
        return _tabs.indexOfComponent(component);
    }

    public void setSelectedIndex(int index) {
        _tabs.setSelectedIndex(index);
    }
}
