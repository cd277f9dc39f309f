/* Stand-in for the host IDE's preferences dialog (written from this project's callers). */
package oracle.ide.config;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import oracle.ide.panels.DefaultTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;

/**
 * Tools > Preferences: a modal dialog listing the registered pages. Each page is made afresh and
 * entered (onEntry) with a context over the Preferences; OK leaves every page (onExit), which
 * stores its values; a page that throws TraversalException keeps the dialog open.
 */
public final class PreferencesDialog {
    private static final Map<String, Supplier<? extends DefaultTraversablePanel>> s_pages =
        new LinkedHashMap<String, Supplier<? extends DefaultTraversablePanel>>();

    private PreferencesDialog() {
    }

    public static synchronized void registerPage(String title, Supplier<? extends DefaultTraversablePanel> page) {
        s_pages.put(title, page);
    }

    /** Shows the dialog over parent and returns when it is closed. */
    public static void show(Component parent) {
        final TraversableContext context = new TraversableContext(Preferences.getPreferences());
        final List<DefaultTraversablePanel> panels = new ArrayList<DefaultTraversablePanel>();
        final CardLayout cards = new CardLayout();
        final JPanel pageArea = new JPanel(cards);
        List<String> titles;
        synchronized (PreferencesDialog.class) {
            titles = new ArrayList<String>(s_pages.keySet());
            for (String title : titles) {
                DefaultTraversablePanel panel = s_pages.get(title).get();
                panel.onEntry(context);
                panels.add(panel);
                pageArea.add(panel, title);
            }
        }
        final JList<String> list = new JList<String>(titles.toArray(new String[0]));
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> {
            if (list.getSelectedValue() != null) {
                cards.show(pageArea, list.getSelectedValue());
            }
        });
        if (!titles.isEmpty()) {
            list.setSelectedIndex(0);
        }

        Window owner = parent instanceof Window ? (Window) parent
                : parent != null ? SwingUtilities.getWindowAncestor(parent) : null;
        final JDialog dialog = new JDialog(owner, "Preferences", JDialog.ModalityType.APPLICATION_MODAL);
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(e -> {
            try {
                for (DefaultTraversablePanel panel : panels) {
                    panel.onExit(context);
                }
                dialog.dispose();
            } catch (TraversalException ex) {
                JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Preferences", JOptionPane.ERROR_MESSAGE);
            }
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JScrollPane listPane = new JScrollPane(list);
        listPane.setPreferredSize(new Dimension(180, 300));
        pageArea.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        dialog.getContentPane().add(listPane, BorderLayout.WEST);
        dialog.getContentPane().add(pageArea, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.setSize(640, 420);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }
}
