/* Stand-in for the host IDE's editor manager: opens the editor an EditorAddin names for a node, in a tab of the main window (written from this project's callers). */
package oracle.ide.editor;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.IdeMainWindow;
import oracle.ide.model.Node;
import oracle.ide.model.UpdateMessage;

/** One per host; keeps the registered addins and the open editors with their tabs. */
public class EditorManager {
    private static final EditorManager INSTANCE = new EditorManager();
    private static JTabbedPane s_detached;

    /** An open editor, the component in its tab and the tab's title label. */
    private static final class Tab {
        final Editor editor;
        final Component gui;
        final JLabel title = new JLabel();

        Tab(Editor editor, Component gui) {
            this.editor = editor;
            this.gui = gui;
        }
    }

    // changed on the event thread, read from any thread (e.g. a test run refreshing its editor)
    private final List<EditorAddin> _addins = new CopyOnWriteArrayList<EditorAddin>();
    private final List<Tab> _tabs = new CopyOnWriteArrayList<Tab>();

    public static EditorManager getEditorManager() {
        return INSTANCE;
    }

    /** The main window's editor tab area; a detached one while no window exists (e.g. in tests). */
    public static synchronized JTabbedPane getEditorArea() {
        IdeMainWindow window = Ide.getMainWindow();
        JTabbedPane tabs = window != null ? window.getEditorPane() : s_detached;
        if (tabs == null) {
            tabs = s_detached = new JTabbedPane();
        }
        if (tabs.getClientProperty(EditorManager.class) == null) {
            // an editor brought to the front by the user is told so, as openEditor does
            tabs.putClientProperty(EditorManager.class, Boolean.TRUE);
            final JTabbedPane t = tabs;
            t.addChangeListener(e -> INSTANCE.shown(t.getSelectedComponent()));
        }
        return tabs;
    }

    public void registerDynamic(EditorAddin addin) {
        _addins.add(addin);
    }

    /** The registered addin for this editor class, or null. */
    public EditorAddin getEditorAddin(Class<?> editorClass) {
        for (EditorAddin addin : _addins) {
            if (addin.getEditorClass() == editorClass) {
                return addin;
            }
        }
        return null;
    }

    /** A copy, so callers may close editors while walking it. */
    public List<Editor> getAllEditors() {
        List<Editor> editors = new ArrayList<Editor>();
        for (Tab tab : _tabs) {
            editors.add(tab.editor);
        }
        return editors;
    }

    /**
     * Brings the editor already showing the context's node to the front, or creates the editor
     * of the addin that claims the node (highest non-NaN weight), opens it and adds its tab.
     */
    public Editor openEditor(OpenEditorOptions options) {
        Context context = options.getContext();
        Node node = context.getNode();
        for (Tab tab : _tabs) {
            if (tab.editor.getContext() != null && tab.editor.getContext().getNode() == node) {
                select(tab);
                return tab.editor;
            }
        }
        EditorAddin best = null;
        float bestWeight = Float.NaN;
        for (EditorAddin addin : _addins) {
            float w = addin.getEditorWeight(node);
            if (!Float.isNaN(w) && (best == null || w > bestWeight)) {
                best = addin;
                bestWeight = w;
            }
        }
        if (best == null) {
            return null;
        }
        Editor editor;
        try {
            editor = best.getEditorClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + best.getEditorClass(), e);
        }
        editor.setContext(context);
        editor.open();
        Component gui = editor.getGUI();
        if (!Boolean.FALSE.equals(editor.getEditorAttribute("scrollable"))) {
            gui = new JScrollPane(gui);
        }
        Tab tab = new Tab(editor, gui);
        _tabs.add(tab);
        // a renamed node (e.g. a test renamed in the navigator) retitles its tab
        node.attach((source, message) -> {
            if (message.getMessageID() == UpdateMessage.OBJECT_RENAMED) {
                SwingUtilities.invokeLater(() -> tab.title.setText(String.valueOf(node.getShortLabel())));
            }
        });
        JTabbedPane area = getEditorArea();
        area.addTab(null, gui);
        area.setTabComponentAt(area.indexOfComponent(gui), header(tab));
        if (area.getSelectedComponent() != gui) {
            area.setSelectedComponent(gui);
        }
        return editor;
    }

    /** Closes each editor and removes its tab. */
    public void closeEditors(List<Editor> editors) {
        for (Editor editor : new ArrayList<Editor>(editors)) {
            for (Tab tab : _tabs) {
                if (tab.editor == editor) {
                    editor.close();
                    _tabs.remove(tab);
                    getEditorArea().remove(tab.gui);
                }
            }
        }
    }

    private void select(Tab tab) {
        JTabbedPane area = getEditorArea();
        if (area.getSelectedComponent() == tab.gui) {
            shown(tab.gui);
        } else {
            area.setSelectedComponent(tab.gui);
        }
    }

    /** The editor in front: retitled (its node may now show another object), made active, told. */
    private void shown(Component selected) {
        for (Tab tab : _tabs) {
            if (tab.gui == selected) {
                Context context = tab.editor.getContext();
                tab.title.setText(context == null ? "" : String.valueOf(context.getNode().getShortLabel()));
                Ide.setActiveView(tab.editor);
                tab.editor.editorShown();
            }
        }
    }

    /** Tab title with a small close button. */
    private JPanel header(Tab tab) {
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        header.setOpaque(false);
        header.add(tab.title);
        JButton close = new JButton("x");
        close.setMargin(new Insets(0, 2, 0, 2));
        close.setBorderPainted(false);
        close.setContentAreaFilled(false);
        close.setFocusable(false);
        close.addActionListener(e -> {
            List<Editor> one = new ArrayList<Editor>();
            one.add(tab.editor);
            closeEditors(one);
        });
        header.add(close);
        return header;
    }
}
