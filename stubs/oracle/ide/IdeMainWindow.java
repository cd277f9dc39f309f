/* Stand-in for the host IDE's main window (written from this project's callers). */
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import oracle.ide.cmd.ExitCommand;
import oracle.ide.controller.Menubar;
import oracle.ide.docking.DockStation;

/** The frame: menu bar, a dock on the left for navigator windows, a tab area for editors, a status line. */
public class IdeMainWindow extends JFrame {
    private static final long serialVersionUID = 1L;

    /** Category name of actions shown in the View menu. */
    public static final String ACTION_CATEGORY_VIEW = "View";

    private final JTabbedPane _dock = new JTabbedPane();
    private final JTabbedPane _editors = new JTabbedPane();
    private final JLabel _status = new JLabel(" ");

    IdeMainWindow(Menubar menubar) {
        super("Unit Test");
        setJMenuBar(menubar.getJMenuBar());
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, _dock, _editors);
        split.setDividerLocation(300);
        _status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(_status, BorderLayout.SOUTH);
        setSize(1100, 750);
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                Ide.fireMainWindowOpened();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                ExitCommand.exit();
            }
        });
        _dock.addChangeListener(e -> {
            Component c = _dock.getSelectedComponent();
            if (c != null) {
                DockStation.getDockStation().activated(c);
            }
        });
    }

    /** Left dock: one tab per docked navigator window. */
    public JTabbedPane getDockPane() {
        return _dock;
    }

    /** Editor area: one tab per open editor. */
    public JTabbedPane getEditorPane() {
        return _editors;
    }

    /** Text of the status line (e.g. the running background task). */
    public void setStatus(String text) {
        _status.setText(text == null || text.isEmpty() ? " " : text);
    }
}
